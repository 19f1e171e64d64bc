/*
 * Checks how components picked by a target filter sit inside components picked by a source filter.
 * For each source passed to check, it finds the targets whose solids overlap it, can compare their
 * number with a minimum and maximum, and measures distances between the source's top, side, bottom
 * or any faces and each target, raising a problem when a rounded distance breaks an active limit
 * from the requirements table; it can also report targets that overlap no source. Shared state
 * lives in transient caches that preCheck clears, check fills and postCheck reads for the orphan
 * report before clearing again, so that call order matters. The settings UI edits the six-column
 * requirements table through per-surface min and max fields and keeps table rows, text fields and
 * active flags in step. Problem keys end in the source ids, which visualize parses to redraw
 * sources, targets and failing dimensions.
 */
package com.renlerex.constraints.construction.componentinsidecomponentrule;

import com.renlerex.constraints.construction.ConstraintUtils;
import com.renlerex.sae.geometry.GeomUtils;
import com.renlerex.sae.geometry.GeometryFactory;
import com.renlerex.sae.geometry.MaterialInfo;
import com.renlerex.sae.geometry.Point;
import com.renlerex.sae.geometry.PolygonBrep;
import com.renlerex.sae.geometry.SolidOperation;
import com.renlerex.sae.greenox.BooleanParameter;
import com.renlerex.sae.greenox.ConstraintParameter;
import com.renlerex.sae.greenox.ConstraintSettingsPanel;
import com.renlerex.sae.greenox.DefaultConstraintSettingsPanel;
import com.renlerex.sae.greenox.DefaultTableParameterModel;
import com.renlerex.sae.greenox.FilterParameter;
import com.renlerex.sae.greenox.IntegerParameter;
import com.renlerex.sae.greenox.MaterialParameter;
import com.renlerex.sae.greenox.Problem;
import com.renlerex.sae.greenox.ProblemCategory;
import com.renlerex.sae.greenox.TableParameter;
import com.renlerex.sae.greenox.TableParameterSettingPanel;
import com.renlerex.sae.redox.Entity;
import com.renlerex.sae.redox.EntityFilterInterface;
import com.renlerex.sae.redox.IssueSeverity;
import com.renlerex.sae.redox.OrFilter;
import com.renlerex.sae.renlerex.SEntity;
import com.renlerex.sae.renlerex.construction.SColumn;
import com.renlerex.sae.renlerex.construction.SModel;
import com.renlerex.sae.renlerex.construction.SWall;
import com.renlerex.sae.ui.ParameterChangedEvent;
import com.renlerex.sae.ui.ParameterChangedListener;
import com.renlerex.saf.plugins.checkingplugin.rule.RuleLogic;
import com.renlerex.saf.plugins.componentviewerplugin.ui.IdentificationType;
import com.renlerex.saf.plugins.filteringplugin.ClassAndPropertyFilter;
import com.renlerex.saf.plugins.filteringplugin.Operators;
import com.renlerex.saf.plugins.filteringplugin.properties.IdentificationPropertyReference;
import com.renlerex.saf.plugins.java3dplugin.Java3dPlugin;
import com.renlerex.saf.plugins.java3dplugin.SceneModel;
import com.renlerex.saf.plugins.java3dplugin.SingleTriangleIterator;
import com.renlerex.saf.plugins.java3dplugin.TriangleIterator;
import com.renlerex.saf.plugins.modelhandling.BuildingIndustryDomains;
import com.renlerex.saf.plugins.modelhandling.ProductModelHandlingPlugin;
import com.renlerex.saf.plugins.modelsearchtreeplugin.ModelSearchTreePlugin;
import com.renlerex.saf.plugins.unitsettingplugin.LengthFormat;
import com.renlerex.saf.plugins.unitsettingplugin.UnitSettingPlugin;
import com.renlerex.saf.plugins.unitsettingplugin.ValueWithUnitField;
import com.renlerex.saf.plugins.unitsettingplugin.VolumeUnitType;
import com.renlerex.saf.plugins.visualizationplugin.VisualizerInterface;
import com.renlerex.saf.plugins.visualizationplugin.entities.BrepEntity;
import com.renlerex.saf.plugins.visualizationplugin.entities.LineArrayEntity;
import com.renlerex.saf.plugins.visualizationplugin.tasks.ComponentVisualizationTask;
import com.renlerex.saf.plugins.visualizationplugin.tasks.DimensionVisualizationTask;

import java.awt.Component;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.FocusEvent;
import java.awt.event.FocusListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.text.Format;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;
import java.util.SortedSet;
import java.util.TreeSet;
import java.util.Vector;

import javax.media.j3d.GeometryArray;
import javax.swing.BorderFactory;
import javax.swing.ImageIcon;
import javax.swing.JCheckBox;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTable;
import javax.vecmath.Color3f;
import javax.vecmath.Point3d;
import javax.vecmath.Point3f;
import javax.vecmath.Vector3d;

public final class ComponentInsideComponentRule extends RuleLogic {
    /**
     * Control parameters are stored under these constants' names. initialize creates a parameter
     * only when none exists under the name, so renaming a constant makes it create a fresh default
     * parameter instead of finding the existing one.
     */
    private enum Parameters {
        rpCombineSource,
        rpSourceColor,
        rpTargetColor,
        rpSourceFilter,
        rpTargetFilter,
        rpDimensionRequirements,
        rpCheckComponentCounts,
        rpComponentMinCount,
        rpComponentMaxCount,
        rpCategorization,
        rpCheckInnerComponents,
        rpCheckOuterComponents,
        rpForbidOrphans,
    }

    /**
     * Which faces a requirement measures. checkNormalDirection sorts triangles by their unit
     * normal: z above 0.9 is Top, below -0.9 is Bottom, anything else is Side, and Any keeps every
     * triangle. The names are written into the table as strings and read back with valueOf, so
     * renaming a constant makes existing rows unreadable.
     */
    enum Surface {
        Top,
        Side,
        Bottom,
        Any
    }

    /**
     * Inside measures from the source faces to the whole target, and Outside measures to the part
     * of the target left after the solid operation with the source. Orphan appears only in the
     * synthetic requirement built by reportOrphans; getDimension returns null for it, and the
     * settings panels skip it.
     */
    enum SurfaceSide {
        Outside,
        Inside,
        Orphan
    }

    /**
     * The names are put into problem keys and used as resource-key prefixes, such as name +
     * ".TypeName" and cat + ".ProblemComment". visualize finds dimension problems by looking for
     * DimensionCategory in the key text.
     */
    private enum Category {
        DimensionCategory,
        NoComponentsCategory,
        NotEnoughComponentsCategory,
        TooManyComponentsCategory
    }

    /**
     * Text fields of the requirement panels, keyed by enum names as "side,surface,min" or
     * "side,surface,max", for example "Inside,Top,max". createValueComponent fills the map, so
     * lookups made before the requirements panel is built return null.
     */
    private HashMap<String, PositiveOrEmptyValueWithUnitField> minMaxTextFields = new HashMap<>();

    /**
     * Column indexes of the requirements table. Indexes 4 and 5 hold the active flags.
     * initRequirementsParameter widens a narrower table to six columns, and
     * getDimensionRequirement reads the flags only when there are exactly six.
     */
    private static final int SURFACE_COLUMN = 0;
    private static final int SURFACE_SIDE_COLUMN = 1;
    private static final int MINIMUM_COLUMN = 2;
    private static final int MAXIMUM_COLUMN = 3;
    private static final int MINIMUM_ACTIVE_COLUMN = 4;
    private static final int MAXIMUM_ACTIVE_COLUMN = 5;
    /**
     * Column ids in the same order as the index constants above; saveDimensionRequirementToTable
     * builds new rows in this order too.
     */
    private static final String[] REQ_COLUMN_IDs = { "surface",
                                                     "surfaceSide",
                                                     "minimum",
                                                     "maximum",
                                                     "minActive",
                                                     "maxActive"};

    /**
     * The categorization table has one column. Each row holds an identification type or the
     * literal "IssueType", which stands for the issue type name.
     */
    private static final String[] CAT_COLUMN_IDs = {
        "property"
    };

    /**
     * Domain lists for the default filters in initialize: sources are SWall entities in
     * ARCHITECTURE, targets are SColumn entities in either of the two STRUCTURAL domains.
     */
    private static final BuildingIndustryDomains[] ARCHITECTURE =
        { BuildingIndustryDomains.ARCHITECTURE };

    private static final BuildingIndustryDomains[] STRUCTURAL =
        { BuildingIndustryDomains.STRUCTURAL_ELEMENTS, BuildingIndustryDomains.STEEL_STRUCTURE };

    /**
     * Half the side length of the square probe that dimIsOnSourceSurface extrudes along a
     * dimension. It is also the x and y margin of its bintree search box.
     */
    private static final double SAME_SURFACE_TOLERANCE = 5.0;
    /**
     * Used to pull probe routes and search boxes back from the faces a dimension touches. It is
     * also the bound on the squared horizontal length below which a dimension counts as vertical.
     */
    private static final double DISTANCE_EPSILON = 0.001;
    private static final Vector3d VERTICAL_DIRECTION = new Vector3d(0, 0, 1);

    /**
     * Builds one filter per class, in the order the classes are given. initialize stores the
     * resulting vector as the value of a filter parameter.
     */
    @SafeVarargs
    private static Vector<ClassAndPropertyFilter> createSimpleFilters(
            BuildingIndustryDomains[] domains,
            Class<? extends Entity>... classes) {
        Vector<ClassAndPropertyFilter> filters = new Vector<>();
        for (Class<? extends Entity> clazz : classes) {
            ClassAndPropertyFilter filter = new ClassAndPropertyFilter();
            filter.setClazz(clazz);
            // With null or empty domains the filter matches by class alone. Otherwise the entity's
            // DOMAIN identification must be one of the listed domains.
            if (domains != null && domains.length > 0) {
                ArrayList<Object> list = new ArrayList<>();
                Collections.addAll(list, domains);
                filter.setPropertyReference(
                    new IdentificationPropertyReference(IdentificationType.DOMAIN));
                filter.setOperator(Operators.ONE_OF);
                filter.setTargetValue(list);
            }
            filters.add(filter);
        }

        return filters;
    }

    /**
     * Creates each missing control parameter with its default and leaves existing ones untouched.
     * The three init calls at the end run on every call, because they attach editors, listeners
     * and column setup rather than values.
     */
    public void initialize() {
        if (getControlParameter(Parameters.rpCombineSource.name()) == null) {
            createBooleanParameter(Parameters.rpCombineSource.name());
        }
        if (getControlParameter(Parameters.rpSourceColor.name()) == null) {
            MaterialParameter param = createMaterialParameter(Parameters.rpSourceColor.name());
            param.setValue(new MaterialInfo(100, 100, 255, 70));
        }

        if (getControlParameter(Parameters.rpTargetColor.name()) == null) {
            MaterialParameter param = createMaterialParameter(Parameters.rpTargetColor.name());
            param.setValue(new MaterialInfo(255, 100, 100, 70));
        }

        if (getControlParameter(Parameters.rpSourceFilter.name()) == null) {
            FilterParameter param = createFilterParameter(Parameters.rpSourceFilter.name());
            param.setValue(createSimpleFilters(ARCHITECTURE, SWall.class));
        }
        if (getControlParameter(Parameters.rpTargetFilter.name()) == null) {
            FilterParameter param = createFilterParameter(Parameters.rpTargetFilter.name());
            param.setValue(createSimpleFilters(STRUCTURAL, SColumn.class));
        }

        // Created with no rows. saveDimensionRequirementToTable adds rows later, when
        // initUIStateInTable runs or the settings panel is built.
        if (getControlParameter(Parameters.rpDimensionRequirements.name()) == null) {
            createTableParameter(Parameters.rpDimensionRequirements.name(), REQ_COLUMN_IDs);
        }

        if (getControlParameter(Parameters.rpCategorization.name()) == null) {
            TableParameter param = createTableParameter(Parameters.rpCategorization.name(),
                                                        CAT_COLUMN_IDs);
            DefaultTableParameterModel tm = param.getTableModel();
            // The default categorization groups problems first by the STOREY identification and
            // then by issue type name.
            tm.addRow(new Vector(Arrays.asList(IdentificationType.STOREY)));
            tm.addRow(new Vector(Arrays.asList("IssueType")));
        }

        if (getControlParameter(Parameters.rpComponentMinCount.name()) == null) {
            createIntegerParameter(Parameters.rpComponentMinCount.name());
        }
        if (getControlParameter(Parameters.rpComponentMaxCount.name()) == null) {
            createIntegerParameter(Parameters.rpComponentMaxCount.name());
        }
        if (getControlParameter(Parameters.rpCheckComponentCounts.name()) == null) {
            createBooleanParameter(Parameters.rpCheckComponentCounts.name());
        }

        if (getControlParameter(Parameters.rpCheckInnerComponents.name()) == null) {
            createBooleanParameter(Parameters.rpCheckInnerComponents.name());
        }

        if (getControlParameter(Parameters.rpCheckOuterComponents.name()) == null) {
            createBooleanParameter(Parameters.rpCheckOuterComponents.name());
        }

        if (getControlParameter(Parameters.rpForbidOrphans.name()) == null) {
            createBooleanParameter(Parameters.rpForbidOrphans.name());
        }

        // These calls must come after every parameter exists, because they cast and dereference
        // parameters looked up by name without null checks.
        initCategorizationParameter();
        initRequirementsParameter();
        initCountParameters();
    }

    /**
     * Keeps a group of parameter panels enabled only while a boolean parameter is true and its own
     * panel is enabled. setEnabler discards the new instance, so its only reference is the
     * listener registration made in the constructor.
     */
    private static final class ParameterEnabler implements ParameterChangedListener {
        private final BooleanParameter enabler;
        private final ConstraintParameter[] parameters;

        private static void setEnabler(BooleanParameter enabler,
                                       ConstraintParameter... parameters) {
            new ParameterEnabler(enabler, parameters);
        }

        private ParameterEnabler(BooleanParameter enabler,
                                 ConstraintParameter... parameters) {
            super();
            this.enabler = enabler;
            this.parameters = parameters;
            enabler.getSettingParameterPanel().addConstraintParameterChangedListener(this);

            // Applies the current state once so the panels start in step before any change event
            // arrives. The event argument is never read, so null is passed.
            parameterChanged(null);
        }

        @Override
        public void parameterChanged(ParameterChangedEvent e) {
            // Example: the checkbox is ticked but its panel is disabled because the dialog is
            // read-only, so the dependent panels stay disabled too.
            boolean isEnabled = enabler.getBooleanValue() &&
                                enabler.getSettingParameterPanel().isEnabled();
            for (ConstraintParameter param : parameters) {
                param.getSettingParameterPanel().setEnabled(isEnabled);
            }
        }
    }

    /**
     * Ties the minimum and maximum count fields to the rpCheckComponentCounts checkbox.
     */
    private void initCountParameters() {
        BooleanParameter check =
            (BooleanParameter) getControlParameter(Parameters.rpCheckComponentCounts.name());
        ConstraintParameter min = getControlParameter(Parameters.rpComponentMinCount.name());
        ConstraintParameter max = getControlParameter(Parameters.rpComponentMaxCount.name());

        ParameterEnabler.setEnabler(check, min, max);
    }

    private void initCategorizationParameter() {
        TableParameter param = (TableParameter) getControlParameter(Parameters.rpCategorization.name());
        // The replaced addRow gives new categorization rows TYPE as their default value.
        param.setSettingParameterPanel(new TableParameterSettingPanel(param) {
            @Override
            public void addRow() {
                Vector<Object> newRow = new Vector<>(1);
                newRow.add(IdentificationType.TYPE); // Select TYPE as default.
                int selectedRow = getTable().getSelectedRow();
                DefaultTableParameterModel model =
                    (DefaultTableParameterModel)getTable().getModel();
                // getSelectedRow returns -1 when nothing is selected, so the row is appended.
                // Otherwise it is inserted above the selection, pushing the selected row down.
                if (selectedRow != -1) {
                    model.insertRow(selectedRow, newRow);
                } else {
                    model.addRow(newRow);
                }
            }
        });

        JTable table = param.getTable();
        // Besides identification types, the cell editor offers "IssueType" as an extra choice. The
        // renderer shows localized strings for the stored values.
        table.setDefaultEditor(Object.class, ConstraintUtils.getCategorizationCellEditor(
            new String[]{ "IssueType" }, this));
        table.setDefaultRenderer(Object.class, new ConstraintUtils.LocalizedStringRenderer(this));
    }

    /**
     * Sets the column classes the table model reports for the two enum columns, the two length
     * columns and the two flag columns, then syncs the active flags with the checkboxes through
     * initUIStateInTable.
     */
    private void initRequirementsParameter() {
        TableParameter param = (TableParameter) getControlParameter(
                                    Parameters.rpDimensionRequirements.name());
        DefaultTableParameterModel tm = param.getTableModel();
        tm.setColumnClass(SURFACE_COLUMN, Surface.class);
        tm.setColumnClass(SURFACE_SIDE_COLUMN, SurfaceSide.class);
        tm.setColumnClass(MINIMUM_COLUMN, LengthFormat.class);
        tm.setColumnClass(MAXIMUM_COLUMN, LengthFormat.class);
        // A narrower table is widened to six columns, and the widened data vector is written back
        // as the parameter value. Any flag cell left null is read as inactive by
        // getDimensionRequirement.
        if (tm.getColumnCount() < 6) {
            tm.setColumnCount(6);
            param.setValue(tm.getDataVector());
        }
        tm.setColumnClass(MINIMUM_ACTIVE_COLUMN, Boolean.class);
        tm.setColumnClass(MAXIMUM_ACTIVE_COLUMN, Boolean.class);

        initUIStateInTable();
    }

    /**
     * Enables each min and max text field according to the active flags stored in its table row.
     * It relies on minMaxTextFields holding a field for every side and surface found in the table.
     */
    private void checkUIStateFromTable() {
        ArrayList<DimensionRequirement> allDrs = getAllDimensionRequirements();
        for (DimensionRequirement dr : allDrs) {
            String key = dr.surfaceSide + "," + dr.surface + ",";
            PositiveOrEmptyValueWithUnitField field = minMaxTextFields.get(key + "max");
            field.setEnabled(dr.maxActive);
            PositiveOrEmptyValueWithUnitField field2 = minMaxTextFields.get(key + "min");
            field2.setEnabled(dr.minActive);
        }
    }

    /**
     * Computes the active flags of the Inside and Outside requirement for each surface from the
     * two checkboxes and the limits already set, then writes both rows back. Missing pairs are
     * created with no limits, so afterwards the table has a row for each of the eight side and
     * surface combinations.
     */
    private void initUIStateInTable() {
        BooleanParameter inner =
            (BooleanParameter) getControlParameter(Parameters.rpCheckInnerComponents.name());
        BooleanParameter outer =
            (BooleanParameter) getControlParameter(Parameters.rpCheckOuterComponents.name());

        HashSet<SurfaceSide> enabledSurfaceSides = new HashSet<>();
        if (inner.getBooleanValue()) {
            enabledSurfaceSides.add(SurfaceSide.Inside);
        }
        if (outer.getBooleanValue()) {
            enabledSurfaceSides.add(SurfaceSide.Outside);
        }

        ArrayList<DimensionRequirement> allDrs = getAllDimensionRequirements();

        HashMap<String, DimensionRequirement> dimensionReqsHM = new HashMap<>();
        for (DimensionRequirement dr : allDrs) {
            // The key is "side,surface", for example "Outside,Side". The enums do not override
            // toString, so these are the constant names.
            dimensionReqsHM.put(dr.surfaceSide + "," + dr.surface, dr);
        }
        for (Surface s : Surface.values()) {
            DimensionRequirement insideReq = dimensionReqsHM.get(SurfaceSide.Inside.toString() + "," + s);
            DimensionRequirement outsideReq = dimensionReqsHM.get(SurfaceSide.Outside.toString() + "," + s);

            if (insideReq == null) {
                insideReq = new DimensionRequirement(s, SurfaceSide.Inside, null, null);
            }
            if (outsideReq == null) {
                outsideReq = new DimensionRequirement(s, SurfaceSide.Outside, null, null);
            }

            // The checkbox states are passed in as booleans from the parameters. The UI version in
            // checkUIStateForSurfaceAndOpposite reads the checkbox components instead.
            checkUIStatesForSurface(
                insideReq, outsideReq, enabledSurfaceSides.contains(SurfaceSide.Inside), enabledSurfaceSides.contains(SurfaceSide.Outside));

            saveDimensionRequirementToTable(insideReq);
            saveDimensionRequirementToTable(outsideReq);
        }
    }

    /**
     * Copies each Inside and Outside requirement's min and max from the table into its text
     * fields, and sets both fields of any combination without a row to null. It needs the fields
     * created by createValueComponent, and is called again by cancel to undo unsaved edits.
     */
    public void initUIValuesFromTable() {
        ArrayList<DimensionRequirement> allDrs = getAllDimensionRequirements();

        HashMap<String, DimensionRequirement> dimensionReqsHM = new HashMap<>();
        for (DimensionRequirement dr : allDrs) {
            dimensionReqsHM.put(dr.surfaceSide + "," + dr.surface, dr);
        }
        for (SurfaceSide ss : SurfaceSide.values()) {
            if (ss != SurfaceSide.Orphan) {
                for (Surface s : Surface.values()) {
                    if (dimensionReqsHM.get(ss + "," + s) != null) {
                        DimensionRequirement dr = dimensionReqsHM.get(ss + "," + s);
                        if (dr == null) {
                            minMaxTextFields.get(ss + "," + s + ",min").setValue(null);
                            minMaxTextFields.get(ss + "," + s + ",max").setValue(null);
                        } else {
                            minMaxTextFields.get(ss + "," + s + ",min").setValue(dr.min);
                            minMaxTextFields.get(ss + "," + s + ",max").setValue(dr.max);
                        }
                    } else {
                        minMaxTextFields.get(ss + "," + s + ",min").setValue(null);
                        minMaxTextFields.get(ss + "," + s + ",max").setValue(null);
                    }
                }
            }
        }
    }

    /**
     * The sections of the settings panel. getSettingsPanel builds them once and then reuses them;
     * transient keeps them out of Java serialization of the rule.
     */
    private transient DefaultConstraintSettingsPanel panel = null;
    private transient DefaultConstraintSettingsPanel checkedComponents = null;
    private transient DefaultConstraintSettingsPanel checking = null;
    private transient DefaultConstraintSettingsPanel checkedDistances = null;
    private transient DefaultConstraintSettingsPanel results = null;

    /**
     * Builds the UI on the first call and returns the same outer panel afterwards. There are four
     * titled sections (checked components, checking options, distances and results) stacked in one
     * GridBag column. The outer panel forwards editable, commit and cancel calls to each section.
     */
    public ConstraintSettingsPanel getSettingsPanel() {
        if (panel == null) {
            checkedComponents = new DefaultConstraintSettingsPanel(this, true);
            checkedComponents.setBorder(
                BorderFactory.createTitledBorder(getString("CheckedComponentsTitle"))
            );
            checkedComponents.addParameter(
                getControlParameter(Parameters.rpSourceFilter.name()), 0, 1, false);
            checkedComponents.addParameter(
                getControlParameter(Parameters.rpTargetFilter.name()), 0, 1, false);

            checking = new DefaultConstraintSettingsPanel(this, true);
            checking.setBorder(
                BorderFactory.createTitledBorder(getString("CheckingTitle"))
            );

            checking.addParameter(
                getControlParameter(Parameters.rpForbidOrphans.name()), 0, 3, false, true);
            checking.addParameter(
                getControlParameter(Parameters.rpCombineSource.name()), 0, 3, false, true);
            checking.addParameter(
                getControlParameter(Parameters.rpCheckComponentCounts.name()),0,1,false, true);
            checking.addParameter(
                getControlParameter(Parameters.rpComponentMinCount.name()), 1, 1, false);
            checking.addParameter(
                getControlParameter(Parameters.rpComponentMaxCount.name()), 2, 1, false);

            // The requirements table gets the custom per-surface panel here, replacing the plain
            // table editor, before checkedDistances adds the parameter.
            TableParameter param = (TableParameter) getControlParameter(
                                        Parameters.rpDimensionRequirements.name());
            param.setSettingParameterPanel(new DimensionRequirementsParameterSettingPanel(param));
            param.getSettingParameterPanel().setEnabled(false);

            checkedDistances = new DefaultConstraintSettingsPanel(this, true);
            checkedDistances.setBorder(
                BorderFactory.createTitledBorder(getString("CheckedDistanceTitle"))
            );
            checkedDistances.addParameter(
                getControlParameter(Parameters.rpDimensionRequirements.name()), 0, 2, false);

            results = new DefaultConstraintSettingsPanel(this, true);
            results.setBorder(
                BorderFactory.createTitledBorder(getString("ResultsTitle"))
            );
            results.addParameter(
                getControlParameter(Parameters.rpSourceColor.name()), 0, 1, false);
            results.addParameter(
                getControlParameter(Parameters.rpTargetColor.name()), 1, 1, false);
            results.addParameter(
                getControlParameter(Parameters.rpCategorization.name()), 0, 3, true);

            panel = new DefaultConstraintSettingsPanel(this, true) {
                private static final long serialVersionUID = 1L;

                // Besides forwarding to the sections, this enables the two inner and outer
                // checkbox panels directly. createValueComponent places their components inside
                // the requirements panel, and they are never added to a section.
                public void setEditable(boolean editable) {
                    super.setEditable(editable);
                    checkedComponents.setEditable(editable);
                    checking.setEditable(editable);
                    checkedDistances.setEditable(editable);
                    results.setEditable(editable);
                    getControlParameter(Parameters.rpCheckInnerComponents.name())
                        .getSettingParameterPanel().setEnabled(editable);
                    getControlParameter(Parameters.rpCheckOuterComponents.name())
                        .getSettingParameterPanel().setEnabled(editable);
                    // When editable, the count fields follow the rpCheckComponentCounts checkbox
                    // rather than the editable flag. When not editable, they keep whatever the
                    // checking section's setEditable gave them.
                    if (editable) {
                        BooleanParameter checkCounts =
                                (BooleanParameter) getControlParameter(Parameters.rpCheckComponentCounts.name());
                        editable = checkCounts.getBooleanValue();
                        getControlParameter(Parameters.rpComponentMaxCount.name())
                                .getSettingParameterPanel().setEnabled(editable);
                        getControlParameter(Parameters.rpComponentMinCount.name())
                                .getSettingParameterPanel().setEnabled(editable);
                    }
                }

                @Override
                public boolean setConstraintValues() {
                    // Commits each section in turn and returns true whatever the sections return.
                    DefaultConstraintSettingsPanel[] constraintSettingsPanels = {checkedComponents, checking, checkedDistances, results};
                    for(DefaultConstraintSettingsPanel p : constraintSettingsPanels) {
                        p.setConstraintValues();
                    }
                    return true;
                }

                @Override
                public void cancelParameterValues(){
                    DefaultConstraintSettingsPanel[] constraintSettingsPanels = {checkedComponents, checking, checkedDistances, results};
                    for(DefaultConstraintSettingsPanel p : constraintSettingsPanels) {
                        p.cancelParameterValues();
                    }
                }

                @Override
                public void parameterChanged(ParameterChangedEvent e) {
                    super.parameterChanged(e);
                }
             };

            // Registers the outer panel as a listener on every parameter's panel. This needs every
            // Parameters constant to have a created parameter; initialize creates all 13.
            for (int i = 0; i < Parameters.values().length; i++) {
                ConstraintParameter p = getControlParameter(Parameters.values()[i].name());
                p.getSettingParameterPanel().addConstraintParameterChangedListener(panel);
            }

            // One column filling the width, with sections at increasing gridy. Only the first
            // section is anchored north-west.
            GridBagConstraints gbc = new GridBagConstraints();
            gbc.gridx = 0;
            gbc.gridy = 0;
            gbc.gridheight = 1;
            gbc.gridwidth = 1;
            gbc.weightx = 1.0;
            gbc.weighty = 0.0;
            gbc.insets = new Insets(5, 5, 0, 5);
            gbc.fill = GridBagConstraints.HORIZONTAL;

            gbc.anchor = GridBagConstraints.NORTHWEST;
            panel.add(checkedComponents, gbc);
            gbc.anchor = GridBagConstraints.WEST;
            ++gbc.gridy;
            panel.add(checking, gbc);
            ++gbc.gridy;
            panel.add(checkedDistances, gbc);
            ++gbc.gridy;
            panel.add(results, gbc);
        }

        return panel;
    }

    /**
     * Every SEntity can be handed to check; check itself returns early for entities the source
     * filter rejects.
     */
    public Class<? extends Entity> getCheckedClass() {
        return SEntity.class;
    }

    private EntityFilterInterface getFilter(Parameters param) {
        FilterParameter fp = (FilterParameter)getControlParameter(param.name());
        return fp.getFilter();
    }

    /**
     * Accepts both sources and targets. Targets therefore also reach check, where they are skipped
     * unless the source filter accepts them as well.
     */
    public EntityFilterInterface getEntityFilter() {
        OrFilter orFilter = new OrFilter();
        orFilter.addFilter(getFilter(Parameters.rpSourceFilter));
        orFilter.addFilter(getFilter(Parameters.rpTargetFilter));
        return orFilter;
    }

    /**
     * Per-run caches. requirements holds the active requirements read once from the table,
     * intersections memoizes pairwise solid tests, possibleOrphans collects targets that missed
     * some source, and intersectingItems collects every target that overlapped a source.
     */
    private transient ArrayList<DimensionRequirement> requirements = null;
    private transient HashMap<Intersection, Intersection> intersections = null;
    private transient TreeSet<SEntity> possibleOrphans = null;
    private transient TreeSet<SEntity> intersectingItems = null;

    /**
     * Empties and then nulls each cache, so the next use rebuilds it from the current parameters
     * and model.
     */
    private void clearTempVariables() {
        if (intersections != null) {
            intersections.clear();
            intersections = null;
        }
        if (requirements != null) {
            requirements.clear();
            requirements = null;
        }
        if (possibleOrphans != null) {
            possibleOrphans.clear();
            possibleOrphans = null;
        }
        if (intersectingItems != null) {
            intersectingItems.clear();
            intersectingItems = null;
        }
    }

    public void preCheck() {
        clearTempVariables();
    }

    public void postCheck() {
        reportOrphans();
        clearTempVariables();
    }

    /**
     * A target is an orphan only if it overlapped no source during the run, which is why every
     * target seen intersecting is removed first. Each orphan gets its own problem with a
     * zero-length dimension at its location and a synthetic Any/Orphan requirement with limits
     * 0.0, flagged as a maximum issue.
     */
    private void reportOrphans() {
        if (possibleOrphans != null && !possibleOrphans.isEmpty()) {
            if (intersectingItems != null && !intersectingItems.isEmpty()) {
                possibleOrphans.removeAll(intersectingItems);
            }
            if (!possibleOrphans.isEmpty()) {
                for(SEntity orphan:possibleOrphans) {
                    ArrayList<IssueInfo> issueInfos = new ArrayList<IssueInfo>();
                    TreeSet<SEntity> entitySet = new TreeSet<SEntity>();
                    entitySet.add(orphan);
                    Dim dim = new Dim();
                    dim.p1.set(orphan.getCoordinateSystem().getTransformation().getLocation());
                    dim.p2.set(orphan.getCoordinateSystem().getTransformation().getLocation());
                    // Because of the Orphan side, issueInfoToString and getIssueTypeName use the
                    // OrphanComment and Orphan.TypeName texts instead of distance messages.
                    DimensionRequirement req = new DimensionRequirement(Surface.Any, SurfaceSide.Orphan, 0.0, 0.0);
                    IssueInfo issueInfo = new IssueInfo(orphan, req, dim, false);
                    issueInfos.add(issueInfo);
                    createDimensionProblem(entitySet, issueInfos);
                }
            }
        }
    }

    /**
     * Returns the largest active Inside minimum, or 0.0 if there is none. For example, Inside Top
     * min 50 and Inside Side min 120 give 120. Sources within this distance of a target are
     * treated as adjoining it when grouping and filtering sources in check.
     */
    private double getIntersectionTolerance() {
        double tolerance = 0.0;
        ArrayList<DimensionRequirement> activeReqs = getActiveDimensionRequirements();
        for (DimensionRequirement req : activeReqs) {
            if (req != null && req.surfaceSide == SurfaceSide.Inside && req.min != null) {
                tolerance = Math.max(req.min, tolerance);
            }
        }
        return tolerance;
    }

    /**
     * Handles one source: it finds the targets that overlap it, optionally records orphan
     * candidates and checks the count, then measures distances either from this source alone or
     * from each target's group of adjoining sources.
     */
    public void check(Entity entity) {
        SEntity sEntity = (SEntity) entity;
        if (!getFilter(Parameters.rpSourceFilter).accept(sEntity))
            return;

        // Tolerance 0 keeps only targets with a real volume overlap. A target that merely touches
        // or lies near the source is not counted.
        Set<SEntity> intersecting = findIntersecting(sEntity, Parameters.rpTargetFilter, 0.0);
        BooleanParameter orphansForbidden = (BooleanParameter) getControlParameter(
                Parameters.rpForbidOrphans.name());
        // Orphan bookkeeping runs for every source, including those with no intersecting targets,
        // because findPossibleOrphans marks the targets this source misses.
        if (orphansForbidden.getBooleanValue()) {
            findPossibleOrphans(sEntity, intersecting);
        }

        BooleanParameter param =
            (BooleanParameter)getControlParameter(Parameters.rpCheckComponentCounts.name());
        // Counting also runs when nothing intersects, so a source without targets can raise a
        // NoComponents problem.
        if (param.getBooleanValue()) {
            checkComponentCount(sEntity, intersecting);
        }

        if (!intersecting.isEmpty()) {
            double tolerance = getIntersectionTolerance();

            TreeSet<SEntity> sources = new TreeSet<>();
            HashMap<SEntity, SortedSet<SEntity>> combinedSources = new HashMap<>();

            sources.add(sEntity);

            BooleanParameter combine = (BooleanParameter)
                getControlParameter(Parameters.rpCombineSource.name());
            // In combine mode, each target gets the group of sources within the tolerance, and
            // distances are measured from that group's union. The same group can come up again
            // when a later source is checked, but its problem key, built from the sorted ids, is
            // then identical.
            if (combine.getBooleanValue()) {
                for (SEntity ent : intersecting) {
                    SortedSet<SEntity> combined = (SortedSet<SEntity>)
                            findIntersecting(ent, Parameters.rpSourceFilter, tolerance);
                    combinedSources.put(ent, combined);
                }
                ArrayList<IssueInfo> allAdjoiningIssueInfos = new ArrayList<IssueInfo>();
                createAdjoiningIssues(combinedSources, allAdjoiningIssueInfos);
            } else {
                // Without combining, the only source is sEntity, and the distances come from its
                // own brep.
                ArrayList<IssueInfo> issueInfos = checkDistances(sources, intersecting);

                if (!issueInfos.isEmpty()) {
                    // A source is kept only if some failing target intersects it within the
                    // tolerance. With the single source here, this decides whether any problem is
                    // raised at all.
                    Iterator<SEntity> iter = sources.iterator();
                    while (iter.hasNext()) {
                        SEntity ent = iter.next();
                        boolean intersects = false;
                        for (IssueInfo ii : issueInfos) {
                            intersects = intersects(ent, ii.entity, tolerance);
                            if (intersects) {
                                break;
                            }
                        }
                        if (!intersects) {
                            iter.remove();
                        }
                    }

                    if (!sources.isEmpty()) {
                        if (issueInfos != null && !issueInfos.isEmpty()) {
                            createDimensionProblem(sources, issueInfos);
                        }
                    }
                }
            }
        }
    }

    /**
     * For each target, measures from the union of its adjoining sources to that target alone, and
     * raises one problem per group that has failures. The list argument is only appended to.
     */
    private void createAdjoiningIssues(HashMap<SEntity, SortedSet<SEntity>> combinedSources,
            ArrayList<IssueInfo> allAdjoiningIssueInfos) {
        ArrayList<SEntity> joinerCollection = new ArrayList<SEntity>();
        for(SEntity joiner:combinedSources.keySet()) {
            SortedSet<SEntity> adjoining = combinedSources.get(joiner);
            // The single-element collection is reused: it is cleared and refilled for each target,
            // since checkDistances only iterates it and keeps no reference.
            joinerCollection.clear();
            joinerCollection.add(joiner);
            ArrayList<IssueInfo> adjoiningIssueInfos = checkDistances(adjoining, joinerCollection);
            if (!adjoining.isEmpty() && !adjoiningIssueInfos.isEmpty()) {
                allAdjoiningIssueInfos.addAll(adjoiningIssueInfos);
                createDimensionProblem(adjoining, adjoiningIssueInfos);
            }
        }
    }

    /**
     * findEntityOfType returns every target-filter entity in the current model, so each call marks
     * all targets that do not overlap this source as candidates. reportOrphans later drops any
     * candidate that overlapped some source.
     */
    private void findPossibleOrphans(SEntity sEntity, Set<SEntity> intersecting) {
        Set<SEntity> allTargetComponents = findEntityOfType(sEntity, Parameters.rpTargetFilter, 0.0);
        Set<SEntity> unattachedComponents = new TreeSet<SEntity>(allTargetComponents);
        unattachedComponents.removeAll(intersecting);
        if(possibleOrphans == null) {
            possibleOrphans = new TreeSet<SEntity>();
        }
        possibleOrphans.addAll(unattachedComponents);
        if(intersectingItems == null)
        {
            intersectingItems = new TreeSet<SEntity>();
        }
        intersectingItems.addAll(intersecting);
    }

    /**
     * For each target and each active requirement, measures the dimension from the union of the
     * sources and compares its rounded distance with the limits. With min 20 and max 200, a
     * rounded 15 gives a minimum issue, 250 gives a maximum issue and 100 gives none. A null
     * dimension, as for the Orphan side, is skipped.
     */
    ArrayList<IssueInfo> checkDistances(SortedSet<SEntity> sources,
                                        Collection<SEntity> intersecting) {
        ArrayList<IssueInfo> issueInfos = new ArrayList<>();
        ArrayList<DimensionRequirement> reqs = getActiveDimensionRequirements();

        PolygonBrep union = createUnionBrep(sources);
        for (SEntity other : intersecting) {
            for (DimensionRequirement req : reqs) {
                Dim dim = getDimension(union, sources, other, req.surface, req.surfaceSide);
                if (dim != null) {
                    double rounded = dim.getRoundedDistance();
                    // The minimum is tested first, so a requirement adds at most one issue per
                    // target even if both tests would fail.
                    if (req.min != null && rounded < req.min) {
                        issueInfos.add(new IssueInfo(other, req, dim, true));
                    } else if (req.max != null && rounded > req.max) {
                        issueInfos.add(new IssueInfo(other, req, dim, false));
                    }
                }
            }
        }
        // Sorting fixes the comment order and makes the first entry, which createDimensionProblem
        // uses for categorizing, the same from run to run.
        Collections.sort(issueInfos);
        return issueInfos;
    }

    /**
     * One broken limit: the offending target, the requirement, the measured segment, and whether
     * the minimum (true) or maximum (false) was broken.
     */
    static final class IssueInfo implements Comparable<IssueInfo> {
        private final SEntity entity;
        private final DimensionRequirement req;
        final Dim dim;
        private final boolean min;

        private IssueInfo(SEntity entity, DimensionRequirement req,
                          Dim dim, boolean min) {
            this.entity = entity;
            this.req = req;
            this.dim = dim;
            this.min = min;
        }

        /**
         * Orders by target display name, then side, then surface, then longer distance first, then
         * maximum issues before minimum issues.
         */
        @Override
        public int compareTo(IssueInfo other) {
            int result = entity.getDisplayName().compareTo(other.entity.getDisplayName());
            if (result != 0) {
                return result;
            }
            result = req.surfaceSide.compareTo(other.req.surfaceSide);
            if (result != 0) {
                return result;
            }
            result = req.surface.compareTo(other.req.surface);
            if (result != 0) {
                return result;
            }
            // Negated so that larger distances sort first.
            result = -dim.compareTo(other.dim);
            if (result != 0) {
                return result;
            }
            // A false flag (maximum issue) sorts before true (minimum issue).
            return min == other.min ? 0 : min ? 1 : -1;
        }
    }

    /**
     * A measured segment between two points. compareTo orders by length alone.
     */
    static final class Dim implements Comparable<Dim> {
        private final Point p1 = new Point();
        private final Point p2 = new Point();

        double getDistance() {
            return p1.distance(p2);
        }

        /**
         * checkDistances compares limits with this value rather than the raw distance, so results
         * follow the precision of the length format currently set in UnitSettingPlugin.
         */
        double getRoundedDistance() {
            LengthFormat fmt = UnitSettingPlugin.getInstance().getLengthFormat();
            return fmt.getRoundedInternalValue(getDistance());
        }

        Point getP1() {
            return p1;
        }

        Point getP2() {
            return p2;
        }

        @Override
        public String toString() {
            LengthFormat fmt = UnitSettingPlugin.getInstance().getLengthFormat();
            return fmt.format(getDistance());
        }

        @Override
        public int compareTo(Dim other) {
            return Double.compare(getDistance(), other.getDistance());
        }

        /**
         * getOutsideDimension uses these to reject Top measurements that point down and Bottom
         * measurements that point up.
         */
        private boolean goesUpwards() {
            return p1.z < p2.z;
        }

        private boolean goesDownwards() {
            return p1.z > p2.z;
        }
    }

    /**
     * Chooses the measurement for a side. Inside measures from the source union's faces of the
     * requested orientation to all of the target's scene triangles. Outside measures to the
     * target's part outside the source. Any other side returns null.
     */
    Dim getDimension(
            PolygonBrep union,
            SortedSet<SEntity> sources,
            SEntity target,
            Surface surface,
            SurfaceSide surfaceSide) {

        if (surfaceSide == SurfaceSide.Inside) {
            SceneModel sm = Java3dPlugin.getInstance().getSceneModel();
            TriangleIterator sourceTris = new Triangles(union, surface);
            TriangleIterator targetTris = sm.getTriangleIterator(target);
            return getInsideDimension(sourceTris, targetTris, surface);
        }
        // If the outside part has no triangles of the requested orientation, the code falls back
        // to a zero-length dimension placed at the centre of the bounding box of the source and
        // target intersection.
        if (surfaceSide == SurfaceSide.Outside) {
            TriangleIterator sourceTris = new Triangles(union, surface);
            TriangleIterator targetTris = getTargetTriangles(union, target, surface);
            if (targetTris.size() > 0) {
                return getOutsideDimension(union, sourceTris, targetTris, surface);
            }
            SolidOperation op = new SolidOperation(union, new PolygonBrep(target), SolidOperation.Type.Intersection);
            PolygonBrep inside = op.operate();
            Dim dimensionInside = new Dim();
            Point3d lower = new Point3d();
            Point3d upper = new Point3d();
            inside.getBoundingBox(lower, upper);
            Point3d centerpoint = new Point3d(
                (lower.x + upper.x) * 0.5,
                (lower.y + upper.y) * 0.5,
                (lower.z + upper.z) * 0.5);
            dimensionInside.p1.set(centerpoint);
            dimensionInside.p2.set(centerpoint);
            return dimensionInside;
        }
        return null;
    }

    /**
     * Computes a DifferenceOutside of the target solid with the source. For Side, it also
     * intersects the result with a box spanning only the source's height, so side faces above or
     * below the source are dropped. The remaining triangles are then filtered by orientation.
     */
    TriangleIterator getTargetTriangles(PolygonBrep source, SEntity target, Surface surface) {
        SolidOperation op = new SolidOperation(
            new PolygonBrep(target), source, SolidOperation.Type.DifferenceOutside);
        PolygonBrep outside = op.operate();
        if (surface == Surface.Side) {
            double enlargement = 1.7014117331926443E38;
            PolygonBrep box = createBox(source, enlargement);
            op = new SolidOperation(outside, box, SolidOperation.Type.Intersection);
            outside = op.operate();
        }
        return new Triangles(outside, surface);
    }

    /**
     * Builds an axis-aligned box: a square profile at z 0, widened by the enlargement on each side
     * in x and y, extruded from the source's lowest z to its highest.
     */
    private PolygonBrep createBox(PolygonBrep source, double enlargement) {
        Point3d lower = new Point3d();
        Point3d upper = new Point3d();
        source.getBoundingBox(lower, upper);
        lower.x -= enlargement;
        lower.y -= enlargement;
        upper.x += enlargement;
        upper.y += enlargement;

        Point[] profile = { new Point(upper.x, upper.y, 0),
                            new Point(lower.x, upper.y, 0),
                            new Point(lower.x, lower.y, 0),
                            new Point(upper.x, lower.y, 0),};
        Point[] route = { new Point(0, 0, lower.z),
                          new Point(0, 0, upper.z)};

        GeometryArray array =
            GeometryFactory.getInstance().createExtrusion(profile, Collections.EMPTY_LIST, route);
        PolygonBrep box = new PolygonBrep(array, null);
        return box;
    }

    /**
     * With a single entity, its own brep is returned and the boolean union is skipped.
     */
    static PolygonBrep createUnionBrep(SortedSet<SEntity> entities) {
        if (entities.size() == 1) {
            return new PolygonBrep(entities.first());
        }
        ArrayList<PolygonBrep> breps = new ArrayList<>(entities.size());
        for (SEntity entity : entities) {
            breps.add(new PolygonBrep(entity));
        }
        return SolidOperation.union(breps);
    }

    /**
     * Looks for the largest distance from the source faces to the target's outside part. It probes
     * each target triangle's three corners and then the whole triangle, and skips any candidate
     * whose segment runs along or through the source. Returns null if no candidate passes.
     */
    Dim getOutsideDimension(
            PolygonBrep sourceBrep,
            TriangleIterator sourceTris,
            TriangleIterator targetTris,
            Surface surface) {
        Dim result = null;
        Dim tmp = new Dim();
        double maxDist = -1.0;
        SingleTriangleIterator triangle = new SingleTriangleIterator();
        SingleTriangleIterator point = new SingleTriangleIterator();

        while (targetTris.hasNext()) {
            triangle.reset();
            // Rewinds the source triangles before each probe set, because the previous measurement
            // may have advanced them.
            sourceTris.reset();
            targetTris.next(triangle.p1, triangle.p2, triangle.p3);

            // Giving the same corner three times makes a point-sized probe, so the distance is
            // measured from that vertex alone.
            point.set(triangle.p1, triangle.p1, triangle.p1);
            double dist = getOutsideDimension(sourceTris, point, surface, tmp);
            // When a candidate wins, tmp becomes the result and is replaced with a fresh Dim, so
            // later probes cannot overwrite the kept endpoints.
            if (dist > maxDist && !dimIsOnSourceSurface(tmp, sourceBrep)) {
                result = tmp;
                tmp = new Dim();
                maxDist = dist;
            }

            point.set(triangle.p2, triangle.p2, triangle.p2);
            dist = getOutsideDimension(sourceTris, point, surface, tmp);
            if (dist > maxDist && !dimIsOnSourceSurface(tmp, sourceBrep)) {
                result = tmp;
                tmp = new Dim();
                maxDist = dist;
            }

            point.set(triangle.p3, triangle.p3, triangle.p3);
            dist = getOutsideDimension(sourceTris, point, surface, tmp);
            if (dist > maxDist && !dimIsOnSourceSurface(tmp, sourceBrep)) {
                result = tmp;
                tmp = new Dim();
                maxDist = dist;
            }

            dist = getOutsideDimension(sourceTris, triangle, surface, tmp);
            if (dist > maxDist && !dimIsOnSourceSurface(tmp, sourceBrep)) {
                result = tmp;
                tmp = new Dim();
                maxDist = dist;
            }
        }

        return result;
    }

    /**
     * Decides whether a candidate segment lies along the source's surface or passes through its
     * material, so the caller can reject it. Near-vertical segments are tested by searching the
     * source's polygons; all other segments are tested with a square probe extruded along them.
     */
    private boolean dimIsOnSourceSurface(Dim dim, PolygonBrep sourceBrep) {
        Point p1Proj = new Point(dim.getP1());
        p1Proj.z = 0;

        Point p2Proj = new Point(dim.getP2());
        p2Proj.z = 0;

        // Example: endpoints differing only in z project to the same xy point, giving distance 0,
        // so the vertical test is used.
        if (p1Proj.distanceSquared(p2Proj) < DISTANCE_EPSILON) {
            Point3d minPoint = new Point3d(dim.p1.x - SAME_SURFACE_TOLERANCE, dim.p1.y - SAME_SURFACE_TOLERANCE,
                    Math.min(dim.p1.z, dim.p2.z) + DISTANCE_EPSILON);
            Point3d maxPoint = new Point3d(dim.p1.x + SAME_SURFACE_TOLERANCE, dim.p1.y + SAME_SURFACE_TOLERANCE,
                    Math.max(dim.p1.z, dim.p2.z) - DISTANCE_EPSILON);
            ArrayList<PolygonBrep.Polygon> polygonsClose = new ArrayList<>();
            sourceBrep.getPolygonBintree().searchBox(minPoint, maxPoint, polygonsClose);
            for (PolygonBrep.Polygon polygon : polygonsClose) {
                double cosAngle = Math.abs(polygon.getNormal().dot(VERTICAL_DIRECTION));
                if (cosAngle < 0.01) {
                    return true;
                }
            }
            return false;
        }

        // The probe is a square of side twice SAME_SURFACE_TOLERANCE, extruded along the shortened
        // segment. The segment counts as inside the source when their intersection is non-empty
        // and larger than 125 cubic millimetres, converted to internal units.
        Point[] profile = { new Point(SAME_SURFACE_TOLERANCE, SAME_SURFACE_TOLERANCE, 0),
                            new Point(-SAME_SURFACE_TOLERANCE, SAME_SURFACE_TOLERANCE, 0),
                            new Point(-SAME_SURFACE_TOLERANCE, -SAME_SURFACE_TOLERANCE, 0),
                            new Point(SAME_SURFACE_TOLERANCE, -SAME_SURFACE_TOLERANCE, 0), };
        Point[] route = getDimensionExtrusionRoute(dim);

        GeometryArray array =
            GeometryFactory.getInstance().createExtrusion(profile, Collections.EMPTY_LIST, route);
        PolygonBrep box = new PolygonBrep(array, null);

        SolidOperation op = new SolidOperation(sourceBrep, box, SolidOperation.Type.Intersection);
        PolygonBrep intersectionBrep = op.operate();
        return intersectionBrep.getNumberOfPoints() > 0 &&
               intersectionBrep.getVolume() >
               VolumeUnitType.CUBIC_MILLIMETER.getInternalValue(125.0);
    }

    /**
     * Shortens the segment by DISTANCE_EPSILON at both ends. For example, p1 (0,0,0) and p2
     * (0,0,10) give a route from (0,0,0.001) to (0,0,9.999), so the probe does not reach the faces
     * at the segment's ends.
     */
    private Point[] getDimensionExtrusionRoute(Dim dim) {
        Point[] route = { new Point(dim.p1), new Point(dim.p2) };
        Vector3d p1p2 = new Vector3d(dim.p2);
        p1p2.sub(dim.p1);
        p1p2.normalize();
        p1p2.scale(DISTANCE_EPSILON);
        route[0].add(p1p2);
        route[1].sub(p1p2);
        return route;
    }

    /**
     * Returns the distance for the requested orientation, or -1 when the measurement is rejected.
     * Top and Bottom use the vertical distance, Side the horizontal distance and Any the full 3D
     * distance.
     */
    static double getOutsideDimension(
            TriangleIterator iter1,
            TriangleIterator iter2,
            Surface surface,
            Dim result) {
        double dist = -1.0;
        switch (surface) {
        case Top:
            dist = GeomUtils.verticalDistance(iter1, iter2, result.p1, result.p2);
            // Top keeps only segments with p1 no higher than p2, and Bottom keeps only segments
            // with p1 no lower than p2.
            if (result.goesDownwards()) {
                dist = -1.0;
            }
            break;
        case Bottom:
            dist = GeomUtils.verticalDistance(iter1, iter2, result.p1, result.p2);
            if (result.goesUpwards()) {
                dist = -1.0;
            }
            break;
        case Side:
            dist = GeomUtils.horizontalDistance(iter1, iter2, result.p1, result.p2);
            break;
        default:
            dist = GeomUtils.distance(iter1, iter2, result.p1, result.p2);
            break;
        }
        // A Double.MAX_VALUE result is also turned into -1. Since the caller starts maxDist at -1,
        // such a result never wins.
        if (dist == Double.MAX_VALUE) {
            dist = -1.0;
        }
        return dist;
    }

    /**
     * Unlike the outside case, this ignores the GeomUtils return value and does not filter by
     * direction; the Dim endpoints alone carry the result. The orientation filter on the source
     * triangles already picks which faces take part.
     */
    Dim getInsideDimension(
            TriangleIterator sourceTris,
            TriangleIterator targetTris,
            Surface surface) {
        Dim dim = new Dim();
        switch (surface) {
        case Top:
        case Bottom:
            GeomUtils.verticalDistance(sourceTris, targetTris, dim.p1, dim.p2);
            break;
        case Side:
            GeomUtils.horizontalDistance(sourceTris, targetTris, dim.p1, dim.p2);
            break;
        default:
            GeomUtils.distance(sourceTris, targetTris, dim.p1, dim.p2);
            break;
        }
        return dim;
    }

    /**
     * An in-memory triangle list that keeps only non-degenerate triangles whose unit normal
     * matches the requested Surface. Iteration walks one index, so reset lets the same instance be
     * traversed again.
     */
    static final class Triangles extends TriangleIterator {
        private final ArrayList<Point3d[]> triangles = new ArrayList<>();
        private final ArrayList<Vector3d> normals = new ArrayList<>();
        private int current = 0;
        private final Vector3d normal = new Vector3d();
        private final Vector3d n1 = new Vector3d();
        private final Vector3d n2 = new Vector3d();

        Triangles(PolygonBrep brep, Surface surface) {
            // Only the first three points of each polygon are read, so the brep's polygons are
            // taken as triangles.
            for (int i = 0; i < brep.getNumberOfPolygons(); i++) {
                Point3d[] tri = brep.getPolygon(i);
                addTriangle(tri[0], tri[1], tri[2], surface);
            }
        }

        Triangles(SEntity entity, Surface surface) {
            Point3d p1 = new Point3d();
            Point3d p2 = new Point3d();
            Point3d p3 = new Point3d();

            SceneModel sm = Java3dPlugin.getInstance().getSceneModel();
            TriangleIterator tris = sm.getTriangleIterator(entity);
            while (tris.hasNext()) {
                tris.next(p1, p2, p3);
                addTriangle(p1, p2, p3, surface);
            }
        }

        private void addTriangle(Point3d p1, Point3d p2, Point3d p3, Surface surface) {
            n1.sub(p2, p1);
            n2.sub(p3, p1);
            // The normal is the cross product of two edges, so its sign, and thus Top versus
            // Bottom, follows the vertex winding.
            normal.cross(n1, n2);
            double lengthSquared = normal.lengthSquared();

            // Zero-area triangles give a zero cross product and are dropped, which also avoids
            // dividing by zero.
            if (lengthSquared > 0) {
                double length = Math.sqrt(lengthSquared);
                normal.scale(1 / length);
                if (checkNormalDirection(normal, surface)) {
                    Point3d[] triangle = {new Point3d(p1), new Point3d(p2), new Point3d(p3)};
                    triangles.add(triangle);
                    normals.add(new Vector3d(normal));
                }
            }
        }

        @Override
        public boolean hasNext() {
            return current < triangles.size();
        }

        @Override
        public void next(Point3d p1, Point3d p2, Point3d p3) {
            Point3d[] tri = triangles.get(current++);
            p1.set(tri[0]);
            p2.set(tri[1]);
            p3.set(tri[2]);
        }

        public void next(Point3f p1, Point3f p2, Point3f p3) {
            Point3d[] tri = triangles.get(current++);
            p1.set(tri[0]);
            p2.set(tri[1]);
            p3.set(tri[2]);
        }

        /**
         * Copies the stored normal, returns 1.0 and advances the same index that the point
         * variants of next use.
         */
        public double next(Vector3d n) {
            n.set(normals.get(current++));
            return 1.0;
        }

        @Override
        public void reset() {
            current = 0;
        }

        @Override
        public int size() {
            return triangles.size();
        }
    }

    /**
     * Examples: a normal with z 0.95 matches only Top, -0.95 matches only Bottom, and 0.5 matches
     * only Side. A threshold of 0.9 lets faces tilt up to about 25.8 degrees and still count as
     * horizontal.
     */
    private static boolean checkNormalDirection(Vector3d normal, Surface surface) {
        if (surface == Surface.Any) {
            return true;
        } else if (normal.z > 0.9) {
            return surface == Surface.Top;
        } else if (normal.z < -0.9) {
            return surface == Surface.Bottom;
        } else {
            return surface == Surface.Side;
        }
    }

    /**
     * Compares the number of intersecting targets with the count limits. With min 2 and max 4: 0
     * gives NoComponents, 1 gives NotEnough, 5 gives TooMany, and 2 to 4 give nothing.
     */
    private void checkComponentCount(SEntity entity, Set<SEntity> intersecting) {
        IntegerParameter minParam =
            (IntegerParameter)getControlParameter(Parameters.rpComponentMinCount.name());
        IntegerParameter maxParam =
            (IntegerParameter)getControlParameter(Parameters.rpComponentMaxCount.name());
        int min = minParam.getIntValue();
        int max = maxParam.getIntValue();
        int count = intersecting.size();

        Category cat = null;
        // NoComponents takes precedence over NotEnough when nothing intersects and a positive
        // minimum is set. With min 0 and no targets, only the maximum test can still fire.
        if (count == 0 && min > 0) {
            cat = Category.NoComponentsCategory;
        } else if (count < min) {
            cat = Category.NotEnoughComponentsCategory;
        } else if (count > max) {
            cat = Category.TooManyComponentsCategory;
        }
        if (cat != null) {
            createComponentCountProblem(cat, entity, intersecting, min, max);
        }
    }

    /**
     * The search tree gives candidates within the tolerance, and each one is kept only if
     * intersects confirms it through the memo cache. The result is a TreeSet, which the combine
     * branch in check relies on when it casts to SortedSet.
     */
    private Set<SEntity> findIntersecting(SEntity entity, Parameters filterParam, double tolerance) {
        TreeSet<SEntity> list = new TreeSet<>();
        EntityFilterInterface filter = getFilter(filterParam);
        // The tolerance is passed as both search margins.
        ModelSearchTreePlugin.getInstance().search(entity, filter, tolerance, tolerance, list);
        Iterator<SEntity> iter = list.iterator();
        while (iter.hasNext()) {
            SEntity other = iter.next();
            if (!intersects(entity, other, tolerance)) {
                iter.remove();
            }
        }
        return list;
    }

    /**
     * Returns every SEntity in the current model that the filter accepts. The entity and tolerance
     * arguments are not used.
     */
    private Set<SEntity> findEntityOfType(SEntity entity,
                                          Parameters filterParam,
                                          double tolerance) {
        TreeSet<SEntity> list = new TreeSet<>();
        EntityFilterInterface filter = getFilter(filterParam);
        SModel model = (SModel) ProductModelHandlingPlugin.getInstance().getCurrentModel();
        list.addAll(Arrays.asList(model.findAll(SEntity.class, filter)));
        return list;
    }

    /**
     * Memo key for one pair test. intersects is left out of equals and hashCode, so it can be set
     * after the key is built.
     */
    private static final class Intersection {
        private final SEntity ent1;
        private final SEntity ent2;
        private boolean intersects = false;
        private final double tolerance;

        private Intersection(SEntity ent1, SEntity ent2, double tolerance) {
            this.tolerance = tolerance;
            // Ordering the pair by id makes (a,b) and (b,a) share one cache entry. A different
            // tolerance is a separate entry.
            if (ent1.getId() > ent2.getId()) {
                this.ent1 = ent2;
                this.ent2 = ent1;
            } else {
                this.ent1 = ent1;
                this.ent2 = ent2;
            }
        }

        /**
         * The pair counts as intersecting when the boolean intersection has polygons and its
         * estimated volume exceeds 1.0e-4. Otherwise it falls back to the minimum distance between
         * the entities.
         */
        private void checkIntersection() {
            PolygonBrep brep1 = new PolygonBrep(ent1);
            PolygonBrep brep2 = new PolygonBrep(ent2);
            PolygonBrep intersection =
                SolidOperation.intersection(brep1, new PolygonBrep[] { brep2 });
            if (intersection.getNumberOfPolygons() > 0 &&
                    estimateIntersectionVolume(intersection) > 1.0e-4) {
                intersects = true;
            } else {
                // The distance must be strictly below the tolerance, so with tolerance 0 solids
                // that only touch are not counted as intersecting.
                intersects = GeomUtils.distance(ent1, ent2, new Point(), new Point()) < tolerance;
            }
        }

        /**
         * Takes the smaller of the absolute brep volume and the bounding-box volume times 1.0e-9.
         * For example, a 1000 x 1000 x 0.01 box gives 1.0e4 x 1.0e-9 = 1.0e-5, below the 1.0e-4
         * threshold whatever getVolume returns.
         */
        private double estimateIntersectionVolume(PolygonBrep intersection) {
            Point3d lower = new Point3d();
            Point3d upper = new Point3d();
            intersection.getBoundingBox(lower, upper);
            return Math.min(Math.abs(intersection.getVolume()),
                            (upper.x - lower.x) *
                            (upper.y - lower.y) *
                            (upper.z - lower.z) *
                            1.0e-9);
        }

        @Override
        public int hashCode() {
            final int prime = 31;
            int result = 1;
            result = prime * result + ((ent1 == null) ? 0 : ent1.hashCode());
            result = prime * result + ((ent2 == null) ? 0 : ent2.hashCode());
            long temp;
            temp = Double.doubleToLongBits(tolerance);
            result = prime * result + (int) (temp ^ (temp >>> 32));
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
            Intersection other = (Intersection) obj;
            if (ent1 == null) {
                if (other.ent1 != null)
                    return false;
            } else if (!ent1.equals(other.ent1))
                return false;
            if (ent2 == null) {
                if (other.ent2 != null)
                    return false;
            } else if (!ent2.equals(other.ent2))
                return false;
            if (Double.doubleToLongBits(tolerance) != Double.doubleToLongBits(other.tolerance))
                return false;
            return true;
        }

    }

    /**
     * The first query for a pair runs the solid test. Later queries in either order with the same
     * tolerance reuse the result until clearTempVariables drops the cache.
     */
    private boolean intersects(SEntity ent1, SEntity ent2, double tolerance) {
        if (intersections == null) {
            intersections = new HashMap<Intersection, Intersection> ();
        }
        Intersection is = new Intersection(ent1, ent2, tolerance);
        Intersection mapped = intersections.get(is);
        if (mapped == null) {
            is.checkIntersection();
            intersections.put(is, is);
            return is.intersects;
        } else {
            return mapped.intersects;
        }
    }

    /**
     * Raises one count problem per source. The key ends in the source's id, so visualize treats
     * that entity as the source and its intersecting targets as targets.
     */
    private void createComponentCountProblem(
            Category cat,
            Entity entity,
            Set<SEntity> intersecting,
            int min, int max) {
        StringBuilder builder = new StringBuilder();
        TableParameter tp = (TableParameter) getControlParameter(Parameters.rpCategorization.name());
        String[] catKeys = ConstraintUtils.getCategories(entity, tp, getIssueTypeName(cat));

        ProblemCategory category = getCategories(builder, catKeys);
        // Format is category path, "$", category name, "$", entity id. The message arguments are
        // the display name, the target count, min and max.
        String key = builder.toString() + "$" + cat + "$" + entity.getId();

        Problem problem = createProblem(key, IssueSeverity.NORMAL);
        problem.setName(entity.getDisplayName());
        problem.addEntity(entity);
        problem.addInvolvedEntities(intersecting);
        Object[] args = { entity.getDisplayName(), intersecting.size(), min, max };
        String comment = getString(cat + ".ProblemComment", args);
        problem.setGeneratedComment(comment);

        category.addIssue(problem);
    }

    /**
     * Builds one problem for a group of sources and their failing targets. The category path is
     * derived from the first source and the first issue, so issueInfos must not be empty.
     */
    private void createDimensionProblem(
            SortedSet<SEntity> entities,
            ArrayList<IssueInfo> issueInfos) {
        StringBuilder builder = new StringBuilder();
        TableParameter tp = (TableParameter) getControlParameter(Parameters.rpCategorization.name());
        // Because issueInfos is sorted, the first issue is the alphabetically first target's
        // entry, and its type name decides the issue-type category.
        String[] catKeys = ConstraintUtils.getCategories(
                entities.first(), tp, getIssueTypeName(issueInfos.get(0)));

        ProblemCategory category = getCategories(builder, catKeys);

        StringBuilder nameSB = new StringBuilder();
        StringBuilder keySB = new StringBuilder();
        for (SEntity entity : entities) {
            if (nameSB.length() > 0) {
                nameSB.append(", ");
            }
            if (keySB.length() > 0) {
                keySB.append(",");
            }
            nameSB.append(entity.getDisplayName());
            keySB.append(entity.getId());
        }

        // Names are joined with ", " and ids with ",", in the set's sorted order. For example,
        // sources with ids 12 and 40 give a key ending in "$DimensionCategory$12,40".
        String key = builder.toString() + "$" + Category.DimensionCategory + "$" + keySB;

        Problem problem = createProblem(key, IssueSeverity.NORMAL);
        problem.setName(nameSB.toString());
        problem.addInvolvedEntities(entities);

        StringBuilder commentSB = new StringBuilder();
        // Each issue adds its target as a problem entity and contributes one "- " line to the
        // comment. A target that fails several requirements is added once per issue.
        for (IssueInfo info : issueInfos) {
            problem.addEntity(info.entity);

            if (commentSB.length() > 0) {
                commentSB.append('\n');
            }
            commentSB.append("- ");
            commentSB.append(issueInfoToString(info));
        }
        problem.setGeneratedComment(commentSB.toString());
        category.addIssue(problem);
    }

    /**
     * Orphan issues use OrphanComment with the target name. Other issues combine a
     * side-plus-surface text, for example InsideTopComment with name and measured distance, with
     * MinimumAllowedComment or MaximumAllowedComment holding the broken limit in the current
     * length format.
     */
    private String issueInfoToString(IssueInfo info) {
        String result = "";
        if(info.req.surfaceSide == SurfaceSide.Orphan) {
            Object[] args = {info.entity.getDisplayName()};
            result = getString(SurfaceSide.Orphan.name() + "Comment" , args);
        }
        else {
            LengthFormat format = UnitSettingPlugin.getInstance().getLengthFormat();
            Object[] args1 = {info.entity.getDisplayName(), info.dim.toString()};
            Object[] args2 = {format.format(info.min ? info.req.min : info.req.max)};
            String key1 = info.req.surfaceSide.name() + info.req.surface + "Comment";
            String key2 = info.min ? "MinimumAllowedComment" : "MaximumAllowedComment";
            result = getString(key1, args1) + " " + getString(key2, args2);
        }
        return result;
    }

    /**
     * For example, a minimum issue on an Outside Side requirement reads the key
     * "OutsideSideTooClose.TypeName", and a maximum issue reads "OutsideSideTooFar.TypeName".
     */
    private String getIssueTypeName(IssueInfo info) {
        String result = "";
        if(info.req.surfaceSide == SurfaceSide.Orphan) {
            result = getString(SurfaceSide.Orphan.name() + ".TypeName");
        } else {
            String key1 = info.req.surfaceSide.name() + info.req.surface;
            String key2 = info.min ? "TooClose" : "TooFar";
            result = getString(key1 + key2 + ".TypeName");
        }

        return result;
    }

    private String getIssueTypeName(Category cat) {
        return getString(cat.name() + ".TypeName");
    }

    /**
     * Parses the ids after the last "$". For example, "x$DimensionCategory$12,40" gives {12, 40}.
     * The text after the last "$" must be comma-separated integers.
     */
    Set<Integer> getComponentIdsFromProblemKey(String key) {
        int index = key.lastIndexOf("$");
        HashSet<Integer> ids = new HashSet<>();
        // A key without "$", or with its only "$" at index 0, gives an empty set, and visualize
        // then stops after the base drawing.
        if (index > 0) {
            String idList = key.substring(index+1, key.length());
            for (String id : idList.split(",")) {
                ids.add(Integer.parseInt(id));
            }
        }
        return ids;
    }

    /**
     * Rebuilds the target's outside part facing the issue's surface from the current sources, for
     * drawing.
     */
    private BrepEntity getSurfaceVisualization(
            SortedSet<SEntity> sources,
            IssueInfo info,
            MaterialInfo material) {

        PolygonBrep union = createUnionBrep(sources);
        TriangleIterator tris = getTargetTriangles(union, info.entity, info.req.surface);
        PolygonBrep brep = new PolygonBrep(tris);
        Color3f color = new Color3f();
        material.getColor(color);
        // The surface is drawn at half the material's transparency.
        float transparency = material.transparency * 0.5f;
        return new BrepEntity(brep, color, transparency, 1.0f);
    }

    /**
     * Recovers the sources as involved entities whose ids appear in the key, and the targets as
     * all other involved entities. For dimension problems it measures again and draws each failing
     * dimension and surface; then it colours sources and targets.
     */
    public void visualize(Problem problem, VisualizerInterface visualizer) {
        super.visualize(problem, visualizer);
        String key = problem.getKey().toString();
        Set<Integer> ids = getComponentIdsFromProblemKey(key);
        if (ids.isEmpty()) {
            return;
        }

        TreeSet<SEntity> sources = new TreeSet<>();
        TreeSet<SEntity> targets = new TreeSet<>();

        for (Entity ent : problem.getAllInvolvedEntities()) {
            if (ent instanceof SEntity) {
                if (ids.contains(ent.getId())) {
                    sources.add((SEntity)ent);
                } else {
                    targets.add((SEntity)ent);
                }
            }
        }

        // Orphan problems have no targets and return here, after the base visualization.
        if (sources.isEmpty() || targets.isEmpty()) {
            return;
        }

        MaterialParameter param1 =
            (MaterialParameter)getControlParameter(Parameters.rpSourceColor.name());
        MaterialInfo mat1 = param1.getMaterialValue();
        MaterialParameter param2 =
            (MaterialParameter)getControlParameter(Parameters.rpTargetColor.name());
        MaterialInfo mat2 = param2.getMaterialValue();

        Color3f color1 = new Color3f();
        Color3f color2 = new Color3f();
        mat1.getColor(color1);
        mat2.getColor(color2);

        if (key.contains(Category.DimensionCategory.name())) {
            // Dropping the cache makes checkDistances read the current table limits, not those
            // cached during an earlier run.
            requirements = null;
            for (IssueInfo info : checkDistances(sources, targets)) {
                // Segments longer than 0.1 are drawn as dimensions. Shorter ones, such as the
                // zero-length fallback, are drawn as an arrow pointing at the spot.
                if (info.dim.getDistance() > 0.1) {
                    visualizer.visualize(new DimensionVisualizationTask(info.dim.p1, info.dim.p2));
                } else {
                    LineArrayEntity arrow = createArrow(info.entity, info.dim.p1);
                    visualizer.visualize(arrow);
                }
                visualizer.visualize(getSurfaceVisualization(sources, info, mat2));
            }
        }

        ComponentVisualizationTask task1 =
            new ComponentVisualizationTask(sources, color1);
        ComponentVisualizationTask task2 =
            new ComponentVisualizationTask(targets, color2);
        task1.setTransparency(mat1.transparency);
        task2.setTransparency(mat2.transparency);

        visualizer.visualize(task1);
        visualizer.visualize(task2);
    }

    /**
     * Draws a horizontal red arrow 1000 units long at the point's height. It points at the point
     * along the direction from the entity's bounding-box centre, so its tail lies on the centre's
     * side.
     */
    private static LineArrayEntity createArrow(SEntity entity, Point point) {
        double x = point.x;
        double y = point.y;
        double z = point.z;
        Point lower = new Point();
        Point upper = new Point();
        ModelSearchTreePlugin.getInstance().getBounds(entity, lower, upper);
        Point p1 = new Point();
        Point p2 = new Point(x, y, 0);
        p1.interpolate(lower, upper, 0.5);
        Vector3d dir = new Vector3d();
        dir.sub(p2, p1);
        dir.z = 0;
        double length = dir.length();
        // When the point is directly above or below the centre, the direction defaults to -x.
        if (length == 0) {
            dir.set(-1.0, 0.0, 0.0);
        } else {
            dir.scale(1 / length);
        }
        // The tail is placed 1000 units back from the tip along the direction.
        p1.scaleAdd(-1000.0, dir, p2);
        // Each head stroke is one tenth of the shaft, reversed, rotated by 45 degrees and scaled
        // by the square root of 2, so it is about 141 units long.
        double dx = 0.1 * (p2.x - p1.x);
        double dy = 0.1 * (p2.y - p1.y);
        Point[] lines = { new Point(p1.x, p1.y, z), new Point(p2.x, p2.y, z),
                          new Point(p2.x, p2.y, z), new Point(p2.x + dy - dx , p2.y - dx - dy, z),
                          new Point(p2.x, p2.y, z), new Point(p2.x - dy - dx, p2.y + dx - dy, z) };
        Color3f red = new Color3f(1.0f, 0.0f, 0.0f);
        return new LineArrayEntity(lines, red, 0.0f, 3.0f);
    }

    /**
     * Evaluation is not possible when either filter matches nothing in the target model. The
     * source filter is checked first, so when both are empty the comment names the source filter.
     */
    public EvaluationPossibleState isEvaluationPossible() {
        Enumeration<Entity> sourceEnu =
            getTargetModel().getEntities(Entity.class, getFilter(Parameters.rpSourceFilter), true);
        Enumeration<Entity> targetEnu =
            getTargetModel().getEntities(Entity.class, getFilter(Parameters.rpTargetFilter), true);
        if (!sourceEnu.hasMoreElements()) {
            FilterParameter param = (FilterParameter) getControlParameter(
                                        Parameters.rpSourceFilter.name());
            String comment = ConstraintUtils.getCommonIrrelevantComment(param);
            return new EvaluationPossibleState(false, comment);
        }
        if (!targetEnu.hasMoreElements()) {
            FilterParameter param = (FilterParameter) getControlParameter(
                                        Parameters.rpTargetFilter.name());
            String comment = ConstraintUtils.getCommonIrrelevantComment(param);
            return new EvaluationPossibleState(false, comment);
        }
        return new EvaluationPossibleState(true, "true");
    }

    /**
     * Reads every readable row, active or not, in the JTable's row order. Rows that
     * getDimensionRequirement cannot read are skipped.
     */
    ArrayList<DimensionRequirement> getAllDimensionRequirements() {
            ArrayList<DimensionRequirement> allReqs = new ArrayList<>();
        TableParameter param = (TableParameter) getControlParameter(
                Parameters.rpDimensionRequirements.name());
        JTable table = param.getTable();
        for (int row = 0; row < table.getRowCount(); row++) {
            DimensionRequirement req = getDimensionRequirement(table, row);
            if (req != null) {
                allReqs.add(req);
            }
        }
        return allReqs;
    }

    public DimensionRequirement getAllDimensionRequirementByType(SurfaceSide ss, Surface s) {
        return getDimensionRequirementByType(ss, s, false);
    }

    public DimensionRequirement getActiveDimensionRequirementByType(SurfaceSide ss, Surface s) {
        return getDimensionRequirementByType(ss, s, true);
    }

    /**
     * Finds the row with matching surface and side names. With onlyActive, inactive limits are set
     * to null, and null is returned when neither limit remains. The object is built fresh from the
     * table, so this does not change the stored row.
     */
    private DimensionRequirement getDimensionRequirementByType(SurfaceSide ss, Surface s, boolean onlyActive) {
        TableParameter param = (TableParameter) getControlParameter(
                Parameters.rpDimensionRequirements.name());
        JTable table = param.getTable();
        String[] surfaces = { s.name(), ss.name() };
        int[] columns = { SURFACE_COLUMN, SURFACE_SIDE_COLUMN };
        int row = param.getMatchingRow(surfaces, columns);
        if (row >= 0) {
            DimensionRequirement req = getDimensionRequirement(table, row);
            // A row that exists but cannot be read also ends up here, returned as null.
            if (!onlyActive || req == null) {
                return req;
            }
            if (!req.minActive) {
                req.min = null;
            }
            if (!req.maxActive) {
                req.max = null;
            }
            if (req.min != null || req.max != null) {
                return req;
            }
        }
        return null;
    }

    /**
     * Builds the list once per run and caches it. Inactive limits are cleared and rows with no
     * remaining limit are dropped; for example, active min 30 with inactive max 500 is kept as min
     * 30 only. Table edits made after the first call are not seen until the cache is cleared.
     */
    ArrayList<DimensionRequirement> getActiveDimensionRequirements() {
        if (requirements == null) {
            requirements = new ArrayList<DimensionRequirement>();
            TableParameter param = (TableParameter) getControlParameter(
                    Parameters.rpDimensionRequirements.name());
            JTable table = param.getTable();
            for (int row = 0; row < table.getRowCount(); row++) {
                DimensionRequirement req = getDimensionRequirement(table, row);
                if (req != null) {
                    if (!req.minActive) {
                        req.min = null;
                    }
                    if (!req.maxActive) {
                        req.max = null;
                    }
                    if (req.min != null || req.max != null) {
                        requirements.add(req);
                    }
                }
            }
        }
        return requirements;
    }

     /**
      * Returns null when the surface or side cell is empty.
      */
     private DimensionRequirement getDimensionRequirement(JTable table, int row) {
        String surfaceName = (String) table.getValueAt(row, SURFACE_COLUMN);
        if (surfaceName == null) {
            return null;
        }
        String surfaceSideName = (String) table.getValueAt(row, SURFACE_SIDE_COLUMN);
        if (surfaceSideName == null) {
            return null;
        }
        // min and max are nullable values which can be null and might not be set.
        // in that case they must be ignored.
        Double min = (Double) table.getValueAt(row, MINIMUM_COLUMN);
        Double max = (Double) table.getValueAt(row, MAXIMUM_COLUMN);
        boolean minActive = false;
        boolean maxActive = false;

        // In a table narrower than six columns, both flags stay false, so every limit from it
        // counts as inactive.
        if (table.getColumnCount() == 6) {
            if (table.getValueAt(row, MINIMUM_ACTIVE_COLUMN) != null) {
                minActive = (Boolean) (table.getValueAt(row, MINIMUM_ACTIVE_COLUMN));
            }
            if (table.getValueAt(row, MAXIMUM_ACTIVE_COLUMN) != null) {
                maxActive = (Boolean) (table.getValueAt(row, MAXIMUM_ACTIVE_COLUMN));
            }
        }

        // A name that is not a constant makes valueOf throw; the exception is caught and the row
        // treated as unreadable.
        try {
            Surface surface = Surface.valueOf(surfaceName);
            SurfaceSide surfaceSide = SurfaceSide.valueOf(surfaceSideName);
            DimensionRequirement dr = new DimensionRequirement(surface, surfaceSide, min, max);
            if (table.getColumnCount() == 6) {
                dr.setMaxActive(maxActive);
                dr.setMinActive(minActive);
            }
            return dr;
        } catch (Throwable e) {
            return null;
        }
    }

    /**
     * One table row as an object: surface and side identify it, and min and max are limits or
     * null. The active flags decide whether each limit counts. Limits are mutable because the UI
     * and the active-requirement readers change them.
     */
    public static final class DimensionRequirement {
        private final Surface surface;
        private final SurfaceSide surfaceSide;
        private Double min;
        private Double max;
        private boolean minActive = false;
        private boolean maxActive = false;

        private DimensionRequirement(Surface surface, SurfaceSide surfaceSide, Double min, Double max) {
            this.surface = surface;
            this.surfaceSide = surfaceSide;
            this.min = min;
            this.max = max;
        }

        public void setMinActive(boolean active) {
            minActive = active;
        }

        public void setMaxActive(boolean active) {
            maxActive = active;
        }

        @Override
        public String toString() {
            return surface + " " + surfaceSide + " " + min + "-" + max;
        }

        public Double getMax() {
            return max;
        }

        public Double getMin() {
            return min;
        }
    }

    /**
     * Icon cache shared by all instances, keyed by file name.
     */
    private static final HashMap<String, ImageIcon> IMAGE_MAP = new HashMap<String, ImageIcon>();

    /**
     * The file name is surface, "-", side and postfix, for example "Top-Inside-disabled.png",
     * under res/images in the class's package path on the classpath.
     */
    private ImageIcon getImage(DimensionRequirement req, String postfix) {
        String fileName = req.surface.name() + "-" + req.surfaceSide.name() + "" + postfix + ".png";
        ImageIcon imageIcon = IMAGE_MAP.get(fileName);
        if (imageIcon == null) {
            String className = getClass().getName();
            String packageName = className.substring(0, className.lastIndexOf('.'));
            String path = "/" + packageName.replace('.', '/') + "/res/images/" + fileName;
            imageIcon = new ImageIcon(getClass().getResource(path));
            IMAGE_MAP.put(fileName, imageIcon);
        }

        return imageIcon;
    }

    /**
     * UI for one side and surface pair. Edits go straight into req and the table, then the active
     * flags of this surface and its opposite side are computed again.
     */
    private final class DimensionRequirementPanel extends JPanel implements PropertyChangeListener {

        private static final long serialVersionUID = 1L;

        final DimensionRequirement req;
        private JLabel label;
        final PositiveOrEmptyValueWithUnitField min;
        final PositiveOrEmptyValueWithUnitField max;

        private ImageIcon icon;
        private ImageIcon disabledIcon;

        private JLabel iconLabel;
        private JLabel minLabel;
        private JLabel maxLabel;

        /**
         * The panel holds the requirement object it was built with; propertyChange writes into
         * that same object.
         */
        private DimensionRequirementPanel(DimensionRequirement req) {
            this.req = req;
            this.min = new PositiveOrEmptyValueWithUnitField(
                UnitSettingPlugin.getInstance().getLengthFormat());
            this.max = new PositiveOrEmptyValueWithUnitField(
                UnitSettingPlugin.getInstance().getLengthFormat());
            min.setValue(req.min);
            max.setValue(req.max);
            min.addPropertyChangeListener("value", this);
            max.addPropertyChangeListener("value", this);

            icon = new ImageIcon(getImage(req, "").getImage());
            disabledIcon = new ImageIcon(getImage(req, "-disabled").getImage());

            // Two-row layout: a label on top, the icon spanning two rows on the left, and the min
            // and max label and field pairs to its right.
            setLayout(new GridBagLayout());
            GridBagConstraints gbc = new GridBagConstraints();
            gbc.gridx = 0;
            gbc.gridy = 0;
            gbc.weighty = 0.0;
            gbc.fill = GridBagConstraints.HORIZONTAL;
            gbc.anchor = GridBagConstraints.NORTHWEST;
            gbc.gridwidth = 1;
            gbc.insets = new Insets(0, 0, 5, 0);
            label = new JLabel(getString(req.surface + "Surfaces"));
            label.setAlignmentX(JLabel.CENTER_ALIGNMENT);
            add(label, gbc);
            gbc.gridheight = 2;
            gbc.gridy = 1;
            gbc.gridx = 0;
            gbc.gridwidth = 1;
            iconLabel = new JLabel(icon);
            add(iconLabel, gbc);
            gbc.gridheight = 1;
            gbc.gridx = 1;
            gbc.gridy = 1;
             gbc.insets = new Insets(8, 5, 5,5);
            minLabel = new JLabel(getString("DimensionRequirementMin"));
            minLabel.setVerticalAlignment(JLabel.BOTTOM);
            add(minLabel, gbc);
            gbc.gridx = 2;
            gbc.insets = new Insets(5, 5,5,5);
            gbc.fill = GridBagConstraints.HORIZONTAL;
            gbc.weightx = 1.0;
            add(min, gbc);
            ++gbc.gridy;
            gbc.gridx = 1;
            gbc.insets = new Insets(8, 5, 5,5);
            gbc.fill = GridBagConstraints.NONE;
            gbc.weightx = 0.0;
            maxLabel = new JLabel(getString("DimensionRequirementMax"));
            add(maxLabel, gbc);
            gbc.gridx = 2;
            gbc.insets = new Insets(5, 5,5,5);
            gbc.fill = GridBagConstraints.HORIZONTAL;
            gbc.weightx = 1.0;
            add(max, gbc);
            setPreferredSize(new Dimension(150, 100));
        }

        /**
         * Handles a committed value in either field.
         */
        @Override
        public void propertyChange(PropertyChangeEvent evt) {
            // Clearing a field that was already empty changes nothing and is ignored.
            if (evt.getNewValue() == null &&
                (evt.getOldValue() == null || evt.getOldValue().equals(""))) {
                return;
            }
            // When both limits are set and min exceeds max, the field just edited is pulled back
            // to the other one. For example, with max 100, entering min 150 resets min to 100.
            if (min.getDouble() != null && max.getDouble() != null &&
                    (min.getDouble() > max.getDouble() ||
                            max.getDouble() < min.getDouble())) {
                // The edited field is found by comparing min with the absolute new value, since
                // getDouble returns absolute values.
                if (min.getDouble() == Math.abs((Double)evt.getNewValue())) {
                    min.setValue(max.getDouble());
                } else {
                    max.setValue(min.getDouble());
                }
            }
            // Both limits are written back from the fields, so a clamp made above is stored too.
            req.max = max.getDouble();
            req.min = min.getDouble();
            saveDimensionRequirementToTable(req);

            TableParameter param =
                    (TableParameter) getControlParameter(Parameters.rpDimensionRequirements.name());

            DimensionRequirementsParameterSettingPanel drpp =
                (DimensionRequirementsParameterSettingPanel) param.getSettingParameterPanel();
            // Recomputes which limits of this surface and its opposite side may be active, then
            // refreshes the enabled state of all text fields from the table.
            drpp.checkUIStateForSurfaceAndOpposite(req.surfaceSide, req.surface);
            checkUIStateFromTable();

            if(panel != null) {
                panel.notifyParameterChange();
            }
        }

        /**
         * The normal icon is shown only when the panel is active and an enabled field holds a
         * value; otherwise the disabled icon is shown.
         */
        public void setActive(boolean active) {
            if(active && ((min.isEnabled() && min.getDouble() != null)
                    || (max.isEnabled() && max.getDouble() != null))) {
                iconLabel.setIcon(icon);
            } else {
                iconLabel.setIcon(disabledIcon);
            }
        }

        /**
         * JPanel.setEnabled does not cascade to the child fields. Their enabled state comes from
         * checkUIStateFromTable; this method only updates the icon.
         */
        @Override
        public void setEnabled(boolean enabled) {
            super.setEnabled(enabled);
            if(enabled && (min.getDouble() != null || max.getDouble()!= null)) {
                setActive(true);
            } else {
                setActive(false);
            }
        }
    }

    /**
     * Replaces the table editor with two rows of four requirement panels, one per Surface, for
     * Inside and then Outside. Each row is headed by the checkbox and name label of the matching
     * rp parameter.
     */
    private final class DimensionRequirementsParameterSettingPanel extends TableParameterSettingPanel {

        private ArrayList<DimensionRequirementPanel> outsidePanels;
        private ArrayList<DimensionRequirementPanel> insidePanels;
        private JCheckBox checkInnerComponentsCB;
        private JCheckBox checkOuterComponentsCB;

        private DimensionRequirementsParameterSettingPanel(TableParameter parameter) {
            super(parameter);
        }

        /**
         * Runs the base cancel, refills the text fields from the table, and cancels the two
         * checkbox parameters, which are not part of any section.
         */
        @Override
        public void cancel() {
            super.cancel();
            initUIValuesFromTable();
            getControlParameter(Parameters.rpCheckInnerComponents.name())
                    .getSettingParameterPanel().cancel();
            getControlParameter(Parameters.rpCheckOuterComponents.name())
                    .getSettingParameterPanel().cancel();

        }

        /**
         * Builds the panels, creating empty table rows for missing pairs, and registers each
         * panel's fields in minMaxTextFields. Enabling and value sync run at the end, once every
         * field exists.
         */
        @Override
        protected Component createValueComponent() {
            outsidePanels = new ArrayList<>();
            insidePanels = new ArrayList<>();
            GridBagConstraints gbc = new GridBagConstraints(0, 0, 1, 1, 1.0, 1.0,
                     GridBagConstraints.NORTHWEST, GridBagConstraints.BOTH,
                     new Insets(0, 0, 0, 0), 0, 0);
            JPanel panel = new JPanel(new GridBagLayout());
            // Reuses the checkbox component of the rpCheckInnerComponents panel and places it
            // here. Toggling it enables or disables that side's panels and recomputes the active
            // flags.
            checkInnerComponentsCB =
                (JCheckBox) getControlParameter(Parameters.rpCheckInnerComponents.name())
                    .getSettingParameterPanel().getValueComponent();
            checkInnerComponentsCB.addItemListener(new ItemListener() {
                @Override
                public void itemStateChanged(ItemEvent e) {
                    setPanelsEnabled(insidePanels, ((JCheckBox)e.getSource()).isSelected());
                    checkUIStateForEverySurface();
                    checkUIStateFromTable();
                }
            });
            checkOuterComponentsCB =
                (JCheckBox) getControlParameter(Parameters.rpCheckOuterComponents.name())
                    .getSettingParameterPanel().getValueComponent();
            checkOuterComponentsCB.addItemListener(new ItemListener() {
                @Override
                public void itemStateChanged(ItemEvent e) {
                    setPanelsEnabled(outsidePanels, ((JCheckBox)e.getSource()).isSelected());
                    checkUIStateForEverySurface();
                    checkUIStateFromTable();
                }
            });
            // Inside produces grid rows 0 and 1 and Outside rows 2 and 3, each a checkbox header
            // above four panels.
            gbc.gridy = 0;
            for (SurfaceSide ss : SurfaceSide.values()) {
                if (ss != SurfaceSide.Orphan) {
                    gbc.gridx = 0;
                    gbc.gridwidth = 4;
                    gbc.insets = new Insets(5, 0, 0, 0);
                    if (ss.equals(SurfaceSide.Inside)) {
                        JPanel innerPanel = new JPanel(new FlowLayout(FlowLayout.LEFT, 10, 10));
                        innerPanel.add(checkInnerComponentsCB);
                        innerPanel.add(getControlParameter(Parameters.rpCheckInnerComponents.name())
                                        .getSettingParameterPanel().getNameComponent());
                        panel.add(innerPanel, gbc);
                    } else {
                        JPanel outerPanel = new JPanel(new FlowLayout(FlowLayout.LEFT, 10, 10));
                        outerPanel.add(checkOuterComponentsCB);
                        outerPanel.add(getControlParameter(Parameters.rpCheckOuterComponents.name())
                                        .getSettingParameterPanel().getNameComponent());
                        panel.add(outerPanel, gbc);
                    }
                    gbc.insets = new Insets(0, 0, 0, 10);
                    ++gbc.gridy;
                    gbc.gridx = 0;
                    gbc.gridwidth = 1;
                    for (Surface s : Surface.values()) {
                        // The fourth panel, at gridx 3, gets no right inset. The insets object is
                        // replaced for each side, so this change does not carry into the next row.
                        if (gbc.gridx == 3) {
                            gbc.insets.right = 0;
                        }
                        DimensionRequirement dr = getAllDimensionRequirementByType(ss, s);

                        DimensionRequirementPanel newDrPanel = null;

                        // A missing pair gets an empty row saved at once, so the lookups by key
                        // made by the UI methods find a row.
                        if (dr == null) {
                            DimensionRequirement newDr = new DimensionRequirement(s, ss, null, null);
                            saveDimensionRequirementToTable(newDr);
                            newDrPanel = new DimensionRequirementPanel(newDr);
                            newDrPanel.setActive(false);
                            panel.add(newDrPanel, gbc);
                        } else {
                            newDrPanel = new DimensionRequirementPanel(dr);
                            panel.add(newDrPanel, gbc);
                        }
                        if (ss.equals(SurfaceSide.Outside)) {
                            outsidePanels.add(newDrPanel);
                        } else {
                            insidePanels.add(newDrPanel);
                        }
                        // Keys use enum names, matching the keys built in checkUIStateFromTable
                        // and initUIValuesFromTable.
                        String minKey = ss.name() + "," + s.name() + ",min";
                        minMaxTextFields.put(minKey, newDrPanel.min);
                        String maxKey = ss.name() + "," + s.name() + ",max";
                        minMaxTextFields.put(maxKey, newDrPanel.max);

                        ++gbc.gridx;
                    }
                    ++gbc.gridy;
                }
            }
            // Applies the checkbox states to the new panels.
            setPanelsEnabled(outsidePanels, checkOuterComponentsCB.isSelected());
            setPanelsEnabled(insidePanels, checkInnerComponentsCB.isSelected());

            // Values are filled from the table before the fields' enabled state is set from the
            // stored active flags.
            initUIValuesFromTable();
            checkUIStateFromTable();
            return panel;
        }

        /**
         * Each call covers one surface and its opposite side, so starting from Inside covers both
         * sides.
         */
        private void checkUIStateForEverySurface() {
            for (Surface s : Surface.values()) {
                checkUIStateForSurfaceAndOpposite(SurfaceSide.Inside, s);
            }
        }

        /**
         * Reads both rows fresh, recomputes their flags from the checkbox components and the
         * limits, and saves both back. The Inside requirement is always passed first.
         */
        public void checkUIStateForSurfaceAndOpposite(SurfaceSide ss, Surface s) {
            DimensionRequirement dr = getAllDimensionRequirementByType(ss, s);
            DimensionRequirement opposite;

            if (ss.equals(SurfaceSide.Inside)) {
                opposite = getAllDimensionRequirementByType(SurfaceSide.Outside, s);
                checkUIStatesForSurface(dr, opposite, checkInnerComponentsCB.isSelected(), checkOuterComponentsCB.isSelected());
            } else {
                opposite = getAllDimensionRequirementByType(SurfaceSide.Inside, s);
                checkUIStatesForSurface(opposite, dr, checkInnerComponentsCB.isSelected(), checkOuterComponentsCB.isSelected());
            }
            saveDimensionRequirementToTable(dr);
            saveDimensionRequirementToTable(opposite);
        }

        /**
         * Notifies listeners after toggling, so the outer settings panel sees the change.
         */
        private void setPanelsEnabled(ArrayList<DimensionRequirementPanel> panels, boolean enabled) {
            for (DimensionRequirementPanel drp : panels) {
                drp.setEnabled(enabled);
            }
            notifyParameterChange();
        }
    }

    /**
     * Length field whose value is a non-negative Double or null. Enter or focus loss commits the
     * text; empty text clears the value, and other text that fails to parse keeps the previous
     * value.
     */
    public class PositiveOrEmptyValueWithUnitField extends ValueWithUnitField {

        private static final long serialVersionUID = 1L;

        public PositiveOrEmptyValueWithUnitField(Format format) {
            super(format);
            addKeyListener(new KeyListener() {

                @Override public void keyPressed(KeyEvent e) { }
                @Override public void keyTyped(KeyEvent e) {
                    // After committing, the value is replaced by its absolute value, so typing -25
                    // stores 25.
                    if (e.getKeyChar() == KeyEvent.VK_ENTER) {
                        try {
                            commitEdit();
                            setValue(getDouble());
                        } catch (ParseException pe) {
                            if ("".equals(getText().trim())) {
                                setValue(null);
                            }
                        }
                    }
                }
                @Override public void keyReleased(KeyEvent e) { }
            });
            addFocusListener(new FocusListener() {
                // Same commit rule as pressing Enter, so leaving the field also stores the value.
                @Override public void focusLost(FocusEvent e) {
                    try {
                        commitEdit();
                        setValue(getDouble());
                    } catch (ParseException e1) {
                        if ("".equals(getText().trim())) {
                            setValue(null);
                        }
                    }
                }

                @Override public void focusGained(FocusEvent e) {}
             });
        }

        /**
         * Assumes the parent is a DimensionRequirementPanel. Enabling refreshes the parent's icon;
         * disabling leaves it as it is.
         */
        @Override
        public void setEnabled(boolean enabled) {
            super.setEnabled(enabled);
            if(enabled) {
                ((DimensionRequirementPanel)getParent()).setActive(enabled);
            }
        }

        /**
         * Returns the absolute value of a numeric value, so -25 gives 25.0. A null or non-numeric
         * value gives null.
         */
        public Double getDouble() {
            Object d = getValue();
            return (d instanceof Number) ?
                new Double(Math.abs(((Number)d).doubleValue())) : null;
        }
    }

    /**
     * Computes the active flags of one surface's Inside and Outside limits. Each side starts from
     * its checkbox state, then a set limit on one side switches off the limits it conflicts with
     * on the other side.
     */
    public void checkUIStatesForSurface(DimensionRequirement insideReq, DimensionRequirement outsideReq,
            boolean insideEnabled, boolean outsideEnabled) {
        boolean outsideMinActive = outsideEnabled;
        boolean outsideMaxActive = outsideEnabled;
        boolean insideMinActive = insideEnabled;
        boolean insideMaxActive = insideEnabled;

        // An inside min switches off both outside limits, and an inside max switches off the
        // outside min. An outside min switches off both inside limits, and an outside max switches
        // off the inside min. Outside is computed first, so inside wins: inside min 50 with
        // outside min 30 leaves only inside min active.
        if (!insideReq.surface.equals(Surface.Any)) {
            outsideMinActive = outsideMinActive
                    && (!insideMinActive || (insideMinActive && insideReq.min == null))
                    && (!insideMaxActive || (insideMaxActive && insideReq.max == null));
            outsideMaxActive = outsideMaxActive
                    && (!insideMinActive || (insideMinActive && insideReq.min == null));
            insideMinActive = insideMinActive
                    && (!outsideMinActive || (outsideMinActive && outsideReq.min == null))
                    && (!outsideMaxActive || (outsideMaxActive && outsideReq.max == null));
            insideMaxActive = insideMaxActive
                    && (!outsideMinActive || (outsideMinActive && outsideReq.min == null));
        }
        if (insideReq != null) {
            insideReq.setMinActive(insideMinActive);
            insideReq.setMaxActive(insideMaxActive);
        }
        if (outsideReq != null) {
            outsideReq.setMinActive(outsideMinActive);
            outsideReq.setMaxActive(outsideMaxActive);
        }
    }

    /**
     * Writes the requirement into the table by surface and side names. A missing row is appended
     * with six cells; an existing one has its min, max and flags overwritten. A null requirement
     * is ignored.
     */
    public void saveDimensionRequirementToTable(DimensionRequirement req) {
        if (req == null) {
            return;
        }
        TableParameter param = (TableParameter) getControlParameter(Parameters.rpDimensionRequirements.name());
         String[] surfaces = { req.surface.name(), req.surfaceSide.name() };
         int[] columns = { SURFACE_COLUMN, SURFACE_SIDE_COLUMN };
         // Matching is by the two name columns, so there is at most one row per side and surface
         // pair written through this method.
         int row = param.getMatchingRow(surfaces,columns);
         if (row < 0) {
            Object[] rowData = { req.surface.name(), req.surfaceSide.name(), req.min, req.max, req.minActive, req.maxActive };
            param.getTableModel().addRow(rowData);
         } else {
            param.getTableModel().setValueAt(req.min, row, MINIMUM_COLUMN);
            param.getTableModel().setValueAt(req.max, row, MAXIMUM_COLUMN);
            param.getTableModel().setValueAt(req.minActive, row, MINIMUM_ACTIVE_COLUMN);
            param.getTableModel().setValueAt(req.maxActive, row, MAXIMUM_ACTIVE_COLUMN);
         }
    }
}
