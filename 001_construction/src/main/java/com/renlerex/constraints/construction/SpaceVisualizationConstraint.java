package com.renlerex.constraints.construction;

import com.renlerex.sae.geometry.GEntity;
import com.renlerex.sae.geometry.Layer;
import com.renlerex.sae.greenox.ConstraintParameter;
import com.renlerex.sae.greenox.ConstraintToolsPanel;
import com.renlerex.sae.greenox.DecisionState;
import com.renlerex.sae.greenox.DefaultConstraint;
import com.renlerex.sae.greenox.DefaultTableParameterModel;
import com.renlerex.sae.greenox.EnumerationParameter;
import com.renlerex.sae.greenox.Problem;
import com.renlerex.sae.greenox.ProblemCategory;
import com.renlerex.sae.greenox.TableParameter;
import com.renlerex.sae.redox.Entity;
import com.renlerex.sae.redox.Groups;
import com.renlerex.sae.redox.IssueSeverity;
import com.renlerex.sae.redox.Model;
import com.renlerex.sae.renlerex.SContains;
import com.renlerex.sae.renlerex.SEntity;
import com.renlerex.sae.renlerex.SType;
import com.renlerex.sae.renlerex.construction.SBuildingStorey;
import com.renlerex.sae.renlerex.construction.SSpace;
import com.renlerex.sae.renlerex.construction.SSpaceType;
import com.renlerex.sae.renlerex.construction.util.ConstructionUtils;
import com.renlerex.sae.util.LocalizedString;

import java.awt.Color;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.text.MessageFormat;
import java.text.NumberFormat;
import java.util.Arrays;
import java.util.Comparator;
import java.util.Enumeration;
import java.util.Iterator;
import java.util.SortedSet;
import java.util.Vector;

/**
 * The constraint visualizes spaces based on the spaces's properties: spaceType, name or layer.
 */
public class SpaceVisualizationConstraint
    extends DefaultConstraint
    implements VisualizationInfoInterface
{
    /**
     * Keep this value unchanged so that existing serialized constraints still deserialize.
     */
    static final long serialVersionUID = -1416907404864403048L;

    /**
     * This field must stay above cpComponentType1, whose initializer receives this vector, because
     * instance initializers run in declaration order.
     */
    transient Vector componentTypes = new Vector();

    transient SpacePropertyComboBoxRenderer sprenderer = null;

    EnumerationParameter cpComponentType1 =
            new EnumerationParameter("ComponentType", componentTypeName, componentTypeDecription, componentTypes);

    private static LocalizedString constraintName = new LocalizedString("en", "Visualization of spaces");

    private static LocalizedString constraintDescription =
            new LocalizedString("en", "The constraint visualizess spaces based on their space types, names or layers "
            + "with used defined colors.");

    private static LocalizedString componentTypeName = new LocalizedString("en", "Space Type Property");

    private static LocalizedString componentTypeDecription = new LocalizedString("en", "Key for the space type");

    private static LocalizedString issueCommentWithtype = new LocalizedString("en", "Spaces in  {0} in/with {1} {2}.");

    private static LocalizedString irrelevantComment = new LocalizedString("en", "Model does not have any spaces");

    private static LocalizedString irrelevantCommentNoKey =
            new LocalizedString("en", "The model does not have values for required space type key.");

    private static LocalizedString rpType = new LocalizedString("en", "Type");

    private static LocalizedString rpLayer = new LocalizedString("en", "Layer");

    private static LocalizedString rpName = new LocalizedString("en", "Name");


    private static LocalizedString rpBStorey = new LocalizedString("en", "Floor");

    private static LocalizedString rpAmount = new LocalizedString("en", "Number");

    private static LocalizedString rpPercentage = new LocalizedString("en", "Percentage");

    private static LocalizedString dispName = new LocalizedString("en", "Type Raport");

    private static LocalizedString dispDesc = new LocalizedString("en", "Types in each floor");

    public static LocalizedString noType = new LocalizedString("en", "No Type");

    public static LocalizedString noName = new LocalizedString("en", "No Name");

    public static LocalizedString noLayer = new LocalizedString("en", "No Layer");

    public static LocalizedString totalDesp = new LocalizedString("en", "Total");

    private transient ConstructionTypeBasedVisualizationToolsPanel toolsPanel = null;

    // selected property, kept for constraints created later
    private static String selectedItem;

    transient SortingComboBoxRenderer renderer = null;

    static
    {
        constraintName.addValue("fi", "Tilojen visualisointi");

        constraintDescription.addValue("fi", "Tämä sääntö visualisoi tiloja perustuen niiden tyyppeihin, nimiin tai " +
                "kuvatasoihin käyttäjän määrittämillä väreillä.");

        componentTypeName.addValue("fi", "Tilan tyypin ominaisuus");

        componentTypeDecription.addValue("fi", "Tilan tyypin avain");

        issueCommentWithtype.addValue("fi", "Tilat kerroksessa {0}  {1} {2}.");
        irrelevantComment.addValue("fi", "Mallissa ei ole yhtään tilaa");
        irrelevantCommentNoKey.addValue("fi", "Mallissa ei ole arvoja tilatyypin määräävälle tekijälle.");

        rpType.addValue("fi", "Tyyppi");

        rpBStorey.addValue("fi", "Kerros");

        rpAmount.addValue("fi", "Määrä");

        rpPercentage.addValue("fi", "Prosenttiosuus");

        rpName.addValue("fi", "Nimi");

        rpLayer.addValue("fi", "Kuvataso");

        dispName.addValue("fi", "Tyyppi raportti");

        dispDesc.addValue("fi", "Tyypit kerroksittain");

        noType.addValue("fi", "Ei tyyppiä");
        noName.addValue("fi", "Ei nimeä");
        noLayer.addValue("fi", "Ei kuvatasoa");

        totalDesp.addValue("fi", "Yhteensä");

        selectedItem = null;
    }

    /**
     * Setting up the constraint.
     */
    public SpaceVisualizationConstraint()
    {
        super();
        setName(constraintName);
        setExplanation(constraintDescription);
        setAuthor("Example Software, Inc");
        setEntityClass(SSpace.class);

        // These literal strings are what every equals("Type"), "Name" or "Layer" test in this
        // class compares against. Change them together.
        componentTypes.add("Type");
        componentTypes.add("Name");
        componentTypes.add("Layer");

        renderer = new SortingComboBoxRenderer();

        cpComponentType1.setRenderer(renderer);


        // selectedItem is static and set in postCheck, so a new constraint starts with the
        // property last used in any check. Before any check it starts with "Type".
        if (selectedItem == null)
        {
            cpComponentType1.getEnumValue().setSelectedItem("Type");
        }
        else
        {
            cpComponentType1.getEnumValue().setSelectedItem(selectedItem);
        }

        // EnumerationParameter: cpComponentType1
        addControlParameter(cpComponentType1);

        // This replaces the SortingComboBoxRenderer set above with a
        // SpacePropertyComboBoxRenderer, so that renderer ends up on the parameter.
        initUiComponents();
    }

    /**
     * Returns the version number separated by periods.
     * 
     * @return version number of the constraint
     */
    public String getVersion()
    {
        return "1.1.0";
    }

    /**
     * Returns the release date in "DD.MM.YYYY" format.
     * 
     * @return release date
     */
    public String getReleaseDate()
    {
        return "19.02.2004";
    }

    /**
     * Returns the author's tag, i.e. the tag of the company that authored the constraint.
     */
    public String getAuthorTag()
    {
        return "SOL";
    }

    public String getConstraintUID()
    {
        return "72";
    }

    /**
     * Read an object of this class from an ObjectInputStream.
     * 
     * @param ois
     *            ObjectInputStream where the serialized version has been written to.
     * @exception IOException
     *                I/O error has occured
     * @exception ClassNotFoundException
     *                The class found from the stream is not present
     */
    private void readObject(ObjectInputStream ois)
            throws java.lang.ClassNotFoundException, java.io.IOException
    {

        // read unaltered properties
        ObjectInputStream.GetField gf = ois.readFields();
        // Fields are looked up by their serialized names. Renaming selectedStories,
        // cpComponentType1, versionInStream or visualizationInfo stops existing streams from
        // restoring them.
        selectedStories = (Vector) gf.get("selectedStories", null);
        cpComponentType1 = (EnumerationParameter) gf.get("cpComponentType1", null);
        // Streams written without versionInStream yield 0 and are read as the old three-column row
        // layout.
        versionInStream = gf.get("versionInStream", 0);

        // older streams lack the component type column, prepend it to every row
        if (versionInStream < 1)
        {
            visualizationInfo = (Vector) gf.get("visualizationInfo", null);

            if (visualizationInfo != null)
            {
                Enumeration enu = visualizationInfo.elements();

                Vector newVisInfo = new Vector();

                while (enu.hasMoreElements())
                {
                    Vector row = (Vector) enu.nextElement();

                    // Old rows get the same first column that getToolsPanel writes, so every row
                    // ends up as type, category, flag, color. The row vectors are changed in
                    // place.
                    row.add(0, SEntity.getLocalizedClassName(SSpace.class));

                    newVisInfo.add(row);
                }

                visualizationInfo = newVisInfo;
            }

            // Marking the data as converted means it is written in the new layout if it is
            // serialized again.
            versionInStream = 1;
        }
        else
        {
            visualizationInfo = (Vector) gf.get("visualizationInfo", null);
        }

        // when an object is retrieved from a stream, we need to create UI components
        initUiComponents();
    }

    /**
     * If there is need for UI components, this method creates all such components.
     */
    private void initUiComponents()
    {
        sprenderer = new SpacePropertyComboBoxRenderer();
        cpComponentType1.setRenderer(sprenderer);
    }

    /**
     * Tools panel exists only if constraint results are available.
     * 
     * @return whether the constraint has a tools panel
     */
    public boolean hasToolsPanel()
    {
        // isEvaluationPossible dereferences the target model without a null test, so this guard
        // must come first.
        if (getTargetModel() == null)
        {
            return false;
        }

        // The single & evaluates both sides, so isEvaluationPossible runs even when unchecked. The
        // null test above keeps its model access valid.
        if (isChecked() & isEvaluationPossible())
        {
            return true;
        }
        else
        {
            return false;
        }
    }

    /**
     * Checks that the model has spaces and, depending on the selected property, space types or layers.
     * 
     * @return whether the evaluation is possible or not
     */
    public boolean isEvaluationPossible()
    {
        Model model = getTargetModel();

        // With no spaces there is nothing to visualize. The selected property then also requires
        // space types or layers in the model.
        int count = model.getComponentCount(getEntityClass(), true);

        if (count == 0)
        {
            return false;
        }

        if (cpComponentType1.getEnumValue().getSelectedItem().equals("Type"))
        {
            count = model.getComponentCount(SSpaceType.class, true);

            if (count == 0)
            {
                return false;
            }
        }

        if (cpComponentType1.getEnumValue().getSelectedItem().equals("Layer"))
        {
            count = model.getComponentCount(Layer.class, true);

            if (count == 0)
            {
                return false;
            }
        }

        return true;

    }

    public String getIrrelevantComment()
    {
        // This tells the two reasons apart: no spaces at all, or no values for the selected key.
        Model model = getTargetModel();

        int count = model.getComponentCount(SSpace.class, true);

        if (count == 0)
        {
            return irrelevantComment.getValue();
        }
        else
        {
            return irrelevantCommentNoKey.getValue();
        }
    }

    /**
     * Clone method for this constraint. Because we need to copy the visualization info vector, lets override the clone
     * method.
     */
    @Override
    public Object clone()
    {
        SpaceVisualizationConstraint visClone = (SpaceVisualizationConstraint) super.clone();

        // Copy visualization info. No matter what its content, just copy the old references.
        visClone.visualizationInfo = visualizationInfo;

        return visClone;
    }

    /**
     * Do any needed prechecking, clear old stuff etc.
     */
    public void preCheck()
    {
        resetChecked();
    }

    /**
     * Evaluate the model.
     * 
     * @param entity
     *            Entity to check
     */
    public void check(Entity entity)
    {
        resetChecked();

        // get the building story
        SEntity sto = ConstructionUtils.getStoreyObject((SEntity) entity);

        // create problem
        String[] args = null;

        String catName = "";
        SEntity item = (SEntity) entity;

        String selectedType = (String) cpComponentType1.getEnumValue().getSelectedItem();
        String typeNameLayer = "";

        if (selectedType.equals("Type"))
        {
            if (isItemTypeOk(item))
            {
                catName = ((SType) item.type.getValue()).code.getStringValue();
            }
            else
            {
                // All spaces failing isItemTypeOk share one category under this label. The
                // comparator recognizes the label by its localized text.
                catName = noType.getValue();
            }

            String catKey = catName;

            typeNameLayer = rpType.getValue();
        }
        else if (selectedType.equals("Name"))
        {
            if (isItemTypeOk(item))
            {
                catName = ((SSpace) item).name.getStringValue();
            }
            else
            {
                catName = noName.getValue();
            }
            String catKey = catName;

            typeNameLayer = rpName.getValue();
        }
        else if (selectedType.equals("Layer"))
        {
            if (isItemTypeOk(item))
            {
                GEntity gent = item.getGeometry();
                SortedSet oldLayer = gent.getRelated(Groups.class, false, Layer.class);
                // isItemTypeOk has already ensured that geometry exists and the layer set is not
                // empty. Only the first layer in set order is used when a space has several.
                Layer lay = (Layer) oldLayer.first();

                catName = lay.name.getStringValue();
            }
            else
            {
                catName = noLayer.getValue();
            }

            typeNameLayer = rpLayer.getValue();
        }

        String catKey = catName;

        // Problems are keyed by storey plus category value. The report treats each problem in a
        // category as one storey row and takes the storey from its first entity.
        String probKey = sto.toString() + catKey;
        // Placeholder order in the message is {0} storey, {1} property label, {2} value.
        args = new String[] { sto.getDisplayName(), typeNameLayer, catName };

        String issueComm = MessageFormat.format(issueCommentWithtype.getValue(), (Object[]) args);

        Problem prob = createProblem(probKey, IssueSeverity.NORMAL);
        String probName = sto.getDisplayName();

        prob.setName(probName);
        // now the entity is in problem, model knows it
        prob.addEntity(entity);
        prob.setGeneratedComment(issueComm);
        // just informing UI to show entity selected with some embellishments
        prob.assignDecisionState(entity, DecisionState.INFORMATION);

        // The category key and name are both the value text. Visualization rows and both
        // comparators depend on this name.
        ProblemCategory probCat = getCategory(catKey);
        probCat.addIssue(prob);
        probCat.setName(catName);
    }

    /**
     * Cleanup if required, for example for logging purposes.
     */
    public void postCheck()
    {
        // remember the selected property for constraints created later
        selectedItem = (String) cpComponentType1.getEnumValue().getSelectedItem();
    }

    // **************** INTERFACES AND METHODS USED BY UI AND ENGINE **************************

    // This interface is needed for storing the visualization information. Information is always ordered in this Vector
    // of Vectors. Same order will be used by the application when drawing the visualization. Order of the elements in
    // each Vector determines which information is relayed where:
    // 1st element: (String) Component type - used in visualization
    // 2nd element: (String) Category name - should match the category name set for problem in constraint code
    // 3rd element: (Boolean) Are the entities of this category visualized?
    // 4th element: (java.awt.Color) Color of the entities of this category in viz mode
    private Vector visualizationInfo = null;

    // Store selected building stories.
    private Vector selectedStories = null;

    // data version
    public int versionInStream = 1;



    /**
     * Returns the information needed for the visualization. NOTE: Do not change the order, it SHOULD be always the same
     * as it is used in visualization calls.
     */
    public Vector getVisualizationInfo()
    {
        // This returns the live vector, not a copy. Rows are type, category name, visible flag,
        // color.
        return visualizationInfo;
    }



    /**
     * Returns the tools panel, after updating the visualization info from the current categories.
     */
    public ConstraintToolsPanel getToolsPanel()
    {
        // Rows are rebuilt on every call in sorted order, which decides which palette color a new
        // category gets.
        Object[] keys = getCategories().toArray();
        Arrays.sort(keys, new ProblemCategoryComparator());

        Color[] colors = ConstraintUtils.getColorPalette(true);

        Vector newTypes = new Vector();

        int j = 0;
        for (int i = 0; i < keys.length; i++)
        {
            j = i;

            if (j > 49)
            {
                // The palette index wraps every 50 categories, so the palette must hold at least
                // 50 colors, or as many as there are categories if fewer. For example, i = 120
                // gives k = 2 and j = 20, so that category reuses the color of the 21st one.
                int k = (int) Math.floor(j / 50);
                j -= k * 50;
            }

            ProblemCategory probc = (ProblemCategory) keys[i];

            Vector row = new Vector();

            // NOTE: Do not change the order, it SHOULD be always the same as it is used in visualization calls.
            row.add(SEntity.getLocalizedClassName(SSpace.class));
            row.add(probc.getName());
            row.add(Boolean.TRUE);
            // add a color
            row.add(colors[j]);

            newTypes.add(row);
        }

        updateVisualizationVector(newTypes);

        // The panel is transient and created lazily, so it is rebuilt after deserialization.
        if (toolsPanel == null)
        {
            toolsPanel = new ConstructionTypeBasedVisualizationToolsPanel(this);
        }

        // We need to update now the table since the categories don't exist yet at init panel time.
        toolsPanel.updateTableUI();

        return toolsPanel;
    }

    // /!\ DO NOT MAKE THIS PRIVATE!!!
    /**
     * Sorts categories by name, categories without a type, name or layer last.
     */
    public class ProblemCategoryComparator
        implements Comparator
    {
        public int compare(Object o1, Object o2)
        {
            String name1 = ((ProblemCategory) o1).getName();
            String name2 = ((ProblemCategory) o2).getName();

            // moving No types to the end of the list
            if (name1.equals(noType.getValue()) || name1.equals(noName.getValue()) || name1.equals(noLayer.getValue()))
            {
                return 1;
            }
            else if (name2.equals(noType.getValue()) || name2.equals(noName.getValue())
                    || name2.equals(noLayer.getValue()))
            {
                return -1;
            }
            else
            {
                return (name1.compareTo(name2));
            }
        }
    }

    public boolean isEntityOk(SEntity ent, String currentType)
    {
        String selectedType = (String) cpComponentType1.getEnumValue().getSelectedItem();

        if (selectedType.equals("Type"))
        {
            // This compares the entity's value for the selected property with currentType, which
            // is a category name. In layer mode, a space without geometry or layers never matches.
            if (!isItemTypeOk(ent))
            {
                return noType.getValue().equals(currentType);
            }

            return ((SType) ent.type.getValue()).code.getStringValue().equals(currentType);
        }
        else if (selectedType.equals("Name"))
        {
            if (!isItemTypeOk(ent))
            {
                return noName.getValue().equals(currentType);
            }

            return ((SSpace) ent).name.getStringValue().equals(currentType);
        }
        else if (selectedType.equals("Layer"))
        {
            GEntity gent = ent.getGeometry();

            if (gent != null)
            {
                SortedSet oldLayer = gent.getRelated(Groups.class, false, Layer.class);

                if (oldLayer.size() > 0)
                {
                    Layer lay = (Layer) oldLayer.first();

                    return lay.name.getStringValue().equals(currentType);
                }
            }
        }

        return false;
    }

    public boolean isItemTypeOk(SEntity item)
    {
        String selectedType = (String) cpComponentType1.getEnumValue().getSelectedItem();

        if (selectedType.equals("Type"))
        {
            // A type counts only if it is an SType with a non-null code other than the listed
            // placeholder codes "Tyhjä", "unknown" and "Empty".
            if (item.type.getValue() != null && item.type.getValue() instanceof SType
                    && ((SType) item.type.getValue()).code.getStringValue() != null
                    && !((SType) item.type.getValue()).code.getStringValue().equals("Tyhjä")
                    && !((SType) item.type.getValue()).code.getStringValue().equals("unknown")
                    && !((SType) item.type.getValue()).code.getStringValue().equals("Empty"))
            {
                return true;
            }
            else
            {
                return false;
            }
        }
        else if (selectedType.equals("Name"))
        {
            // Name mode excludes the same placeholder strings as type mode.
            if (((SSpace) item).name != null && ((SSpace) item).name.getStringValue() != null
                    && !((SSpace) item).name.getStringValue().equals("Tyhjä")
                    && !((SSpace) item).name.getStringValue().equals("unknown")
                    && !((SSpace) item).name.getStringValue().equals("Empty"))
            {
                return true;
            }
            else
            {
                return false;
            }
        }
        else if (selectedType.equals("Layer"))
        {
            GEntity gent = item.getGeometry();

            if (gent != null)
            {
                SortedSet oldLayer = gent.getRelated(Groups.class, false, Layer.class);

                if (oldLayer.size() > 0)
                {
                    Layer lay = (Layer) oldLayer.first();

                    // In layer mode, only the first layer is tested, and only for a non-null name
                    // field.
                    if (lay.name != null)
                    {
                        return true;
                    }
                }
            }
        }

        return false;
    }

    public Vector getSelectedStories()
    {
        // On first use this is filled with every building storey of the target model. An empty
        // vector set through saveSelectedStories is kept as is and not refilled.
        if (selectedStories == null)
        {
            // add all buildingstories

            selectedStories = new Vector();

            Enumeration enu = getTargetModel().getEntities(SBuildingStorey.class);

            while (enu.hasMoreElements())
            {
                selectedStories.add(enu.nextElement());
            }
        }

        return selectedStories;
    }

    /*
     * Save selected building stories.
     */
    public void saveSelectedStories(Vector selStories)
    {
        selectedStories = selStories;
    }

    public String getFirstColumnName()
    {
        String selectedType = (String) cpComponentType1.getEnumValue().getSelectedItem();

        if (selectedType.equals("Type"))
        {
            return rpType.getValue();
        }
        else if (selectedType.equals("Name"))
        {
            return rpName.getValue();
        }
        else if (selectedType.equals("Layer"))
        {
            return rpLayer.getValue();
        }
        else
        {
            // Any other selection uses its own text as the column name.
            return new String((String) cpComponentType1.getEnumValue().getSelectedItem());
        }
    }

    /**
     * Update visualization info vector with new info.
     */
    private synchronized void updateVisualizationVector(Vector newTypes)
    {
        // The first call adopts the fresh rows unchanged. Later calls merge them so that user
        // edits survive.
        if (visualizationInfo == null)
        {
            visualizationInfo = newTypes;
            return;
        }
        else
        {
            // for each type, compare it to the new types, if the type is not found, it should be removed
            Vector typesToRemove = new Vector();

            for (int visIndex = 0; visIndex < visualizationInfo.size(); visIndex++)
            {
                // this vector contains type, category, visualized flag and color
                Vector vecToCheck = (Vector) visualizationInfo.get(visIndex);

                // result
                boolean isExist = false;

                for (int newIndex = 0; newIndex < newTypes.size(); newIndex++)
                {
                    Vector visVect = (Vector) newTypes.get(newIndex);

                    if (((String) visVect.get(1)).equals((String) vecToCheck.get(1)))
                    {
                        // hit, found and exist, also removes it from the newTypes vector, i.e same vector does not
                        // exist many times
                        isExist = true;
                        // newTypes is modified, and after this loop it holds only the categories
                        // that are new.
                        newTypes.remove(visVect);
                        break;
                    }
                }

                // if the type has not been found, it must be removed from visualization
                if (!isExist)
                {
                    typesToRemove.add(vecToCheck);
                }
            }

            visualizationInfo.removeAll(typesToRemove);
            // Surviving rows keep their earlier order and new categories are appended at the end,
            // so this vector is not re-sorted by name.
            visualizationInfo.addAll(newTypes);
            return;
        }
    }

    /**
     * Returns report parameters for the constraint. The report parameter contains TableParameter which has a table of
     * types per category.
     * 
     * @return report parameters (or null, iff not evaluated, evaluation not possible)
     */
    public ConstraintParameter[] getReportParameters()
    { /*
       * if there is no results, can't create the parameters
       */
        if (!isChecked())
        {
            return null;
        }

        /*
         * if there is no target model, can't create the parameters
         */
        if (getTargetModel() == null)
        {
            return null;
        }

        /*
         * if checking is not possible, can't create the parameters.
         */
        if (!isEvaluationPossible())
        {
            return null;
        }

        // number of spaces in the model for percentage calculation
        double sumOfComponentsInModel = ((SSpace[]) getTargetModel().findAll(SSpace.class)).length;

        // vector that has all the results
        Vector types = new Vector();

        // create a table containing category and storey information
        Object[] keys = getCategories().toArray();
        Arrays.sort(keys, new ProblemCategoryComparator());

        NumberFormat nform = NumberFormat.getPercentInstance();

        for (int i = 0; i < keys.length; i++)
        {
            ProblemCategory probc = (ProblemCategory) keys[i];
            Iterator probIte = probc.getProblems().iterator();

            String currentCatName = probc.getName();

            // entities in this category's all buildingstories
            double numOfEntitiesInCat = 0;

            // per category the vector
            Vector currentCatIssues = new Vector();

            // one row per problem
            while (probIte.hasNext())
            {
                // row in problem-resultcontainer
                Vector row = new Vector();

                Problem cuProb = (Problem) probIte.next();

                // count of entities in the current problem
                double numOfEntities = cuProb.getAllInvolvedEntities().size();
                numOfEntitiesInCat += numOfEntities;

                SortedSet sset = (SortedSet) cuProb.getAllInvolvedEntities();
                SEntity first = null;

                if (sset.iterator().hasNext())
                {
                    first = (SEntity) sset.iterator().next();
                }

                // the building storey of the problem, taken from its first entity
                SEntity buildSt = ConstructionUtils.getStoreyObject(first);

                // number of spaces in the building storey. Keep this as double so can divide later without casting
                double numOfSpacesInBs = buildSt.getRelated(SContains.class, true, SSpace.class).size();

                // Column 0 stays blank except on a category's first row.
                row.add(" "); // empty cell for the first column; the first row of the category gets the category name
                // The storey index is prefixed so that ProblemComparator orders rows by index. The
                // prefix is removed after sorting.
                row.add(buildSt.getIndex().getIntValue() + ";" + buildSt.getDisplayName());
                row.add(new Integer((int) numOfEntities));
                row.add(nform.format((numOfEntities / numOfSpacesInBs)));

                currentCatIssues.add(row);
            }

            // get the buildingstories to table format and sort them with indexes
            Object[] bsSort = currentCatIssues.toArray();

            // rows are sorted by storey and added only if the model has building storeys
            if ((getTargetModel().getComponentCount(SBuildingStorey.class, true) > 0))
            {
                // sort all building stories, add them to results
                Arrays.sort(bsSort, new ProblemComparator());

                for (int bi = 0; bi < bsSort.length; bi++)
                {
                    // get the building story name
                    String bsName = (String) ((Vector) bsSort[bi]).get(1);

                    // get only the actual name
                    bsName = bsName.substring(bsName.indexOf(";") + 1, bsName.length());

                    ((Vector) bsSort[bi]).set(1, bsName);

                    // merge the results
                    types.add(bsSort[bi]);
                }
            }

            // bsSort holds the same row vectors that were added to types, so naming the first row
            // here shows up in the table.
            if (bsSort.length > 0 && !((Vector) bsSort[0]).isEmpty())
            {
                // name the first column
                ((Vector) bsSort[0]).setElementAt(currentCatName, 0);
            }

            // make a sum-of-all-stories row
            Vector totalRow = new Vector();
            totalRow.add(" "); // empty cell for the first column
            totalRow.add(totalDesp.getValue());
            totalRow.add(new Integer((int) numOfEntitiesInCat));

            totalRow.add(nform.format((numOfEntitiesInCat / sumOfComponentsInModel)));

            types.add(totalRow);
        }

        // construct results
        Vector headers = new Vector();

        // Any selection other than Type or Name gets the Layer header.
        if (cpComponentType1.getEnumValue().getSelectedItem().equals("Type"))
        {
            headers.add(rpType.getValue());
        }
        else if (cpComponentType1.getEnumValue().getSelectedItem().equals("Name"))
        {
            headers.add(rpName.getValue());
        }
        else
        {
            headers.add(rpLayer.getValue());
        }

        headers.add(rpBStorey.getValue());
        headers.add(rpAmount.getValue());
        headers.add(rpPercentage.getValue());

        DefaultTableParameterModel mod = new DefaultTableParameterModel(types, headers);

        // handle column formats
        mod.setColumnClass(2, Integer.class);
        mod.setColumnClass(3, NumberFormat.class);

        TableParameter par = new TableParameter(" ", dispName, dispDesc, mod);

        ConstraintParameter[] conPar = new ConstraintParameter[1];
        conPar[0] = par;

        // all good
        return conPar;
    }

    // /!\ DO NOT MAKE THIS PRIVATE!!!
    public class ProblemComparator
        implements Comparator
    {
        public int compare(Object o1, Object o2)
        {
            // Element 1 holds the index-prefixed storey text at sort time; the index compares as a
            // number, so storey 2 comes before storey 10.
            String name1 = ((Vector) o1).get(1).toString();
            String name2 = ((Vector) o2).get(1).toString();
            int index1 = Integer.parseInt(name1.substring(0, name1.indexOf(';')));
            int index2 = Integer.parseInt(name2.substring(0, name2.indexOf(';')));

            return (index1 != index2 ? Integer.compare(index1, index2) : name1.compareTo(name2));
        }
    }

    public String getTypeColumnName()
    {
        return "TYPE";
    }
}
