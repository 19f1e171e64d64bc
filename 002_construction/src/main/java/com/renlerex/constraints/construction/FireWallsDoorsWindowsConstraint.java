/*
 * A checking rule, run per building storey, compares walls that are fire walls, and the doors and
 * windows filling their openings, against a user-editable table of fire-resisting wall, door and
 * window types. preCheck sets hasFireCompartments, which accept reads, so storeys are checked only
 * when the model has fire compartments and the storey contains walls. check then walks each wall
 * of the storey. On fire walls, unlisted wall or fill types and unfilled openings raise major
 * issues. When checkOthers is on, listed types found on other walls raise minor issues.
 * collectComponentsFromModelWithFilter gathers the same walls, fills and openings, and visualize
 * draws the host walls of involved doors and windows transparent.
 */
package com.renlerex.constraints.construction;

import com.renlerex.sae.greenox.BooleanParameter;
import com.renlerex.sae.greenox.DecisionState;
import com.renlerex.sae.greenox.DefaultTableParameterModel;
import com.renlerex.sae.greenox.Problem;
import com.renlerex.sae.greenox.ProblemCategory;
import com.renlerex.sae.greenox.TableParameter;
import com.renlerex.sae.greenox.TableParameterSettingPanel;
import com.renlerex.sae.redox.Entity;
import com.renlerex.sae.redox.EntityFilterInterface;
import com.renlerex.sae.redox.IssueSeverity;
import com.renlerex.sae.redox.Item;
import com.renlerex.sae.renlerex.SContains;
import com.renlerex.sae.renlerex.SEntity;
import com.renlerex.sae.renlerex.SFills;
import com.renlerex.sae.renlerex.SVoids;
import com.renlerex.sae.renlerex.construction.SBuilding;
import com.renlerex.sae.renlerex.construction.SBuildingStorey;
import com.renlerex.sae.renlerex.construction.SDoor;
import com.renlerex.sae.renlerex.construction.SDoorType;
import com.renlerex.sae.renlerex.construction.SFireCompartment;
import com.renlerex.sae.renlerex.construction.SOpening;
import com.renlerex.sae.renlerex.construction.SWall;
import com.renlerex.sae.renlerex.construction.SWallType;
import com.renlerex.sae.renlerex.construction.SWindow;
import com.renlerex.sae.renlerex.construction.SWindowType;
import com.renlerex.sae.renlerex.construction.util.ConstructionUtils;
import com.renlerex.sae.ui.AbstractComboBoxPanelModel;
import com.renlerex.sae.ui.ComboBoxPanelCellEditor;
import com.renlerex.saf.core.PluginTask;
import com.renlerex.saf.plugins.checkingplugin.rule.DefaultRule;
import com.renlerex.saf.plugins.compartmentationplugin.CompartmentationPluginTask;
import com.renlerex.saf.plugins.externaldataplugin.DataSourceSolution;
import com.renlerex.saf.plugins.visualizationplugin.VisualizerInterface;
import com.renlerex.saf.plugins.visualizationplugin.tasks.TransparentVisualizationTask;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.util.Collection;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;
import java.util.SortedSet;
import java.util.Vector;

public class FireWallsDoorsWindowsConstraint extends DefaultRule implements EntityFilterInterface
{
    static final long serialVersionUID = 272817458230486497L;

    /**
     * Each row holds type patterns in three columns (wall, door, window), addressed by the column
     * constants below. Cells may be null, and isInFireTypeList skips them. An empty table means no
     * type counts as fire-resisting.
     */
    TableParameter cpFireComponents = new TableParameter(this,
        "fireComponents",
        new String[] {"wall", "door", "window"});

    /**
     * When true, walls that are not fire walls are also collected and examined for fire-resisting
     * types they do not need.
     */
    BooleanParameter cpCheckOthers = new BooleanParameter(this, "checkOthers");

    /**
     * Transient, so a deserialized rule starts with false until preCheck runs again; accept
     * rejects every storey while this is false.
     */
    transient boolean hasFireCompartments;

    /**
     * Column indexes into cpFireComponents; their order matches the column names given when the
     * table parameter is built.
     */
    private static int WALL_TYPE_COLUMN = 0;
    private static int DOOR_TYPE_COLUMN = 1;
    private static int WINDOW_TYPE_COLUMN = 2;

    public FireWallsDoorsWindowsConstraint()
    {
        // Lets the table be filled from an external data source of fire-resisting component types,
        // which convertDataSourceSolution then copies in.
        cpFireComponents.setDataSourceRequirement(DataSourceRequirements.FIRE_RESISTING_COMPONENT_TYPES);

    }

    private void readObject(ObjectInputStream ois) throws ClassNotFoundException, IOException
    {
        ois.defaultReadObject();
        // Reapplied after default deserialization so that a deserialized rule carries the same
        // requirement as a newly constructed one.
        cpFireComponents.setDataSourceRequirement(DataSourceRequirements.FIRE_RESISTING_COMPONENT_TYPES);
    }

    @Override
    protected Class<SBuildingStorey> getCheckedClass()
    {
        // Entities passed to accept and check are cast to SBuildingStorey, so this class choice
        // and those casts must stay in step.
        return SBuildingStorey.class;
    }

    @Override
    public EntityFilterInterface getEntityFilter()
    {
        // The rule is its own filter, so accept below decides which storeys reach check.
        return this;
    }

    @Override
    public void getDefaultPluginTasks(Collection<PluginTask> newTasks)
    {
        super.getDefaultPluginTasks(newTasks);
        // Requests a fire-compartment compartmentation task alongside the default tasks; preCheck
        // and check both look for SFireCompartment entities.
        newTasks.add(new CompartmentationPluginTask(CompartmentationPluginTask.Type.FireCompartment));
    }

    @Override
    protected void collectComponentsFromModelWithFilter(Collection<Entity> components)
    {
        super.collectComponentsFromModelWithFilter(components);
        HashSet<Entity> entities = new HashSet<Entity>();
        // Example with a non-empty table and checkOthers off: a fire wall of unlisted type with
        // one empty opening and one door adds the opening and the door but not the wall itself,
        // and non-fire walls are skipped entirely.
        boolean tableIsEmpty = (cpFireComponents.getTableModel().getRowCount() == 0);
        // if the table is empty or other walls are checked, every wall and fill is collected.
        // otherwise only fire walls are looked at: listed walls and their fills
        for (Entity story : components)
        {
            SortedSet<SWall> walls = story.getRelated(SContains.class,
                true,
                SWall.class);
            for (SWall wall : walls)
            {
                boolean isFireWall = isFireWall(wall);
                if (!tableIsEmpty && !cpCheckOthers.getBooleanValue() && !isFireWall)
                {
                    continue;
                }
                String wallType = wall.getType(true);
                if (tableIsEmpty ||
                    cpCheckOthers.getBooleanValue() ||
                    isInFireTypeList(wallType, WALL_TYPE_COLUMN))
                {
                    entities.add(wall);
                }
                SortedSet<SOpening> openings = wall.getRelated(SVoids.class, false, SOpening.class);
                for (SOpening opening : openings)
                {
                    // Only the first fill of an opening is used; a fill that is neither door nor
                    // window is not collected.
                    SortedSet<Item> fills = opening.getRelated(SFills.class, false);
                    if (fills.size() == 0)
                    {
                        // Unfilled openings are collected only on fire walls, matching check,
                        // which reports empty openings only there.
                        if (isFireWall)
                        {
                            entities.add(opening);
                        }
                        continue;
                    }
                    SEntity ent = (SEntity) fills.first();
                    if (ent instanceof SDoor)
                    {
                        entities.add((SDoor) ent);
                    }
                    else if (ent instanceof SWindow)
                    {
                        entities.add((SWindow) ent);
                    }
                }

            }
        }
        // Gathered in a separate set and added after the loop, because components is being
        // iterated; the set also drops duplicates.
        components.addAll(entities);
    }

    @Override
    protected void initUiComponents()
    {

        DefaultTableParameterModel tableModel = cpFireComponents.getTableModel();
        // The column classes pick the cell editors registered below, so each column is edited with
        // a combo box listing types of its own class.
        tableModel.setColumnClass(WALL_TYPE_COLUMN, SWallType.class);
        tableModel.setColumnClass(DOOR_TYPE_COLUMN, SDoorType.class);
        tableModel.setColumnClass(WINDOW_TYPE_COLUMN, SWindowType.class);

        AbstractComboBoxPanelModel wallTypeListModel = ConstraintUtils.getTypeListModel(SWallType.class);
        AbstractComboBoxPanelModel doorTypeListModel = ConstraintUtils.getTypeListModel(SDoorType.class);
        AbstractComboBoxPanelModel windowTypeListModel = ConstraintUtils.getTypeListModel(SWindowType.class);

        cpFireComponents.setSettingParameterPanel(new ClassificationNameTableParameterSettingPanel(cpFireComponents));

        cpFireComponents.getTable()
            .setDefaultEditor(SWallType.class,
                new ComboBoxPanelCellEditor(wallTypeListModel, wallTypeListModel, true));
        cpFireComponents.getTable()
            .setDefaultEditor(SDoorType.class,
                new ComboBoxPanelCellEditor(doorTypeListModel, doorTypeListModel, true));

        cpFireComponents.getTable()
            .setDefaultEditor(SWindowType.class,
                new ComboBoxPanelCellEditor(windowTypeListModel, windowTypeListModel, true));
    }

    /**
     * The <code>ClassificationNameTableParameterSettingPanel</code> class overrides only
     * addRow() -method of the default TableParameterSettingPanel.
     */
    private final class ClassificationNameTableParameterSettingPanel extends TableParameterSettingPanel
    {
        private ClassificationNameTableParameterSettingPanel(TableParameter parameter)
        {
            super(parameter);

        }

        @Override
        public void addRow()
        {
            // The new row is a one-element vector holding "*" in the wall-type column only, with
            // nothing given for the door and window columns.
            String value = "*";
            DefaultTableParameterModel dp = cpFireComponents.getTableModel();
            Vector<Object> newRow = new Vector<Object>(1);
            newRow.add(value);
            dp.addRow(newRow);
            // Notifies listeners so the added row is registered as a change of the parameter.
            notifyParameterChange();
        }
    }

    @Override
    public void convertDataSourceSolution(DataSourceSolution solution, TableParameter parameter)
    {
        DefaultTableParameterModel sourceModel = solution.getTableModel();
        DefaultTableParameterModel targetModel = parameter.getTableModel();

        // Existing rows are cleared first, so the source replaces the table rather than merging
        // with it.
        targetModel.setRowCount(0);
        for (int i = 0; i < sourceModel.getRowCount(); i++)
        {
            Vector<Object> row = new Vector<Object>();

            // 3 columns
            for (int j = 0; j < 3; j++)
            {
                // The source must have at least three columns, and each cell is cast to String, so
                // a non-String value throws ClassCastException.
                String type = (String) sourceModel.getValueAt(i, j);
                // empty cells are kept so that later values stay in their columns
                row.add(type);
            }
            targetModel.addRow(row);
        }
    }

    @Override
    public boolean isEvaluationPossible()
    {
        // The rule applies only when the model contains at least one wall; otherwise
        // getIrrelevantComment names walls as what is missing.
        if (getTargetModel().getComponentCount(SWall.class, true) > 0)
        {
            return true;
        }
        return false;
    }

    @Override
    public String getIrrelevantComment()
    {
        Class<?>[] classes =
        { SWall.class };
        return ConstraintUtils.getCommonIrrelevantComment(classes);
    }

    @Override
    public boolean hasSettingsPanel()
    {
        return true;
    }

    @Override
    public void preCheck()
    {
        // With no fire compartment in the whole model, one building-level issue is raised, and the
        // false flag makes accept reject every storey, so no per-storey issues follow.
        if (getTargetModel().getComponentCount(SFireCompartment.class, true) == 0)
        {
            createNoWallEnclosureIssue(null);
            hasFireCompartments = false;
        }
        else
        {
            hasFireCompartments = true;
        }
    }

    @Override
    public Collection<Entity> getComponentsWithProblems(DecisionState state, IssueSeverity severity)
    {
        // A null severity passes problems of every severity; a null state selects entities that
        // are not in the INFORMATION state.
        Collection<Problem> problems = getProblems();
        HashSet<Entity> result = new HashSet<Entity>();
        for (Problem problem : problems)
        {
            if (severity != null && severity != problem.getSeverity())
            {
                continue;
            }

            Collection<Entity> entities;
            if (state != null)
            {
                entities = problem.getEntitiesWithState(state);
            }
            else
            {
                entities = problem.getEntitiesWithoutState(DecisionState.INFORMATION);
            }
            // the building itself is not listed as a component
            for (Entity entity : entities)
            {
                // Building entities are dropped, so the building-level issue from
                // createNoWallEnclosureIssue adds no component here.
                if (!(entity instanceof SBuilding))
                {
                    result.add(entity);
                }
            }
        }
        return result;
    }

    /**
     * Returns false if there are no fire compartments in the model or there are no walls in the storey.
     */
    @Override
    public boolean accept(Entity entity)
    {
        // The flag is tested first, so the storey's walls are only looked up when fire
        // compartments exist.
        return (hasFireCompartments &&
            ((SBuildingStorey) entity).getRelated(SContains.class,
                true,
                SWall.class).size() > 0);
    }

    @Override
    public void check(Entity entity)
    {
        SBuildingStorey sto = (SBuildingStorey) entity;
        // A storey with no fire compartment of its own gets a storey-specific issue and its walls
        // are not checked.
        if (sto.getRelated(SContains.class, true, SFireCompartment.class).size() == 0)
        {
            // no fire compartments
            createNoWallEnclosureIssue(sto);
            return;
        }

        // check every wall of the storey with its windows and doors
        Iterator<SWall> ite = sto.getRelated(SContains.class,
            true,
            SWall.class).iterator();
        while (ite.hasNext())
        {
            SWall ent = ite.next();
            checkIfFireWall(ent);
        }
    }

    /*
     * Checks the wall, door and window type columns of cpFireComponents for a fire wall and
     * its fills and generates issues when necessary.
     */
    private void checkIfFireWall(SWall aWall)
    {
        // With an empty table every fire wall fails the type test below and gets a major issue,
        // because isInFireTypeList returns false when there are no rows.
        if (isFireWall(aWall))
        {
            String wallType = aWall.getType(true);
            if (!isInFireTypeList(wallType, WALL_TYPE_COLUMN))
            {
                createNoFireComponentIssue(aWall);
            }
            // check the openings of the fire wall
            Iterator<SOpening> ite = aWall.getRelated(SVoids.class,
                false,
                SOpening.class).iterator();
            while (ite.hasNext())
            {
                SOpening ope = ite.next();
                SortedSet<Item> fills = ope.getRelated(SFills.class, false);
                if (fills.size() == 0)
                {
                    // opening is without door or window
                    createEmptyOpeningIssue(aWall, ope);
                    continue;
                }

                SEntity ent = (SEntity) fills.first();
                String tt = ent.getType(true);
                // Any fill that is not a window is checked against the door column, including
                // fills of other classes.
                int col = DOOR_TYPE_COLUMN;
                if (ent instanceof SWindow)
                {
                    col = WINDOW_TYPE_COLUMN;
                }

                if (!isInFireTypeList(tt, col))
                {
                    createNoFireComponentIssue(ent);
                }
            }
        }
        else if (cpCheckOthers.getBooleanValue())
        {
            checkNonFireWallComps(aWall);
        }
    }

    /**
     * Scans every row of one column and returns on the first cell that
     * ConstraintUtils.isValueIncluded matches against the code; null cells are skipped, and an
     * empty table gives false.
     */
    boolean isInFireTypeList(String code, int column)
    {
        DefaultTableParameterModel mod = cpFireComponents.getTableModel();
        for (int i = 0; i < mod.getRowCount(); i++)
        {
            if (mod.getValueAt(i, column) != null)
            {
                String keyValue = (String) mod.getValueAt(i, column);
                if (ConstraintUtils.isValueIncluded(keyValue, code, false))
                {
                    return true;
                }
            }
        }
        return false;
    }

    /*
     * checks if there are fire components in non fire wall and generates an issue if necessary
     */
    private void checkNonFireWallComps(SWall aWall)
    {
        // This is the reverse of the fire-wall check: listed types on an ordinary wall or its
        // fills raise minor issues, and unfilled openings are ignored here.
        String wallType = aWall.getType(true);
        if (isInFireTypeList(wallType, WALL_TYPE_COLUMN))
        {
            createFireComponentIssue(aWall);
        }
        Iterator<SOpening> ite = aWall.getRelated(SVoids.class, false, SOpening.class).iterator();
        while (ite.hasNext())
        {
            SOpening ope = ite.next();
            if (ope.getRelated(SFills.class, false).size() > 0)
            {
                // this opening has a fill
                SEntity ent = (SEntity) ope.getRelated(SFills.class, false).first();
                String tt = ent.getType(true);
                int col = DOOR_TYPE_COLUMN;
                if (ent instanceof SWindow)
                {
                    col = WINDOW_TYPE_COLUMN;
                }
                if (isInFireTypeList(tt, col))
                {
                    createFireComponentIssue(ent);
                }
            }
        }
    }

    private boolean isFireWall(SWall wall)
    {
        // Fire-wall status comes from SFireCompartment, not from the type table; the table only
        // says which types are fire-resisting.
        return SFireCompartment.isFireWall(wall);
    }

    private void createNoFireComponentIssue(SEntity ent)
    {
        String type = ent.getType(true);
        // The problem key includes the type, so components of different types get different keys,
        // while the category key joins the localized class name without a separator and groups
        // issues by class.
        String probKey = "NOT_FIRE_COMPONENT_" + type;
        Problem prob = createProblem(probKey, IssueSeverity.MAJOR);
        Object[] args =
        { SEntity.getLocalizedClassName(ent.getClass()), type };
        prob.setName(getString("issueNoFireComponentsName", args));
        prob.addEntity(ent);
        prob.setGeneratedComment(getString("issueNoFireComponentsDesc", args));
        String catKey = "NOT_FIRE_COMPONENT" + args[0];
        ProblemCategory probCat = getCategory(catKey);
        probCat.addIssue(prob);
        probCat.setName(getString("catNoFireComponents", args));
    }

    private void createFireComponentIssue(SEntity ent)
    {
        String type = ent.getType(true);
        Object probKey = "NEEDLES_FIRE_COMPONENT_" + type;
        // Same layout as createNoFireComponentIssue, but MINOR severity with its own key prefixes
        // and message keys.
        Problem prob = createProblem(probKey, IssueSeverity.MINOR);
        Object[] args =
        { SEntity.getLocalizedClassName(ent.getClass()), type };
        prob.setName(getString("issueFireComponentsName", args));
        prob.addEntity(ent);
        prob.setGeneratedComment(getString("issueFireComponentsDesc", args));
        String catKey = "NEEDLES_FIRE_COMPONENT" + args[0];
        ProblemCategory probCat = getCategory(catKey);
        probCat.addIssue(prob);
        probCat.setName(getString("catFireComponents", args));
    }

    private void createEmptyOpeningIssue(SWall aWall, SOpening ope)
    {
        // The key is built from the wall's toString, so empty openings in one wall share a key,
        // and both the wall and the opening are attached as entities.
        String probKey = "OPENINGS_IN_FIRE_WALL_" + aWall.toString();
        Problem prob = createProblem(probKey, IssueSeverity.MAJOR);
        Object[] args =
        { aWall.getDisplayName() };
        prob.setName(getString("issueEmptyOpeningsName", args));
        prob.addEntity(aWall);
        prob.addEntity(ope);
        prob.setGeneratedComment(getString("issueEmptyOpeningsDesc"));
        String catKey = "OPENINGS_IN_FIRE_WALL";
        ProblemCategory probCat = getCategory(catKey);
        probCat.addIssue(prob);
        probCat.setName(getString("catOpenings"));
    }

    private void createNoWallEnclosureIssue(SBuildingStorey sto)
    {
        String probKey = "NO_WALL_ENCLOSURES";
        // A null storey gives the building-wide key; otherwise the storey's toString is appended
        // so that each storey has a distinct key.
        if (sto != null)
        {
            probKey = probKey + sto.toString();
        }
        Problem prob = createProblem(probKey, IssueSeverity.NORMAL);
        if (sto == null)
        {
            prob.setName(getString("issueNoFireZonesName"));
            // The building found in the target model is the involved entity when there is no
            // storey.
            prob.addEntity(getTargetModel().find(SBuilding.class));
            prob.setGeneratedComment(getString("issueNoFireZonesDesc"));
        }
        else
        {
            Object[] args =
            { sto.getDisplayName() };
            prob.setName(getString("issueNoFireZonesInStoreyName", args));
            prob.addEntity(sto);
            prob.setGeneratedComment(getString("issueNoFireZonesInStoreyDesc", args));
        }
        String mainCatKey = "INADEQUATE_INFO";
        String subCatKey = "NO_FIRE_ZONES_CAT";
        ProblemCategory mainCategory = getCategory(mainCatKey);
        // Both kinds of issue go into the NO_FIRE_ZONES_CAT subcategory under the INADEQUATE_INFO
        // main category.
        ProblemCategory subCategory = getSubCategory(subCatKey, mainCategory);
        subCategory.addIssue(prob);
        subCategory.setName(getString("catNoFireZones"));
        mainCategory.setName(getString("catInadequateInfo"));
    }

    /**
     * Extend the visualization so that the walls of involved windows and doors are drawn transparent.
     */
    @SuppressWarnings("rawtypes")
    @Override
    public void visualize(Problem problem, VisualizerInterface visualizer)
    {
        // Runs the default visualization first, then adds a transparent pass for walls hosting
        // involved windows or doors.
        super.visualize(problem, visualizer);

        Set involvedEntities = problem.getInvolvedEntities();
        HashSet fills = new HashSet(101);
        Iterator iter = involvedEntities.iterator();
        while (iter.hasNext())
        {
            Object object = iter.next();
            if ((object instanceof SWindow) || (object instanceof SDoor))
            {
                fills.add(object);
            }
        }
        HashSet walls = new HashSet(101);
        ConstructionUtils.getWallsFromFills(fills, walls);
        // Walls already involved in the problem are removed, so only host walls not already
        // involved are drawn transparent, and no task is added when none remain.
        walls.removeAll(involvedEntities);
        if (!walls.isEmpty())
        {
            visualizer.visualize(new TransparentVisualizationTask(walls));
        }
    }

}
