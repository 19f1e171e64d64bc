/*
 * Checks a building model for clashes between components accepted by an intersecting filter and
 * components accepted by an intersected filter. preCheck must run first: it copies the check
 * flags, resets the pair set behind the volume report, and picks a classifier and a problem
 * creator from the service and non-service domains the filters reach. During detection,
 * MyRelevantIntersectionFilter and isForbiddenIntersection decide which pairs become problems.
 * postCheck then categorizes problems, renames inside issues and rejects redundant components,
 * while the report, score and visualization read the results; readObject upgrades stored
 * parameters.
 */
package com.renlerex.constraints.construction;

import com.renlerex.constraints.construction.generalinterferencerule.SpecialCase;
import com.renlerex.sae.cad.IntersectionInformation;
import com.renlerex.sae.cad.Java3dInterface;
import com.renlerex.sae.cad.java3d.J3dInterferenceDetector;
import com.renlerex.sae.geometry.GEntity;
import com.renlerex.sae.geometry.Layer;
import com.renlerex.sae.geometry.MaterialInfo;
import com.renlerex.sae.geometry.MinimumBox;
import com.renlerex.sae.geometry.Point;
import com.renlerex.sae.greenox.BooleanParameter;
import com.renlerex.sae.greenox.Constraint;
import com.renlerex.sae.greenox.ConstraintParameter;
import com.renlerex.sae.greenox.ConstraintSettingsPanel;
import com.renlerex.sae.greenox.ConstraintToolsPanel;
import com.renlerex.sae.greenox.DecisionState;
import com.renlerex.sae.greenox.DefaultTableParameterModel;
import com.renlerex.sae.greenox.EnumerationParameter;
import com.renlerex.sae.greenox.FilterParameter;
import com.renlerex.sae.greenox.LengthMeasureParameter;
import com.renlerex.sae.greenox.Problem;
import com.renlerex.sae.greenox.ProblemCategory;
import com.renlerex.sae.greenox.RealParameter;
import com.renlerex.sae.greenox.TableParameter;
import com.renlerex.sae.greenox.VolumeMeasureParameter;
import com.renlerex.sae.redox.Category;
import com.renlerex.sae.redox.DoubleProperty;
import com.renlerex.sae.redox.Entity;
import com.renlerex.sae.redox.EntityFilterInterface;
import com.renlerex.sae.redox.Groups;
import com.renlerex.sae.redox.Issue;
import com.renlerex.sae.redox.IssueSeverity;
import com.renlerex.sae.redox.Item;
import com.renlerex.sae.redox.ItemFilter;
import com.renlerex.sae.redox.Model;
import com.renlerex.sae.redox.OrFilter;
import com.renlerex.sae.renlerex.SConnects;
import com.renlerex.sae.renlerex.SDecomposes;
import com.renlerex.sae.renlerex.SEntity;
import com.renlerex.sae.renlerex.SFills;
import com.renlerex.sae.renlerex.SPartiallyVoids;
import com.renlerex.sae.renlerex.SType;
import com.renlerex.sae.renlerex.SVoids;
import com.renlerex.sae.renlerex.construction.SBeam;
import com.renlerex.sae.renlerex.construction.SColumn;
import com.renlerex.sae.renlerex.construction.SCovering;
import com.renlerex.sae.renlerex.construction.SDoor;
import com.renlerex.sae.renlerex.construction.SModel;
import com.renlerex.sae.renlerex.construction.SOpening;
import com.renlerex.sae.renlerex.construction.SProduct;
import com.renlerex.sae.renlerex.construction.SRoof;
import com.renlerex.sae.renlerex.construction.SSlab;
import com.renlerex.sae.renlerex.construction.SSpace;
import com.renlerex.sae.renlerex.construction.SWall;
import com.renlerex.sae.renlerex.construction.SWindow;
import com.renlerex.sae.renlerex.construction.buildingservices.SDistributionElement;
import com.renlerex.sae.renlerex.construction.buildingservices.SDistributionFlowElement;
import com.renlerex.sae.renlerex.construction.buildingservices.SSystem;
import com.renlerex.sae.renlerex.construction.util.QtoUtils;
import com.renlerex.sae.renlerex.res.Res;
import com.renlerex.saf.plugins.componentviewerplugin.ui.IdentificationType;
import com.renlerex.saf.plugins.filteringplugin.ClassAndPropertyFilter;
import com.renlerex.saf.plugins.filteringplugin.FilteringUtils;
import com.renlerex.saf.plugins.filteringplugin.Operators;
import com.renlerex.saf.plugins.filteringplugin.PropertyReference;
import com.renlerex.saf.plugins.filteringplugin.properties.IdentificationPropertyReference;
import com.renlerex.saf.plugins.layoutplugin.LayoutPlugin;
import com.renlerex.saf.plugins.modelhandling.BuildingIndustryDomains;
import com.renlerex.saf.plugins.modelhandling.ProductModelHandlingPlugin;
import com.renlerex.saf.plugins.unitsettingplugin.AreaFormat;
import com.renlerex.saf.plugins.unitsettingplugin.LengthFormat;
import com.renlerex.saf.plugins.unitsettingplugin.LengthUnitType;
import com.renlerex.saf.plugins.unitsettingplugin.PercentFormat;
import com.renlerex.saf.plugins.unitsettingplugin.UnitSettingPlugin;
import com.renlerex.saf.plugins.unitsettingplugin.UnitType;
import com.renlerex.saf.plugins.unitsettingplugin.VolumeFormat;
import com.renlerex.saf.plugins.visualizationplugin.VisualizationInterface;
import com.renlerex.saf.plugins.visualizationplugin.VisualizationTask;
import com.renlerex.saf.plugins.visualizationplugin.VisualizerInterface;

import java.awt.geom.Area;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectStreamClass;
import java.io.ObjectStreamField;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;
import java.util.SortedSet;
import java.util.StringTokenizer;
import java.util.TreeSet;
import java.util.Vector;

import javax.vecmath.Color3f;
import javax.vecmath.Vector3d;

/**
 * This constraint detects and checks the intersections between any two classes of components that
 * the user has defined.
 */
public class GeneralInterferenceConstraint extends GeometricIntersectionConstraint implements
    EntityFilterInterface
{
    private static final long serialVersionUID = -7066486177216029647L;

    /**
     * Fixed count of special cases. initspecialCasesVector creates one case per id from 0 to 3,
     * and setAllControlParameters counts four parameters from each case in its expected total of
     * 27.
     */
    private static final int NUMBER_OF_SPECIAL_CASES = 4;

    /*
     * When true, intersections between two openings are reported without checking their
     * footprints.
     */
    private static final boolean ALLOW_OPENING_OPENING_INTERSECTION = true;
    
    /**
     * The string passed to each constructor is the parameter key, while readObject looks fields up
     * by their Java field name (for example the field cpMinDirection holds key minDirection).
     * Renaming a field therefore stops a stream that uses the old field name from restoring that
     * value. The three check flags select which intersection classes are reported, see
     * isIntersectionTypeInTypeList.
     */
    BooleanParameter cpCheckDuplicate = new BooleanParameter( this, "checkDuplicate");
    BooleanParameter cpCheckInside = new BooleanParameter( this, "checkInside");
    BooleanParameter cpCheckOverlapping = new BooleanParameter( this, "checkOverlapping");
    /**
     * Horizontal and vertical tolerances for fitsTolerance: a plain INTERSECTION whose smaller
     * plan dimension, or whose height, rounds to at most this value is not reported; a value of
     * zero or below never lets anything fit.
     */
    LengthMeasureParameter cpMinDirection = new LengthMeasureParameter( this, "minDirection");
    LengthMeasureParameter cpHeightSameStorey = new LengthMeasureParameter( this, "heightSameStorey");
    /**
     * Read when the relevance filter is built and again in isForbiddenIntersection, so the
     * same-system rule acts both while candidates are gathered and when a classified intersection
     * is judged.
     */
    BooleanParameter cpIgnoreIntersectionsInSameSystem = new BooleanParameter(
        this, "ignoreIntersectionsInSystem");
    BooleanParameter cpIgnoreIntersectionsInSameLayer = new BooleanParameter(
        this, "cpIgnoreIntersectionsInSameLayer");
    /**
     * When set, fitsVolumeTolerance compares the intersection volumes with cpVolumeTolerance;
     * readObject creates both together when a stream lacks cpUseVolume.
     */
    BooleanParameter cpUseVolume = new BooleanParameter( this, "cpUseVolume");
    /**
     * The two component sets: isIntersectingClass and accept consult only intersectingFilter,
     * acceptParent tests the other side with intersectedFilter, and component collection and
     * problem lookups use the union of both.
     */
    FilterParameter intersectingFilter = new FilterParameter(this, "intersectingFilter");
    FilterParameter intersectedFilter = new FilterParameter(this, "intersectedFilter");
    VolumeMeasureParameter cpVolumeTolerance = new VolumeMeasureParameter( this, "cpVolumeTolerance");
    /**
     * Severity parameters, registered with addSeverityParameter rather than as control parameters;
     * preCheck passes their values to the classifier and to the problem creator.
     */
    private BooleanParameter spUseDimensionsToDefineSeverity = new BooleanParameter(this,
        "spUseDimensionsToDefineSeverity");
    private BooleanParameter spDuplicateIntersectionsAreMajor = new BooleanParameter(this,
        "spDuplicateIntersectionsAreMajor");

    /**
     * Copies of the three check flags, refreshed by every preCheck and read by
     * isIntersectionTypeInTypeList for each pair; being transient they are false after
     * deserialization until the next preCheck.
     */
    private transient boolean reqInside = false;
    private transient boolean reqDuplicate = false;
    private transient boolean reqIntersection = false;
    /**
     * Unordered component pairs with a positive volume(2) measure seen during the current check,
     * the source of the volume report; created or cleared in preCheck and set to null by delete.
     */
    private transient HashSet<IntersectionPair> intersectionSet;
    /**
     * Cached report rows, five columns each after convertOldReportData. It is not transient, so
     * the report is serialized with the constraint; preCheck sets it to null so the next
     * getReportParameters call rebuilds it.
     */
    private Object[][] reportData;

    // Special cases, each contributing its own control parameters.
    private Vector<SpecialCase> specialCasesVector = null;

    /**
     * Built lazily by getToolsPanel and dropped by delete; transient, so a deserialized constraint
     * creates a new panel on first request.
     */
    private transient GeneralInterferenceToolsPanel toolsPane = null;

    /** Used for naming issues where one component is inside another. */
    private transient MessageFormat component1InsideComponent2NameFormat;

    public GeneralInterferenceConstraint()
    {
        // Registers the two severity parameters and builds the default special cases.
        // Deserialization does not run this constructor, which is why readObject repeats both
        // steps when the stream lacks the matching fields.
        super();
        addSeverityParameter(spUseDimensionsToDefineSeverity);
        addSeverityParameter(spDuplicateIntersectionsAreMajor);
        initspecialCasesVector();
    }

    private void initspecialCasesVector()
    {
        // Replaces the vector with NUMBER_OF_SPECIAL_CASES new cases whose ids equal their
        // positions 0 to 3, the ids getSpecialCase searches for.
        specialCasesVector = new Vector<SpecialCase>( NUMBER_OF_SPECIAL_CASES);
        for (int i = 0; i < NUMBER_OF_SPECIAL_CASES; i++) {
            specialCasesVector.add( new SpecialCase( this, i));
        }
    }

    /**
     * Also copies the special cases into the clone.
     */
    @Override
    public Object clone()
    {
        // Each special case of this constraint is matched by id with the clone's case, and its
        // settings are copied over through SpecialCase.set.
        GeneralInterferenceConstraint clone = (GeneralInterferenceConstraint) super.clone();
        for (SpecialCase original : specialCasesVector) {
            SpecialCase cloneCase = clone.getSpecialCase( original.getId());
            cloneCase.set(original);
        }
        return clone;
    }

    /**
     * Retrieves the special case with the given id. If no such special case is found the
     * method returns null.
     * 
     * @param id id of the special case
     * @return SpecialCase
     */
    public SpecialCase getSpecialCase(int id)
    {
        // Linear search by id; with the default vector, ids 0 to 3 are found and any other id
        // yields null.
        for (SpecialCase sc : specialCasesVector) {
            if (sc.getId() == id) {
                return sc;
            }
        }
        return null;
    }

    @Override
    Vector<SpecialCase> getSpecialCasesVector()
    {
        return specialCasesVector;
    }

    protected Class<? extends Entity> getCheckedClass()
    {
        // Every product component is a candidate; the two filters narrow the candidates down.
        return SProduct.class;
    }
    
    /**
     * @return this constraint as the entity filter
     */
    public EntityFilterInterface getEntityFilter() {
        // The constraint itself is the filter, so an enumeration filtered by it yields only
        // components the intersecting filter accepts.
        return this;
    }
    
    /** 
     * Accepts components matching the intersecting filter.
     */
    @Override
    public boolean accept( Entity entity) {
        return intersectingFilter.getFilter().accept( entity);
    }

    /**
     * Collects components while taking the filter settings into consideration. Avoids collecting
     * components that are identical in both component type groups.
     * 
     * @param components the collection in which the collected components are gathered
     */
    @Override
    protected void collectComponentsFromModelWithFilter( Collection<Entity> components)
    {
        // The union filter makes an entity of getEntityClass() match when either side accepts it;
        // the true argument is passed to getEntities just as in isEvaluationPossible.
        OrFilter filter = new OrFilter();
        filter.addFilter(intersectingFilter.getFilter());
        filter.addFilter(intersectedFilter.getFilter());
        Class<? extends Entity> entityClass = getEntityClass();
        SModel model = (SModel) ProductModelHandlingPlugin.getInstance().getCurrentModel();
        Enumeration<? extends Entity> entities = model.getEntities(
            entityClass, filter, true);
        while (entities.hasMoreElements()) {
            components.add( entities.nextElement());
        }
    }

    /**
     * Collects Entity elements that have problems. 
     *
     * @param state DecisionState used for filtering the collected elements
     * @param severity IssueSeverity used for filtering the collected elements
     * @return Collection containing components that have problems
     */
    @Override
    public Collection<? extends Entity> getComponentsWithProblems( DecisionState state, 
                                                                   IssueSeverity   severity)
    {
        /*
         * Only components of the existing problems that match either filter are collected.
         */
        HashSet<Entity> components = new HashSet<Entity>( );
        OrFilter        filter     = new OrFilter();
        
        filter.addFilter(intersectingFilter.getFilter());
        filter.addFilter(intersectedFilter.getFilter());

        // Problems are filtered first by severity, where null means any severity, then by decision
        // state: a null state takes every entity not marked INFORMATION, which leaves out the
        // systems that BsProblemCreator attaches for information.
        Collection<Problem> problems = getProblems();
        
        for (Problem problem : problems) {
            Collection<Entity> entities;

            if ( severity != null && severity != problem.getSeverity()) {
                continue;
            }
            
            if (state != null) {
                entities = problem.getEntitiesWithState( state);
            }
            else {
                entities = problem.getEntitiesWithoutState( DecisionState.INFORMATION);
            }
            
            for (Entity entity : entities) {
                if (filter.accept( entity)) {
                    components.add(entity);
                }
            }
        }
        
        // A HashSet, so a component shared by several problems appears once.
        return components;
    }

    @Override
    protected ConstraintSettingsPanel createSettingsPanel()
    {
        return new GeneralInterferenceConstraintSettingsPanel( this);
    }

    /**
     * Evaluation is possible when both filters match at least one component.
     */
    public boolean isEvaluationPossible()
    {
        // Each enumeration is only probed with hasMoreElements. If either filter matches nothing
        // in the target model, evaluation is impossible, and hasToolsPanel then answers false.
        return getTargetModel().getEntities(Entity.class, intersectingFilter.getFilter(), true).hasMoreElements()
            && getTargetModel().getEntities(Entity.class, intersectedFilter.getFilter(), true).hasMoreElements();
    }

    /**
     * Implementation of the VisualizationTask to highlight the entities related to this problem.
     * 
     */
    private final class IntersectionProblemVisualizationTask extends VisualizationTask
    {
        /**
         * Transparency bounds: a containing component gets at least 0.6, and every coloured
         * element at most 0.7. Example: material transparency 0.2 on a containing component
         * becomes max(0.2, 0.6) = 0.6, then min(0.7, 0.6) = 0.6; 0.9 on any element is capped at
         * 0.7.
         */
        private static final float DEFAULT_TRANSPARENCY = 0.6f;

        private static final float MAX_TRANSPARENCY = 0.7f;

        private final Color3f DEFAULT_COLOR = new Color3f( 0.5882353f, 0.5882353f, 0.5882353f);
        
        /**
         * Set by visualize just before the task runs and reset to null right after, so the shared
         * task keeps no problem between runs.
         */
        private Problem problem;

        public void setPoblem( Problem problem)
        {
            this.problem = problem;
        }

        public void visualize(VisualizationInterface v)
        {
            // Removing the information entities, such as systems attached by BsProblemCreator,
            // leaves only the clashing components to colour.
            Collection<Entity> components = problem.getAllInvolvedEntities();
            components.removeAll(problem.getForInformationEntities());

            Color3f color = new Color3f( DEFAULT_COLOR);
            String key = problem.getKey().toString();

            Set<SEntity> containing = Collections.emptySet();
            if (problemKeyToContainingComponentsMap != null) {
                // The stored value is a semicolon-separated list of entity ids; each token is
                // parsed, and only involved components whose id is listed count as containing. A
                // token that is not an integer makes the Integer constructor throw
                // NumberFormatException.
                String containingIds = problemKeyToContainingComponentsMap.get(key);
                if (containingIds != null) {
                    ArrayList<Integer> idList = new ArrayList<Integer>();
                    StringTokenizer idTokens = new StringTokenizer(containingIds, ";");
                    while (idTokens.hasMoreElements()) {
                        String ids = idTokens.nextToken();
                        idList.add(new Integer(ids));
                    }
                    containing = new HashSet<SEntity>(idList.size());
                    for (Entity component : components) {
                        if (idList.contains(new Integer(component.getId()))) {
                            containing.add((SEntity) component);
                        }
                    }
                }
            }
            else {
                // With no map at all, containment is worked out from the involved components
                // themselves.
                containing = getContainingComponents(components.toArray(new Entity[components.size()]));
            }

            HashSet<SEntity> elementsWithGeometry = new HashSet<SEntity>();
            // Elements already coloured are remembered, so a geometric element reached through
            // several decomposed components is coloured once, by the first component handled.
            HashSet<SEntity> handledGeometries = new HashSet<SEntity>();
            
            // Optional filter on decision states: with null every component is shown, otherwise
            // only components whose state in this problem passes the filter.
            ItemFilter filter = Constraint.getVisualizationFilter();
            for (Entity parent : components) {
                if (parent instanceof SEntity &&
                    (filter == null || filter.accept( problem.getComponentState(parent))))
                {
                    SEntity element = (SEntity) parent;
                    elementsWithGeometry.clear();
                    getElementsWithGeometry(element, elementsWithGeometry);
                    elementsWithGeometry.removeAll(handledGeometries);
                    for (SEntity elem : elementsWithGeometry) {
                        MaterialInfo material = elem.getMaterialInfo();
                        float transparency = 0;
                        if (material != null) {
                            material.getColor( color);
                            transparency = material.transparency;
                            if (containing.contains(element)) {
                                transparency = Math.max(material.transparency, DEFAULT_TRANSPARENCY);
                                transparency = Math.min(MAX_TRANSPARENCY, transparency);
                            }
                            else {
                                transparency = Math.min( material.transparency, MAX_TRANSPARENCY);
                            }
                        }
                        v.setColor(elem, color, transparency);
                        handledGeometries.add(elem);
                    }
                }
            }
        }

        private void removeComponentsWithoutGeometry(Collection<SEntity> components)
        {
            Iterator<SEntity> iterator = components.iterator();
            while (iterator.hasNext()) {
                SEntity sEntity = iterator.next();
                if (sEntity.getGeometry() == null) {
                    iterator.remove();
                }
            }
        }

        /**
         * Collects the elements that carry geometry for a component: the component itself when it
         * has geometry, otherwise its decomposed parts, recursing into parts that also lack
         * geometry.
         */
        private void getElementsWithGeometry(SEntity element, Set<SEntity> elements)
        {
            GEntity geometry = element.getGeometry();
            if (geometry != null) {
                elements.add(element);
            }
            else {
                SortedSet<SEntity> decomposed = element.getRelated(SDecomposes.class, true,
                    SEntity.class);
                for (SEntity entity : decomposed) {
                    geometry = entity.getGeometry();
                    if (geometry == null) {
                        getElementsWithGeometry(entity, elements);
                    }
                    else {
                        elements.add(entity);
                    }
                }
            }
        }
    }

    /**
     * Builds the view box for a problem. Every unordered pair of its non-information components (j
     * below i) is passed to the interference detector; each intersection's convex hull footprint
     * joins one plan area, and its vertical extent widens the box. A horizontal offset of 1000 is
     * set before the area is added.
     */
    public void addSectionBox(Problem problem, MinimumBox minimumBox)
    {
        Collection<Entity> components = problem.getAllInvolvedEntities();
        components.removeAll(problem.getForInformationEntities());

        Entity[] entities = components.toArray(new Entity[components.size()]);
        J3dInterferenceDetector detector = Java3dInterface.getInstance().getInterferenceDetector();
        Area area = new Area();
        Vector3d trans = new Vector3d();
        for (int i = 0; i < entities.length; i++) {
            for (int j = 0; j < i; j++) {
                Set<IntersectionInformation> infos = detector.getIntersectionInfo(
                    (SEntity) entities[i], (SEntity) entities[j]);
                for (Iterator iterator = infos.iterator(); iterator.hasNext();) {
                    IntersectionInformation ii = (IntersectionInformation) iterator.next();
                    Point[] pts = ii.getConvexHullPoints((SEntity) entities[i]);
                    double height = ii.getHeight();
                    double offsetFromLower = ii.getOriginOffsetFromLower();
                    GEntity intersecting = ii.getIntersecting();
                    intersecting.getGlobalTransformation().get(trans);
                    // The bottom of the intersection is the intersecting geometry's global z minus
                    // its offset from the lower face; the box is padded by 1000 below it and above
                    // the top. Example: z 3000, offset 500 and height 400 give lower 2500, so 1500
                    // and 3900 are added.
                    double lower = trans.z - offsetFromLower;
                    minimumBox.add(lower - 1000);
                    minimumBox.add(lower + height + 1000);
                    Area intersectionArea = LayoutPlugin.polygonToArea(pts, 0.0);
                    area.add(intersectionArea);
                }
            }
        }
        minimumBox.setHorizontalOffset(1000);
        minimumBox.add(area);
    }

    /**
     * Transient and re-created on demand in visualize, because deserialization does not run this
     * initializer and leaves the field null.
     */
    private transient IntersectionProblemVisualizationTask PROBLEM_VISUALIZATION_TASK = new IntersectionProblemVisualizationTask();

    @Override
    public void visualize(Problem problem, VisualizerInterface visualizer)
    {
        if (PROBLEM_VISUALIZATION_TASK == null) {
            PROBLEM_VISUALIZATION_TASK = new IntersectionProblemVisualizationTask();
        }
        // One task object is reused; the problem is cleared once visualizer.visualize returns, so
        // the task only has a problem while that call runs.
        PROBLEM_VISUALIZATION_TASK.setPoblem(problem);
        visualizer.visualize(PROBLEM_VISUALIZATION_TASK);
        PROBLEM_VISUALIZATION_TASK.setPoblem(null);
    }

    private boolean isOpeningEmpty(SOpening open)
    {

        // An opening with no SFills relation, that is with nothing filling it, counts as empty;
        // empty openings are left out of the report's total volumes.
        if (open.getRelated(SFills.class, false).size() == 0) {
            return true;
        }
        return false;
    }

    public String getIrrelevantComment()
    {
        // The two filters' comments are joined with a newline only when the first is non-empty;
        // when both are empty the generic no-components text is returned instead.
        String comment = ConstraintUtils.getCommonIrrelevantComment(intersectingFilter);
        if (comment.length() > 0)
            comment += "\n";
        comment += ConstraintUtils.getCommonIrrelevantComment(intersectedFilter);
        if (comment.length() == 0)
            comment = getString("irrelevantNoComponentsToCheck");
        
        return comment;
    }

    /*
     * ---------------- methods for geometric calculations ----------------
     */

    @Override
    protected boolean isIntersectingClass(Entity entity)
    {
        // The intersecting side of a pair is decided by the intersecting filter alone, the same
        // test accept uses.
        return intersectingFilter.getFilter().accept(entity);
    }

    @Override
    protected boolean isUseVolume()
    {
        // The same flag also switches the volume test in fitsVolumeTolerance on.
        return cpUseVolume.getBooleanValue();
    }

    /**
     * Decides during detection whether a candidate counts as a relevant intersected component for
     * the current intersecting component. setIntersectingEntity must be called first, because it
     * caches the system and layer that acceptParent compares against.
     */
    private class MyRelevantIntersectionFilter extends GeometricIntersectionConstraint.RelevantIntersectionFilter
    {
        private static final long serialVersionUID = 1L;

        /**
         * Copied from the control parameters when getRelevantIntersectionFilter builds the filter,
         * so later parameter changes do not affect a filter already built.
         */
        private final boolean ignoreIntersectionsInSystem;

        private final boolean ignoreIntersectionsInSameLayer;

        private SSystem currentSystem = null;

        private Layer currentLayer;

        MyRelevantIntersectionFilter(boolean ignoreIntersectionsInSystem, boolean ignoreIntersectionsInSameLayer)
        {
            super();
            this.ignoreIntersectionsInSystem = ignoreIntersectionsInSystem;
            this.ignoreIntersectionsInSameLayer = ignoreIntersectionsInSameLayer;
        }

        @Override
        public void setIntersectingEntity(SEntity intersectingEntity)
        {
            // The cached system and layer serve every acceptParent call until the next
            // intersecting component is set.
            super.setIntersectingEntity(intersectingEntity);
            currentSystem = intersectingEntity.getSystem();
            currentLayer = getLayer(intersectingEntity);
        }

        /**
         * Gets {@link Layer} for specified entity.
         * 
         * @param entity entity whose layer to get
         * @return layer of entity, or <code>null</code> if entity's not SEntity or GEntity
         */
        private Layer getLayer(Entity entity)
        {
            // Components and geometry entities have a layer; anything else gets null.
            return (entity instanceof SEntity)
                ? ((SEntity) entity).getLayer()
                : (entity instanceof GEntity)
                    ? ((GEntity) entity).getLayer()
                    : null;
        }

        @Override
        public boolean accept(Entity entity)
        {
            // A candidate that is not an SEntity is replaced by its parent and rejected if that
            // parent is not an SEntity either. A non-opening is tried first as it is and then
            // through its decomposition root, so it fails only when both fail; an opening is
            // judged only as itself.
            Entity intersectedEntity = entity instanceof SEntity ? entity : (Entity) entity.getParent();
            if ( !(intersectedEntity instanceof SEntity)) {
                return false;
            }
            if ( !(intersectedEntity instanceof SOpening)) {
                if(acceptParent((SEntity) intersectedEntity))
                {
                    return true;
                }
            }
            else {
                return acceptParent((SEntity) intersectedEntity);
            }
            
            SEntity parent = findDecomposedRootParent((SEntity) intersectedEntity);
            return acceptParent(parent);
        }
        
        /**
         * Climbs the SDecomposes relation upward, taking the first parent in sort order at each
         * step until a component without a parent is reached; a component with no parent is its
         * own root.
         */
        private SEntity findDecomposedRootParent(SEntity entity)
        {
            SEntity currentParent = entity;
            TreeSet<SEntity> parents = new TreeSet<SEntity>();
            currentParent.getRelated(SDecomposes.class, false,
                SEntity.class, 1, parents);
            while (!parents.isEmpty()) {
                currentParent = parents.first();
                parents.clear();
                currentParent.getRelated(SDecomposes.class, false,
                    SEntity.class, 1, parents);
            }
            return currentParent;
        }


        private boolean isFilling(Entity filling, Entity filled)
        {
            SortedSet<Item> openings1 = filling.getRelated(SFills.class);
            SortedSet<Item> openings2 = filled.getRelated(SVoids.class, false);
            openings1.retainAll(openings2);
            return !openings1.isEmpty();
        }

        private boolean acceptParent(SEntity intersectedEntity)
        {
            // Rejects the intersecting component itself, anything outside the intersected filter,
            // same-system or same-layer pairs when those options are on, and connected pairs; an
            // accepted component is stored with setAcceptedParent.
            Entity intersectingEntity = getIntersectingEntity();
            if (intersectedEntity == intersectingEntity) {
                return false; // Sanity check.
            }
            if ( !intersectedFilter.getFilter().accept(intersectedEntity)) {
                return false;
            }
            
            // The candidate's system and layer are read only for options that are on; otherwise
            // they stay null, and the rules below rely on that.
            SSystem newSystem = (ignoreIntersectionsInSystem) ? intersectedEntity.getSystem() : null;
            Layer otherLayer = (ignoreIntersectionsInSameLayer) ? getLayer(intersectedEntity) : null;
            Object currentLabel = (currentSystem != null) ? currentSystem.getLabel() : null;
            Object newLabel = (newSystem != null) ? newSystem.getLabel() : null;

            // With both options on: when neither component has a system, identical layers reject
            // the pair; otherwise the pair is rejected when both systems are the same object or
            // have equal labels. Example: a component in a system against one without a system
            // passes these rules, since the systems differ and one label is null.
            if (ignoreIntersectionsInSystem && ignoreIntersectionsInSameLayer) {
                if (newSystem == null && currentSystem == null) {
                    if (otherLayer == currentLayer) {
                        return false;
                    }
                }
                else { // Note newSystem or currentSystem != null;
                    if (newSystem == currentSystem) {
                        return false;
                    }
                    if (newLabel != null && currentLabel != null
                        && newLabel.equals(currentLabel))
                    {
                        return false;
                    }
                }
            } else {
                // System option only: applies only when the intersecting component has a system,
                // with the same identity-or-label test.
                if (ignoreIntersectionsInSystem) {
                    if (currentSystem != null) {
                        if (newSystem == currentSystem) {
                            return false;
                        }
                        if (newLabel != null && currentLabel != null
                            && newLabel.equals(currentLabel))
                        {
                            return false;
                        }
                    }
                }
                // Layer option only: newSystem is always null here because the system option is
                // off, so the pair is rejected whenever the intersecting component has a layer and
                // the candidate's layer is the same object.
                if (ignoreIntersectionsInSameLayer) {
                    if (currentLayer != null &&
                        newSystem == null && otherLayer == currentLayer)
                    {
                        return false;
                    }
                }
            }

            // The first test rejects distribution elements or walls on both sides that the
            // intersecting component lists as connected; the second test, outside the type
            // condition, rejects any pair the candidate lists as connected to the intersecting
            // component.
            if ((((intersectingEntity instanceof SDistributionElement) || (intersectingEntity instanceof SWall))
                && ((intersectedEntity instanceof SDistributionElement) || (intersectedEntity instanceof SWall)) 
                && (intersectingEntity.getRelated(SConnects.class).contains(intersectedEntity)))
                || intersectedEntity.getRelated(SConnects.class).contains(intersectingEntity))
            {
                return false;
            }
            // If all the above checks don't return false, the parent
            // intersectedEntity is accepted.
            setAcceptedParent(intersectedEntity);
            return true;
        }
    }

    @Override
    protected GeometricIntersectionConstraint.RelevantIntersectionFilter getRelevantIntersectionFilter()
    {
        // A new filter is built from the current parameter values on each request.
        return new MyRelevantIntersectionFilter(
            cpIgnoreIntersectionsInSameSystem.getBooleanValue(),
            cpIgnoreIntersectionsInSameLayer.getBooleanValue());
    }

    @Override
    public void preCheck()
    {
        // The intersected filter's classes and decomposed-part checking are handed to the base
        // class before super.preCheck runs.
        setForbiddenClasses( intersectedFilter.getComponentClasses());   
        setIsCheckDecomposedParts( true);
        super.preCheck();

        // The working sets are created only when missing; the two classifiers that override
        // categorizeUncategorizedIssues empty them at the end of categorization.
        if (duplicate == null) {
            duplicate = new HashSet<IntersectedEntity>();
        }
        if (inside == null) {
            inside = new HashSet<IntersectedEntity>();
        }
        if (intersection == null) {
            intersection = new HashSet<IntersectedEntity>();
        }

        reqDuplicate = cpCheckDuplicate.getBooleanValue();
        reqInside = cpCheckInside.getBooleanValue();
        reqIntersection = cpCheckOverlapping.getBooleanValue();
        reportData = null;
        
        if (intersectionSet == null) {
            intersectionSet = new HashSet<IntersectionPair>( );
        }
        else {
            intersectionSet.clear();
        }
        
        // Classes named by either filter; Entity.class among them stands for a filter without a
        // class restriction.
        HashSet<Class<? extends Entity>> allClasses = new HashSet<Class<? extends Entity>>( intersectingFilter.getComponentClasses()); 
        allClasses.addAll(intersectedFilter.getComponentClasses());

        HashSet<BuildingIndustryDomains> allDomains = new HashSet<BuildingIndustryDomains>();

        // A domain counts only when its sub-model holds at least one SEntity accepted by either
        // filter, so domains the filters never reach do not affect the classifier choice.
        SModel[] subModels = (SModel[]) getTargetModel().findAll(SModel.class);
        EntityFilterInterface intFilter1 = intersectedFilter.getFilter();
        EntityFilterInterface intFilter2 = intersectingFilter.getFilter();
        for (SModel m : subModels) {
            if (!allDomains.contains( m.getDomain())
                && ((m.find( SEntity.class, intFilter1) != null) || (m
                    .find( SEntity.class, intFilter2) != null)))
            {
                allDomains.add( m.getDomain());
            }
        }
        int nrBsDomains = 0;
        int nrNonBsDomains = 0;
        Iterator<BuildingIndustryDomains> iter = allDomains.iterator();
        while (iter.hasNext()) {
            BuildingIndustryDomains domain = iter.next();
            if (BuildingIndustryDomains.isBuildingServiceDomain(domain)) {
                nrBsDomains++;
            }
            else {
                nrNonBsDomains++;
            }
        }
        // Adding 10 when Entity.class is present makes nrClasses at least 11, so an unrestricted
        // filter is always treated as several component types.
        int nrClasses = allClasses.size();
        if (allClasses.contains( Entity.class)) {
            nrClasses += 10;
        }
        
        // First match wins: only service domains; at most two domains and fewer than three
        // classes; one non-service domain with more classes; three or more domains with fewer than
        // three classes; a mix of service and other domains; anything else. Example: two
        // non-service domains with classes wall and slab give two domains and nrClasses 2, so
        // TwoDomainsTwoComponentTypesClassifier.
        if ((nrBsDomains > 0) && (nrNonBsDomains == 0)) {
            // Only building service domains are involved.
            topLevelClassifier = new SeveralDomainsSeveralComponentTypesClassifier(allDomains
                .size(), nrBsDomains);
        }
        else if ((allDomains.size() < 3) && (nrClasses < 3)) {
            topLevelClassifier = new TwoDomainsTwoComponentTypesClassifier();
        }
        else if ((allDomains.size() == 1) && (nrBsDomains == 0) && (nrClasses > 2)) {
            topLevelClassifier = new OneDomainSeveralComponentTypesClassifier();
        }
        else if ((allDomains.size() > 2) && (nrClasses < 3)) {
            topLevelClassifier = new SeveralDomainsTwoComponentTypesClassifier();
        } else if ((nrBsDomains > 0) && (nrNonBsDomains > 0)) {
            topLevelClassifier = new OtherVsBsDomainsClassifier();
        } else {
            topLevelClassifier = new SeveralDomainsSeveralComponentTypesClassifier(allDomains
                .size(), nrBsDomains);
        }
        topLevelClassifier.useDimensionsToSetSeverities = spUseDimensionsToDefineSeverity.getBooleanValue();

        // Any service domain switches to BsProblemCreator, which groups intersected components by
        // system and by connection.
        problemCreator = (nrBsDomains == 0)
            ? new ProblemCreator()
            : (ProblemCreator) new BsProblemCreator();
        problemCreator.duplicateIntersectionsAreMajor = spDuplicateIntersectionsAreMajor
                        .getBooleanValue();
        // Used by changeInsideIssueNames; being transient, it exists only once preCheck has run
        // since loading.
        component1InsideComponent2NameFormat = new MessageFormat(
            getString("component1InsideComponent2Name"));
    }

    @Override
    public void check(Entity entity)
    {
        super.check(entity);
    }
    
    /**
     * A true result keeps the intersection as a problem and false removes it, as the comments on
     * the filter checks show. After the filter checks, the class must be among the selected types;
     * pairs in one decomposition, in one system when that option is on, or connected flow elements
     * are dropped. Remaining plain intersections can still be dropped by a tolerance, and any pair
     * by the opening footprint test.
     */
    @Override
    protected boolean isForbiddenIntersection(SEntity intersectedEntity,
                                              SEntity intersectingEntity,
                                              IntersectionInformation ii)
    {
        /* Remove any intersection involving components with no matching rule part in the intersecting set */
        if ( !intersectingFilter.getFilter().accept( intersectingEntity)) {
            // Only direct decomposition parents are examined; a matching grandparent does not keep
            // the intersection.
            SortedSet<Item> parents = intersectingEntity.getRelated( SDecomposes.class, false);
            boolean forbidden = true;
            for (Item item : parents) {
                if ( intersectingFilter.getFilter().accept( (Entity) item)) {
                    forbidden = false;
                    break;
                }
            }
            if (forbidden) {
                return false;
            }
        }

        /* Remove any intersection involving components with no matching rule part in the intersected set */
        if ( !intersectedFilter.getFilter().accept( intersectedEntity)) {
            SortedSet<Item> parents = intersectedEntity.getRelated( SDecomposes.class, false);
            boolean forbidden = true;
            for (Item item : parents) {
                if ( intersectedFilter.getFilter().accept( (Entity) item)) {
                    forbidden = false;
                    break;
                }
            }
            if (forbidden) {
                return false;
            }
        }
        boolean forbidden = true;
        IntersectionClass intersectionClass = classifyIntersection(intersectingEntity, intersectedEntity, ii);

        boolean classificationStatus = isIntersectionTypeInTypeList(intersectionClass);
        if ( !classificationStatus) {
            forbidden = false;
        }
        else {
            // Checked in this order, so a pair within one decomposition is dropped even when the
            // system option is off, and the connected flow element test is reached only when the
            // system option is off.
            if (isMemberOfDecomposedParent(intersectedEntity, intersectingEntity) ||
                isMemberOfDecomposedParent(intersectingEntity, intersectedEntity))
            {
                forbidden = false;
            }
            else if (cpIgnoreIntersectionsInSameSystem.getBooleanValue()) {
                SSystem system1 = intersectingEntity.getSystem();
                SSystem system2 = intersectedEntity.getSystem();
                if (system1 != null && system1 == system2)
                    forbidden = false;
            } else if( intersectingEntity instanceof SDistributionFlowElement &&
                    intersectedEntity instanceof SDistributionFlowElement &&
                    ( intersectingEntity.getRelated(SConnects.class)
                            .contains(intersectedEntity) || 
                      intersectedEntity
                          .getRelated(SConnects.class).contains(
                                intersectingEntity))) { 
                forbidden = false;
            }

            if (forbidden) {
                // The pair is recorded for the volume report before the tolerance tests, so
                // intersections a tolerance later drops still count in the reported volumes; pairs
                // whose volume(2) is zero or less are not recorded.
                if( ii.getVolume( 2) > 0)
                    intersectionSet.add( new IntersectionPair(
                            intersectingEntity, intersectedEntity, ii));
                LengthUnitType lengthUnitType = UnitSettingPlugin
                    .getInstance().getLengthFormat()
                    .getUnitType();
                double horizontalTolerance = cpMinDirection.getDoubleValue();
                double verticalTolerance = cpHeightSameStorey.getDoubleValue();

                // Tolerances apply only to plain INTERSECTION; DUPLICATE, INSIDE and CONTAINS
                // remain reported whatever their size, and an intersection is dropped when its
                // plan size, height or volume fits the matching tolerance.
                if (intersectionClass != IntersectionClass.INTERSECTION) {
                    forbidden = true;
                } else if (fitsHorizontalTolerance( ii, horizontalTolerance, lengthUnitType) ||
                           fitsVerticalTolerance(   ii,   verticalTolerance, lengthUnitType) ||
                           fitsVolumeTolerance(     ii))
                {
                    forbidden = false;
                } else {
                    forbidden = true;
                }
            } else {
                forbidden = false;
            }
        }
        // Runs for every pair whatever was decided above, and can only turn the result to false.
        if ( !openingFootprintIntersects(intersectedEntity, intersectingEntity,
            cpMinDirection.getDoubleValue()))
        {
            return false;
        }

        return forbidden;
    }

    /**
     * Returns false, dropping the pair, when an opening takes part and the effective footprints do
     * not overlap, or overlap by no more than the horizontal tolerance in the narrower direction;
     * pairs without an opening always pass. Example: overlap bounds 40 by 300 with tolerance 50
     * give minimum 40, which fits, so false.
     */
    private static boolean openingFootprintIntersects(SEntity intersectedEntity,
                                                      SEntity intersectingEntity,
                                                      double horizontalTolerance)
    {
        if ((intersectingEntity instanceof SOpening) || (intersectedEntity instanceof SOpening)) {
            // The flag is true, so two openings always pass without a footprint test.
            if( ALLOW_OPENING_OPENING_INTERSECTION ) {
                if( intersectingEntity instanceof SOpening && intersectedEntity instanceof SOpening ) {
                    return true;
                }
            }
            
            Area intersectingEffectiveArea = getEffectiveArea(intersectingEntity);
            Area intersectedEffectiveArea = getEffectiveArea(intersectedEntity);
            if ((intersectedEntity instanceof SOpening && intersectedEffectiveArea.isEmpty()) ||
                 intersectingEntity instanceof SOpening && intersectingEffectiveArea.isEmpty())
            {
                // The effective area of an opening is its footprint intersected with the
                // footprints of the components it voids, which may give an empty area.
                return true;
            }
            // The overlap is computed on a copy, leaving the intersecting area unchanged.
            Area effectiveIntersectionArea = new Area(intersectingEffectiveArea);
            effectiveIntersectionArea.intersect(intersectedEffectiveArea);
            if (effectiveIntersectionArea.isEmpty()) {
                return false;
            }
            // Width and height come from the overlap's bounding box, so an irregular overlap is
            // measured by its enclosing rectangle.
            double width = effectiveIntersectionArea.getBounds2D().getWidth();
            double height = effectiveIntersectionArea.getBounds2D().getHeight();
            return !fitsTolerance(horizontalTolerance, width, height);
        }
        return true;
    }

    /**
     * An opening's effective footprint is its own plan area clipped to the union of the plan areas
     * of every component it voids or partially voids, so an opening that voids nothing gets an
     * empty area; other components use their plan area as it is.
     */
    private static Area getEffectiveArea(SEntity entity)
    {
        if (entity instanceof SOpening) {
            Set<SEntity> partiallyVoidedObjects = entity.getRelated(SPartiallyVoids.class,
                true, SEntity.class);
            Set<SEntity> voidedObjects = entity.getRelated(SVoids.class,
                true, SEntity.class);
            Area voidedObjectsArea = new Area();
            for (SEntity partiallyVoidedObject : partiallyVoidedObjects) {
                voidedObjectsArea.add(LayoutPlugin.getArea(partiallyVoidedObject));
            }
            for (SEntity voidedObject : voidedObjects) {
                voidedObjectsArea.add(LayoutPlugin.getArea(voidedObject));
            }
            Area openingParentIntersection = new Area(voidedObjectsArea);
            openingParentIntersection.intersect(LayoutPlugin.getArea(entity));
            return openingParentIntersection;
        }
        return LayoutPlugin.getArea( entity);
    }

    /**
     * Sorts the dimensions, using the array created for each varargs call, and compares the
     * smallest, rounded to the nearest whole number, with the tolerance. Example: tolerance 50
     * with depth 30.4 and width 200 gives round(30.4) = 30, which is at most 50, so it fits; a
     * tolerance of 0 never fits.
     */
    private static boolean fitsTolerance(double toleranceValue, double... dimensions)
    {
        Arrays.sort(dimensions);
        double minDimension = dimensions[0];

        return ((toleranceValue > 0) && (Math.round( minDimension) <= toleranceValue ));
    }

    private static boolean fitsHorizontalTolerance(IntersectionInformation ii,
                                                   double horizontalTolerance,
                                                   LengthUnitType lengthUnitType)
    {
        // Depth and width are both passed, so a clash that is thin in either plan direction fits.
        return fitsTolerance(horizontalTolerance, ii.getDepth(), ii.getWidth());
    }

    private static boolean fitsVerticalTolerance(IntersectionInformation ii,
                                                 double verticalTolerance,
                                                 LengthUnitType lengthUnitType)
    {
        // The vertical test uses the intersection height alone.
        return fitsTolerance(verticalTolerance, ii.getHeight());
    }

    private boolean fitsVolumeTolerance(IntersectionInformation ii) {
        
        // The intersection fits when either of the two volume measures is strictly below
        // cpVolumeTolerance; with the option off, volume never makes an intersection fit.
        if( cpUseVolume.getBooleanValue() ) {
            double   volumeTolerance = cpVolumeTolerance.getDoubleValue();
            
            if( (ii.getVolume( 1) < volumeTolerance)
             || (ii.getVolume( 2) < volumeTolerance) )
                return true; //fits the tolerance
            else
                return false; //does not fit the tolerance
        }
        else {
            return false;
        }
    }

    /**
     * Checks whether the intersection class is one of the types selected for reporting in the
     * control parameters.
     */
    private boolean isIntersectionTypeInTypeList(
                                                 IntersectionClass intersectionClass)
    {
        // CONTAINS and INSIDE both follow checkInside, DUPLICATE follows checkDuplicate and
        // INTERSECTION follows checkOverlapping; any other class is never selected.
        boolean status = false;
        switch (intersectionClass) {
        case CONTAINS:
            if (reqInside) {
                status = true;
            }
            break;
        case DUPLICATE:
            if (reqDuplicate) {
                status = true;
            }
            break;
        case INSIDE:
            if (reqInside) {
                status = true;
            }
            break;
        case INTERSECTION:
            if (reqIntersection) {
                status = true;
            }
            break;
        default:
            break;
        }
        return status;
    }

    @Override
    public void delete()
    {
        // After the base class deletes its own state, the pair set, cached rows and panel are
        // released; getReportParameters then returns null until another check runs.
        super.delete();
        intersectionSet = null;
        reportData = null;
        toolsPane = null;
    }

    /*
     * ---------------- serialization ----------------
     */
    private void readObject(ObjectInputStream ois) throws ClassNotFoundException, IOException {

        // read fields
        ObjectInputStream.GetField gf = ois.readFields();

        // Reads fields by name so a stream that lacks a field still loads: a missing parameter is
        // created with its default key, and stored parameters in other forms are converted. It
        // also rebuilds the special cases and the filters from per-side domain and component type
        // parameters when the stream holds those, then registers exactly the current control
        // parameters.
        cpIgnoreIntersectionsInSameSystem = (BooleanParameter) gf.get("cpIgnoreIntersectionsInSameSystem", null);
        // A missing field means the stream did not hold this parameter, so a default one is
        // created in its place.
        if(cpIgnoreIntersectionsInSameSystem == null) {
            cpIgnoreIntersectionsInSameSystem = new BooleanParameter( this, "ignoreIntersectionsInSystem");
        }
        else {
            cpIgnoreIntersectionsInSameSystem.setRule( this);
        }
        cpIgnoreIntersectionsInSameLayer = (BooleanParameter) gf.get("cpIgnoreIntersectionsInSameLayer", null);
        if(cpIgnoreIntersectionsInSameLayer == null) {
            cpIgnoreIntersectionsInSameLayer = new BooleanParameter( this, "cpIgnoreIntersectionsInSameLayer");
        }
        cpCheckDuplicate = (BooleanParameter) gf.get("cpCheckDuplicate", null);
        if(cpCheckDuplicate == null) {
            cpCheckDuplicate = new BooleanParameter(this, "checkDuplicate");
        }
        cpCheckInside = (BooleanParameter) gf.get("cpCheckInside", null);
        if (cpCheckInside == null) {
            cpCheckInside = new BooleanParameter(this, "checkInside");
        }
        cpCheckOverlapping = (BooleanParameter) gf.get("cpCheckOverlapping", null);
        if (cpCheckOverlapping == null) {
            cpCheckOverlapping = new BooleanParameter(this, "checkOverlapping");
        }
        cpUseVolume = (BooleanParameter) gf.get("cpUseVolume", null);
        cpVolumeTolerance = (VolumeMeasureParameter) gf.get("cpVolumeTolerance", null);
        // cpVolumeTolerance is replaced together with cpUseVolume, so both are new whenever the
        // flag is missing.
        if(cpUseVolume == null) {
            cpUseVolume = new BooleanParameter( this, "cpUseVolume");
            cpVolumeTolerance = new VolumeMeasureParameter( this, "cpVolumeTolerance");
        }
        // The tolerance may be stored as a plain RealParameter; its numeric value is carried into
        // a new LengthMeasureParameter with the current key.
        Object test = gf.get("cpMinDirection", null);
        if( test == null) {
            cpMinDirection = new LengthMeasureParameter(this, "minDirection");
        }
        else if (test instanceof RealParameter) {
            double val = ((Double) ((RealParameter) test).getValue()).doubleValue();
            cpMinDirection = new LengthMeasureParameter( this, "minDirection");
            cpMinDirection.setValue( new Double( val));
        }
        else {
            cpMinDirection = (LengthMeasureParameter) test;
        }
        
        test = gf.get("cpHeightSameStorey", null);
        if( test == null) {
            cpHeightSameStorey = new LengthMeasureParameter(this, "heightSameStorey");
        }
        else if (test instanceof RealParameter) {
            double val = ((Double) ((RealParameter) test).getValue()).doubleValue();
            cpHeightSameStorey = new LengthMeasureParameter( this, "heightSameStorey");
            cpHeightSameStorey.setValue( new Double( val));
        }
        else {
            cpHeightSameStorey = (LengthMeasureParameter) test;
        }

        spUseDimensionsToDefineSeverity = (BooleanParameter) gf.get("spUseDimensionsToDefineSeverity", null);
        // A severity parameter created here is registered here, because the constructor's
        // registration does not run during deserialization; a restored one is not registered again
        // here.
        if(spUseDimensionsToDefineSeverity == null) {
        	spUseDimensionsToDefineSeverity = new BooleanParameter(this, "spUseDimensionsToDefineSeverity");        	
        	addSeverityParameter(spUseDimensionsToDefineSeverity);
        }
        
        spDuplicateIntersectionsAreMajor = (BooleanParameter) gf.get("spDuplicateIntersectionsAreMajor", null);
        if(spDuplicateIntersectionsAreMajor == null) {
            spDuplicateIntersectionsAreMajor = new BooleanParameter(this, "spDuplicateIntersectionsAreMajor");            
            addSeverityParameter(spDuplicateIntersectionsAreMajor);
        }

        { 
            // The stream's class description tells which fields were written, so the absence of
            // intersectingFilter identifies the per-side domain and component type format.
            ObjectStreamClass osc = gf.getObjectStreamClass();
            
            if( osc.getField("intersectingFilter" ) == null ) {
                intersectingFilter     = new FilterParameter(this, "intersectingFilter");
                ObjectStreamField domain1 = osc.getField("cpDomain1"        ); 
                if(osc.getField("cpComponentType1") != null) {
                    // When the stream has no cpDomain1 field, null is passed, and
                    // getOldDisciplines turns that into an empty set, meaning no domain
                    // restriction.
                    convertOldParameterValues(
                        intersectingFilter,
                        domain1 == null ? domain1 : gf.get("cpDomain1", null),
                        gf.get("cpComponentType1", null));
                }
            }
            else {
                intersectingFilter = (FilterParameter)gf.get("intersectingFilter", null);
            }
            
            if( osc.getField("intersectedFilter") == null ) {
                intersectedFilter    = new FilterParameter(this, "intersectedFilter");
                ObjectStreamField domain2 = osc.getField("cpDomain2"        ); 
                if(osc.getField("cpComponentType2") != null) {
                    convertOldParameterValues( 
                        intersectedFilter,
                        domain2 == null ? domain2 : gf.get("cpDomain2", null),
                        gf.get("cpComponentType2", null)); 
                } 
            }
            else {
                intersectedFilter = (FilterParameter)gf.get("intersectedFilter", null);
            }
            // Report rows are restored as written; rows with four columns are widened later by
            // convertOldReportData.
            reportData = (Object[][])gf.get("reportData", null);
            
            // A stream without special cases gets the four defaults, and both filters get the
            // space group exclusion through addExcludeSpaceGroupsIfSpaces.
            if( osc.getField("specialCasesVector" ) == null ) {
                initspecialCasesVector();
                addExcludeSpaceGroupsIfSpaces(intersectedFilter);
                addExcludeSpaceGroupsIfSpaces(intersectingFilter);
            }
            else {
                specialCasesVector = (Vector<SpecialCase>) gf.get("specialCasesVector", null);
            }
            // Runs last, once every parameter field holds its final object, because it registers
            // those objects as the control parameters.
            setAllControlParameters();
        }
    }

    private void setAllControlParameters() {
        // Makes the registered control parameters exactly these 11 plus four from each special
        // case: registered ones outside that set are removed and missing ones added. With four
        // cases that is 11 + 4 × 4 = 27, and any other count prints a message to standard error.
        ConstraintParameter[] params = { 
            cpCheckDuplicate,
            cpCheckInside,
            cpCheckOverlapping,
            cpHeightSameStorey,
            cpIgnoreIntersectionsInSameLayer,
            cpIgnoreIntersectionsInSameSystem,
            cpMinDirection,
            cpUseVolume,
            cpVolumeTolerance,
            intersectedFilter,
            intersectingFilter};
        // Set membership uses the parameter objects' own equality, so each object is added or
        // removed at most once.
        HashSet<ConstraintParameter> paramSet = new HashSet<ConstraintParameter>( Arrays.asList( params));

        Vector<SpecialCase> cases = getSpecialCasesVector();
        for (SpecialCase sc : cases) {
            paramSet.add( sc.getFilter1());
            paramSet.add( sc.getFilter2());
            paramSet.add( sc.getCaseSelected());
            paramSet.add( sc.getToleranceParameter());
        }

        HashSet<ConstraintParameter> current = new HashSet<ConstraintParameter>(
            Arrays.asList( getControlParameters()));
        
        for (ConstraintParameter cp : current) {
            if ( !paramSet.contains( cp)) {
                removeControlParameter(cp);
            }
        }

        for (ConstraintParameter cp : paramSet) {
            if ( !current.contains( cp)) {
                addControlParameter(cp);
            }
        }

        if (getControlParameters().length != 27) {
            System.err.println("wrong number of control parameters");
        }
    }

    /**
     * Adds a filter excluding space groups when the filter parameter may include spaces and does
     * not exclude them already.
     */
    private void addExcludeSpaceGroupsIfSpaces(FilterParameter fp) 
    {
        
        // Rules in order: an empty list gets the exclusion; a list including every Entity gets it
        // appended; an existing plain exclusion of SSpace, or any non-ignored SSpace filter on
        // space group identification, leaves the list as it is; otherwise, when the domains are
        // empty, architecture or inventory and not ANY, the exclusion goes right after the first
        // included SSpace filter. Each change is written back with setValue.
        Vector<ClassAndPropertyFilter> filters = new Vector<ClassAndPropertyFilter>();
        fp.getFilters(filters);
        
        if( filters.isEmpty() ) { 
            ClassAndPropertyFilter excludeSpaceGroups = createExcludeSpaceGroupsFilter();
            filters.add( excludeSpaceGroups);
            fp.setValue( filters);
            return;
        }

        
        // An unrestricted include of Entity can match spaces, so the exclusion is appended after
        // it.
        for (ClassAndPropertyFilter cpf : filters) {
            if ((cpf.getFilterState() == ClassAndPropertyFilter.FilterState.include) &&
                (cpf.getClazz() == Entity.class))
            {
                ClassAndPropertyFilter excludeSpaceGroups = createExcludeSpaceGroupsFilter();
                filters.add(excludeSpaceGroups);
                fp.setValue(filters);
                return;
            }
        }

        for (ClassAndPropertyFilter cpf : filters) {
            if ((cpf.getFilterState() == ClassAndPropertyFilter.FilterState.exclude) &&
                (cpf.getClazz() == SSpace.class) && cpf.getOperator() == null)
            {
                return;
            }
        }
        
        for (ClassAndPropertyFilter cpf : filters) {
            PropertyReference ref = cpf.getPropertyReference();
            if (cpf.getFilterState() == ClassAndPropertyFilter.FilterState.ignore) { // no need to check possible ignore filters here
                continue;
            }
            if ((cpf.getClazz() == SSpace.class)
                && ((ref instanceof IdentificationPropertyReference) && ((IdentificationPropertyReference) ref)
                    .getType() == (IdentificationType.SPACE_GROUP_TYPE)))
            {
                return;
            }
        }

        Collection<BuildingIndustryDomains> domains = FilteringUtils.getDomains(filters);
        if ((domains.isEmpty() || domains.contains(BuildingIndustryDomains.ARCHITECTURE) || domains.contains(BuildingIndustryDomains.INVENTORY)) && !domains.contains(BuildingIndustryDomains.ANY)) {
            // Only the first included SSpace filter gets an exclusion, placed directly after it.
            for(int i = 0 ; i < filters.size(); i++) {
                ClassAndPropertyFilter cpf = filters.get(i);
                if (cpf.getFilterState() == ClassAndPropertyFilter.FilterState.include && cpf.getClazz() == SSpace.class) {
                    ClassAndPropertyFilter excludeSpaceGroups = createExcludeSpaceGroupsFilter();
                    filters.add(i + 1, excludeSpaceGroups);
                    fp.setValue(filters);
                    return;
                }
            }
        }
    }

    /**
     * Creates a ClassAndPropertyFilter that excludes space groups from checks.
     *
     * @return ClassAndPropertyFilter
     */
    ClassAndPropertyFilter createExcludeSpaceGroupsFilter() {
        // Builds an exclude rule on SSpace whose space group identification IS_DEFINED, so only
        // spaces that carry a space group are excluded.
        ClassAndPropertyFilter excludeSpaceGroups = new ClassAndPropertyFilter();
        excludeSpaceGroups.setFilterState( ClassAndPropertyFilter.FilterState.exclude);
        excludeSpaceGroups.setClazz( SSpace.class);
        excludeSpaceGroups.setPropertyReference(new IdentificationPropertyReference( IdentificationType.SPACE_GROUP_TYPE));
        excludeSpaceGroups.setOperator( Operators.IS_DEFINED);
        return excludeSpaceGroups;
    }
    
    private Set<Class<? extends Entity>> getOldComponentClasses( Object parameter) {
        // Reads the classes from the first column of every table row, or the selected item of an
        // enumeration; any other parameter gives an empty set.
        HashSet<Class<? extends Entity>> componentClasses = new HashSet<Class<? extends Entity>>();

        if(parameter instanceof TableParameter) {
            DefaultTableParameterModel model = ((TableParameter)parameter).getTableModel();
            for(int i = 0; i < model.getRowCount(); i++ ) {
                componentClasses.add( (Class<? extends Entity>)model.getValueAt( i, 0 ));
            }
        } else if (parameter instanceof EnumerationParameter) {
            componentClasses.add( (Class<? extends Entity>)((EnumerationParameter)parameter).getEnumValue().getSelectedItem());
        }
        
        return componentClasses;
    }

    /**
     * Updates possible old selection to new selection.
     *
     * Converts GenericBuildingIndustryDomains.ANY_DOMAIN to BuildingIndustryDomains.ANY. A selection
     * of any domain results in an empty set.
     *
     * @param parameter a TableParameter or an EnumerationParameter
     * @return set of selected BuildingIndustryDomains
     */
    private Set<BuildingIndustryDomains> getOldDisciplines( Object parameter) {
        // An empty result means no domain restriction. Table rows holding ANY_DOMAIN are rewritten
        // to ANY in place before being read, and the first ANY row empties the set and ends the
        // scan; an enumeration selecting a String or ANY also gives the empty set.
        HashSet<BuildingIndustryDomains> disciplines = new HashSet<BuildingIndustryDomains>();
        
        if(parameter instanceof TableParameter) {
            DefaultTableParameterModel model = ((TableParameter)parameter).getTableModel();
            for(int i = 0 ; i < model.getRowCount() ; i++) {
                Object value = model.getValueAt( i, 0);
                if (GenericBuildingIndustryDomains.ANY_DOMAIN == value) {
                    model.setValueAt( BuildingIndustryDomains.ANY, i, 0);
                }
                BuildingIndustryDomains discipline = (BuildingIndustryDomains) model.getValueAt( i, 0);
                if (discipline == BuildingIndustryDomains.ANY) {
                    disciplines.clear();
                    return disciplines;
                }
                disciplines.add( discipline);
            }
        }
        else if (parameter instanceof EnumerationParameter) {
            Object discipline = ((EnumerationParameter) parameter).getEnumValue().getSelectedItem();
            if ((discipline instanceof String) || discipline == BuildingIndustryDomains.ANY) {
                disciplines.clear();
            }
            else if (discipline instanceof BuildingIndustryDomains) {
                disciplines.add( (BuildingIndustryDomains) discipline);
            }
        }
        
        return disciplines;
    }


    /**
     * Updates filter-based FilterParameter to use new component class filters.
     *
     * @param filterParameter FilterParameter
     * @param disciplineParameter Old discipline (BuildingIndustryDomains) parameter object
     *   (TableParameter or EnumerationParameter)
     * @param componentClassParameter  Old component class parameter object
     *   (TableParameter or EnumerationParameter)
     */
    private void convertOldParameterValues( FilterParameter filterParameter,
                                            Object          disciplineParameter,
                                            Object          componentClassParameter)
    {
        Set<BuildingIndustryDomains> oldDisciplines = getOldDisciplines( disciplineParameter);
        // A null component class parameter leaves an empty class set, which produces an empty
        // filter list.
        Set<Class<? extends Entity>> oldComponentClasses = Collections.emptySet();
        if (componentClassParameter != null) {
            oldComponentClasses = getOldComponentClasses( componentClassParameter);
        }
        convertOldParameterValues(filterParameter, oldDisciplines, oldComponentClasses);
    }

    /**
     * Updates filter-based FilterParameter to use new component class filters.
     *
     * @param filterparameter FilterParameter to update
     * @param disciplines set of old-fashioned disciplines
     * @param componentClasses set of old-fashioned component classes
     */
    private void convertOldParameterValues( FilterParameter filterparameter,
                                            Set<BuildingIndustryDomains> disciplines,
                                            Set<Class<? extends Entity>> componentClasses)
    {
        // One filter per class, each restricted to the given domains through a ONE_OF test on
        // domain identification when any domain is given. Example: classes SWall and SSlab with
        // domain ARCHITECTURE give two filters, each requiring the domain to be one of
        // [ARCHITECTURE]; with no domains the filters test the class alone.
        Vector<ClassAndPropertyFilter> filters = new Vector<ClassAndPropertyFilter>( componentClasses.size());
        for (Class<? extends Entity> clazz : componentClasses) {
            ClassAndPropertyFilter disciplineFilter = new ClassAndPropertyFilter();
            disciplineFilter.setClazz( clazz);
            if (!disciplines.isEmpty()) {
                disciplineFilter.setPropertyReference( new IdentificationPropertyReference( IdentificationType.DOMAIN));
                disciplineFilter.setOperator( Operators.ONE_OF);
                Vector<BuildingIndustryDomains> disciplineVector = new Vector<BuildingIndustryDomains>(
                    1);
                for (BuildingIndustryDomains discipline : disciplines) {
                    disciplineVector.add( discipline);
                }
                disciplineFilter.setTargetValue( disciplineVector);
            }
            filters.add( disciplineFilter);
        }
        filterparameter.setValue( filters);
    }

    /**
     * remove redundant information
     */
    @Override
    public void postCheck()
    {
        // Redundant issues are removed and the rest categorized before category names are matched.
        // Categories are recognized by the first eight characters of the trimmed duplicate and
        // inside category names, so both names must be at least eight characters long.
        problemCreator.clearRedundantIssues();
        topLevelClassifier.categorizeUncategorizedIssues();
        String dupCatNameShort = getDuplicateCategoryName().trim().substring( 0, 8);
        String insideCatNameShort = getInsideCategoryName().trim().substring( 0, 8);
        changeInsideIssueNames();

        Collection cats = getCategories();
        Iterator iter = cats.iterator();
        while (iter.hasNext())
        {
            Category cat = (Category) iter.next();
            if( cat.getName().startsWith(dupCatNameShort) ) {
              Set issues = cat.getIssues(true);
              Iterator ite = issues.iterator();
              while(ite.hasNext()) {
                Issue iss = (Issue) ite.next();
                // In duplicate categories, an issue whose components show no differing values
                // keeps its first component in iteration order and rejects the rest; otherwise the
                // differing property names are appended to its generated comment, with a separate
                // message when only the type differs.
                Set entities = iss.getInvolvedEntities();
                if(entities.size() > 1) {
                  String[] differentValues = getDifferentValueNames(entities);
                  Problem prob = (Problem) iss;
                  if(differentValues.length == 0) {
                    Iterator ite3 = entities.iterator();
                    ite3.next();
                    while(ite3.hasNext()) {
                      SEntity ent = (SEntity) ite3.next();
                      prob.assignDecisionState( ent, DecisionState.REJECTED);
                    }
                    continue;
                  }
                  String names = differentValues[0];
                  for (int j = 1; j < differentValues.length; j++ ) {
                      names += ", " + differentValues[j]; //$NON-NLS-1$
                  }
                  boolean onlyType = false;
                  if( (differentValues.length == 1) && ( differentValues[0].equals( Res.getString( "TYPE")))) {
                    onlyType = true;
                  }
                  if(onlyType ) {
                    prob.setGeneratedComment(prob.getGeneratedComment()+"  "+getString( "differentValuesCommentOnlyType", new Object[] {names}));
                    continue;
                  }
                  prob.setGeneratedComment(prob.getGeneratedComment()+"  "+getString( "differentValuesComment", new Object[] {names}));
                }
              }
            }

            if( cat.getName().startsWith(insideCatNameShort) ) {
                Set issues = cat.getIssues(true);
                Iterator ite = issues.iterator();
                while(ite.hasNext()) {
                  Issue iss = (Issue) ite.next();
                  Set entities = iss.getInvolvedEntities();
                  // In inside categories, when the first two components share a type code, every
                  // component below the largest volume is rejected, leaving the containing one.
                  if(entities.size() > 1) {
                    boolean differentTypes = hasDifferentTypes(entities);
                    Problem prob = (Problem) iss;
                    if(!differentTypes) {
                      Iterator ite3 = getSmallerComponents(entities).iterator();
                      while(ite3.hasNext()) {
                        SEntity ent = (SEntity) ite3.next();
                        prob.assignDecisionState( ent, DecisionState.REJECTED);
                      }
                      continue;
                    }
                  }
                }
              }

        }

    }

    private void changeInsideIssueNames()
    {
        // Same eight-character prefix match as in postCheck.
        String insideCatNameShort = getInsideCategoryName().trim().substring( 0, 8);
        Collection cats = getCategories();
        Iterator iter = cats.iterator();
        while (iter.hasNext())
        {
            Category cat = (Category) iter.next();
            // Issues with exactly two entities are renamed as smaller inside larger. The entity
            // with the larger volume goes second, using the computed volume when there is no
            // geometry; on equal volumes, iteration order decides.
            if( cat.getName().startsWith(insideCatNameShort) ) {
                Set issues = cat.getIssues();
                Iterator ite = issues.iterator();
                while(ite.hasNext()) {
                  Issue iss = (Issue) ite.next();
                  if(iss.getInvolvedEntities().size() == 2) {
                    Iterator ite2 = iss.getInvolvedEntities().iterator();
                    SEntity ent1 = (SEntity) ite2.next();
                    SEntity ent2 = (SEntity) ite2.next();
                    GEntity geom1 = ent1.getGeometry();
                    GEntity geom2 = ent2.getGeometry();
                    // Four arguments: display name and type of the smaller component, then of the
                    // larger.
                    Object[] args = new String[4];
                    double vol1 = (geom1 != null) ? geom1.getVolume() : QtoUtils.getVolume( ent1);
                    double vol2 = (geom2 != null) ? geom2.getVolume() : QtoUtils.getVolume( ent2);
                    if(vol1 > vol2) {
                      args[0] = ent2.getDisplayName();
                      args[1] = ent2.getType( true);
                      args[2] = ent1.getDisplayName();
                      args[3] = ent1.getType( true);
                    } else {
                      args[0] = ent1.getDisplayName();
                      args[1] = ent1.getType( true);
                      args[2] = ent2.getDisplayName();
                      args[3] = ent2.getType( true);
                    }
                    iss.setName(component1InsideComponent2NameFormat.format( args));
                  }
                }
              }

        }
    }
    private void addRoundedValueToSet(DoubleProperty prop, UnitType unitType, HashSet set)
    {
        // Values are rounded to the unit type's precision before storing, so values that differ
        // only below that precision count as one. Example: with two decimals, areas 12.341 and
        // 12.344 both become 12.34 and form one set entry.
        double value = prop.getDoubleValue();
        value = unitType.getRoundedInternalValue( value);
        set.add(new Double(value));
    }

    String[] getDifferentValueNames(Set entities) {
      // Returns the sorted, localized names of the properties whose rounded values differ among
      // the components: type for every component, plus area, volume, perimeter or length depending
      // on the component kind. A property is named when it takes more than one value; an exception
      // during collection is printed and the values gathered so far are used.
      AreaFormat aForm = UnitSettingPlugin.getInstance().getAreaFormat();
      VolumeFormat vForm = UnitSettingPlugin.getInstance().getVolumeFormat();

      LengthFormat lForm = UnitSettingPlugin.getInstance().getLengthFormat();
      UnitType areaUnitType = aForm.getUnitType();
      UnitType volUnitType = vForm.getUnitType();
      UnitType lengthUnitType = lForm.getUnitType();


      HashSet types = new HashSet();
      HashSet areas = new HashSet();
      HashSet volumes = new HashSet();
      HashSet perimeters = new HashSet();
      HashSet lengths = new HashSet();
      try{
        Iterator ite = entities.iterator();
        while(ite.hasNext()) {
          SEntity next = (SEntity) ite.next();
          types.add(next.getType( true));
          if( next instanceof SWall) {
            addRoundedValueToSet( ((SWall)next).area, areaUnitType, areas);
            addRoundedValueToSet( ((SWall)next).volume, volUnitType, volumes);
          }
          else if( next instanceof SSlab) {
            addRoundedValueToSet( ((SSlab)next).area, areaUnitType, areas);
            addRoundedValueToSet( ((SSlab)next).perimeter, lengthUnitType, perimeters);
          }
          else if( next instanceof SRoof) {
            addRoundedValueToSet( ((SRoof)next).area, areaUnitType, areas);
            addRoundedValueToSet( ((SRoof)next).volume, volUnitType, volumes);
          }
          else if( next instanceof SSpace) {
            addRoundedValueToSet( ((SSpace)next).area, areaUnitType, areas);
          }
          else if( next instanceof SWindow) {
            addRoundedValueToSet( ((SWindow)next).area, areaUnitType, areas);
          }
          else if( next instanceof SDoor) {
            addRoundedValueToSet( ((SDoor)next).area, areaUnitType, areas);
          }
          else if( next instanceof SBeam) {
            addRoundedValueToSet( ((SBeam)next).length, lengthUnitType, lengths);
          }
          else if( next instanceof SColumn) {
            addRoundedValueToSet( ((SColumn)next).length, lengthUnitType, lengths);
          }
        }
      }
      catch (Exception e) {
        e.printStackTrace();
      }
      HashSet names = new HashSet();
      if(types.size() > 1) {
        names.add( Res.getString("TYPE"));
      }
      if(areas.size() > 1) {
        names.add( Res.getString("AREA"));
      }
      if(volumes.size() > 1) {
        names.add( Res.getString("VOLUME"));
      }
      if(perimeters.size() > 1) {
        names.add( Res.getString("PERIMETER"));
      }
      if(lengths.size() > 1) {
        names.add( Res.getString("LENGTH"));
      }
      String[] nameArray = (String[]) names.toArray(new String[names.size()]);
      Arrays.sort(nameArray);
      return(nameArray);
    }

    private boolean hasDifferentTypes(Set entities) {
      // Compares only the first two components' type codes, ignoring case, with none for a
      // component without a type. Example: W1 and w1 count as the same; W1 against no type
      // differs. A single component never has different types.
      Iterator ite = entities.iterator();
      SEntity ent = (SEntity) ite.next();
      String type = "none";
      if(ent.type.getValue() != null) {
        type =  ((SType) ent.type.getValue()).code.getStringValue();
      }
      if(ite.hasNext()) {
        ent = (SEntity) ite.next();
        String entType = "none";
        if( ent.type.getValue() != null)
          entType = ((SType) ent.type.getValue()).code.getStringValue();
        if(type == null && entType == null)
          return false;
        if(type == null && entType != null)
          return true;
        return !type.equalsIgnoreCase(entType);
      }
      return false;
    }

    private Set getSmallerComponents(Set entities) {
      // Returns the components whose computed volume is below the largest; when all volumes are
      // equal the set is empty. Example: volumes 2, 5 and 5 return only the first component.
      double maxVolume = 0;
      HashSet returnSet = new HashSet();
      Iterator iter = entities.iterator();
      while( iter.hasNext() ) {
        SEntity ent = (SEntity) iter.next();
        double volume = QtoUtils.getVolume( ent);
        if(volume > maxVolume)
          maxVolume = volume;
      }
      Iterator iter1 = entities.iterator();
      while( iter1.hasNext() ) {
        SEntity ent = (SEntity) iter1.next();
        double volume = QtoUtils.getVolume( ent);
        if(volume < maxVolume)
          returnSet.add(ent);
      }
      return(returnSet);
    }


    public boolean hasToolsPanel() {
        // A panel is offered only for a checked constraint with a target model, at least one
        // calculated report parameter, at least one category and both filters matching something.
        if( getTargetModel() == null)
            return false;
        
        if( getCalculatedReportParameters().length == 0)
            return false;

        if( isChecked() && (getCategories().size() == 0))
            return false;
        
        if( isChecked() && isEvaluationPossible())
            return true;
        else
            return false;
    }

    public ConstraintToolsPanel getToolsPanel()
    {
        if (toolsPane == null) {
            toolsPane = new GeneralInterferenceToolsPanel( this);
        }
        return toolsPane;
    }

    private void convertOldReportData() {
        // Each four-column row is copied into a new five-column row shifted one place right,
        // leaving the class name column null; only the first row's width is examined.
        if( reportData != null && reportData.length > 0 && reportData[0].length == 4) {
            for(int i = 0; i < reportData.length; i++ ) {
                Object[] oldData = reportData[i];
                Object[] newData = new Object[5];
                reportData[i] = newData;
                for(int j = 0; j < oldData.length; j++ ) {
                    newData[j+1] = oldData[j];
                }
            }
        }
    }
    
    public ConstraintParameter[] getReportParameters() {
        // Rows are computed once from intersectionSet and cached in reportData; with no categories
        // nothing is reported. A row holds class name, type code, total volume of that type,
        // intersection volume capped at the total, and their ratio capped at 1. Example: total 10
        // and intersection 2.5 give 0.25. Rows are sorted by descending ratio, ties by type code.
        if( getCategories().size() == 0)
            return null;
        if( (reportData == null || reportData.length == 0 ) && intersectionSet != null) {
            Collection<IntersectionReportObject> reportedIntersections = calculateReportedIntersections();
            IntersectionReportObject[] repArray = reportedIntersections
                .toArray(
                    new IntersectionReportObject[reportedIntersections.size()]);
            Arrays.sort(repArray, new IntersectionReportObjectComparator());
            reportData = new Object[reportedIntersections.size()][5];
            
            for ( int i = 0; i < repArray.length; i++ ) {
                try {
                    String code = repArray[i].getCode();
                    double vol = repArray[i].getTotalVolume();
                    double intVolume = repArray[i].getIntersectionVolume();
                    if (intVolume > vol) {
                        intVolume = vol;
                    }
                    reportData[i][0] = SEntity.getLocalizedClassName( repArray[i]
                            .getComponentClass());
                    reportData[i][1] = code;
                    reportData[i][2] = new Double(vol);
                    reportData[i][3] = new Double(intVolume);
                    
                    double perc = intVolume / vol;
                    if (perc > 1.0) {
                        perc = 1.0;
                    }
                    reportData[i][4] = new Double(perc);
                }
                catch (Exception e) {
                    e.printStackTrace();
                }
            }

        }
        
        // for old files
        if( reportData == null )
            return null;
            
        convertOldReportData();
        TableParameter par = new TableParameter( this, "reportTable", new String[] { "Component",
                "IntTypes", "TotCompVol", "IntVol", "Perc" });
        DefaultTableParameterModel mod = par.getTableModel();
        Vector<Vector<Object>> reportDataVector = new Vector<Vector<Object>>();
        for(Object[] row : reportData) {
            Vector<Object> rowVector = new Vector<Object>( row.length);
            for(Object value : row) {
                rowVector.add(value);
            }
            reportDataVector.add( rowVector);
        }
        mod.setDataVector( reportDataVector);
        // Columns 2 and 3 are formatted as volumes and column 4 as a percentage.
        mod.setColumnClass(2, VolumeFormat.class);
        mod.setColumnClass(3, VolumeFormat.class);
        mod.setColumnClass(4, PercentFormat.class);
        ConstraintParameter[] conPar = new ConstraintParameter[1];
        conPar[0] = par;
        return conPar;
    }
    
    private Collection<IntersectionReportObject> calculateReportedIntersections() {
        if (intersectionSet == null && isChecked()) {
            return Collections.emptyList(); // for files from old versions.
        }

        HashMap<Class<?>, HashMap<String, IntersectionReportObject>> intersectionObjectsByClass = new HashMap<Class<?>, HashMap<String, IntersectionReportObject>>();
        
        // Each pair's volume(2) measure is halved and credited to both sides, so one pair adds its
        // whole measure across the two report objects; a pair with only a first component credits
        // half.
        Iterator<IntersectionPair> intersections = intersectionSet.iterator();
        while (intersections.hasNext()) {
            IntersectionPair intersectionPair = intersections.next();
            IntersectionInformation ii = intersectionPair.ii;
            SEntity intersecting = intersectionPair.first;
            double intVolume = ii.getVolume( 2) / 2;

            // the report object is found for the decomposition parent if there is one
            IntersectionReportObject intersectingReportObject = getReportObject(
                intersectionObjectsByClass, intersecting);
            intersectingReportObject.addIntersectionVolume(intVolume);

            SEntity intersected = intersectionPair.second;
            if (intersected != null) {
                IntersectionReportObject intersectedReportObject = getReportObject(
                    intersectionObjectsByClass, intersected);
                intersectedReportObject.addIntersectionVolume(intVolume);
            }
        }

        ArrayList<IntersectionReportObject> intersections1 = new ArrayList<IntersectionReportObject>();
        
        // Report objects are grouped by component class and then by type string; the groups are
        // flattened into one list.
        Iterator<HashMap<String, IntersectionReportObject>> iterator = intersectionObjectsByClass
            .values().iterator();
        while (iterator.hasNext()) {
            HashMap<String, IntersectionReportObject> classIntersections = iterator.next();
            intersections1.addAll(classIntersections.values());
        }
        return intersections1;
    }

    private IntersectionReportObject getReportObject(HashMap<Class<?>, HashMap<String, IntersectionReportObject>> intersectionObjectsByClass,
                                                     SEntity intersecting)
    {
        // A decomposed part is credited to its first parent in sort order, one level up only. A
        // new report object starts at zero intersection volume and computes its type's total
        // volume when created.
        SortedSet<SEntity> parents = intersecting.getRelated( SDecomposes.class, false, SEntity.class);
        if( !parents.isEmpty() ) {
            intersecting = parents.first();
        }
        HashMap<String, IntersectionReportObject> reportedIntersections = intersectionObjectsByClass
            .get(intersecting.getClass());
        if (reportedIntersections == null) {
            reportedIntersections = new HashMap<String, IntersectionReportObject>();
            intersectionObjectsByClass.put(intersecting.getClass(), reportedIntersections);
        }
        
        String type = intersecting.getType( true);
        IntersectionReportObject reportObject = reportedIntersections
            .get(type);
        if (reportObject == null) {
            reportObject = new IntersectionReportObject(intersecting.getClass(), type, 0);
            reportedIntersections.put( type, reportObject);
        }
        return reportObject;
    }

    private class IntersectionReportObject
    {
        /**
         * Accumulates the intersection volume credited to one component class and type, next to
         * the total volume of every such component in the target model.
         */
        private double intersectionVolume;

        private String code;

        @SuppressWarnings("unchecked")
        private Class clazz;

        private final double totalVolume;

        public IntersectionReportObject(Class clazz, String code, double intVolume)
        {
            this.code = code;
            this.clazz = clazz;
            intersectionVolume = intVolume;
            totalVolume = getTotalVolumeOfType( clazz, code);
        }

        public void addIntersectionVolume(double intVolume)
        {
            intersectionVolume += intVolume;
        }

        public String getCode()
        {
            return code;
        }

        @SuppressWarnings("unchecked")
        public Class getComponentClass()
        {
            return clazz;
        }

        private double getIntersectionVolume()
        {
            return intersectionVolume;
        }

        public double getTotalVolume()
        {
            return totalVolume;
        }
        
        /**
         * Sums the volumes of the components of the given class and type in the model.
         * @param clazz
         * @param aType
         * @return summed total volume of given class and type in project
         */
        private double getTotalVolumeOfType(Class clazz, String aType) {
            // Scans every entity of the class in the target model on each construction, adding the
            // computed volume of those whose type string equals the code.
            Model mod = getTargetModel();
            double volume = 0;
            Enumeration enu = mod.getEntities(clazz);
            while(enu.hasMoreElements()) {
                SEntity ent = (SEntity) enu.nextElement();
                if( ent instanceof SOpening && isOpeningEmpty((SOpening)ent)) {
                    // empty openings are not counted
                    continue;
                }
                if( ent.getType( true).equals(aType)) {
                    volume += QtoUtils.getVolume(ent);
                }
            }
            return volume;
        }
    }

    class IntersectionReportObjectComparator implements Comparator
    {
        @Override
        public int compare(Object o1, Object o2)
        {
            // Sorts by descending share of intersection volume, compared in thousandths, then by
            // type code. Example: shares 0.25 and 0.5 give 250 and 500; the difference 250 is
            // positive, so the 0.5 object comes first. Objects of other kinds compare as equal.
            int diff = 0;
            if (o1 instanceof IntersectionReportObject
                    && o2 instanceof IntersectionReportObject)
            {
                double v1 = ((IntersectionReportObject) o1).getIntersectionVolume();
                double v2 = ((IntersectionReportObject) o2).getIntersectionVolume();
                double perc1 = 1000 * Math.min(1, v1 / ((IntersectionReportObject) o1).getTotalVolume());
                double perc2 = 1000 * Math.min(1, v2 / ((IntersectionReportObject) o2).getTotalVolume());
                diff = (int) (perc2 - perc1);
                if (diff == 0) {
                    String s1 = ((IntersectionReportObject) o1).getCode();
                    String s2 = ((IntersectionReportObject) o2).getCode();
                    diff = s1.compareTo( s2);
                }
            }
            return diff;
        }
    }

    private class BsProblemCreator extends ProblemCreator
    {
        /**
         * Problem creator used when service domains are involved: the intersected components of
         * one intersecting component become one problem per system and one per group of connected
         * components without a system. These working collections are shared across calls and
         * cleared at the start of each, which is why the entry method is synchronized.
         */
        private HashSet<IntersectedEntity> allIntersected = new HashSet<IntersectedEntity>(101);

        private HashSet<SSystem> systems = new HashSet<SSystem>();

        private HashMap<Entity, IntersectedEntity> componentsInSystems = new HashMap<Entity, IntersectedEntity>();

        private HashMap<Entity, IntersectedEntity> componentsWithoutSystem = new HashMap<Entity, IntersectedEntity>();

        private BsProblemCreator()
        {
            super();
        }

        /**
         * creates problems for duplicate and normal intersections. creates problem for systems if
         * they are intersecting or being duplicates.
         *
         * @param intersecting
         * @param duplicate
         * @param inside
         * @param intersection
         * @param contains
         */
        @Override
        public synchronized void createProblemsFromElements(SEntity intersecting,
                                                            Set<IntersectedEntity> duplicate,
                                                            Set<IntersectedEntity> inside,
                                                            Set<IntersectedEntity> intersection,
                                                            Set<IntersectedEntity> contains)
        {
            allIntersected.clear();
            systems.clear();
            componentsInSystems.clear();
            componentsWithoutSystem.clear();

            allIntersected.addAll(duplicate);
            allIntersected.addAll(inside);
            allIntersected.addAll(intersection);
            allIntersected.addAll(contains);

            HashSet<SEntity> duplicateComponents = new HashSet<SEntity>();
            for (Iterator<IntersectedEntity> iterator = duplicate.iterator(); iterator.hasNext();)
            {
                IntersectedEntity iEnt = iterator.next();
                duplicateComponents.add(iEnt.getEntity());
            }

            // The intersecting component's own system is listed too, so intersected members of
            // that system form a problem for it.
            if ( !allIntersected.isEmpty()) {
                SSystem entitySystem = intersecting.getSystem();
                if (entitySystem != null) {
                    systems.add(entitySystem);
                }
                for (Iterator<IntersectedEntity> iter = allIntersected.iterator(); iter.hasNext();)
                {
                    IntersectedEntity intEnt = iter.next();
                    SEntity parent = intEnt.getEntity();
                    if (parent != null) {
                        SSystem system = parent.getSystem();
                        if (system != null) {
                            systems.add(system);
                            componentsInSystems.put( intEnt.getEntity(), intEnt);
                        } else {
                            componentsWithoutSystem.put( intEnt.getEntity(), intEnt);
                        }
                    }
                }
                createProblemsForSystems( intersecting, duplicateComponents);
                createProblemsForNonSystems(intersecting, duplicateComponents);
            }
        }

        @SuppressWarnings("unchecked")
        private void createProblemsForNonSystems(SEntity intersecting, Collection duplicate)
        {
            // For each intersected component without a system, gathers its SConnects neighbours of
            // distribution element type in both directions (passing the limit argument 30) plus
            // itself, and keeps the system-less intersected components among them. The problem is
            // DUPLICATE when every kept component is a duplicate, otherwise INTERSECTION.
            HashMap componentsConnectedToIntersecting = new HashMap(componentsWithoutSystem.size());
            HashSet connected = new HashSet();
            for( Iterator iter = componentsWithoutSystem.keySet().iterator() ; iter.hasNext() ;) {
                componentsConnectedToIntersecting.clear();
                componentsConnectedToIntersecting.putAll( componentsWithoutSystem);
                Entity intersected = (Entity) iter.next();
                connected.clear();
                intersected.getRelated( SConnects.class, true, SDistributionElement.class,
                        30, connected);
                intersected.getRelated( SConnects.class, false,
                        SDistributionElement.class, 30, connected);
                connected.add( intersected);
                componentsConnectedToIntersecting.keySet().retainAll(connected);
                IntersectionClass iClass = duplicate.containsAll( componentsConnectedToIntersecting.keySet()) ?
                                                            IntersectionClass.DUPLICATE
                                                          : IntersectionClass.INTERSECTION;
                createProblemFromElements(intersecting, new HashSet(
                        componentsConnectedToIntersecting.values()), iClass);
            }
        }

        private void createProblemsForSystems(SEntity intersecting, Collection duplicate) {
            // For each system, keeps the intersected components that belong to it and classifies
            // them as for components without a system; the system, and the intersecting
            // component's system when there is one, become information entities. A system with
            // none of the intersected components yields no problem.
            for (Iterator iter = systems.iterator(); iter.hasNext();)
            {
                SSystem system = (SSystem) iter.next();
                HashMap componentsInCurrentSystem = new HashMap(componentsInSystems);
                SortedSet allComponentsInSystem = getComponentsFromSystem(system);
                componentsInCurrentSystem.keySet().retainAll(allComponentsInSystem);
                IntersectionClass iClass = duplicate.containsAll( componentsInCurrentSystem.keySet()) ?
                                                          IntersectionClass.DUPLICATE
                                                        : IntersectionClass.INTERSECTION;
                Collection currentComps = componentsInCurrentSystem.values();
                if( !currentComps.isEmpty() ) {
                    Problem problem = createProblemFromElements(intersecting, new HashSet(currentComps), iClass);
                    problem.assignDecisionState(system, DecisionState.INFORMATION);
                    SSystem intersectingSystem = intersecting.getSystem();
                    if( intersectingSystem != null ) {
                        problem.assignDecisionState(intersectingSystem, DecisionState.INFORMATION);
                    }
                }
            }
        }

        private SortedSet getComponentsFromSystem(SSystem system)
        {
            // Members grouped by the system plus any coverings related to them through the
            // covers-elements relation, so a covering on a member counts as part of the system.
            SortedSet allComponentsInSystem = system.getRelated( Groups.class);
            HashSet<SCovering> coverings = null;
            for( Iterator iter = allComponentsInSystem.iterator(); iter.hasNext(); )
            {
                Item elem = (Item)iter.next();
                SortedSet related = elem.getRelated( SCovering.COVERS_ELEMENTS_RELATION, SCovering.class);
                if(!related.isEmpty()) {
                    if( coverings == null )
                        coverings = new HashSet<SCovering>();
                    coverings.addAll( related);
                }
            }
            if( coverings != null ) {
                allComponentsInSystem.addAll( coverings);
            }
            return allComponentsInSystem;
        }

        @Override
        protected Problem createProblemFromElements(SEntity intersecting,
                                                    Set<IntersectedEntity> elements,
                                                    IntersectionClass intersectionClass)
        {
            
            // Returns null for an empty set. Otherwise the intersecting component joins the
            // elements with the first element's intersection information, each element is mapped
            // to its intersected parent when it has one, and the key is built from that array.
            // Severity is MAJOR for DUPLICATE or INSIDE when duplicateIntersectionsAreMajor is
            // set, else NORMAL.
            if( elements.size() == 0 ) {
                return null;
            }
            IntersectedEntity ee = elements.iterator().next();
            IntersectedEntity interEnt = new IntersectedEntity(intersecting, ee
                .getIntersectionInformation());
            // The set passed in is changed here; both callers pass a fresh set.
            elements.add(interEnt);

            SEntity[] elementArray = new SEntity[elements.size()];
            int n = 0;
            for (Iterator<IntersectedEntity> iter = elements.iterator(); iter.hasNext();)
            {
                IntersectedEntity ie = iter.next();
                elementArray[n++] = (ie.getIntersectedParentEntity() != null ? ie
                    .getIntersectedParentEntity() : ie.getEntity());
            }
            IssueSeverity severity = (duplicateIntersectionsAreMajor
                                      && (intersectionClass == IntersectionClass.DUPLICATE
                                       || intersectionClass == IntersectionClass.INSIDE))
                                   ? IssueSeverity.MAJOR
                                   : IssueSeverity.NORMAL;
            String key = ConstraintUtils.createKeyFromCollection(elementArray);
            Problem problem = createProblem(key, severity);
            mapKeyToContainingComponents(problem, elementArray);
            
            initLocation(intersecting, problem, ee.getIntersectionInformation());
            fillElementsAndGeneratedComment(problem, elementArray, intersectionClass);

            // A problem is named and filed in intersectionsInOneStorey under its category key only
            // the first time it appears, so repeated calls for the same elements do not file it
            // twice.
            if ( !uncategorizedIntersections.contains(problem)) {

                uncategorizedIntersections.add(problem);

                Object[] args = new Object[] {createListFromCollection(elements)};
                String problemName = (IntersectionClass.DUPLICATE == intersectionClass)
                    ? ("duplicateProblemName")
                    : ("intersectProblemName");
                problem.setName(getString(problemName, args));
                
                VolumeAndKey volAndKey = createKeyForCategory(elements, false);
                problem.setSorterKey(volAndKey.volume);
                
                IntersectingIssueType iit = (IntersectingIssueType) intersectionsInOneStorey
                    .get(volAndKey.key);
                if (iit != null) {
                    iit.addIssue(problem);
                }
                else {
                    iit = new IntersectingIssueType(problem, intersectionClass, volAndKey.key,
                        volAndKey.typeString, interEnt.getIntersectionInformation()
                            .getVolume( 2));
                    intersectionsInOneStorey.put(volAndKey.key, iit);
                }
            }
            
            return problem;
        }

        @SuppressWarnings("unchecked")
        private void fillElementsAndGeneratedComment(Problem problem,
                                                     SEntity[] elements,
                                                     IntersectionClass intersectionClass)
        {
            // Adds every element to the problem and, for each pair (j below i) the constraint
            // registered as intersecting, appends the detector's intersection details to a comment
            // that begins with the dimension header.
            StringBuffer commentBuffer = new StringBuffer(getString("intrusionDimensionHeader")); 
            for (int i = 0; i < elements.length; i++) {
                SEntity el1 = elements[i];
                problem.addEntity(el1);
                for (int j = 0; j < i; j++) {
                    SEntity intersected = elements[j];
                    problem.addEntity( intersected);
                    if (intersected != el1 && GeneralInterferenceConstraint.this.areIntersected( intersected, el1) ||
                        GeneralInterferenceConstraint.this.areIntersected( el1, intersected))
                    {
                        Set<IntersectionInformation> iis = Java3dInterface.getInstance().getInterferenceDetector().getIntersectionInfo( el1, intersected);
                        if (iis != null && !iis.isEmpty()) {
                            for (IntersectionInformation ii : iis) {
                                appendIntersectionInformationToComment(commentBuffer, el1, intersected, ii,
                                        intersectionClass);
                                if( j < elements.length-2) {
                                    commentBuffer.append("\n");
                                }
                            }
                        }
                    }
                }
            }
            
            problem.setGeneratedComment(commentBuffer.toString());
        }
    }

    private class TwoDomainsTwoComponentTypesClassifier
        extends TopLevelClassifier
    {
        /**
         * Classifier for few domains and component types: there is no top-level classifier, and
         * each issue goes straight into the category of its sub-category key.
         */
        private TwoDomainsTwoComponentTypesClassifier()
        {
            super();
        }

        @Override
        protected CategoryAndKey getSecondLevelCategory(Collection classifiers,
                                                        String subCategoryKey)
        {
            return new CategoryAndKey(getCategory( subCategoryKey), subCategoryKey);
        }

        @Override
        Object getTopLevelClassifier(Object component)
        {
            return null;
        }
    }

    private class OneDomainSeveralComponentTypesClassifier
        extends TopLevelClassifier
    {
        /**
         * Classifier for one non-service domain with several component types: components are
         * grouped by their class.
         */
        private OneDomainSeveralComponentTypesClassifier()
        {
            super();
        }

        @Override
        Object getTopLevelClassifier(Object component)
        {
            Entity entity;
            if (component instanceof IntersectedEntity) {
                entity = ((IntersectedEntity) component).getEntity();
            }
            else {
                entity = (Entity) component;
            }
            return entity.getClass();
        }
    }

    private class SeveralDomainsTwoComponentTypesClassifier
        extends TopLevelClassifier
    {
        /**
         * Classifier for three or more domains with few component types: components are grouped by
         * the domain of their model, and issues go into the category of their sub-category key.
         */
        private SeveralDomainsTwoComponentTypesClassifier()
        {
            super();
        }

        @Override
        protected CategoryAndKey getSecondLevelCategory(Collection classifiers,
                                                        String subCategoryKey)
        {
            return new CategoryAndKey(getCategory( subCategoryKey), subCategoryKey);
        }

        @Override
        Object getTopLevelClassifier(Object component)
        {
            Entity entity = (component instanceof IntersectedEntity) ? ((IntersectedEntity) component)
                .getEntity()
                : (Entity) component;
            return ((SModel) entity.getModel()).getDomain();
        }
    }
    
    private class OtherVsBsDomainsClassifier
            extends TopLevelClassifier
    {
        /**
         * Classifier for a mix of service and other domains, building up to three category levels
         * above the sub-category key, each level's key appended to the previous one.
         */
        private final MessageFormat topLevelFormat;

        private final MessageFormat secondLevelFormat;

        private HashSet firstLevelClassifiers = new HashSet();

        private HashSet secondLevelClassifiers = new HashSet();

        private HashSet thirdLevelClassifiers = new HashSet();

        private OtherVsBsDomainsClassifier()
        {
            super();
            topLevelFormat = new MessageFormat(getString("TOP_LEVEL_CATEGORY_NAME"));
            secondLevelFormat = new MessageFormat(getString("SECOND_LEVEL_CATEGORY_NAME"));
        }

        @Override
        public CategoryAndKey getSecondLevelCategory(Problem issue,
                                                     String subCategoryKey)
        {
            // Classifiers that are non-service SEntity objects feed all three levels, level one
            // through their class; any other classifier, such as a service component or a type,
            // feeds only level three. With no non-service classifier, level one uses the classes
            // of the non-service entities involved in the issue.
            Collection classifiers = getTopLevelClassifiers(issue);
            firstLevelClassifiers.clear();
            secondLevelClassifiers.clear();
            thirdLevelClassifiers.clear();
            boolean isBuildingServiceEntities = false;
            for (Iterator iter = classifiers.iterator(); iter.hasNext();) {
                Object cls = iter.next();
                boolean isEntity = (cls instanceof SEntity);
                boolean isBsEntity = isEntity
                                 && BuildingIndustryDomains.isBuildingServiceDomain((SEntity) cls);
                isBuildingServiceEntities |= isBsEntity;
                if (isEntity && !isBsEntity) {
                    firstLevelClassifiers.add(cls.getClass());
                    secondLevelClassifiers.add(cls);
                    thirdLevelClassifiers.add(cls);
                }
                else {
                    thirdLevelClassifiers.add(cls);
                }
            }
            if (firstLevelClassifiers.isEmpty()) {
                // all are building services
                getNonBuildingServiceComponents(issue, firstLevelClassifiers);
            }
            String classifierKey = getClassifierKey(firstLevelClassifiers);
            ProblemCategory topCategory = getCategory( classifierKey);
            
            String topLevelName = topLevelFormat
                .format(new Object[]{getClassifierPrettyString(firstLevelClassifiers, false)});
            topCategory.setName(topLevelName);
            
            String fourthLevelCategoryKey = classifierKey;
            if (!secondLevelClassifiers.isEmpty()) {
                String secondClassifierKeys = getClassifierKey(secondLevelClassifiers);
                classifierKey += secondClassifierKeys;
                ProblemCategory secondCategory = getSubCategory( classifierKey, topCategory);
                String secondLevelName = secondLevelFormat.format(
                        new Object[] {getClassifierPrettyString(secondLevelClassifiers, true)});
                secondCategory.setName(secondLevelName);
                fourthLevelCategoryKey += secondClassifierKeys;
                topCategory = secondCategory;
            }
            if (!thirdLevelClassifiers.isEmpty()) {
                String thirdClassifierKeys = getClassifierKey(thirdLevelClassifiers);
                classifierKey += thirdClassifierKeys;
                ProblemCategory thirdCategory = getSubCategory( classifierKey, topCategory);
                String thirdLevelName = categoryNameFormat
                    .format(new Object[]{getClassifierPrettyString(thirdLevelClassifiers, false)});
                thirdCategory.setName(thirdLevelName);
                fourthLevelCategoryKey += thirdClassifierKeys;
                topCategory = thirdCategory; 
            }
            fourthLevelCategoryKey += subCategoryKey;
            return new CategoryAndKey(topCategory, fourthLevelCategoryKey);
        }

        private void getNonBuildingServiceComponents(Problem issue, HashSet firstLevelClassifiers)
        {
            // Classes of the non-service components among the issue's non-information entities.
            Collection entities = issue.getAllInvolvedEntities();
            entities.removeAll(issue.getForInformationEntities());
            for(Object object : entities) {
                if( object instanceof SEntity) {
                    if( !BuildingIndustryDomains.isBuildingServiceDomain((SEntity) object) ) {
                        firstLevelClassifiers.add(object.getClass());
                    }
                }
            }
        }

        @Override
        Object getTopLevelClassifier(Object component)
        {
            SEntity entity;
            if (component instanceof IntersectedEntity) {
                entity = ((IntersectedEntity) component).getEntity();
            }
            else {
                entity = (SEntity)component;
            }
            // Distribution elements are classified by their best type, all other components by
            // themselves.
            return (entity instanceof SDistributionElement) ? getBestType(entity) : entity;
        }
        
        @Override
        protected void categorizeIntersectionsInDifferentStories() {
            Iterator iter = intersectionsInDifferentStories.values().iterator();
            while(iter.hasNext()) {
                IntersectingIssueType iit = (IntersectingIssueType) iter.next();
                // IDS plus the type string for a lone issue, or IDS plus the group key when
                // several issues share it.
                String subCatKey = "IDS" + (iit.getIssues().size() == 1 ? iit.getTypeString() : iit.key);
                for (Iterator iterator = iit.getIssues().iterator(); iterator.hasNext();) {
                    Problem problem = (Problem) iterator.next();
                    CategoryAndKey catAndKey = getSecondLevelCategory(problem, subCatKey);
                    ProblemCategory probCat = catAndKey.category;
                    probCat.setName(iit.getTypeString());
                    setSeverity(problem, iit);
                    probCat.addIssue(problem);
                }
            }
        }

        @Override
        public void categorizeUncategorizedIssues()
        {
            // Files one-storey groups under INTERSECTINGCOMPONENTS and different-storey groups
            // under a fixed key, naming each category after the group's type string, then empties
            // every working collection so the next check starts from empty collections.
            if (intersectionsInOneStorey != null) {
                for (Iterator enu = intersectionsInOneStorey.keySet().iterator(); enu.hasNext();) {
                    IntersectingIssueType iType = (IntersectingIssueType) intersectionsInOneStorey
                        .get(enu.next());
                    for (Iterator ite2 = iType.getIssues().iterator(); ite2.hasNext();) {
                        Problem issue = (Problem) ite2.next();
                        setSeverity(issue, iType);
                        CategoryAndKey catAndKey = topLevelClassifier.getSecondLevelCategory(
                            issue, "INTERSECTINGCOMPONENTS");
                        ProblemCategory probCat = catAndKey.category;
                        probCat.setName(iType.getTypeString());
                        probCat.setSorterKey(IntersectionClass.INTERSECTION.getSorterKey());
                        probCat.addIssue(issue);
                    }
                }
            }
            if (intersectionsInDifferentStories != null) {
                for (Iterator iter = intersectionsInDifferentStories.values().iterator(); iter
                        .hasNext();)
                {
                    IntersectingIssueType iit = (IntersectingIssueType) iter.next();
                    String secondLevelCategoryKey = "INTERSECTING DIFFERENT STOREY"; //$NON-NLS-1$
                    for (Iterator iterator = iit.getIssues().iterator(); iterator.hasNext();) {
                        Problem problem = (Problem) iterator.next();
                        setSeverity(problem, iit);
                        CategoryAndKey catAndKey = topLevelClassifier.getSecondLevelCategory(
                            problem, secondLevelCategoryKey);
                        ProblemCategory probCat = catAndKey.category;
                        probCat.setName(iit.getTypeString());
                        probCat.setSorterKey(IntersectionClass.INTERSECTION
                            .getSorterKey());
                        probCat.addIssue(problem);
                    }
                }
            }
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
    }

    public double getScore() {
        // Starts at 1 and subtracts, per problem, the share of checked components it involves
        // weighted 10 for major, 2 for normal and 1 for minor, never below 0. Example: 100 checked
        // components and one major problem with 2 components give 1 − 10 × 0.02 = 0.8; no
        // categories give 1.
        Collection cats = getCategories();
        if( cats.size() == 0 ) {
            return 1.0;
        } else {
            Iterator ite = cats.iterator();
            HashSet problems = new HashSet();
            HashSet probComps = new HashSet();
            while(ite.hasNext()) {
                Category cat = (Category) ite.next();
                // problems is a set, so an issue filed in several categories is penalized once.
                problems.addAll(cat.getIssues());
                for (Iterator ite2 = cat.getIssues().iterator(); ite2.hasNext();) {
                    Problem prob = (Problem) ite2.next();
                    probComps.addAll(prob.getAllInvolvedEntities());
                }
            }
            double majorFactor  = 10D;
            double normalFactor =  2D;
            double lowFactor    =  1D;
            
            double score = 1.0;
            Iterator probIte = problems.iterator();
            while(probIte.hasNext() ) {
                Problem prob = (Problem) probIte.next();
                IssueSeverity sev = prob.getSeverity();
                double penalty = (double) prob.getAllInvolvedEntities().size() / getCheckedComponents().size();
                if( sev == IssueSeverity.MAJOR ) {
                    penalty = majorFactor * penalty;
                }
                else if( sev == IssueSeverity.NORMAL ) {
                    penalty = normalFactor * penalty;
                }
                else if( sev == IssueSeverity.MINOR ) {
                    penalty = lowFactor * penalty;
                }
                score -= penalty;
            }

            if( score < 0.0) {
                score = 0.0;
            }
            return score;
        }
    }

    private class SeveralDomainsSeveralComponentTypesClassifier
            extends TopLevelClassifier 
    {
        /**
         * Classifier for service-only models and the fallback case, with one or two classifier
         * levels depending on the domain counts.
         */
        private HashSet firstLevelClassifiers = new HashSet();

        private HashSet secondLevelClassifiers = new HashSet();

        private final boolean onlyBsDomains;

        private final boolean useTwoLevelsOfClassification;

        private SeveralDomainsSeveralComponentTypesClassifier(int nrAllDomains,
                                                              int nrBsDomains)
        {
            super();
            // Two levels when there are more than two domains or more than one service domain.
            // Example: two domains with one service domain use one level; two service domains use
            // two, and being service-only they also skip the second category level.
            useTwoLevelsOfClassification = nrAllDomains > 2 || nrBsDomains > 1;
            onlyBsDomains = nrAllDomains == nrBsDomains;
        }

        @Override
        protected CategoryAndKey getSecondLevelCategory(Collection classifiers,
                                                        String subCategoryKey)
        {
            // Level one gathers the first element of each classifier pair and level two the
            // non-null second elements; the leaf sub-category key joins first names, second names
            // unless service-only, and the sub-category key.
            firstLevelClassifiers.clear();
            secondLevelClassifiers.clear();
            for (Iterator iter = classifiers.iterator(); iter.hasNext();) {
                Object[] cls = (Object[]) iter.next();
                firstLevelClassifiers.add(cls[0]);
                if (cls[1] != null) {
                    secondLevelClassifiers.add(cls[1]);
                }
            }
            String firstClassifierNames = ConstraintUtils.collectionToString(firstLevelClassifiers, true);
            ProblemCategory topCategory = getCategory( firstClassifierNames);
            String topLevelName = categoryNameFormat.format(new Object[] {firstClassifierNames});
            topCategory.setName(topLevelName);
            String thirdLevelCategoryKey = firstClassifierNames;
            if (!secondLevelClassifiers.isEmpty() && !onlyBsDomains) {
                // With only building service domains no second level category is created.
                String secondClassifierNames = ConstraintUtils.collectionToString(secondLevelClassifiers, true);
                ProblemCategory secondCategory = getSubCategory( firstClassifierNames
                        + secondClassifierNames, topCategory);
                String secondLevelName = categoryNameFormat.format(
                        new Object[] {secondClassifierNames});
                secondCategory.setName(secondLevelName);
                thirdLevelCategoryKey += secondClassifierNames;
                topCategory = secondCategory;
            }
            thirdLevelCategoryKey += subCategoryKey;
            return new CategoryAndKey(getSubCategory(
                    thirdLevelCategoryKey, topCategory), thirdLevelCategoryKey);
        }

        @Override
        Object getTopLevelClassifier(Object component)
        {
            // Returns a pair: with two levels the domain and then the class or best type; with one
            // level the class or best type alone, second element null.
            Object firstLevelClassifier;
            Object secondLevelClassifier;
            if (!useTwoLevelsOfClassification) {
                firstLevelClassifier = getSecondLevelClassifier(component);
                secondLevelClassifier = null;
            }
            else {
                firstLevelClassifier = getFirstLevelClassifier(component);
                secondLevelClassifier = getSecondLevelClassifier(component);
            }
            return new Object[] {firstLevelClassifier, secondLevelClassifier};
        }
        
        @Override
        protected void categorizeIntersectionsInDifferentStories()
        {
            Iterator iter = intersectionsInDifferentStories.values().iterator();
            while(iter.hasNext()) {
                IntersectingIssueType iit = (IntersectingIssueType) iter.next();
                // Same key scheme as the mixed-domain classifier: lone issues group by type
                // string.
                String subCatKey = "IDS" + (iit.getIssues().size() == 1 ? iit.getTypeString() : iit.key);
                for (Iterator iterator = iit.getIssues().iterator(); iterator.hasNext();) {
                    Problem problem = (Problem) iterator.next();
                    CategoryAndKey catAndKey = getSecondLevelCategory(problem, subCatKey);
                    ProblemCategory probCat = catAndKey.category;
                    probCat.setName(iit.getTypeString());
                    setSeverity(problem, iit);
                    probCat.addIssue(problem);
                }
            }
        }

        @Override
        public void categorizeUncategorizedIssues()
        {
            // The superclass categorization is skipped for service-only models. One-storey groups
            // use IC plus the type string, and duplicates get an extra sub-category named after
            // the duplicate category, which postCheck finds by its prefix.
            if (!onlyBsDomains) {
                super.categorizeUncategorizedIssues();
            }

            if (intersectionsInOneStorey != null) {
                for (Iterator enu = intersectionsInOneStorey.keySet().iterator(); enu.hasNext();) {
                    IntersectingIssueType iType = (IntersectingIssueType) intersectionsInOneStorey
                        .get(enu.next());
                    String subcatKey = "IC" + iType.getTypeString();
                    for (Iterator ite2 = iType.getIssues().iterator(); ite2.hasNext();) {
                        Problem issue = (Problem) ite2.next();
                        setSeverity(issue, iType);
                        CategoryAndKey catAndKey = getSecondLevelCategory(issue,
                            subcatKey);
                        ProblemCategory probCat = catAndKey.category;
                        probCat.setName(iType.getTypeString());
                        if (iType.getIntersectionClass() == IntersectionClass.DUPLICATE) {
                            ProblemCategory subCategory = getSubCategory(
                                    catAndKey.key + "DUPLICATE", probCat);
                            subCategory
                                .setName(getDuplicateCategoryName());
                            probCat = subCategory;
                        }
                        probCat.addIssue(issue);
                    }
                }
            }
            if (intersectionsInDifferentStories != null) {
                categorizeIntersectionsInDifferentStories();
            }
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

        Object getFirstLevelClassifier(Object component)
        {
            // Domain of the model that holds the component.
            Entity entity = (component instanceof IntersectedEntity) ? ((IntersectedEntity) component)
                .getEntity()
                : (Entity)component;
            return ((SModel) entity.getModel()).getDomain();
        }

        Object getSecondLevelClassifier(Object component)
        {
            // Best type for distribution elements, class for anything else.
            SEntity entity;
            if (component instanceof IntersectedEntity) {
                entity = ((IntersectedEntity) component).getEntity();
            }
            else {
                entity = (SEntity)component;
            }
            return (entity instanceof SDistributionElement) ? getBestType(entity) : entity.getClass();
        }
    }

    /**
     * Unordered pair with its intersection information: the component with the lower id is stored
     * first, so (a, b) and (b, a) are equal and the pair set keeps one entry per clash, with the
     * information of the first pair added.
     */
    private static class IntersectionPair {
        private final SEntity first, second;
        private final IntersectionInformation ii;
        
        IntersectionPair(SEntity ent1, SEntity ent2, IntersectionInformation ii) {
            this.ii = ii;
            boolean order = ent1.getId() < ent2.getId();
            this.first = order ? ent1 : ent2;
            this.second = order ? ent2 : ent1;
        }
        @Override
        public int hashCode() {
            // Hash and equality use only the two components, never the intersection information,
            // matching the unordered identity.
            final int prime = 31;
            int result = 1;
            result = prime * result + ((first == null) ? 0 : first.hashCode());
            result = prime * result + ((second == null) ? 0 : second.hashCode());
            return result;
        }
        @Override
        public boolean equals(Object obj) {
            if (this == obj)
                return true;
            if (obj == null)
                return false;
            if (getClass() != obj.getClass())
                return false;
            IntersectionPair other = (IntersectionPair) obj;
            if (first == null) {
                if (other.first != null)
                    return false;
            } else if (!first.equals(other.first))
                return false;
            if (second == null) {
                if (other.second != null)
                    return false;
            } else if (!second.equals(other.second))
                return false;
            return true;
        }
    }
}
