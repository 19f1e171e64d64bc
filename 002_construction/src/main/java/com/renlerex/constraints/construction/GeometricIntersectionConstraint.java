package com.renlerex.constraints.construction;

import com.renlerex.constraints.construction.generalinterferencerule.SpecialCase;
import com.renlerex.sae.cad.IntersectionInformation;
import com.renlerex.sae.cad.Java3dInterface;
import com.renlerex.sae.cad.java3d.J3dInterferenceDetector;
import com.renlerex.sae.geometry.GEntity;
import com.renlerex.sae.geometry.Layer;
import com.renlerex.sae.geometry.Point;
import com.renlerex.sae.greenox.Problem;
import com.renlerex.sae.greenox.ProblemCategory;
import com.renlerex.sae.greenox.ProblemStateInterface;
import com.renlerex.sae.redox.Entity;
import com.renlerex.sae.redox.EntityFilterInterface;
import com.renlerex.sae.redox.IssueSeverity;
import com.renlerex.sae.renlerex.SDecomposes;
import com.renlerex.sae.renlerex.SEntity;
import com.renlerex.sae.renlerex.SFills;
import com.renlerex.sae.renlerex.SHasGeometry;
import com.renlerex.sae.renlerex.construction.SCovering;
import com.renlerex.sae.renlerex.construction.SDoor;
import com.renlerex.sae.renlerex.construction.SElement;
import com.renlerex.sae.renlerex.construction.SModel;
import com.renlerex.sae.renlerex.construction.SProduct;
import com.renlerex.sae.renlerex.construction.SSpace;
import com.renlerex.sae.renlerex.construction.SWindow;
import com.renlerex.sae.renlerex.construction.buildingservices.SDistributionElement;
import com.renlerex.sae.renlerex.construction.buildingservices.SSystem;
import com.renlerex.sae.renlerex.construction.util.ConstructionUtils;
import com.renlerex.sae.renlerex.construction.util.GeometryType;
import com.renlerex.sae.renlerex.construction.util.QtoUtils;
import com.renlerex.saf.plugins.checkingplugin.rule.DefaultRule;
import com.renlerex.saf.plugins.checkingplugin.rule.LocationUtils;
import com.renlerex.saf.plugins.modelhandling.BuildingIndustryDomains;
import com.renlerex.saf.plugins.modelsearchtreeplugin.ModelSearchTreePlugin;
import com.renlerex.saf.plugins.unitsettingplugin.LengthFormat;
import com.renlerex.saf.plugins.unitsettingplugin.LengthUnitType;
import com.renlerex.saf.plugins.unitsettingplugin.UnitSettingPlugin;
import com.renlerex.saf.plugins.unitsettingplugin.VolumeFormat;

import java.text.FieldPosition;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;
import java.util.SortedSet;
import java.util.StringTokenizer;
import java.util.TreeSet;
import java.util.Vector;

import javax.media.j3d.BoundingBox;
import javax.vecmath.Point3d;

public abstract class GeometricIntersectionConstraint extends DefaultRule
{
    static final long serialVersionUID = -7066486177216029647L;

    /** Maps problem keys to the ids of the containing components of the problem. */
    transient HashMap<Object, String> problemKeyToContainingComponentsMap;

    //
    // Inner classes
    //
    protected enum IntersectionClass
    {
        /**
         * Ordinals serve as category sorter keys: NO_INTERSECTION 0, INTERSECTION 1, CONTAINS 2,
         * INSIDE 3, DUPLICATE 4. Reordering the constants changes how the categories sort.
         */
        NO_INTERSECTION, INTERSECTION, CONTAINS, INSIDE, DUPLICATE;

        Integer getSorterKey()
        {
            return new Integer(ordinal());
        }
    }

    /** Helper class for problems with a top-level and a second-level category. */
    protected static class CategoryAndKey
    {
        protected final ProblemCategory category;
        protected final Object key;

        CategoryAndKey(ProblemCategory category, Object key)
        {
            this.category = category;
            this.key = key;
        }
    }

    /** Helper class for problems where key consists of volume and type string */
    protected static class VolumeAndKey
    {
        protected final Double volume;
        protected final String key;
        protected final String typeString;

        VolumeAndKey(Double volume, String key, String typeString)
        {
            this.volume = volume;
            this.key = key;
            this.typeString = typeString;
        }
    }

    /** Simple comparator for entities, compares display names */
    private static final Comparator DISPLAY_NAME_COMPARATOR = new Comparator()
    {
        @Override
        public int compare(Object arg0, Object arg1)
        {
            // Both arguments must be SEntity. Display names compare case-sensitively, and equal
            // names compare as 0.
            return ((SEntity)arg0).getDisplayName().compareTo(((SEntity)arg1).getDisplayName());
        }
    };

    /** Classifies the top-level elements of intersection issues */
    protected abstract class TopLevelClassifier
    {
        protected final MessageFormat categoryNameFormat =
            new MessageFormat(getString("catTopLevelName"));

        /** If true, problem severities are decided by comparing the dimensions of the
         * intersecting entities. If false, the severity is always normal. */
        protected boolean useDimensionsToSetSeverities = false;

        /**
         * Get the category and key used for sub-categorization of intersections. Intersections
         * with the same classifiers end up under the same top-level category.
         * @param elements A collection of classifiers of an intersection.
         * @param secondLevelCategoryKey Key of the second-level category.
         * @return The second-level category under the top-level category of the classifiers,
         *  and its key.
         */
        protected CategoryAndKey getSecondLevelCategory(Collection elements,
                                                        String secondLevelCategoryKey)
        {
            // The top-level category is keyed by the classifier string, and its name is reset on
            // every call.
            String classNames = ConstraintUtils.collectionToString(elements, true);
            ProblemCategory topCategory = getCategory(classNames);
            String topLevelName = categoryNameFormat.format(new Object[]{classNames});
            topCategory.setName(topLevelName);
            // The second-level key is prefixed with the classifier string, so the same
            // second-level key under different top-level categories stays separate.
            String key = classNames + secondLevelCategoryKey;
            return new CategoryAndKey(getSubCategory(key, topCategory), key);
        }

        /**
         * Collect the objects that are used to classify the intersections to separate intersection
         * by their top-level category.
         */
        protected Set getTopLevelClassifiers(Problem problem)
        {
            // Informational entities are excluded so that they do not decide the top-level
            // category.
            Collection entities = problem.getAllInvolvedEntities();
            entities.removeAll(problem.getForInformationEntities());
            // Classifiers are collected in a set. Classifiers other than Class objects therefore
            // need equals and hashCode that match per category.
            HashSet classifiers = new HashSet(entities.size());
            for (Iterator iter = entities.iterator(); iter.hasNext();) {
                Entity entity = (Entity)iter.next();
                classifiers.add(getTopLevelClassifier(entity));
            }
            return classifiers;
        }

        /**
         * Get a classifier for an entity so that intersections are divided under
         * top-level categories based on this classifier. If other classification
         * than a Class object is used, override equals and hashCode methods in the classifier
         * class or make sure classifier objects are same per top level category.
         * @param entity An entity in an intersection issue
         * @return An object to classify the intersection by.
         */
        abstract Object getTopLevelClassifier(Object entity);

        public CategoryAndKey getSecondLevelCategory(Problem issue, String secondLevelCategoryKey)
        {
            return getSecondLevelCategory(getTopLevelClassifiers(issue), secondLevelCategoryKey);
        }

        /**
         * Creates a key from the classifiers, each distinct classifier appearing once.
         */
        protected String getClassifierKey(Collection<Object> classifiers)
        {
            // Each distinct classifier is written once. Classes use their fully qualified name.
            // Example: [Wall, Wall, Slab] gives "…Wall;…Slab".
            HashSet<Object> classifierSet = new HashSet<Object>(classifiers.size());
            StringBuilder buffer = new StringBuilder();
            for (Iterator<Object> iterator = classifiers.iterator(); iterator.hasNext();) {
                Object classifier = iterator.next();
                if (classifierSet.contains(classifier))
                    continue;
                classifierSet.add(classifier);
                if (classifier instanceof Class)
                    buffer.append(((Class)classifier).getName());
                else
                    buffer.append(classifier.toString());
                if (iterator.hasNext())
                    buffer.append(";");
            }
            return buffer.toString();
        }


        /**
         * Creates a pretty and readable string for the collection of classifiers.
         */
        protected String getClassifierPrettyString(Collection<Object> classifiers,
                                                   final boolean addType)
        {
            ArrayList<String> list = new ArrayList<String>();
            HashSet<Object> classifierSet = new HashSet<Object>(classifiers.size());
            for (Iterator<Object> iterator = classifiers.iterator(); iterator.hasNext();) {
                Object classifier = iterator.next();
                if (classifierSet.contains(classifier))
                    continue;
                classifierSet.add(classifier);
                if (classifier instanceof Class) {
                    list.add(SEntity.getLocalizedClassName((Class)classifier));
                } else if (classifier instanceof SEntity) {
                    SEntity sEntity = (SEntity)classifier;
                    String type = sEntity.getType(false);
                    String nameAndType =
                        sEntity.getDisplayName()
                            + (addType && type != null ? " (" + type + ")" : "");
                    list.add(nameAndType);
                } else {
                    list.add(classifier.toString());
                }
            }
            return ConstraintUtils.collectionToString(list, true);
        }

        public void categorizeUncategorizedIssues()
        {
            if (intersectionsInOneStorey != null) {
                Iterator keys = intersectionsInOneStorey.keySet().iterator();
                while (keys.hasNext()) {
                    IntersectingIssueType iType =
                        (IntersectingIssueType)intersectionsInOneStorey.get(keys.next());
                    String subcatKey = null;
                    String secondLevelCategoryKey;
                    String secondLevelCategoryName;
                    // A type with a single issue goes to the general category, with its
                    // subcategory keyed by the type string. Types with several issues are grouped
                    // as similar intersections.
                    if (iType.getIssues().size() == 1) {
                        // All other intersections
                        secondLevelCategoryKey = "INTERSECTINGCOMPONENTS";
                        secondLevelCategoryName = getString("intersectCatName");
                        subcatKey = "IC" + iType.getTypeString();
                    } else {
                        if (iType.isInMultipleStorey()) {
                            // Similar intersections in different storey
                            secondLevelCategoryKey = "SIMILARINTERSECTIONSDIFFSTOREY";
                            secondLevelCategoryName = getString("similarIntersectionDiffStorey");
                            // The multi-issue subcategories are keyed by the full key, including
                            // the dimensions, so only similar-sized intersections share them.
                            subcatKey = "SIDS" + iType.key;
                        } else {
                            // Similar intersections on the same story
                            secondLevelCategoryKey = "SIMILARINTERSECTIONSSAMESTOREY";
                            secondLevelCategoryName = getString("similarIntersectionSameStorey");
                            subcatKey = "SISS" + iType.key;
                        }
                    }
                    Iterator issueIterator = iType.getIssues().iterator();
                    while (issueIterator.hasNext()) {
                        Problem issue = (Problem)issueIterator.next();
                        setSeverity(issue, iType);
                        CategoryAndKey catAndKey =
                            getSecondLevelCategory(issue, secondLevelCategoryKey);
                        ProblemCategory probCat = catAndKey.category;
                        probCat.setName(secondLevelCategoryName);
                        probCat.setSorterKey(IntersectionClass.INTERSECTION.getSorterKey());
                        ProblemCategory subCat =
                            getSubCategory(subcatKey + catAndKey.key, probCat);
                        subCat.setName(iType.getTypeString());
                        subCat.addIssue(issue);
                    }
                }
            }
            // The different-storey issues are categorized before the shared collections are
            // cleared below.
            if (intersectionsInDifferentStories != null) {
                categorizeIntersectionsInDifferentStories();
            }
            // The collections are no longer needed here, but some of them are kept
            // as fields and only cleared.
            if (intersectionsInDifferentStories != null) {
                intersectionsInDifferentStories.clear();
            }
            if (intersectionsInOneStorey != null) {
                intersectionsInOneStorey.clear();
            }
            if (uncategorizedIntersections != null) {
                uncategorizedIntersections.clear();
            }
            if (volumes != null) {
                volumes.clear();
            }
            if (contains != null) {
                contains.clear();
            }
            if (duplicate != null) {
                duplicate.clear();
            }
            if (inside != null) {
                inside.clear();
            }
            if (intersection != null) {
                intersection.clear();
            }
            if (inters_list != null) {
                inters_list.clear();
            }
        }

        protected void categorizeIntersectionsInDifferentStories()
        {
            String categoryName;
            String secondLevelCategoryKey;
            for (Iterator iter = intersectionsInDifferentStories.values().iterator(); iter.hasNext();) {
                IntersectingIssueType iit = (IntersectingIssueType)iter.next();
                secondLevelCategoryKey = "INTERSECTING DIFFERENT STOREY";
                categoryName = getString("intersectDiffStoriesCatName");
                String subCatKey =
                    "IDS" + (iit.getIssues().size() == 1 ? iit.getTypeString() : iit.key);
                for (Iterator iterator = iit.getIssues().iterator(); iterator.hasNext();) {
                    Problem problem = (Problem)iterator.next();
                    CategoryAndKey catAndKey =
                        getSecondLevelCategory(problem, secondLevelCategoryKey);
                    ProblemCategory probCat = catAndKey.category;
                    probCat.setName(categoryName);
                    probCat.setSorterKey(IntersectionClass.INTERSECTION.getSorterKey());
                    ProblemCategory subCat = getSubCategory(subCatKey + catAndKey.key, probCat);
                    subCat.setName(iit.getTypeString());
                    setSeverity(problem, iit);
                    subCat.addIssue(problem);
                }
            }
        }

        /**
         * Adjust problem severity. The problem severity is set to the maximum value of severities
         * of all the involved entities.
         */
        protected void setSeverity(Problem problem, IntersectingIssueType iType)
        {
            // Get the highest severity, start from minor.
            IssueSeverity severity = IssueSeverity.MINOR;
            // If issue is major and duplicates are set as major, the severity is kept.
            if (problemCreator.duplicateIntersectionsAreMajor
                && IssueSeverity.MAJOR == problem.getSeverity())
                return;
            // Informational entities are left out of the severity calculation.
            Set<Entity> entities = problem.getInvolvedEntities();
            entities.removeAll(problem.getForInformationEntities());
            // Every non-informational involved entity must be an SEntity here. toArray would fail
            // with ArrayStoreException otherwise.
            SEntity[] entityArray = entities.toArray(new SEntity[entities.size()]);
            // Go through each intersecting pair in the problem
            for (int i = 0; i < entityArray.length; i++) {
                SEntity intersecting = entityArray[i];
                IssueSeverity intersectingSeverity = IssueSeverity.MINOR;
                // Each unordered pair is visited once, with j < i. Intersection is tested in both
                // directions, because the forbidden test is directional.
                for (int j = 0; j < i; j++) {
                    SEntity intersected = entityArray[j];
                    if (areIntersected(intersecting, intersected)
                        || areIntersected(intersected, intersecting)) {
                        IssueSeverity currentSeverity =
                            useDimensionsToSetSeverities
                                ? getGeometricSeverity(intersecting, intersected)
                                : IssueSeverity.NORMAL;
                        // Raise the component severity up to the current severity.
                        ProblemStateInterface componentState = problem.getComponentState(intersected);
                        // The intersected component's severity is only ever raised, never lowered.
                        // A missing severity is always replaced.
                        IssueSeverity intersectedSeverity = componentState.getSeverity();
                        if (intersectedSeverity == null
                            || currentSeverity.compareTo(intersectedSeverity) > 0) {
                            problem.assignSeverity(intersected, currentSeverity);
                        }
                        if (currentSeverity.compareTo(severity) > 0) {
                            severity = currentSeverity;
                        }
                        if (currentSeverity.compareTo(intersectingSeverity) > 0) {
                            intersectingSeverity = currentSeverity;
                        }
                    }
                }
                // Entity i has not been assigned in this pass before this point, so this is its
                // first assignment. It is the highest severity among its pairs with earlier
                // entities, MINOR if there are none, and later pairs may still raise it.
                problem.assignSeverity(intersecting, intersectingSeverity);
            }
            // The problem gets the highest severity of any intersecting pair, MINOR if none of the
            // pairs intersect.
            problem.setSeverity(severity);
        }

        /**
         * Get the severity of issue based on the dimensions of the two entities.
         * @param ent1 The intersecting entity.
         * @param ent2 One of the intersected parents.
         * @return Severity of the issue.
         */
        protected IssueSeverity getGeometricSeverity(SEntity ent1, SEntity ent2)
        {
            // Dimensions are compared in internal length units. Parallel elements are MAJOR unless
            // one model is architectural and one shortest dimension is below 25. Example: a 20
            // thick element parallel to an architectural wall gives MINOR.
            final double smallDim = 25;
            GeometryType gType1 = new GeometryType(ent1);
            GeometryType gType2 = new GeometryType(ent2);
            // Perpendicular elements are MINOR when both are linear and below 25, when both are
            // planar and both models are architectural, or in any other type mix with exactly one
            // architectural model. Otherwise they fall through to the size rule.
            int numArchModels = countDomains(ent1, ent2, BuildingIndustryDomains.ARCHITECTURE);
            // If we know something about the geometries, we proceed.
            if (!gType1.isUndefined() && !gType2.isUndefined()) {
                // Handle parallel elements:
                if (gType1.isParallel(gType2)) {
                    // Minor intersections between parallel elements;
                    // i.e., if the narrowest part of either is less than
                    // smallDim and one model is architectural.
                    if (numArchModels > 0
                        && (gType1.getShortestDim() < smallDim || gType2.getShortestDim() < smallDim))
                        return IssueSeverity.MINOR;
                    // Parallel elements return here, so the size rule below applies only to
                    // non-parallel or unclassified geometry.
                    return IssueSeverity.MAJOR;
                } else if (gType1.isPerpendicular(gType2)) {
                    // Minor intersections between perpendicular elements:
                    if (gType1.isLinear() && gType2.isLinear()) {
                        // If they are both very thin.
                        if (gType1.getShortestDim() < smallDim && gType2.getShortestDim() < smallDim)
                            return IssueSeverity.MINOR;
                    } else if (gType1.isPlanar() && gType2.isPlanar()) {
                        // Tangent walls etc.:
                        if (numArchModels == 2)
                            return IssueSeverity.MINOR;
                    } else if (numArchModels == 1) {
                        // Pipe through wall
                        return IssueSeverity.MINOR;
                    }
                }
            }
            // Big objects from different models is usually a major issue:
            if (gType1.getShortestDim() > 200 && gType2.getShortestDim() > 200
                && numArchModels == 0)
                return IssueSeverity.MAJOR;
            // The default is a problem with normal severity:
            return IssueSeverity.NORMAL;
        }

        /**
         * Get the building domain of an entity.
         */
        private BuildingIndustryDomains getDomain(SEntity ent)
        {
            // The entity's model must be an SModel, or this cast fails.
            return ((SModel)(Object)ent.getModel()).getDomain();
        }

        /**
         * Count how many of the two entities are of the given domain.
         */
        private int countDomains(SEntity ent1, SEntity ent2, BuildingIndustryDomains domain)
        {
            return (getDomain(ent1) == domain ? 1 : 0) + (getDomain(ent2) == domain ? 1 : 0);
        }
    }

    abstract static class KeySizeComparator<T>
        implements Comparator<T>
    {
        List<Integer> ids1 = new ArrayList<Integer>();
        List<Integer> ids2 = new ArrayList<Integer>();

        /**
         * Compare sizes based on the IDs in their keys. The one with more IDs is ordered first.
         */
        @Override
        public int compare(T o1, T o2)
        {
            // Nulls sort last. Otherwise the element with more ids sorts first, and equal counts
            // compare id by id, lowest first.
            if (o1 == o2)
                return 0;
            if (o1 == null)
                return 1;
            if (o2 == null)
                return -1;
            // The id lists are fields reused on every call, so one comparator instance must not be
            // shared between threads.
            ids1.clear();
            ids2.clear();
            fillKeys(o1, ids1);
            fillKeys(o2, ids2);
            // Order larger keys as first.
            if (ids1.size() == ids2.size()) {
                for (int i = 0; i < ids1.size(); i++) {
                    int id1 = ids1.get(i);
                    int id2 = ids2.get(i);
                    int diff = id1 - id2;
                    if (diff != 0)
                        return Integer.signum(diff);
                }
                return 0;
            } else
                return -(ids1.size() - ids2.size());
        }

        /** Fill collection with IDs used in the key. */
        static void fillKeys(String key, Collection<Integer> ids)
        {
            ids.clear();
            // The ids are read up to the first token that is not an integer. Example: "12;7;x;3"
            // gives [12, 7]. The target is cleared first, and a Set target drops repeated ids.
            StringTokenizer tokens = new StringTokenizer(key, ";");
            while (tokens.hasMoreElements()) {
                try {
                    int id = Integer.parseInt(tokens.nextToken());
                    ids.add(id);
                } catch (NumberFormatException e) {
                    break;
                }
            }
        }

        abstract void fillKeys(T element, List<Integer> ids);
    }

    /**
     * Orders problems based on used key. Largest (most IDs) first
     * and for same size, the lowest value to the highest value.
     */
    final static class ProblemByKeySizeComparator
        extends KeySizeComparator<Problem>
    {
        @Override
        void fillKeys(Problem o1, List<Integer> ids)
        {
            fillKeys(o1.getKey().toString(), ids);
        }
    }

    /**
     * Problem creator hides the logic of creation of problems, to keep the creation and actual
     * categorization of the issues separate.
     */
    protected class ProblemCreator
    {
        /**
         * Whether duplicate and inside intersections are always graded as major.
         */
        boolean duplicateIntersectionsAreMajor;

        public void createProblemsFromElements(SEntity intersecting,
                                               Set<IntersectedEntity> duplicate,
                                               Set<IntersectedEntity> inside,
                                               Set<IntersectedEntity> intersect,
                                               Set<IntersectedEntity> contains)
        {
            // The order here is the reason why intersection problems with most severe intersections
            // are created first.
            createProblemsFromElements(intersecting, duplicate, IntersectionClass.DUPLICATE);
            // Creating the kinds in this order lets the DUPLICATE and INSIDE branches take a
            // problem out of uncategorizedIntersections. That problem then is not categorized
            // again as a plain intersection.
            createProblemsFromElements(intersecting, inside, IntersectionClass.INSIDE);
            createProblemsFromElements(intersecting, intersect, IntersectionClass.INTERSECTION);
            createProblemsFromElements(intersecting, contains, IntersectionClass.CONTAINS);
        }

        /**
         * Creates problems from the elements. Plain intersections are grouped into clusters of
         * mutually intersecting elements, the largest cluster first; elements left without a
         * cluster get their own pair-wise issues.
         * @param intersecting
         * @param elements
         * @param intersectionClass
         */
        private void createProblemsFromElements(SEntity intersecting,
                                                Set<IntersectedEntity> elements,
                                                IntersectionClass intersectionClass)
        {
            // An empty set creates nothing. A single element, or any class other than
            // INTERSECTION, becomes one problem holding all the elements.
            if (elements.size() == 0) {
                return;
            } else if (elements.size() == 1 || intersectionClass != IntersectionClass.INTERSECTION) {
                createProblemFromElements(intersecting, elements, intersectionClass);
                return;
            }
            IntersectedEntity[] elementArray =
                elements.toArray(new IntersectedEntity[elements.size()]);
            // Arrays.sort requires IntersectedEntity to be Comparable. The fixed order makes ties
            // between equally large clusters resolve the same way every time.
            Arrays.sort(elementArray);
            ClusterBySizeComparator comparator = new ClusterBySizeComparator();
            // Each round either removes the chosen cluster from elements or stops. The loop ends
            // once at most one element remains or no two of them intersect.
            while (elements.size() > 1) {
                Set<IntersectedEntity> largestCluster = null;
                for (IntersectedEntity intersectedEntity : elementArray) {
                    Set<IntersectedEntity> cluster = createCluster(intersectedEntity, elements);
                    // The comparator orders more ids first, so "less than" means a larger cluster.
                    // With the strict test, the first of several equal clusters is kept.
                    if (largestCluster == null || comparator.compare(cluster, largestCluster) < 0)
                        largestCluster = cluster;
                }
                // A largest cluster of one means no remaining pair intersects, so the rest go to
                // pair-wise issues.
                if (largestCluster.size() == 1) {
                    break;
                }
                createProblemFromElements(intersecting, largestCluster, intersectionClass);
                elements.removeAll(largestCluster);
            }
            // The remaining elements are converted to pair-wise issues.
            HashSet<IntersectedEntity> tmpSet = new HashSet<IntersectedEntity>();
            for (IntersectedEntity intersectedEntity : elements) {
                // The set is cleared on each use because createProblemFromElements adds the
                // intersecting entity to it.
                tmpSet.clear();
                tmpSet.add(intersectedEntity);
                createProblemFromElements(intersecting, tmpSet, intersectionClass);
            }
        }

        /**
         * Starts with a single element and collects the elements intersecting with it.
         * @param intEnt
         * @param elements
         * @return
         */
        private Set<IntersectedEntity> createCluster(IntersectedEntity intEnt,
                                                     Set<IntersectedEntity> elements)
        {
            SEntity first = intEnt.getEntity();
            Set<IntersectedEntity> cluster = new HashSet<IntersectedEntity>(elements.size());
            cluster.add(intEnt);
            for (IntersectedEntity intersectedEntity : elements) {
                SEntity current = intersectedEntity.getEntity();
                // Elements that intersect the starting element in either direction join its
                // cluster. The starting element itself is always in it.
                if (((intersectedEntity != intEnt && areIntersected(first, current)) ||
                     areIntersected(current, first)))
                    cluster.add(intersectedEntity);
            }
            return cluster;
        }

        /**
         * Creates a problem from the pre-classified intersections. Depending on the classification,
         * different problem names are used. All problems are created through this method to ensure
         * consistency on how problems are generated.
         * @param intersecting The element class causing the intersections.
         * @param elements The mutually intersecting elements.
         * @param intersectionClass Classification of intersections.
         * @return Problem created from the intersections.
         */
        protected Problem createProblemFromElements(SEntity intersecting,
                                                    Set<IntersectedEntity> elements,
                                                    IntersectionClass intersectionClass)
        {
            if (elements.size() == 0)
                return null;
            // The first element's intersection information stands for the intersecting entity as
            // well. It is later used for the location and for the volume of a new
            // IntersectingIssueType.
            IntersectedEntity ee = elements.iterator().next();
            IntersectedEntity interEnt =
                new IntersectedEntity(intersecting, ee.getIntersectionInformation());
            // This adds the intersecting entity to the caller's set. The problem key and entity
            // list therefore cover both sides, and callers that reuse the set must clear it first.
            elements.add(interEnt);
            // Parts are replaced by their intersected parent and duplicates collapse, so the key
            // names each reported entity once.
            Entity[] elementArray = getElementArray(elements);
            Problem problem =
                createProblem(ConstraintUtils.createKeyFromCollection(elementArray),
                              IssueSeverity.NORMAL);
            // Containing components are not recorded for duplicates.
            if (intersectionClass != IntersectionClass.DUPLICATE) {
                mapKeyToContainingComponents(problem, elementArray);
            }
            // The first intersection is used for placing the problem
            initLocation(intersecting, problem, ee.getIntersectionInformation());
            // Comment contains all intersecting entity names.
            StringBuffer commentBuffer =
                new StringBuffer(getString("intrusionDimensionHeader"));
            IntersectedEntity[] intEntArray = elements.toArray(new IntersectedEntity[elements.size()]);
            // Go through each intersecting pair in the problem
            for (int i = 0; i < intEntArray.length; i++) {
                SEntity current = intEntArray[i].getEntity();
                Entity currentIntersecting =
                    intEntArray[i].getIntersectedParentEntity()!=null?
                    intEntArray[i].getIntersectedParentEntity():current;
                // Entities are attached before any of the skips below, so the problem still lists
                // every entity even when its description is left out.
                problem.addEntity(current);
                // Duplicates are described only for the first pair
                if (intersectionClass == IntersectionClass.DUPLICATE && i >= 2)
                    continue;
                for (int j = 0; j < i; j++) {
                    SEntity intersectedParentEntity = intEntArray[j].getIntersectedParentEntity();
                    SEntity actualIntersected = intEntArray[j].getEntity();
                    Entity intersected =
                        intersectedParentEntity != null ? intersectedParentEntity : actualIntersected;

                    // No description for an entity with itself.
                    problem.addEntity(intersected);
                    // No description is written for an entity paired with itself, or for a part
                    // paired with its own parent.
                    if (intersected == current || currentIntersecting == intersected)
                        continue;
                    // If many intersections drop details about intersection
                    if (i >= 40)
                        continue;
                    // From the 41st element on, i >= 40, the descriptions are dropped to keep the
                    // comment bounded, but the entities are still added.
                    // The pair is described by its own clash, not by the checked entity's clash
                    // with one of the two.
                    Iterator<IntersectionInformation> pairClashes = Java3dInterface.getInstance()
                        .getInterferenceDetector().getIntersectionInfo(actualIntersected, current).iterator();
                    if (!pairClashes.hasNext())
                        continue;
                    IntersectionInformation ii = pairClashes.next();
                    // The forbidden direction decides the order of the names in the description.
                    // The pair is written once, even if both directions are forbidden.
                    if (isForbiddenIntersection(current, actualIntersected, ii)) {
                        appendIntersectionInformationToComment(commentBuffer, intersected,
                                                               currentIntersecting, ii,
                                                               intersectionClass);
                        if (j < intEntArray.length - 2)
                            commentBuffer.append("\n");
                    } else if (isForbiddenIntersection(actualIntersected, current, ii)) {
                        appendIntersectionInformationToComment(commentBuffer, currentIntersecting,
                                                               intersected, ii, intersectionClass);
                        if (j < intEntArray.length - 2)
                            commentBuffer.append("\n");
                    }
                }
            }
            problem.setGeneratedComment(commentBuffer.toString());
            // INSIDE and CONTAINS share the INSIDE name, category, sorter key and subcategory
            // prefix.
            switch (intersectionClass) {
                case INSIDE:
                case CONTAINS:
                    Object[] args = new Object[]{createListFromCollection(elements)};
                    problem.setName(getString("insideProblemName", args));
                    if (duplicateIntersectionsAreMajor) {
                        problem.setSeverity(IssueSeverity.MAJOR);
                    }
                    String categoryName = getString("insideCatName");
                    CategoryAndKey catAndKey =
                        topLevelClassifier.getSecondLevelCategory(problem,
                                                                  IntersectionClass.INSIDE.name());
                    ProblemCategory category = catAndKey.category;
                    category.setSorterKey(IntersectionClass.INSIDE.getSorterKey());
                    category.setName(categoryName);
                    VolumeAndKey volAndKey = createKeyForCategory(elements, true);
                    ProblemCategory subCategory =
                        getSubCategory(IntersectionClass.INSIDE.name() + volAndKey.key, category);
                    subCategory.setName(volAndKey.typeString);
                    subCategory.addIssue(problem);
                    uncategorizedIntersections.remove(problem);
                    break;
                case DUPLICATE:
                    args = new Object[]{createListFromCollection(elements)};
                    problem.setName(getString("duplicateProblemName", args));
                    if (duplicateIntersectionsAreMajor) {
                        problem.setSeverity(IssueSeverity.MAJOR);
                    }
                    categoryName = getString("duplicateCatName");
                    catAndKey =
                        topLevelClassifier.getSecondLevelCategory(problem,
                                                                  IntersectionClass.DUPLICATE.name());
                    category = catAndKey.category;
                    category.setSorterKey(IntersectionClass.DUPLICATE.getSorterKey());
                    category.setName(categoryName);
                    volAndKey = createKeyForCategory(elements, true);
                    subCategory =
                        getSubCategory(IntersectionClass.DUPLICATE.name() + volAndKey.key, category);
                    // The subcategory sorter key keeps the largest element count among its
                    // problems. Example: problems of 2 and then 4 elements leave it at 4. The
                    // count includes the intersecting entity added above.
                    Comparable subCategorySorterKey = subCategory.getSorterKey();
                    if (subCategorySorterKey instanceof Integer) {
                        if (elements.size() > ((Integer)subCategorySorterKey).intValue()) {
                            subCategorySorterKey = new Integer(elements.size());
                            subCategory.setSorterKey(subCategorySorterKey);
                        }
                    } else {
                        subCategorySorterKey = new Integer(elements.size());
                        subCategory.setSorterKey(subCategorySorterKey);
                    }
                    subCategory.setName(volAndKey.typeString);
                    subCategory.addIssue(problem);
                    // Example: an average intersection volume of 0.5 over 3 elements gives a
                    // sorter key of 1.5.
                    Double problemSorterKey =
                        new Double(volAndKey.volume.doubleValue() * elements.size());
                    problem.setSorterKey(problemSorterKey);
                    uncategorizedIntersections.remove(problem);
                    break;
                case INTERSECTION:
                    // If a problem with this key is already waiting, it is not added again. A pair
                    // found from both of its sides is therefore counted once in its
                    // IntersectingIssueType.
                    if (!uncategorizedIntersections.contains(problem)) {
                        uncategorizedIntersections.add(problem);
                        args = new Object[]{createListFromCollection(elements)};
                        problem.setName(getString("intersectProblemName", args));
                        HashSet storeys = new HashSet();
                        for (Iterator iter = elements.iterator(); iter.hasNext();) {
                            IntersectedEntity intEnt = (IntersectedEntity)iter.next();
                            Entity current = intEnt.getEntity();
                            Object storeyObject = ConstructionUtils.getStoreyObject((SEntity)current);
                            // Storeys given as products are compared by their bottom elevation
                            // value. Two storey objects at the same elevation therefore count as
                            // one storey.
                            if (storeyObject instanceof SProduct)
                                storeyObject = ((SProduct)storeyObject).bottomElevation.getValue();
                            storeys.add(storeyObject);
                        }
                        // More than one distinct storey among the elements sends the problem to
                        // the different-storeys map.
                        HashMap categoryMap =
                            storeys.size() > 1
                                ? intersectionsInDifferentStories
                                : intersectionsInOneStorey;
                        volAndKey = createKeyForCategory(elements, true);
                        problem.setSorterKey(volAndKey.volume);
                        IntersectingIssueType iit =
                            (IntersectingIssueType)categoryMap.get(volAndKey.key);
                        if (iit != null) {
                            iit.addIssue(problem);
                        } else {
                            iit =
                                new IntersectingIssueType(problem, intersectionClass, volAndKey.key,
                                                          volAndKey.typeString,
                                                          interEnt.getIntersectionInformation().getVolume(2));
                            categoryMap.put(volAndKey.key, iit);
                        }
                    }
                    break;
            }
            return problem;
        }

        /**
         * Creates a key for the second-level category. Key can be made unique for each
         * set of elements or a same key for all elements of similar class.
         * @param elements Intersecting elements.
         * @param useDimsInKey Whether key should be unique for each set of elements.
         * @return Key and volume of the problem.
         */
        protected VolumeAndKey createKeyForCategory(Collection elements,
                                                    boolean useDimsInKey)
        {
            // entitySet is a shared sorted set, so it is cleared on every call. The same entity
            // seen through several elements counts once.
            entitySet.clear();
            double volume = 0;
            double x = 0;
            double y = 0;
            double z = 0;
            for (Iterator iterator = elements.iterator(); iterator.hasNext();) {
                IntersectedEntity intEnt = (IntersectedEntity)iterator.next();
                IntersectionInformation ii = intEnt.getIntersectionInformation();
                // Volume and dimensions are averaged over the elements, and elements must not be
                // empty. Example: volumes 0.2 and 0.4 give 0.3 before rounding.
                volume += ii.getVolume(2);
                x += ii.getWidth();
                y += ii.getDepth();
                z += ii.getHeight();
                Entity ent =
                    intEnt.getIntersectedParentEntity() != null ? intEnt.getIntersectedParentEntity()
                                                               : intEnt.getEntity();
                entitySet.add(ent);
            }
            volume /= elements.size();
            x /= elements.size();
            y /= elements.size();
            z /= elements.size();
            // The values are rounded so that issues of nearly the same size get the same key.
            VolumeFormat vForm = UnitSettingPlugin.getInstance().getVolumeFormat();
            // Rounding uses the current unit settings, so the same intersections can get different
            // keys under different display units.
            volume = vForm.getUnitType().getRoundedInternalValue(volume);
            LengthUnitType lengthUnitType =  UnitSettingPlugin.getInstance()
                                                              .getLengthFormat()
                                                              .getUnitType();
            x = lengthUnitType.getRoundedInternalValue(x);
            y = lengthUnitType.getRoundedInternalValue(y);
            z = lengthUnitType.getRoundedInternalValue(z);
            Double dVol = new Double(volume);
            volumes.add(dVol);
            StringBuilder key = new StringBuilder(30);
            // With dimensions, the key has the form "volume$width$depth$height$types". Only
            // similar-sized intersections of the same types then share it.
            if (useDimsInKey)
                key.append(volume).append('$').append(x).append('$').append(y).append('$').
                    append(z).append('$');
            // Without dimensions, the types form a set, so repeated types collapse. With
            // dimensions, every entity contributes its type.
            int typeStringStartIndex = key.length();
            // Types of the involved entities; unique types only if dimensions are not used
            Collection typecodes = useDimsInKey ? new ArrayList() : new HashSet();
            for (Iterator iter = entitySet.iterator(); iter.hasNext();) {
                SEntity entity = (SEntity)iter.next();
                String type = getBestType(entity);
                typecodes.add(type);
            }
            key.append(ConstraintUtils.collectionToString(typecodes, true));
            String keyString = key.toString();
            // The type string is the part of the key after the dimension prefix, or the whole key
            // when no dimensions are used.
            String typeString = key.substring(typeStringStartIndex);
            return new VolumeAndKey(dVol, keyString, typeString);
        }

        /**
         * Clear out all redundant issues. An issue whose elements are all part of a larger
         * issue is redundant. In other words, if there is an issue between A-B-C, then the
         * issues between A-B, B-C and A-C are redundant.
         */
        protected void clearRedundantIssues()
        {
            ArrayList<Integer> ids = new ArrayList<Integer>();
            // Problems are visited from the most ids to the fewest, so a larger issue deletes its
            // sub-issues before those are visited. Deleted problems are skipped.
            Problem[] sortedProblems = sortProblemsByKeySize(getProblems());
            for (Problem problem : sortedProblems) {
                if (problem.isDeleted() || !problem.isTouched())
                    continue;
                String key = problem.getKey().toString();
                ProblemByKeySizeComparator.fillKeys(key, ids);
                // From 3 to 6 ids, every subset key is built and looked up, at most 2^6 = 64
                // masks. From 7 ids up, every other problem is scanned instead.
                int tooManyCombinations = 7;
                if (ids.size() > 2 && ids.size() < tooManyCombinations) {
                    boolean[] mask = new boolean[ids.size()];
                    // The mask starts all false, that is the empty subset, and nextSubsetMask
                    // returns false after the all-true mask.
                    for (boolean more = true; more; more = nextSubsetMask(mask)) {
                        StringBuilder buffer = new StringBuilder(ids.size() * 3);
                        int added = 0;
                        for (int i = 0; i < mask.length; i++) {
                            if (mask[i]) {
                                // Subset keys keep the order of the ids in the original key. A
                                // smaller problem is found only if its key lists its ids in that
                                // same relative order. Example: "3;5;9" yields "3;5", "3;9" and
                                // "5;9".
                                buffer.append(ids.get(i)).append(';');
                                added++;
                            }
                        }
                        // A subset containing all the elements gives the original key,
                        // which is not removed.
                        if (added > 1) {
                            // This removes the trailing ';' from the subset key.
                            buffer.deleteCharAt(buffer.length() - 1);
                            String keyCandidate = buffer.toString();
                            if (!keyCandidate.equals(key)) {
                                Problem redundant = getProblem(keyCandidate);
                                if (redundant != null)
                                    redundant.delete();
                            }
                        }
                    }
                } else if (ids.size() >= 7) {
                    // Any other problem whose key ids all appear in this key is deleted. Its id
                    // order does not matter here.
                    HashSet<Integer> idSet = new HashSet<Integer>(ids);
                    HashSet<Integer> candidateKeySet = new HashSet<Integer>();
                    for (Problem candidate : getProblems()) {
                        if (candidate == problem)
                            continue;
                        ProblemByKeySizeComparator.fillKeys(candidate.getKey().toString(),
                                                            candidateKeySet);
                        if (idSet.containsAll(candidateKeySet))
                            candidate.delete();
                    }
                }
            }
        }

        /**
         * Duplicates an collection of problems into an array sorted from largest keys to smallest
         * key strings. The algorithm has complexity of n log n.
         * @param problems Problems to sort.
         * @return Array of problems sorted from largest to smallest.
         */
        private Problem[] sortProblemsByKeySize(Collection<Problem> problems)
        {
            // Duplicate set of problems into a sorted array
            Problem[] sorted = problems.toArray(new Problem[problems.size()]);
            // Sort by key size from big to small.
            Arrays.sort(sorted, new ProblemByKeySizeComparator());
            return sorted;
        }

        /**
         * Advances the mask to the next subset, counting like a binary number.
         * @param mask Mask of flags, changed in place.
         * @return False after the last subset has been passed.
         */
        private boolean nextSubsetMask(boolean[] mask)
        {
            // mask[0] is the lowest bit. Example: [T,T,F] becomes [F,F,T]. All true becomes all
            // false and returns false.
            int i = 0;
            while (i < mask.length && mask[i]) {
                mask[i] = false;
                i++;
            }
            if (i < mask.length) {
                mask[i] = true;
                return true;
            } else {
                return false;
            }
        }
    }

    final class ClusterBySizeComparator
        extends KeySizeComparator<Set<IntersectedEntity>>
    {
        @Override
        void fillKeys(Set<IntersectedEntity> elements, List<Integer> ids)
        {
            // The cluster ids come from distinct entities, with parents in place of parts, in
            // their natural sort order. Clusters then compare by size and then by those ids.
            Entity[] elementArray = getElementArray(elements);
            Arrays.sort(elementArray);
            for (Entity entity : elementArray) {
                ids.add(entity.getId());
            }
        }
    }

    //
    // Fields
    //
    protected transient Java3dInterface iFace = null;

    /**
     * Classes of entities whose intersections are forbidden.
     */
    private Vector forbiddenClasses = new Vector();

    /** Intersections where the checked entity contains the other entity */
    protected transient Set<IntersectedEntity> contains = null;

    protected transient Set<IntersectedEntity> duplicate = null;

    protected transient Set<IntersectedEntity> inside = null;

    protected transient Set<IntersectedEntity> intersection = null;

    /** Items containing intersections that are in different stories **/
    protected transient HashMap intersectionsInDifferentStories = null;

    /** Items containing intersections that are in the same story **/
    protected transient HashMap intersectionsInOneStorey;

    protected transient TopLevelClassifier topLevelClassifier = null;

    protected transient ProblemCreator problemCreator = null;

    /** Intersection problems not yet put into a category */
    transient HashSet uncategorizedIntersections = null;

    /**
     * Volumes of the categorized problems, created in preCheck.
     */
    protected SortedSet volumes;

    private transient MessageFormat intrusionDimensionDescFormat = null;

    public GeometricIntersectionConstraint()
    {
        super();
        addForbiddenClass(SProduct.class);
    }


    protected String createListFromCollection(Collection elements)
    {
        // Parents replace parts, and the sorted set drops repeats before the names are sorted.
        SortedSet eles = new TreeSet();
        for (Iterator ite = elements.iterator(); ite.hasNext();) {
            IntersectedEntity intEnt = (IntersectedEntity)ite.next();
            eles.add(intEnt.getIntersectedParentEntity() != null
                                                               ? intEnt.getIntersectedParentEntity()
                                                               : intEnt.getEntity());
        }
        SEntity[] entities = (SEntity[])eles.toArray(new SEntity[eles.size()]);
        // Sorting is not necessary for the SortedSet but for the generated string for the issue.
        Arrays.sort(entities, DISPLAY_NAME_COMPARATOR);
        StringBuilder buffer = new StringBuilder(entities.length * 3);
        // At most six names are listed. Names are separated by ", ", with the localized "and"
        // before the last one. Example for three: "A (t), B (t) and C (t)". More than six entities
        // add "...".
        for (int i = 0; i < entities.length && i < 6; i++) {
            String entityName = entities[i].getDisplayName();
            entityName = entityName + " (" + entities[i].getType(true).trim() + ")";
            buffer.append(entityName);
            if (i < entities.length - 2) {
                buffer.append(", ");
            }
            if (i == entities.length - 2) {
                buffer.append(" " + getString("locAnd") + " ");
            }
        }
        if (entities.length > 6) {
            buffer.append("...");
        }
        return buffer.toString();
    }

    /**
     * Go through the inputted group of entities and check whether they mutually intersect with some
     * non duplicate intersection and return those entities that contain another entity.
     *
     * @param components The array of components to be checked.
     * @return The components that contain another of the components.
     */
    protected HashSet<SEntity> getContainingComponents(Entity[] components)
    {
        HashSet<SEntity> containing = new HashSet<SEntity>();
        J3dInterferenceDetector detector = Java3dInterface.getInstance().getInterferenceDetector();
        for (int i = 0; i < components.length; i++) {
            Entity component = components[i];
            if (!(component instanceof SEntity)) {
                continue;
            }
            SEntity intersecting = (SEntity)component;
            // Each pair is tested once, with j < i. Pairs of two distribution elements, and
            // entities already known to contain another, are skipped.
            for (int j = 0; j < components.length && j < i; j++) {
                Entity entity = components[j];
                if (component == entity || !(entity instanceof SEntity) ||
                    ((Object)component instanceof SDistributionElement && (Object)entity instanceof SDistributionElement) ||
                    containing.contains(entity))
                    continue;
                SEntity intersected = (SEntity)entity;
                Set<IntersectionInformation> iiList = detector.getIntersectionInfo(intersecting, intersected);
                if (iiList == null)
                    continue;
                for (Iterator iterator = iiList.iterator(); iterator.hasNext();) {
                    IntersectionInformation ii = (IntersectionInformation)iterator.next();
                    // Duplicate intersections never mark a component as containing.
                    if (ii.isDuplicate())
                        continue;
                    IntersectionClass c = classifyIntersection(intersecting, intersected, ii);
                    // INSIDE means the intersecting entity lies in the intersected one, so the
                    // intersected entity is the container. CONTAINS marks the intersecting entity.
                    // Other classes add nothing.
                    switch (c) {
                        case INSIDE:
                            containing.add(intersected);
                            break;
                        case CONTAINS:
                            containing.add(intersecting);
                    }
                }
            }
        }
        return containing;
    }

    /**
     * This tests whether two entities are intersected. This also works for entities that have child
     * geometries, such as distribution system.
     *
     * @param ent1 First entity that is tested
     * @param ent2 Second entity tested from the intersection
     * @return whether two entities are intersected.
     */
    protected boolean areIntersected(SEntity ent1, SEntity ent2)
    {
        // Find whether there is intersections.
        Set<IntersectionInformation> ii =
            Java3dInterface.getInstance().getInterferenceDetector().getIntersectionInfo(ent1, ent2);
        // The result is true if any intersection information between the two passes
        // isForbiddenIntersection. An empty set gives false.
        for (Iterator<IntersectionInformation> iterator = ii.iterator(); iterator.hasNext();) {
            IntersectionInformation intersectionInformation = iterator.next();
            if (isForbiddenIntersection(ent1, ent2, intersectionInformation))
                return true;
        }
        return false;
    }

    /**
     * Appends a human readable intersection description to the comment. Includes the names
     * of the entities, the dimensions and the volume of the intersection.
     *
     * @param comment Comment string buffer.
     * @param intersecting   Intersecting entity
     * @param intersected    Intersected entity
     * @param ii     Intersection information
     */
    protected void appendIntersectionInformationToComment(StringBuffer comment,
                                                          Entity intersecting,
                                                          Entity intersected,
                                                          IntersectionInformation ii,
                                                          IntersectionClass intersectionClass)
    {
        // The larger of width and depth is reported first. Example: width 300 and depth 120 give
        // 300, then 120.
        double maxValue = ii.getDepth();
        double minValue = ii.getWidth();
        if (ii.getWidth() > maxValue) {
            maxValue = ii.getWidth();
            minValue = ii.getDepth();
        }
        LengthFormat form = UnitSettingPlugin.getInstance().getLengthFormat();
        // Negative volumes are shown as zero.
        double volume = Math.max(0, ii.getVolume(2));
        String volumeStr =
            volume >= 0 ? UnitSettingPlugin.getInstance().getVolumeFormat().format(volume) : "";
        // The argument order must match the "commentName" pattern: intersecting name, intersected
        // name, larger side, smaller side, height, volume.
        String[] commentArgs =
            new String[]{intersecting.getDisplayName(), intersected.getDisplayName(),
                         form.format(new Double(maxValue)), form.format(new Double(minValue)),
                         form.format(new Double(ii.getHeight())), volumeStr};
        // MessageFormat appends to the existing comment. The format is created in preCheck, so
        // this must run after it.
        intrusionDimensionDescFormat.format(commentArgs, comment, new FieldPosition(comment.length()));
    }

    private Entity[] getElementArray(Set<IntersectedEntity> elements)
    {
        HashSet<Entity> elementSet = new HashSet();
        for (Iterator<IntersectedEntity> iter = elements.iterator(); iter.hasNext();) {
            IntersectedEntity ie = iter.next();
            Entity e =
                ie.getIntersectedParentEntity() != null ? ie.getIntersectedParentEntity()
                                                       : ie.getEntity();
            elementSet.add(e);
        }
        Entity[] elementArray = elementSet.toArray(new Entity[elementSet.size()]);
        return elementArray;
    }

    protected String getBestType(SEntity entity)
    {
        String type = null;
        // Distribution elements and building-service coverings are typed by system label, then
        // layer name, then label. Every other entity, or one with none of these, uses
        // getType(true).
        if ((Object)entity instanceof SDistributionElement ||
            ((Object)entity instanceof SCovering &&
             BuildingIndustryDomains.isBuildingServiceDomain(
            entity))) {
            SSystem system = entity.getSystem();
            type = system != null ? system.getLabel() : null;
            if (type == null) {
                Layer layer = entity.getLayer();
                type = layer != null && layer.name.isValue() ? layer.name.getStringValue() : null;
            }
            if (type == null) {
                type = entity.getLabel();
            }
        }
        if (type == null) {
            type = entity.getType(true);
        }
        return type;
    }

    /**
     * Maps the key of the problem to the ids of those elements that contain
     * another element of the problem.
     * @param problem The created problem
     * @param elements The mutually intersecting elements.
     */
    protected void mapKeyToContainingComponents(Problem problem, Entity[] elements)
    {
        HashSet<SEntity> containing = getContainingComponents(elements);
        if (containing.isEmpty())
            return;
        StringBuilder buffer = new StringBuilder();
        for (Iterator<SEntity> iterator = containing.iterator(); iterator.hasNext();) {
            SEntity sEntity = iterator.next();
            // The stored value lists each containing id followed by ';'. Example: "12;40;". No
            // entry is made when no component contains another.
            buffer.append(sEntity.getId()).append(';');
        }
        problemKeyToContainingComponentsMap.put(problem.getKey(), buffer.toString());
    }

    /**
     * Initializes the location information for the intersection problem. For doors and windows
     * the spaces of the opening are used, otherwise the bounding box of the intersection.
     * @param problem Intersection problem
     * @param intersectionInformation intersection information
     */
    protected void initLocation(Entity intersecting, Problem problem,
                                IntersectionInformation intersectionInformation)
    {
        // Only the first intersection that places a problem sets its location. Later calls leave
        // it unchanged.
        String current = problem.getLocation(false);
        if (current == null) {
            String location = null;
            // Doors and windows are located by the spaces of their opening. Everything else, or a
            // door or window without spaces, uses the intersection bounding box.
            if (intersecting instanceof SDoor || intersecting instanceof SWindow) {
                HashSet<SSpace> comps = new HashSet<SSpace>();
                ConstructionUtils.getOpeningSpaces((SElement)intersecting, comps);
                if (!comps.isEmpty()) {
                    LocationUtils.createRelationsBetweenProblemAndLocations(problem, comps);
                    location = LocationUtils.getLocationWithSpaces(comps);
                }
            }
            if (location == null) {
                Point lower = new Point();
                Point upper = new Point();
                intersectionInformation.getBoundingBox((SEntity)intersecting, lower, upper);
                HashSet<SSpace> spaces = new HashSet<SSpace>();
                LocationUtils.createRelationsBetweenProblemAndLocations(problem, spaces);
                location = LocationUtils.getLocation(lower, upper, spaces);
            }
            problem.setLocation(location);
        }
    }

    /**
     * Temporary set of entities used when creating category keys.
     */
    private transient SortedSet entitySet = null;

    @Override
    public void preCheck()
    {
        // Working collections are created once and reused between checks.
        if (contains == null)
            contains = new HashSet<IntersectedEntity>();
        if (duplicate == null)
            duplicate = new HashSet<IntersectedEntity>();
        if (inside == null)
            inside = new HashSet<IntersectedEntity>();
        if (intersection == null)
            intersection = new HashSet<IntersectedEntity>();
        if (intersectionsInOneStorey == null)
            intersectionsInOneStorey = new HashMap<String, IntersectingIssueType>(101);
        if (intersectionsInDifferentStories == null)
            intersectionsInDifferentStories = new HashMap<String, IntersectingIssueType>(23);
        if (problemKeyToContainingComponentsMap == null)
            problemKeyToContainingComponentsMap = new HashMap<Object, String>();
        else
            problemKeyToContainingComponentsMap.clear();
        // The filter is rebuilt for every check, so the special-case selections are read once per
        // check.
        relevantIntersectionFilter = buildRelevantIntersectionFilter();
        uncategorizedIntersections = new HashSet(101);
        volumes = new TreeSet();
        intersectionsInOneStorey.clear();
        intersectionsInDifferentStories.clear();
        entitySet = new TreeSet();
        // The comment format must exist before any problem is created, because
        // appendIntersectionInformationToComment uses it.
        intrusionDimensionDescFormat = new MessageFormat(getString("commentName"));
        if (inters_list == null) {
            inters_list = new HashSet<IntersectionInformation>();
        }
        // A new creator starts with duplicateIntersectionsAreMajor false. Any other value must be
        // set after preCheck.
        problemCreator = new ProblemCreator();
    }

    private RelevantIntersectionFilter buildRelevantIntersectionFilter()
    {
        RelevantIntersectionFilter filter = getRelevantIntersectionFilter();
        ArrayList<SpecialCase> activeCases = new ArrayList<SpecialCase>(4);
        List<SpecialCase> cases = getSpecialCasesVector();
        for (SpecialCase specialCase : cases) {
            if (specialCase.getCaseSelected().getBooleanValue()) {
                activeCases.add(specialCase);
            }
        }
        return new SpecialCasesRelevantIntersectionFilter(filter, activeCases);
    }

    protected abstract boolean isIntersectingClass(Entity entity);

    protected abstract RelevantIntersectionFilter getRelevantIntersectionFilter();

    abstract Vector<SpecialCase> getSpecialCasesVector();

    protected abstract boolean isUseVolume();

    /**
     * Intersections of the entity being checked.
     * This field is used also in subclass implementations.
     */
    protected transient HashSet<IntersectionInformation> inters_list = null;

    protected transient RelevantIntersectionFilter relevantIntersectionFilter = null;

    public void check(Entity entity)
    {
        // Only products are checked, and any other entity fails this cast. The local iFace hides
        // the field of the same name.
        SProduct product = (SProduct)entity;
        Java3dInterface iFace = Java3dInterface.getInstance();
        if (iFace == null)
            return;
        if (inters_list == null) {
            inters_list = new HashSet<IntersectionInformation>();
        } else {
            inters_list.clear();
        }
        // Locking inters_list keeps the gathering, the grouping and the problem creation for one
        // product together. The list is the shared field, and subclasses also use it.
        synchronized (inters_list) {
            relevantIntersectionFilter.setIntersectingEntity(product);
            iFace.getInterferenceDetector().getIntersections(product, relevantIntersectionFilter,
                                                                   inters_list);
            // We find the decomposed parent groups
            // and remove those intersections from the ones we'll be
            // collecting to the entity itself.
            HashMap<SEntity, HashSet<IntersectionInformation>> groupMap =
                findDecomposedGroups(product, inters_list);
            for (Iterator iterator = groupMap.keySet().iterator(); iterator.hasNext();) {
                SEntity intersectedEntity = (SEntity)iterator.next();
                HashSet<IntersectionInformation> group = groupMap.get(intersectedEntity);
                // The decomposition root is used as the reported parent only if the filter accepts
                // it and the checked product is not itself one of its parts. Otherwise the group
                // is reported with a null parent, that is, per part.
                if (!relevantIntersectionFilter.accept(intersectedEntity)
                    || isMemberOfDecomposedParent(intersectedEntity, product))
                    intersectedEntity = null;
                createProblemsFromIntersectionList(product, intersectedEntity, group);
            }
            // This runs after the grouped intersections have been removed from inters_list, so
            // only intersections outside any decomposition are left here.
            createProblemsFromIntersectionList(product, null, inters_list);
        }
    }

    private void createProblemsFromIntersectionList(SProduct product,
                                                    SEntity intersectedParentEntity,
                                                    Set<IntersectionInformation> intersectionList)
    {
        // These sets are shared fields. createProblemFromElements also adds the intersecting
        // entity to the set it is given, so they must be emptied before each list.
        contains.clear();
        duplicate.clear();
        inside.clear();
        intersection.clear();
        for (Iterator iter = intersectionList.iterator(); iter.hasNext();) {
            IntersectionInformation ii = (IntersectionInformation)iter.next();
            GEntity[] intersectedArray = ii.getIntersected(product);
            for (int i = 0; i < intersectedArray.length; i++) {
                GEntity intersectedGeometry = intersectedArray[i];
                if (!relevantIntersectionFilter.accept(intersectedGeometry))
                    continue;
                SEntity intersected = getParent(intersectedGeometry);
                // Space groups are skipped.
                if (intersected instanceof SSpace && ((SSpace)intersected).isSpaceGroup())
                    continue;
                // Custom rules for the parent elements;
                if (!isForbiddenIntersection(intersected, product, ii))
                    continue;
                // The filter and isForbiddenIntersection run before classification, so only
                // accepted, forbidden intersections are sorted into the four sets.
                IntersectionClass classification = classifyIntersection(product, intersected, ii);
                IntersectedEntity intEnt =
                    new IntersectedEntity(intersectedParentEntity, intersected, ii);
                switch (classification) {
                    case INSIDE:
                        inside.add(intEnt);
                        break;
                    case CONTAINS:
                        contains.add(intEnt);
                        break;
                    case DUPLICATE:
                        duplicate.add(intEnt);
                        break;
                    default:
                        intersection.add(intEnt);
                        break;
                }
            }
        }
        problemCreator.createProblemsFromElements(product, duplicate, inside, intersection, contains);
    }

    /**
     * Finds the decomposed groups from the intersection list.
     * The intersections removed from the list are put in their
     * own groups in the return parameter. The return parameter is a HashMap
     * which has the parent of each group as key (parent being the rootmost
     * element in the group) and values are the sets of intersections involving
     * elements of the group (or the parent).
     * @param product
     * @param iiSet
     * @return
     */
    private HashMap<SEntity, HashSet<IntersectionInformation>> findDecomposedGroups(SProduct product,
                                                                                    HashSet<IntersectionInformation> iiSet)
    {
        HashMap<SEntity, HashSet<IntersectionInformation>> groups = new HashMap();
        HashSet<IntersectionInformation> handledIis = new HashSet();
        Set<SEntity> decomposed = new HashSet();
        // This iterates inters_list, which check() also passes as iiSet. Only the intersection
        // being visited is removed through the iterator. Every other intersection swept into a
        // group is removed after the loop instead.
        for (Iterator iter = inters_list.iterator(); iter.hasNext();) {
            IntersectionInformation ii = (IntersectionInformation)iter.next();
            // An intersection already pulled into an earlier group is skipped, so each
            // intersection ends up in at most one group.
            if (handledIis.contains(ii))
                continue;
            GEntity[] intersectedArray = ii.getIntersected(product);
            boolean remove = false;
            for (int i = 0; i < intersectedArray.length; i++) {
                GEntity intersectedGeometry = intersectedArray[i];
                if (!relevantIntersectionFilter.accept(intersectedGeometry))
                    continue;
                SEntity intersected = getParent(intersectedGeometry);
                // The first relevant intersected geometry that belongs to a decomposition decides
                // the group. The remaining geometries of this intersection are not examined.
                SEntity dcParent = findDecomposedRootParent(intersected, decomposed);
                // No decomposed parents found
                if (dcParent == null)
                    continue;
                // All geometries with decomposedRoot as a parent.
                HashSet<GEntity> geoms = collectGeometriesFromAllParts(dcParent);
                // Collect the intersections involving any of the geometries.
                HashSet<IntersectionInformation> iis =
                    collectIntersectionsInvolvingGeometries(product, geoms, iiSet);
                handledIis.addAll(iis);
                HashSet<IntersectionInformation> groupList = groups.get(dcParent);
                if (groupList == null) {
                    groupList = new HashSet();
                    groups.put(dcParent, groupList);
                }
                groupList.addAll(iis);
                remove = true;
                break;
            }
            // Remove the current intersection.
            if (remove)
                iter.remove();
        }
        // Removing the grouped intersections here, and not inside the loop, avoids a
        // ConcurrentModificationException on the iterator. It also guarantees that the later
        // ungrouped pass does not report them a second time.
        inters_list.removeAll(handledIis);
        return groups;
    }

    /**
     * Starts from a part of a decomposed entity and returns the root element
     * of the hierarchy.
     * @param part
     * @param decomposed
     * @return The root parent or null if there are no parents.
     */
    private SEntity findDecomposedRootParent(SEntity part, Set<SEntity> decomposed)
    {
        SEntity dcParent = null;
        SEntity currentPart = part;
        while (currentPart != null) {
            // The set passed in is only scratch space and is cleared at each step.
            decomposed.clear();
            // Parents find the relationship backwards
            currentPart.getRelated(SDecomposes.class, false, SEntity.class, 1,
                                                  decomposed);
            if (!decomposed.isEmpty()) {
                // With several decomposition parents, the first one returned is followed. The walk
                // stops at the topmost parent, and null means the part is not decomposed.
                currentPart = (SEntity)decomposed.iterator().next();
                dcParent = currentPart;
            } else
                currentPart = null;
        }
        return dcParent;
    }

    private HashSet<GEntity> collectGeometriesFromAllParts(SEntity decomposedRoot)
    {
        Set<SEntity> parts = new HashSet();
        decomposedRoot.getRelated(SDecomposes.class, true, SEntity.class,
                                              Integer.MAX_VALUE, parts);
        HashSet<GEntity> geometries = new HashSet();
        for (SEntity part : parts) {
            GEntity geometry = part.getGeometry();
            geometries.add(geometry);
        }
        return geometries;
    }

    private HashSet<IntersectionInformation> collectIntersectionsInvolvingGeometries(SProduct product,
                                                                                     Collection<GEntity> geometries,
                                                                                     HashSet<IntersectionInformation> intersections)
    {

        HashSet<IntersectionInformation> iis = new HashSet();
        for (IntersectionInformation ii : intersections) {
            GEntity[] intersected = ii.getIntersected(product);
            for (int i = 0; i < intersected.length; i++) {
                GEntity ge = intersected[i];
                if (geometries.contains(ge)) {
                    iis.add(ii);
                    break;
                }
            }
        }
        return iis;
    }


    protected boolean isForbiddenIntersection(SEntity intersectedEntity,
                                              SEntity intersectingEntity,
                                              IntersectionInformation ii)
    {
        return true;
    }

    /**
     * Returns for a given geometry its parent building component. This
     * is a more human understandable entity to operate with.
     *
     * @param geometry The geometry to find the parent for
     * @return An entity that presents the geometry.
     */
    protected SEntity getParent(GEntity geometry)
    {
        SEntity parentEntity = null;
        // The SHasGeometry owner is preferred, and the geometry's own parent is used when there is
        // none.
        Iterator parents = geometry.getRelated(SHasGeometry.class, false).iterator();
        if (parents.hasNext()) {
            parentEntity = (SEntity)parents.next();
        } else {
            parentEntity = (SEntity)(Object)geometry.getParent();
        }
        return parentEntity;
    }

    /**
     * Whether the given entity is a part of the decomposition of the parent entity,
     * at any depth.
     */
    protected boolean isMemberOfDecomposedParent(SEntity parent, SEntity child)
    {
        // The child is searched at any depth of the parent's decomposition.
        SortedSet<SEntity> children =
            parent.getRelated(SDecomposes.class, true, SEntity.class, Integer.MAX_VALUE);
        return children.contains(child);
    }

    /** Sets the 8 corner points of the box given by the lower and upper points **/
    private static void getCornerPoints(Point3d l, Point3d u, Point3d[] cornerPoints)
    {
        cornerPoints[0].set(l.x, l.y, l.z);
        cornerPoints[1].set(u.x, l.y, l.z);
        cornerPoints[2].set(u.x, u.y, l.z);
        cornerPoints[3].set(l.x, u.y, l.z);
        cornerPoints[4].set(l.x, l.y, u.z);
        cornerPoints[5].set(u.x, l.y, u.z);
        cornerPoints[6].set(u.x, u.y, u.z);
        cornerPoints[7].set(l.x, u.y, u.z);
    }

    private static final Point3d[] CORNER_POINTS = {new Point3d(), new Point3d(), new Point3d(),
                                                    new Point3d(), new Point3d(), new Point3d(),
                                                    new Point3d(), new Point3d()};

    /**
     * Check whether more than half of the corner points of a bounding box are inside
     * the bounding box of another entity.
     */
    protected static boolean isBoundingBoxInside(SEntity insideEntity, SEntity containingEntity)
    {
        Point3d lower = new Point3d();
        Point3d upper = new Point3d();
        // The containing box is widened by one unit on each side so that corners lying on its
        // boundary count as inside.
        ModelSearchTreePlugin.getInstance().getBounds(containingEntity, lower, upper);
        // Make the bounding box bigger by one unit to ensure it encloses
        // the contours.
        lower.x -= 1;
        lower.y -= 1;
        lower.z -= 1;
        upper.x += 1;
        upper.y += 1;
        upper.z += 1;
        BoundingBox containingBox = new BoundingBox(lower, upper);
        ModelSearchTreePlugin.getInstance().getBounds(insideEntity, lower, upper);

        // CORNER_POINTS is a shared static array, so it is filled and read under its own lock.
        synchronized (CORNER_POINTS) {
            getCornerPoints(lower, upper, CORNER_POINTS);
            int nrInside = 0;
            for (int i = 0; i < CORNER_POINTS.length; i++) {
                // More than four of the eight corners must lie inside. Example: a box whose whole
                // top face sticks out has 4 corners inside and fails.
                if (containingBox.intersect(CORNER_POINTS[i])) {
                    nrInside++;
                }
            }
            // At least 5 corners inside, thus maximum 3 outside
            return nrInside > 4;
        }
    }

    /**
     * Calculates the geometry volume of an entity. For an entity that fills an opening,
     * the volume of the opening is used.
     */
    private static double getGeometryVolume(SEntity entity)
    {
        // A filling element takes the volume of the first opening it fills.
        SortedSet fills = entity.getRelated(SFills.class);
        if (fills.size() > 0) {
            SEntity opening = (SEntity)fills.first();
            entity = opening;
        }
        if (entity instanceof SElement)
            return ((SElement)entity).volume.getDoubleValue();
        else if (entity instanceof SSpace)
            return ((SSpace)entity).volume.getDoubleValue();
        return QtoUtils.getVolume(entity);


    }

    /**
     * Classifies the intersection into duplicate, inside, contains and plain intersections by
     * comparing the intersection volume to the volumes of the two entities and checking
     * whether the bounding box of one entity is inside the other.
     */
    protected IntersectionClass classifyIntersection(SEntity intersecting, SEntity intersected,
                                                     IntersectionInformation ii)
    {
        if (ii.isDuplicate())
            return IntersectionClass.DUPLICATE;
        // With isUseVolume() true, a zero-volume intersection is never a problem. With it false,
        // the classification goes on and a zero volume usually ends as a plain INTERSECTION, since
        // the ratio tests below fail on it.
        double intersectionVolume = ii.getVolume(2);
        if (intersectionVolume == 0 && isUseVolume())
            return IntersectionClass.NO_INTERSECTION;
        double intersectingVolume = getGeometryVolume(intersecting);
        double intersectedVolume = getGeometryVolume(intersected);
        // The intersection volume is clamped to both entity volumes, so none of the ratios below
        // can go negative from it. Example: intersection 1.2, intersecting 1.0 and intersected 5.0
        // give 1.0. If either entity volume is zero, the ratios become NaN or infinite, every test
        // fails and the result is INTERSECTION.
        intersectionVolume = Math.min(intersectionVolume, intersectingVolume);
        intersectionVolume = Math.min(intersectionVolume, intersectedVolume);
        // Nearly equal geometries that overlap almost completely.
        if (Math.abs(intersectionVolume - intersectedVolume) / intersectedVolume < .1
            && Math.abs(intersectionVolume - intersectingVolume) / intersectingVolume < .1
            && Math.abs(intersectedVolume - intersectingVolume) / intersectedVolume < .02) {
            // This is reached only when the overlap is within 10% of both volumes and the two
            // volumes are within 2% of each other. Example: volumes 1.00 and 0.99 with overlap
            // 0.95 give 5%, about 4% and 1%, so they are duplicates if either bounding box lies
            // mostly inside the other.
            if (isBoundingBoxInside(intersecting, intersected)
                || isBoundingBoxInside(intersected, intersecting)) {
                return IntersectionClass.DUPLICATE;
            }
        }
        // INSIDE means the checked entity is the smaller one and is almost entirely covered.
        // Example: intersecting 0.2, intersected 3.0 and overlap 0.19 give a 5% difference, so the
        // result is INSIDE if its box is mostly inside. CONTAINS is the mirror case with the roles
        // swapped.
        if (intersectedVolume > intersectingVolume
            && Math.abs(intersectingVolume - intersectionVolume) / intersectingVolume < .1 &&
            isBoundingBoxInside(intersecting, intersected)
            ) {
            return IntersectionClass.INSIDE;
        } else if (intersectedVolume < intersectingVolume
                   && Math.abs(intersectedVolume - intersectionVolume)
                      / intersectedVolume < .1 &&
                   isBoundingBoxInside(intersected, intersecting)
            ) {
            return IntersectionClass.CONTAINS;
        }
        return IntersectionClass.INTERSECTION;
    }

    /**
     * Adds a class of entities whose intersections are forbidden.
     * @param clazz Forbidden elements of this class.
     */
    public void addForbiddenClass(Class clazz)
    {
        forbiddenClasses.add(clazz);
    }

    public void setForbiddenClasses(Collection clazzSet)
    {
        // This replaces all classes, including the SProduct class added by the constructor. Every
        // element must be a Class.
        forbiddenClasses.clear();
        for (Iterator iterator = clazzSet.iterator(); iterator.hasNext(); ) {
            Class aClass = (Class)iterator.next();
            addForbiddenClass(aClass);
        }
    }

    /** Get the name of the duplicate intersections category **/
    protected String getDuplicateCategoryName()
    {
        return getString("duplicateCatName");
    }

    /** Get the name of the inside intersections category **/
    protected String getInsideCategoryName()
    {
        return getString("insideCatName");
    }


    /**
     * Used to filter out intersections that are not relevant.
     */
    protected abstract static class RelevantIntersectionFilter
        implements EntityFilterInterface
    {
        private static final long serialVersionUID = 1L;
        private Entity intersectingEntity = null;
        private Entity acceptedParent = null;

        public Entity getIntersectingEntity()
        {
            return intersectingEntity;
        }

        public void setIntersectingEntity(SEntity intersectingEntity)
        {
            this.intersectingEntity = intersectingEntity;
        }

        public void setAcceptedParent(Entity acceptedParent)
        {
            this.acceptedParent = acceptedParent;
        }

        public Entity getAcceptedParent()
        {
            return acceptedParent;
        }

    }

    /**
     * Wrapper filter which will apply special case checking logic in addition to the filter it
     * will be given at construction.
     */
    private static class SpecialCasesRelevantIntersectionFilter
        extends RelevantIntersectionFilter
    {
        private static final long serialVersionUID = 1L;
        private RelevantIntersectionFilter relevantFilter;
        private List<SpecialCase> specialCases;

        SpecialCasesRelevantIntersectionFilter(RelevantIntersectionFilter relevantFilter,
                                               ArrayList<SpecialCase> activeCases)
        {
            this.relevantFilter = relevantFilter;
            this.specialCases = activeCases;
        }

        @Override
        public boolean accept(Entity entity)
        {
            // acceptedParent is read after the wrapped filter's accept, which is expected to have
            // set it. Any selected special case matching it rejects the entity.
            if (relevantFilter.accept(entity)) {
                Entity acceptedParent = relevantFilter.getAcceptedParent();
                for ( SpecialCase matcher : specialCases) {
                    if (matcher.matches((SEntity)acceptedParent, (SEntity)getIntersectingEntity())) {
                        return false;
                    }
                }
                return true;
            }
            return false;
        }

        @Override
        public void setIntersectingEntity(SEntity intersectingEntity)
        {
            // Both filters hold the same checked entity, because the wrapped filter does the
            // actual acceptance.
            super.setIntersectingEntity(intersectingEntity);
            relevantFilter.setIntersectingEntity(intersectingEntity);
        }
    }
}
