/*
 * Builds the Swing settings panel for a rule that compares a property of checked components
 * against a target value, which can be a boolean, number, string, enumeration or a property of
 * compared components. The constructor stacks three sections: checked components with their target
 * value, compared components, and categorization. It then calls setUI to match visibility, card
 * selection and option lists to the current parameter values. After that, parameterChanged is
 * registered on every parameter of the logic and re-runs only the updates that depend on the
 * parameter that changed. The lazily built relation controls and the radio buttons are created
 * while the compared-component section is laid out, so they already exist when setUI,
 * parameterChanged and setEditable use them.
 */
package com.renlerex.constraints.construction.comparisonbetweenpropertyvaluesrule;

import static com.renlerex.constraints.construction.comparisonbetweenpropertyvaluesrule.ComparisonBetweenPropertyValuesRule.getEnumValue;

import com.renlerex.constraints.construction.comparisonbetweenpropertyvaluesrule.ComparisonBetweenPropertyValuesRule.ComparedComponentType;
import com.renlerex.constraints.construction.comparisonbetweenpropertyvaluesrule.ComparisonBetweenPropertyValuesRule.NumericTypes;
import com.renlerex.constraints.construction.comparisonbetweenpropertyvaluesrule.ComparisonBetweenPropertyValuesRule.QuantifierTypes;
import com.renlerex.constraints.construction.comparisonbetweenpropertyvaluesrule.ComparisonBetweenPropertyValuesRule.TargetValueTypes;
import com.renlerex.sae.greenox.BooleanParameter;
import com.renlerex.sae.greenox.ConstraintParameter;
import com.renlerex.sae.greenox.ConstraintParameterSettingPanel;
import com.renlerex.sae.greenox.DefaultConstraintSettingsPanel;
import com.renlerex.sae.greenox.EnumerationParameter;
import com.renlerex.sae.greenox.FilterParameter;
import com.renlerex.sae.greenox.PropertyParameter;
import com.renlerex.sae.greenox.PropertyParameterSettingPanel;
import com.renlerex.sae.greenox.RealParameter;
import com.renlerex.sae.greenox.RealParameterSettingPanel;
import com.renlerex.sae.redox.Entity;
import com.renlerex.sae.renlerex.construction.SDoor;
import com.renlerex.sae.renlerex.construction.SOpening;
import com.renlerex.sae.renlerex.construction.SWall;
import com.renlerex.sae.renlerex.construction.SWindow;
import com.renlerex.sae.ui.ParameterChangedEvent;
import com.renlerex.saf.plugins.checkingplugin.rule.RuleLogic;
import com.renlerex.saf.plugins.componentviewerplugin.ComponentViewerPlugin;
import com.renlerex.saf.plugins.userdefinedrelationsplugin.RelationReference;

import java.awt.BorderLayout;
import java.awt.CardLayout;
import java.awt.Component;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.text.Format;
import java.util.Arrays;
import java.util.Collection;
import java.util.Vector;

import javax.swing.BorderFactory;
import javax.swing.ButtonGroup;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JRadioButton;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

/**
 * Acts both as the layout for the rule's parameters and as their change listener, and writes
 * option lists back into those parameters so the choices stay consistent with one another.
 */
final class ComparisonBetweenPropertyValuesRuleSettingsPanel
    extends DefaultConstraintSettingsPanel
{
    private static final long serialVersionUID = 1L;

    /**
     * Source of every parameter whose name and value components are placed here, and of the
     * localized strings used for borders and labels.
     */
    private final ComparisonBetweenPropertyValuesRule rule;

    /**
     * Holds one card per TargetValueTypes constant, each keyed by the constant's name;
     * updateTargetTypePanel shows the card for the selected option. It is created with the
     * instance so createTargetValuePanel can fill it.
     */
    private final JPanel rightPanel = new JPanel(new CardLayout());

    /**
     * Stays null until getRelationAndDirectionPanel first runs, which happens while
     * createComparedComponentPanel builds its layout. setRelationAndDirectionPanelVisibility
     * dereferences it, so that layout must be built before setUI is called.
     */
    private JPanel relationAndDirectionPanel;

    /**
     * Created lazily by getRelationTypeComboBox and used in place of the relation parameter's own
     * value component; selections are pushed to the rule.
     */
    private JComboBox<RelationReference> relationTypeComboBox;

    /**
     * Selected when rpRelationDirection is true; parameterChanged reads this button alone to
     * decide the direction.
     */
    private JRadioButton forwardButton;

    private JRadioButton backwardButton;

    /**
     * Related-component filter value and both quantifier components, hidden together whenever the
     * compared components are the checked components themselves.
     */
    private final Component[] comparedComponentFilterComponents;

    /**
     * Compared property label and picker, shown unless a non-checked compared type is combined
     * with the COUNT quantifier.
     */
    private final Component[] comparedComponentPropertyComponents;

    /**
     * Factor label and value, shown only for a numeric target, or for a compared-property target
     * whose checked property is numeric.
     */
    private final Component[] factorComponents;

    /**
     * Kept as fields, like backwardLabel, only so setEditable can enable and disable them with the
     * buttons.
     */
    private JLabel forwardLabel;

    private JLabel backwardLabel;

    ComparisonBetweenPropertyValuesRuleSettingsPanel(
        ComparisonBetweenPropertyValuesRule rule,
        RuleLogic logic )
    {
        super( rule, true );
        this.rule = rule;
        // Groups the components by the condition that shows or hides them, so each visibility
        // method can toggle a whole group with one call to setComponentsVisibility.
        comparedComponentFilterComponents = new Component[] { //
            rule.rpRelatedComponentFilter.getSettingParameterPanel().getValueComponent(),
            rule.rpComparedComponentsQuantifier.getSettingParameterPanel().getNameComponent(),
            rule.rpComparedComponentsQuantifier.getSettingParameterPanel().getValueComponent() };
        comparedComponentPropertyComponents = new Component[] { //
            rule.rpComparedComponentProperty.getSettingParameterPanel().getNameComponent(),
            rule.rpComparedComponentProperty.getSettingParameterPanel().getValueComponent() };
        factorComponents = new Component[] { //
            rule.rpFactor.getSettingParameterPanel().getNameComponent(),
            rule.rpFactor.getSettingParameterPanel().getValueComponent() };
        // A single column with rows stacked downward; the first two sections get weighty 0 so that
        // any spare height goes to the categorization section.
        GridBagConstraints gbc = new GridBagConstraints( 0,
                                                         0,
                                                         1,
                                                         1,
                                                         1.0,
                                                         0.0,
                                                         GridBagConstraints.NORTHWEST,
                                                         GridBagConstraints.BOTH,
                                                         new Insets( 10, 10, 0, 10 ),
                                                         0,
                                                         0 );
        // Builds the checked-component section, which also fills rightPanel with its cards; the
        // compared section built next creates the relation panel, combo box and radio buttons.
        add( createCheckedComponentPanel(), gbc );
        ++gbc.gridy;
        add( createComparedComponentPanel(), gbc );

        ++gbc.gridy;
        // Only the last row takes extra vertical space, keeping the two upper sections at their
        // preferred height.
        gbc.weighty = 1.0;
        add( getCategorizationPanel(), gbc );

        // Must follow the layout calls because it shows a rightPanel card and toggles the relation
        // panel, both of which exist only after the sections are built.
        setUI();

        // Registers this panel with each parameter from the logic, so an edit in any of their
        // setting panels reaches parameterChanged.
        ConstraintParameter[] params = logic.getParameters();
        for( ConstraintParameter param : params )
        {
            param.getSettingParameterPanel().addConstraintParameterChangedListener( this );
        }
    }

    /**
     * Applies one visibility flag to every component in the group; an empty array changes nothing.
     */
    private void setComponentsVisibility( Component[] components,
                                          boolean state )
    {
        for( Component c : components )
        {
            c.setVisible( state );
        }
    }

    /**
     * Sets up the UI to use the current state of the parameters.
     */
    private void setUI()
    {
        // Visibility and card state come first, then the property pickers are scoped to the
        // current filters, and then the dependent option lists are rebuilt; setCheckedProperty
        // also rebuilds the operator list.
        setComparedComponentFilterComponentsVisibility();
        setRelationAndDirectionPanelVisibility();
        setNumericFormat();
        updateTargetTypePanel();
        setFactorVisibility();
        setComparedPropertyComponentsVisibility();
        setCheckedProperty();
        setComparedProperty();
        updateComparedOptions();
        updateQuantifiers();
        updateNumberFormats();
    }

    /**
     * Puts the categorization value component alone in a titled section, filling it both ways so
     * it uses the spare height it is given.
     */
    private JPanel getCategorizationPanel()
    {
        JPanel panel = new JPanel( new GridBagLayout() );

        GridBagConstraints gbc = new GridBagConstraints( 0,
                                                         0,
                                                         1,
                                                         1,
                                                         1.0,
                                                         1.0,
                                                         GridBagConstraints.NORTHWEST,
                                                         GridBagConstraints.BOTH,
                                                         new Insets( 10, 10, 10, 10 ),
                                                         0,
                                                         0 );

        panel.add( rule.rpCategorization.getSettingParameterPanel().getValueComponent(), gbc );

        panel.setBorder( BorderFactory.createTitledBorder( rule.getString( "ComparisonBetweenPropertyValuesRuleSettingPanel.Categorization" ) ) );

        return panel;
    }

    /**
     * The enumeration card shows the rpEnumTargetType table alone. Its header is removed so that
     * only the rows are visible.
     */
    private JPanel createEnumPanel()
    {
        JPanel panel = new JPanel( new BorderLayout() );
        panel.add( rule.rpEnumTargetType.getSettingParameterPanel().getValueComponent(),
                   BorderLayout.CENTER );
        // With a null header, JTable shows no column header row.
        rule.rpEnumTargetType.getTable().setTableHeader( null );

        return panel;
    }

    /**
     * The string card lets the target-value field stretch across the full card width.
     */
    private JPanel createStringPanel()
    {
        JPanel panel = new JPanel( new GridBagLayout() );
        GridBagConstraints gbc = new GridBagConstraints( 0,
                                                         0,
                                                         1,
                                                         1,
                                                         1.0,
                                                         1.0,
                                                         GridBagConstraints.NORTHWEST,
                                                         GridBagConstraints.HORIZONTAL,
                                                         new Insets( 10, 0, 10, 0 ),
                                                         0,
                                                         0 );
        panel.add( rule.rpTargetValue.getSettingParameterPanel().getValueComponent(), gbc );

        return panel;
    }

    /**
     * The numeric card keeps the unit-type selector at its natural width and lets the value field
     * take the remaining width, 10 pixels to its right.
     */
    private JPanel createNumericPanel()
    {
        JPanel panel = new JPanel( new GridBagLayout() );
        GridBagConstraints gbc = new GridBagConstraints( 0,
                                                         0,
                                                         1,
                                                         1,
                                                         0.0,
                                                         1.0,
                                                         GridBagConstraints.NORTHWEST,
                                                         GridBagConstraints.HORIZONTAL,
                                                         new Insets( 10, 0, 10, 0 ),
                                                         0,
                                                         0 );
        panel.add( rule.rpNumericTargetType.getSettingParameterPanel().getValueComponent(), gbc );
        gbc.gridx++;
        gbc.weightx = 1.0;
        gbc.insets.left = 10;
        panel.add( rule.rpNumericTargetValue.getSettingParameterPanel().getValueComponent(), gbc );

        return panel;
    }

    /**
     * The boolean card places the parameter's label and then its value component, and the value
     * component takes the spare width.
     */
    private JPanel createBooleanPanel()
    {
        JPanel panel = new JPanel( new GridBagLayout() );
        GridBagConstraints gbc = new GridBagConstraints( 0,
                                                         0,
                                                         1,
                                                         1,
                                                         0.0,
                                                         1.0,
                                                         GridBagConstraints.NORTHWEST,
                                                         GridBagConstraints.HORIZONTAL,
                                                         new Insets( 10, 0, 10, 10 ),
                                                         0,
                                                         0 );
        panel.add( rule.rpBooleanTargetValue.getSettingParameterPanel().getNameComponent(), gbc );
        ++gbc.gridx;
        gbc.weightx = 1.0;
        panel.add( rule.rpBooleanTargetValue.getSettingParameterPanel().getValueComponent(), gbc );

        return panel;
    }

    /**
     * The compared-property card shows the checked component property's label and picker, with the
     * picker 5 pixels to the right and taking the spare space.
     */
    private JPanel createPropertyPanel()
    {
        JPanel panel = new JPanel( new GridBagLayout() );
        GridBagConstraints gbc = new GridBagConstraints( 0,
                                                         0,
                                                         1,
                                                         1,
                                                         0.0,
                                                         0.0,
                                                         GridBagConstraints.NORTHWEST,
                                                         GridBagConstraints.HORIZONTAL,
                                                         new Insets( 10, 0, 0, 0 ),
                                                         0,
                                                         0 );
        ConstraintParameterSettingPanel<PropertyParameter> checkedPropertyPanel = rule.rpCheckedComponentProperty.getSettingParameterPanel();
        panel.add( checkedPropertyPanel.getNameComponent(), gbc );
        ++gbc.gridx;
        gbc.weightx = 1.0;
        gbc.weighty = 1.0;
        gbc.insets.left = 5;
        panel.add( checkedPropertyPanel.getValueComponent(), gbc );

        return panel;
    }

    /**
     * Lays out two rows. Row 0 holds the target-option label, the option selector and rightPanel;
     * row 1 holds the factor label and the factor value, which spans the selector and card
     * columns.
     */
    private JPanel createTargetValuePanel()
    {
        JPanel panel = new JPanel( new GridBagLayout() );
        panel.setBorder( BorderFactory.createTitledBorder( rule.getString( "ComparisonBetweenPropertyValuesRuleSettingPanel.TargetValue" ) ) );

        GridBagConstraints gbc = new GridBagConstraints( 0,
                                                         0,
                                                         1,
                                                         1,
                                                         0.0,
                                                         0.0,
                                                         GridBagConstraints.NORTHWEST,
                                                         GridBagConstraints.HORIZONTAL,
                                                         new Insets( 10, 10, 10, 0 ),
                                                         0,
                                                         0 );

        ConstraintParameterSettingPanel<EnumerationParameter> targetPanel = rule.rpTargetValueOption.getSettingParameterPanel();
        ConstraintParameterSettingPanel<RealParameter> factorPanel = rule.rpFactor.getSettingParameterPanel();

        // Target value options
        panel.add( targetPanel.getNameComponent(), gbc );
        gbc.gridx++;
        gbc.weighty = 1.0;
        panel.add( targetPanel.getValueComponent(), gbc );

        // Card names must equal TargetValueTypes.name(), because updateTargetTypePanel shows cards
        // by that name. CardLayout ignores an unknown name, so a constant without a card would
        // leave the previous card showing.
        rightPanel.add( createBooleanPanel(), TargetValueTypes.BOOLEAN.name() );
        rightPanel.add( createNumericPanel(), TargetValueTypes.NUMERIC.name() );
        rightPanel.add( createStringPanel(), TargetValueTypes.STRING.name() );
        rightPanel.add( createEnumPanel(), TargetValueTypes.ENUMERATION.name() );
        rightPanel.add( createPropertyPanel(), TargetValueTypes.COMPARED_PROPERTY.name() );

        // rightPanel sits in column 2 with weightx 1.0 and no top inset, so the cards line up with
        // the selector and absorb extra width.
        gbc.gridx++;
        gbc.insets.right = 10;
        gbc.insets.top = 0;
        gbc.weightx = 1.0;
        panel.add( rightPanel, gbc );

        // Factor
        gbc.gridx = 0;
        // Starts the factor row; gridwidth 2 at the next cell lets the factor value span both
        // columns to its right.
        gbc.gridy++;
        gbc.weightx = 0.0;
        panel.add( factorPanel.getNameComponent(), gbc );
        gbc.gridx++;
        gbc.gridwidth = 2;
        gbc.weightx = 1.0;
        panel.add( factorPanel.getValueComponent(), gbc );

        return panel;
    }

    /**
     * The checked-component filter spans all three columns on row 0, and the target value section
     * spans them on row 1; both share the extra space because weighty is 1.0.
     */
    private JPanel createCheckedComponentPanel()
    {
        JPanel panel = new JPanel( new GridBagLayout() );
        GridBagConstraints gbc = new GridBagConstraints( 0,
                                                         0,
                                                         3,
                                                         1,
                                                         1.0,
                                                         1.0,
                                                         GridBagConstraints.NORTHWEST,
                                                         GridBagConstraints.BOTH,
                                                         new Insets( 10, 10, 10, 10 ),
                                                         0,
                                                         0 );
        panel.add( rule.rpCheckedComponent.getSettingParameterPanel().getValueComponent(), gbc );

        ++gbc.gridy;
        gbc.gridx = 0;
        gbc.gridwidth = 3;
        gbc.insets.right = 10;
        panel.add( createTargetValuePanel(), gbc );

        panel.setBorder( BorderFactory.createTitledBorder( rule.getString( "ComparisonBetweenPropertyValuesRuleSettingPanel.CheckedComponents" ) ) );
        return panel;
    }

    /**
     * Lays out a label column and a value column. Row 0: type label, type selector, relation
     * panel. Row 1: related filter spanning three columns. Row 2: quantifier. Row 3: compared
     * property, with its picker spanning two columns. Row 4: operator.
     */
    private JPanel createComparedComponentPanel()
    {
        JPanel panel = new JPanel( new GridBagLayout() );
        panel.setBorder( BorderFactory.createTitledBorder( rule.getString( "ComparisonBetweenPropertyValuesRuleSettingPanel.ComparedComponents" ) ) );
        GridBagConstraints left = new GridBagConstraints( 0,
                                                          0,
                                                          1,
                                                          1,
                                                          0.0,
                                                          0.0,
                                                          GridBagConstraints.NORTHWEST,
                                                          GridBagConstraints.HORIZONTAL,
                                                          new Insets( 10, 10, 0, 10 ),
                                                          0,
                                                          0 );
        GridBagConstraints right = new GridBagConstraints( 1,
                                                           0,
                                                           1,
                                                           1,
                                                           0.0,
                                                           0.0,
                                                           GridBagConstraints.NORTHWEST,
                                                           GridBagConstraints.NONE,
                                                           new Insets( 10, 10, 0, 10 ),
                                                           0,
                                                           0 );

        // Name components and related component filter
        panel.add( rule.rpComparedComponentsType.getSettingParameterPanel().getNameComponent(),
                   left );
        left.gridy++;

        // The related-component filter has no label of its own and takes the full width of row 1.
        left.gridwidth = 3;
        panel.add( rule.rpRelatedComponentFilter.getSettingParameterPanel().getValueComponent(),
                   left );
        left.gridy++;
        left.gridwidth = 1;

        panel.add( rule.rpComparedComponentsQuantifier.getSettingParameterPanel().getNameComponent(),
                   left );
        left.gridy++;

        left.insets.bottom = 0;

        panel.add( rule.rpComparedComponentProperty.getSettingParameterPanel().getNameComponent(),
                   left );
        left.gridy++;
        left.insets.bottom = 10;
        panel.add( rule.rpOperator.getSettingParameterPanel().getNameComponent(), left );

        // Value components
        panel.add( rule.rpComparedComponentsType.getSettingParameterPanel().getValueComponent(),
                   right );

        // The relation panel goes beside the type selector in column 2 and grows in both
        // directions, because it holds several controls and wraps onto a second row.
        right.gridx++;
        right.weightx = 1.0;
        right.fill = GridBagConstraints.BOTH;
        panel.add( getRelationAndDirectionPanel(), right );

        // Jumps to row 2 because row 1 is fully occupied by the filter.
        right.gridy = 2;
        right.gridx = 1;
        right.insets.top = 10;
        right.fill = GridBagConstraints.NONE;
        panel.add( rule.rpComparedComponentsQuantifier.getSettingParameterPanel().getValueComponent(),
                   right );
        right.gridy++;

        // The compared property picker spans columns 1 and 2 and stretches horizontally; the
        // operator selector below goes back to its natural size.
        right.fill = GridBagConstraints.HORIZONTAL;
        right.gridwidth = 2;
        panel.add( rule.rpComparedComponentProperty.getSettingParameterPanel().getValueComponent(),
                   right );

        right.fill = GridBagConstraints.NONE;
        right.gridy++;
        right.insets.bottom = 10;
        panel.add( rule.rpOperator.getSettingParameterPanel().getValueComponent(), right );

        return panel;
    }

    /**
     * Builds the relation section once and returns the same instance on later calls. Row 0 holds
     * the relation label, the relation combo box and the follow-chain label and value; row 1 holds
     * the direction label and the two radio buttons.
     */
    private JPanel getRelationAndDirectionPanel()
    {
        if( relationAndDirectionPanel == null )
        {
            relationAndDirectionPanel = new JPanel( new GridBagLayout() );
            GridBagConstraints gbc = new GridBagConstraints( 0,
                                                             0,
                                                             1,
                                                             1,
                                                             0.0,
                                                             0.0,
                                                             GridBagConstraints.NORTHWEST,
                                                             GridBagConstraints.HORIZONTAL,
                                                             new Insets( 10, 10, 0, 0 ),
                                                             0,
                                                             0 );

            ConstraintParameterSettingPanel<EnumerationParameter> relationSettingPanel = rule.rpRelation.getSettingParameterPanel();
            ConstraintParameterSettingPanel<BooleanParameter> followRelationSettingPanel = rule.rpFollowRelationChain.getSettingParameterPanel();

            relationAndDirectionPanel.add( relationSettingPanel.getNameComponent(), gbc );
            ++gbc.gridx;

            // The combo box of RelationReference values replaces the relation parameter's own
            // value component.
            relationAndDirectionPanel.add( getRelationTypeComboBox(), gbc );

            gbc.gridx++;
            relationAndDirectionPanel.add( followRelationSettingPanel.getNameComponent(), gbc );
            gbc.gridx++;
            gbc.insets.right = 10;
            gbc.weightx = 1.0;
            relationAndDirectionPanel.add( followRelationSettingPanel.getValueComponent(), gbc );
            gbc.gridy++;

            gbc.gridx = 0;
            gbc.weighty = 1.0;
            gbc.weightx = 0.0;
            gbc.insets.bottom = 10;
            relationAndDirectionPanel.add( rule.rpRelationDirection.getSettingParameterPanel().getNameComponent(),
                                           gbc );
            gbc.gridx++;
            gbc.weightx = 1.0;
            relationAndDirectionPanel.add( createRadioButtonPanel(), gbc );

            relationAndDirectionPanel.setBorder( BorderFactory.createTitledBorder( rule.getString( "Relation" ) ) );
        }
        return relationAndDirectionPanel;
    }

    /**
     * Lists every known relation reference and preselects the rule's current one. The item
     * listener is attached after the preselection, so building the box does not call
     * setSelectedRelation.
     */
    private JComboBox<RelationReference> getRelationTypeComboBox()
    {
        if( relationTypeComboBox == null )
        {
            relationTypeComboBox = new JComboBox<>( RelationReference.getRelationReferences() );
            RelationReference ref = rule.getRelationReference();
            relationTypeComboBox.setSelectedItem( ref );
            relationTypeComboBox.addItemListener( new ItemListener()
            {

                @Override
                public void itemStateChanged( ItemEvent e )
                {
                    // A change of selection fires DESELECTED for the old item and SELECTED for the
                    // new one; acting only on SELECTED updates the rule once per change.
                    if( e.getStateChange() == ItemEvent.SELECTED )
                    {
                        rule.setSelectedRelation( (RelationReference)relationTypeComboBox.getSelectedItem() );
                    }

                }
            } );
        }
        return relationTypeComboBox;
    }

    /**
     * Lays out a text-free forward button and backward button in column 0, with their icon labels
     * in column 1 on the same rows.
     */
    private JPanel createRadioButtonPanel()
    {
        JPanel panel = new JPanel( new GridBagLayout() );
        GridBagConstraints gbc = new GridBagConstraints( 0,
                                                         0,
                                                         1,
                                                         1,
                                                         0.0,
                                                         0.0,
                                                         GridBagConstraints.WEST,
                                                         GridBagConstraints.HORIZONTAL,
                                                         new Insets( 0, 0, 0, 0 ),
                                                         0,
                                                         0 );

        // A change listener that updates the relation direction parameter when control changes
        ChangeListener changeListener = new ChangeListener()
        {
            @Override
            public void stateChanged( ChangeEvent e )
            {
                // Sends every change as a change to rpRelationDirection, and parameterChanged then
                // sets the parameter from the forward button. Button change events also fire for
                // press and rollover, which only rewrite the current value.
                parameterChanged( new ParameterChangedEvent( e, rule.rpRelationDirection ) );
            }
        };

        // Forward button
        forwardButton = new JRadioButton();
        // Initial selection is set before the listener is attached, so setting up the buttons does
        // not trigger parameterChanged.
        forwardButton.setSelected( rule.rpRelationDirection.getBooleanValue() );
        forwardButton.addChangeListener( changeListener );
        panel.add( forwardButton, gbc );

        // Backward button
        backwardButton = new JRadioButton();
        backwardButton.setSelected( !rule.rpRelationDirection.getBooleanValue() );
        backwardButton.addChangeListener( changeListener );
        gbc.gridy++;
        panel.add( backwardButton, gbc );

        // Forward label
        gbc.gridx++;
        gbc.gridy = 0;
        gbc.weightx = 1.0;
        gbc.insets.left = 10;
        forwardLabel = new JLabel( rule.getString( "ComparisonBetweenPropertyValuesRuleSettingPanel.Forward" ) );
        forwardLabel.setIcon( ComponentViewerPlugin.getInstance().getIcon( "relationForward.gif" ) );
        panel.add( forwardLabel, gbc );

        // Backward label
        gbc.gridy++;
        backwardLabel = new JLabel( rule.getString( "ComparisonBetweenPropertyValuesRuleSettingPanel.Backward" ) );
        backwardLabel.setIcon( ComponentViewerPlugin.getInstance().getIcon( "relationBackward.gif" ) );
        panel.add( backwardLabel, gbc );

        // Group the radio buttons
        ButtonGroup group = new ButtonGroup();
        group.add( forwardButton );
        group.add( backwardButton );

        return panel;
    }

    /**
     * Invoked when one of the constraint parameters changes.
     *
     * @param e The parameter change event
     */
    @Override
    public void parameterChanged( ParameterChangedEvent e )
    {
        super.parameterChanged( e );
        ConstraintParameter parameter = e.getParameter();

        if( parameter == rule.rpComparedComponentsType )
        {
            setRelationAndDirectionPanelVisibility();
            setComparedComponentFilterComponentsVisibility();
            setComparedPropertyComponentsVisibility();
            setComparedProperty();
        }
        else if( parameter == rule.rpTargetValueOption )
        {
            setNumericFormat();
            updateTargetTypePanel();
            setFactorVisibility();
            updateOperators();
            updateQuantifiers();
        }
        else if( parameter == rule.rpNumericTargetType )
        {
            setNumericFormat();
        }
        else if( parameter == rule.rpRelationDirection )
        {
            // Backward is the negation of forward, so selecting either button gives the same value
            // to write.
            rule.rpRelationDirection.setValue( forwardButton.isSelected()
                ? Boolean.TRUE
                : Boolean.FALSE );
        }
        else if( parameter == rule.rpComparedComponentProperty )
        {
            // An incompatible pair of compared and checked properties only produces a warning
            // dialog; the selection is left as chosen.
            if( !ComparisonBetweenPropertyValuesRule.isCompatible( rule.getComparedProperty(),
                                                                   rule.getCheckedProperty() ) )
            {
                String message = rule.getString( "ComparisonBetweenPropertyValuesRule.EvaluationFailed" );
                JOptionPane.showMessageDialog( rule.getSettingsPanel(), message, "", JOptionPane.WARNING_MESSAGE );
            }
        }
        else if( parameter == rule.rpComparedComponentsQuantifier )
        {
            // Choosing COUNT can hide the compared property and also removes area, volume and
            // length from the numeric unit types.
            setComparedPropertyComponentsVisibility();
            updateNumberFormats();
        }
        else if( parameter == rule.rpCheckedComponent )
        {
            // A new checked-component filter changes which classes the property picker offers, and
            // whether SAME_WALL is a valid compared type.
            setCheckedProperty();
            updateComparedOptions();
        }
        else if( parameter == rule.rpRelatedComponentFilter )
        {
            setComparedProperty();
        }
        else if( parameter == rule.rpCheckedComponentProperty )
        {
            // The operators come from the checked property. The factor depends on whether that
            // property is numeric when the target is COMPARED_PROPERTY.
            updateOperators();
            setFactorVisibility();
        }

    }

    /**
     * Shows the card whose name matches the selected target option; see the card names added in
     * createTargetValuePanel.
     */
    private void updateTargetTypePanel()
    {
        TargetValueTypes selectedItem = getEnumValue( rule.rpTargetValueOption,
                                                      TargetValueTypes.values() );
        CardLayout c = (CardLayout)rightPanel.getLayout();
        c.show( rightPanel, selectedItem.name() );
    }

    private void setComparedComponentFilterComponentsVisibility()
    {
        ComparedComponentType selectedItem = getEnumValue( rule.rpComparedComponentsType,
                                                           ComparedComponentType.values() );
        // Only CHECKED_COMPONENT hides the filter and quantifier; every other compared type shows
        // them.
        setComponentsVisibility( comparedComponentFilterComponents,
                                 selectedItem != ComparedComponentType.CHECKED_COMPONENT );
    }

    private void setRelationAndDirectionPanelVisibility()
    {
        ComparedComponentType selectedItem = getEnumValue( rule.rpComparedComponentsType,
                                                           ComparedComponentType.values() );
        // Only RELATED_COMPONENT uses a relation and direction, so every other compared type,
        // SAME_WALL included, hides the section.
        relationAndDirectionPanel.setVisible( selectedItem == ComparedComponentType.RELATED_COMPONENT );
    }

    private void setComparedPropertyComponentsVisibility()
    {
        ComparedComponentType selectedItem = getEnumValue( rule.rpComparedComponentsType,
                                                           ComparedComponentType.values() );
        boolean isCountSelected = getEnumValue( rule.rpComparedComponentsQuantifier,
                                                QuantifierTypes.values() ) == QuantifierTypes.COUNT;
        // For example, RELATED_COMPONENT with COUNT hides the property picker because only the
        // number of components is compared, while CHECKED_COMPONENT with COUNT still shows it.
        setComponentsVisibility( comparedComponentPropertyComponents,
                                 selectedItem == ComparedComponentType.CHECKED_COMPONENT || !isCountSelected );
    }

    private void setFactorVisibility()
    {
        TargetValueTypes selectedItem = getEnumValue( rule.rpTargetValueOption,
                                                      TargetValueTypes.values() );
        // && binds tighter than ||, so this reads NUMERIC or (COMPARED_PROPERTY and a numeric
        // checked property). A BOOLEAN target hides the factor, and COMPARED_PROPERTY with a
        // string property also hides it.
        setComponentsVisibility( factorComponents,
                                 selectedItem == TargetValueTypes.NUMERIC
                                     || selectedItem == TargetValueTypes.COMPARED_PROPERTY
                                         && rule.isCheckedPropertyNumeric() );
    }

    /**
     * Starts from every ComparedComponentType name and drops SAME_WALL unless the checked classes
     * include a wall, door, window or opening. For example, a filter of only SDoor keeps
     * SAME_WALL.
     */
    private void updateComparedOptions()
    {
        Collection<Class<? extends Entity>> componentClasses = rule.rpCheckedComponent.getComponentClasses();
        Vector<String> values = getEnumValuesAsString( ComparedComponentType.values() );
        if( !componentClasses.contains( SWall.class ) && !componentClasses.contains( SDoor.class )
            && !componentClasses.contains( SWindow.class )
            && !componentClasses.contains( SOpening.class ) )
        {
            values.remove( ComparedComponentType.SAME_WALL.name() );
        }
        rule.rpComparedComponentsType.setValue( values );
    }

    /**
     * COUNT stays only for a NUMERIC target, and SUM stays only for NUMERIC or COMPARED_PROPERTY.
     * For example, COMPARED_PROPERTY loses COUNT but keeps SUM, and BOOLEAN loses both.
     */
    private void updateQuantifiers()
    {
        Vector<String> values = getEnumValuesAsString( QuantifierTypes.values() );
        TargetValueTypes targetValue = getEnumValue( rule.rpTargetValueOption,
                                                     TargetValueTypes.values() );
        if( targetValue != TargetValueTypes.NUMERIC )
        {
            values.remove( QuantifierTypes.COUNT.name() );
        }
        if( ( targetValue != TargetValueTypes.COMPARED_PROPERTY )
            && ( targetValue != TargetValueTypes.NUMERIC ) )
        {
            values.remove( QuantifierTypes.SUM.name() );
        }

        rule.rpComparedComponentsQuantifier.setValue( new Vector<>( values ) );
    }

    /**
     * A count has no unit, so the COUNT quantifier removes the area, volume and length types and
     * keeps the other NumericTypes names.
     */
    private void updateNumberFormats()
    {
        Vector<String> values = getEnumValuesAsString( NumericTypes.values() );
        QuantifierTypes selectedQuantifier = getEnumValue( rule.rpComparedComponentsQuantifier,
                                                           QuantifierTypes.values() );
        if( selectedQuantifier == QuantifierTypes.COUNT )
        {
            values.remove( NumericTypes.AREA.name() );
            values.remove( NumericTypes.VOLUME.name() );
            values.remove( NumericTypes.LENGTH.name() );
        }

        rule.rpNumericTargetType.setValue( new Vector<>( values ) );
    }

    /**
     * Returns the constants' names in declaration order, the same names that the remove calls and
     * card keys use.
     */
    private Vector<String> getEnumValuesAsString( Enum[] enumValues )
    {
        Vector<String> values = new Vector<>( enumValues.length );
        for( Enum type : enumValues )
        {
            values.add( type.name() );
        }
        return values;
    }

    /**
     * Rebuilds the operator choices from the operators of the currently checked property, mapped
     * to their display names by the rule.
     */
    private void updateOperators()
    {
        Vector<String> operators = new Vector<>( Arrays.asList( rule.getOperatorNames( rule.getCheckedProperty()
                                                                                           .getOperators() ) ) );
        rule.rpOperator.setValue( operators );
    }

    private void setComparedProperty()
    {
        ComparedComponentType comparedComponentType = getEnumValue( rule.rpComparedComponentsType,
                                                                    ComparedComponentType.values() );
        // A checked-component comparison reads the property from the checked filter; every other
        // compared type, SAME_WALL included, uses the related-component filter.
        FilterParameter filterParameter = comparedComponentType == ComparedComponentType.CHECKED_COMPONENT
            ? rule.rpCheckedComponent
            : rule.rpRelatedComponentFilter;
        setEntityClassForProperty( filterParameter, rule.rpComparedComponentProperty );
    }

    private void setCheckedProperty()
    {
        // Scopes the checked property picker to the checked filter, then rebuilds the operators,
        // since the selected property may have changed.
        setEntityClassForProperty( rule.rpCheckedComponent, rule.rpCheckedComponentProperty );

        updateOperators();
    }

    private void setEntityClassForProperty( FilterParameter filterParameter,
                                            PropertyParameter propertyParameter )
    {
        // Copies the filter's classes into a Vector so the single class can be read by index.
        // Exactly one class scopes the picker to it, for example {SWall} gives SWall; zero or
        // several, such as {SWall, SDoor}, fall back to Entity.
        Vector<Class<? extends Entity>> componentClasses = new Vector<>( filterParameter.getComponentClasses() );
        PropertyParameterSettingPanel propertyPanel = (PropertyParameterSettingPanel)propertyParameter.getSettingParameterPanel();
        propertyPanel.setEntityClass( componentClasses.size() == 1
            ? componentClasses.get( 0 )
            : Entity.class );
    }

    /**
     * Only a NUMERIC target has a visible numeric value field. Its format is taken from the
     * selected unit type, and the field is repainted so the current value shows in the new format.
     */
    private void setNumericFormat()
    {
        TargetValueTypes selectedTargetType = getEnumValue( rule.rpTargetValueOption,
                                                            TargetValueTypes.values() );
        if( selectedTargetType == TargetValueTypes.NUMERIC )
        {
            NumericTypes numericType = getEnumValue( rule.rpNumericTargetType,
                                                     NumericTypes.values() );
            Format format = numericType.getUnitType();
            RealParameterSettingPanel panel = (RealParameterSettingPanel)rule.rpNumericTargetValue.getSettingParameterPanel();
            panel.setFormat( format );
            panel.getValueComponent().repaint();
        }
    }

    /**
     * Enables or disables every parameter panel of the rule. The radio buttons, icon labels and
     * relation combo box are set separately because they are built here rather than taken from a
     * parameter panel.
     */
    @Override
    public void setEditable( boolean editable )
    {
        ConstraintParameter[] parameters = rule.getParameters();
        for( ConstraintParameter parameter : parameters )
        {
            parameter.getSettingParameterPanel().setEnabled( editable );
        }
        forwardButton.setEnabled( editable );
        backwardButton.setEnabled( editable );
        forwardLabel.setEnabled( editable );
        backwardLabel.setEnabled( editable );
        relationTypeComboBox.setEnabled( editable );
    }
}
