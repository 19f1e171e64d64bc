/*
 * Checks each non-group building space whose window, curtain wall and light-admitting door opening
 * area, divided by the space's floor area, must fall between a minimum and maximum ratio, and
 * files issues for spaces without openings, ratios out of range, missing or oversized opening data
 * and unclassified spaces. The checking framework filters spaces through accept, calls preCheck
 * once to set the transient classificationUsed flag, then calls check per space. check sums
 * per-opening light areas from a property, a size lookup table or a frame-width default.
 * readObject rebuilds every parameter from serialized fields and migrates older table layouts.
 */
package com.renlerex.constraints.construction;

import com.renlerex.sae.greenox.ClassificationParameter;
import com.renlerex.sae.greenox.ConstraintParameter;
import com.renlerex.sae.greenox.DecisionState;
import com.renlerex.sae.greenox.DefaultTableParameterModel;
import com.renlerex.sae.greenox.LengthMeasureParameter;
import com.renlerex.sae.greenox.Problem;
import com.renlerex.sae.greenox.ProblemCategory;
import com.renlerex.sae.greenox.PropertyParameter;
import com.renlerex.sae.greenox.PropertyParameterSettingPanel;
import com.renlerex.sae.greenox.RatioParameter;
import com.renlerex.sae.greenox.RealParameter;
import com.renlerex.sae.greenox.RealParameterSettingPanel;
import com.renlerex.sae.greenox.TableParameter;
import com.renlerex.sae.greenox.TableParameterSettingPanel;
import com.renlerex.sae.redox.Entity;
import com.renlerex.sae.redox.EntityFilterInterface;
import com.renlerex.sae.redox.IssueSeverity;
import com.renlerex.sae.redox.Model;
import com.renlerex.sae.renlerex.SContainsReferenced;
import com.renlerex.sae.renlerex.SEntity;
import com.renlerex.sae.renlerex.construction.SCurtainWall;
import com.renlerex.sae.renlerex.construction.SDoor;
import com.renlerex.sae.renlerex.construction.SSpace;
import com.renlerex.sae.renlerex.construction.SWall;
import com.renlerex.sae.renlerex.construction.SWindow;
import com.renlerex.saf.plugins.checkingplugin.rule.DefaultRule;
import com.renlerex.saf.plugins.checkingplugin.rule.problems.ProblemFactory;
import com.renlerex.saf.plugins.classificationplugin.Classification;
import com.renlerex.saf.plugins.externaldataplugin.DataSourceSolution;
import com.renlerex.saf.plugins.filteringplugin.Operators;
import com.renlerex.saf.plugins.filteringplugin.PropertyReference;
import com.renlerex.saf.plugins.unitsettingplugin.AreaFormat;
import com.renlerex.saf.plugins.unitsettingplugin.AreaUnitType;
import com.renlerex.saf.plugins.unitsettingplugin.LengthFormat;
import com.renlerex.saf.plugins.unitsettingplugin.LengthUnitType;
import com.renlerex.saf.plugins.unitsettingplugin.PercentFormat;
import com.renlerex.saf.plugins.unitsettingplugin.UnitSettingPlugin;
import com.renlerex.saf.plugins.visualizationplugin.VisualizerInterface;
import com.renlerex.saf.plugins.visualizationplugin.tasks.ComponentVisualizationTask;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Set;
import java.util.Vector;

import javax.swing.table.TableCellEditor;

/**
 * RatioOfFloorWindowArea -constraint class
 *
 */

public final class RatioOfFloorWindowAreaConstraint extends DefaultRule implements EntityFilterInterface
{
    /** Serializable version UID. */
    static final long serialVersionUID = 3340943455375482506L;

    /**
     * Sorter keys handed to ProblemCategory.setSorterKey for each issue category; the ratio
     * categories set theirs only after their first issue is added.
     */
    private static final Double TOO_SMALL_RATIO_SORTER_KEY = new Double(30.0);
    private static final Double NO_LIGHT_OPENING_DATA_SORTER_KEY = new Double(50.0);
    private static final Double WRONG_DATA_SORTER_KEY = new Double(40.0);
    private static final Double TOO_LARGE_RATIO_SORTER_KEY = new Double(20.0);

    /**
     * Resource key prefixes; each issue method appends "Cat", "SubCat", "Name" or "Desc" to one of
     * these to look up its display texts via getString, and also uses the prefix to start its
     * problem key.
     */
    private static final String SPACE_WITHOUT_WINDOW = "SpaceWithoutWindow";
    private static final String TOO_SMALL_RATIO = "TooSmallRatio";
    private static final String TOO_LARGE_RATIO = "TooLargeRatio";
    private static final String NO_LIGHT_AREA_DEFINED = "NoLightAreaDefined";
    private static final String WRONG_LIGHT_AREA = "WrongLightArea";
    private static final String NON_CLASSIFIED_SPACE = "NonClassifiedSpace";

    /**
     * Set by preCheck and read by check, so preCheck must run before the spaces are checked; being
     * transient, it is not restored by deserialization and starts false until preCheck recomputes
     * it.
     */
    transient boolean classificationUsed = false;

    // Parameters
    private RealParameter cpMinRatio = new RealParameter(this, "minRatio");
    /**
     * Lower and upper bounds for lightArea / spaceArea, compared after the ratio has been rounded
     * to the percent format's displayed precision.
     */
    private RealParameter cpMaxRatio = new RealParameter(this, "maxRatio");

    /** Table column names. */
    private static final String[] SKIPPED_SPACES_COLUMNS =
    {
        "spaceClassi", "spaceType", "spaceName", "spaceNumber"
    };

    /**
     * Column order is classification name, width, height, area; readObject migrates stored tables
     * that held height before width into this order.
     */
    private static final String[] LIGHT_OPENING_AREA_COLUMNS =
    {
        "classificationName", "width", "height", "area"
    };

    /**
     * Rows describe spaces excluded from checking, matched by classification, type, name and
     * number in accept.
     */
    private TableParameter cpSkippedSpaces =
        new TableParameter(this, "skippedSpaces", SKIPPED_SPACES_COLUMNS);

    /**
     * Lookup table giving a fixed light opening area for openings of a given classification and
     * exact width and height.
     */
    private TableParameter cpLightOpeningAreaTable =
        new TableParameter(this, "lightOpeningArea", LIGHT_OPENING_AREA_COLUMNS);

    /**
     * Frame width subtracted along the perimeter of windows and curtain walls when no explicit
     * light opening area is known.
     */
    private LengthMeasureParameter cpDefaultFrameWidth =
        new LengthMeasureParameter(this, "defaultFrameWidth");

    /**
     * Optional property whose value is read as an area, a plain double or a percentage of the
     * opening's area, and is consulted before the lookup table.
     */
    private PropertyParameter cpCheckedPropertyLightOpeningArea =
        new PropertyParameter(this, "cpCheckedPropertyLightOpeningArea");

    /**
     * Classification used to match the first column of the skipped-spaces table and to report
     * unclassified spaces; it is optional, so a null classification is tolerated.
     */
    private ClassificationParameter rpClassification =
        new ClassificationParameter(this, "rpClassification");

    // Allows users to select which classification to use for the door/window height-width
    // -rows in the light opening area table
    private ClassificationParameter rpWindowDoorClassification =
        new ClassificationParameter(this, "rpWindowDoorClassification");

    // Rows structure for the light opening area table
    // * ClassificationName
    // * width
    // * height
    // * area

    /** Table column indices. */
    private static final int COL_SPACE_CLASSI = 0;
    /**
     * Indices into SKIPPED_SPACES_COLUMNS, passed to ConstraintUtils.getMatchingRow in accept.
     */
    private static final int COL_SPACE_TYPE = 1;
    private static final int COL_SPACE_NAME = 2;
    private static final int COL_SPACE_NUMBER = 3;

    /**
     * Indices into LIGHT_OPENING_AREA_COLUMNS used by the table lookup in getLightOpeningArea and
     * by initUiComponents.
     */
    private static final int COL_CLASSI = 0;
    private static final int COL_WIDTH = 1;
    private static final int COL_HEIGHT = 2;
    private static final int COL_AREA = 3;

    /**
     * Marks both classifications optional and ties the two tables to their external data-source
     * requirements; readObject repeats these settings because the constructor does not run for
     * deserialized instances.
     */
    public RatioOfFloorWindowAreaConstraint()
    {
        rpClassification.setOptional(true);
        rpWindowDoorClassification.setOptional(true);
        cpLightOpeningAreaTable.setDataSourceRequirement(DataSourceRequirements.LIGHT_OPENING_AREAS);
        cpSkippedSpaces.setDataSourceRequirement(DataSourceRequirements.IGNORED_SPACES);
    }

    protected Class<?> getCheckedClass()
    {
        return SSpace.class;
    }

    /**
     * Lets a space through only if it is not a space group and no skipped-spaces row matches it;
     * getMatchingRow returns -1 when no row matches, so any matching row excludes the space from
     * check.
     */
    @Override
    public boolean accept(Entity entity)
    {
        return !((SSpace) entity).isSpaceGroup()
            && ConstraintUtils.getMatchingRow(rpClassification.getClassification(), (SSpace) entity,
                cpSkippedSpaces.getTableModel(), COL_SPACE_CLASSI, COL_SPACE_TYPE, COL_SPACE_NAME,
                COL_SPACE_NUMBER, false) == -1;
    }

    /**
     * Returns itself so the framework filters checked spaces through accept.
     */
    public EntityFilterInterface getEntityFilter()
    {
        return this;
    }

    /**
     * Field initializers and the constructor are skipped on deserialization, so every parameter
     * field is assigned here from the stream or recreated with its default name. Fields read as
     * null are replaced with fresh parameters, and both tables have their data-source requirements
     * set again at the end.
     */
    private void readObject(ObjectInputStream ois) throws ClassNotFoundException, IOException
    {
        ObjectInputStream.GetField gf = ois.readFields();

        // Ratio was used as first control parameter. Now using 2 separate params
        // First control param.
        RatioParameter oldRatioParam = null;
        // Looked up through the stream class first because GetField.get rejects a name that is not
        // a field of the current class; when an old "ratio" parameter exists it is removed from
        // the UI and its value seeds cpMinRatio if no cpMinRatio was stored.
        if(gf.getObjectStreamClass().getField("ratio") != null)
        {
            oldRatioParam = (RatioParameter)gf.get("ratio", null);
            if(oldRatioParam != null)
            {
                // This will remove the parameter from the UI
                removeControlParameter(oldRatioParam);
            }
        }

        cpMinRatio = (RealParameter)gf.get("cpMinRatio", null);
        if(cpMinRatio == null)
        {
            cpMinRatio = new RealParameter(this, "minRatio");
            if(oldRatioParam != null)
            {
                cpMinRatio.setValue(oldRatioParam.getValue());
            }
        }

        cpCheckedPropertyLightOpeningArea =
            (PropertyParameter)gf.get("cpCheckedPropertyLightOpeningArea", null);
        if(cpCheckedPropertyLightOpeningArea == null)
        {
            cpCheckedPropertyLightOpeningArea =
                new PropertyParameter(this, "cpCheckedPropertyLightOpeningArea");
        }

        rpClassification = (ClassificationParameter)gf.get("rpClassification", null);
        if(rpClassification == null)
        {
            rpClassification = new ClassificationParameter(this, "rpClassification");
        }
        rpClassification.setOptional(true);

        rpWindowDoorClassification = (ClassificationParameter)gf.get("rpWindowDoorClassification", null);
        if(rpWindowDoorClassification == null)
        {
            rpWindowDoorClassification = new ClassificationParameter(this, "rpWindowDoorClassification");
        }
        rpWindowDoorClassification.setOptional(true);

        cpMaxRatio = (RealParameter)gf.get("cpMaxRatio", null);
        if(cpMaxRatio == null)
        {
            cpMaxRatio = new RealParameter(this, "maxRatio");
        }

        cpSkippedSpaces = (TableParameter)gf.get("cpSkippedSpaces", null);
        if(cpSkippedSpaces == null)
        {
            cpSkippedSpaces = new TableParameter(this, "skippedSpaces", SKIPPED_SPACES_COLUMNS);
        }
        else
        {
            // A stored skipped-spaces table with fewer than four columns is rebuilt into the
            // four-column layout: each row gets "*" as classification, old column 0 becomes the
            // type, and when the old table had more than one column, old columns 1 and 2 become
            // name and number.
            if(cpSkippedSpaces.getTableModel().getColumnCount() < 4)
            {
                // Update to new version
                ArrayList rows = new ArrayList();
                DefaultTableParameterModel tm = cpSkippedSpaces.getTableModel();
                for(int i = 0; i < cpSkippedSpaces.getTableModel().getRowCount(); i++)
                {
                    Vector row = new Vector();
                    row.add(0, "*");
                    row.add(1, tm.getValueAt(i, 0));
                    if(tm.getColumnCount() > 1)
                    {
                        row.add(2, tm.getValueAt(i, 1));
                        row.add(3, tm.getValueAt(i, 2));
                    }
                    rows.add(row);
                }
                // The old parameter is detached before a new one with the same name is created,
                // and the migrated rows are then appended to the new model.
                removeControlParameter(cpSkippedSpaces);
                cpSkippedSpaces = new TableParameter(this, "skippedSpaces", SKIPPED_SPACES_COLUMNS);
                DefaultTableParameterModel mod = cpSkippedSpaces.getTableModel();
                for(int i = 0; i < rows.size(); i++)
                {
                    mod.addRow((Vector)rows.get(i));
                }
            }
        }

        // cpDefaultFrameWidth is read only when the stream contains it; otherwise it stays null
        // and is created by the following null check.
        if(gf.getObjectStreamClass().getField("cpDefaultFrameWidth") != null)
        {
            cpDefaultFrameWidth = (LengthMeasureParameter)gf.get("cpDefaultFrameWidth", null);
        }
        if(cpDefaultFrameWidth == null)
        {
            cpDefaultFrameWidth = new LengthMeasureParameter(this, "defaultFrameWidth");
        }

        cpLightOpeningAreaTable = (TableParameter)gf.get("cpLightOpeningAreaTable", null);
        if(cpLightOpeningAreaTable == null)
        {
            cpLightOpeningAreaTable =
                new TableParameter(this, "lightOpeningArea", LIGHT_OPENING_AREA_COLUMNS);
        }
        else
        {
            // Null column IDs mean the table was stored before IDs existed; its data vector is
            // carried over unchanged into a new table with the current IDs.
            String[] columnIDs = cpLightOpeningAreaTable.getColumnIDs();
            if(columnIDs == null)
            {
                // The table existed before column id:s were introduced.
                @SuppressWarnings("unchecked")
                Vector<Vector<Object>> oldData = (Vector<Vector<Object>>)cpLightOpeningAreaTable.getTableModel().getDataVector();
                removeControlParameter(cpLightOpeningAreaTable);
                cpLightOpeningAreaTable =
                    new TableParameter(this, "lightOpeningArea", LIGHT_OPENING_AREA_COLUMNS);
                cpLightOpeningAreaTable.getTableModel().setDataVector(oldData);
            }
            else if(columnIDs.length == 4 && "height".equals(columnIDs[1]))
            {
                // The width and height columns are in an incorrect order. Swap them.
                @SuppressWarnings("unchecked")
                Vector<Vector<Object>> oldData = (Vector<Vector<Object>>)cpLightOpeningAreaTable.getTableModel().getDataVector();
                removeControlParameter(cpLightOpeningAreaTable);
                cpLightOpeningAreaTable =
                    new TableParameter(this, "lightOpeningArea", LIGHT_OPENING_AREA_COLUMNS);
                Vector<Vector<Object>> newData = new Vector<Vector<Object>>(oldData.size());
                for(int i = 0; i < oldData.size(); i++)
                {
                    Vector<Object> oldRow = oldData.get(i);
                    Vector<Object> newRow = new Vector<Object>(LIGHT_OPENING_AREA_COLUMNS.length);
                    newRow.add(oldRow.get(0));
                    newRow.add(oldRow.get(2));
                    newRow.add(oldRow.get(1));
                    newRow.add(oldRow.get(3));
                    newData.add(newRow);
                }
                cpLightOpeningAreaTable.getTableModel().setDataVector(newData);
            }
        }
        cpLightOpeningAreaTable.setDataSourceRequirement(DataSourceRequirements.LIGHT_OPENING_AREAS);
        cpSkippedSpaces.setDataSourceRequirement(DataSourceRequirements.IGNORED_SPACES);
    }

    /**
     * Builds the array from the current fields on every call, so parameters replaced in readObject
     * are the ones returned.
     */
    @Override
    public ConstraintParameter[] getControlParameters()
    {
        return new ConstraintParameter[]
        {
            rpClassification, cpMinRatio, cpMaxRatio, cpSkippedSpaces,
            cpDefaultFrameWidth, cpCheckedPropertyLightOpeningArea, rpWindowDoorClassification,
            cpLightOpeningAreaTable
        };
    }

    /**
     * Sets column classes so each table column gets a matching renderer and editor: the
     * light-opening table gets classification, length and area columns, with its classification
     * column edited through rpWindowDoorClassification. The skipped-spaces table gets a custom
     * panel and per-column editors keyed by the marker classes below.
     */
    protected void initUiComponents()
    {

        // Both ratio parameters are edited in percent format, so a stored value of 0.1 displays as
        // ten percent.
        PercentFormat percentFormat = UnitSettingPlugin.getInstance().getPercentFormat();
        RealParameterSettingPanel panel1 = new RealParameterSettingPanel(cpMinRatio, percentFormat);
        RealParameterSettingPanel panel2 = new RealParameterSettingPanel(cpMaxRatio, percentFormat);
        PropertyParameterSettingPanel lightOpeningPanel =
            (PropertyParameterSettingPanel)cpCheckedPropertyLightOpeningArea.getSettingParameterPanel();
        lightOpeningPanel.setQuantityTypes(new Class[]{AreaFormat.class});

        cpMinRatio.setSettingParameterPanel(panel1);
        cpMaxRatio.setSettingParameterPanel(panel2);

        cpLightOpeningAreaTable.getTableModel().setColumnClass(0, Classification.class);
        cpLightOpeningAreaTable.getTableModel().setColumnClass(COL_HEIGHT, LengthFormat.class);
        cpLightOpeningAreaTable.getTableModel().setColumnClass(COL_WIDTH, LengthFormat.class);
        cpLightOpeningAreaTable.getTableModel().setColumnClass(COL_AREA, AreaFormat.class);
        cpLightOpeningAreaTable.getTable().setDefaultEditor(
            Classification.class,
            rpWindowDoorClassification.getClassificationTableCellEditor());

        DefaultTableParameterModel model;

        model = cpSkippedSpaces.getTableModel();
        model.setColumnClass(0, Classification.class);
        model.setColumnClass(1, TypeString.class);
        model.setColumnClass(2, NameString.class);
        model.setColumnClass(3, NumberString.class);
        TableCellEditor editor1 = rpClassification.getClassificationTableCellEditor();

        cpSkippedSpaces.setSettingParameterPanel(new ClassificationNameTableParameterSettingPanel(
            cpSkippedSpaces,
            rpClassification));

        cpSkippedSpaces.getTable().setDefaultEditor(TypeString.class,
            ConstraintUtils.getSpaceTypeCellEditor());
        cpSkippedSpaces.getTable().setDefaultEditor(NameString.class,
            ConstraintUtils.getSpaceNameCellEditor());
        cpSkippedSpaces.getTable().setDefaultEditor(NumberString.class,
            ConstraintUtils.getSpaceNumberCellEditor());
        cpSkippedSpaces.getTable().setDefaultEditor(Classification.class, editor1);
    }

    /**
     * Empty marker classes used only as column classes so setDefaultEditor can assign distinct
     * editors to the type, name and number columns.
     */
    private class TypeString
    {}

    private class NameString
    {}

    private class NumberString
    {}

    /**
     * Custom panel for Skipped Spaces table (Overrides the default 'add row' button
     * on the table panel.)
     */
    private final class ClassificationNameTableParameterSettingPanel extends
        TableParameterSettingPanel
    {
        /**
         * Classification whose first listed name prefills the first cell of new skipped-space
         * rows.
         */
        private final ClassificationParameter classificationParameter;

        private ClassificationNameTableParameterSettingPanel(TableParameter parameter,
            ClassificationParameter classificationParameter)
        {
            super(parameter);
            this.classificationParameter = classificationParameter;
        }

        /**
         * Creates a one-cell row holding the first name from the chosen classification, or "*"
         * when no classification is chosen or it lists none, inserts it before the selected row or
         * appends it when nothing is selected, then reports the parameter change.
         */
        @Override
        public void addRow()
        {
            String value = "*";
            Classification classification = classificationParameter.getClassification();
            if(classification != null)
            {
                String[] all = classification.getAllClassifications();
                if(all.length > 0)
                    value = all[0];
            }
            DefaultTableParameterModel dp = cpSkippedSpaces.getTableModel();
            Vector<Object> newRow = new Vector(1);
            newRow.add(value);
            int selectedRow = getTable().getSelectedRow();
            if(selectedRow != -1)
                dp.insertRow(selectedRow, newRow);
            else
                dp.addRow(newRow);
            notifyParameterChange();
        }
    }

    /**
     * Sets classificationUsed when any skipped-spaces row has a classification cell that is not
     * null, blank or "*"; if so and no classification is chosen, one missing-classification
     * problem is created here rather than once per space.
     */
    @Override
    public void preCheck()
    {
        classificationUsed = false;
        DefaultTableParameterModel tm = cpSkippedSpaces.getTableModel();
        for(int i = 0; i < tm.getRowCount(); i++)
        {
            String value = (String)tm.getValueAt(i, COL_SPACE_CLASSI);
            if(value != null && !value.trim().equals("") && !value.trim().equals("*"))
            {
                classificationUsed = true;
                break;
            }
        }
        if(classificationUsed && rpClassification.getClassification() == null)
        {
            ProblemFactory.createMissingClassificationProblem(this, rpClassification);
        }
    }

    /**
     * Reports an unclassified space when the skip table uses classifications and a classification
     * is chosen, then gathers windows, curtain walls and doors that yield a positive light opening
     * area. A space with none of these gets a no-window issue and skips the ratio test; otherwise
     * the summed light area over the floor area is rounded and compared with both bounds.
     */
    public void check(Entity entity)
    {
        SSpace space = (SSpace)entity;

        if(classificationUsed)
        {
            Classification classification = rpClassification.getClassification();
            // A null classification counts as OK here because preCheck has already reported it
            // once for the whole check.
            if(classification == null || classification.getClassification(space) != null)
            {
                // OK
            }
            else
            {
                createNonClassifiedIssue(space);
            }
        }

        // Doors count as openings only when getLightElements finds a positive property or table
        // area for them; other doors add nothing and do not prevent the no-window issue.
        SWindow[] wins = ConstraintUtils.getConnectedWindows(space);
        SDoor[] doors = ConstraintUtils.getConnectedDoors(space);
        Collection curtainWalls =
            space.getRelated(SContainsReferenced.class, true, SCurtainWall.class);
        Vector allDoorsAndWindows = new Vector();
        allDoorsAndWindows.addAll(Arrays.asList(wins));
        allDoorsAndWindows.addAll(curtainWalls);
        HashMap lightdoors = getLightElements(doors);
        allDoorsAndWindows.addAll(lightdoors.keySet());
        if(wins.length == 0 && lightdoors.isEmpty() && curtainWalls.isEmpty())
        {
            createNoWindowIssue(space);
            return;
        }

        // Per-opening issues for missing light data are raised only when the lookup table has
        // rows; with an empty table the default frame-based area is used silently.
        boolean hasLightRows = cpLightOpeningAreaTable.getTableModel().getRowCount() > 0;

        double lightArea = getLightOpeningArea(allDoorsAndWindows, hasLightRows);
        double spaceArea = space.area.getDoubleValue();
        double calcratio = lightArea / spaceArea;

        // The ratio is formatted and parsed back so comparisons use the shown value; with a
        // whole-percent format, 0.0996 becomes 0.10 and passes a 10 % minimum instead of failing
        // it while displaying as 10 %. If parsing throws, the trace is printed and the unrounded
        // ratio is kept.
        PercentFormat form = UnitSettingPlugin.getInstance().getPercentFormat();
        // Round to the correct % precision, to get "too small ratio" -error when displayed % ratio
        // is unfairly small
        try
        {
            calcratio = form.parse(form.format(calcratio)).doubleValue();
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }

        if(calcratio < cpMinRatio.getDoubleValue())
            createTooSmallRatioIssue(space, calcratio, allDoorsAndWindows);

        if(calcratio > cpMaxRatio.getDoubleValue())
            createTooBigRatioIssue(space, calcratio, allDoorsAndWindows);
    }

    /**
     * @param aSpace the space
     * @return space's name or type, as the case may be.
     */
    private String getSpaceCatName(SSpace aSpace)
    {
        // Uses the space's name, falling back to its type when the name is null or blank; the
        // result groups subcategories and problem keys.
        String name = aSpace.name.getStringValue();
        if(name == null || name.trim().equals(""))
            name = aSpace.getType(true);
        return name;
    }

    ////////////////// NO WINDOW ISSUE ///////////////////////////////////////////////////////

    private void createNoWindowIssue(SSpace aSpace)
    {
        // The problem key is the category prefix plus the space's name or type, so spaces sharing
        // a name produce the same key.
        String catKey = SPACE_WITHOUT_WINDOW;
        Object[] args = { getSpaceCatName(aSpace) };

        ProblemCategory category = getCategory(catKey);
        category.setName(getString(catKey + "Cat"));

        String problemKey = catKey + args[0];
        Problem problem = createProblem(problemKey, IssueSeverity.NORMAL);
        problem.setName(getString(catKey + "Name", args));
        problem.setGeneratedComment(getString(catKey + "Desc", args));
        problem.addEntity(aSpace);
        category.addIssue(problem);
    }

    /**
     * Sums a light area per opening: a property or table value if found, otherwise the default
     * frame-based area. A found value larger than the opening's rounded whole area raises a
     * wrong-data issue and is replaced by the default, so one opening can at most add its default
     * area after a bad value.
     */
    private double getLightOpeningArea(Vector allWindowsAndDoors, boolean createWindowinConsistencyIssues)
    {
        double area = 0.0;
        Enumeration enu = allWindowsAndDoors.elements();
        while(enu.hasMoreElements())
        {
            SEntity ent = (SEntity)enu.nextElement();

            double usedArea = getLightOpeningArea(ent);
            // A -1 result means neither the property nor the table supplied a value; the no-data
            // issue is only created when the caller says the table has rows.
            if((usedArea == -1.0) && createWindowinConsistencyIssues)
            {
                createNoLightOpeningIssue(ent);
                usedArea = getDefaultLightOpeningArea(ent);
            }
            if(usedArea > getWholeArea(ent))
            {
                createTooBigLightOpeningArea(ent);
                usedArea = getDefaultLightOpeningArea(ent);
            }
            // Catches the -1 case when issues are disabled, so the sentinel is never added to the
            // sum.
            if(usedArea == -1.0)
            {
                usedArea = getDefaultLightOpeningArea(ent);
            }
            area = area + usedArea;
        }
        return area;
    }

    /**
     * Returns the nominal area of a door, window or curtain wall rounded by the square-metre unit
     * type, and 0 for any other entity.
     */
    private double getWholeArea(SEntity ent)
    {
        double area = 0.0;
        if(ent instanceof SDoor)
        {
            area = ((SDoor)ent).area.getDoubleValue();
        }
        else if(ent instanceof SWindow)
        {
            area = ((SWindow)ent).area.getDoubleValue();
        }
        else if(ent instanceof SCurtainWall)
        {
            area = ((SCurtainWall)ent).area.getDoubleValue();
        }
        return AreaUnitType.SQUARE_METER.getRoundedInternalValue(area);
    }

    /**
     * This will calculate Window's default light opening area in square meters
     * @param ent Window, curtain wall or door
     * @return double
     */
    private double getDefaultLightOpeningArea(SEntity ent)
    {
        // Doors get 0, so a door contributes only through an explicit property or table value. For
        // windows the perimeter is 2 × (height + width), for curtain walls 2 × (height + length);
        // perimeter times frame width is converted from square millimetres and subtracted. With
        // sides 1000 and 1200 and a frame width of 50, the perimeter is 4400 and the frame area
        // 220000 square millimetres, that is 0.22 square metres.
        double area = 0.0;
        double perimeter = 0.0;

        if(ent instanceof SDoor)
        {
            return 0;
        }
        else if(ent instanceof SWindow)
        {
            SWindow window = (SWindow)ent;
            perimeter = 2 * (window.height.getDoubleValue() + window.width.getDoubleValue());
            area = window.area.getDoubleValue();
        }
        else if(ent instanceof SCurtainWall)
        {
            SCurtainWall curtainWall = (SCurtainWall)ent;
            perimeter = 2 * (curtainWall.height.getDoubleValue() + curtainWall.length.getDoubleValue());
            area = curtainWall.area.getDoubleValue();
        }

        // A zero perimeter leaves the nominal area untouched.
        if(perimeter > 0)
        {
            double frameArea = perimeter * cpDefaultFrameWidth.getDoubleValue();
            area -= AreaUnitType.SQUARE_MILLIMETER.getInternalValue(frameArea);
        }
        return AreaUnitType.SQUARE_METER.getRoundedInternalValue(area);
    }

    /**
     * Rounded to millimetre precision so it can be compared exactly with the equally rounded table
     * heights.
     */
    private double getOpeningRoundedHeight(SEntity ent)
    {
        double height = 0;
        if(ent instanceof SDoor)
            height = ((SDoor)ent).height.getDoubleValue();
        else if(ent instanceof SWindow)
            height = ((SWindow)ent).height.getDoubleValue();
        else if(ent instanceof SCurtainWall)
            height = ((SCurtainWall)ent).height.getDoubleValue();
        return LengthUnitType.MILLIMETER.getRoundedInternalValue(height);
    }

    /**
     * Curtain walls use their length as width, as in the default area calculation.
     */
    private double getOpeningRoundedWidth(SEntity ent)
    {
        double width = 0;
        if(ent instanceof SDoor)
            width = ((SDoor)ent).width.getDoubleValue();
        else if(ent instanceof SWindow)
            width = ((SWindow)ent).width.getDoubleValue();
        else if(ent instanceof SCurtainWall)
            width = ((SCurtainWall)ent).length.getDoubleValue();
        return LengthUnitType.MILLIMETER.getRoundedInternalValue(width);
    }

    /**
     * Searches for matching properties and table rows; returns -1 if none are found.
     * @param ent Window, curtain wall or door.
     * @return Light opening area.
     */
    double getLightOpeningArea(SEntity ent)
    {
        // The property is tried first: an AreaFormat or Double value is returned as the area
        // directly, and a PercentFormat value multiplies the opening's area, so 0.8 on a 2.0 area
        // gives 1.6. Non-Double values and other quantity types fall through to the table lookup.
        PropertyReference lightOpeningAreaPR =
            cpCheckedPropertyLightOpeningArea.getPropertyReference();
        Class<?> quantityType =
            lightOpeningAreaPR != null ? lightOpeningAreaPR.getQuantityType() : null;
        if(lightOpeningAreaPR != null)
        {
            Object propertyParamValue = lightOpeningAreaPR.getValue(ent);
            if(propertyParamValue != null && propertyParamValue instanceof Double)
            {

                if(quantityType == AreaFormat.class || quantityType == Double.class)
                { return (Double)propertyParamValue; }
                else if(quantityType == PercentFormat.class)
                {
                    double area = 0.0;

                    if(ent instanceof SWindow)
                    {
                        area = ((SWindow)ent).area.getDoubleValue();
                    }
                    else if(ent instanceof SDoor)
                    {
                        area = ((SDoor)ent).area.getDoubleValue();
                    }
                    else if(ent instanceof SCurtainWall)
                    {
                        area = ((SCurtainWall)ent).area.getDoubleValue();
                    }

                    return area * (Double)propertyParamValue;
                }
            }
        }

        // Openings are matched by their classification when a window/door classification is
        // chosen, otherwise by their type; only rows whose classification cell matches and whose
        // width and height, both rounded to millimetres, equal the opening's exactly are used, and
        // the first such row's area is returned.
        DefaultTableParameterModel tm = cpLightOpeningAreaTable.getTableModel();
        Classification classification = rpWindowDoorClassification.getClassification();
        String classi =
            classification != null ? classification.getClassification(ent) : ent.getType(true);
        double width = getOpeningRoundedWidth(ent);
        double height = getOpeningRoundedHeight(ent);
        for(int row = 0; row < tm.getRowCount(); row++)
        {
            Object value = tm.getValueAt(row, COL_CLASSI);
            if(value != null && Operators.MATCHES.accept(classi, value))
            {
                double tableWidth = (Double)tm.getValueAt(row, COL_WIDTH);
                double tableHeight = (Double)tm.getValueAt(row, COL_HEIGHT);
                tableWidth = LengthUnitType.MILLIMETER.getRoundedInternalValue(tableWidth);
                tableHeight = LengthUnitType.MILLIMETER.getRoundedInternalValue(tableHeight);
                if(tableWidth == width && tableHeight == height)
                {
                    return (Double)tm.getValueAt(row, COL_AREA);
                }
            }
        }
        // Sentinel meaning no property value and no matching table row; callers then fall back to
        // the default area.
        return -1.0;
    }

    /**
     * Maps each element with a positive property or table light area to that area; elements
     * returning the -1 sentinel or 0 are left out, and a null or empty array yields an empty map.
     */
    private HashMap<SEntity, Double> getLightElements(SEntity[] elems)
    {
        HashMap<SEntity, Double> lightElems = new HashMap<SEntity, Double>();
        if(elems != null && elems.length > 0)
        {
            for(int i = 0; i < elems.length; i++)
            {
                double lightOpeningArea = getLightOpeningArea(elems[i]);
                if(lightOpeningArea > 0.0)
                {
                    lightElems.put(elems[i], lightOpeningArea);
                }
            }
        }
        return lightElems;
    }

    ////////////////// NO OPENING DATA ISSUE /////////////////////////////////////////////////
    private void createNoLightOpeningIssue(SEntity ent)
    {
        // The problem key joins type, formatted width and formatted height, so openings of the
        // same type and size share one key.
        String myType = ent.getType(true);
        LengthFormat lForm = UnitSettingPlugin.getInstance().getLengthFormat();
        Object[] args =
        { myType, lForm.format(getOpeningRoundedWidth(ent)),
            lForm.format(getOpeningRoundedHeight(ent)),
            lForm.format(cpDefaultFrameWidth.getDoubleValue()) };

        String catKey = NO_LIGHT_AREA_DEFINED;
        ProblemCategory category = getCategory(catKey);
        category.setName(getString(catKey + "Cat"));

        String problemKey = catKey + args[0] + args[1] + args[2];
        // Missing data is a minor issue, while a light area exceeding the opening's area is
        // reported as major.
        Problem problem = createProblem(problemKey, IssueSeverity.MINOR);
        problem.setName(getString(catKey + "Name", args));
        problem.setGeneratedComment(getString(catKey + "Desc", args));
        problem.addEntity(ent);
        category.setSorterKey(NO_LIGHT_OPENING_DATA_SORTER_KEY);
        category.addIssue(problem);
    }

    private void createTooBigLightOpeningArea(SEntity ent)
    {
        String myType = ent.getType(true);
        Object[] args =
        { myType };

        String catKey = WRONG_LIGHT_AREA;
        ProblemCategory category = getCategory(catKey);
        category.setName(getString(catKey + "Cat"));

        String problemKey = catKey + args[0];
        Problem problem = createProblem(problemKey, IssueSeverity.MAJOR);
        problem.setName(getString(catKey + "Name", args));
        problem.setGeneratedComment(getString(catKey + "Desc", args));
        problem.addEntity(ent);
        category.setSorterKey(WRONG_DATA_SORTER_KEY);
        category.addIssue(problem);
    }

    /**
     * Files the space under a subcategory named by its name or type inside the too-small category,
     * keyed per space. The problem's sorter key is the negated ratio, and every counted opening is
     * attached as an information entity so visualize can show it.
     */
    private void createTooSmallRatioIssue(SSpace space, double calcratio, Vector windows)
    {
        PercentFormat form = UnitSettingPlugin.getInstance().getPercentFormat();
        Object[] args =
        { space.getDisplayName(), form.format(calcratio), form.format(cpMinRatio.getDoubleValue()),
            getSpaceCatName(space) };
        String catKey = TOO_SMALL_RATIO;
        ProblemCategory category = getCategory(catKey);
        category.setName(getString(catKey + "Cat"));

        String subCatKey = catKey + getSpaceCatName(space);
        ProblemCategory subCat = getSubCategory(subCatKey, category);
        subCat.setName(getString(catKey + "SubCat", args));

        String problemKey = subCatKey + space.toString();
        Problem problem = createProblem(problemKey, IssueSeverity.MAJOR);
        problem.setSorterKey(new Double(-calcratio));
        problem.setName(getString(catKey + "Name", args));
        problem.setGeneratedComment(getString(catKey + "Desc", args));
        problem.addEntity(space);
        Iterator ite = windows.iterator();
        while(ite.hasNext())
        {
            problem.assignDecisionState((SEntity)ite.next(), DecisionState.INFORMATION);
        }
        subCat.addIssue(problem);

        category.setSorterKey(TOO_SMALL_RATIO_SORTER_KEY);
    }

    /**
     * Mirrors createTooSmallRatioIssue for the upper bound, but with normal rather than major
     * severity.
     */
    private void createTooBigRatioIssue(SSpace space, double calcratio, Vector windows)
    {
        PercentFormat form = UnitSettingPlugin.getInstance().getPercentFormat();
        Object[] args =
        { space.getDisplayName(), form.format(calcratio), form.format(cpMaxRatio.getDoubleValue()),
            getSpaceCatName(space) };
        String catKey = TOO_LARGE_RATIO;
        ProblemCategory category = getCategory(catKey);
        category.setName(getString(catKey + "Cat"));

        String subCatKey = catKey + getSpaceCatName(space);
        ProblemCategory subCat = getSubCategory(subCatKey, category);
        subCat.setName(getString(catKey + "SubCat", args));

        String problemKey = subCatKey + space.toString();
        Problem problem = createProblem(problemKey, IssueSeverity.NORMAL);
        problem.setSorterKey(new Double(-calcratio));
        problem.setName(getString(catKey + "Name", args));
        problem.setGeneratedComment(getString(catKey + "Desc", args));
        problem.addEntity(space);
        Iterator ite = windows.iterator();
        while(ite.hasNext())
        {
            problem.assignDecisionState((SEntity)ite.next(), DecisionState.INFORMATION);
        }
        subCat.addIssue(problem);

        category.setSorterKey(TOO_LARGE_RATIO_SORTER_KEY);
    }

    /**
     * All unclassified spaces share one subcategory; problems are keyed by the space's name or
     * type, so same-named spaces share a key.
     */
    private void createNonClassifiedIssue(SSpace space)
    {

        Object[] args =
        { getSpaceCatName(space) };
        String catKey = NON_CLASSIFIED_SPACE;
        ProblemCategory category = getCategory(catKey);
        category.setName(getString(catKey + "Cat"));

        String subCatKey = catKey + "non classified spaces";
        ProblemCategory subCat = getSubCategory(subCatKey, category);
        subCat.setName(getString(catKey + "SubCat"));

        String problemKey = subCatKey + args[0];
        Problem problem = createProblem(problemKey, IssueSeverity.MINOR);
        problem.setName(getString(catKey + "Name", args));
        problem.setGeneratedComment(getString(catKey + "Desc", args));
        problem.addEntity(space);
        subCat.addIssue(problem);
    }

    /**
     * Evaluation needs at least one space, one wall and one window in the target model; these
     * checks follow the same order as getIrrelevantComment.
     */
    public boolean isEvaluationPossible()
    {
        Model model = getTargetModel();
        int number = model.getComponentCount(SSpace.class, true);
        if(number == 0)
            return false;
        number = model.getComponentCount(SWall.class, true);
        if(number == 0)
            return false;
        number = model.getComponentCount(SWindow.class, true);
        if(number == 0)
            return false;
        return true;
    }

    /**
     * Also shows the entities attached to the problem for information.
     */
    @Override
    @SuppressWarnings("unchecked")
    public void visualize(Problem problem, VisualizerInterface visualizer)
    {
        super.visualize(problem, visualizer);
        // Adds the openings assigned as information entities in the ratio issues to what
        // super.visualize shows.
        Set info = problem.getForInformationEntities();
        visualizer.visualize(new ComponentVisualizationTask(info));
    }

    /**
     * Returns the common irrelevance comment for the first missing class in the order space, wall,
     * window, or an empty string when all are present.
     */
    public String getIrrelevantComment()
    {
        /**
         * First check if there are spaces in this model. If not, notify user that this constraint is
         * irrelevant to model
         */
        Model model = getTargetModel();
        int number = model.getComponentCount(SSpace.class, true);
        if(number == 0)
        {
            Class[] classes = new Class[] { SSpace.class };
            return ConstraintUtils.getCommonIrrelevantComment(classes);
        }

        number = model.getComponentCount(SWall.class, true);
        if(number == 0)
        {
            Class[] classes = new Class[] { SWall.class };
            return ConstraintUtils.getCommonIrrelevantComment(classes);
        }

        number = model.getComponentCount(SWindow.class, true);
        if(number == 0)
        {
            Class[] classes = new Class[] { SWindow.class };
            return ConstraintUtils.getCommonIrrelevantComment(classes);
        }

        // In case the model has the necessary elements the method simply returns an empty string.
        return "";
    }

    // Import
    // /////////////////////////////////////////////////////////////////////////////////////////
    public void convertDataSourceSolution(DataSourceSolution solution, TableParameter parameter)
    {
        // The target table is emptied before copying, so imported data replaces rather than
        // extends the existing rows.
        DefaultTableParameterModel sourceModel = solution.getTableModel();

        DefaultTableParameterModel targetModel = parameter.getTableModel();
        targetModel.setRowCount(0);

        if(parameter.equals(cpLightOpeningAreaTable))
        {
            for(int i = 0; i < sourceModel.getRowCount(); i++)
            {
                // Light-opening rows are copied only when their first cell is a non-blank
                // classification; the first cell must then be a String, otherwise the cast fails.
                if(sourceModel.getValueAt(i, 0) != null
                    && !((String)sourceModel.getValueAt(i, 0)).trim().equals(""))
                {
                    Vector newRow = new Vector();
                    newRow.add(0, sourceModel.getValueAt(i, 0));
                    newRow.add(1, sourceModel.getValueAt(i, 1));
                    newRow.add(2, sourceModel.getValueAt(i, 2));
                    newRow.add(3, sourceModel.getValueAt(i, 3));
                    targetModel.addRow(newRow);
                }
            }
        }
        else if(parameter.equals(cpSkippedSpaces))
        {
            targetModel.setRowCount(0);
            for(int i = 0; i < sourceModel.getRowCount(); i++)
            {
                String spaceClassi = (String)sourceModel.getValueAt(i, 0);
                String spaceType = (String)sourceModel.getValueAt(i, 1);
                String spaceName = (String)sourceModel.getValueAt(i, 2);
                String spaceNumber = (String)sourceModel.getValueAt(i, 3);
                // A skipped-space row is kept when at least one of its four cells is non-blank, so
                // fully empty import rows are dropped.
                if((spaceClassi != null && !spaceClassi.trim().equals(""))
                    || (spaceType != null && !spaceType.trim().equals(""))
                    || (spaceName != null && !spaceName.trim().equals(""))
                    || (spaceNumber != null && !spaceNumber.trim().equals("")))
                {
                    Vector row = new Vector();
                    row.add(0, spaceClassi);
                    row.add(1, spaceType);
                    row.add(2, spaceName);
                    row.add(3, spaceNumber);
                    targetModel.addRow(row);
                }
            }
        }
    }
}
