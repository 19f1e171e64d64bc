/*
 * Checks that the identifiers read from a user-chosen property are unique among the filtered
 * components, and that each one matches a configured space number format. Uniqueness is judged
 * within a chosen scope: the whole model, each storey, or each space group. preCheck sorts every
 * filtered entity into groups keyed by scope object and identifier. check(entity) then reports a
 * missing identifier, membership in a group with more than one entity, and any format mismatch.
 * postCheck walks the format's number tokens and runs per-storey checks on the number each
 * identifier holds for that token. preCheck must run before check and postCheck, because it resets
 * the working vectors they read.
 */
package com.renlerex.constraints.construction;

import com.renlerex.sae.greenox.BooleanParameter;
import com.renlerex.sae.greenox.CancelParametersSupport;
import com.renlerex.sae.greenox.ConstraintSettingsPanel;
import com.renlerex.sae.greenox.EnumerationParameter;
import com.renlerex.sae.greenox.FilterParameter;
import com.renlerex.sae.greenox.Problem;
import com.renlerex.sae.greenox.ProblemCategory;
import com.renlerex.sae.greenox.PropertyParameter;
import com.renlerex.sae.redox.Entity;
import com.renlerex.sae.redox.EntityFilterInterface;
import com.renlerex.sae.redox.Groups;
import com.renlerex.sae.redox.IssueSeverity;
import com.renlerex.sae.renlerex.SContains;
import com.renlerex.sae.renlerex.SEntity;
import com.renlerex.sae.renlerex.construction.SBuildingStorey;
import com.renlerex.sae.renlerex.construction.SSpace;
import com.renlerex.sae.renlerex.construction.util.ConstructionUtils;
import com.renlerex.saf.plugins.checkingplugin.rule.DefaultRule;
import com.renlerex.saf.plugins.componentviewerplugin.ui.IdentificationType;
import com.renlerex.saf.plugins.filteringplugin.ClassAndPropertyFilter;
import com.renlerex.saf.plugins.filteringplugin.Operators;
import com.renlerex.saf.plugins.filteringplugin.PropertyReference;
import com.renlerex.saf.plugins.filteringplugin.properties.IdentificationPropertyReference;
import com.renlerex.saf.plugins.modelhandling.BuildingIndustryDomains;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectStreamClass;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Enumeration;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Vector;
import java.util.regex.Matcher;

/**
 * This Implementation checks if the user assigned identifyers of the spaces and spacegroups are
 * unique. It offers the user a few options how to manage identifyers with wrong format and the way
 * the identifyers should be compared to each other. In addition it offers the user a set of options
 * how the spacenumbers in a single floor should be composed and how these numbers are checked. The
 * user can choose between different "units" that are checked (model,floor,group)
 *
 */
public final class UniqueSpaceNumberConstraint
    extends DefaultRule
{
    /**
     * Scope values offered by cpUniqueArea; the code compares the selected item with these
     * constants using equals.
     */
    static final String UNIQUE_GROUP = "group";
    static final String UNIQUE_MODEL = "model";
    static final String UNIQUE_FLOOR = "floor";
    /**
     * 
     * Unique indefier of this class
     * 
     */
    static final long serialVersionUID = 5035745646337023598L;
    /**
     * Chooses the property whose string value becomes the identifier; getUniqueIdentifier returns
     * null while no property reference is set.
     */
    protected PropertyParameter cpCheckedProperty = new PropertyParameter(this, "cpCheckedProperty");
    /**
     * Selects the checked components. Its classes drive enumeration in preCheck, and its entity
     * filter is reused by the per-storey checks, so every phase works on the same set.
     */
    protected FilterParameter cpCheckedComponents = new FilterParameter(this, "cpCheckedComponents");
    /**
     * When true, identifiers are trimmed before grouping and format matching, so " 101" and "101"
     * compare as the same identifier.
     */
    protected BooleanParameter cpAllowWhiteSpaces = new BooleanParameter(this, "whiteSpaceAllowed");
    /**
     * Passed to ConstraintUtils.isValueIncluded when preCheck compares identifiers.
     */
    protected BooleanParameter cpCaseSens = new BooleanParameter(this, "caseSensitiveness");
    /**
     * The selected item decides the scope object that getGroupObject returns; it defaults to the
     * model scope.
     */
    protected EnumerationParameter cpUniqueArea = new EnumerationParameter(this,
            "uniqueArea",
            new Object[] { UNIQUE_MODEL, UNIQUE_FLOOR, UNIQUE_GROUP });

    /**
     * Not transient, so it is serialized with the rule. Its token list drives both the format
     * check in check and the storey checks in postCheck.
     */
    private SpaceNumberFormat spaceNumberFormat = new SpaceNumberFormat();

    // help variables
    // saves all groups of entities with similar (same) identifiers
    private transient Vector<EntityIdentifierGroup> identifierObjectVector;
    // saves all groups with similar(same) identifiers for options check
    private transient Vector<EntityIdentifierGroup> similarIdentfiersVector;
    // stores storeys without the "startSameNumber" options match
    private transient Vector<SBuildingStorey> storeysWithoutSameNumber;
    /**
     * Set only by createSettingsPanel; cancelParameterValues dereferences it, so it must not be
     * called before a settings panel has been created.
     */
    private transient CancelParametersSupport cancelSupport = null;

    /**
     * Builds a rule with model-wide uniqueness and an SSpace-only component filter;
     * deserialization does not run this constructor, so readObject sets its own defaults.
     */
    public UniqueSpaceNumberConstraint()
    {
        cpUniqueArea.getEnumValue().setSelectedItem(UNIQUE_MODEL);
        // Spaces are checked unless the user chooses other components, as readObject does for
        // settings without a filter.
        ClassAndPropertyFilter spaceFilter = new ClassAndPropertyFilter();
        spaceFilter.setClazz(SSpace.class);
        cpCheckedComponents.setValue(new Vector<ClassAndPropertyFilter>(Arrays.asList(spaceFilter)));
    }

    /*
     * (non-Javadoc)
     * 
     * @see
     * com.renlerex.saf.plugins.checkingplugin.rule.DefaultRule#getCheckedClass()
     */
    protected Class<?> getCheckedClass()
    {
        // Any entity type is accepted here; which entities are actually checked is decided by
        // cpCheckedComponents through getEntityFilter.
        return Entity.class;
    }

    @Override
    public Object clone()
    {
        UniqueSpaceNumberConstraint clone = (UniqueSpaceNumberConstraint) super.clone();
        // setNumberFormat assigns the reference unchanged, so the clone and this rule hold the
        // same SpaceNumberFormat instance afterwards.
        clone.setNumberFormat(spaceNumberFormat);
        return clone;
    }

    /**
     * 
     * Reindexing constraint parameters from old ones
     * 
     * @param ois
     * @throws IOException
     */
    private void readObject(ObjectInputStream ois)
        throws ClassNotFoundException,
            IOException
    {
        // Reads the serialized fields by name. A field such as cpUniqueKey, which this class does
        // not declare, is looked up through the stream's class descriptor first, because
        // GetField.get rejects a name unknown to both the stream and this class.
        ObjectInputStream.GetField gf = ois.readFields();
        ObjectStreamClass osc = gf.getObjectStreamClass();
        if (osc.getField("cpUniqueKey") != null)
        {
            Object test = gf.get("cpUniqueKey", null);
            // The value is only handed to removeControlParameter and is not kept in any field.
            this.removeControlParameter((EnumerationParameter) test);
        }
        if (osc.getField("cpUniqueProperty") != null)
        {
            Object test = gf.get("cpUniqueProperty", null);
            this.removeControlParameter((EnumerationParameter) test);
        }

        EnumerationParameter cpDiscipline = null;
        if (osc.getField("cpDiscipline") != null)
        {
            cpDiscipline = (EnumerationParameter) gf.get("cpDiscipline", null);
        }

        BooleanParameter cpCheckSpaceGroups = null;
        if (osc.getField("cpCheckSpaceGroups") != null)
        {
            cpCheckSpaceGroups = (BooleanParameter) gf.get("cpCheckSpaceGroups", null);
        }

        // cpCheckedComponents is declared by this class, so when the stream lacks it, get returns
        // the null default and the branch below builds a filter.
        cpCheckedComponents = (FilterParameter) gf.get("cpCheckedComponents", null);

        // Rebuilds the component filter from the discipline and space-group flags. Example:
        // discipline absent and cpCheckSpaceGroups false give two filters, SSpace with domain
        // ONE_OF [ARCHITECTURE] and SSpace with undefined space group type.
        if (cpCheckedComponents == null)
        {
            cpCheckedComponents = new FilterParameter(this, "cpCheckedComponents");

            Vector<ClassAndPropertyFilter> filters = new Vector<ClassAndPropertyFilter>(2);

            ClassAndPropertyFilter disciplineFilter = new ClassAndPropertyFilter();
            disciplineFilter.setClazz(SSpace.class);
            disciplineFilter.setPropertyReference(new IdentificationPropertyReference(
                    IdentificationType.DOMAIN));
            disciplineFilter.setOperator(Operators.ONE_OF);

            BuildingIndustryDomains discipline = null;
            if (cpDiscipline != null)
            {
                discipline = (BuildingIndustryDomains) cpDiscipline.getEnumValue()
                        .getSelectedItem();
            }

            Vector<BuildingIndustryDomains> vector = new Vector<BuildingIndustryDomains>(1);
            // ARCHITECTURE is used when no discipline was stored or none was selected.
            vector.add(discipline != null ? discipline : BuildingIndustryDomains.ARCHITECTURE);
            disciplineFilter.setTargetValue(vector);

            filters.add(disciplineFilter);

            // The space-group restriction is added only when the flag exists and is false; a
            // missing flag or true leaves space groups included.
            if (cpCheckSpaceGroups != null)
            {
                if (cpCheckSpaceGroups.getBooleanValue() == false)
                {
                    ClassAndPropertyFilter spaceGroupFilter = new ClassAndPropertyFilter();
                    spaceGroupFilter.setClazz(SSpace.class);
                    spaceGroupFilter.setPropertyReference(new IdentificationPropertyReference(
                            IdentificationType.SPACE_GROUP_TYPE));
                    spaceGroupFilter.setOperator(Operators.IS_UNDEFINED);

                    filters.add(spaceGroupFilter);
                }
            }

            cpCheckedComponents.setValue(filters);

            this.removeControlParameter(cpDiscipline);
            this.removeControlParameter(cpCheckSpaceGroups);
        }

        // Each remaining parameter falls back to a fresh instance when the stream holds null.
        // Field initializers do not run during deserialization, so without these fallbacks the
        // fields would stay null.
        cpCheckedProperty = (PropertyParameter) gf.get("cpCheckedProperty", null);

        if (cpCheckedProperty == null)
        {
            cpCheckedProperty = new PropertyParameter(this, "cpCheckedProperty");
        }

        cpAllowWhiteSpaces = (BooleanParameter) gf.get("cpAllowWhiteSpaces", null);
        if (cpAllowWhiteSpaces == null)
        {
            cpAllowWhiteSpaces = new BooleanParameter(this, "whiteSpaceAllowed");
        }

        cpCaseSens = (BooleanParameter) gf.get("cpCaseSens", null);
        if (cpCaseSens == null)
        {
            cpCaseSens = new BooleanParameter(this, "caseSensitiveness");
        }

        // A fresh scope parameter must be given its default selection explicitly, just as the
        // constructor does.
        cpUniqueArea = (EnumerationParameter) gf.get("cpUniqueArea", null);
        if (cpUniqueArea == null)
        {
            cpUniqueArea = new EnumerationParameter(this,
                    "uniqueArea",
                    new Object[] { UNIQUE_MODEL, UNIQUE_FLOOR, UNIQUE_GROUP });
            cpUniqueArea.getEnumValue().setSelectedItem(UNIQUE_MODEL);
        }

        // spaceNumberFormat is taken from the stream only if the stream declares it; otherwise it
        // keeps the null left by deserialization.
        if (osc.getField("spaceNumberFormat") != null)
        {
            spaceNumberFormat = (SpaceNumberFormat) gf.get("spaceNumberFormat", null);
        }

        // An empty format is created first, and a number token is added only from the three stored
        // flags below.
        if (spaceNumberFormat == null)
        {
            // construct new space number format.
            spaceNumberFormat = new SpaceNumberFormat();

            BooleanParameter cpMustBeNumbers = null;
            if (osc.getField("cpMustBeNumbers") != null)
            {
                cpMustBeNumbers = (BooleanParameter) gf.get("cpMustBeNumbers", null);
            }

            BooleanParameter cpMustStartSameNumber = null;
            if (osc.getField("cpMustStartSameNumber") != null)
            {
                cpMustStartSameNumber = (BooleanParameter) gf.get("cpMustStartSameNumber", null);
            }

            BooleanParameter cpBeConsecutive = null;
            if (osc.getField("cpBeConsecutive") != null)
            {
                cpBeConsecutive = (BooleanParameter) gf.get("cpBeConsecutive", null);
            }

            // All three flags must be present and numbers must be required. Then one NumberToken
            // carrying the consecutive and same-start settings becomes the only token.
            if (cpMustBeNumbers != null && cpMustStartSameNumber != null && cpBeConsecutive != null)
            {
                if (cpMustBeNumbers.getBooleanValue() == true)
                {
                    NumberToken nt = new NumberToken();
                    nt.setConsecutive(cpBeConsecutive.getBooleanValue());
                    nt.setStartWithSameNumber(cpMustStartSameNumber.getBooleanValue());

                    spaceNumberFormat.getTokens().add(nt);
                }
            }
        }

    }

    /**
     * Returns true as soon as one filter class has at least one component in the target model, and
     * false when the filter list is empty.
     */
    public boolean isEvaluationPossible()
    {
        final Collection<ClassAndPropertyFilter> filters = new ArrayList<ClassAndPropertyFilter>();
        cpCheckedComponents.getFilters(filters);

        // look if there is any object of the filtered classes
        boolean state = false;
        for (ClassAndPropertyFilter classFilter : filters)
        {
            final Class<?> clazz = classFilter.getClazz();
            if (this.getTargetModel().getComponentCount(clazz, true) > 0)
            {
                state = true;
                break;
            }
        }
        return state;
    }

    /**
     * Collects the distinct filter classes that have components in the model, so a class named by
     * several filters is passed once.
     */
    public String getIrrelevantComment()
    {
        final Collection<ClassAndPropertyFilter> filters = new ArrayList<ClassAndPropertyFilter>();
        final HashSet<Class<?>> classes = new HashSet<Class<?>>();
        cpCheckedComponents.getFilters(filters);

        // collect the filtered classes that have objects in the model
        for (ClassAndPropertyFilter classFilter : filters)
        {
            final Class<?> clazz = classFilter.getClazz();
            if (this.getTargetModel().getComponentCount(clazz, true) > 0)
            {
                classes.add(clazz);
            }
        }
        return ConstraintUtils.getCommonIrrelevantComment(classes
                .toArray(new Class<?>[classes.size()]));
    }

    @Override
    protected ConstraintSettingsPanel createSettingsPanel()
    {
        // Created here so that cancelParameterValues has a support object once the panel exists.
        cancelSupport = new CancelParametersSupport(this);
        return new UniqueSpaceNumberSettingsPanel(this);
    }

    void cancelParameterValues()
    {
        cancelSupport.cancel();
    }

    SpaceNumberFormat getNumberFormat()
    {
        // The caller receives a new instance built from the field, not the field itself;
        // setNumberFormat must be used to store edits.
        SpaceNumberFormat copy = new SpaceNumberFormat(spaceNumberFormat);
        return copy;
    }

    void setNumberFormat(SpaceNumberFormat numberFormat)
    {
        // Stores the given reference as is; null is not rejected here.
        spaceNumberFormat = numberFormat;
    }

    // get the identifyer as a string from the property
    private String getUniqueIdentifier(Entity entity)
    {
        // Returns null when no property is chosen or the entity has no value for it.
        final PropertyReference propertyReference = cpCheckedProperty.getPropertyReference();
        if (propertyReference != null)
        {
            final String identifier = propertyReference.getStringValue(entity);

            if (identifier != null)
            {
                // Trimming applies only when white space is allowed. Otherwise surrounding blanks
                // stay part of the identifier and make it fail the blank test in check.
                if (cpAllowWhiteSpaces.getBooleanValue())
                {
                    return identifier.toString().trim();
                }

                return identifier;
            }
        }

        return null;
    }

    @Override
    public void preCheck()
    {
        // The working vectors are transient and therefore null after deserialization. They are
        // created on first use and cleared on later runs, so results from a previous run never
        // leak in.
        if (identifierObjectVector == null)
        {
            identifierObjectVector = new Vector<EntityIdentifierGroup>();
        }
        else
        {
            identifierObjectVector.clear();
        }

        if (similarIdentfiersVector == null)
        {
            similarIdentfiersVector = new Vector<EntityIdentifierGroup>();
        }
        else
        {
            similarIdentfiersVector.clear();
        }

        if (storeysWithoutSameNumber == null)
        {
            storeysWithoutSameNumber = new Vector<SBuildingStorey>();
        }
        else
        {
            storeysWithoutSameNumber.clear();
        }

        // we will search all objects of the specified filters
        final Collection<ClassAndPropertyFilter> filters = new ArrayList<ClassAndPropertyFilter>();
        final HashSet<Class<?>> classes = new HashSet<Class<?>>();
        cpCheckedComponents.getFilters(filters);
        // collect the filtered classes that have objects in the model
        for (ClassAndPropertyFilter classFilter : filters)
        {
            final Class<?> clazz = classFilter.getClazz();
            if (this.getTargetModel().getComponentCount(clazz, true) > 0)
            {
                classes.add(clazz);
            }
        }

        // Only classes with components are enumerated, and getEntityFilter applies the full filter
        // conditions on top of the class.
        for (Class<?> clazz : classes)
        {
            // In first loop we save all objects into groups by their identifiers
            final Enumeration<Entity> enu = this.getTargetModel().getEntities(clazz,
                    getEntityFilter());

            while (enu.hasMoreElements())
            {
                final Entity entity = enu.nextElement();
                EntityIdentifierGroup myObject = null;
                // A null identifier becomes "", so entities without identifiers are grouped
                // together too. check reports them as missing identifiers before it looks at
                // groups.
                String uniqueID = getUniqueIdentifier(entity);
                final Entity groupObject = getGroupObject(entity);
                if (uniqueID == null)
                {
                    uniqueID = "";
                }
                // we sort all entities into groups with same identifiers
                for (EntityIdentifierGroup testObject : identifierObjectVector)
                {
                    // Groups are compared only within the same scope object. Example: with floor
                    // scope, "101" on storey A and "101" on storey B fall into different groups,
                    // so no duplicate is found.
                    if (testObject.group.equals(groupObject))
                    {
                        final boolean isCaseSensitive = cpCaseSens.getBooleanValue();
                        // The loop does not break, so if several groups in the scope accept the
                        // identifier, the last one in the vector is used.
                        if (ConstraintUtils.isValueIncluded(testObject.id, uniqueID, isCaseSensitive))
                        {
                            myObject = testObject;
                        }
                    }
                }
                // create a new group of entities (they have the same identifier)
                if (myObject == null)
                {
                    // The first entity with a given identifier in a scope starts a new group,
                    // which counts as a duplicate only once a second entity joins it.
                    myObject = new EntityIdentifierGroup(entity, groupObject, uniqueID);
                    identifierObjectVector.add(myObject);
                }
                else
                // this was not the first entity with this identifier
                {
                    myObject.addEntity(entity);
                    // EntityIdentifierGroup does not override equals, so contains tests identity.
                    // Each group is listed once, however many entities join it.
                    if (!similarIdentfiersVector.contains(myObject))
                    {
                        similarIdentfiersVector.add(myObject);
                    }
                }
            }
        }
    }

    private Entity getGroupObject(Entity entity)
    {
        // Model scope returns the target model for every entity. Group scope uses the first
        // related space group of an SSpace and otherwise falls back to the storey. Any other
        // SEntity maps to its storey, and a non-SEntity is its own scope, so it never collides
        // with another entity.
        if (cpUniqueArea.getEnumValue().getSelectedItem().equals(UNIQUE_MODEL))
        {
            return this.getTargetModel();
        }
        else if (entity instanceof SSpace && cpUniqueArea.getEnumValue().getSelectedItem().equals(
                UNIQUE_GROUP) && entity.getRelated(Groups.class, false, SSpace.class).size() > 0)
        {
            return (Entity) entity.getRelated(Groups.class, false, SSpace.class).first();
        }
        else
            return (entity instanceof SEntity ? ConstructionUtils.getStoreyObject((SEntity) entity)
                    : entity);
    }

    @Override
    public void postCheck()
    {
        // For each number token, consecutiveness is checked before the first-character check, and
        // each check uses that token's capture group.
        ArrayList<Token> tokens = spaceNumberFormat.getTokens();
        for (Token token : tokens)
        {
            if (token instanceof NumberToken)
            {
                NumberToken nt = (NumberToken) token;

                if (nt.isConsecutive())
                {
                    checkConsecutiveness((NumberToken) token);
                }

                if (nt.isStartWithSameNumber())
                {
                    checkStartSameNumber(token);
                }
            }
        }
    }

    /*
     * (non-Javadoc)
     * 
     * @see com.renlerex.saf.plugins.checkingplugin.rule.DefaultRule#check(com.renlerex.sae.redox.
     * Entity)
     */
    public void check(Entity entity)
    {
        // Entities without a chosen property or value yield null here and are reported as missing
        // an identifier.
        final String id = getUniqueIdentifier(entity);

        // Also catches identifiers made only of blanks, whether or not trimming is enabled.
        if (id == null || id.trim().equals(""))
        {
            // no identifier
            createNoIdentifierIssue(entity);
        }
        else
        // unique identifier exists
        {
            EntityIdentifierGroup similarObject = null;

            // we find the group of similar objects for current entity,
            // nessesary to know if we need to generate and ambiguity issue
            for (EntityIdentifierGroup object : similarIdentfiersVector)
            {
                // Only groups with two or more entities are searched, so an entity found here
                // shares its identifier within its scope.
                if (object.entities.contains(entity))
                {
                    similarObject = object;
                    break;
                }
            }

            // now we generate the ambiguity issue
            if (similarObject != null)
            {
                // The cast assumes the entity is an SEntity whenever it belongs to a duplicate
                // group.
                createSimilarIssue((SEntity) entity, similarObject, id);
            }

            // Format matching runs even after a duplicate was reported, so one entity can receive
            // both issues.
            if (!spaceNumberFormat.checkMatch(id))
            {
                // the entity has no match with the number format
                createNoMatchIssue(entity, id);
            }
        }
    }

    /** convert a String to a number, return -1 if it fails */
    private static int getNumber(String value)
    {
        try
        {
            // Any parse failure, including overflow such as "99999999999", yields -1. A parsed
            // negative value like "-5" is returned as is and later dropped by getStoreyNumbers.
            return Integer.parseInt(value);
        }
        catch (Exception e)
        {
            // Nothing to do
        }

        return -1;
    }

    private void createNoIdentifierIssue(Entity entity)
    {
        // Only an SSpace can count as a space group; the type text comes from SEntity.getType or,
        // for other entities, the display name.
        boolean isGroup = entity instanceof SSpace ? ((SSpace) entity).isSpaceGroup() : false;
        String type = entity instanceof SEntity ? ((SEntity) entity).getType(true) : entity
                .getDisplayName();
        // The key joins the entity type with the space or group kind, so each combination gets its
        // own key.
        String probKey = "NO_IDENFYER_SPACE" + type;
        if (isGroup)
        {
            probKey = "NO_IDENFYER_SPACEGROUP" + type;
        }
        Problem prob = createProblem(probKey, IssueSeverity.NORMAL);

        Object[] args = { type, getString("spaces") };
        if (isGroup)
        {
            args[1] = getString("spacegroups");
        }
        String probName = getString("noIdentifierName", args);
        prob.setName(probName);

        prob.addEntity(entity);

        String comment = getString("noIdentifierDesc", args);
        prob.setGeneratedComment(comment);

        Object catKey = "NO_IDENTIFYER";
        ProblemCategory probCat = getCategory(catKey);
        probCat.addIssue(prob);
        probCat.setName(getString("noIdentifierCat"));
    }

    private void createSimilarIssue(SEntity entity, EntityIdentifierGroup similarObject, String id)
    {
        // Hash of params to the string to generate unique key ("to avoid repeating issues")
        String probKey = "SameIdentifyer" + similarObject.id + similarObject.group.toString();

        // The key is built from the group's identifier and scope object, so every member of one
        // duplicate group asks for the same key and is added to it entity by entity.
        Problem prob = createProblem(probKey, IssueSeverity.MAJOR);
        Iterator<Entity> ite = similarObject.entities.iterator();
        boolean hasspaces = false;
        boolean hasgroups = false;
        while (ite.hasNext())
        {
            Entity ss = ite.next();
            // Entities that are not space groups, including non-SSpace ones, count as spaces. The
            // loop stops once both kinds have been seen.
            if (ss instanceof SSpace && ((SSpace) ss).isSpaceGroup())
            {
                hasgroups = true;
            }
            else
            {
                hasspaces = true;
            }
            if ((hasgroups == true) && (hasspaces == true))
                break;
        }

        // issue with spaces AND groups with same identifyer
        if ((hasgroups == true) && (hasspaces == true))
        {
            // Spaces and space groups sharing one identifier go to a separate category, and only
            // the identifier is passed as an argument.
            Object[] args = { id };
            String probName = getString("issueSameIdentSpaceAndGroupName", args);
            prob.setName(probName);

            String comment = getString("issueSameIdentSpaceAndGroupDesc", args);
            prob.setGeneratedComment(comment);

            Object catKey = "SAME_IDENTIFYER_SPACES_AND_GROUPS";
            ProblemCategory probCat = getCategory(catKey);
            probCat.addIssue(prob);
            probCat.setName(getString("sameIdentfyerSpaceAndGroupCat"));
        }
        else
        // issue with spaces (or groups) with same identifyer
        {
            // Arguments are the identifier, the kind, the group size and the scope's display name.
            // Example: two spaces "101" on storey "EG" give { "101", spaces text, "2", "EG" }.
            Object[] args = { id, getString("spaces"), String.valueOf(similarObject
                    .getEntityCount()), similarObject.group.getDisplayName() };
            if (hasgroups)
            {
                args[1] = getString("spacegroups");
            }

            // check model option
            boolean groupname = true;
            // For model scope the model-specific texts are chosen; all other scopes use the texts
            // that can name the scope.
            if (cpUniqueArea.getEnumValue().getSelectedItem().equals(UNIQUE_MODEL))
            {
                groupname = false;
            }

            String probName = getString("issueSameIdentModelName", args);
            if (groupname == true)
            {
                probName = getString("issueSameIdentName", args);
            }
            prob.setName(probName);

            String comment = getString("issueSameIdentModelDesc", args);

            if (groupname == true)
            {
                comment = getString("issueSameIdentDesc", args);
            }
            prob.setGeneratedComment(comment);

            // This branch is reached only when the group is not mixed, so hasgroups here means
            // every entity in it is a space group.
            Object catKey = "SAME_IDENTIFYER_SPACES";
            if (hasgroups)
            {
                catKey = "SAME_IDENTIFYER_GROUPS";
            }
            ProblemCategory probCat = getCategory(catKey);
            probCat.addIssue(prob);
            probCat.setName(getString("sameIdentfyerCat", args));
        }

        // Only the entity being checked is added; the other members are added when check reaches
        // them.
        prob.addEntity(entity);
    }

    private void createNoMatchIssue(Entity entity, String id)
    {
        boolean isGroup = entity instanceof SSpace ? ((SSpace) entity).isSpaceGroup() : false;
        // Entities with the same non-matching identifier and the same space or group kind share
        // one key.
        String probKey = "Not_number" + id + isGroup;
        Problem prob = createProblem(probKey, IssueSeverity.NORMAL);

        Object[] args = { id, getString("spaces") };
        if (isGroup)
        {
            args[1] = getString("spacegroups");
        }
        String probName = getString("noMatchIssueName", args);
        prob.setName(probName);

        prob.addEntity(entity);
        // The description shows the identifier next to the readable form of the expected format.
        Object[] commentArgs = { args[0], spaceNumberFormat.getPrettyFormat() };
        String comment = getString("noMatchIssueDesc", commentArgs);
        prob.setGeneratedComment(comment);

        // The category is split by whether the entity is a space group.
        Object catKey = "NOT_NUMBER_CAT" + isGroup;
        ProblemCategory probCat = getCategory(catKey);
        probCat.addIssue(prob);
        probCat.setName(getString("noMatchCat", args));
    }

    private void createDontStartSameNumberIssue(SBuildingStorey sto,
            Hashtable<String, Vector<SEntity>> table)
    {
        // Records the storey so that later consecutiveness checks in this run skip it.
        storeysWithoutSameNumber.add(sto);
        // generate severity issue for each set
        Enumeration<String> enu = table.keys();
        while (enu.hasMoreElements())
        {
            String firstCharacter = enu.nextElement();
            Vector<SEntity> storeyEntities = table.get(firstCharacter);
            Object[] args = { firstCharacter, sto.getDisplayName(), String.valueOf(storeyEntities.size()) };
            // One problem per storey and first character, listing every entity that starts with
            // that character and giving their count.
            String probKey = "DoesNotStartSameNumber" + sto.toString() + firstCharacter;
            Problem prob = createProblem(probKey, IssueSeverity.NORMAL);
            String probName = getString("dontStartSameNumberName", args);
            prob.setName(probName);
            Enumeration<SEntity> componentEnu = storeyEntities.elements();
            while (componentEnu.hasMoreElements())
            {
                prob.addEntity(componentEnu.nextElement());
            }
            String comment = getString("dontStartSameNumberDesc", args);
            prob.setGeneratedComment(comment);
            Object catKey = "DoesNotStartSameNumber" + sto.toString();
            ProblemCategory probCat = getCategory(catKey);
            probCat.addIssue(prob);
            probCat.setName(getString("dontStartSameNumberCat", args));
        }
    }

    private void createNotConsecutiveIssue(SBuildingStorey sto, HashSet<SEntity> entities,
            String errors)
    {
        Object[] args = { sto.getDisplayName(), errors };
        // One problem per storey; the gap text names the missing numbers.
        String probKey = "NotConsecutive" + sto.toString();
        Problem prob = createProblem(probKey, IssueSeverity.NORMAL);
        String probName = getString("notConsecutiveIssueName", args);
        prob.setName(probName);

        // Every checked entity of the storey is attached, not only those next to a gap.
        prob.addInvolvedEntities(entities);

        String comment = getString("notConsecutiveIssueDesc", args);
        prob.setGeneratedComment(comment);

        Object catKey = "NotConsecutive";
        ProblemCategory probCat = getCategory(catKey);
        probCat.addIssue(prob);
        probCat.setName(getString("notConsecutiveCat"));
    }

    private void checkStartSameNumber(Token token)
    {
        // The token's position in the list; getGroup reads the token's own capture group.
        int tokenIndex = spaceNumberFormat.getTokens().indexOf(token);
        // Storeys are visited one by one, and only entities related through SContains that pass
        // the entity filter are considered.
        Enumeration<SBuildingStorey> enu = getTargetModel().getEntities(SBuildingStorey.class);

        // each storey at a time
        while (enu.hasMoreElements())
        {
            SBuildingStorey sto = enu.nextElement();

            // all entities inside the storey
            Hashtable<String, Vector<SEntity>> stotable = new Hashtable<String, Vector<SEntity>>();

            // first we sort entities by their first character. We put each first character into a
            // map
            // containing it corresponding entities in the storey.
            for (SEntity entity : sto.getRelated(SContains.class, true, SEntity.class))
            {
                // Entities whose identifier is missing or does not fully match the format return
                // null from getGroup and are skipped.
                if (getEntityFilter().accept(entity))
                {
                    String id = getGroup(entity, tokenIndex);

                    if (id != null)
                    {
                        // Buckets by the first character of the token's text. Example: "105" and
                        // "112" share "1", while "203" adds "2", giving two buckets and an issue.
                        String firstCh = id.substring(0, 1);

                        Vector<SEntity> storeyEntities = stotable.get(firstCh);
                        if (storeyEntities == null)
                        {
                            storeyEntities = new Vector<SEntity>();
                        }
                        storeyEntities.add(entity);
                        stotable.put(firstCh, storeyEntities);
                    }
                }
            }
            // if there is more than one letter - the condition should be tested - issue generated
            if (stotable.size() > 1)
            {
                // A storey is accepted when all matched identifiers share one first character or
                // none matched.
                createDontStartSameNumberIssue(sto, stotable);
            }
        }
    }

    private void checkConsecutiveness(NumberToken token)
    {
        final int tokenIndex = spaceNumberFormat.getTokens().indexOf(token);
        Enumeration<SBuildingStorey> enu = getTargetModel().getEntities(SBuildingStorey.class);
        while (enu.hasMoreElements())
        {
            SBuildingStorey sto = enu.nextElement();

            // The same filtered, contained entities are used as in the first-character check.
            HashSet<SEntity> entities = getEntitiesToCheck(sto);

            // Storeys already reported by a first-character check in this run, and storeys with no
            // checked entities, are skipped.
            if (!storeysWithoutSameNumber.contains(sto) && entities.size() > 0)
            {
                // The numbers arrive sorted and without duplicates, so each difference in the loop
                // is at least 1.
                Integer[] numbers = getStoreyNumbers(entities, tokenIndex);
                StringBuilder stringBuilder_ = new StringBuilder();

                // Example: numbers 1, 2, 4, 7, 12 give the gap text "3, 5, 6, 8-11". A difference
                // of 2 names one number, 3 names two, and more than 3 names a range.
                for (int i = 1; i < numbers.length; ++i)
                {
                    int last = numbers[i - 1].intValue();
                    int current = numbers[i].intValue();

                    if (current - last > 1)
                    {
                        if (stringBuilder_.length() > 0)
                        {
                            stringBuilder_.append(", ");
                        }

                        if (current - last == 2)
                        {
                            stringBuilder_.append(current - 1);
                        }
                        else if (current - last == 3)
                        {
                            stringBuilder_.append(last + 1).append(", ").append(current - 1);
                        }
                        else if (current - last > 2)
                        {
                            stringBuilder_.append(last + 1).append("-").append(current - 1);
                        }
                    }
                }

                // Check if problem string is empty. If not, create issue.
                if (stringBuilder_.length() > 0)
                {
                    // No issue is raised when all numbers follow each other or fewer than two
                    // numbers were found.
                    createNotConsecutiveIssue(sto, entities, stringBuilder_.toString());
                }
            }
        }
    }

    private HashSet<SEntity> getEntitiesToCheck(SBuildingStorey sto)
    {
        // Uses a set, so an entity reached more than once through the storey relation is counted
        // once.
        HashSet<SEntity> entities = new HashSet<SEntity>();
        for (SEntity entity : sto.getRelated(SContains.class, true, SEntity.class))
        {
            if (getEntityFilter().accept(entity))
            {
                entities.add(entity);
            }
        }

        return entities;
    }

    private Integer[] getStoreyNumbers(HashSet<SEntity> entities, int tokenIndex)
    {
        // Distinct numbers only: two spaces numbered "101" add one value, and failed parses or
        // negative values are dropped.
        HashSet<Integer> numbers = new HashSet<Integer>();

        for (SEntity entity : entities)
        {
            int number = getNumber(entity, tokenIndex);

            if (number >= 0)
            {
                numbers.add(new Integer(number));
            }
        }

        Integer[] array = numbers.toArray(new Integer[numbers.size()]);
        // Ascending order is what lets checkConsecutiveness compare neighbours.
        Arrays.sort(array);
        return array;
    }

    private String getGroup(SEntity entity, int tokenIndex)
    {
        String value = getUniqueIdentifier(entity);

        if (value != null)
        {
            // The whole identifier must match the format; a partial match yields null.
            Matcher matcher = spaceNumberFormat.getMatcher(value);

            // A capture group that took no part in the match returns null, which callers treat
            // like a missing identifier.
            if (matcher.matches())
            {
                // Group 0 is the whole match; the tokens' groups follow in order from 1.
                return matcher.group(tokenIndex + 1);
            }
        }

        return null;
    }

    private int getNumber(SEntity entity, int tokenIndex)
    {
        // Returns -1 both when no token text exists and when that text is not an integer.
        String group = getGroup(entity, tokenIndex);

        if (group != null)
        {
            return getNumber(group);
        }

        return -1;
    }

    /**
     * Returns an EntityFilter object that checks if an object fulfills all given filter conditions.
     * The objects get also filtered by class.
     *
     */
    public EntityFilterInterface getEntityFilter()
    {
        // The same filter object serves entity enumeration in preCheck and the per-storey
        // acceptance tests.
        return cpCheckedComponents.getFilter();

    }

    /**
     * 
     * This is a class of an object that contains entities with similar identifiers
     * 
     */
    private final static class EntityIdentifierGroup
    {
        /** Identifyer group, may be model, floor, space group or the entity itself */
        final Entity group;
        /** Entities in this group */
        final HashSet<Entity> entities;// entities to handle at once
        /** Identifier of the entity */
        final String id;

        /**
         * 
         * Object containing objects with similar (same) identifiers
         * 
         * @param entity a first entity of the group
         * @param myGroupObject the area in which the identifier has to be unique
         * @param identifier the identifier shared by the entities
         */
        private EntityIdentifierGroup(Entity entity, Entity myGroupObject, String identifier)
        {
            // The scope object is fixed at creation; preCheck compares it with equals to find the
            // group for later entities.
            this.group = myGroupObject;
            this.id = identifier;
            entities = new HashSet<Entity>();
            this.entities.add(entity);
        }

        /** Adds an entity to the group */
        private void addEntity(Entity entity)
        {
            // Backed by a HashSet, so adding an entity that is already present does not change the
            // count.
            this.entities.add(entity);
        }

        /** Returns the amount of entities in this group */
        private int getEntityCount()
        {
            // The value shown as the entity count in duplicate issues.
            return entities.size();
        }

    }

}
