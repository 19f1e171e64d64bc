/*
 * Builds the Swing settings panel for a model comparison rule by placing the components that the
 * rule's own parameter setting panels supply, stacked top to bottom: a row with both models, the
 * component filter, a titled group of comparison checkboxes beside a property-set editor, and a
 * reporting group with two tables side by side. The constructor sets the layout, stores the rule,
 * builds the layout and only then registers this panel as listener on every control parameter's
 * setting panel, so listeners reach the setting panels as they stand after layout, including the
 * one installed by getColumnOrderPanel. The property-set editor depends on the compare-psets
 * checkbox: both setEditable and parameterChanged enable it only while that checkbox is true.
 */
package com.renlerex.constraints.construction;

import com.renlerex.sae.greenox.BooleanParameter;
import com.renlerex.sae.greenox.Constraint;
import com.renlerex.sae.greenox.ConstraintParameter;
import com.renlerex.sae.greenox.ConstraintParameterSettingPanel;
import com.renlerex.sae.greenox.ConstraintSettingsPanel;
import com.renlerex.sae.greenox.TableParameter;
import com.renlerex.sae.greenox.TableParameterSettingPanel;
import com.renlerex.sae.ui.ParameterChangedEvent;
import com.renlerex.sae.ui.ParameterChangedListener;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;

import javax.swing.BorderFactory;
import javax.swing.JLabel;
import javax.swing.JPanel;

final class ModelComparisonRuleSettingsPanel extends ConstraintSettingsPanel implements
        ParameterChangedListener {

    private static final long serialVersionUID = 1L;

    private final ModelComparisonRule rule;

    ModelComparisonRuleSettingsPanel(ModelComparisonRule rule) {
        super();
        setLayout(new GridBagLayout());
        this.rule = rule;
        // Must follow the rule assignment, since every layout helper reads parameters from the
        // rule.
        initialize();
        registerListeners();
    }

    private void initialize() {
        // The GridBagConstraints instance will be modified for each added component.
        GridBagConstraints gbc = new GridBagConstraints(0, 0, 1, 1, 1.0, 0.0,
                GridBagConstraints.NORTHWEST, GridBagConstraints.BOTH, new Insets(0, 0, 0, 0), 0, 0);

        // One constraints object is reused for all four rows; GridBagLayout copies the constraints
        // on add, so changing gridy and the weights afterwards does not affect rows already added.
        add(getModelPanel(), gbc);
        gbc.gridy++;
        // The 10-pixel insets set here stay in force for the comparison and reporting rows too.
        gbc.insets = new Insets(0, 10, 10, 10);
        // Row 0 has weighty 0, so extra height goes 0.5 : 1.0 : 1.0 to filter, comparison and
        // reporting, giving them roughly a fifth, two fifths and two fifths.
        gbc.weighty = 0.5;
        add(rule.cpComponentFilter.getSettingParameterPanel().getValueComponent(), gbc);

        gbc.gridy++;
        gbc.weighty = 1.0;
        add(getComparisonPanel(), gbc);
        gbc.gridy++;
        add(getReportingPanel(), gbc);
    }

    public void setEditable(boolean editable) {
        // Property sets stay disabled while compare-psets is false, even when editable is true;
        // every other control parameter simply follows editable.
        ConstraintParameter[] controlParameters = rule.getControlParameters();

        for (int i = 0; i < controlParameters.length; i++) {
            ConstraintParameter parameter = controlParameters[i];
            if (parameter == rule.cpPropertySets) {
                parameter.getSettingParameterPanel().setEnabled(
                        editable && rule.cpComparePsets.getBooleanValue());
            } else {
                parameter.getSettingParameterPanel().setEnabled(editable);
            }
        }
    }

    private void registerListeners() {
        ConstraintParameter[] controlParameters = rule.getControlParameters();
        for (int i = 0; i < controlParameters.length; i++) {
            controlParameters[i].getSettingParameterPanel().addConstraintParameterChangedListener(
                    this);
        }
    }

    public boolean setConstraintValues() {
        return true;
    }

    /**
     * Forwards cancel to every control parameter's setting panel so each can drop its pending
     * edit.
     */
    public void cancelParameterValues() {
        ConstraintParameter[] controlParameters = rule.getControlParameters();
        for (int i = 0; i < controlParameters.length; i++) {
            controlParameters[i].getSettingParameterPanel().cancel();
        }
    }

    private JPanel getModelPanel() {
        JPanel modelPanel = new JPanel(new GridBagLayout());

        // Model 1
        Component model1Name = rule.cpModelIndex1.getSettingParameterPanel().getNameComponent();
        Component model1Value = rule.cpModelIndex1.getSettingParameterPanel().getValueComponent();
        Component model1Material = rule.cpModelMaterial1.getSettingParameterPanel()
                .getValueComponent();

        // The last argument is a column offset: model 1 fills columns 0 to 2 and model 2 fills
        // columns 3 to 5 of the same row.
        fillModelPanel(modelPanel, model1Name, model1Value, model1Material, 0);

        // Model 2
        Component model2Name = rule.cpModelIndex2.getSettingParameterPanel().getNameComponent();
        Component model2Value = rule.cpModelIndex2.getSettingParameterPanel().getValueComponent();
        Component model2Material = rule.cpModelMaterial2.getSettingParameterPanel()
                .getValueComponent();

        fillModelPanel(modelPanel, model2Name, model2Value, model2Material, 3);

        return modelPanel;
    }

    private void fillModelPanel(JPanel modelPanel, Component modelName, Component modelValue,
            Component modelMaterial, int x) {
        GridBagConstraints nameConstraints = new GridBagConstraints();
        // Name, value and material take columns x, x+1 and x+2, so with x = 3 they land in columns
        // 3, 4 and 5.
        nameConstraints.gridx = 0 + x;
        nameConstraints.gridy = 0;
        nameConstraints.fill = GridBagConstraints.VERTICAL;
        nameConstraints.anchor = GridBagConstraints.NORTHWEST;
        nameConstraints.insets = new Insets(5, 10, 5, 0);
        modelPanel.add(modelName, nameConstraints);

        GridBagConstraints valueConstraints = new GridBagConstraints();
        valueConstraints.gridx = 1 + x;
        valueConstraints.gridy = 0;
        // Only the value component has horizontal weight, so both models' value fields share any
        // extra width equally while names and materials keep their preferred widths.
        valueConstraints.weightx = 1.0;
        valueConstraints.fill = GridBagConstraints.HORIZONTAL;
        valueConstraints.insets = new Insets(5, 5, 5, 0);
        modelPanel.add(modelValue, valueConstraints);

        GridBagConstraints materialConstraints = new GridBagConstraints();
        materialConstraints.gridx = 2 + x;
        materialConstraints.gridy = 0;
        materialConstraints.fill = GridBagConstraints.HORIZONTAL;
        materialConstraints.insets = new Insets(5, 5, 5, 10);
        modelPanel.add(modelMaterial, materialConstraints);
    }

    private JPanel getComparisonPanel() {
        JPanel comparisonPanel = new JPanel(new GridBagLayout());
        // The border title is looked up as a resource string keyed by the rule class.
        comparisonPanel.setBorder(BorderFactory.createTitledBorder(Constraint
                .getString(ModelComparisonRule.class, "stringCompare")));

        // Four checkboxes go in column 0, rows 0 to 3, each taking columns 0 and 1 with its label.
        addComparisonProperty(comparisonPanel, rule.cpCompareGeometries, 0, 0);
        addComparisonProperty(comparisonPanel, rule.cpCompareProperties, 0, 1);
        addComparisonProperty(comparisonPanel, rule.cpCompareLocations, 0, 2);
        addComparisonProperty(comparisonPanel, rule.cpCompareQuantities, 0, 3);

        // The compare-psets checkbox heads column 2, and the property-set editor goes below it in
        // rows 1 to 5, spanning columns 2 and 3 with full weight so it takes the leftover space.
        addComparisonProperty(comparisonPanel, rule.cpComparePsets, 2, 0);
        GridBagConstraints gbc = new GridBagConstraints(2, 1, 2, 5, 1.0, 1.0,
                GridBagConstraints.NORTHWEST, GridBagConstraints.BOTH, new Insets(0, 10, 5, 5), 0, 0);
        comparisonPanel.add(rule.cpPropertySets.getSettingParameterPanel().getValueComponent(),
                gbc);
        return comparisonPanel;
    }

    private JPanel getReportingPanel() {
        JPanel reportingPanel = new JPanel(new GridBagLayout());

        GridBagConstraints columnOrderConstraints = new GridBagConstraints(0, 0, 1, 1, 1.0, 1.0,
                GridBagConstraints.NORTHWEST, GridBagConstraints.BOTH, new Insets(5, 5, 5, 5), 0, 0);
        reportingPanel.add(getColumnOrderPanel(), columnOrderConstraints);
        // Same constraints shifted one column, so both tables sit side by side with equal weights.
        columnOrderConstraints.gridx++;
        reportingPanel.add(getComponentsToComparePanel(), columnOrderConstraints);

        // The reporting group is titled with the report-columns parameter's name.
        reportingPanel.setBorder(BorderFactory.createTitledBorder(rule.cpReportColumns.getName()));
        return reportingPanel;
    }

    private void addComparisonProperty(JPanel panel, BooleanParameter booleanParameter, int x,
            int y) {
        ConstraintParameterSettingPanel<BooleanParameter> booleanParamPanel = booleanParameter
                .getSettingParameterPanel();

        GridBagConstraints gbc = new GridBagConstraints(x, y, 1, 1, 0.0, 0.0,
                GridBagConstraints.NORTHWEST, GridBagConstraints.NONE, new Insets(5, 5, 0, 0), 0, 0);
        // The value component sits in column x and its name in column x+1, so the checkbox appears
        // to the left of its label.
        panel.add(booleanParamPanel.getValueComponent(), gbc);
        gbc.gridx++;
        gbc.weightx = 0.0;
        // Mutating the insets in place is confined to this call, since the Insets object was
        // created just above and the layout keeps its own copy of the earlier constraints.
        gbc.insets.left = 2;
        gbc.insets.right = 10;
        panel.add(booleanParamPanel.getNameComponent(), gbc);
    }

    private JPanel getColumnOrderPanel() {
        JPanel columnOrderPanel = new JPanel(new GridBagLayout());

        GridBagConstraints headerConstraints = new GridBagConstraints();
        headerConstraints.fill = GridBagConstraints.NONE;
        headerConstraints.gridy = 0;
        headerConstraints.anchor = GridBagConstraints.NORTHEAST;
        headerConstraints.gridx = 0;
        headerConstraints.insets = new Insets(5, 0, 5, 5);

        GridBagConstraints bodyConstraints = new GridBagConstraints();
        bodyConstraints.anchor = GridBagConstraints.NORTHWEST;
        bodyConstraints.fill = GridBagConstraints.BOTH;
        bodyConstraints.gridy = 1;
        bodyConstraints.weightx = 1.0;
        bodyConstraints.weighty = 1.0;
        bodyConstraints.gridx = 0;

        // Installing the custom panel on the parameter makes later getSettingParameterPanel calls
        // on it, in setEditable, cancelParameterValues and registerListeners, go to this panel.
        ColumnOrderSettingPanel panel = new ColumnOrderSettingPanel(rule.cpReportColumns);
        rule.cpReportColumns.setSettingParameterPanel(panel);
        panel.setAddRemoveRowsEnabled(false);
        // Only the panel's value component is placed in the layout; its name component is not
        // added.
        columnOrderPanel = (JPanel) panel.getValueComponent();
        return columnOrderPanel;
    }

    /**
     * A table setting panel with row adding and removing disabled and a name label that never
     * shows text.
     */
    private static class ColumnOrderSettingPanel extends TableParameterSettingPanel {

        private static final class ShowNothingLabel extends JLabel {

            private static final long serialVersionUID = 1L;

            /**
             * Ignoring every setText call keeps the label blank whatever text the base panel
             * assigns.
             */
            @Override
            public void setText(String text) {

            }
        }

        public ColumnOrderSettingPanel(TableParameter parameter) {
            super(parameter);
            setAddRemoveRowsEnabled(false);
        }

        @Override
        protected Component createNameComponent() {
            return new ShowNothingLabel();
        }
    }

    /**
     * Only direct JLabel children are hidden, not removed; labels nested deeper in the table panel
     * stay visible.
     */
    private void removeLabelComponentFromTableParameterPanel(JPanel tablePanel) {
        Component[] components = tablePanel.getComponents();
        for (int i = 0; i < components.length; i++) {
            if (components[i] instanceof JLabel) {
                components[i].setVisible(false);
            }
        }
    }

    private JPanel getComponentsToComparePanel() {
        JPanel componentsToComparePanel = new JPanel(new BorderLayout());

        JPanel tablePanel = (JPanel) rule.cpComponents.getSettingParameterPanel()
                .getValueComponent();
        // The label is hidden because the reporting group's border already carries a title.
        removeLabelComponentFromTableParameterPanel(tablePanel);

        componentsToComparePanel.add(tablePanel, BorderLayout.CENTER);
        return componentsToComparePanel;
    }

    public void parameterChanged(ParameterChangedEvent e) {
        ConstraintParameter parameter = e.getParameter();
        // Only a compare-psets change toggles the property-set editor; it is enabled exactly when
        // the new value is true.
        if (parameter == rule.cpComparePsets) {
            rule.cpPropertySets.getSettingParameterPanel().setEnabled(
                    rule.cpComparePsets.getBooleanValue());
        }
        // Every change, including compare-psets, is passed on through the base class notification.
        super.notifyParameterChange();
    }
}
