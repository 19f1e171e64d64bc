/*
 * Builds the Swing settings panel for an escape-route constraint by stacking six titled sections
 * in one column, each built lazily by a getter that places the constraint's parameter name and
 * value components on a GridBagLayout grid. For table parameters, the getters install
 * TableParameterSettingPanel subclasses with their own addRow defaults, cell editors and
 * renderers. The panel listens to every control parameter's setting panel, forwards each change
 * and re-runs applyEditableRules, which enables the stair vertical multiplier only for the
 * "Manhattan" stair method while the panel is editable. Nested renderers map stored key strings to
 * localized labels from rule.getString, and a list model reloads fire-zone names from the target
 * model.
 */
package com.renlerex.constraints.construction;

import com.renlerex.sae.greenox.ConstraintParameter;
import com.renlerex.sae.greenox.ConstraintParameterSettingPanel;
import com.renlerex.sae.greenox.DefaultConstraintSettingsPanel;
import com.renlerex.sae.greenox.RealParameter;
import com.renlerex.sae.greenox.TableParameter;
import com.renlerex.sae.greenox.TableParameterSettingPanel;
import com.renlerex.sae.renlerex.construction.SFireCompartment;
import com.renlerex.sae.ui.ComboBoxPanelCellEditor;
import com.renlerex.sae.ui.ParameterChangedEvent;
import com.renlerex.sae.ui.ParameterChangedListener;
import com.renlerex.saf.plugins.classificationplugin.Classification;
import com.renlerex.saf.plugins.routeplugin.RoutePlugin;

import java.awt.Component;
import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.TreeSet;
import java.util.Vector;

import javax.swing.AbstractListModel;
import javax.swing.DefaultCellEditor;
import javax.swing.DefaultListCellRenderer;
import javax.swing.Icon;
import javax.swing.JComboBox;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.JTable;
import javax.swing.border.TitledBorder;
import javax.swing.table.DefaultTableCellRenderer;

/**
 * Keeps no copies of values: every widget it shows comes from the parameter objects of the
 * constraint it is given, and it reacts to their change events through the
 * ParameterChangedListener interface.
 */
final class EscapeRouteConstraintSettingsPanel
    extends DefaultConstraintSettingsPanel
    implements ParameterChangedListener
{
    private static final long serialVersionUID = 1L;

    /**
     * Default cell values for new table rows; only the static row factories further down read
     * these constants.
     */
    private static final Double DEFAULT_AREA_PER_OCCUPANT = new Double(10.0);
    private static final Integer DEFAULT_ROUTE_COUNT = new Integer(1);
    private static final Double DEFAULT_TRAVEL_DISTANCE = new Double(30000.0);
    private static final Double DEFAULT_WIDTH = new Double(1200.0);
    private static final Double DEFAULT_MIN_WIDTH = new Double(900.0);
    private static final Integer DEFAULT_WIDTH_OCCUPANT_COUNT = new Integer(120);


    /**
     * Source of every parameter component placed here, and of the localized strings and icons the
     * renderers use.
     */
    private final EscapeRouteConstraint rule;

    /**
     * Last value given to setEditable; applyEditableRules combines it with the stair method, so a
     * later stair method change cannot re-enable the multiplier while the whole panel is
     * read-only.
     */
    private boolean panelEditable = true;

    /**
     * Created once by their getters and then reused, so repeated getter calls return the same
     * panel that was registered on the parameter.
     */
    private TableParameterSettingPanel spaceUsagePanel = null;
    private TableParameterSettingPanel passagewayWidthPanel = null;
    private TableParameterSettingPanel verticalAccessStairNamesPanel = null;
    private TableParameterSettingPanel exitClassificationNamesPanel = null;

    /**
     * Section containers, each built on the first call of its getter; the constructor calls each
     * getter once.
     */
    private JPanel generalPanel = null;
    private JPanel routePanel = null;
    private JPanel exitPanel = null;
    private JPanel verticalAccessPanel = null;
    private JPanel passageWayPanel = null;
    private JPanel fireZonePanel = null;


    EscapeRouteConstraintSettingsPanel( final EscapeRouteConstraint rule )
    {
        super( rule, true );

        this.rule = rule;

        // gridY rises by one per add, so the sections stack in call order: general, route, exit,
        // fire zone, vertical access, passageway. Only the general section has weighty 1.0 and so
        // takes spare vertical space; the first three take spare width.
        int gridY = 0;
        add( getGeneralPanel(),
            new GridBagConstraints( 0, gridY++, 1, 1, 1.0, 1.0, GridBagConstraints.NORTHWEST,
                GridBagConstraints.BOTH, new Insets( 5, 5, 0, 5 ), 0, 0 ) );

        add( getRoutePanel(),
            new GridBagConstraints( 0, gridY++, 1, 1, 1.0, 0.0, GridBagConstraints.NORTHWEST,
                GridBagConstraints.BOTH, new Insets( 5, 5, 0, 5 ), 0, 0 ) );

        add( getExitPanel(),
            new GridBagConstraints( 0, gridY++, 1, 1, 1.0, 0.0, GridBagConstraints.NORTHWEST,
                GridBagConstraints.BOTH, new Insets( 5, 5, 0, 5 ), 0, 0 ) );

        // The last three sections have zero weights and a bottom inset of 5, unlike the first
        // three, which have no bottom inset.
        add( getFireZonePanel(),
            new GridBagConstraints( 0, gridY++, 1, 1, 0.0, 0.0, GridBagConstraints.NORTHWEST,
                GridBagConstraints.BOTH, new Insets( 5, 5, 5, 5 ), 0, 0 ) );

        add( getVerticalAccesPanel(),
            new GridBagConstraints( 0, gridY++, 1, 1, 0.0, 0.0, GridBagConstraints.NORTHWEST,
                GridBagConstraints.BOTH, new Insets( 5, 5, 5, 5 ), 0, 0 ) );

        add( getPassageWayPanel(),
            new GridBagConstraints( 0, gridY++, 1, 1, 0.0, 0.0, GridBagConstraints.NORTHWEST,
                GridBagConstraints.BOTH, new Insets( 5, 5, 5, 5 ), 0, 0 ) );

        // Both renderers draw icons only, because they pass null as the label text to their
        // superclass.
        rule.cpRouteGenerator.setRenderer( new RouteGeneratorComboBoxRenderer() );
        rule.rpStairLengthMethod.setRenderer( new StairMethodComboBoxRenderer() );

        // Registration comes after the section getters, which install the custom table panels with
        // setSettingParameterPanel, so the listener is added to the panels that
        // getSettingParameterPanel returns after that step.
        ConstraintParameter[] params = rule.getControlParameters();
        for ( ConstraintParameter param : params )
        {
            param.getSettingParameterPanel().addConstraintParameterChangedListener(this);
        }

        // Sets the initial enabled state of the vertical multiplier from the stair method already
        // held by the rule.
        applyEditableRules();
    }


    @Override
    public void cancelParameterValues()
    {
        // Each parameter's own setting panel performs the cancel; this loop covers the same
        // parameter array the constructor registered listeners on.
        ConstraintParameter[] parameters = rule.getControlParameters();
        for ( int i = 0; i < parameters.length; i++ ) {
            parameters[i].getSettingParameterPanel().cancel();
        }
    }

    @Override
    public void setEditable(boolean editable)
    {
        // Stored before the loop so that applyEditableRules, run after it, sees the new value. The
        // loop turns every parameter panel on or off, the vertical multiplier included;
        // applyEditableRules then turns that one off again if the stair method is not Manhattan.
        panelEditable = editable;
        ConstraintParameter[] controlParameters = rule.getControlParameters();
        for (int i = 0; i < controlParameters.length; i++) {
            controlParameters[i].getSettingParameterPanel().setEnabled(editable);
        }

        applyEditableRules();
    }

    /**
     * The vertical route multiplier is only editable with the Manhattan stair length method.
     */
    private void applyEditableRules()
    {
        // A selected item other than the literal "Manhattan", including a null selection, gives
        // false, because the comparison is called on the literal.
        boolean manhattanStairs = "Manhattan".equals(
            rule.rpStairLengthMethod.getEnumValue().getSelectedItem() );

        ConstraintParameterSettingPanel<RealParameter> panel =
                rule.rpStairVerticalRouteMultiplier.getSettingParameterPanel();
        // Example: with the panel editable and "Manhattan" selected, enabled is true; after
        // setEditable(false) it is false whatever method is chosen.
        boolean enabled = manhattanStairs && panelEditable;
        // setEnabled is called only when the state actually differs from the current one.
        if (panel.isEnabled() != enabled)
        {
            panel.setEnabled( enabled );
        }
    }

    /**
     * Creates or gets the general panel for this constraint's settings.
     */
    private JPanel getGeneralPanel()
    {
        if( generalPanel == null )
        {
            // Two-column grid: a selector row, then a table spanning both columns below it.
            generalPanel = new JPanel( new GridBagLayout() );
            generalPanel.setBorder(
                new TitledBorder( rule.getString( "generalPanel.TITLE" ) ) );

            // Column 0 holds labels with no weight, and column 1 takes all spare width because its
            // weightx is 1. GridBagLayout copies constraints on add, so changing left later only
            // affects components added after the change.
            GridBagConstraints left = new GridBagConstraints( 0, 0, 1, 1, 0, 0,
                GridBagConstraints.NORTHWEST, GridBagConstraints.HORIZONTAL, new Insets( 10, 10, 0, 0 ), 0, 0 );

            GridBagConstraints right = new GridBagConstraints( 1, 0, 1, 1, 1, 0,
                GridBagConstraints.NORTHWEST, GridBagConstraints.BOTH, new Insets( 10, 10, 0, 10 ), 0, 0 );

            generalPanel.add( rule.rpSpaceClassification.getSettingParameterPanel()
                .getNameComponent(), left );

            generalPanel.add( rule.rpSpaceClassification.getSettingParameterPanel()
                .getValueComponent(), right );

            // Second row: the space usage table spans both columns, fills in both directions and
            // takes the spare height through weighty 1.
            left.gridy++;
            left.weighty = 1;
            left.insets = new Insets( 10, 10, 10, 10 );
            left.gridwidth = 2;
            left.fill = GridBagConstraints.BOTH;

            // The custom table panel is installed before its value component is requested, so the
            // table shown is the one carrying the default-row, editor and renderer setup from
            // getSpaceUsagePanel.
            rule.cpSpaceUsageTable.setSettingParameterPanel( getSpaceUsagePanel() );
            generalPanel.add( rule.cpSpaceUsageTable.getSettingParameterPanel()
                .getValueComponent(), left );
        }
        return generalPanel;
    }

    /**
     * Creates or gets the routes panel for this constraint's settings.
     */
    private JPanel getRoutePanel()
    {
        if( routePanel == null )
        {
            routePanel = new JPanel( new GridBagLayout() );
            routePanel.setBorder(
                new TitledBorder( rule.getString( "routePanel.TITLE" ) ) );

            // A four-column grid with two name/value pairs per row. Row 0 holds the route
            // generator and the stair method, row 1 the shared and the stair vertical multipliers,
            // and row 2 the door-opening check.
            GridBagConstraints left = new GridBagConstraints( 0, 0, 1, 1, 0, 0,
                GridBagConstraints.NORTHWEST, GridBagConstraints.HORIZONTAL, new Insets( 10, 10, 0, 0 ), 0, 0 );

            GridBagConstraints right = new GridBagConstraints( 1, 0, 1, 1, 1, 0,
                GridBagConstraints.NORTHWEST, GridBagConstraints.HORIZONTAL, new Insets( 10, 10, 0, 10 ), 0, 0 );

            routePanel.add(
                rule.cpRouteGenerator.getSettingParameterPanel().getNameComponent(),
                left );
            routePanel.add( rule.cpRouteGenerator.getSettingParameterPanel().getValueComponent(),
                right );

            // Both constraint objects move to columns 2 and 3, so the second pair shares the
            // current row.
            left.gridx = 2;
            right.gridx = 3;
            routePanel.add(
                rule.rpStairLengthMethod.getSettingParameterPanel().getNameComponent(),
                    left );
            routePanel.add( rule.rpStairLengthMethod.getSettingParameterPanel().getValueComponent(),
                right );

            // Back to columns 0 and 1, one row further down.
            left.gridx = 0;
            right.gridx = 1;
            ++left.gridy;
            ++right.gridy;

            routePanel.add(
                rule.rpSharedRouteMultiplier.getSettingParameterPanel().getNameComponent(), left );
            routePanel.add(
                rule.rpSharedRouteMultiplier.getSettingParameterPanel().getValueComponent(), right );

            left.gridx = 2;
            right.gridx = 3;
            routePanel.add(
                rule.rpStairVerticalRouteMultiplier.getSettingParameterPanel().getNameComponent(),
                left );
            routePanel.add(
                rule.rpStairVerticalRouteMultiplier.getSettingParameterPanel().getValueComponent(),
                right );

            left.gridx = 0;
            right.gridx = 1;
            ++left.gridy;
            ++right.gridy;
            // Only the last row gets a bottom inset of 10, which gives the section its bottom
            // padding.
            left.insets = new Insets( 10, 10, 10, 0 );
            right.insets = new Insets( 10, 10, 10, 10 );

            routePanel.add(
                rule.rpCheckDoorOpeningDirections.getSettingParameterPanel().getNameComponent(),
                left );
            routePanel.add(
                rule.rpCheckDoorOpeningDirections.getSettingParameterPanel().getValueComponent(),
                right );
        }
        return routePanel;
    }

    /**
     * Creates or gets the escape route exit panel for this constraint's settings.
     */
    private JPanel getExitPanel()
    {
        if( exitPanel == null )
        {
            exitPanel = new JPanel( new GridBagLayout() );
            exitPanel.setBorder( new TitledBorder( rule.getString("exitPanel.TITLE") ) );

            // Same layout as the general section: a classification selector, then a names table
            // across both columns.
            GridBagConstraints left = new GridBagConstraints( 0, 0, 1, 1, 0, 0,
                GridBagConstraints.NORTHWEST, GridBagConstraints.HORIZONTAL,
                new Insets( 10, 10, 0, 0 ), 0, 0 );

            GridBagConstraints right = new GridBagConstraints( 1, 0, 1, 1, 1, 0,
                GridBagConstraints.NORTHWEST, GridBagConstraints.BOTH,
                new Insets( 10, 10, 0, 10 ), 0, 0 );

            exitPanel.add( rule.rpExitClassification.getSettingParameterPanel()
                .getNameComponent(), left );

            exitPanel.add( rule.rpExitClassification.getSettingParameterPanel()
                .getValueComponent(), right );

            // The exit names table sits on row 1, spans both columns and takes the spare height.
            left.gridy++;
            left.weighty = 1;
            left.insets = new Insets( 10, 10, 10, 10 );
            left.gridwidth = 2;
            left.fill = GridBagConstraints.BOTH;

            // Installs the custom table panel before asking for its value component, as in
            // getGeneralPanel.
            rule.rpExitClassificationNames.setSettingParameterPanel(
                getExitClassificationNamesPanel() );

            exitPanel.add( rule.rpExitClassificationNames.getSettingParameterPanel()
                .getValueComponent(), left );
        }

        return exitPanel;
    }

    private JPanel getFireZonePanel()
    {
        if (fireZonePanel == null)
        {
            fireZonePanel = new JPanel(new GridBagLayout());
            fireZonePanel.setBorder(
                new TitledBorder(rule.getString( "fireZones.TITLE") ) );

            // A single cell with weights of 1, but with horizontal fill only, so the table widens
            // while keeping its preferred height.
            GridBagConstraints left = new GridBagConstraints(0, 0, 1, 1, 1, 1,
                GridBagConstraints.NORTHWEST, GridBagConstraints.HORIZONTAL,
                new Insets( 5, 10, 10, 10 ), 0, 0 );
            fireZonePanel.add( rule.rpFireZones.getSettingParameterPanel().getValueComponent(),
                left );

            // String cells show a row-number prefix and are edited through
            // ComboBoxPanelCellEditor. The same FireZoneListModel is passed as both arguments,
            // since it is both a list model and an ActionListener.
            final JTable table = rule.rpFireZones.getTable();
            table.setDefaultRenderer( String.class, new FireZoneRenderer() );

            final FireZoneListModel listModel = new FireZoneListModel();
            table.setDefaultEditor(String.class,
                new ComboBoxPanelCellEditor(listModel, listModel, true));

            // With the header removed, the table has no column titles and shows only its rows.
            table.setTableHeader(null);
        }
        return fireZonePanel;
    }

    /**
     * Creates or gets the escape route vertical access panel for this constraint's settings.
     */
    private JPanel getVerticalAccesPanel()
    {
        if( verticalAccessPanel == null )
        {
            verticalAccessPanel = new JPanel( new GridBagLayout() );
            verticalAccessPanel.setBorder(
                new TitledBorder( rule.getString( "verticalAccessPanel.TITLE" ) ) );

            // Same pattern as the exit section: a classification selector, then the stair names
            // table below it.
            GridBagConstraints left = new GridBagConstraints( 0, 0, 1, 1, 0, 0,
                GridBagConstraints.NORTHWEST, GridBagConstraints.HORIZONTAL, new Insets( 10, 10, 0, 0 ),
                0, 0 );

            GridBagConstraints right = new GridBagConstraints( 1, 0, 1, 1, 1, 0, GridBagConstraints.NORTHWEST,
                GridBagConstraints.BOTH, new Insets( 10, 10, 0, 10 ), 0, 0 );

            verticalAccessPanel.add(
                rule.rpVerticalAccessClassification.getSettingParameterPanel().getNameComponent(),
                left );
            verticalAccessPanel.add( rule.rpVerticalAccessClassification.
                getSettingParameterPanel().getValueComponent(), right );

            // The stair names table spans both columns on row 1 with both weights at 1. Unlike the
            // general and exit sections, left.fill is not changed, so it keeps HORIZONTAL fill.
            left.gridy++;
            right.gridy++;
            left.weighty = 1;
            left.weightx = 1;
            left.insets = new Insets( 10, 10, 10, 10 );
            left.gridwidth = 2;

            // The custom panel, whose addRow picks a default from the chosen classification, must
            // be installed before its value component is added.
            rule.rpVerticalAccessStairNames.setSettingParameterPanel(
                getVerticalAccessStairNamesPanel() );

            verticalAccessPanel.add( rule.rpVerticalAccessStairNames.getSettingParameterPanel()
                .getValueComponent(), left );
        }

        return verticalAccessPanel;
    }

    /**
     * Creates or gets the escape route passageway width panel for this constraint's settings.
     */
    private JPanel getPassageWayPanel()
    {
        if( passageWayPanel == null )
        {
            passageWayPanel = new JPanel( new GridBagLayout() );
            passageWayPanel.setBorder(
                new TitledBorder( rule.getString( "passageWayPanel.TITLE" ) ) );

            // Minimum height on row 0, then the minimum width table across both columns on row 1.
            GridBagConstraints left = new GridBagConstraints( 0, 0, 1, 1, 0, 0,
                GridBagConstraints.NORTHWEST, GridBagConstraints.HORIZONTAL, new Insets( 10, 10, 0, 0 ),
                0, 0 );

            GridBagConstraints right = new GridBagConstraints( 1, 0, 1, 1, 1, 0,
                GridBagConstraints.NORTHWEST, GridBagConstraints.HORIZONTAL, new Insets( 10, 10, 0, 10 ),
                0, 0 );

            passageWayPanel.add(
                rule.cpMinPassagewayHeight.getSettingParameterPanel().getNameComponent(),
                left );
            passageWayPanel.add( rule.cpMinPassagewayHeight.getSettingParameterPanel()
                .getValueComponent(), right );

            // As in the vertical access section, the table row keeps HORIZONTAL fill and gets both
            // weights set to 1.
            left.gridy++;
            right.gridy++;
            left.weighty = 1;
            left.weightx = 1;
            left.insets = new Insets( 10, 10, 10, 10 );
            left.gridwidth = 2;

            rule.cpMinPassagewayWidthTable.setSettingParameterPanel( getPassagewayWidthPanel() );

            passageWayPanel.add( rule.cpMinPassagewayWidthTable.getSettingParameterPanel()
                .getValueComponent(), left );
        }
        return passageWayPanel;
    }

    /**
     * Always returns true; the method does nothing else.
     */
    @Override
    public boolean setConstraintValues() { return true; }

    /**
     * Each call builds a new Vector, so rows never share a list. Columns: the literal "*", travel
     * distance 30000.0, area per occupant 10.0, route count 1, and route start "DOOR", which
     * RouteStartPointRenderer shows as the routeStartDoorName label.
     */
    static Vector<Object> getDefaultSpaceUsageTableRow()
    {
        final Vector<Object> row = new Vector<Object>( 5 );
        row.add( 0, "*" );
        row.add( 1, DEFAULT_TRAVEL_DISTANCE );
        row.add( 2, DEFAULT_AREA_PER_OCCUPANT );
        row.add( 3, DEFAULT_ROUTE_COUNT );
        row.add( 4, "DOOR" );
        return row;
    }

    /**
     * Column 0 is the occupant count of 120, columns 1 and 2 the width of 1200.0, and columns 3
     * and 4 the minimum width of 900.0. The same immutable Double and Integer instances are shared
     * by all rows.
     */
    static Vector<Object> getDefaultMinPassagewayWidthTableRow()
    {
        final Vector<Object> row = new Vector<Object>( 5 );
        row.add( 0, DEFAULT_WIDTH_OCCUPANT_COUNT );
        row.add( 1, DEFAULT_WIDTH );
        row.add( 2, DEFAULT_WIDTH );
        row.add( 3, DEFAULT_MIN_WIDTH );
        row.add( 4, DEFAULT_MIN_WIDTH );
        return row;
    }

    /**
     * A two-element row of "*" and "Exit Door"; the Vector grows past its initial capacity of 1 on
     * the second add. "Exit Door" matches neither special exit type, so the exit type renderer
     * shows it with the ExitType.Exit label.
     */
    static Vector<Object> getDefaultExitTableRow()
    {
        final Vector<Object> row = new Vector<Object>( 1 );
        row.add( "*" );
        row.add( "Exit Door" );
        return row;
    }

    ///////////////////////////////////////////////////////////////////////////
    // Components for table parameter panels
    //

    private TableParameterSettingPanel getSpaceUsagePanel()
    {
        if( spaceUsagePanel == null )
        {
            // The anonymous subclass overrides addRow so that new rows start from
            // getDefaultSpaceUsageTableRow rather than from whatever the superclass would supply.
            spaceUsagePanel =
                new TableParameterSettingPanel( rule.cpSpaceUsageTable )
                {
                    @Override
                    public void addRow()
                    {
                        super.addRow( getDefaultSpaceUsageTableRow() );
                    }
                };

            rule.cpSpaceUsageTable.setSettingParameterPanel( spaceUsagePanel );

            // Editors and renderers are chosen by column class: Classification columns get the
            // space classification editor, and String columns get the route start combo box editor
            // and label renderer.
            final JTable table = spaceUsagePanel.getTable();
            table.setDefaultEditor(
                Classification.class,
                rule.rpSpaceClassification.getClassificationTableCellEditor() );

            table.setDefaultEditor( String.class, new RouteStartPointEditor() );
            table.setDefaultRenderer( String.class, new RouteStartPointRenderer() );

            // Created enabled; a later setEditable call may disable it along with the other
            // parameter panels.
            rule.cpSpaceUsageTable.getSettingParameterPanel().setEnabled( true );
        }

        return spaceUsagePanel;
    }

    private TableParameterSettingPanel getExitClassificationNamesPanel()
    {
        if( exitClassificationNamesPanel == null )
        {
            // New rows come from getDefaultExitTableRow.
            exitClassificationNamesPanel =
                new TableParameterSettingPanel( rule.rpExitClassificationNames )
                {
                    @Override
                    public void addRow()
                    {
                        super.addRow( getDefaultExitTableRow() );
                    }
                };

            rule.rpExitClassificationNames.setSettingParameterPanel(
                exitClassificationNamesPanel );

            final JTable table = exitClassificationNamesPanel.getTable();
            // Classification columns are edited with the exit classification's table cell editor.
            table.setDefaultEditor(
                Classification.class,
                rule.rpExitClassification.getClassificationTableCellEditor() );

            table.setDefaultEditor( String.class, new RouteStartPointEditor() );

            // String cells are edited through the exit type combo box and displayed with localized
            // exit type labels.
            table.setDefaultEditor( String.class, new ExitTypeEditor() );
            table.setDefaultRenderer( String.class, new ExitTypeRenderer() );

            rule.rpExitClassificationNames.getSettingParameterPanel().setEnabled( true );
        }

        return exitClassificationNamesPanel;
    }

    private TableParameterSettingPanel getVerticalAccessStairNamesPanel()
    {
        if( verticalAccessStairNamesPanel == null )
        {
            verticalAccessStairNamesPanel =
                new TableParameterSettingPanel( rule.rpVerticalAccessStairNames )
            {
                @Override
                public void addRow()
                {
                    // New rows default to the first known classification, or the wildcard
                    String value = "*";
                    // Example: if the classification lists {"A", "B"}, the new row holds "A"; with
                    // a null classification or an empty list, it keeps "*".
                    final Classification classification =
                        rule.rpVerticalAccessClassification.getClassification();
                    if (classification != null)
                    {
                        final String[] all = classification.getAllClassifications();
                        if (all.length > 0)
                        {
                            value = all[0];
                        }
                    }
                    // Builds a single-element row holding the chosen value, then hands it to the
                    // superclass.
                    final Vector<Object> newRow = new Vector<Object>(1);
                    newRow.add(value);
                    super.addRow(newRow);
                }
            };

            rule.rpVerticalAccessStairNames.setSettingParameterPanel(
                verticalAccessStairNamesPanel );

            JTable table = verticalAccessStairNamesPanel.getTable();
            // Stair name cells of class Classification are edited with the vertical access
            // classification's editor.
            table.setDefaultEditor(
                Classification.class,
                rule.rpVerticalAccessClassification.getClassificationTableCellEditor() );

            // With the header removed, the list shows only its rows.
            table.setTableHeader( null );

            rule.rpVerticalAccessStairNames.getSettingParameterPanel().setEnabled( true );
        }

        return verticalAccessStairNamesPanel;
    }

    private TableParameterSettingPanel getPassagewayWidthPanel()
    {
        if( passagewayWidthPanel == null )
        {
            passagewayWidthPanel =
                new TableParameterSettingPanel( rule.cpMinPassagewayWidthTable )
            {
                @Override
                public void addRow()
                {
                    // Unlike the other table panels, this appends directly to the parameter's
                    // table model and then calls notifyParameterChange itself, so listeners hear
                    // about the added row.
                    final Vector<Object> addedRow = getDefaultMinPassagewayWidthTableRow();
                    ((TableParameter)parameter).getTableModel().addRow( addedRow );
                    notifyParameterChange();
                }
            };

            // No custom editors or renderers are set on this table, so its cells use the JTable
            // defaults.
            rule.cpMinPassagewayWidthTable.setSettingParameterPanel( passagewayWidthPanel );

            rule.cpMinPassagewayWidthTable.getSettingParameterPanel().setEnabled( true );
        }

        return passagewayWidthPanel;
    }

    @Override
    public void parameterChanged( ParameterChangedEvent e )
    {
        // Forwards the event to this panel's own listeners first, then re-checks the multiplier,
        // so switching the stair method to or from Manhattan changes its enabled state at once.
        notifyParameterChange();
        applyEditableRules();
    }


    /**
     * Static, because its icons come from the RoutePlugin singleton rather than from the rule;
     * they load once when the class is initialized.
     */
    private static final class RouteGeneratorComboBoxRenderer extends DefaultListCellRenderer
    {
        private static final long serialVersionUID = 1L;

        private static final Icon DEFAULT_ICON =
            RoutePlugin.getInstance().getIcon( "defaultRouteGenerator.gif" );

        private static final Icon METRIC_ICON =
            RoutePlugin.getInstance().getIcon( "metricRouteGenerator.gif" );

        private RouteGeneratorComboBoxRenderer()
        {
            // Sized from the default icon, so every entry in the combo list has the same preferred
            // size.
            setPreferredSize( new Dimension( DEFAULT_ICON.getIconWidth(),
                DEFAULT_ICON.getIconHeight() ) );
        }

        @Override
        public Component getListCellRendererComponent( JList list, Object value, int index,
            boolean isSelected, boolean cellHasFocus )
        {
            // A null value is passed, so the label has no text and only the icon identifies the
            // entry. DefaultListCellRenderer returns itself, which is why the setIcon calls below
            // change the returned component.
            final Component comp = super.getListCellRendererComponent( list, null,
                index, isSelected, cellHasFocus );

            // "Metric" gets the metric icon; any other value, null included, gets the default
            // icon.
            if( "Metric".equals( value ) )
            {
                setIcon( METRIC_ICON );
            }
            else
            {
                setIcon( DEFAULT_ICON );
            }

            return comp;
        }
    }

    /**
     * Not static, because its icons come from rule.getIcon; they are loaded again for each
     * renderer instance.
     */
    private final class StairMethodComboBoxRenderer extends DefaultListCellRenderer
    {
        private static final long serialVersionUID = 1L;

        private final Icon MANHATTAN_ICON = rule.getIcon( "stairDimension1.gif" );
        private final Icon DEFAULT_ICON = rule.getIcon( "stairDimension2.gif" );

        private StairMethodComboBoxRenderer()
        {
            // Preferred size comes from the default icon, so both entries take the same space.
            setPreferredSize( new Dimension(
                DEFAULT_ICON.getIconWidth(),
                DEFAULT_ICON.getIconHeight() ) );
        }

        @Override
        public Component getListCellRendererComponent( JList list, Object value, int index,
            boolean isSelected, boolean cellHasFocus )
        {
            final Component comp = super.getListCellRendererComponent( list, null,
                index, isSelected, cellHasFocus );

            // "Manhattan", the same literal applyEditableRules checks, gets its own icon; any
            // other value gets the default icon.
            if( "Manhattan".equals( value ) )
            {
                setIcon( MANHATTAN_ICON );
            }
            else
            {
                setIcon( DEFAULT_ICON );
            }

            return comp;
        }
    }

    private class RouteStartPointRenderer extends DefaultTableCellRenderer
    {
        private static final long serialVersionUID = 1L;

        @Override
        public Component getTableCellRendererComponent(
            JTable table, Object value, boolean isSelected, boolean hasFocus, int row, int column )
        {
            // Any value other than "CORNER", null included, is shown with the routeStartDoorName
            // label. Only the displayed text changes; the cell value stays unchanged.
            if( "CORNER".equals( value ) )
            {
                value = rule.getString( "routeStartCornerName" );
            }
            else
            {
                value = rule.getString( "routeStartDoorName" );
            }

            return super.getTableCellRendererComponent(
                table, value, isSelected, hasFocus, row, column );
        }
    }

    private class RouteStartPointEditor extends DefaultCellEditor
    {
        private static final long serialVersionUID = 1L;

        private RouteStartPointEditor()
        {
            // The combo box offers the raw EscapeRouteConstraint.ALL_ROUTE_STARTS items, so the
            // editor commits raw items and the renderer below only changes how they appear.
            super( new JComboBox(EscapeRouteConstraint.ALL_ROUTE_STARTS) );

            ( (JComboBox)getComponent() ).setRenderer( new DefaultListCellRenderer()
            {
                private static final long serialVersionUID = 1L;

                @Override
                public Component getListCellRendererComponent(
                    JList list, Object value, int index, boolean isSelected,
                    boolean cellHasFocus )
                {
                    // Same mapping as RouteStartPointRenderer, so the drop-down list and the table
                    // cell show the same label.
                    if( "CORNER".equals( value ) )
                    {
                        value = rule.getString( "routeStartCornerName" );
                    }
                    else
                    {
                        value = rule.getString( "routeStartDoorName" );
                    }

                    return super.getListCellRendererComponent( list, value, index, isSelected,
                        cellHasFocus );
                }
            } );
        }
    }


    private final class ExitTypeEditor extends DefaultCellEditor
    {
        private static final long serialVersionUID = 1L;

        private ExitTypeEditor()
        {
            // Items come from EscapeRouteConstraint.EXIT_TYPES; the value committed is the raw
            // item, not the localized text.
            super( new JComboBox( EscapeRouteConstraint.EXIT_TYPES ) );

            ( (JComboBox)getComponent() ).setRenderer( new DefaultListCellRenderer()
            {
                private static final long serialVersionUID = 1L;

                @Override
                public Component getListCellRendererComponent(
                    JList list, Object value, int index, boolean isSelected, boolean cellHasFocus )
                {
                    // Three-way mapping: "Not Used for Escape" and "Secondary Exit" get their own
                    // labels, and anything else, such as the default "Exit Door", gets the
                    // ExitType.Exit label.
                    if( "Not Used for Escape".equals( value ) )
                    {
                        value = rule.getString( "ExitType.Not_Exit" );
                    }
                    else if ("Secondary Exit".equals(value))
                    {
                        value = rule.getString("ExitType.Secondary_Exit");
                    }
                    else
                    {
                        value = rule.getString( "ExitType.Exit" );
                    }

                    return super.getListCellRendererComponent( list, value, index,
                        isSelected, cellHasFocus );
                }
            } );
        }
    }

    private final class ExitTypeRenderer extends DefaultTableCellRenderer
    {
        private static final long serialVersionUID = 1L;


        @Override
        public Component getTableCellRendererComponent(
            JTable table, Object value, boolean isSelected, boolean hasFocus, int row, int column )
        {
            // Mirrors the ExitTypeEditor list mapping, so a cell shows the same label as the
            // drop-down entry it was picked from.
            if( "Not Used for Escape".equals( value ) )
            {
                value = rule.getString( "ExitType.Not_Exit" );
            }
            else if ("Secondary Exit".equals(value))
            {
                value = rule.getString("ExitType.Secondary_Exit");
            }
            else
            {
                value = rule.getString( "ExitType.Exit" );
            }

            return super.getTableCellRendererComponent(
                table, value, isSelected, hasFocus, row, column );
        }
    }

    private class FireZoneRenderer extends DefaultTableCellRenderer
    {
        private static final long serialVersionUID = 1L;

        @Override
        public Component getTableCellRendererComponent(
            JTable table,
            Object value, boolean isSelected, boolean hasFocus,
            int row, int column )
        {
            // Example: a String "X" in row 0 is shown as "1. X". Non-String values pass through
            // unchanged.
            if( value instanceof String )
            {
                final String usage = (String)value;
                value = ( row + 1 + ". " ) + usage;
            }
            return super.getTableCellRendererComponent(
                table, value, isSelected, hasFocus, row, column );
        }
    }

    /**
     * Collects the distinct, non-blank usage classes of all fire compartments in the target model, sorted.
     */
    private String[] getAllFireZonesFromModel()
    {
        // The TreeSet sorts the names and drops duplicates. Example: use classes "B", "A", "B" and
        // " " give ["A", "B"].
        final TreeSet<String> usages = new TreeSet<String>();
        // findAll's result is cast to SFireCompartment[]; each compartment's useClass string value
        // is taken as a zone name.
        for( SFireCompartment fc : (SFireCompartment[])rule.getTargetModel()
            .findAll( SFireCompartment.class ) )
        {
            final String usage = fc.useClass.getStringValue();
            // Null and whitespace-only use classes are skipped, but kept names are stored
            // untrimmed.
            if( usage != null && usage.trim().length() > 0 )
            {
                usages.add( usage );
            }
        }

        return usages.toArray( new String[usages.size()] );
    }


    /**
     * Starts empty and changes only in actionPerformed, which reloads the zone names from the
     * target model and fires a removal event for the old range and then an addition event for the
     * new range.
     */
    private final class FireZoneListModel extends AbstractListModel implements ActionListener
    {
        private static final long serialVersionUID = 1L;

        /**
         * The current snapshot that getSize and getElementAt read; it is replaced as a whole,
         * never changed in place.
         */
        private String[] currect = new String[0];

        private FireZoneListModel()
        {
        }

        /**
         * Each call queries the target model again instead of reusing the snapshot.
         */
        private String[] getValues()
        {
            return getAllFireZonesFromModel();
        }

        @Override
        public int getSize()
        {
            return currect.length;
        }

        @Override
        public Object getElementAt( int index )
        {
            return currect[index];
        }

        @Override
        public void actionPerformed( ActionEvent e )
        {
            // Each event is skipped when its array is empty, since the range 0 to length - 1 would
            // be empty. Example: with 3 old names and 2 new ones, the model fires removed 0..2,
            // then added 0..1.
            if( currect.length > 0 )
            {
                fireIntervalRemoved( this, 0, currect.length - 1 );
            }
            // The snapshot is swapped between the two events, so listeners see the old size at
            // removal and the new size at addition.
            currect = getValues();
            if( currect.length > 0 )
            {
                fireIntervalAdded( this, 0, currect.length - 1 );
            }
        }
    }
}
