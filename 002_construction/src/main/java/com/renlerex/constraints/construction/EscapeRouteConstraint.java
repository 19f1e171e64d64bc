/*
 * Checks escape routes from each accepted space to the exits of a building model and reports
 * problems as categorised issues. preCheck resets the per-run caches, computes fire-zone
 * priorities, hands the stairs and exits to RoutePlugin, builds the route graph and installs the
 * escape weight getter. check then builds or looks up a SpaceInfo for each space, which holds its
 * routes, its routes to a safe place, the shared edges and the compartment. From these it reports
 * route count, occupancy, travel distance, headroom and door swing, and it records the components
 * each route passes. postCheck compares those records with the occupancy-based width table, so it
 * must run after every check call of the same run.
 */
package com.renlerex.constraints.construction;

import com.renlerex.sae.geometry.GeomUtils2D;
import com.renlerex.sae.geometry.Point;
import com.renlerex.sae.geometry.RotatingCalipers;
import com.renlerex.sae.greenox.BooleanParameter;
import com.renlerex.sae.greenox.ClassificationParameter;
import com.renlerex.sae.greenox.ConstraintParameter;
import com.renlerex.sae.greenox.ConstraintSettingsPanel;
import com.renlerex.sae.greenox.ConstraintToolsPanel;
import com.renlerex.sae.greenox.DecisionState;
import com.renlerex.sae.greenox.DefaultTableParameterModel;
import com.renlerex.sae.greenox.EnumerationParameter;
import com.renlerex.sae.greenox.LengthMeasureParameter;
import com.renlerex.sae.greenox.Problem;
import com.renlerex.sae.greenox.ProblemCategory;
import com.renlerex.sae.greenox.RealParameter;
import com.renlerex.sae.greenox.TableParameter;
import com.renlerex.sae.redox.Entity;
import com.renlerex.sae.redox.EntityFilterInterface;
import com.renlerex.sae.redox.IssueSeverity;
import com.renlerex.sae.redox.Model;
import com.renlerex.sae.renlerex.SContains;
import com.renlerex.sae.renlerex.SEntity;
import com.renlerex.sae.renlerex.SFills;
import com.renlerex.sae.renlerex.construction.DoorOperationType;
import com.renlerex.sae.renlerex.construction.SBuilding;
import com.renlerex.sae.renlerex.construction.SBuildingStorey;
import com.renlerex.sae.renlerex.construction.SDoor;
import com.renlerex.sae.renlerex.construction.SElement;
import com.renlerex.sae.renlerex.construction.SFireCompartment;
import com.renlerex.sae.renlerex.construction.SModel;
import com.renlerex.sae.renlerex.construction.SOpening;
import com.renlerex.sae.renlerex.construction.SSpace;
import com.renlerex.sae.renlerex.construction.SStair;
import com.renlerex.sae.renlerex.construction.SWindow;
import com.renlerex.sae.renlerex.construction.util.ConstructionUtils;
import com.renlerex.sae.util.ArrayUtils;
import com.renlerex.saf.core.PluginTask;
import com.renlerex.saf.plugins.checkingplugin.rule.DefaultRule;
import com.renlerex.saf.plugins.checkingplugin.rule.problems.ProblemFactory;
import com.renlerex.saf.plugins.classificationplugin.Classification;
import com.renlerex.saf.plugins.classificationplugin.ClassificationPlugin;
import com.renlerex.saf.plugins.compartmentationplugin.CompartmentationPlugin;
import com.renlerex.saf.plugins.compartmentationplugin.CompartmentationPluginTask;
import com.renlerex.saf.plugins.externaldataplugin.DataSourceSolution;
import com.renlerex.saf.plugins.filteringplugin.Operators;
import com.renlerex.saf.plugins.layoutplugin.LayoutPlugin;
import com.renlerex.saf.plugins.routeplugin.MergedSpace;
import com.renlerex.saf.plugins.routeplugin.RoutePlugin;
import com.renlerex.saf.plugins.routeplugin.graph.Route;
import com.renlerex.saf.plugins.routeplugin.graph.RouteEdge;
import com.renlerex.saf.plugins.routeplugin.graph.RouteEndPoint;
import com.renlerex.saf.plugins.routeplugin.graph.RouteGraph;
import com.renlerex.saf.plugins.routeplugin.graph.RouteGraphEdge;
import com.renlerex.saf.plugins.routeplugin.graph.routegenerators.RouteGenerator;
import com.renlerex.saf.plugins.routeplugin.graph.weightgetters.RouteGraphEdgeWeightGetter;
import com.renlerex.saf.plugins.spacegroupingplugin.SpaceGroupingPluginTask;
import com.renlerex.saf.plugins.unitsettingplugin.AreaFormat;
import com.renlerex.saf.plugins.unitsettingplugin.LengthFormat;
import com.renlerex.saf.plugins.unitsettingplugin.UnitSettingPlugin;
import com.renlerex.saf.plugins.visualizationplugin.VisualizerInterface;
import com.renlerex.saf.plugins.visualizationplugin.tasks.ComponentVisualizationTask;
import com.renlerex.sai.pmi.IComponent;

import java.awt.geom.Area;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;
import java.util.SortedSet;
import java.util.TreeSet;
import java.util.Vector;

import javax.vecmath.Color3f;
import javax.vecmath.Vector3d;

/**
 * <p>Title: Escape Route Constraint </p>
 */
public final class EscapeRouteConstraint extends DefaultRule implements EntityFilterInterface {

    /** Serial version UID */
    static final long serialVersionUID = 4155480150174909498L;

    /**
     * Read once when the class loads; only the exact property value "true" turns it on. While it
     * is false, any graph edge touching a lift end point gets the maximum weight in
     * EscapeRouteWeightGetter.
     */
    private static final boolean USE_ELEVATORS = "true".equals(System.getProperty("use-lifts"));

    /**
     * Column of a name pattern in rpExitClassificationNames; isValidDoorElement and
     * initUiComponents read the table through it.
     */
    static final int COLUMN_EXIT_NAME = 0;

    /**
     * Column holding one of the EXIT_TYPES strings in rpExitClassificationNames; getExits and
     * isValidDoorElement compare it by equality.
     */
    static final int COLUMN_EXIT_TYPE = 1;

    static final int N_EXIT_TABLE_COLUMNS = 1;

    /**
     * Column indices of cpSpaceUsageTable. getParametersSorted, convertDataSourceSolution and
     * initUiComponents all address the table through these, so the five must stay in step with the
     * table's column order.
     */
    static final int COLUMN_SU_SPACE_USAGE = 0;

    static final int COLUMN_SU_TRAVEL_DISTANCE = 1;

    static final int COLUMN_SU_AREA_PER_OCCUPANT = 2;

    static final int COLUMN_SU_ROUTE_COUNT = 3;

    static final int COLUMN_SU_ROUTE_START_POINT = 4;

    /**
     * readObject resizes a stored space usage table to this many columns, so that older tables
     * with fewer columns can be read by index without going out of range.
     */
    static final int N_SPACE_USAGE_TABLE_COLUMNS = 5;

    /**
     * Column indices of cpMinPassagewayWidthTable: the occupant threshold of a row and the four
     * widths that OccupancyInfo copies out of that row.
     */
    static final int COLUMN_PW_OCCPANT_COUNT = 0;

    static final int COLUMN_PW_TOTAL_DOORS_WIDTH = 1;

    static final int COLUMN_PW_TOTAL_PASSAGEWAYS_WIDTH = 2;

    static final int COLUMN_PW_MIN_DOOR_WIDTH = 3;

    static final int COLUMN_PW_MIN_PASSAGEWAY_WIDTH = 4;

    /**
     * readObject resizes the stored passageway width table to this column count, as it does for
     * the space usage table.
     */
    static final int N_MIN_PASSGEWAY_WIDTH_TABLE_COLUMNS = 5;

    /**
     * The only column of rpFireZones. It holds a usage pattern matched against the use class of
     * fire compartments.
     */
    static final int COLUMN_FIRE_ZONE_USAGE = 0;

    /**
     * Slack for width comparisons, in the model's length units. A single component is too narrow
     * when required minus actual is at least 10: required 900 and width 891 leaves 9 and passes,
     * while 890 is flagged. The total fire door width check in checkRouteWidths uses a strict
     * greater-than instead.
     */
    private static final double WIDTH_CHECK_TOLERANCE = 10.0;

    /**
     * Slack for headroom: a component is too low only when minimum minus height exceeds 10. With a
     * 2100 minimum, 2090 passes and 2089 is reported.
     */
    private static final double HEIGHT_CHECK_TOLERANCE = 10.0;

    /**
     * Used both by the constructor and by readObject when the height parameter is missing from a
     * stored rule.
     */
    static final double DEFAULT_MIN_PASSAGE_WAY_HEIGHT = 2100.0;

    /**
     * Values stored in the route start column. isRoutesFromCorner tests only for CORNER, so DOOR,
     * null or any other text means routes start from the non-corner end points of the space.
     */
    static final String ROUTE_START_CORNER = "CORNER";
    static final String ROUTE_START_DOOR = "DOOR";
    static final String[] ALL_ROUTE_STARTS = {ROUTE_START_DOOR, ROUTE_START_CORNER};

    /**
     * getLength compares the selected stair method with the Manhattan value only; every other
     * selection gives the plain linear length.
     */
    static final String STAIR_METHODS_MANHATTAN = "Manhattan";
    static final String STAIR_METHODS_LINEAR = "Linear";

    /**
     * getRouteGenerator uses the metric generator only on an exact match with the Metric value;
     * otherwise it uses the plugin's default generator.
     */
    static final String ROUTE_GENERATORS_METRIC = "Metric";
    static final String ROUTE_GENERATORS_DEFAULT = "Default";

    /**
     * Order of the enumeration choices. readObject refills a stored enumeration from this array
     * and keeps the selection by position, so reordering it changes which generator an old rule
     * selects.
     */
    private static final String[] ROUTE_GENERATORS =
            new String[] {ROUTE_GENERATORS_DEFAULT, ROUTE_GENERATORS_METRIC};

    private static final String[] STAIR_METHODS =
            new String[] {STAIR_METHODS_LINEAR, STAIR_METHODS_MANHATTAN};

    private static final String[] STAIR_COLUMNS = new String[] {"Names"}; // NOI18N

    private static final String[] FIRE_ZONE_COLUMNS = new String[] {"Usage"}; // NOI18N

    /**
     * Exit type texts stored in the second column of rpExitClassificationNames. getExitEntities
     * gathers entities of the first two types, and isValidDoorElement makes a door edge unusable
     * when a matching row has the third.
     */
    static final String EXIT = "Exit Door"; // NOI18N
    static final String SECONDARY_EXIT = "Secondary Exit"; // NOI18N
    static final String NOT_EXIT = "Not Used for Escape"; // NOI18N

    static final String[] EXIT_TYPES =
            new String[] {EXIT, SECONDARY_EXIT, NOT_EXIT};

    /**
     * Created lazily by getToolsPanel. While it is null, preCheck, postCheck, visualize and
     * postVisualize skip all tools panel work.
     */
    private transient EscapeRouteConstraintToolsPanel toolsPanel = null;

    /**
     * Per-run cache of ComponentInfo or SpaceInfo per component, filled by getComponentInfo.
     * preCheck sets it to null, so widths, heights and routes are recomputed on every check.
     */
    private transient HashMap<IComponent, ComponentInfo> infoMap = null;

    /**
     * Route component records keyed by createKey strings. setSpaceToRouteComponentInfos fills them
     * during check and checkRouteWidths reads them in postCheck.
     */
    private transient HashMap<String, RouteComponentInfo> routeComponentInfoMap = null;

    /**
     * Lazily built by getExitEntities and reset in preCheck. It holds openings, or doors and
     * windows that fill no opening.
     */
    private transient Set<IComponent> exitEntities = null;

    /**
     * Rows of the passageway width table that have an occupant count, sorted by that count.
     * getOccupancyInfo builds it on first use.
     */
    private transient OccupancyInfo[] occupancyInfos = null;

    /**
     * Full routes, routes to a safe place and shared edges, keyed by space id. Unlike the caches
     * above they are serialized with the rule. A SpaceInfo reuses the entries it finds, which
     * happens when the SpaceInfo objects are rebuilt without a new preCheck, for example after the
     * rule has been read back.
     */
    private HashMap<Integer, Route[]> routeMap = null;

    private HashMap<Integer, Route[]> safeRouteMap = null;

    private HashMap<Integer, RouteEdge[][]> sharedEdgesMap = null;

    // Class parameters

    TableParameter cpSpaceUsageTable =
            new TableParameter(
                    this,
                    "spaceUsageTable", new String[] {
                            "spaceUsage",
                            "travelDistance", "areaPerOccupant",
                            "routeCount",
                            "routeStartPoint"});

    /**
     * Each row gives an occupant count threshold with the required total and minimum door and
     * passageway widths. getOccupancyInfo picks the first row, in ascending count order, whose
     * count is at least the occupancy.
     */
    TableParameter cpMinPassagewayWidthTable =
            new TableParameter(
                    this,
                    "minPassagewayWidthTable", new String[] {
                            "occupants",
                            "totalWidhtOfDoors",
                            "totalWidhtOfPassageways",
                            "minWidhtOfDoors",
                            "minWidhtOfPassageways"});

    /**
     * Minimum clear height compared with doors, windows, openings and spaces along the routes in
     * getTooLowComponents.
     */
    LengthMeasureParameter cpMinPassagewayHeight =
            new LengthMeasureParameter(this, "cpMinPassagewayHeight"); // NOI18N

    EnumerationParameter cpRouteGenerator =
            new EnumerationParameter(this, "cpRouteGenerator", ROUTE_GENERATORS);

    /**
     * Gives the usage text of a space that is matched against the first column of the space usage
     * table. When it is unset the usage passed to the matching is null.
     */
    ClassificationParameter rpSpaceClassification =
            new ClassificationParameter(this, "rpSpaceClassification"); // NOI18N

    /**
     * Selects the entities that can be exits. When it is unset getExits finds none, and preCheck
     * reports the missing classification instead of checking for exits.
     */
    ClassificationParameter rpExitClassification =
            new ClassificationParameter(this, "rpExitClassification"); // NOI18N

    /**
     * When set, stairs are the elements of this classification that match a pattern in
     * rpVerticalAccessStairNames. When unset, every SStair counts.
     */
    ClassificationParameter rpVerticalAccessClassification =
            new ClassificationParameter(this, "rpVerticalAccessClassification"); // NOI18N

    TableParameter rpVerticalAccessStairNames =
            new TableParameter(this, "rpVerticalAccessStairNames", STAIR_COLUMNS);

    TableParameter rpExitClassificationNames =
            new TableParameter(this, "rpExitClassificationNames", new String[] {"ExitClassificationName", "ExitType"});

    /**
     * Turns on the swing direction check of doors on routes in check.
     */
    BooleanParameter rpCheckDoorOpeningDirections =
            new BooleanParameter(this, "rpCheckDoorOpeningDirections"); // NOI18N

    EnumerationParameter rpStairLengthMethod =
            new EnumerationParameter(this, "rpStairLengthMethod", STAIR_METHODS); // NOI18N

    /**
     * Only its absolute value is used. It scales the vertical rise of stair edges when the
     * Manhattan stair method is selected.
     */
    RealParameter rpStairVerticalRouteMultiplier =
            new RealParameter(this, "rpStairVerticalRouteMultiplier"); // NOI18N

    /**
     * getShortestRouteLength adds (value − 1) times the shared length of a route, so values of 1
     * or less add nothing. Shared edges are also visualized and returned by
     * getSharedEdgesForRoutes only above 1.
     */
    RealParameter rpSharedRouteMultiplier =
            new RealParameter(this, "rpSharedRouteMultiplier"); // NOI18N

    /**
     * Row order sets the priority of fire zones: a lower row index is a higher priority, and
     * initRoutes drops routes that move to a lower priority zone.
     */
    TableParameter rpFireZones =
            new TableParameter(this, "rpFireZones", FIRE_ZONE_COLUMNS); // NOI18N

    /**
     * Constructor.
     */
    public EscapeRouteConstraint() {

        // A fresh rule starts with one default row in each table and the default height. The data
        // source requirements let the two tables be filled through convertDataSourceSolution.
        cpSpaceUsageTable.getTableModel().addRow(EscapeRouteConstraintSettingsPanel.getDefaultSpaceUsageTableRow());

        cpMinPassagewayWidthTable.getTableModel().addRow(
                EscapeRouteConstraintSettingsPanel.getDefaultMinPassagewayWidthTableRow());

        rpExitClassificationNames.getTableModel().addRow(EscapeRouteConstraintSettingsPanel.getDefaultExitTableRow());

        cpMinPassagewayHeight.setValue(new Double(DEFAULT_MIN_PASSAGE_WAY_HEIGHT));

        cpSpaceUsageTable.setDataSourceRequirement(DataSourceRequirements.ESCPAPE_ROUTE_GENERAL_REQUIREMENTS);

        cpMinPassagewayWidthTable.setDataSourceRequirement(DataSourceRequirements.ESCAPE_ROUTE_MINIMUM_WIDTHS);
    }

    /**
     * Every parameter the rule exposes. readObject recreates any of them missing from a stored
     * rule, so none is null here after deserialization.
     */
    @Override
    public ConstraintParameter[] getControlParameters() {

        return new ConstraintParameter[] {
                cpRouteGenerator,
                cpSpaceUsageTable,
                cpMinPassagewayWidthTable,
                cpMinPassagewayHeight,
                rpSpaceClassification,
                rpExitClassification,
                rpVerticalAccessClassification,
                rpVerticalAccessStairNames,
                rpExitClassificationNames,
                rpCheckDoorOpeningDirections,
                rpStairLengthMethod,
                rpStairVerticalRouteMultiplier,
                rpSharedRouteMultiplier,
                rpFireZones};
    }

    /**
     * Before default serialization, drops each map entry that holds a deleted route or edge, so
     * stale routes are not written. A single deleted route drops the whole entry of that space,
     * and the space's routes are then recomputed when its SpaceInfo is next built.
     */
    private void writeObject(ObjectOutputStream oos) throws Exception {

        if (routeMap != null) {

            // Remove the deleted entries from the map
            Collection<Route[]> values = routeMap.values();
            // Removing through the iterator of the values view removes the entry from the map
            // itself.
            Iterator<Route[]> iter = values.iterator();
            while (iter.hasNext()) {

                Route[] routes = iter.next();
                for (Route route : routes) {
                    if (route.isDeleted()) {
                        iter.remove();
                        // The break stops the scan after the removal, because an iterator may
                        // remove the current element only once.
                        break;
                    }
                }
            }
        }

        if (safeRouteMap != null) {
            // Remove the deleted entries from the map
            Collection<Route[]> values = safeRouteMap.values();
            Iterator<Route[]> iter = values.iterator();
            while (iter.hasNext()) {

                Route[] routes = iter.next();
                for (Route route : routes) {
                    if (route.isDeleted()) {
                        iter.remove();
                        break;
                    }
                }
            }
        }

        if (sharedEdgesMap != null) {
            // Remove the deleted entries from the map
            Collection<RouteEdge[][]> values = sharedEdgesMap.values();
            Iterator<RouteEdge[][]> iter = values.iterator();
            while (iter.hasNext()) {

                // The flag carries the removal out of the inner loop, so that the outer loop does
                // not remove the same entry a second time.
                boolean removed = false;
                RouteEdge[][] edgeArrays = iter.next();
                for (RouteEdge[] edges : edgeArrays) {

                    for (RouteEdge edge : edges) {
                        if (edge.isDeleted()) {
                            iter.remove();
                            removed = true;
                            break;
                        }
                    }

                    if (removed) {
                        break;
                    }
                }
            }
        }

        // Writes the non-transient fields, including the three pruned maps; the transient caches
        // are rebuilt lazily after reading.
        oos.defaultWriteObject();
    }

    private void readObject(ObjectInputStream ois) throws ClassNotFoundException, IOException {

        // After default reading, every parameter absent from an older stored form is null; the
        // steps below recreate those parameters and bring old tables to the current shape.
        ois.defaultReadObject();

        if (rpSpaceClassification == null) {
            rpSpaceClassification =
                    new ClassificationParameter(this, "rpSpaceClassification"); // NOI18N
        }

        if (rpExitClassification == null) {
            rpExitClassification =
                    new ClassificationParameter(this, "rpExitClassification"); // NOI18N
        }

        // A missing exit table gets the same default row as a new rule.
        if (rpExitClassificationNames == null) {
            rpExitClassificationNames = new TableParameter(this, "rpExitClassificationNames", new String[] {"ExitClassificationName", "ExitType"});
            rpExitClassificationNames.getTableModel().addRow(EscapeRouteConstraintSettingsPanel.getDefaultExitTableRow());
        }
        else if (rpExitClassificationNames.getTableModel().getColumnCount() == 1) {

            ArrayList<Vector<Object>> rows = new ArrayList<Vector<Object>>();
            for (int i = 0; i < rpExitClassificationNames.getTableModel().getRowCount(); ++i) {
                Vector<Object> row = new Vector<Object>();
                row.add(0, rpExitClassificationNames.getTableModel().getValueAt(i, 0)); // name column
                row.add(1, EXIT);
                rows.add(row);
            }

            removeControlParameter(rpExitClassificationNames);
            rpExitClassificationNames = new TableParameter(this, "rpExitClassificationNames", new String[] {"ExitClassificationName", "ExitType"});
            DefaultTableParameterModel exitModel = rpExitClassificationNames.getTableModel();
            for (Vector<Object> row : rows) {
                exitModel.addRow(row);
            }
        }

        // This fallback has one column; the resize step below widens it to five, so index access
        // by the column constants stays valid.
        if (cpSpaceUsageTable == null) {
            cpSpaceUsageTable =
                    new TableParameter(
                            this,
                            "spaceUsageTable", new String[] {
                                    "spaceUsageTableName"});
        }

        if (cpMinPassagewayWidthTable == null) {
            cpMinPassagewayWidthTable =
                    new TableParameter(
                            this,
                            "minPassagewayWidthTable", new String[] {
                                    "occupants",
                                    "totalWidhtOfDoors",
                                    "totalWidhtOfPassageways",
                                    "minWidhtOfDoors",
                                    "minWidhtOfPassageways"});
        }

        if (cpMinPassagewayHeight == null) {
            cpMinPassagewayHeight =
                    new LengthMeasureParameter(this, "cpMinPassagewayHeight"); // NOI18N
            cpMinPassagewayHeight.setValue(new Double(DEFAULT_MIN_PASSAGE_WAY_HEIGHT));
        }

        // setColumnCount pads or truncates a stored table, so that rows read by COLUMN_SU_*
        // indices do not fail for older tables.
        if (cpSpaceUsageTable.getTableModel().getColumnCount() != N_SPACE_USAGE_TABLE_COLUMNS) {
            cpSpaceUsageTable.getTableModel().setColumnCount(N_SPACE_USAGE_TABLE_COLUMNS);
        }

        if (cpMinPassagewayWidthTable.getTableModel().getColumnCount() != N_MIN_PASSGEWAY_WIDTH_TABLE_COLUMNS) {
            cpMinPassagewayWidthTable.getTableModel().setColumnCount(N_MIN_PASSGEWAY_WIDTH_TABLE_COLUMNS);
        }

        if (rpVerticalAccessClassification == null) {
            rpVerticalAccessClassification =
                    new ClassificationParameter(this, "rpVerticalAccessClassification");
        }

        if (rpVerticalAccessStairNames == null) {
            rpVerticalAccessStairNames =
                    new TableParameter(this, "rpVerticalAccessStairNames", STAIR_COLUMNS);
        }

        if (rpCheckDoorOpeningDirections == null) {
            rpCheckDoorOpeningDirections =
                    new BooleanParameter(this, "rpCheckDoorOpeningDirections");
        }

        if (rpStairLengthMethod == null) {
            rpStairLengthMethod =
                    new EnumerationParameter(this, "rpStairLengthMethod", STAIR_METHODS);
        }

        if (rpStairVerticalRouteMultiplier == null) {
            rpStairVerticalRouteMultiplier =
                    new RealParameter(this, "rpStairVerticalRouteMultiplier");
        }

        if (rpSharedRouteMultiplier == null) {
            rpSharedRouteMultiplier =
                    new RealParameter(this, "rpSharedRouteMultiplier");
        }

        if (rpFireZones == null) {
            rpFireZones =
                    new TableParameter(this, "rpFireZones", FIRE_ZONE_COLUMNS);
        }

        // A missing generator parameter gets the default choices. An existing one has its values
        // replaced by the current ROUTE_GENERATORS list.
        if (cpRouteGenerator == null) {

            cpRouteGenerator =
                    new EnumerationParameter(this, "cpRouteGenerator", ROUTE_GENERATORS);
        }
        else {
            // Refill the enum values, keeping the selected index

            @SuppressWarnings("unchecked")
            Vector<Object> routeGeneratorValues = (Vector<Object>) cpRouteGenerator.getValue();

            // The selection is kept by index, not by name: a stored selection at index 1 becomes
            // ROUTE_GENERATORS[1]. A selection not found (−1) or past the end falls back to index
            // 0, the default generator.
            int i = routeGeneratorValues.indexOf(cpRouteGenerator.getEnumValue().getSelectedItem());
            routeGeneratorValues.clear();
            Collections.addAll(routeGeneratorValues, ROUTE_GENERATORS);
            i = i >= 0 && i < ROUTE_GENERATORS.length ? i : 0;

            cpRouteGenerator.getEnumValue().setSelectedItem(ROUTE_GENERATORS[i]);
        }

        // The constructor of a serializable class does not run during deserialization, so the data
        // source requirements are set again here.
        cpSpaceUsageTable.setDataSourceRequirement(DataSourceRequirements.ESCPAPE_ROUTE_GENERAL_REQUIREMENTS);

        cpMinPassagewayWidthTable.setDataSourceRequirement(DataSourceRequirements.ESCAPE_ROUTE_MINIMUM_WIDTHS);
        
        // An obsolete parameter named spaceTable is removed if a stored rule still carries it.
        ConstraintParameter oldParameter = getControlParameter("spaceTable"); // NOI18N
        if (oldParameter != null) {
            removeControlParameter(oldParameter);
        }
    }

    /**
     * Requests plugin tasks.
     *
     * @param newTasks  collection of <code>PluginTask</code> objects
     */
    @Override
    public void getDefaultPluginTasks(Collection<PluginTask> newTasks) {

        // Adds space grouping and fire compartment tasks. preCheck reports a problem when the
        // spaceGrouping classification or any SFireCompartment is missing.
        super.getDefaultPluginTasks(newTasks);

        newTasks.add(new SpaceGroupingPluginTask());
        newTasks.add(new CompartmentationPluginTask(CompartmentationPluginTask.Type.FireCompartment));
    }

    /**
     * Built lazily with the generator selected at that time. preCheck sets it to null, so a
     * changed generator selection takes effect on the next check.
     */
    private transient EscapeRouteWeightGetter weightGetter = null;

    /**
     * Reads the current selection on every call, so it can differ from the generator held by a
     * weight getter built earlier.
     */
    RouteGenerator getRouteGenerator() {

        RouteGenerator routeGenerator = null;

        if (ROUTE_GENERATORS_METRIC.equals(cpRouteGenerator.getEnumValue().getSelectedItem())) {

            routeGenerator = RoutePlugin.getInstance().getMetricRouteGenerator();

        }
        else {

            routeGenerator = RoutePlugin.getInstance().getDefaultRouteGenerator();
        }

        return routeGenerator;
    }

    EscapeRouteWeightGetter getWeightGetter() {

        if (weightGetter == null) {

            RouteGenerator routeGenerator = getRouteGenerator();

            weightGetter = new EscapeRouteWeightGetter(routeGenerator);
        }

        return weightGetter;
    }

    /**
     * Edge weights used by the route graph search. An edge that is not a valid escape passage gets
     * Double.MAX_VALUE, which makes it as costly as the search can see.
     */
    final class EscapeRouteWeightGetter extends RouteGraphEdgeWeightGetter {

        private EscapeRouteWeightGetter(RouteGenerator routeGenerator) {

            super(routeGenerator);
        }

        /**
         * Non-graph edges also get the maximum. A valid graph edge is weighed by its length under
         * the generator this getter was built with.
         */
        public double getWeight(RouteEdge edge) {

            if (edge instanceof RouteGraphEdge) {

                RouteGraphEdge routeGraphEdge = (RouteGraphEdge) edge;
                if (isValidEdge(routeGraphEdge)) {

                    return routeGraphEdge.getLength(getRouteGenerator());
                }
            }

            return Double.MAX_VALUE;
        }

        /**
         * Both end points are tested; failing any test gives false. Example: a door-to-stair edge
         * is rejected when the stair fails isValidStair, even though the door would pass.
         */
        private boolean isValidEdge(RouteGraphEdge edge) {

            RouteEndPoint source = edge.getSourceEndPoint();
            RouteEndPoint target = edge.getTargetEndPoint();

            // End point types: 1 = door, 2 = stair, 4 = lift
            if (!USE_ELEVATORS
                    && ((source.getType() == 4) || (target.getType() == 4))) {
                return false; // no lifts for escape routes
            }
            else if ((source.getType() == 2)
                    && (!isValidStair(source.getComponent()))) {
                return false; // invalid stair
            }
            else if ((target.getType() == 2)
                    && (!isValidStair(target.getComponent()))) {
                return false; // invalid stair
            }
            else if ((source.getType() == 1)
                    && !isValidDoor(source.getComponent())) {
                return false;
            } // if
            else if ((target.getType() == 1)
                    && !isValidDoor(target.getComponent())) {
                return false;
            } // if

            return true;
        }

        /**
         * An opening filled with a door is judged by that door's classification; an empty opening
         * is judged by its own. Any other component is not a usable door.
         */
        private boolean isValidDoor(IComponent component) {

            if (component instanceof SDoor) {

                return isValidDoorElement((SDoor) component);
            }
            else if (component instanceof SOpening) {

                SOpening opening = (SOpening) component;

                @SuppressWarnings("unchecked")
                Iterator<SDoor> doorIterator = opening.getRelated(SFills.class, false, SDoor.class).iterator();
                if (doorIterator.hasNext()) {

                    SDoor door = doorIterator.next();
                    return isValidDoor(door);

                }
                else {

                    return isValidDoorElement(opening);
                }
            }
            else {

                return false;
            }
        }

        /**
         * Rejects an element only when its classification matches a row typed Not Used for Escape.
         * With no exit classification or an empty table every door passes. The first rejecting row
         * decides, so other rows marking the same name as an exit do not save it.
         */
        private boolean isValidDoorElement(SElement element) {

            Classification classification = rpExitClassification.getClassification();
            if (classification != null) {

                DefaultTableParameterModel tm = rpExitClassificationNames.getTableModel();
                int rowCount = tm.getRowCount();
                if (rowCount > 0) {

                    String classificationName = classification.getClassification(element);
                    for (int row = 0; row < rowCount; ++row) {

                        String pattern = (String) tm.getValueAt(row, COLUMN_EXIT_NAME);

                        if (Operators.MATCHES.accept(classificationName, pattern) &&
                                NOT_EXIT.equals(tm.getValueAt(row, COLUMN_EXIT_TYPE))) {

                            return false;
                        }
                    }
                }
            }

            return true;
        }
    }

    /**
     * Maps a space to the index of the fire zone row whose compartments contain it. It is rebuilt
     * in preCheck and cleared in postCheck.
     */
    private transient HashMap<SSpace, Integer> spacePriorities = null;

    /**
     * Rows are processed from last to first and later puts overwrite earlier ones. A space inside
     * compartments matching rows 0 and 2 therefore ends with priority 0, the highest.
     */
    private void preCalculatePriorities() {

        if (spacePriorities == null) {

            spacePriorities = new HashMap<SSpace, Integer>(501);
        }
        else {

            spacePriorities.clear();
        }

        DefaultTableParameterModel tm = rpFireZones.getTableModel();

        SModel model = (SModel) getTargetModel();
        // With no model or an empty fire zone table the map stays empty, and initRoutes then skips
        // priority filtering entirely.
        if (model != null && tm.getRowCount() > 0) {

            ArrayList<IComponent> spaces = new ArrayList<IComponent>();
            SFireCompartment[] fireCompartments = model.findAll(SFireCompartment.class);

            for (int row = tm.getRowCount() - 1; row >= 0; --row) {

                Object usageValue = tm.getValueAt(row, COLUMN_FIRE_ZONE_USAGE);
                if (usageValue != null) {

                    Integer priority = new Integer(row);

                    for (SFireCompartment fs : fireCompartments) {

                        if (Operators.MATCHES.accept(fs.useClass.getStringValue(), usageValue.toString())) {

                            spaces.clear();
                            // The list is cleared before each compartment because it is reused
                            // across compartments and rows.
                            fs.getComponentsInside(this, spaces, 0.6);
                            for (int i = 0; i < spaces.size(); ++i) {

                                spacePriorities.put((SSpace) spaces.get(i), priority);
                            }
                        }
                    }
                }
            }
        }
    }

    /* Gets the edge priority decided by fire compartment usage etc. */
    private Integer getEdgePriority(RouteGraphEdge edge) {

        SSpace space = (SSpace) edge.getComponent(SSpace.class);

        return space != null ? spacePriorities.get(space) : null;
    }

    /**
     * The stairs handed to RoutePlugin before the graph is built. Classified elements pass through
     * isValidStair; without a classification every SStair is taken.
     */
    private Collection<IComponent> getAllStairs() {

        ArrayList<IComponent> result = new ArrayList<IComponent>();

        Classification classification = rpVerticalAccessClassification.getClassification();
        if (classification != null) {

            for (SElement stair : getTargetModel().findAll(SElement.class, classification.getFilter())) {

                if (isValidStair(stair)) {

                    result.add(stair);
                }
            }
        }
        else { // Use default (stairs)

            for (SStair stair : getTargetModel().findAll(SStair.class)) {

                result.add(stair);
            }
        }

        return result;
    }

    /**
     * With a classification set but an empty stair names table nothing is valid, so no stair can
     * then be used by a route.
     */
    private boolean isValidStair(IComponent component) {

        boolean isValid = false;

        Classification classification = rpVerticalAccessClassification.getClassification();
        if (classification != null) {

            DefaultTableParameterModel tm = rpVerticalAccessStairNames.getTableModel();
            int rowCount = tm.getRowCount();
            if (rowCount > 0) {

                isValid = false;
                String clazz = classification.getClassification((Entity) component);
                for (int row = 0; row < rowCount; ++row) {

                    String pattern = (String) tm.getValueAt(row, 0);
                    if (Operators.MATCHES.accept(clazz, pattern)) {

                        isValid = true;
                        break;
                    }
                }
            }

        }
        else {

            // Use default (stairs)
            isValid = (component instanceof SStair);
        }

        return isValid;
    }

    /**
     * The order matters: caches are reset first, priorities are computed, and stairs and exits are
     * registered before the graph is calculated. The weight getter is installed on RouteGraph
     * globally only after the new graph exists.
     */
    @Override
    public void preCheck() {

        if (routeMap != null) {

            routeMap.clear();
        }

        if (safeRouteMap != null) {

            safeRouteMap.clear();
        }

        if (sharedEdgesMap != null) {

            sharedEdgesMap.clear();
        }

        this.exitEntities = null;

        this.infoMap = null;

        this.routeComponentInfoMap = null;

        this.occupancyInfos = null;

        this.weightGetter = null;

        if (toolsPanel != null) {

            toolsPanel.removeVisualizations();
        }

        preCalculatePriorities();

        RoutePlugin.getInstance().setStairObjects(getAllStairs());
        RoutePlugin.getInstance().setDoorObjects(getExitEntities());
        RoutePlugin.getInstance().calculateRouteGraph(); // Here we generate the graph

        RouteGraph.setWeightGetter(getWeightGetter());

        //
        // Report missing classification issues for calculation base
        //
        Model model = getTargetModel();
        if (model != null) {

            SBuilding[] buildings = model.findAll(SBuilding.class);
            // If findAll yields null, the model-level issues are created with no involved
            // entities.
            Entity[] issueComps = (buildings != null) ? buildings : new Entity[0];

            if (model.findAll(SFireCompartment.class).length == 0) {

                String[] strings = new String[] {
                        getString("issNameFireCompartments"),
                        getString("issDescFireCompartments"),
                        "InadequateInformation",
                        null};

                createIssue(strings, IssueSeverity.NORMAL, null, issueComps, null);
            }

            // At most one missing-classification problem is made, and only when some usage row is
            // not a match-anything pattern; otherwise usage null can still match every row.
            if (rpSpaceClassification.getClassification() == null) {

                DefaultTableParameterModel tm = cpSpaceUsageTable.getTableModel();
                for (int i = 0; i < tm.getRowCount(); i++) {

                    String classification = (String) tm.getValueAt(i, COLUMN_SU_SPACE_USAGE);
                    if (!ConstraintUtils.isMatchAnyString(classification)) {

                        ProblemFactory.createMissingClassificationProblem(this, rpSpaceClassification);
                        break;
                    }
                }
            }

            if (ClassificationPlugin.getInstance().getClassification("spaceGrouping") == null) {
                ProblemFactory.createMissingClassificationProblem(this, "spaceGrouping");
            }

            // A set exit classification that selects no usable exit gives a MAJOR issue, and check
            // then suppresses its per-space no-route issues.
            if (rpExitClassification.getClassification() == null) {

                ProblemFactory.createMissingClassificationProblem(this, rpExitClassification);
            }
            else if (getExitEntities().isEmpty()) {

                String[] strings = new String[] {
                        getString("issNameNoExits"),
                        getString("issDescNoExits"),
                        "InadequateInformation",
                        null};
                createIssue(strings, IssueSeverity.MAJOR, null, issueComps, null);
            }
        }
    }

    /**
     * Checks a single entity.
     * @param entity Entity to be checked.
     */
    public void check(Entity entity) {

        // For space
        SSpace space = (SSpace) entity;

        // getSpaceInfo below computes and caches the routes on first access. Everything after it
        // only reads the SpaceInfo, except the final recording of route components for postCheck.
        LengthFormat lf = UnitSettingPlugin.getInstance().getLengthFormat();

        SpaceInfo info = getSpaceInfo(space);

        Route[] routes = info.routes;

        Route[] routesToSafePlace = info.routesToSafePlace;

        RouteEdge[][] sharedEdges = info.sharedEdges;

        // The storey becomes the issue subcategory when it is a different object than the space
        // itself; otherwise the subcategory is null and createIssue skips it.
        SEntity storeyObject = ConstructionUtils.getStoreyObject(space);

        String spaceName = space.getDisplayName();
        String spaceType = space.getType(true);

        //
        // Route count
        //
        if (routes.length == 0
                && !getExitEntities().isEmpty()
                && (info.minRouteCount == null || info.minRouteCount.intValue() > 0)) {

            // A route-less space is reported only when exits exist and its usage row does not ask
            // for zero routes; a row count of 0 explicitly accepts a space without routes.
            String subCatName = (storeyObject != null && storeyObject != space) ? storeyObject.getDisplayName() : null;

            Object[] args = new Object[] {spaceType};
            String[] strings = new String[] {
                    getString("issNameNoRoutes", args),
                    getString("issDescNoRoutes"),
                    "catNameNoRoutes",
                    subCatName};
            createIssue(strings, IssueSeverity.MAJOR, null, new IComponent[] {space}, null);
        }

        //
        // Occupant count
        //
        if (info.occupantCount == null) {

            // A null occupant count means the matching usage row has no positive area per
            // occupant, or no row applies.
            Object[] args = new Object[] {spaceType};
            String[] strings = new String[] {
                    getString("issNameOccupancyNotSpecied", args),
                    getString("issDescOccupancyNotSpecied"),
                    "InadequateInformation",
                    getString("catOccupancyNotSpecified")};
            createIssue(strings, IssueSeverity.NORMAL, null, new IComponent[] {space}, null);
        }

        //
        // Travel distance
        //
        if (info.maxTravelDistance == null) {

            String[] strings = new String[] {
                    getString("issNameTravelDistanceNotSpecied", new Object[] {spaceType}),
                    getString("issDescTravelDistanceNotSpecied"),
                    "InadequateInformation",
                    getString("catTravelDistanceNotSpecified")};
            createIssue(strings, IssueSeverity.NORMAL, null, new IComponent[] {space}, null);
        }

        //
        // Routes
        //
        if (routes.length > 0) {

            //
            // Do we found enough routes out of this space
            //
            if (info.minRouteCount != null && routes.length < info.minRouteCount.intValue()) {

                Object[] args = new Object[] {
                        spaceName,
                        Integer.toString(routes.length),
                        info.minRouteCount.toString()};

                String subCatName = (storeyObject != null && storeyObject != space) ? storeyObject.getDisplayName() : null;
                String[] strings = new String[] {
                        getString("issNameNotEnoughRoutes", args),
                        getString("issDescNotEnoughRoutes", args),
                        "catNameNotEnoughRoutes",
                        subCatName,
                        spaceType};

                createIssue(strings, IssueSeverity.MAJOR, new Integer(-routes.length), new IComponent[] {space}, null);
            }

            //
            // Do escape route meets the maximum travel distance definition
            //
            if (info.maxTravelDistance != null) {

                // Only the part of a route up to the first fire compartment change is measured
                // against the limit. The full route length is computed just for the description;
                // index 1 of the result is the shared length of the chosen route.
                double[] length = getShortestRouteLength(routesToSafePlace, sharedEdges);
                if (length[0] > info.maxTravelDistance.doubleValue()) {

                    double[] totalLength = getShortestRouteLength(routes, sharedEdges);

                    String probName = getString(
                            "issNameTravelDistance", new Object[] {
                                    space.getDisplayName(),
                                    lf.format(length[0])});

                    String probDesc = getString(
                            "issDescTravelDistance", new Object[] {
                                    spaceName,
                                    lf.format(length[0]),
                                    lf.format(info.maxTravelDistance.doubleValue()),
                                    lf.format(totalLength[0])});

                    // The shared travel note is appended only when the chosen safe route has
                    // shared edges counted in its length.
                    if (length[1] > 0) {

                        probDesc += " " + getString(
                                "issDescSharedTravelDistance", new Object[] {lf.format(length[1])});
                    }

                    String subCatName = (storeyObject != null && storeyObject != space) ? storeyObject.getDisplayName() : null;
                    String[] strings = new String[] {
                            probName,
                            probDesc,
                            "catTravelDistanceIsTooLong",
                            subCatName,
                            spaceType};

                    createIssue(
                            strings, IssueSeverity.NORMAL, new Double(length[0]), new IComponent[] {space}, null);
                }
            }

            //
            // Are the routes passing too low entities, i.e. openings, doors and spaces
            //
            IComponent[] lowComponents = getTooLowComponents(routes);

            // Each reported component is re-read through the cache, because getTooLowComponents
            // returns issue components, which may be the fill of an opening rather than the
            // opening itself.
            if (lowComponents.length > 0) {

                for (int i = 0; i < lowComponents.length; i++) {

                    Double h = getComponentInfo(lowComponents[i]).height;
                    // A null height means the component is neither a door, window, opening nor
                    // space, and nothing is reported for it.
                    if (h != null) {

                        String probName =
                                getString("issNameTooLowPassageway", new Object[] {lowComponents[i].getDisplayName(), lf.format(h)});

                        String probDesc =
                                getString(
                                        "issDescTooLowPassageway", new Object[] {
                                                lowComponents[i].getDisplayName(),
                                                lf.format(h),
                                                lf.format(this.cpMinPassagewayHeight.getDoubleValue())});

                        // storeyObject is reassigned here, so the door swing issues below use the
                        // storey of the last too-low component rather than the space's, when any
                        // was found.
                        storeyObject = ConstructionUtils.getStoreyObject((SEntity) lowComponents[i]);
                        String subCatName =
                                (storeyObject != null && storeyObject != lowComponents[i]) ? storeyObject.getDisplayName() : null;
                        String[] strings = new String[] {
                                probName,
                                probDesc,
                                "catTooLowPassegeway",
                                subCatName,
                                spaceType};

                        createIssue(strings, IssueSeverity.NORMAL, new Double(-h.doubleValue()),
                                new IComponent[] {lowComponents[i]}, new IComponent[] {space});
                    }
                }
            }

            //
            // Check door opening directions
            //
            if (rpCheckDoorOpeningDirections.getBooleanValue()) {

                // Sets gather each door once, even if several routes pass it; swing doors with the
                // wrong direction and doors with an unknown operation or direction are kept apart.
                HashSet<SDoor> wrongDoors = new HashSet<SDoor>();
                HashSet<SDoor> undefDoors = new HashSet<SDoor>();
                getWrongOpeningDirectionDoors(info, wrongDoors, undefDoors);
                if (!wrongDoors.isEmpty()) {

                    Object[] args = new Object[] {spaceName};

                    String subCatName = (storeyObject != null && storeyObject != space) ? storeyObject.getDisplayName() : null;
                    String[] strings = new String[] {
                            spaceName,
                            getString("issDescDoorOpeningDirections", args),
                            "catNameDoorOpeningDirections",
                            subCatName,
                            spaceType};

                    IComponent[] doors = new IComponent[wrongDoors.size()];
                    wrongDoors.toArray(doors);

                    // The space is the involved entity and the wrong doors are attached as
                    // information; the sorter key is the negated door count.
                    createIssue(
                            strings, IssueSeverity.NORMAL, new Integer(-wrongDoors.size()), new IComponent[] {
                                    space},
                            doors);
                }

                if (!undefDoors.isEmpty()) {

                    String subCatName = (storeyObject != null && storeyObject != space) ? storeyObject.getDisplayName() : null;
                    String[] strings = new String[] {
                            getString("issNameDoorOpeningDirectionsUndef"),
                            getString("issDescDoorOpeningDirectionsUndef"),
                            "catNameDoorOpeningDirectionsUndef",
                            subCatName};

                    IComponent[] doors = new IComponent[undefDoors.size()];
                    undefDoors.toArray(doors);

                    // Undefined doors are reported as MINOR issues whose involved entities are the
                    // doors themselves, without the space.
                    createIssue(strings, IssueSeverity.MINOR, null, doors, null);
                }
            }

            // Width data are recorded only when the space has both an occupant count and a
            // compartment, so spaces lacking either never contribute to checkRouteWidths.
            if (info.occupantCount != null && info.compartment != null) {

                for (Route route : routes) {

                    setSpaceToRouteComponentInfos(info, route);
                }
            }
        }
    }

    /**
     * Postcheck
     */
    @Override
    public void postCheck() {

        // Must run after all check calls, because it reads the route component records they built.
        checkRouteWidths();

        if (toolsPanel != null) {

            toolsPanel.addVisualizations();
        }

        // No more use for these. Clear for garbage collection
        this.spacePriorities.clear();
    }

    /**
     * A door counts when it sits at the point an edge shares with the previous edge, or with the
     * next edge for the first one. For single swing doors the global door direction is dotted with
     * the route direction. Example: door (1,0,0) and route (−2,0.5,0) give −2 < 0, so the door
     * opens against the route. Doors with both |x| and |y| at most 0.1 are undefined.
     */
    private void getWrongOpeningDirectionDoors(SpaceInfo info, HashSet<SDoor> wrongDoors, HashSet<SDoor> undefDoors) {

        for (Route route : info.routes) {

            RouteEdge[] edges = route.getEdges();
            for (int i = 0; i < edges.length; i++) {

                if (edges[i] instanceof RouteGraphEdge) {

                    // The casts assume every edge of a route is a RouteGraphEdge, which holds for
                    // the routes built in this class.
                    RouteGraphEdge last = i > 0 ? (RouteGraphEdge) edges[i - 1] : null;
                    RouteGraphEdge current = (RouteGraphEdge) edges[i];
                    RouteGraphEdge next = i < edges.length - 1 ? (RouteGraphEdge) edges[i + 1] : null;

                    SDoor door = getDoor(last, current, next);
                    if (door != null) {

                        DoorOperationType op = (DoorOperationType) door.operation.getValue();
                        if (op == DoorOperationType.SINGLE_SWING_LEFT
                                || op == DoorOperationType.SINGLE_SWING_RIGHT
                                || op == DoorOperationType.DOUBLE_DOOR_SINGLE_SWING) {

                            Vector3d dir = ConstructionUtils.getDoorGlobalDirection(door);
                            if (!(Math.abs(dir.x) > 0.1) && !(Math.abs(dir.y) > 0.1)) {

                                undefDoors.add(door);

                            }
                            else {

                                Vector3d routeDir = getRouteDirection(last, current, next);

                                if (dir.dot(routeDir) < 0.0) {

                                    wrongDoors.add(door);
                                }

                            }
                        }
                        else if (op == null
                                || op == DoorOperationType.USERDEFINED
                                || op == DoorOperationType.NOTDEFINED) {

                            // Any other operation type is neither reported nor checked.
                            undefDoors.add(door);
                        }
                    }
                }
            }
        }
    }

    /**
     * Same point selection as getDoor, so the vector describes travel through the door that
     * getDoor found. Example: shared point (0,0,0) and far end (3,4,0) give (3,4,0); z is kept,
     * but only its dot product with the door direction is used.
     */
    private Vector3d getRouteDirection(RouteGraphEdge last, RouteGraphEdge current, RouteGraphEdge next) {

        Vector3d routeDir = new Vector3d();

        if (last != null || next != null) {

            // The vector runs along the route from the shared point: with a previous edge to the
            // far end of the current edge, otherwise to the far end of the next edge. It stays
            // zero when there is no neighbour or no shared point.
            if (last != null) {

                RouteEndPoint point = RouteGraphEdge.getSharedEndPoint(current, last);
                if (point != null) {

                    routeDir.sub((Point) current.oppositeVertex(point), point);
                }

            }
            else if (next != null) {

                RouteEndPoint point = RouteGraphEdge.getSharedEndPoint(current, next);
                if (point != null) {

                    routeDir.sub((Point) next.oppositeVertex(point), point);
                }
            }
        }

        return routeDir;
    }

    /**
     * Returns null when the shared point is not a door end point. An opening is replaced by its
     * door fill; an opening without one gives null.
     */
    private static SDoor getDoor(RouteGraphEdge last, RouteGraphEdge current, RouteGraphEdge next) {

        RouteEndPoint point = null;

        if (last != null || next != null) {

            if (last != null) {

                point = RouteGraphEdge.getSharedEndPoint(current, last);
            }
            else if (next != null) {

                point = RouteGraphEdge.getSharedEndPoint(current, next);
            }
        }

        SDoor door = null;
        // End point type 1 is a door
        if (point != null && point.getType() == 1) {

            IComponent component = point.getComponent();
            if (component instanceof SOpening) {

                component = ConstructionUtils.getFillFromOpening((SOpening) component, SDoor.class);
            }

            if (component instanceof SDoor) {

                door = (SDoor) component;
            }
        }

        return door;
    }

    /**
     * For each recorded door set or passage, the largest escape area using it selects a width
     * table row by total occupancy. Members narrower than that row's minimum are reported. Fire
     * doors are then grouped per escape area and their summed width is compared with the row's
     * total door width.
     */
    private void checkRouteWidths() {

        if (this.routeComponentInfoMap == null || this.routeComponentInfoMap.isEmpty()) {

            return;
        }
        LengthFormat lf = UnitSettingPlugin.getInstance().getLengthFormat();

        HashMap<String, ArrayList<ComponentInfo>> escapeAreaFireDoorListMap = new HashMap<String, ArrayList<ComponentInfo>>();
        ArrayList<EscapeAreaInfo> escapeAreas = new ArrayList<EscapeAreaInfo>();

        for (RouteComponentInfo routeInfo : this.routeComponentInfoMap.values()) {

            // The largest area alone decides the required width, since a wider requirement never
            // goes with a smaller occupancy in the sorted table.
            EscapeAreaInfo escapeArea = routeInfo.getBiggestEscapeArea();

            if (escapeArea == null || escapeArea.getTotalOccupancy() == 0) {

                // This area has no valid capacity
                continue;
            }

            // Null only when no width table row has an occupant count.
            OccupancyInfo occupancyInfo = getOccupancyInfo(escapeArea.getTotalOccupancy());
            if (occupancyInfo == null) {

                // No target values for routes
                continue;
            }

            if (routeInfo instanceof RouteDoorInfo) {

                // For doors

                if (occupancyInfo.minDoorWidth != null) {

                    Collection<ComponentInfo> tooNarrows =
                            routeInfo.getTooNarrowComponentInfos(occupancyInfo.minDoorWidth.doubleValue());

                    if (!tooNarrows.isEmpty()) {

                        for (ComponentInfo componentInfo : tooNarrows) {

                            Object[] args = new Object[] {
                                    componentInfo.getIssueComponent().getDisplayName(),
                                    lf.format(componentInfo.width.doubleValue()),
                                    Integer.toString(escapeArea.getTotalOccupancy()),
                                    lf.format(occupancyInfo.minDoorWidth.doubleValue())};

                            String probName = getString(
                                    "issNameTooNarrowDoor", args);

                            String probDesc = getString(
                                    "issDescTooNarrowDoor", args);

                            SEntity storeyObject = ConstructionUtils.getStoreyObject((SEntity) componentInfo.getIssueComponent());
                            String subCatName =
                                    (storeyObject != null && storeyObject != componentInfo.getIssueComponent()) ?
                                            storeyObject.getDisplayName() : null;

                            String[] strings = new String[] {
                                    probName,
                                    probDesc,
                                    "catTooNarrowPassegeway",
                                    subCatName};

                            createIssue(
                                    strings, IssueSeverity.NORMAL, null, new IComponent[] {
                                            componentInfo.getIssueComponent()},
                                    escapeArea.getSpaces());
                        }
                    }
                }

                // Fire door groups are keyed by the space ids of the escape area. The area is kept
                // in a list on first sight, so that the loop below runs in first-seen order.
                if (((RouteDoorInfo) routeInfo).isFireDoor) {

                    String key = escapeArea.getKey();
                    ArrayList<ComponentInfo> doorList = escapeAreaFireDoorListMap.get(key);
                    if (doorList == null) {

                        doorList = new ArrayList<ComponentInfo>();
                        escapeAreaFireDoorListMap.put(key, doorList);
                        escapeAreas.add(escapeArea);
                    }

                    // All members of the door set are added, including any already counted through
                    // another record for the same area.
                    Collections.addAll(doorList, routeInfo.componentInfos);
                }

            }
            else {

                // For other components than doors

                if (occupancyInfo.minPassageWidth != null) {

                    Collection<ComponentInfo> tooNarrows =
                            routeInfo.getTooNarrowComponentInfos(occupancyInfo.minPassageWidth.doubleValue());

                    if (!tooNarrows.isEmpty()) {

                        for (ComponentInfo componentInfo : tooNarrows) {

                            Object[] args = new Object[] {
                                    componentInfo.getIssueComponent().getDisplayName(),
                                    lf.format(componentInfo.width.doubleValue()),
                                    Integer.toString(escapeArea.getTotalOccupancy()),
                                    lf.format(occupancyInfo.minPassageWidth.doubleValue())};

                            String probName = getString("issNameTooNarrowPassageway", args);
                            String probDesc = getString("issDescTooNarrowPassageway", args);

                            SEntity storeyObject = ConstructionUtils.getStoreyObject((SEntity) componentInfo.getIssueComponent());

                            String subCatName =
                                    (storeyObject != null && storeyObject != componentInfo.getIssueComponent()) ?
                                            storeyObject.getDisplayName() : null;

                            String[] strings = new String[] {
                                    probName,
                                    probDesc,
                                    "catTooNarrowPassegeway",
                                    subCatName};

                            createIssue(
                                    strings, IssueSeverity.NORMAL, null, new IComponent[] {
                                            componentInfo.getIssueComponent()},
                                    escapeArea.getSpaces());
                        }
                    }
                }
            }
        }

        Iterator<EscapeAreaInfo> iter1 = escapeAreas.iterator();

        EscapeAreaInfo escapeArea;

        while (iter1.hasNext()) {
            escapeArea = iter1.next();

            String key = escapeArea.getKey();
            ArrayList<ComponentInfo> fireDoors = escapeAreaFireDoorListMap.get(key);

            if (fireDoors == null || fireDoors.isEmpty()) {
                continue;
            }

            // Sum fire doors widths

            double totalWidth = 0.0;
            // Example: fire doors 800 and 900 wide sum to 1700; with a required total of 1800 the
            // gap is 100 > 10 and one issue lists both doors.
            IComponent[] doorArray = new IComponent[fireDoors.size()];

            int doorIndex = 0;

            Iterator<ComponentInfo> iter = fireDoors.iterator();
            ComponentInfo doorInfo;

            while (iter.hasNext()) {

                doorInfo = iter.next();
                totalWidth += doorInfo.width;

                doorArray[doorIndex++] = doorInfo.getIssueComponent();
            }

            // Cannot be null here, because an area enters escapeAreas only after the same lookup
            // succeeded for the same cached total.
            OccupancyInfo occupancyInfo = getOccupancyInfo(escapeArea.getTotalOccupancy());

            if (occupancyInfo.minDoorTotalWidth != null &&
                    occupancyInfo.minDoorTotalWidth.doubleValue() - totalWidth > WIDTH_CHECK_TOLERANCE) {

                String diplayNames = ConstraintUtils.collectionToString(Arrays.asList(doorArray), false);

                Object[] args = new Object[] {
                        diplayNames,
                        lf.format(totalWidth),
                        Integer.toString(escapeArea.getTotalOccupancy()),
                        lf.format(occupancyInfo.minDoorTotalWidth.doubleValue())};

                String probName = getString("issNameTooNarrowDoors", args);
                String probDesc = getString("issDescTooNarrowDoors", args);

                // The subcategory comes from the storey of the first door in the group.
                SEntity storeyObject = ConstructionUtils.getStoreyObject((SEntity) doorArray[0]);

                String subCatName =
                        (storeyObject != null && storeyObject != doorArray[0]) ? storeyObject.getDisplayName() : null;

                String[] strings = new String[] {
                        probName,
                        probDesc,
                        "catTooNarrowPassegeway",
                        subCatName};

                createIssue(strings, IssueSeverity.NORMAL, null, doorArray, escapeArea.getSpaces());
            }

            if (occupancyInfo.minPassageTotalWidth != null) {
            }
        }
    }

    /**
     * strings holds name, description, category key and optional subcategory names, and null
     * subcategories are skipped. Example: {"A","d","catX","Floor 1","Office"} nests catX, then
     * subcategory key "catXFloor 1", then "catXFloor 1Office". The problem key becomes "catXFloor
     * 1OfficeA", so equal names in different subcategories stay distinct.
     */
    private void createIssue(
            String[] strings, IssueSeverity severity, Comparable<?> sorterKey, IComponent[] involvedComponents, IComponent[] infoComponents) {

        ProblemCategory probCat = getCategory(strings[2]);
        probCat.setName(getString(strings[2]));

        StringBuilder keyBuffer = new StringBuilder(strings[2]);
        for (int i = 3; i < strings.length; i++) {
            if (strings[i] != null) {

                keyBuffer.append(strings[i]);
                probCat = getSubCategory(keyBuffer.toString(), probCat);
                probCat.setName(strings[i]);
            }
        }

        keyBuffer.append(strings[0]);

        Problem prob = createProblem(keyBuffer.toString(), severity);
        prob.setSorterKey(sorterKey);
        prob.setName(strings[0]);
        prob.setGeneratedComment(strings[1]);

        if (involvedComponents != null) {
            for (int i = 0; i < involvedComponents.length; i++) {
                prob.addEntity((Entity) involvedComponents[i]);
            }
        }

        if (infoComponents != null) {
            for (int i = 0; i < infoComponents.length; i++) {
                // Info components are attached with the INFORMATION decision state instead of
                // being involved entities.
                prob.assignDecisionState((Entity) infoComponents[i], DecisionState.INFORMATION);
            }
        }

        probCat.addIssue(prob);
    }

    /**
     * Column classes tell the table editors which value type each column holds; they must match
     * the casts in getParametersSorted and OccupancyInfo.
     */
    protected void initUiComponents() {

        DefaultTableParameterModel spaceUsageModel = this.cpSpaceUsageTable.getTableModel();
        spaceUsageModel.setColumnClass(COLUMN_SU_SPACE_USAGE, Classification.class);
        spaceUsageModel.setColumnClass(COLUMN_SU_TRAVEL_DISTANCE, LengthFormat.class);
        spaceUsageModel.setColumnClass(COLUMN_SU_AREA_PER_OCCUPANT, AreaFormat.class);
        spaceUsageModel.setColumnClass(COLUMN_SU_ROUTE_COUNT, Integer.class);
        spaceUsageModel.setColumnClass(COLUMN_SU_ROUTE_START_POINT, String.class);

        DefaultTableParameterModel passagewayWidthModel = this.cpMinPassagewayWidthTable.getTableModel();
        passagewayWidthModel.setColumnClass(COLUMN_PW_OCCPANT_COUNT, Integer.class);
        passagewayWidthModel.setColumnClass(COLUMN_PW_TOTAL_DOORS_WIDTH, LengthFormat.class);
        passagewayWidthModel.setColumnClass(COLUMN_PW_TOTAL_PASSAGEWAYS_WIDTH, LengthFormat.class);
        passagewayWidthModel.setColumnClass(COLUMN_PW_MIN_DOOR_WIDTH, LengthFormat.class);
        passagewayWidthModel.setColumnClass(COLUMN_PW_MIN_PASSAGEWAY_WIDTH, LengthFormat.class);

        DefaultTableParameterModel exitNamesModel = this.rpExitClassificationNames.getTableModel();
        exitNamesModel.setColumnClass(COLUMN_EXIT_NAME, Classification.class);
        exitNamesModel.setColumnClass(COLUMN_EXIT_TYPE, String.class);

        DefaultTableParameterModel stairNamesModel = this.rpVerticalAccessStairNames.getTableModel();
        stairNamesModel.setColumnClass(0, Classification.class);

        DefaultTableParameterModel fireZonesModel = this.rpFireZones.getTableModel();
        fireZonesModel.setColumnClass(COLUMN_FIRE_ZONE_USAGE, String.class);
    }

    /**
     * Turns a localized route start text into a stored constant by a case-insensitive prefix test
     * on the localized corner name. Null or any other text gives DOOR; leading spaces are trimmed
     * first.
     */
    private String convertRouteStartPoint(String localized) {

        String routeStartPoint = ROUTE_START_DOOR;
        if (localized != null) {

            localized = localized.trim().toLowerCase();

            String corner = getString("routeStartCornerName").toLowerCase();
            if (localized.startsWith(corner)) {

                routeStartPoint = ROUTE_START_CORNER;
            }
        }

        return routeStartPoint;
    }

    /**
     * Replaces all rows of the matching table with the rows of the external solution. The casts
     * require the source columns to hold exactly these types; other parameters are left untouched.
     */
    public void convertDataSourceSolution(DataSourceSolution solution, TableParameter parameter) {

        if (parameter.equals(cpSpaceUsageTable)) {

            DefaultTableParameterModel sourceModel = solution.getTableModel();
            DefaultTableParameterModel targetModel = parameter.getTableModel();
            targetModel.setRowCount(0);

            for (int i = 0; i < sourceModel.getRowCount(); i++) {

                String usage = (String) sourceModel.getValueAt(i, COLUMN_SU_SPACE_USAGE);
                Double length = (Double) sourceModel.getValueAt(i, COLUMN_SU_TRAVEL_DISTANCE);
                Double areaPerOccupant = (Double) sourceModel.getValueAt(i, COLUMN_SU_AREA_PER_OCCUPANT);
                Integer routeCount = (Integer) sourceModel.getValueAt(i, COLUMN_SU_ROUTE_COUNT);
                String routeStartPoint = (String) sourceModel.getValueAt(i, COLUMN_SU_ROUTE_START_POINT);

                // A missing usage is stored as an empty string rather than null.
                if (usage == null) {
                    usage = "";
                }

                routeStartPoint = convertRouteStartPoint(routeStartPoint);

                Vector<Object> row = new Vector<Object>(N_SPACE_USAGE_TABLE_COLUMNS);
                row.add(COLUMN_SU_SPACE_USAGE, usage);
                row.add(COLUMN_SU_TRAVEL_DISTANCE, length);
                row.add(COLUMN_SU_AREA_PER_OCCUPANT, areaPerOccupant);
                row.add(COLUMN_SU_ROUTE_COUNT, routeCount);
                row.add(COLUMN_SU_ROUTE_START_POINT, routeStartPoint);
                targetModel.addRow(row);
            }

        }
        else if (parameter.equals(cpMinPassagewayWidthTable)) {

            DefaultTableParameterModel sourceModel = solution.getTableModel();
            DefaultTableParameterModel targetModel = parameter.getTableModel();
            targetModel.setRowCount(0);

            for (int i = 0; i < sourceModel.getRowCount(); i++) {

                Integer occupants = (Integer) sourceModel.getValueAt(i, COLUMN_PW_OCCPANT_COUNT);
                Double totalDoorsWidth = (Double) sourceModel.getValueAt(i, COLUMN_PW_TOTAL_DOORS_WIDTH);
                Double totalPassagewayWidth = (Double) sourceModel.getValueAt(i, COLUMN_PW_TOTAL_PASSAGEWAYS_WIDTH);
                Double minDoorWidth = (Double) sourceModel.getValueAt(i, COLUMN_PW_MIN_DOOR_WIDTH);
                Double minPassagewayWidth = (Double) sourceModel.getValueAt(i, COLUMN_PW_MIN_PASSAGEWAY_WIDTH);

                Vector<Object> row = new Vector<Object>(N_MIN_PASSGEWAY_WIDTH_TABLE_COLUMNS);
                row.add(COLUMN_PW_OCCPANT_COUNT, occupants);
                row.add(COLUMN_PW_TOTAL_DOORS_WIDTH, totalDoorsWidth);
                row.add(COLUMN_PW_TOTAL_PASSAGEWAYS_WIDTH, totalPassagewayWidth);
                row.add(COLUMN_PW_MIN_DOOR_WIDTH, minDoorWidth);
                row.add(COLUMN_PW_MIN_PASSAGEWAY_WIDTH, minPassagewayWidth);
                targetModel.addRow(row);
            }
        }
    }

    /**
     * Adds each classified entity with a non-blank class that matches a name in any row of the
     * requested exit type. The set removes duplicates when several rows match. A model is needed
     * whenever the exit classification is set.
     */
    protected void getExits(Set<IComponent> exits, String exitType) {

        Model model = getTargetModel();

        Classification exitClassification = rpExitClassification.getClassification();
        if (exitClassification != null) {

            SEntity[] all = model.findAll(
                                           SEntity.class, exitClassification.getFilter(),
                                           true);

            DefaultTableParameterModel tm = rpExitClassificationNames.getTableModel();

            for (SEntity exit : all) {
                String clazz = exitClassification.getClassification(exit);
                if (clazz != null && clazz.trim().length() > 0) {
                    for (int j = 0; j < tm.getRowCount(); j++) {
                        Object type = tm.getValueAt(j, 1);
                        if (type != null && type.equals(exitType)) {
                            Object name = tm.getValueAt(j, 0);
                            if (name != null) {
                                if (ConstraintUtils.isValueIncluded(name.toString(), clazz, false)) {
                                    exits.add(exit);
                                }
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * Doors and windows are replaced by the openings they fill, or kept when they fill none;
     * openings are kept as is. Any other classified entity is dropped, so the set feeds
     * RoutePlugin only doors, windows and openings.
     */
    private Set<IComponent> getExitEntities() {

        if (this.exitEntities == null) {

            this.exitEntities = new HashSet<IComponent>(37);

            HashSet<IComponent> tmp = new HashSet<IComponent>(37);

            getExits(tmp, EXIT);
            getExits(tmp, SECONDARY_EXIT);

            for (IComponent entity : tmp) {

                if (entity instanceof SDoor || entity instanceof SWindow) {

                    SortedSet<SOpening> openings = ((SEntity) entity).getRelated(SFills.class, true, SOpening.class);
                    if (openings.isEmpty()) {

                        this.exitEntities.add(entity);

                    }
                    else {

                        this.exitEntities.addAll(openings);
                    }

                }
                else if (entity instanceof SOpening) {

                    this.exitEntities.add(entity);
                }
            }
        }

        return this.exitEntities;
    }

    /**
     * Walks the route and records, under each space's compartment, the components of every edge as
     * a passage. It also records the components at the points consecutive edges share, as doors,
     * plus the first door out of the space for door-start routes and the exit the route ends at.
     * checkRouteWidths later checks these records against occupancy.
     */
    private void setSpaceToRouteComponentInfos(SpaceInfo spaceInfo, Route route) {

        RouteEdge[] edges = route.getEdges();

        if (edges.length == 0) {

            return;
        }

        // Sorted so that createKey gives the same key for the same components; it is reused for
        // every edge.
        TreeSet<IComponent> edgeComponents = new TreeSet<IComponent>();

        IComponent[] lastComponents = new IComponent[0];

        for (int j = 0; j < edges.length; j++) {

            RouteGraphEdge edge = (RouteGraphEdge) edges[j];

            IComponent[] currentComponents = edge.getComponents();

            if (currentComponents.length == 0) {

                continue;
            }

            // Corner-start routes begin inside the space, so no exit door of the space is recorded
            // for them.
            if (j == 0 && !spaceInfo.isRoutesFromCorner()) {

                SortedSet<IComponent> commonComponents = getCommonEndPointComponents(spaceInfo.component,
                                                                                     currentComponents[0]);

                // A door between two spaces in different compartments is treated as a fire door;
                // non-space components never count.
                boolean fireCompartment = isDifferentFireCompartment(spaceInfo.component, currentComponents[0]);

                RouteComponentInfo edgeComponentInfo = getRouteComponentInfo(commonComponents, true, fireCompartment);
                edgeComponentInfo.addSpaceToEscapeAreaInfo(spaceInfo);
            }

            edgeComponents.clear();
            Collections.addAll(edgeComponents, currentComponents);

            RouteComponentInfo edgeComponentInfo = getRouteComponentInfo(edgeComponents, false, false);
            edgeComponentInfo.addSpaceToEscapeAreaInfo(spaceInfo);

            if (lastComponents.length > 0) {
                SortedSet<IComponent> commonComponents = getCommonEndPointComponents(lastComponents[0],
                                                                                     currentComponents[0]);

                boolean fireCompartment = isDifferentFireCompartment(lastComponents[0], currentComponents[0]);

                RouteComponentInfo routeComponentInfo = getRouteComponentInfo(commonComponents, true, fireCompartment);
                routeComponentInfo.addSpaceToEscapeAreaInfo(spaceInfo);
            }

            lastComponents = currentComponents;
        }

        // The route's final exit is always recorded as a fire door record.
        if (lastComponents.length > 0) {
            SortedSet<IComponent> routeExits = getCommonExitEndPointComponents(lastComponents[0]);
            if (!routeExits.isEmpty()) {
                RouteComponentInfo routeComponentInfo = getRouteComponentInfo(routeExits, true, true);
                routeComponentInfo.addSpaceToEscapeAreaInfo(spaceInfo);
            }
        }
    }

    /**
     * Compares compartments by identity. Looking up the other space may compute its routes if it
     * has no SpaceInfo yet.
     */
    private boolean isDifferentFireCompartment(IComponent c1, IComponent c2) {

        if (c1 instanceof SSpace && c2 instanceof SSpace) {

            return getSpaceInfo((SSpace) c1).compartment != getSpaceInfo((SSpace) c2).compartment;
        }
        else {

            return false;
        }
    }

    /**
     * End points are compared by identity, so only end point objects the plugin shares between
     * both components are found.
     */
    private SortedSet<IComponent> getCommonEndPointComponents(IComponent c1, IComponent c2) {

        TreeSet<IComponent> result = new TreeSet<IComponent>();

        RoutePlugin rp = RoutePlugin.getInstance();

        RouteEndPoint[] endPoints1 = rp.getEndPoints(c1);
        RouteEndPoint[] endPoints2 = rp.getEndPoints(c2);

        for (RouteEndPoint p1 : endPoints1) {

            for (RouteEndPoint p2 : endPoints2) {

                if (p1 == p2) {

                    result.add(p1.getComponent());
                }
            }
        }

        return result;
    }

    private SortedSet<IComponent> getCommonExitEndPointComponents(IComponent c) {

        TreeSet<IComponent> result = new TreeSet<IComponent>();

        RoutePlugin rp = RoutePlugin.getInstance();

        RouteEndPoint[] endPoints = rp.getEndPoints(c);

        Set<IComponent> exits = getExitEntities();

        for (RouteEndPoint p : endPoints) {

            if (exits.contains(p.getComponent())) {

                result.add(p.getComponent());
            }
        }

        return result;
    }

    /**
     * Checks the source, target and all components of every edge of every route. Example: with a
     * 2100 minimum, a door of 2080 gives 20 > 10 and is returned once, even when many routes pass
     * it.
     */
    private IComponent[] getTooLowComponents(Route[] routes) {

        double minH = cpMinPassagewayHeight.getDoubleValue();

        HashSet<IComponent> result = null;

        for (int i = 0; i < routes.length; i++) {

            RouteEdge[] edges = routes[i].getEdges();

            for (int j = 0; j < edges.length; j++) {

                RouteGraphEdge edge = (RouteGraphEdge) edges[j];

                IComponent source = ((RouteEndPoint) edge.getSource()).getComponent();
                if (source != null) {

                    ComponentInfo componentInfo = getComponentInfo(source);

                    Double h = componentInfo.height;
                    if (h != null && minH - h > HEIGHT_CHECK_TOLERANCE) {

                        if (result == null) {

                            result = new HashSet<IComponent>();
                        }

                        result.add(componentInfo.getIssueComponent());
                    }
                }

                IComponent target = edge.getTargetEndPoint().getComponent();
                if (target != null) {

                    ComponentInfo componentInfo = getComponentInfo(target);

                    Double h = componentInfo.height;
                    if (h != null && minH - h > HEIGHT_CHECK_TOLERANCE) {

                        if (result == null) {

                            result = new HashSet<IComponent>();
                        }

                        result.add(componentInfo.getIssueComponent());
                    }
                }

                IComponent[] components = edge.getComponents();
                for (int k = 0; k < components.length; k++) {

                    ComponentInfo componentInfo = getComponentInfo(components[k]);

                    Double h = componentInfo.height;
                    if (h != null && minH - h > HEIGHT_CHECK_TOLERANCE) {

                        if (result == null) {

                            result = new HashSet<IComponent>();
                        }

                        result.add(componentInfo.getIssueComponent());
                    }
                }
            }
        }

        return result == null ? new IComponent[0] : result.toArray(new IComponent[result.size()]);
    }

    /* package */double getLength(RouteGraphEdge rge) {

        // This is the travel length used in reports, not the search weight, which is the edge's
        // own generator length.
        double result = 0.0;

        // Manhattan stairs: the vertical rise times |multiplier| plus the plan lengths of the
        // generated sub-edges. Example: rise 3000, multiplier 2, plan lengths 2000 and 1500 give
        // 6000 + 3500 = 9500. Other edges sum their sub-edges, or use the straight end point
        // distance when there are none.
        boolean manhattanStairs = STAIR_METHODS_MANHATTAN.equals(rpStairLengthMethod.getEnumValue().getSelectedItem());

        RouteGenerator routeGenerator = getWeightGetter().getRouteGenerator();

        if (manhattanStairs && rge.getComponent(SStair.class) != null) {

            double stairMultiplierZ = Math.abs(rpStairVerticalRouteMultiplier.getDoubleValue());

            result += stairMultiplierZ * Math.abs(rge.getSourcePoint().z - rge.getTargetPoint().z);

            for (RouteEdge stairEdge : rge.getRouteEdges(routeGenerator)) {

                result += GeomUtils2D.length(stairEdge.getSourcePoint(), stairEdge.getTargetPoint());
            }

        }
        else {

            RouteEdge[] edges = rge.getRouteEdges(routeGenerator);
            if (edges == null || edges.length == 0) {

                result = rge.getSourceEndPoint().distance(rge.getTargetEndPoint());

            }
            else {

                for (int i = 0; i < edges.length; i++) {

                    result += edges[i].getLength();
                }
            }
        }

        return result;
    }

    /* package */double getRouteLength(Route route) {

        // Graph edges use getLength, so the stair method applies; other edges use their own
        // length.
        double result = 0.0;

        for (RouteEdge edge : route.getEdges()) {

            if (edge instanceof RouteGraphEdge) {

                result += getLength((RouteGraphEdge) edge);

            }
            else {

                result += edge.getLength();
            }
        }

        return result;
    }

    /**
     * Returns the least adjusted length and the shared length of that route. Example: multiplier
     * 1.5, routes of 40 with 10 shared and 43 with none give 45 and 43, so {43, 0}. With no routes
     * the result is {Double.MAX_VALUE, 0}.
     */
    private double[] getShortestRouteLength(Route[] routes, RouteEdge[][] sharedEdges) {

        double sharedMultiplier = this.rpSharedRouteMultiplier.getDoubleValue() - 1.0;

        double result = Double.MAX_VALUE;
        double sharedResult = 0.0;

        for (int i = 0; i < routes.length; i++) {

            double len = getRouteLength(routes[i]);

            double sharedLen = 0.0;
            if (sharedMultiplier > 0.0 && sharedEdges != null && sharedEdges[i] != null && sharedEdges[i].length > 0) {

                for (int j = 0; j < sharedEdges[i].length; j++) {

                    sharedLen += sharedEdges[i][j].getLength();
                }
            }

            len += sharedMultiplier * sharedLen;
            if (len < result) {

                result = len;
                sharedResult = sharedLen;
            }
        }

        return new double[] {result, sharedResult};
    }

    /**
     * A route whose single edge starts and ends at the same point, used when a start point is
     * already an exit.
     */
    private Route createZeroRoute(RouteEndPoint point) {

        RouteEdge edge = new RouteEdge(point, point, 1);

        RouteGraphEdge graphEdge =
                new RouteGraphEdge(
                        point, point,
                        new RouteEdge[] {edge}, new IComponent[0]);

        RouteEdge[] graphEdges =
                new RouteEdge[] {graphEdge};

        return new Route(graphEdges);
    }

    /**
     * Occupant count of the space, or null when its usage row gives none.
     */
    public Number getOccupancy(SSpace space) {

        return getSpaceInfo(space).occupantCount;
    }

    /**
     * Example: rows for 50, 100 and 200 occupants; 75 selects the 100 row and 300 falls back to
     * the 200 row. Null only when no row has an occupant count.
     */
    protected OccupancyInfo getOccupancyInfo(int occupancy) {

        OccupancyInfo result = null;

        if (this.occupancyInfos == null) {

            DefaultTableParameterModel tableModel = this.cpMinPassagewayWidthTable.getTableModel();
            int nRows = tableModel.getRowCount();

            ArrayList<OccupancyInfo> tmpList = new ArrayList<OccupancyInfo>(nRows);

            for (int i = 0; i < nRows; i++) {

                OccupancyInfo info = new OccupancyInfo(i);
                if (info.occupantCount != null) {

                    tmpList.add(info);
                }
            }

            // Sort list so that < comparison works
            this.occupancyInfos = tmpList.toArray(new OccupancyInfo[tmpList.size()]);
            // Sorted ascending by occupant count, so the first row at or above the occupancy is
            // the tightest threshold.
            Arrays.sort(this.occupancyInfos);
        }

        for (int i = 0; i < this.occupancyInfos.length; i++) {

            if (occupancy <= this.occupancyInfos[i].occupantCount.intValue()) {

                result = this.occupancyInfos[i];
                break;
            }
        }

        if (result == null && this.occupancyInfos.length > 0) {

            result = this.occupancyInfos[this.occupancyInfos.length - 1];
        }

        return result;
    }

    /**
     * A copy of one width table row. A row outside the table leaves every value null, so
     * getOccupancyInfo drops it.
     */
    private final class OccupancyInfo implements Comparable<OccupancyInfo> {

        private Number occupantCount = null;

        private Number minDoorTotalWidth = null;

        private Number minPassageTotalWidth = null;

        private Number minDoorWidth = null;

        private Number minPassageWidth = null;

        private OccupancyInfo(int row) {

            DefaultTableParameterModel tableModel = cpMinPassagewayWidthTable.getTableModel();
            if (row >= 0 && row < tableModel.getRowCount()) {

                this.occupantCount = (Number) tableModel.getValueAt(row, COLUMN_PW_OCCPANT_COUNT);
                this.minDoorTotalWidth = (Number) tableModel.getValueAt(row, COLUMN_PW_TOTAL_DOORS_WIDTH);
                this.minPassageTotalWidth =
                        (Number) tableModel.getValueAt(row, COLUMN_PW_TOTAL_PASSAGEWAYS_WIDTH);
                this.minDoorWidth = (Number) tableModel.getValueAt(row, COLUMN_PW_MIN_DOOR_WIDTH);
                this.minPassageWidth = (Number) tableModel.getValueAt(row, COLUMN_PW_MIN_PASSAGEWAY_WIDTH);
            }
        }

        /**
         * Orders by occupant count only; rows with equal counts keep no defined order between
         * them.
         */
        public int compareTo(OccupancyInfo other) {

            return this.occupantCount.intValue() - other.occupantCount.intValue();
        }
    }

    /**
     * Creates a SpaceInfo for spaces, which computes routes, and a plain ComponentInfo otherwise.
     * Each component is built at most once per run.
     */
    protected ComponentInfo getComponentInfo(IComponent component) {

        ComponentInfo info = null;

        if (this.infoMap == null) {

            this.infoMap = new HashMap<IComponent, ComponentInfo>(673);

        }
        else {

            info = this.infoMap.get(component);
        }

        if (info == null) {

            if (component instanceof SSpace) {

                info = new SpaceInfo((SSpace) component);

            }
            else {

                info = new ComponentInfo(component);
            }

            this.infoMap.put(component, info);
        }

        return info;
    }

    protected SpaceInfo getSpaceInfo(SSpace space) {

        return (SpaceInfo) getComponentInfo(space);
    }

    /* package */Route[] getFullRoutes(SSpace space) {

        // Routes as trimmed to the required count, shortest safe route first.
        return getSpaceInfo(space).routes;
    }

    /* package */Route[] getRoutesToSafePlace(SSpace space) {

        return getSpaceInfo(space).routesToSafePlace;
    }

    /* package */void getSharedEdgesForRoutes(SSpace space, Set<Route> routes, Set<RouteEdge> result) {

        // Index i of sharedEdges belongs to both routes[i] and routesToSafePlace[i], because the
        // two arrays are kept parallel.
        if (this.rpSharedRouteMultiplier.getDoubleValue() > 1.0) { // No need to do anything if value not > 1

            SpaceInfo spaceInfo = getSpaceInfo(space);

            for (int i = 0; i < spaceInfo.routes.length; i++) {

                if (routes.contains(spaceInfo.routes[i])) {

                    Collections.addAll(result, spaceInfo.sharedEdges[i]);
                }
            }

            for (int i = 0; i < spaceInfo.routesToSafePlace.length; i++) {

                if (routes.contains(spaceInfo.routesToSafePlace[i])) {

                    Collections.addAll(result, spaceInfo.sharedEdges[i]);
                }
            }
        }
    }

    /**
     * Example: door components with ids 12 and 40 give "Door12.40.". The sorted set makes the key
     * independent of insertion order.
     */
    private static String createKey(SortedSet<IComponent> keyComponents, boolean isDoor) {

        StringBuilder keyBuffer = new StringBuilder(isDoor ? "Door" : "Space");
        for (IComponent iComponent : keyComponents) {

            keyBuffer.append(iComponent.getId()).append('.');
        }

        return keyBuffer.toString();
    }

    /**
     * The first call for a key decides the record type and its fire door flag; later calls with
     * the same key return that record unchanged.
     */
    private RouteComponentInfo getRouteComponentInfo(SortedSet<IComponent> keyComponents, boolean isDoor, boolean isDifferentFireCompartment) {

        RouteComponentInfo info = null;

        String key = createKey(keyComponents, isDoor);

        if (this.routeComponentInfoMap == null) {

            this.routeComponentInfoMap = new HashMap<String, RouteComponentInfo>(673);

        }
        else {

            info = this.routeComponentInfoMap.get(key);
        }

        if (info == null) {

            if (isDoor) {

                info = new RouteDoorInfo(keyComponents, isDifferentFireCompartment);

            }
            else {

                info = new RouteComponentInfo(keyComponents);
            }

            this.routeComponentInfoMap.put(key, info);
        }

        return info;
    }

    /**
     * Height and width of a component used for headroom and width checks. Both are null for
     * component kinds not handled below.
     */
    private class ComponentInfo {

        protected final Double height;

        protected final Double width;

        protected final IComponent component;

        protected ComponentInfo(IComponent component) {

            this.component = component;

            if (component instanceof SDoor) {

                SDoor door = (SDoor) component;

                this.height = new Double(door.height.getDoubleValue());
                this.width = new Double(door.width.getDoubleValue());

            }
            else if (component instanceof SWindow) {

                SWindow window = (SWindow) component;

                this.height = new Double(window.height.getDoubleValue());
                this.width = new Double(window.width.getDoubleValue());

            }
            else if (component instanceof SOpening) {

                SOpening opening = (SOpening) component;

                double h = opening.height.getDoubleValue();
                double w = opening.width.getDoubleValue();

                // An opening takes the larger of its own and its door fill's size.
                SDoor door = (SDoor) ConstructionUtils.getFillFromOpening(opening, SDoor.class);
                if (door != null) {

                    h = Math.max(h, door.height.getDoubleValue());
                    w = Math.max(w, door.width.getDoubleValue());
                }

                this.height = new Double(h);
                this.width = new Double(w);

            }
            else if (component instanceof SSpace) {

                // The width of a space is the shorter side of its
                // minimum area bounding box

                SSpace space = (SSpace) component;
                // Example: a 4000 × 6000 rectangular footprint gives a width of 4000.
                this.height = new Double(space.height.getDoubleValue());

                Point[] fp = LayoutPlugin.getFootprintCopy(component);

                Point[] mbb = RotatingCalipers.minimumAreaBoundingBox2D(fp);
                Point[] shorter = RotatingCalipers.getShorterBoundingBoxSegment(mbb);

                this.width = new Double(shorter[0].distance(shorter[1]));

            }
            else {

                this.height = null;
                this.width = null;
            }
        }

        /**
         * For an opening with fills, issues point at the first fill, such as its door, which is
         * the object a user sees.
         */
        protected IComponent getIssueComponent() {

            if (this.component instanceof SOpening) {

                SortedSet<SEntity> fills = ((SOpening) this.component).getRelated(SFills.class, false, SEntity.class);
                if (!fills.isEmpty()) {

                    return fills.first();
                }
            }

            return this.component;
        }
    }

    /**
     * Example: length 2 of a five-route array gives its first two; a length of 0 or more than the
     * array returns the array itself.
     */
    private static Route[] subArray(Route[] array, int length) {

        if (length <= 0 || length >= array.length) {

            return array;
        }

        Route[] newArray = new Route[length];

        System.arraycopy(array, 0, newArray, 0, length);

        return newArray;
    }

    /**
     * Routes, occupancy and limits of one space. The constructor reuses stored routes, picks the
     * usage row, computes and trims the routes, then finds shared edges and the compartment.
     */
    private final class SpaceInfo extends ComponentInfo {

        private final double area;

        private Number occupantCount;

        private Number maxTravelDistance;

        private Number minRouteCount;

        private String routeStart;

        /**
         * Orders matching usage rows by larger route count first, then larger travel distance,
         * then more occupants; null counts as 0.
         */
        private final class SpaceInfoParameters implements Comparable<SpaceInfoParameters> {

            private Number occupantCount = null;

            private Number maxTravelDistance = null;

            private Number minRouteCount = null;

            private String routeStart = null;

            public int compareTo(SpaceInfoParameters other) {

                int result = compare(this.minRouteCount, other.minRouteCount);
                if (result == 0) {

                    result = compare(this.maxTravelDistance, other.maxTravelDistance);
                    if (result == 0) {

                        result = compare(this.occupantCount, other.occupantCount);
                    }
                }

                return result;
            }

            private int compare(Number n1, Number n2) {

                double d1 = (n1 != null) ? n1.doubleValue() : 0.0;
                double d2 = (n2 != null) ? n2.doubleValue() : 0.0;

                return -Double.compare(d1, d2); // Sort to biggest first
            }
        }

        private Route[] routes = null;

        private Route[] routesToSafePlace = null;

        private RouteEdge[][] sharedEdges = null;

        private IComponent compartment = null;

        private SpaceInfo(SSpace space) {

            super(space);

            Integer key = new Integer(space.getId());
            // A missing map is created and then filled at the end of the constructor; an existing
            // one supplies cached routes.
            if (routeMap == null) {
                routeMap = new HashMap<Integer, Route[]>(673);
            }
            else {
                this.routes = routeMap.get(key);
            }

            if (safeRouteMap == null) {
                safeRouteMap = new HashMap<Integer, Route[]>(673);
            }
            else {
                this.routesToSafePlace = safeRouteMap.get(key);
            }

            if (sharedEdgesMap == null) {
                sharedEdgesMap = new HashMap<Integer, RouteEdge[][]>(673);
            }
            else {
                this.sharedEdges = sharedEdgesMap.get(key);
            }

            this.area = space.area.getDoubleValue();

            // The most demanding row is tried first; with no matching row the limits stay null.
            SpaceInfoParameters[] params = getParametersSorted(space);
            setParameters(params.length > 0 ? params[0] : null);

            calculateRoutes(space);
            // If the first row asks for more routes than were found, the loop moves to each later
            // row with a strictly smaller count. Example: counts 3, 2, 1 with one route found end
            // on the row with 1, and its route start is then used.
            if (params.length > 1) {

                if (this.minRouteCount != null && this.minRouteCount.intValue() > this.routes.length) {

                    boolean recalculate = false;

                    for (int i = 1; i < params.length; i++) {

                        if (params[i].minRouteCount != null && params[i].minRouteCount.doubleValue() < this.minRouteCount.doubleValue()) {

                            setParameters(params[i]);
                            recalculate = true;
                        }
                    }

                    if (recalculate) {

                        // Clearing forces calculateRoutes to run again, since the chosen row may
                        // start routes from corners instead of doors.
                        this.routes = null;
                        this.sharedEdges = null;
                        calculateRoutes(space);
                    }
                }
            }

            // Example: 4 routes found and 2 required keeps the two shortest.
            if (this.minRouteCount != null) {
                // From user's point of view the search ends here
                this.routes = subArray(this.routes, this.minRouteCount.intValue());
                this.routesToSafePlace = subArray(this.routesToSafePlace, this.minRouteCount.intValue());
            }

            // Shared edges are recomputed whenever stored ones no longer match the trimmed route
            // count.
            if (this.sharedEdges == null || this.sharedEdges.length != this.routes.length) {

                this.sharedEdges = findSharedEdges();
            }

            routeMap.put(key, this.routes);
            safeRouteMap.put(key, this.routesToSafePlace);
            sharedEdgesMap.put(key, this.sharedEdges);

            initCompartment(space);
        }

        /**
         * Example: area 47.5 with 10 per occupant gives ceil(4.75) = 5 occupants. A missing or
         * non-positive area per occupant leaves the count null.
         */
        private SpaceInfoParameters[] getParametersSorted(SSpace space) {

            Classification classification = rpSpaceClassification.getClassification();
            String usage = (classification != null) ? classification.getClassification(space) : null;
            int[] rows = cpSpaceUsageTable.getMatchingRows(usage, COLUMN_SU_SPACE_USAGE);

            SpaceInfoParameters[] result = new SpaceInfoParameters[rows.length];
            for (int i = 0; i < rows.length; i++) {

                int row = rows[i];

                SpaceInfoParameters params = new SpaceInfoParameters();

                params.maxTravelDistance = (Number) cpSpaceUsageTable.getValueAt(row, COLUMN_SU_TRAVEL_DISTANCE);
                params.minRouteCount = (Number) cpSpaceUsageTable.getValueAt(row, COLUMN_SU_ROUTE_COUNT);
                params.routeStart = (String) cpSpaceUsageTable.getValueAt(row, COLUMN_SU_ROUTE_START_POINT);

                Number areaPerOcc = (Number) cpSpaceUsageTable.getValueAt(row, COLUMN_SU_AREA_PER_OCCUPANT);
                if (areaPerOcc != null && areaPerOcc.doubleValue() > 0.0) {

                    params.occupantCount = new Integer((int) Math.ceil(this.area / areaPerOcc.doubleValue()));
                }
                else {

                    params.occupantCount = null;
                }

                result[i] = params;
            }

            Arrays.sort(result);

            return result;
        }

        /**
         * A null argument keeps the current values.
         */
        private void setParameters(SpaceInfoParameters params) {

            if (params != null) {

                this.maxTravelDistance = params.maxTravelDistance;
                this.minRouteCount = params.minRouteCount;
                this.routeStart = params.routeStart;

                this.occupantCount = params.occupantCount;
            }
        }

        private boolean isRoutesFromCorner() {

            return ROUTE_START_CORNER.equals(this.routeStart);
        }

        /**
         * Recomputes unless both cached arrays exist with equal length. Safe routes are sorted
         * with the full routes moved in parallel. A later safe route equal to an earlier one is
         * removed from both arrays, so the indices stay aligned.
         */
        private void calculateRoutes(SSpace space) {

            if (this.routes == null || this.routesToSafePlace == null || this.routes.length != this.routesToSafePlace.length) {

                RouteGraph.setWeightGetter(getWeightGetter());

                ArrayList<Route> routeList = initRoutes(space);

                ArrayList<Route> safeRouteList = initRoutesToSafePlace(routeList, space);

                this.routes = routeList.toArray(new Route[routeList.size()]);
                this.routesToSafePlace = safeRouteList.toArray(new Route[safeRouteList.size()]);

                ArrayUtils.sort(getWeightGetter().getRouteGenerator(), this.routesToSafePlace, new Object[][] {this.routes}); // Sort shortest routes first

                for (int i = this.routesToSafePlace.length - 1; i >= 1; i--) {

                    int index = ArrayUtils.indexOf(this.routesToSafePlace, this.routesToSafePlace[i]);
                    if (index < i) {

                        // route[ i ] is a duplicate of a one of the first routes
                        this.routesToSafePlace[i] = null;
                        this.routes[i] = null;
                    }
                }

                this.routesToSafePlace = (Route[]) ArrayUtils.removeNulls(this.routesToSafePlace);
                this.routes = (Route[]) ArrayUtils.removeNulls(this.routes);
            }
        }

        /**
         * Counts how often each generated sub-edge appears across all safe routes; result[i] lists
         * the sub-edges of safe route i counted more than once. A sub-edge repeated inside one
         * route is counted too. One route gives an empty list, and none gives an empty outer
         * array.
         */
        private RouteEdge[][] findSharedEdges() {

            RouteEdge[][] result = new RouteEdge[this.routes.length][];

            if (this.routes.length == 1) {

                result[0] = new RouteEdge[0];

            }
            else if (this.routes.length > 1) {

                HashMap<RouteEdge, Integer> map = new HashMap<RouteEdge, Integer>(101);

                RouteGenerator generator = getWeightGetter().getRouteGenerator();

                final Integer one = new Integer(1);

                for (Route route : this.routesToSafePlace) {

                    for (RouteEdge edge : route.getEdges()) {

                        if (edge instanceof RouteGraphEdge) {

                            RouteEdge[] genEdges = ((RouteGraphEdge) edge).getRouteEdges(generator);
                            if (genEdges != null) {

                                for (RouteEdge genEdge : genEdges) {

                                    Integer refCount = map.get(genEdge);
                                    if (refCount == null) {

                                        map.put(genEdge, one);

                                    }
                                    else {

                                        map.put(genEdge, new Integer(refCount.intValue() + 1));
                                    }
                                }
                            }
                        }
                    }
                }

                ArrayList<RouteEdge> shared = new ArrayList<RouteEdge>();
                for (int i = 0; i < this.routesToSafePlace.length; i++) {

                    for (RouteEdge edge : this.routesToSafePlace[i].getEdges()) {

                        if (edge instanceof RouteGraphEdge) {

                            RouteEdge[] genEdges = ((RouteGraphEdge) edge).getRouteEdges(generator);
                            if (genEdges != null) {

                                for (RouteEdge genEdge : genEdges) {

                                    // Every sub-edge looked up here was counted by the first loop
                                    // with the same generator, so the map entry exists.
                                    if (map.get(genEdge).intValue() > 1) {

                                        shared.add(genEdge);
                                    }
                                }
                            }
                        }
                    }

                    result[i] = shared.toArray(new RouteEdge[shared.size()]);

                    shared.clear();
                }
            }

            return result;
        }

        /**
         * Start points are the merged space's corner points in corner mode, otherwise its
         * non-corner points. With one start, the graph returns its shortest routes to the exits.
         * With several, each exit gets its shortest route to any start, reversed to run from the
         * start. Routes entering a lower priority fire zone are then dropped.
         */
        private ArrayList<Route> initRoutes(SSpace space) {

            boolean corner = isRoutesFromCorner();

            RoutePlugin routePlugin = RoutePlugin.getInstance();

            MergedSpace mergedSpace = routePlugin.getMergedSpace(space);

            RouteEndPoint[] allEndPoints = routePlugin.getEndPoints(mergedSpace);

            // End point type 5 is a corner
            HashSet<RouteEndPoint> startPoints = new HashSet<RouteEndPoint>();
            for (int i = 0; i < allEndPoints.length; i++) {

                if (corner && allEndPoints[i].getType() == 5
                        || !corner && allEndPoints[i].getType() != 5) {
                    startPoints.add(allEndPoints[i]);
                }
            }

            Collection<IComponent> exits = getExitEntities();
            HashSet<RouteEndPoint> exitPoints = new HashSet<RouteEndPoint>();
            for (IComponent exit : exits) {
                Collections.addAll(exitPoints, routePlugin.getEndPoints(exit));
            }

            ArrayList<Route> routeList = new ArrayList<Route>();

            if (startPoints.size() == 1) {

                RouteEndPoint start = startPoints.iterator().next();
                // A start that is itself an exit gets a zero route instead of a search.
                if (exitPoints.contains(start)) {

                    routeList.add(createZeroRoute(start));

                }
                else {

                    RouteEndPoint[] ends = exitPoints.toArray(new RouteEndPoint[exitPoints.size()]);

                    Route[] shortestRoutes = routePlugin.getGraph().getShortestRoutes(start, ends);
                    if (shortestRoutes != null && shortestRoutes.length > 0) {

                        routeList.addAll(Arrays.asList(shortestRoutes));
                    }
                }

            }
            else {
                for (RouteEndPoint exit : exitPoints) {

                    Route route = null;

                    if (startPoints.contains(exit)) {

                        route = createZeroRoute(exit);

                    }
                    else {

                        route = routePlugin.getShortestRoute(exit, startPoints);
                    }

                    if (route != null) {

                        // Reversed so that every route runs from the space towards the exit, as
                        // the door swing and safe place checks expect.
                        route.reverse();
                        routeList.add(route);
                    }
                }
            }

            // Still null when a SpaceInfo is built before any preCheck in this session, such as
            // after the rule has been read back.
            if (spacePriorities == null) {

                preCalculatePriorities();
            }

            // Example: space priority 3 (a missing priority counts as the largest integer), with
            // edges in zones 3, 1 and 2. 3 ≤ 3 and 1 ≤ 3 pass, but 2 > 1 removes the route.
            if (!spacePriorities.isEmpty()) {
                // Test if route travels throaght an area that has lower priority
                Iterator<Route> iter = routeList.iterator();
                while (iter.hasNext()) {

                    Route route = iter.next();
                    Integer lastPriority = spacePriorities.get(space);
                    if (lastPriority == null) {

                        lastPriority = Integer.MAX_VALUE;
                    }

                    for (RouteEdge edge : route.getEdges()) {

                        if (edge instanceof RouteGraphEdge) {

                            Integer priority = getEdgePriority((RouteGraphEdge) edge);

                            if (priority != null) {

                                if (priority.intValue() > lastPriority.intValue()) {

                                    iter.remove();
                                    break;

                                }
                                else {

                                    lastPriority = priority;
                                }
                            }
                        }
                    }
                }
            }

            return routeList;
        }

        /**
         * Each route is cut before its first edge whose compartment differs from that of the first
         * edge, compared by identity. Example: edges in compartments A, A, B keep two edges.
         * Without fire compartments the full routes are used, so the lists stay parallel.
         */
        private ArrayList<Route> initRoutesToSafePlace(ArrayList<Route> routeList, SSpace space) {

            ArrayList<Route> safeRouteList = new ArrayList<Route>();

            Model model = getTargetModel();
            if (model != null && model.getComponentCount(SFireCompartment.class, true) > 0) {

                Route routeToSafePlace;

                Iterator<Route> iter = routeList.iterator();
                while (iter.hasNext()) {

                    RouteEdge[] edges = iter.next().getEdges();

                    ArrayList<RouteEdge> toSafePlace = new ArrayList<RouteEdge>(edges.length);

                    CompartmentationPlugin cp = CompartmentationPlugin.getInstance();
                    Object firstCompartment = null;
                    Object edgeCompartment;
                    for (int i = 0; i < edges.length; i++) {

                        RouteGraphEdge edge = (RouteGraphEdge) edges[i];
                        edgeCompartment = null;
                        IComponent[] components = edge.getComponents();
                        for (int j = 0; j < components.length; j++) {

                            if (components[j] instanceof SSpace) {

                                Collection< ? > compartments = cp.getIntersectionCompartments(
                                                                                               components[j],
                                                                                               SFireCompartment.class, 0.8);

                                // The first intersecting compartment of the first space component
                                // decides the edge's compartment.
                                if (!compartments.isEmpty()) {

                                    edgeCompartment = compartments.iterator().next();
                                    break;
                                }
                            }
                        }

                        if (i == 0) {

                            firstCompartment = edgeCompartment;
                        }

                        if (firstCompartment != edgeCompartment) {

                            // Reached a safe place
                            break;
                        }

                        toSafePlace.add(edge);
                    }

                    RouteEdge[] edgesToSafePlace = toSafePlace.toArray(new RouteEdge[toSafePlace.size()]);

                    routeToSafePlace = new Route(edgesToSafePlace);
                    safeRouteList.add(routeToSafePlace);
                }
            }
            else {

                safeRouteList.addAll(routeList);
            }

            return safeRouteList;
        }

        /**
         * Uses the first storey. Without compartments the storey itself is the compartment;
         * otherwise it is the last compartment in set order whose area meets the space. With no
         * storey the compartment stays null and check records no widths.
         */
        private void initCompartment(SSpace space) {

            SortedSet<SBuildingStorey> storeys = space.getRelated(SContains.class, false, SBuildingStorey.class);

            if (!storeys.isEmpty()) {

                SBuildingStorey storey = storeys.first();

                SortedSet<SFireCompartment> compartments = storey.getRelated(SContains.class, true, SFireCompartment.class);

                if (compartments.isEmpty()) {

                    this.compartment = storey;

                }
                else {

                    Area spaceArea = LayoutPlugin.getArea(space);

                    for (SFireCompartment comp : compartments) {

                        Area compartmentArea = LayoutPlugin.getAreaCopy(comp);
                        compartmentArea.intersect(spaceArea);

                        if (!compartmentArea.isEmpty()) {

                            this.compartment = comp;
                        }
                    }
                }
            }
        }
    }

    /**
     * One door set or passage crossed by routes, with the escape areas using it grouped by the
     * compartment of their spaces.
     */
    private class RouteComponentInfo {

        private final HashMap<IComponent, EscapeAreaInfo> escapeAreaInfoMap = new HashMap<IComponent, EscapeAreaInfo>();

        private final ComponentInfo[] componentInfos;

        private EscapeAreaInfo biggest = null;

        protected RouteComponentInfo(Collection<IComponent> routeComponents) {

            this.componentInfos = new ComponentInfo[routeComponents.size()];

            int i = 0;
            Iterator<IComponent> iter = routeComponents.iterator();
            while (iter.hasNext()) {

                this.componentInfos[i++] = getComponentInfo(iter.next());
            }
        }

        /**
         * Members without a width are never too narrow; see WIDTH_CHECK_TOLERANCE for the
         * comparison.
         */
        protected Collection<ComponentInfo> getTooNarrowComponentInfos(double minWidth) {

            Collection<ComponentInfo> result = null;

            for (ComponentInfo info : this.componentInfos) {
                if (info.width != null && minWidth - info.width.doubleValue() >= WIDTH_CHECK_TOLERANCE) {

                    if (result == null) {

                        result = new ArrayList<ComponentInfo>();
                    }

                    result.add(info);
                }
            }

            if (result == null) {
                result = Collections.emptyList();
            }

            return result;
        }

        /**
         * Spaces of the same compartment share one escape area, so their occupancies add up.
         */
        protected void addSpaceToEscapeAreaInfo(SpaceInfo spaceInfo) {

            EscapeAreaInfo escapeArea = this.escapeAreaInfoMap.get(spaceInfo.compartment);
            if (escapeArea == null) {

                escapeArea = new EscapeAreaInfo();
                this.escapeAreaInfoMap.put(spaceInfo.compartment, escapeArea);
            }

            escapeArea.addSpace(spaceInfo);
        }

        /**
         * Computed once and cached, so spaces added afterwards are not reflected; on equal totals
         * the first area found is kept.
         */
        protected EscapeAreaInfo getBiggestEscapeArea() {

            if (this.biggest == null) {

                for (EscapeAreaInfo current : this.escapeAreaInfoMap.values()) {

                    if (this.biggest == null || this.biggest.getTotalOccupancy() < current.getTotalOccupancy()) {

                        this.biggest = current;
                    }
                }
            }

            return this.biggest;
        }
    }

    /**
     * Door records remember whether the door was found between compartments; only those are summed
     * as fire doors.
     */
    private final class RouteDoorInfo extends RouteComponentInfo {

        private final boolean isFireDoor;

        private RouteDoorInfo(Collection<IComponent> doors, boolean isFirecompartment) {

            super(doors);

            this.isFireDoor = isFirecompartment;
        }
    }

    /**
     * The spaces whose routes use one record within one compartment; the set drops repeated
     * spaces.
     */
    private final class EscapeAreaInfo {

        private final TreeSet<SSpace> spaces = new TreeSet<SSpace>();

        private Integer totalOccupancy = null;

        private void addSpace(SpaceInfo spaceInfo) {

            this.spaces.add((SSpace) spaceInfo.component);
        }

        /**
         * Cached at first call; spaces with null occupancy add 0.
         */
        public int getTotalOccupancy() {

            if (this.totalOccupancy == null) {

                int sum = 0;
                Iterator<SSpace> iter = this.spaces.iterator();
                while (iter.hasNext()) {

                    Number occ = getSpaceInfo(iter.next()).occupantCount;

                    if (occ != null) {

                        sum += occ.intValue();
                    }
                }

                this.totalOccupancy = new Integer(sum);
            }

            return this.totalOccupancy.intValue();
        }

        public IComponent[] getSpaces() {

            return this.spaces.toArray(new IComponent[this.spaces.size()]);
        }

        /**
         * Space ids in sorted order, so areas with the same spaces share a fire door group in
         * checkRouteWidths.
         */
        private String getKey() {

            StringBuilder keyBuffer = new StringBuilder();
            Iterator<SSpace> iter = this.spaces.iterator();
            while (iter.hasNext()) {

                int id = iter.next().getId();
                keyBuffer.append(id).append('.');
            }

            return keyBuffer.toString();
        }
    }

    /////////////////////////////////////////////////////////////
    // UI
    ////////////////////////////////////////////////////////////////

    /**
     * Query of whether the parameters of a constraint can be modified.
     */
    public boolean hasSettingDialog() {

        return true;
    }

    /**
     * Query of whether the constraint has a tools panel, i.e. a panel
     * showing details of a selected issue and providing means to
     * manipulate issues.
     */
    public boolean hasToolsPanel() {

        return true;
    }

    /**
     * Constructs the settings panel of a constraint.
     */
    @Override
    protected ConstraintSettingsPanel createSettingsPanel() {

        return new EscapeRouteConstraintSettingsPanel(this);
    }

    /**
     * Gets the tools panel of a constraint.
     */
    public ConstraintToolsPanel getToolsPanel() {

        // Visualizations are added on creation only when results exist for a relevant model; the
        // panel is refreshed on every call.
        if (this.toolsPanel == null) {

            this.toolsPanel = new EscapeRouteConstraintToolsPanel(this);

            if (isChecked() && isEvaluationPossible()) {

                this.toolsPanel.addVisualizations();
            }
        }

        this.toolsPanel.updateUI();

        return this.toolsPanel;
    }

    /**
     * Gets a comment describing why checking can be irrelevant
     */
    public String getIrrelevantComment() {

        // An empty string means the check is relevant; a model without spaces yields the common
        // explanation.
        String comment = "";
        Model model = getTargetModel();

        if (model != null && model.getComponentCount(SSpace.class, true) == 0) {

            comment = ConstraintUtils.getCommonIrrelevantComment(new Class[] {SSpace.class});
        }

        return comment;
    }

    /**
     * Query of whether evaluation is possible in the target model.
     */
    public boolean isEvaluationPossible() {

        return getIrrelevantComment().length() == 0;
    }

    ///-------------- Visualization support ------------------

    private transient HashSet<RouteEdge> vizSharedEdges = null;

    private transient HashSet<RouteEdge> vizRouteEdges = null;

    private transient HashSet<SBuildingStorey> vizStories = null;

    private transient HashSet<SSpace> vizSpaces = null;

    private transient HashSet<SDoor> vizDoors = null;

    /**
     * Each visualization pass starts with empty collections, so the previous problem's routes are
     * not drawn again.
     */
    @Override
    public void preVisualize(VisualizerInterface visualizer) {

        if (vizSharedEdges == null) {

            vizSharedEdges = new HashSet<RouteEdge>();

        }
        else {

            vizSharedEdges.clear();
        }

        if (vizRouteEdges == null) {

            vizRouteEdges = new HashSet<RouteEdge>();

        }
        else {

            vizRouteEdges.clear();
        }

        if (vizStories == null) {

            vizStories = new HashSet<SBuildingStorey>();

        }
        else {

            vizStories.clear();
        }

        if (vizSpaces == null) {

            vizSpaces = new HashSet<SSpace>();

        }
        else {

            vizSpaces.clear();
        }

        if (vizDoors == null) {

            vizDoors = new HashSet<SDoor>();

        }
        else {

            vizDoors.clear();
        }

        super.preVisualize(visualizer);
    }

    /**
     * Collects, for each space in the problem, all its routes, their storeys and, with a
     * multiplier above 1, their shared edges; doors are collected for red highlighting.
     */
    @Override
    public void visualize(Problem problem, VisualizerInterface visualizer) {

        super.visualize(problem, visualizer);

        if (this.toolsPanel != null) {

            Collection<Entity> entities = problem.getAllInvolvedEntities();

            Iterator<Entity> iter = entities.iterator();
            while (iter.hasNext()) {

                Entity next = iter.next();
                if (next instanceof SSpace) {

                    this.vizSpaces.add((SSpace) next);

                    SpaceInfo spaceInfo = getSpaceInfo((SSpace) next);
                    for (int i = 0; i < spaceInfo.routes.length; i++) {

                        Collections.addAll(this.vizRouteEdges, spaceInfo.routes[i].getEdges());

                        if (rpSharedRouteMultiplier.getDoubleValue() > 1.0) {

                            Collections.addAll(this.vizSharedEdges, spaceInfo.sharedEdges[i]);
                        }
                    }

                    this.vizStories.addAll(((SSpace) next).getRelated(SContains.class, false, SBuildingStorey.class));

                }
                else if (next instanceof SDoor) {

                    this.vizDoors.add((SDoor) next);
                }
            }
        }
    }

    @Override
    public void postVisualize(VisualizerInterface visualizer) {

        // Like visualize, only while a tools panel exists.
        if (this.toolsPanel != null) {

            // The tools panel draws the routes, the spaces, the shared edges and the storey fire
            // compartments; the doors are drawn through the visualizer directly.
            this.toolsPanel.visualizeComponents(this.vizRouteEdges, this.vizSpaces);
            this.toolsPanel.visualizeRoutes(this.vizRouteEdges, this.vizSharedEdges);
            this.toolsPanel.visualizeFireCompartments(this.vizStories);

            visualizer.visualize(new ComponentVisualizationTask(this.vizDoors, new Color3f(1, 0, 0)));
        }

        super.postVisualize(visualizer);

        // Let the GC collect the entries
        this.vizSharedEdges.clear();
        // The sets are emptied after drawing so they do not hold entities until the next pass.
        this.vizRouteEdges.clear();
        this.vizStories.clear();
        this.vizSpaces.clear();
        this.vizDoors.clear();
    }

    /**
     * {@inheritDoc}
     */
    protected Class< ? extends Entity> getCheckedClass() {

        // The broad class is narrowed by accept, which passes only spaces.
        return SEntity.class;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public boolean accept(Entity entity) {

        // we check only Spaces and only when there is classification that matches to some of them
        if (entity instanceof SSpace && !((SSpace) entity).isSpaceGroup()) {

            // A space is checked only if its usage matches a row, so check can cast to SSpace and
            // always find a usage row.
            Classification classification = rpSpaceClassification.getClassification();
            String usage = (classification != null) ? classification.getClassification(entity) : null;

            return cpSpaceUsageTable.getMatchingRow(usage, COLUMN_SU_SPACE_USAGE) >= 0;
        }

        return false;
    }

    /**
     * {@inheritDoc}
     */
    public EntityFilterInterface getEntityFilter() {

        // The rule acts as its own entity filter, through accept.
        return this;
    }
}
