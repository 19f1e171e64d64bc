/*
 * Checks distances between source products and nearby target components, and reports problems
 * either when targets are too close or when too few lie close enough. check() gathers candidates
 * from the model search tree, searching around the spaces or space groups the entity belongs to,
 * or else around its enlarged bounding box. It drops the entity itself and its decomposition
 * relatives, measures each remaining candidate with the method selected in
 * rpOverlappingProjection, and splits candidates into passing and failing lists.
 * rpCheckMaximumDistance decides whether the failing candidates or a shortage of passing ones
 * becomes a problem, filed under a per-storey category. preCheck() must run first because it
 * creates visualizationMap, which problem creation fills with measured point pairs and visualize()
 * reads back by problem key.
 */
package com.renlerex.constraints.construction;

import com.renlerex.sae.geometry.GeomUtils2D;
import com.renlerex.sae.geometry.Point;
import com.renlerex.sae.greenox.BooleanParameter;
import com.renlerex.sae.greenox.ClassificationParameter;
import com.renlerex.sae.greenox.Constraint;
import com.renlerex.sae.greenox.ConstraintParameter;
import com.renlerex.sae.greenox.ConstraintSettingsPanel;
import com.renlerex.sae.greenox.DecisionState;
import com.renlerex.sae.greenox.DefaultTableParameterModel;
import com.renlerex.sae.greenox.EnumerationParameter;
import com.renlerex.sae.greenox.FilterParameter;
import com.renlerex.sae.greenox.IntegerParameter;
import com.renlerex.sae.greenox.LengthMeasureParameter;
import com.renlerex.sae.greenox.Problem;
import com.renlerex.sae.greenox.ProblemCategory;
import com.renlerex.sae.greenox.TableParameter;
import com.renlerex.sae.greenox.TableParameterSettingPanel;
import com.renlerex.sae.redox.Entity;
import com.renlerex.sae.redox.EntityFilterInterface;
import com.renlerex.sae.redox.Groups;
import com.renlerex.sae.redox.IssueSeverity;
import com.renlerex.sae.renlerex.SDecomposes;
import com.renlerex.sae.renlerex.SEntity;
import com.renlerex.sae.renlerex.SRelatesToSpaces;
import com.renlerex.sae.renlerex.construction.SBuildingStorey;
import com.renlerex.sae.renlerex.construction.SModel;
import com.renlerex.sae.renlerex.construction.SProduct;
import com.renlerex.sae.renlerex.construction.SSpace;
import com.renlerex.sae.renlerex.construction.util.ConstructionUtils;
import com.renlerex.sae.renlerex.construction.util.QtoUtils;
import com.renlerex.sae.util.Utils;
import com.renlerex.saf.plugins.accessibilityplugin.visualizations.AreaVisualizationTask;
import com.renlerex.saf.plugins.checkingplugin.rule.DefaultRule;
import com.renlerex.saf.plugins.classificationplugin.Classification;
import com.renlerex.saf.plugins.classificationplugin.ClassificationPlugin;
import com.renlerex.saf.plugins.componentdistanceplugin.ComponentDistancePlugin;
import com.renlerex.saf.plugins.filteringplugin.Operators;
import com.renlerex.saf.plugins.java3dplugin.Java3dPlugin;
import com.renlerex.saf.plugins.layoutplugin.LayoutPlugin;
import com.renlerex.saf.plugins.modelhandling.BuildingIndustryDomains;
import com.renlerex.saf.plugins.modelsearchtreeplugin.ModelSearchTreePlugin;
import com.renlerex.saf.plugins.unitsettingplugin.LengthFormat;
import com.renlerex.saf.plugins.unitsettingplugin.UnitSettingPlugin;
import com.renlerex.saf.plugins.visualizationplugin.VisualizerInterface;
import com.renlerex.saf.plugins.visualizationplugin.tasks.ComponentVisualizationTask;
import com.renlerex.saf.plugins.visualizationplugin.tasks.DimensionVisualizationTask;
import com.renlerex.saf.plugins.visualizationplugin.tasks.TransparentVisualizationTask;

import java.awt.Color;
import java.awt.Component;
import java.awt.geom.Area;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.SortedSet;
import java.util.Vector;

import javax.swing.DefaultCellEditor;
import javax.swing.DefaultComboBoxModel;
import javax.swing.DefaultListCellRenderer;
import javax.swing.JList;
import javax.swing.JTextField;
import javax.swing.table.TableCellEditor;
import javax.vecmath.Color3f;
import javax.vecmath.Point3d;
import javax.vecmath.Tuple3d;

/**
 * This rule checks the distance between selected components.
 */
public class ComponentDistanceRule
    extends DefaultRule {

    /**
     * Kept fixed so that serialized rules carrying this value still reach the custom readObject
     * below.
     */
    private static final long serialVersionUID = -1399417570892318738L;

    /**
     * Distance measurement modes. The constant names, not the toString() text, are what
     * rpOverlappingProjection stores and what getDistanceMethod maps back with valueOf, and the
     * same names form resource keys and problem keys, so renaming a constant changes all three.
     */
    public enum DistanceCalculationMethodType {
        Minimum2D,
        Minimum3D,
        Overlapping2D,
        Above,
        Below,
        Horizontal;

        /**
         * Returns the localized description rather than the constant name, so code that needs the
         * stored value must call name(), as the static name array does.
         */
        @Override
        public String toString() {
            return getDescription();
        }

        /**
         * Icon file name derived from the constant name, e.g. Above gives "Above.gif".
         */
        final String getIconName() {
            return name() + ".gif";
        }

        /**
         * Looks up the resource keyed by the bare constant name, e.g. "Minimum2D", in this rule's
         * resource bundle.
         */
        String getDisplayName() {
            return Constraint.getString(ComponentDistanceRule.class, name());
        }

        /**
         * Common prefix for the description and example keys, e.g.
         * "DistanceCalculationMethodType.Below".
         */
        private final String getMainResourceKey() {
            return "DistanceCalculationMethodType." + name();
        }

        /**
         * For Below this reads the resource "DistanceCalculationMethodType.Below.DESCRIPTION".
         */
        final String getDescription() {
            String key = getMainResourceKey() + ".DESCRIPTION";
            return Constraint.getString(ComponentDistanceRule.class, key);
        }

        final String getExample() {
            String key = getMainResourceKey() + ".EXAMPLE";
            return Constraint.getString(ComponentDistanceRule.class, key);
        }

        /**
         * Builds an HTML tooltip: the display name in bold, then the description and the example
         * on separate lines, used by the method combo box renderer.
         */
        final String getTooltipText() {
            StringBuilder sb = new StringBuilder();
            sb.append("<html><b>");
            sb.append(getDisplayName());
            sb.append("</b><br/>");
            sb.append(getDescription());
            sb.append("<br/>");
            sb.append(getExample());
            sb.append("</html>");
            return sb.toString();
        }
    }

    /**
     * Decides whether candidates must share a space, share a space group, or neither with the
     * checked entity; the selected constant name is stored in rpSpaceOrSpaceGroupContainmentIn and
     * read back by getContainmentType.
     */
    public enum SpaceOrSpaceGroupContainmentType {
        IGNORE_SPACE_OR_SPACE_GROUP_CONTAINMENT,
        SPACE,
        SPACE_GROUP;

        @Override
        public String toString() {
            return getDescription();
        }

        /**
         * Resource keyed by the bare constant name, e.g. "SPACE_GROUP".
         */
        private String getDisplayName() {
            return Constraint.getString(ComponentDistanceRule.class, name());
        }

        final String getDescription() {
            String key = getMainResourceKey() + ".DESCRIPTION";
            return Constraint.getString(ComponentDistanceRule.class, key);
        }

        final String getExample() {
            String key = getMainResourceKey() + ".EXAMPLE";
            return Constraint.getString(ComponentDistanceRule.class, key);
        }

        /**
         * Prefix for description and example keys, e.g. "SpaceOrSpaceGroupContainmentType.SPACE".
         */
        private String getMainResourceKey() {
            return "SpaceOrSpaceGroupContainmentType." + name();
        }

        /**
         * Same HTML layout as the distance method tooltip: bold display name, description, then
         * example.
         */
        public String getTooltipText() {
            StringBuilder sb = new StringBuilder();
            sb.append("<html><b>");
            sb.append(getDisplayName());
            sb.append("</b><br/>");
            sb.append(getDescription());
            sb.append("<br/>");
            sb.append(getExample());
            sb.append("</html>");
            return sb.toString();
        }
    }

    /**
     * Pairs a measured candidate with the two points from the distance calculation. The candidate
     * is transient, so after deserialization it is null while the points survive;
     * visualizeSavedVisualizations checks for null before reading the candidate's elevations and
     * can still draw the dimension line from the points alone.
     */
    private static class CandidateAndPoints
        implements Serializable {

        /** To suppress compiler warning. */
        private static final long serialVersionUID = -5508759184235203964L;

        /** Entity candidate for failed distance check */
        private final transient Entity candidate;

        /** Closest points between the distance filtered component and the candidate */
        private final Point p1, p2;

        /**
         * @param candidate A candidate for failed distance check
         * @param p1 1st point for measuring distance
         * @param p2 2nd point for measuring distance
         */
        private CandidateAndPoints(Entity candidate, Point p1, Point p2) {
            this.candidate = candidate;
            this.p1 = p1;
            this.p2 = p2;
        }
    }

    /**
     * Containment names in enum declaration order, so index 2 is SPACE_GROUP, the value readObject
     * selects when converting a true rpIsComponentsInSameApartment flag.
     */
    private static final Object[] SPACEORSPACEGROUPCONTAINMENTTYPE = new Object[] {
        SpaceOrSpaceGroupContainmentType.IGNORE_SPACE_OR_SPACE_GROUP_CONTAINMENT.name(),
        SpaceOrSpaceGroupContainmentType.SPACE.name(),
        SpaceOrSpaceGroupContainmentType.SPACE_GROUP.name() };

    /**
     * Filled from values() so the order follows the enum declaration: index 0 is Minimum2D and
     * index 2 is Overlapping2D, both relied on by readObject, which also compares this array's
     * length with a stored combo model to decide whether to rebuild its items.
     */
    private static final Object[] DISTANCE_CALCULATION_METHOD_NAMES;
    static {
        DistanceCalculationMethodType[] values = DistanceCalculationMethodType.values();
        DISTANCE_CALCULATION_METHOD_NAMES = new Object[values.length];
        for (int i = 0; i < values.length; i++) {
            DISTANCE_CALCULATION_METHOD_NAMES[i] = (values[i]).name();
        }
    }
    /**
     * Name IDs of control parameters that readObject removes from the deserialized rule in a final
     * sweep, matched against each parameter's getNameID().
     */
    private static final HashSet<String> removedParameterIDs = new HashSet<String>();
    static {
        removedParameterIDs.add("rpSelectedClassificationNames1");
        removedParameterIDs.add("rpSelectedClassificationNames2");
        removedParameterIDs.add("rpSelectedClassification1");
        removedParameterIDs.add("rpSelectedClassification2");
        removedParameterIDs.add("rpClassification1");
        removedParameterIDs.add("rpClassification2");
    }

    /**
     * The object containment control parameter.
     */
    EnumerationParameter rpSpaceOrSpaceGroupContainmentIn =
        new EnumerationParameter(this, "rpSpaceOrSpaceGroupContainmentIn", SPACEORSPACEGROUPCONTAINMENTTYPE);

    /**
     * The space group names control parameter.
     */
    TableParameter rpSpaceGroupTypeNames =
        new TableParameter(this, "rpSpaceGroupTypeNames", new String[] { "SpaceGroupType" });

    /**
     * Index of the space group name column in {@linkplain #rpSpaceGroupTypeNames}.
     */
    static final int COLUMN_CDR_SPACE_GROUP_NAMES_COLUMN = 0;

    /**
     * The classifications filter for source component control parameter.
     */
    FilterParameter rpSourceComponentFilter = new FilterParameter(this, "rpSourceComponentFilter");

    /**
     * The classifications filter for target control parameter.
     */
    FilterParameter rpTargetComponentFilter = new FilterParameter(this, "rpTargetComponentFilter");

    /**
     * Maximum Distance Check - Maximum Distance Set.
     * <p>
     * When checking distances 1) minimum distance or 2) maximum distance
     * as follows:
     * <table>
     * <caption>{@linkplain #rpCheckMaximumDistance} value impact</caption>
     * <tr><th align="left"><code>false</code></th><th align="left">
     * minimum distance filters out the candidate from problem</th></tr>
     * <tr><th align="left"><code>true</code></th><th align="left">
     * maximum distance filters out the candidate from problem</th></tr>
     * </table>
     */
    BooleanParameter rpCheckMaximumDistance = new BooleanParameter(this, "rpCheckMaximumDistance");

    /**
     * The minimum amount of objects control parameter.
     */
    IntegerParameter rpMinimumAmount = new IntegerParameter(this, "rpMinimumAmount");

    /**
     * The distance to check from surface of the source component.
     * @see ConstraintParameter
     */
    LengthMeasureParameter rpDistanceMax = new LengthMeasureParameter(this, "rpDistanceMax");

    /**
     * The method of distance calculation.
     */
    EnumerationParameter rpOverlappingProjection = new EnumerationParameter(this, "rpOverlappingProjection",
        DISTANCE_CALCULATION_METHOD_NAMES);

    /**
     * Map that has visualizations generated.
     * Problem key -> closest points/candidate
     * NOTE: This matters only when visualizations look different than the Problem
     */
    private HashMap<String, CandidateAndPoints[]> visualizationMap = null;

    /**
     * Reads fields by name through GetField, so a field absent from the stream reads as null
     * instead of failing. Each parameter that comes back null and has a default is rebuilt, and
     * where the stream holds a differently named field, the new parameter is seeded from it.
     * Converted parameters are then removed from the rule's control parameter list so they no
     * longer appear among the settings.
     */
    private void readObject(ObjectInputStream ois)
        throws ClassNotFoundException, IOException {
        ObjectInputStream.GetField gf = ois.readFields();

        if (gf.getObjectStreamClass().getField("rpDiscipline1") != null) {
            // The discipline parameters of older versions are no longer used.
            EnumerationParameter rpDiscipline1 = (EnumerationParameter) gf.get("rpDiscipline1", null);
            if (rpDiscipline1 != null) {
                removeControlParameter(rpDiscipline1);
            }
        }
        if (gf.getObjectStreamClass().getField("rpDiscipline2") != null) {
            EnumerationParameter rpDiscipline2 = (EnumerationParameter) gf.get("rpDiscipline2", null);
            if (rpDiscipline2 != null) {
                removeControlParameter(rpDiscipline2);
            }
        }

        // Plain reads; absent fields stay null here, and the blocks below recreate the parameters
        // that have defaults.
        rpMinimumAmount = (IntegerParameter) gf.get("rpMinimumAmount", null);
        rpDistanceMax = (LengthMeasureParameter) gf.get("rpDistanceMax", null);

        rpSpaceOrSpaceGroupContainmentIn =
            (EnumerationParameter) gf.get("rpSpaceOrSpaceGroupContainmentIn", null);
        rpSpaceGroupTypeNames = (TableParameter) gf.get("rpSpaceGroupTypeNames", null);
        rpOverlappingProjection = (EnumerationParameter) gf.get("rpOverlappingProjection", null);
        rpCheckMaximumDistance = (BooleanParameter) gf.get("rpCheckMaximumDistance", null);
        rpSourceComponentFilter = (FilterParameter) gf.get("rpSourceComponentFilter", null);
        rpTargetComponentFilter = (FilterParameter) gf.get("rpTargetComponentFilter", null);

        // Both filters are rebuilt together when either is missing, then seeded from the
        // classification parameter and the selected-names table found in the stream; the first
        // pair feeds the source filter and the second pair feeds the target filter.
        if (rpSourceComponentFilter == null || rpTargetComponentFilter == null) {
            rpSourceComponentFilter = new FilterParameter(this, "rpSourceComponentFilter");
            rpTargetComponentFilter = new FilterParameter(this, "rpTargetComponentFilter");

            // convert rpClassification1 and rpSelectedClassificationNames1
            if (gf.getObjectStreamClass().getField("rpClassification1") != null) {
                ClassificationParameter cp = (ClassificationParameter) gf.get("rpClassification1", null);
                TableParameter tp = (TableParameter) gf.get("rpSelectedClassificationNames1", null);

                // Converts the classification and its name table into the filter's value; both are
                // then removed so only the filter remains as a setting.
                rpSourceComponentFilter.convertFilterValue(null, cp, tp, -1, -1, 0);

                removeControlParameter(tp);
                removeControlParameter(cp);
            }

            // convert rpClassification2 and rpSelectedClassificationNames2
            if (gf.getObjectStreamClass().getField("rpClassification2") != null) {
                ClassificationParameter cp = (ClassificationParameter) gf.get("rpClassification2", null);
                TableParameter tp = (TableParameter) gf.get("rpSelectedClassificationNames2", null);

                rpTargetComponentFilter.convertFilterValue(null, cp, tp, -1, -1, 0);

                removeControlParameter(tp);
                removeControlParameter(cp);
            }
        }

        // A missing method parameter starts with the default combo selection; a true
        // rpIsOverlappingProjectionRequired boolean selects index 2, Overlapping2D.
        if (rpOverlappingProjection == null) {
            rpOverlappingProjection = new EnumerationParameter(this, "rpOverlappingProjection",
                DISTANCE_CALCULATION_METHOD_NAMES);

            if (gf.getObjectStreamClass().getField("rpIsOverlappingProjectionRequired") != null) {
                BooleanParameter oldOverlappingProjection =
                    (BooleanParameter) gf.get("rpIsOverlappingProjectionRequired", null);
                if (oldOverlappingProjection.getBooleanValue()) {
                    rpOverlappingProjection.getEnumValue().setSelectedItem(DISTANCE_CALCULATION_METHOD_NAMES[2]);
                }
            }
        }

        // When the stored combo model holds a different number of items than the enum, it is
        // refilled with every name. The selection is captured first because removeAllElements
        // clears it. It is then restored, or set to index 0, Minimum2D, if there was none; e.g. a
        // two-item model with "Overlapping2D" selected becomes six items with "Overlapping2D"
        // still selected.
        DefaultComboBoxModel dmModel = rpOverlappingProjection.getEnumValue();
        if (dmModel.getSize() != DISTANCE_CALCULATION_METHOD_NAMES.length) {
            Object selected = dmModel.getSelectedItem();
            dmModel.removeAllElements();
            for (Object obj : DISTANCE_CALCULATION_METHOD_NAMES) {
                dmModel.addElement(obj);
            }

            if (selected != null) {
                dmModel.setSelectedItem(selected);
            }
            else {
                dmModel.setSelectedItem(DISTANCE_CALCULATION_METHOD_NAMES[0]);
            }
        }

        // A missing containment parameter is recreated; a true rpIsComponentsInSameApartment flag
        // maps to SPACE_GROUP, otherwise the default selection is kept.
        if (rpSpaceOrSpaceGroupContainmentIn == null) {
            rpSpaceOrSpaceGroupContainmentIn = new EnumerationParameter(this, "rpSpaceOrSpaceGroupContainmentIn",
                SPACEORSPACEGROUPCONTAINMENTTYPE);
            if (gf.getObjectStreamClass().getField("rpIsComponentsInSameApartment") != null) {
                // rpIsComponentsInSameApartment is now replaced by rpSpaceOrSpaceGroupContainmentIn

                BooleanParameter oldSameApartment = (BooleanParameter) gf.get("rpIsComponentsInSameApartment",
                    null);
                if (oldSameApartment.getBooleanValue()) {
                    rpSpaceOrSpaceGroupContainmentIn.getEnumValue().setSelectedItem(SPACEORSPACEGROUPCONTAINMENTTYPE[2]);
                }
            }

        }

        // A missing group-type table gets exactly one row: the text of the item selected in the
        // rpSpaceGroupType enumeration if the stream has it, else "*", which matches any space
        // group type.
        if (rpSpaceGroupTypeNames == null) {
            rpSpaceGroupTypeNames = new TableParameter(this, "rpSpaceGroupTypeNames",
                new String[] { "SpaceGroupType" });

            if (gf.getObjectStreamClass().getField("rpSpaceGroupType") != null) {
                // rpSpaceGroupType is now replaced by rpSpaceGroupTypeNames

                EnumerationParameter rpSpaceGroupTypeNamesOld =
                    (EnumerationParameter) gf.get("rpSpaceGroupType", null);

                Object selectedItem = rpSpaceGroupTypeNamesOld.getEnumValue().getSelectedItem();
                rpSpaceGroupTypeNames.getTableModel().addRow(new Object[] { selectedItem.toString() });
            }
            else {
                rpSpaceGroupTypeNames.getTableModel().addRow(new Object[] { "*" });
            }
        }
        // Defaults to a fresh boolean parameter, which decides between the minimum and maximum
        // distance modes in checkCandidateDistances.
        if (rpCheckMaximumDistance == null) {
            rpCheckMaximumDistance = new BooleanParameter(this, "rpCheckMaximumDistance");
        }

        // Restored only when the stream declares the field; otherwise the map stays null, and
        // saved dimension lines are not drawn until preCheck creates a new map.
        if (gf.getObjectStreamClass().getField("visualizationMap") != null) {
            visualizationMap = (HashMap<String, CandidateAndPoints[]>) gf.get("visualizationMap", null);
        }

        // Final sweep that removes every remaining control parameter listed in
        // removedParameterIDs, including ones not handled by the conversions above.
        for (ConstraintParameter cp : getControlParameters()) {
            if (removedParameterIDs.contains(cp.getNameID())) {
                removeControlParameter(cp);
            }
        }
    }

    /**
     * @return The new settings panel for the rule.
     */
    @Override
    protected ConstraintSettingsPanel createSettingsPanel() {

        return new ComponentDistanceRuleSettingsPanel(this);
    }

    /**
     * Shows the localized display name and tooltip for a stored method name; a string that is not
     * a constant name falls back to Minimum3D's texts, matching the fallback in getDistanceMethod.
     */
    private static final class OverlappingProjectionComboBoxRenderer
        extends DefaultListCellRenderer {

        private static final long serialVersionUID = 1L;

        @Override
        public Component getListCellRendererComponent(JList list, Object value, int index, boolean isSelected,
            boolean cellHasFocus) {
            if (value != null && value instanceof String) {
                DistanceCalculationMethodType type;
                try {
                    type = DistanceCalculationMethodType.valueOf((String) value);
                }
                catch (IllegalArgumentException e) {
                    type = DistanceCalculationMethodType.Minimum3D;
                }

                if (type != null) {
                    setToolTipText(type.getTooltipText());
                    value = type.getDisplayName();
                }
            }
            return super.getListCellRendererComponent(list, value, index, isSelected, cellHasFocus);
        }
    }

    /**
     * Same rendering for containment names, but without a fallback: valueOf throws
     * IllegalArgumentException for a string that is not a constant name.
     */
    private static final class SpaceOrSpaceGroupContainmentInComboBoxRenderer
        extends DefaultListCellRenderer {

        private static final long serialVersionUID = 1L;

        @Override
        public Component getListCellRendererComponent(JList list, Object value, int index, boolean isSelected,
            boolean cellHasFocus) {
            if (value != null && value instanceof String) {
                SpaceOrSpaceGroupContainmentType type = SpaceOrSpaceGroupContainmentType.valueOf((String) value);
                if (type != null) {
                    setToolTipText(type.getTooltipText());
                    value = type.getDisplayName();
                }
            }
            return super.getListCellRendererComponent(list, value, index, isSelected, cellHasFocus);
        }
    }

    /**
     * Installs the combo renderers and the group-type table editing. New rows default to the first
     * "spaceGrouping" classification value, cells are edited through that classification's editor
     * when it exists or through a plain text field otherwise, and the table header is hidden.
     */
    protected void initUiComponents() {
        rpOverlappingProjection.setRenderer(new OverlappingProjectionComboBoxRenderer());
        rpSpaceOrSpaceGroupContainmentIn.setRenderer(new SpaceOrSpaceGroupContainmentInComboBoxRenderer());
        rpSpaceGroupTypeNames
            .setSettingParameterPanel(new ClassificationNameTableParameterSettingPanel(rpSpaceGroupTypeNames,
                "spaceGrouping"));
        // Classification names handling, each cell can have a different value.
        rpSpaceGroupTypeNames.getTableModel().setColumnClass(COLUMN_CDR_SPACE_GROUP_NAMES_COLUMN,
            Classification.class);
        rpSpaceGroupTypeNames.getTable().setTableHeader(null);
        Classification spaceGroupingClassification =
            ClassificationPlugin.getInstance().getClassification("spaceGrouping");
        if (spaceGroupingClassification != null) {
            // Classification based TableCellEditor.
            TableCellEditor editor = spaceGroupingClassification.getClassificationTableCellEditor();
            rpSpaceGroupTypeNames.getTable().setDefaultEditor(Classification.class, editor);
        }
        else {
            // The classification is not available, use the default editor.
            rpSpaceGroupTypeNames.getTable()
                .setDefaultEditor(Classification.class, new DefaultCellEditor(new JTextField()));
        }
    }

    /**
     * Products are the checked entities; the problem methods cast the checked entity to SProduct
     * when looking up its storey.
     */
    protected Class<?> getCheckedClass() {
        return SProduct.class;
    }

    /**
     * Accepts only space-group spaces whose group type matches one of the accepted patterns. The
     * patterns are read once in the constructor, so a filter reflects the table as it was when the
     * filter was created.
     */
    private final class SpaceGroupFilter
        implements EntityFilterInterface {

        /** To suppress compiler warning. */
        private static final long serialVersionUID = 1L;

        private final String[] groupType;

        private SpaceGroupFilter() {
            groupType = getAcceptedSpaceGroupTypes();
        }

        @Override
        public boolean accept(Entity entity) {
            if (entity instanceof SSpace) {
                SSpace space = (SSpace) entity;
                if (space.isSpaceGroup()) {
                    Object typeValue = space.spaceGroupType.getValue();
                    // A missing type is passed to the matcher as null rather than as text.
                    String gType = typeValue != null ? typeValue.toString() : null;
                    for (int i = 0; i < groupType.length; i++) {
                        // * -> accept any
                        if (Operators.MATCHES.accept(gType, groupType[i])) {
                            return true;
                        }
                    }
                }
            }
            return false;
        }

    }

    /**
     * Reports one model-level problem when the containment option needs spaces, or matching space
     * groups, that the model lacks; checking continues anyway. It also replaces visualizationMap
     * with an empty map, which assignDecisionState writes into, so it must run before any check
     * creates problems.
     */
    @Override
    public void preCheck() {
        SpaceOrSpaceGroupContainmentType spaceOption = getContainmentType();
        if (spaceOption == SpaceOrSpaceGroupContainmentType.SPACE) {
            // Report a problem when the model has no spaces.
            if (!getTargetModel().getEntities(SSpace.class).hasMoreElements()) {
                requiredSpaceAreMissing();
            }
            // allow model without SSpace to be checked.
        }
        else if (spaceOption == SpaceOrSpaceGroupContainmentType.SPACE_GROUP
            && !getTargetModel().getEntities(SSpace.class, new SpaceGroupFilter()).hasMoreElements()) {
            requiredSpaceGroupAreMissing();
        }
        // else do nothing.
        visualizationMap = new HashMap<>();
    }

    /**
     * Collects trimmed, non-empty cell texts from the group-type column; e.g. rows " Apartment ",
     * "" and null give ["Apartment"], and an empty table gives an empty array that matches
     * nothing.
     */
    private String[] getAcceptedSpaceGroupTypes() {
        DefaultTableParameterModel rpSpaceGroupTypeNamesModel = rpSpaceGroupTypeNames.getTableModel();
        ArrayList<String> list = new ArrayList<>();

        for (int i = 0; i < rpSpaceGroupTypeNamesModel.getRowCount(); i++) {
            Object value = rpSpaceGroupTypeNamesModel.getValueAt(i, COLUMN_CDR_SPACE_GROUP_NAMES_COLUMN);
            if (value != null) {
                String string = value.toString().trim();
                if (string.length() > 0) {
                    list.add(string);
                }
            }
        }
        return list.toArray(new String[list.size()]);
    }

    /**
     * Builds the missing space group problem, whose comment lists each accepted pattern on its own
     * "- " line, and attaches architecture-domain models, or every model when none is
     * architectural.
     */
    private void requiredSpaceGroupAreMissing() {
        String mainCatKey = getString("requiredSpaceGroupAreMissing.CategoryName");
        String problemKey = getString("requiredSpaceGroupAreMissing.ProblemName");
        Problem problem = createProblem(problemKey, IssueSeverity.NORMAL);
        problem.setName(problemKey);
        StringBuilder comment = new StringBuilder(getString("requiredSpaceGroupAreMissing.ProblemComment"));
        for (String type : getAcceptedSpaceGroupTypes()) {
            comment.append("\n- ").append(type);
        }
        problem.setGeneratedComment(comment.toString());
        ProblemCategory mainCat = getCategory(mainCatKey);
        mainCat.setName(mainCatKey);
        mainCat.addIssue(problem);
        boolean modelAdded = false;
        // Collects the target model's SModel instances with an accept-all filter so the problem
        // can point at them.
        SModel[] models = (SModel[]) getTargetModel().findAll(SModel.class, Utils.ACCEPT_ALL_FILTER, false);
        for (int i = 0; i < models.length; i++) {
            if (models[i].getDomain() == BuildingIndustryDomains.ARCHITECTURE) {
                problem.addEntity(models[i]);
                modelAdded = true;
            }
        }
        if (!modelAdded) {
            // No architectural model, add all models for user information
            for (int i = 0; i < models.length; i++) {
                problem.addEntity(models[i]);
            }
        }
    }

    /**
     * Same structure as the space group problem, but without a pattern list in the comment.
     */
    private void requiredSpaceAreMissing() {
        String mainCatKey = getString("requiredSpacesAreMissing.CategoryName");
        String problemKey = getString("requiredSpacesAreMissing.ProblemName");
        Problem problem = createProblem(problemKey, IssueSeverity.NORMAL);
        problem.setName(problemKey);
        problem.setGeneratedComment(getString("requiredSpacesAreMissing.ProblemComment"));
        ProblemCategory mainCat = getCategory(mainCatKey);
        mainCat.setName(mainCatKey);
        mainCat.addIssue(problem);
        boolean modelAdded = false;
        SModel[] models = (SModel[]) getTargetModel().findAll(SModel.class, Utils.ACCEPT_ALL_FILTER, false);
        for (int i = 0; i < models.length; i++) {
            if (models[i].getDomain() == BuildingIndustryDomains.ARCHITECTURE) {
                problem.addEntity(models[i]);
                modelAdded = true;
            }
        }
        if (!modelAdded) {
            // No architectural model, add all models for user information
            for (int i = 0; i < models.length; i++) {
                problem.addEntity(models[i]);
            }
        }
    }

    /**
     * Maps the selected item's name back to its constant; anything that fails inside the try
     * yields IGNORE_SPACE_OR_SPACE_GROUP_CONTAINMENT, so containment is then not enforced.
     */
    private SpaceOrSpaceGroupContainmentType getContainmentType() {
        String selected = rpSpaceOrSpaceGroupContainmentIn.getEnumValue().getSelectedItem().toString();
        try {
            return SpaceOrSpaceGroupContainmentType.valueOf(selected);
        }
        catch (Throwable e) {}
        return SpaceOrSpaceGroupContainmentType.IGNORE_SPACE_OR_SPACE_GROUP_CONTAINMENT;
    }

    /**
     * Called for each source entity. It picks a search region, collects target-filter candidates
     * into one ordered set, prunes the set, and hands it to checkCandidateDistances together with
     * the entity's spaces or groups.
     */
    public void check(Entity entity) {
        Collection<SSpace> spaces = Collections.emptyList();

        SpaceOrSpaceGroupContainmentType spaceOption = getContainmentType();
        if (spaceOption != SpaceOrSpaceGroupContainmentType.IGNORE_SPACE_OR_SPACE_GROUP_CONTAINMENT) {
            spaces = getSpaceOrSpaceGroup(entity, spaceOption);
        }

        // Find candidates
        LinkedHashSet<SEntity> candidates = new LinkedHashSet<SEntity>();
        // With containment, each of the entity's spaces or groups is searched with 500 mm given
        // for both tolerance arguments. Results accumulate in one LinkedHashSet, so a candidate
        // found through several spaces appears once, in first-found order.
        if (!spaces.isEmpty()) {
            double tolerance = 500; // expansion with radius 500 mm is expected to find all candidates
            for (SSpace space : spaces) {
                ModelSearchTreePlugin.getInstance()
                    .search(space, rpTargetComponentFilter.getFilter(), tolerance, tolerance, candidates);
            }
        }
        else {
            // entity does not belong to any space, search around its bounds
            Point lower = new Point();
            Point upper = new Point();
            ModelSearchTreePlugin.getInstance().getBounds(entity, lower, upper);
            // Search margin is at least 100 and otherwise twice the absolute threshold; e.g.
            // rpDistanceMax 300 gives 600, and 20 gives 100.
            double xyTol = Math.max(100.0, Math.abs(2.0 * rpDistanceMax.getDoubleValue()));
            DistanceCalculationMethodType method = getDistanceMethod();
            // Above raises only the box top by the margin and then drops the horizontal margin to
            // 0; Below lowers only the bottom. Minimum3D widens both vertically and keeps the
            // margin horizontally, while Horizontal, Minimum2D and Overlapping2D keep the box's z
            // range and widen only by the horizontal margin.
            if (method == DistanceCalculationMethodType.Above) {
                upper.z += xyTol;
                xyTol = 0;
            }
            else if (method == DistanceCalculationMethodType.Below) {
                lower.z -= xyTol;
                xyTol = 0;
            }
            else if (method == DistanceCalculationMethodType.Minimum3D) {
                lower.z -= xyTol;
                upper.z += xyTol;
            }
            else if (method == DistanceCalculationMethodType.Horizontal) {
                // no vertical extension
            }
            ModelSearchTreePlugin.getInstance()
                .search(lower, upper, rpTargetComponentFilter.getFilter(), xyTol, 0, candidates);

        }
        // Ignore itself.
        candidates.remove(entity);

        // Drops candidates linked to the entity through decomposition, so parts of the same
        // assembly are not measured against each other.
        removeDecomposeRelatedCandidates(entity, candidates);

        // The entity is cast to SEntity here because the distance helpers and problem builders
        // work on SEntity.
        checkCandidateDistances((SEntity) entity, candidates, spaces, spaceOption);
    }

    /**
     * Removes a candidate when either entity directly decomposes the other, or when the full
     * SDecomposes closures of both, at depth Integer.MAX_VALUE, share any entity; e.g. two parts
     * of the same assembly. The entity's closure is fetched again for each candidate because
     * retainAll changes it in place.
     */
    private void removeDecomposeRelatedCandidates(Entity entity, Collection<SEntity> candidates) {
        Iterator<SEntity> iter = candidates.iterator();
        while (iter.hasNext()) {
            SEntity candidate = iter.next();
            // Ignore the candidate if the candidate is the decomposing parent or there exists the same decomposition
            // parent for the candidate and the source component.
            if (candidate.getRelated(SDecomposes.class).contains(entity)
                || entity.getRelated(SDecomposes.class).contains(candidate)) {
                iter.remove();
                continue; // deleted
            }

            SortedSet<SEntity> relatedToEnt = entity.getRelated(SDecomposes.class,
                false,
                SEntity.class,
                Integer.MAX_VALUE);
            SortedSet<SEntity> relatedToCand = candidate.getRelated(SDecomposes.class,
                false,
                SEntity.class,
                Integer.MAX_VALUE);

            relatedToEnt.retainAll(relatedToCand);
            if (relatedToEnt.size() > 0) {
                iter.remove();
                continue; // deleted
            }

        }
    }

    /**
     * Resolves the selected method name; a name that is not a constant falls back to Minimum3D.
     * Besides choosing the calculation, the result's name() is embedded in every problem key and
     * tested again in visualizeSavedVisualizations.
     */
    DistanceCalculationMethodType getDistanceMethod() {
        DistanceCalculationMethodType result = null;
        try {
            String selected = rpOverlappingProjection.getEnumValue().getSelectedItem().toString();

            result = DistanceCalculationMethodType.valueOf(selected);
        }
        catch (IllegalArgumentException e) {
            result = DistanceCalculationMethodType.Minimum3D;
        }

        return result;
    }

    /**
     * Analyze found candidates for distance checking requirements of the check.
     * @param entity The entity being checked
     * @param candidates Found candidates within expansion non-exact radius
     * @param spaces The Collection of target spaces for object containment check
     * @param spaceOption The object containment type
     */
    private void checkCandidateDistances(SEntity entity, Collection<SEntity> candidates, Collection<SSpace> spaces,
        SpaceOrSpaceGroupContainmentType spaceOption) {
        // See which are within the required maximum distance
        ArrayList<CandidateAndPoints> validCandidates = new ArrayList<CandidateAndPoints>();
        // Failing candidates: too close in minimum mode, or too far in maximum mode.
        ArrayList<CandidateAndPoints> invalidCandidates = new ArrayList<CandidateAndPoints>();
        // Get length format for presentation
        LengthFormat fmt = UnitSettingPlugin.getInstance().getLengthFormat();
        // Each candidate gets fresh points that the distance helpers fill. A negative distance
        // means it could not be measured, and such a candidate goes into neither list.
        for (SEntity candidate : candidates) {
            Point p1 = new Point();
            Point p2 = new Point();
            double distance = getDistance(entity, candidate, p1, p2);

            // Check distance only, no rough bounding box checks.
            if (distance >= 0) {
                // Use the same rounded precision for comparison and presentation.
                distance = fmt.getFormatValue(distance);

                // Check required distance
                double distanceRequired = rpDistanceMax.getDoubleValue();
                // Maximum mode passes distance <= required and minimum mode passes distance >=
                // required, so a value equal to the threshold passes in both; e.g. if the format
                // rounds to whole millimetres, 499.6 becomes 500 and passes a 500 minimum.
                if (rpCheckMaximumDistance.getBooleanValue() ? distance <=
                    distanceRequired : distance >= distanceRequired) {
                    validCandidates.add(new CandidateAndPoints(candidate, p1, p2));
                }
                else {
                    invalidCandidates.add(new CandidateAndPoints(candidate, p1, p2));
                }
            }
        }

        // Maximum mode looks for a shortage of passing candidates; minimum mode reports the
        // failing candidates as too close.
        if (rpCheckMaximumDistance.getBooleanValue()) {
            checkTooFarCandidates(entity, validCandidates, invalidCandidates, spaces, spaceOption);
        }
        else {
            // create problem when invalidCandidates is not empty.
            if (!invalidCandidates.isEmpty()) {
                // Keeps only failing candidates that share one of the entity's spaces or groups;
                // when the entity has none, every candidate is removed and no problem follows.
                if (spaceOption != SpaceOrSpaceGroupContainmentType.IGNORE_SPACE_OR_SPACE_GROUP_CONTAINMENT) {
                    // filter out the candidates in different SSpace
                    removeCandidatesInWrongSpace(invalidCandidates, spaces, spaceOption);
                }

                if (!invalidCandidates.isEmpty()) {
                    componentsTooCloseProblem(entity, spaces, invalidCandidates);
                }
            }
            // else -> nothing to create
        }
    }

    /**
     * Draws one dimension line for each point pair stored under the problem key, skipping pairs
     * whose points are within 1 mm of each other.
     */
    private void visualizeSavedVisualizations(String key, VisualizerInterface visualizer) {
        if (visualizationMap != null) {
            CandidateAndPoints[] candpAndPoints = visualizationMap.get(key);
            if (candpAndPoints != null && candpAndPoints.length > 0) {
                for (CandidateAndPoints cand : candpAndPoints) {
                    if (cand.p1 != null && cand.p2 != null) {
                        // skip points closer than 1 mm to each other
                        if (!cand.p1.epsilonEquals(cand.p2, 1)) {
                            Point p1 = cand.p1;
                            Point p2 = cand.p2;

                            if (cand.candidate != null) {
                                // Keys embed the method name, so this detects 2D measurements. If
                                // either point lies outside the candidate's bottom-to-top
                                // elevation range, copies of both are placed at bottom + 1, and
                                // the stored points are left unchanged.
                                if (key.contains(DistanceCalculationMethodType.Overlapping2D.name())
                                    || key.contains(DistanceCalculationMethodType.Minimum2D.name())) {
                                    //Fix visualization for Minimum and Overlapping 2D
                                    double bottomElevation = QtoUtils.getBottomElevation((SEntity) cand.candidate, false);
                                    double topElevation = QtoUtils.getTopElevation((SEntity) cand.candidate, false);
                                    if (cand.p1.z < bottomElevation ||
                                        cand.p1.z > topElevation ||
                                        cand.p2.z < bottomElevation ||
                                        cand.p2.z > topElevation) {
                                        p1 = new Point(cand.p1);
                                        p2 = new Point(cand.p2);
                                        p1.z = bottomElevation + 1.0;
                                        p2.z = bottomElevation + 1.0;
                                    }
                                }
                            }

                            DimensionVisualizationTask task =
                                new DimensionVisualizationTask(p1, p2);
                            visualizer.visualize(task);
                        }
                    }
                }
            }
        }
    }

    /**
     * Draws the base visualization, the saved dimension lines, highlighted involved entities,
     * transparent information entities, and the footprint of the entity whose id ends the key.
     */
    @Override
    public void visualize(Problem problem, VisualizerInterface visualizer) {
        super.visualize(problem, visualizer);
        String key = problem.getKey().toString();
        visualizeSavedVisualizations(key, visualizer);
        Collection<Entity> entities = problem.getAllInvolvedEntities();
        Collection<Entity> infoEntitities = problem.getForInformationEntities();
        // Information entities are taken out of the highlighted set so that each entity is drawn
        // only one way.
        entities.removeAll(infoEntitities);
        if (!entities.isEmpty()) {
            visualizer.visualize(new ComponentVisualizationTask(entities, true));
        }
        if (!infoEntitities.isEmpty()) {
            TransparentVisualizationTask task = new TransparentVisualizationTask(infoEntitities);
            visualizer.visualize(task);
        }

        // Keys built by the problem methods end in ';' and the checked entity id, e.g.
        // "TooCloseComponentsMinimum2D;1234" gives id 1234; a key without ';' draws no footprint.
        int index = key.lastIndexOf(';');
        if (index >= 0) {
            String idString = key.substring(index + 1);
            Entity comp = getTargetModel().find(Integer.parseInt(idString));
            visualizeFootprint(comp, visualizer);
        }
    }

    /**
     * Shows the checked region in plan at the entity's bottom elevation. Minimum2D draws the
     * footprint resized by rpDistanceMax in red over the original footprint in gray, Overlapping2D
     * draws the enlarged area used for overlap testing, and other methods draw nothing.
     */
    private void visualizeFootprint(Entity entity, VisualizerInterface visualizer) {
        Area redArea = null;
        Area shadowArea = null;
        switch (getDistanceMethod()) {
        case Minimum2D:
            redArea = LayoutPlugin.getAreaCopy(entity);
            LayoutPlugin.resizeArea(redArea, rpDistanceMax.getDoubleValue(), true);
            shadowArea = LayoutPlugin.getAreaCopy(entity);
            break;
        case Overlapping2D:
            redArea = getOverlappingArea(entity);
            break;
        default:
            break;
        }
        if (redArea != null) {
            AreaVisualizationTask task = new AreaVisualizationTask();
            if (shadowArea != null) {
                task.addAreaAndColor(shadowArea, new Color3f(Color.GRAY));
            }
            task.addAreaAndColor(redArea, new Color3f(Color.RED));
            double elevation = QtoUtils.getBottomElevation((SEntity) entity, false);
            task.setElevation(elevation);
            visualizer.visualize(task);
        }
    }

    private void componentsTooCloseProblem(Entity entity,
        Collection<SSpace> nearestSpaces,
        ArrayList<CandidateAndPoints> candidates) {
        // Falls back to the entity's storey object when no nearest storey is found; the storey's
        // id and name label the categories.
        SEntity storey = ConstructionUtils.getNearestStorey((SProduct) entity);
        if (storey == null) {
            storey = ConstructionUtils.getStoreyObject((SEntity) entity);
        }
        // Add nearest level to category for location.
        String subCategoryKey = "TooCloseComponents";
        String distanceMethod = getDistanceMethod().name();
        // Key is the subcategory, the method name, ';' and the entity id, with no '.' separator,
        // e.g. "TooCloseComponentsMinimum3D;1234", so each entity gets one key per method.
        String problemKey = subCategoryKey + distanceMethod + ";" + entity.getId();
        Problem problem = createProblem(problemKey, IssueSeverity.NORMAL);

        problem.addEntity(entity);
        // Marks each too-close candidate as undecided and stores its points for visualize.
        assignDecisionState(problemKey, problem, candidates, DecisionState.UNDEFINED);

        StringBuilder name = new StringBuilder();
        name.append(entity.getDisplayName());
        problem.setName(name.toString());

        LengthFormat format = UnitSettingPlugin.getInstance().getLengthFormat();
        // Message arguments in order: candidate count, storey name, entity name and formatted
        // threshold.
        Object[] args = new Object[] {
            new Integer(candidates.size()),
            storey.getDisplayName(),
            name.toString(),
            format.format(rpDistanceMax.getDoubleValue()) };
        StringBuilder comment = new StringBuilder();
        comment.append(getString("TooCloseComponents.ProblemComment", args));
        for (CandidateAndPoints candidate : candidates) {
            comment.append("\n- ");
            comment.append(candidate.candidate.getDisplayName());
            appendDistance(comment, candidate.p1, candidate.p2);
        }
        problem.setGeneratedComment(comment.toString());

        // Add the space group or space containing both objects into problem as information.
        for (SSpace space : nearestSpaces) {
            problem.assignDecisionState(space, DecisionState.INFORMATION);
        }

        // Subcategory keyed by problem type plus storey id, nested under a main category keyed
        // "STOREY" plus the same id and named after the storey.
        ProblemCategory subCategory = getCategory(subCategoryKey + storey.getId());
        subCategory.setName(getString(subCategoryKey + ".CategoryName"));
        subCategory.addIssue(problem);
        ProblemCategory mainCategory = getCategory("STOREY" + storey.getId());
        mainCategory.setName(storey.getDisplayName());
        mainCategory.addSubCategory(subCategory);
    }

    /**
     * Appends the distance recomputed as the 3D length between the stored points, not the rounded
     * value used in the comparison; for the 2D methods both points share one z, so it equals the
     * plan distance.
     */
    private void appendDistance(StringBuilder comment, Point p1, Point p2) {
        LengthFormat format = UnitSettingPlugin.getInstance().getLengthFormat();
        double distance = p1.distance(p2);
        comment.append("  ").append(getString("TooCloseComponents.Distance.Name"));
        comment.append("  ").append(format.format(distance));
    }

    /**
     * Without containment, a problem is raised when the passing count is below rpMinimumAmount,
     * e.g. minimum 2 with one passing candidate. With containment, both lists are first limited to
     * the entity's spaces or groups, and nothing is reported when the entity has none.
     */
    private void checkTooFarCandidates(Entity entity,
        ArrayList<CandidateAndPoints> closeEnoughCandidates,
        ArrayList<CandidateAndPoints> tooFarCandidates,
        Collection<SSpace> targetSpaces,
        SpaceOrSpaceGroupContainmentType spaceOption) {
        // check if there is minimum number of close enough candidates.
        if (spaceOption == SpaceOrSpaceGroupContainmentType.IGNORE_SPACE_OR_SPACE_GROUP_CONTAINMENT) {
            if (closeEnoughCandidates.size() < rpMinimumAmount.getIntValue()) {
                createProblem(entity, closeEnoughCandidates, tooFarCandidates);
            }
        }
        else if (!targetSpaces.isEmpty()) {
            // Remove the candidates which are in other spaces or space groups
            removeCandidatesInWrongSpace(tooFarCandidates, targetSpaces, spaceOption);
            removeCandidatesInWrongSpace(closeEnoughCandidates, targetSpaces, spaceOption);
            if (closeEnoughCandidates.size() < rpMinimumAmount.getIntValue()) {
                createTooFewComponentsInApartmentProblem(entity, targetSpaces,
                    closeEnoughCandidates, tooFarCandidates);
            }
        }
    }

    /**
     * Keeps a candidate only if at least one of its own spaces or groups, resolved with the same
     * option, is among the given ones.
     */
    private void removeCandidatesInWrongSpace(ArrayList<CandidateAndPoints> candidates,
        Collection<SSpace> spaces,
        SpaceOrSpaceGroupContainmentType spaceOption) {
        Iterator<CandidateAndPoints> iter = candidates.iterator();
        while (iter.hasNext()) {
            CandidateAndPoints candidateAndPoints = iter.next();
            Collection<SSpace> candSpaces = getSpaceOrSpaceGroup(candidateAndPoints.candidate, spaceOption);
            candSpaces.retainAll(spaces);
            if (candSpaces.isEmpty()) {
                iter.remove();
            }
        }
    }

    /**
     * Matches the group's type text, or null when it has none, against the current patterns; the
     * patterns are re-read from the table on each call.
     */
    private boolean isValidSpaceGroupType(SSpace space) {
        Object spaceGroupType = space.spaceGroupType.getValue();
        if (spaceGroupType != null) {
            spaceGroupType = spaceGroupType.toString();
        }

        for (String pattern : getAcceptedSpaceGroupTypes()) {
            if (Operators.MATCHES.accept(spaceGroupType, pattern)) {
                return true;
            }
        }
        return false;
    }

    /**
     * A space is its own nearest space; other SEntity instances are resolved through
     * SRelatesToSpaces, and any other entity yields an empty list.
     */
    private Collection<SSpace> getNearestSpaces(Entity entity) {
        if (entity instanceof SSpace) {
            ArrayList<SSpace> result = new ArrayList<SSpace>();
            result.add((SSpace) entity);
            return result;
        }
        if (entity instanceof SEntity) {
            return entity.getRelated(SRelatesToSpaces.class, true, SSpace.class);
        }
        return Collections.emptyList();
    }

    /**
     * Removes group spaces in place, leaving only ordinary spaces.
     */
    private void removeSpaceGroups(Collection<SSpace> spaces) {
        if (!spaces.isEmpty()) {
            Iterator<SSpace> iter = spaces.iterator();
            while (iter.hasNext()) {
                SSpace space = iter.next();
                if (space.isSpaceGroup()) {
                    iter.remove();
                }
            }
        }
    }

    /**
     * Collects the groups linked to any given space through Groups whose type matches a pattern;
     * the HashSet keeps a group once even when several rooms belong to it.
     */
    private Collection<SSpace> getSpaceGroups(Collection<SSpace> spaces) {
        HashSet<SSpace> result = new HashSet<SSpace>();
        for (SSpace space : spaces) {
            for (SSpace group : space.getRelated(Groups.class, false, SSpace.class)) {
                if (isValidSpaceGroupType(group)) {
                    result.add(group);
                }
            }
        }
        return result;
    }

    /**
     * Provides the nearest {@link SSpace}(s) that 'candidate' is located inside.
     * @param candidate the model instance
     * @param spaceOption The containment type of the space or the spacegroup
     * @return Either the nearest spaces or spacegroups.
     *         <li>If {@link SpaceOrSpaceGroupContainmentType#SPACE_GROUP}, then return spacegroups.</li>
     *         <li> If {@link SpaceOrSpaceGroupContainmentType#SPACE}, then return spaces.</li>
     *         <li>If {@link SpaceOrSpaceGroupContainmentType#IGNORE_SPACE_OR_SPACE_GROUP_CONTAINMENT},
     *            then return nearest spaces and ignore any related spacegroups.</li>
     */
    public Collection<SSpace> getSpaceOrSpaceGroup(Entity candidate, SpaceOrSpaceGroupContainmentType spaceOption) {
        Collection<SSpace> spaces = getNearestSpaces(candidate);
        if (spaceOption == SpaceOrSpaceGroupContainmentType.SPACE_GROUP) {
            spaces = getSpaceGroups(spaces);
        }
        else {
            // For SPACE and IGNORE, group spaces are stripped in place from the nearest spaces.
            removeSpaceGroups(spaces);
        }
        return spaces;
    }

    /**
     * Sets the given state on each candidate and stores the pairs that have both points in
     * visualizationMap under the problem key. A later call with the same key and a non-empty list
     * replaces the earlier array, and the map must already exist, so preCheck has to have run.
     */
    private void assignDecisionState(String problemKey,
        Problem problem,
        Collection<CandidateAndPoints> candidates,
        DecisionState state) {
        ArrayList<CandidateAndPoints> candPoints = new ArrayList<CandidateAndPoints>(candidates.size());
        for (CandidateAndPoints candidateAndPoints : candidates) {
            problem.assignDecisionState(candidateAndPoints.candidate, state);
            if (candidateAndPoints.p1 != null && candidateAndPoints.p2 != null) {
                candPoints.add(candidateAndPoints);
            }
        }

        if (!candPoints.isEmpty()) {
            visualizationMap.put(problemKey,
                candPoints.toArray(new CandidateAndPoints[candPoints.size()]));
        }
    }

    /**
     * Shortage problem for a containment check, keyed by the spaces or groups so that entities
     * sharing them on one storey land in the same subcategory.
     */
    private void createTooFewComponentsInApartmentProblem(Entity entity,
        Collection<SSpace> bestSpaceGroups,
        Collection<CandidateAndPoints> closeComponentsInApartment,
        ArrayList<CandidateAndPoints> tooFarCandidates) {
        // For SSpace and SSpaceGroup
        Collection<SSpace> nearestSpaces;
        if (!bestSpaceGroups.isEmpty()) {
            nearestSpaces = bestSpaceGroups;
        }
        else {
            nearestSpaces = entity.getRelated(SRelatesToSpaces.class, true, SSpace.class);
        }

        SEntity storey = ConstructionUtils.getNearestStorey((SProduct) entity);
        if (storey == null) {
            storey = ConstructionUtils.getStoreyObject((SEntity) entity);
        }

        // Add the spaces in subcategory. This makes sure that the problems are reported only once if they are
        // in the same level.
        String subCategoryKey = "TooFewComponentsInApartment:" +
            (!nearestSpaces.isEmpty() ?
            ConstraintUtils.createKeyFromCollection(nearestSpaces.toArray(new SSpace[nearestSpaces.size()])) :
            "") + ":";
        String distanceMethod = getDistanceMethod().name();
        // E.g. "TooFewComponentsInApartment:<spaces key>:.Minimum3D;1234", still ending in ';' and
        // the id for visualize.
        String problemKey = subCategoryKey + "." + distanceMethod + ";" + entity.getId();
        Problem problem = createProblem(problemKey, IssueSeverity.NORMAL);
        // Severity is NORMAL when some candidates exist but are too far, and MAJOR when no
        // candidate was measured beyond the threshold.
        if (tooFarCandidates.size() > 0) {
            problem.setSeverity(IssueSeverity.NORMAL);
        }
        else {
            problem.setSeverity(IssueSeverity.MAJOR);
        }

        problem.addEntity(entity);
        assignDecisionState(problemKey, problem, closeComponentsInApartment, DecisionState.UNDEFINED);

        StringBuilder name = new StringBuilder();
        name.append(entity.getDisplayName());
        problem.setName(name.toString());

        LengthFormat format = UnitSettingPlugin.getInstance().getLengthFormat();
        // Message arguments: passing count, storey name, entity name, formatted threshold and
        // required minimum.
        Object[] args = new Object[] {
            new Integer(closeComponentsInApartment.size()),
            storey.getDisplayName(),
            name.toString(),
            format.format(rpDistanceMax.getDoubleValue()),
            rpMinimumAmount.getIntValue() };
        StringBuilder comment = new StringBuilder();
        comment.append(getString("TooFewComponentsInApartment.ProblemComment", args));
        for (CandidateAndPoints candidate : closeComponentsInApartment) {
            comment.append("\n- ");
            comment.append(candidate.candidate.getDisplayName());
            appendDistance(comment, candidate.p1, candidate.p2);
        }
        problem.setGeneratedComment(comment.toString());

        // Add the space group or space containing both objects into problem as information.
        for (SSpace space : nearestSpaces) {
            problem.assignDecisionState(space, DecisionState.INFORMATION);
        }
        // Too-far candidates are attached as information after the close ones; when non-empty,
        // their points replace the close ones in visualizationMap.
        assignDecisionState(problemKey, problem, tooFarCandidates, DecisionState.INFORMATION);

        ProblemCategory subCategory = getCategory(subCategoryKey + storey.getId());
        subCategory.setName(getString("TooFewComponentsInApartment.CategoryName",
            new Object[] { ConstraintUtils.collectionToString(nearestSpaces, true) }));

        subCategory.addIssue(problem);
        ProblemCategory mainCategory = getCategory("STOREY" + storey.getId());
        mainCategory.setName(storey.getDisplayName());
        mainCategory.addSubCategory(subCategory);
    }

    /**
     * Shortage problem without containment. Its subcategory is NoCloseComponents when nothing
     * passed and TooFewComponents otherwise; the first lists the too-far candidates and the second
     * lists the close ones.
     */
    private void createProblem(Entity entity,
        ArrayList<CandidateAndPoints> closeCandidates,
        ArrayList<CandidateAndPoints> tooFarCandidates) {
        SEntity storey = ConstructionUtils.getNearestStorey((SProduct) entity);
        if (storey == null) {
            storey = ConstructionUtils.getStoreyObject((SEntity) entity);
        }
        // Add nearest level to category for location.
        String subCategoryKey = closeCandidates.isEmpty() ? "NoCloseComponents" : "TooFewComponents";
        String distanceMethod = getDistanceMethod().name();
        // E.g. "NoCloseComponents.Minimum3D;1234".
        String problemKey = subCategoryKey + "." + distanceMethod + ";" + entity.getId();
        Problem problem = createProblem(problemKey, IssueSeverity.NORMAL);

        problem.addEntity(entity);
        // Too-far candidates are undecided and close ones are information; when both lists are
        // non-empty, the close ones' points are the ones kept for visualization.
        assignDecisionState(problemKey, problem, tooFarCandidates, DecisionState.UNDEFINED);
        assignDecisionState(problemKey, problem, closeCandidates, DecisionState.INFORMATION);

        StringBuilder name = new StringBuilder();
        Object[] args;

        LengthFormat format = UnitSettingPlugin.getInstance().getLengthFormat();
        StringBuilder comment = new StringBuilder();
        if (subCategoryKey.contains("NoCloseComponents")) {
            name.append(entity.getDisplayName());
            problem.setName(name.toString());
            // NoCloseComponents arguments: formatted threshold, then entity name.
            args = new Object[] {
                format.format(rpDistanceMax.getDoubleValue()), name.toString() };

            comment.append(getString("NoCloseComponents.ProblemComment", args));
            for (CandidateAndPoints candidate : tooFarCandidates) {
                comment.append("\n- ");
                comment.append(candidate.candidate.getDisplayName());
                appendDistance(comment, candidate.p1, candidate.p2);
            }
        }
        else if (subCategoryKey.contains("TooFewComponents")) {
            name.append(entity.getDisplayName());
            problem.setName(name.toString());
            // TooFewComponents arguments: entity name, passing count, formatted threshold,
            // required minimum.
            args = new Object[] {
                name.toString(),
                new Integer(closeCandidates.size()),
                format.format(rpDistanceMax.getDoubleValue()),
                rpMinimumAmount.getIntValue() };

            comment.append(getString("TooFewComponents.ProblemComment", args));

            for (CandidateAndPoints candidate : closeCandidates) {
                comment.append("\n- ");
                comment.append(candidate.candidate.getDisplayName());
                appendDistance(comment, candidate.p1, candidate.p2);
            }
        }

        problem.setGeneratedComment(comment.toString());

        ProblemCategory subCategory = getCategory(subCategoryKey + storey.getId());
        subCategory.setName(getString(subCategoryKey + ".CategoryName"));
        subCategory.addIssue(problem);

        ProblemCategory mainCategory = getCategory("STOREY" + storey.getId());
        mainCategory.setName(storey.getDisplayName());
        mainCategory.addSubCategory(subCategory);
    }

    /**
     * Get distance between the two entities.
     * @param entity The entity being checked
     * @param candidate The potential neighbor entity
     * @param p1 A point on the source component
     * @param p2 A closest point on the candidate, or same as p1 on overlapping
     * @return The distance between the entity and candidate, -1 if could not be solved.
     */
    private double getDistance(SEntity entity, SEntity candidate, Point p1, Point p2) {
        // Dispatches on the selected method; a return of -1 from a helper means the candidate is
        // skipped.
        double distance = 0;
        double level = 0;
        switch (getDistanceMethod()) {
        case Minimum2D:
            // Only the lower bound is requested, so its z is the entity's bottom level; after the
            // plan calculation both points are placed at that level.
            Java3dPlugin.getInstance().getSceneModel().getBounds(entity, p1, null);
            level = p1.z;
            distance = getPolygonDistance(entity, candidate, p1, p2);
            p2.z = level;
            p1.z = level;
            break;
        case Overlapping2D:
            Java3dPlugin.getInstance().getSceneModel().getBounds(entity, p1, null);
            level = p1.z;
            distance = getOverlappingDistance(entity, candidate, p1, p2);
            p2.z = level;
            p1.z = level;
            break;
        case Above:
        case Below:
            // Above and Below share one helper, which receives the method to pick which face to
            // compare.
            distance = getVerticalTriangleDistance(entity, candidate, getDistanceMethod(), p1, p2);
            break;
        case Horizontal:
            distance = getHorizontalTriangleDistance(entity, candidate, p1, p2);
            break;
        default:
            distance = getTriangleDistance(entity, candidate, p1, p2);
            break;
        }
        return distance;
    }

    /**
     * Plan distance between footprints. If one polygon's first vertex lies inside the other and
     * the areas really intersect, the distance is 0 and both points are set to the entity's first
     * vertex. Otherwise it is the square root of the squared polygon distance, which also fills
     * the points, and an empty footprint gives -1.
     */
    private double getPolygonDistance(Entity entity, Entity candidate, Point p1, Point p2) {
        Point[] footprint1 = LayoutPlugin.getFootprint(entity);
        Point[] footprint2 = LayoutPlugin.getFootprint(candidate);
        if (footprint1.length != 0 && footprint2.length != 0) {
            // Check if either one of the polygons is completely inside the other
            // polygon

            if (GeomUtils2D.pointInPolygon(footprint1[0], footprint2) ||
                GeomUtils2D.pointInPolygon(footprint2[0], footprint1)) {
                Area area = LayoutPlugin.getAreaCopy(entity);
                area.intersect(LayoutPlugin.getArea(candidate));
                if (!area.isEmpty()) {
                    // There is an overlap between the areas. Return 0 distance.
                    p1.set(footprint1[0]);
                    p2.set(footprint1[0]);
                    return 0;
                }
            }

            // Check distances between the polygons

            return Math.sqrt(GeomUtils2D.polygonPolygonDistanceSqr(footprint1, footprint2, p1, p2));
        }
        return -1;
    }

    /**
     * Full 3D minimum distance between the components' geometry, with the closest points written
     * into p1 and p2.
     */
    private double getTriangleDistance(Entity entity1, Entity entity2, Point p1, Point p2) {
        // Get minimum distance using 3D model components
        return ComponentDistancePlugin.getInstance().getThreeDdistance(
            (SEntity) entity1, (SEntity) entity2, p1, p2, ComponentDistancePlugin.DistanceType.Minimum3D);
    }

    /**
     * Only candidates touching the entity's footprint grown by rpDistanceMax are measured. Others
     * get Double.MAX_VALUE, which passes a minimum check and fails a maximum check.
     */
    private double getOverlappingDistance(Entity entity, Entity candidate, Point p1, Point p2) {
        Area overlappingArea = getOverlappingArea(entity);

        overlappingArea.intersect(LayoutPlugin.getArea(candidate));
        if (overlappingArea.isEmpty()) {
            // Entities do not overlap
            return Double.MAX_VALUE;
        }
        return getPolygonDistance(entity, candidate, p1, p2);
    }

    /**
     * Grows the footprint by joining a rectangle built along each edge, using rpDistanceMax as the
     * width argument.
     */
    private Area getOverlappingArea(Entity entity) {
        Point[] footprint = LayoutPlugin.getFootprint(entity);

        Area entityArea = LayoutPlugin.getAreaCopy(entity);

        // Create segment areas that enlarge the entity area
        double enlargement = rpDistanceMax.getDoubleValue();
        Tuple3d[] rectangle = new Point[] {
            new Point(), new Point(), new Point(), new Point() };

        ArrayList<Area> segmentAreas = new ArrayList<Area>();

        // A rectangle is built along each edge, the one from the last vertex back to the first
        // included.
        for (int i = 0; i < footprint.length; i++) {
            Point current = footprint[i];
            // The modulo wraps the last vertex back to index 0, so a four-vertex footprint yields
            // four rectangles.
            Point next = footprint[(i + 1) % footprint.length];

            GeomUtils2D.getSegmentRectangle(current, next, enlargement, 0, rectangle);
            Area segmentArea = LayoutPlugin.polygonToArea(rectangle);
            segmentAreas.add(segmentArea);
        }

        LayoutPlugin.areaUnion(entityArea, segmentAreas);
        return entityArea;
    }

    /**
     * Vertical distance, measured only when the facing bounding box sides are at least 1 mm apart
     * and the two footprints intersect in plan; otherwise -1.
     */
    private double getVerticalTriangleDistance(SEntity entity, SEntity candidate,
        DistanceCalculationMethodType distanceMethod, Point p1, Point p2) {
        // Get entity3D and candidate3D 3D bounding box
        Point3d lower = new Point3d();
        Point3d upper = new Point3d();
        Java3dPlugin.getInstance().getSceneModel().getBounds(entity, lower, upper);
        Point3d candidateLower = new Point3d();
        Point3d candidateUpper = new Point3d();
        Java3dPlugin.getInstance().getSceneModel().getBounds(candidate, candidateLower, candidateUpper);

        double distance = -1;
        // Skip components whose facing bounding box sides are less than 1 mm apart.
        if (!(distanceMethod == DistanceCalculationMethodType.Above && Math.abs(lower.z - candidateUpper.z) < 1.0) &&
            !(distanceMethod == DistanceCalculationMethodType.Below && Math.abs(upper.z - candidateLower.z) < 1.0)) {

            // Check that there is intersection on horizontal plane.
            Area area1 = LayoutPlugin.getArea(entity);
            Area area2 = LayoutPlugin.getArea(candidate);
            Area intersectionArea = new Area(area1);
            intersectionArea.intersect(area2);
            if (!intersectionArea.isEmpty()) {
                distance = ComponentDistancePlugin.getInstance().getThreeDdistance(entity, candidate, p1, p2,
                    distanceMethod == DistanceCalculationMethodType.Above ?
                        ComponentDistancePlugin.DistanceType.Above : ComponentDistancePlugin.DistanceType.Below);
            }
        }
        return distance;
    }

    /**
     * Horizontal distance, measured only when the z ranges overlap or touch; e.g. an entity from 0
     * to 2700 and a candidate from 2700 to 3000 are measured.
     */
    private double getHorizontalTriangleDistance(SEntity entity, SEntity candidate, Point p1, Point p2) {
        // Get entity3D and candidate3D 3D bounding box
        Point3d lower = new Point3d();
        Point3d upper = new Point3d();
        Java3dPlugin.getInstance().getSceneModel().getBounds(entity, lower, upper);
        Point3d candidateLower = new Point3d();
        Point3d candidateUpper = new Point3d();
        Java3dPlugin.getInstance().getSceneModel().getBounds(candidate, candidateLower, candidateUpper);

        // Skip components that do not overlap vertically.
        if (lower.z > candidateUpper.z || (upper.z < candidateLower.z)) {
            return -1;
        }

        // there is intersection on vertical
        return ComponentDistancePlugin.getInstance().getThreeDdistance(entity, candidate, p1, p2,
            ComponentDistancePlugin.DistanceType.Horizontal);
    }

    /**
     * The source filter picks the entities passed to check, while the target filter limits the
     * candidate searches.
     */
    public EntityFilterInterface getEntityFilter() {
        return rpSourceComponentFilter.getFilter();
    }

    /**
     * Table panel for classification names, bound either to a classification parameter or to a
     * classification key; initUiComponents uses the key form with "spaceGrouping".
     */
    private static final class ClassificationNameTableParameterSettingPanel
        extends TableParameterSettingPanel {

        private final ClassificationParameter classificationParameter;

        private final String classKey;

        private ClassificationNameTableParameterSettingPanel(
            TableParameter parameter,
            ClassificationParameter classificationParameter) {
            super(parameter);
            this.classificationParameter = classificationParameter;
            this.classKey = null;
        }

        private ClassificationNameTableParameterSettingPanel(TableParameter parameter, String classKey) {
            super(parameter);
            this.classificationParameter = null;
            this.classKey = classKey;

        }

        /**
         * New rows hold "*" unless the classification provides values, in which case the first
         * value is used; the row goes before the selected row, or at the end when none is
         * selected.
         */
        @Override
        public void addRow() {
            String value = "*";
            Classification classification = null;
            if (classKey != null) {
                classification = ClassificationPlugin.getInstance().getClassification(classKey);
            }
            else if (classificationParameter != null) {
                classification = classificationParameter.getClassification();
            }
            if (classification != null) {
                String[] all = classification.getAllClassifications();
                if (all.length > 0) {
                    value = all[0];
                }
            }

            DefaultTableParameterModel dp = ((TableParameter) getParameter()).getTableModel();
            Vector<Object> newRow = new Vector<>(1);
            newRow.add(value);

            int selectedRow = getTable().getSelectedRow();
            if (selectedRow != -1) {
                // insert before selected row
                dp.insertRow(selectedRow, newRow);
            }
            else {
                // insert to end
                dp.addRow(newRow);
            }

            // Tells the rule that the parameter changed after the row was inserted.
            notifyParameterChange();
        }

    }

    /**
     * True exactly when neither component filter produces an irrelevance message.
     */
    public boolean isEvaluationPossible() {

        return getIrrelevantComment().length() == 0;
    }

    /**
     * Returns the source filter's message first, then the target filter's, or an empty string when
     * both are empty.
     */
    public String getIrrelevantComment() {
        String message = ConstraintUtils.getCommonIrrelevantComment(rpSourceComponentFilter);
        if (message.length() > 0) {
            return message;
        }
        message = ConstraintUtils.getCommonIrrelevantComment(rpTargetComponentFilter);
        if (message.length() > 0) {
            return message;
        }
        return "";
    }

}
