/*
 * Builds and keeps in sync the settings form for a component distance rule, laying four titled
 * sub-panels in a two-by-two grid from the rule's parameter editors. The constructor sets the
 * maximum/minimum radio pair from the rule's boolean parameter, builds each sub-panel once through
 * its lazy getter, and registers this panel as listener on every control parameter editor. Later
 * edits flow back in two ways: radio toggles arrive through itemStateChanged, which writes the
 * boolean and then calls parameterChanged itself, while editor changes arrive through
 * parameterChanged directly. Both paths refresh the dependent widgets: the distance-method picture
 * and the enabled state of the minimum amount and space group type editors.
 */
package com.renlerex.constraints.construction;

import com.renlerex.sae.greenox.ConstraintParameter;
import com.renlerex.sae.greenox.DefaultConstraintSettingsPanel;
import com.renlerex.sae.ui.ParameterChangedEvent;

import java.awt.Color;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;

import javax.swing.BorderFactory;
import javax.swing.ButtonGroup;
import javax.swing.ButtonModel;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JRadioButton;
import javax.swing.border.TitledBorder;

/**
 * The settings panel for the Component Distance Rule.
 */
final class ComponentDistanceRuleSettingsPanel extends DefaultConstraintSettingsPanel implements ItemListener {

    private static final long serialVersionUID = 1L;

    /**
     * The two buttons stand for the true and false states of the rule's rpCheckMaximumDistance
     * parameter; the minimum button takes its text from that parameter's ".Off" keys.
     */
    private final JRadioButton checkMinimumDistance;
    private final JRadioButton checkMaximumDistance;
    /**
     * Shows the icon and tooltip of the rule's current distance method, and is refreshed whenever
     * rpOverlappingProjection changes.
     */
    private final JLabel labelImageContainer = new JLabel();
    /**
     * Each sub-panel stays null until its getter first builds it, and is then reused.
     */
    private JPanel distancePanel = null;
    private JPanel spaceGroupingPanel = null;
    private JPanel classificationPanel1 = null;
    private JPanel classificationPanel2 = null;

    private final ComponentDistanceRule rule;

    /**
     * The public constructor of the settings panel.
     */
    public ComponentDistanceRuleSettingsPanel(ComponentDistanceRule rule) {
        super(rule, true);

        this.rule = rule;

        // The listeners are added only after the group has its starting selection, so setting the
        // selection from the rule does not fire itemStateChanged and write the same value back.
        this.checkMaximumDistance = new JRadioButton(rule.getString("rpCheckMaximumDistance.NAME")); //$NON-NLS-1$
        this.checkMaximumDistance.setToolTipText(rule.getString("rpCheckMaximumDistance.DESCRIPTION")); //$NON-NLS-1$
        this.checkMinimumDistance = new JRadioButton(rule.getString("rpCheckMaximumDistance.Off.NAME")); //$NON-NLS-1$
        this.checkMinimumDistance.setToolTipText(rule.getString("rpCheckMaximumDistance.Off.DESCRIPTION")); //$NON-NLS-1$
        ButtonGroup group = new ButtonGroup();
        group.add(this.checkMinimumDistance);
        group.add(this.checkMaximumDistance);

        final ButtonModel selectedModel;
        if (rule.rpCheckMaximumDistance.getBooleanValue()) {
            selectedModel = this.checkMaximumDistance.getModel();
        } else {
            selectedModel = this.checkMinimumDistance.getModel();
        }

        group.setSelected(selectedModel, true);

        this.checkMaximumDistance.addItemListener(this);
        this.checkMinimumDistance.addItemListener(this);

        // Outer grid: distance (0,0), space grouping (1,0), source filter (0,1), target filter
        // (1,1); the bottom row has weighty 1.0, so it takes all spare height.
        add(getDistancePanel(), new GridBagConstraints(0, 0, 1, 1, 1.0, 0.0, GridBagConstraints.NORTHWEST,
            GridBagConstraints.BOTH, new Insets(10, 10, 0, 0), 0, 0));

        add(getSpaceGroupPanel(), new GridBagConstraints(1, 0, 1, 1, 1.0, 0.0, GridBagConstraints.NORTHWEST,
            GridBagConstraints.BOTH, new Insets(10, 10, 0, 10), 0, 0));

        add(getClassificationPanel1(), new GridBagConstraints(0, 1, 1, 1, 1.0, 1.0, GridBagConstraints.NORTHWEST,
            GridBagConstraints.BOTH, new Insets(10, 10, 10, 0), 0, 0));

        add(getClassificationPanel2(), new GridBagConstraints(1, 1, 1, 1, 1.0, 1.0, GridBagConstraints.NORTHWEST,
            GridBagConstraints.BOTH, new Insets(10, 10, 10, 10), 0, 0));

        labelImageContainer.setBackground(Color.WHITE);
        labelImageContainer.setOpaque(true);
        labelImageContainer.setIcon(rule.getIcon(rule.getDistanceMethod().getIconName()));
        labelImageContainer.setToolTipText(rule.getDistanceMethod().getTooltipText());
        labelImageContainer.setBorder(BorderFactory.createEtchedBorder());

        // The type-name table is usable only while the containment choice's text equals the
        // SPACE_GROUP constant's name; any other choice disables it.
        Object selectedItem = rule.rpSpaceOrSpaceGroupContainmentIn.getEnumValue().getSelectedItem();
        boolean enabled = selectedItem.toString().equals(
            ComponentDistanceRule.SpaceOrSpaceGroupContainmentType.SPACE_GROUP.name());
        rule.rpSpaceGroupTypeNames.getSettingParameterPanel().setEnabled(enabled);

        // Registering here is what routes edits in each parameter editor to parameterChanged
        // below.
        ConstraintParameter[] controlParameters = rule.getControlParameters();
        for (ConstraintParameter controlParameter : controlParameters) {
            controlParameter.getSettingParameterPanel().addConstraintParameterChangedListener(this);
        }
    }

    @Override
    public void cancelParameterValues() {
        // Asks each control parameter editor to cancel its pending edit; the radio buttons are not
        // touched here.
        ConstraintParameter[] controlParameters = rule.getControlParameters();
        for (int i = 0; i < controlParameters.length; i++) {
            controlParameters[i].getSettingParameterPanel().cancel();
        }
    }

    @Override
    public void setEditable(boolean allow) {
        this.checkMaximumDistance.setEnabled(allow);
        this.checkMinimumDistance.setEnabled(allow);

        ConstraintParameter[] controlParameters = rule.getControlParameters();
        for (int i = 0; i < controlParameters.length; i++) {
            controlParameters[i].getSettingParameterPanel().setEnabled(allow);
        }

        boolean maximum = rule.rpCheckMaximumDistance.getBooleanValue();
        rule.rpMinimumAmount.getSettingParameterPanel().setEnabled(allow && maximum);

        Object selectedItem = rule.rpSpaceOrSpaceGroupContainmentIn.getEnumValue().getSelectedItem();
        boolean enabled = selectedItem.toString().equals(
            ComponentDistanceRule.SpaceOrSpaceGroupContainmentType.SPACE_GROUP.name());
        rule.rpSpaceGroupTypeNames.getSettingParameterPanel().setEnabled(allow && enabled);
    }

    private JPanel getDistancePanel() {
        // Rows: 0 maximum button, 1 minimum button, 2 maximum-distance name and value, 3
        // overlapping-projection name and value; the picture sits in column 2 spanning all four
        // rows.
        if (distancePanel == null) {
            distancePanel = new JPanel(new GridBagLayout());

            distancePanel.setBorder(new TitledBorder(rule.getString("DistancePanel.TITLE"))); //$NON-NLS-1$

            GridBagConstraints gridbagConstraintsName = new GridBagConstraints(0, 0, 1, 1, 0, 0,
                GridBagConstraints.NORTHWEST, GridBagConstraints.NONE, new Insets(10, 10, 0, 0), 0, 0);
            // The value constraint starts at row 2 because the name constraint reaches row 2 only
            // after the two radio-button increments, so both columns line up from there.
            GridBagConstraints gridbagConstraintsValue = new GridBagConstraints(1, 2, 1, 1, 1.0, 0, GridBagConstraints.NORTHWEST,
                GridBagConstraints.HORIZONTAL, new Insets(10, 10, 0, 0), 0, 0);
            GridBagConstraints gridbagConstraintsImage = new GridBagConstraints(2, 0, 1, 4, 0, 1.0,
                GridBagConstraints.WEST, GridBagConstraints.BOTH, new Insets(10, 10, 10, 10), 0, 0);

            distancePanel.add(this.checkMaximumDistance, gridbagConstraintsName);
            gridbagConstraintsName.gridy++;
            distancePanel.add(this.checkMinimumDistance, gridbagConstraintsName);
            gridbagConstraintsName.gridy++;

            gridbagConstraintsName.weighty = 0.0;
            gridbagConstraintsValue.weighty = 0.0;

            distancePanel.add(rule.rpDistanceMax.getSettingParameterPanel().getNameComponent(), gridbagConstraintsName);
            distancePanel.add(rule.rpDistanceMax.getSettingParameterPanel().getValueComponent(), gridbagConstraintsValue);
            gridbagConstraintsName.gridy++;
            gridbagConstraintsValue.gridy++;

            // Giving the last row all vertical weight pushes the earlier rows to the top when the
            // panel grows.
            gridbagConstraintsName.weighty = 1.0;
            gridbagConstraintsValue.weighty = gridbagConstraintsName.weighty;

            // A bottom inset is added only on the last row, to keep a margin above the border.
            gridbagConstraintsName.insets = new Insets(10, 10, 10, 0);
            gridbagConstraintsValue.insets = new Insets(10, 10, 10, 0);

            distancePanel.add(rule.rpOverlappingProjection.getSettingParameterPanel().getNameComponent(), gridbagConstraintsName);
            distancePanel.add(rule.rpOverlappingProjection.getSettingParameterPanel().getValueComponent(), gridbagConstraintsValue);
            distancePanel.add(labelImageContainer, gridbagConstraintsImage);
        }

        return distancePanel;
    }

    private JPanel getSpaceGroupPanel() {
        if (spaceGroupingPanel == null) {
            spaceGroupingPanel = new JPanel(new GridBagLayout());

            spaceGroupingPanel.setBorder(new TitledBorder(rule.getString("SpaceGroupingPanel.TITLE"))); //$NON-NLS-1$

            GridBagConstraints constraintName = new GridBagConstraints(0, 0, 1, 1, 0, 0,
                GridBagConstraints.NORTHWEST, GridBagConstraints.NONE, new Insets(10, 10, 0, 0), 0, 0);
            // The containment selector's value stretches across the rest of row 0.
            GridBagConstraints constraintContainer = new GridBagConstraints(1, 0, 1, 1, 1.0, 0,
                GridBagConstraints.NORTHWEST, GridBagConstraints.HORIZONTAL, new Insets(10, 10, 0, 10), 0, 0);
            // The type-name table spans both columns and takes all extra space in this panel.
            GridBagConstraints constraintTable = new GridBagConstraints(0, 2, 2, 1, 1.0, 1.0,
                GridBagConstraints.NORTHWEST, GridBagConstraints.BOTH, new Insets(10, 10, 10, 10), 0, 0);

            spaceGroupingPanel.add(rule.rpSpaceOrSpaceGroupContainmentIn.getSettingParameterPanel().getNameComponent(), constraintName);
            spaceGroupingPanel.add(rule.rpSpaceOrSpaceGroupContainmentIn.getSettingParameterPanel().getValueComponent(), constraintContainer);

            constraintName.weighty = 1.0;
            constraintContainer.weighty = constraintName.weighty;
            constraintName.gridy++;
            constraintContainer.gridy++;

            spaceGroupingPanel.add(rule.rpSpaceGroupTypeNames.getSettingParameterPanel().getValueComponent(), constraintTable);
        }

        return spaceGroupingPanel;
    }

    private JPanel getClassificationPanel1() {
        if (classificationPanel1 == null) {
            classificationPanel1 = new JPanel(new GridBagLayout());

            classificationPanel1.setBorder(new TitledBorder(rule.getString("ClassificationPanel1.TITLE"))); //$NON-NLS-1$

            // The source filter editor alone fills the whole panel.
            GridBagConstraints constraintNameClassification = new GridBagConstraints(0, 0, 1, 1, 1.0, 1.0,
                GridBagConstraints.NORTHWEST, GridBagConstraints.BOTH, new Insets(10, 10, 10, 10), 0, 0);

            classificationPanel1.add(rule.rpSourceComponentFilter.getSettingParameterPanel().getValueComponent(),
                constraintNameClassification);
        }

        return classificationPanel1;
    }

    private JPanel getClassificationPanel2() {
        if (classificationPanel2 == null) {
            classificationPanel2 = new JPanel(new GridBagLayout());

            classificationPanel2.setBorder(new TitledBorder(rule.getString("ClassificationPanel2.TITLE"))); //$NON-NLS-1$

            // The target filter editor spans both columns of row 0; the minimum-amount name and
            // value then share row 1.
            GridBagConstraints constraintClassification =
                    new GridBagConstraints(0, 0, 2, 1, 1.0, 1.0, GridBagConstraints.NORTHWEST,
                                           GridBagConstraints.BOTH, new Insets(10, 10, 10, 10),
                                           0, 0);

            classificationPanel2.add(rule.rpTargetComponentFilter.getSettingParameterPanel().getValueComponent(),
                constraintClassification);

            constraintClassification.gridwidth = 1;
            constraintClassification.gridy++;

            // A zero top inset keeps the minimum-amount row close to the filter above it.
            constraintClassification.insets = new Insets(0, 10, 10, 10);

            // Zero weights keep row 1 at its preferred height and the name label at its preferred
            // width, while the value field gets weightx 1.0 and the spare width.
            constraintClassification.weighty = 0.0;
            constraintClassification.weightx = 0.0;
            classificationPanel2.add(rule.rpMinimumAmount.getSettingParameterPanel().getNameComponent(),
                constraintClassification);

            constraintClassification.gridx++;
            constraintClassification.weightx = 1.0;
            classificationPanel2.add(rule.rpMinimumAmount.getSettingParameterPanel().getValueComponent(),
                constraintClassification);
        }

        return classificationPanel2;
    }

    @Override
    public void parameterChanged(ParameterChangedEvent e) {
        // The base class handles the event first; the checks below only refresh this panel's
        // dependent widgets.
        super.parameterChanged(e);

        ConstraintParameter constraintParameter = e.getParameter();

        // Parameters are matched by reference, so only these exact parameter objects of the rule
        // trigger a refresh.
        if (constraintParameter == rule.rpOverlappingProjection) {
            labelImageContainer.setIcon(rule.getIcon(rule.getDistanceMethod().getIconName()));
            labelImageContainer.setToolTipText(rule.getDistanceMethod().getTooltipText());
        } else if (constraintParameter == rule.rpSpaceOrSpaceGroupContainmentIn) {
            rule.rpSpaceGroupTypeNames.getSettingParameterPanel().setEnabled(
                rule.rpSpaceOrSpaceGroupContainmentIn.getEnumValue().getSelectedItem()
                    .toString().equals(ComponentDistanceRule.SpaceOrSpaceGroupContainmentType.SPACE_GROUP.name()));
        }
    }

    @Override
    public void itemStateChanged(ItemEvent e) {
        // A switch can raise events for both buttons. Each call re-reads the maximum button, so
        // the last call leaves the parameter matching what is shown.
        boolean isMaximumDistanceSelected = checkMaximumDistance.isSelected();
        rule.rpCheckMaximumDistance.setValue(isMaximumDistanceSelected ? Boolean.TRUE : Boolean.FALSE);
        // The minimum amount applies only when the maximum distance is checked, so its editor
        // follows the maximum button.
        rule.rpMinimumAmount.getSettingParameterPanel().setEnabled(isMaximumDistanceSelected);
        // A synthetic event tells the base class about the change, since radio buttons are not
        // parameter editors and raise no such event of their own.
        parameterChanged(new ParameterChangedEvent(this, rule.rpCheckMaximumDistance));
    }

}
