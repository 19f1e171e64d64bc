/*
 * Builds the Swing settings panel for an interference rule. It has a top row of two component-type
 * filters, a box of interference-type checkboxes with a nested tolerance section, and a box of
 * ignore options with an HTML note. Subpanels are built once and cached in fields. Every control
 * parameter's setting panel reports changes back to parameterChanged, which recomputes which
 * tolerance controls are enabled and whether the note is visible. A button opens a dialog that
 * edits a scratch copy of the rule's special cases and writes them back only on OK.
 * holdUpdateActions mutes actionPerformed while setValues refreshes the enablement.
 */
package com.renlerex.constraints.construction;

import com.renlerex.constraints.construction.generalinterferencerule.SpecialCase;
import com.renlerex.sae.greenox.BooleanParameter;
import com.renlerex.sae.greenox.BooleanParameterSettingPanel;
import com.renlerex.sae.greenox.ConstraintParameter;
import com.renlerex.sae.greenox.DefaultConstraintSettingsPanel;
import com.renlerex.sae.greenox.FilterParameter;
import com.renlerex.sae.greenox.LengthMeasureParameter;
import com.renlerex.sae.ui.OkCancelDialog;
import com.renlerex.sae.ui.ParameterChangedEvent;
import com.renlerex.sae.ui.ParameterChangedListener;
import com.renlerex.sae.ui.Ui;
import com.renlerex.saf.core.AbstractSafAction;
import com.renlerex.saf.core.ui.HtmlEditorPanel;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.GridLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;
import java.util.Vector;

import javax.swing.BorderFactory;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JSeparator;
import javax.swing.SwingConstants;
import javax.swing.border.TitledBorder;

/**
 * The settings panel for the interference rule.
 */
class GeneralInterferenceConstraintSettingsPanel extends DefaultConstraintSettingsPanel
	implements ActionListener, ParameterChangedListener {

	private static final long serialVersionUID = 1L;

	/**
	 * Assigned in the constructor before initialize runs, because every panel getter and the inner
	 * dialog read the rule's strings and parameters through it.
	 */
	private GeneralInterferenceConstraint		rule;
	/**
	 * Built once by getInterferenceTypesPanel and reused afterwards; the dimensions, ignore and
	 * explanation fields below follow the same create-on-first-call pattern.
	 */
	private JPanel								interferenceTypesPanel						= null;
	private JPanel								intersectionDimensionsPanel					= null;

	private JPanel								intersectionsToIgnorePanel					= null;

	private HtmlEditorPanel						intersectionIgnoringExplanationPanel		= null;

	/**
	 * Set only for the duration of setValues, so that action events raised by the refresh do not
	 * reset the rule's checked state.
	 */
	private boolean holdUpdateActions = false;

	/** Constructor */
	GeneralInterferenceConstraintSettingsPanel (GeneralInterferenceConstraint rule) {
		super (rule, true);
		this.rule = rule;
		// initialize must come first: it builds the panels and assigns exceptionalCasesAction,
		// which setEditable later dereferences. enableTolerancePanel then applies the starting
		// enablement from the rule's current boolean values.
		initialize ();
		enableTolerancePanel ();
	}

	@Override
	public void actionPerformed (ActionEvent e) {
		// Returns early while setValues is running, so programmatic refreshes are not treated as
		// user edits.
		if (holdUpdateActions) {
			return;
		}
		// Resets the rule's checked state before notifying the superclass of the change; the
		// following setConstraintValues call always returns true here and transfers nothing.
		rule.resetChecked ();
		super.notifyParameterChange ();
		setConstraintValues ();
	}

	/**
	 * Initialize the settings panel
	 */
	private void initialize () {
		this.setLayout (new GridBagLayout ());
		// Starts at column 0, row 1 with a width of two columns, so the filter panel stretches
		// across both of the side-by-side panels added beneath it in row 2.
		GridBagConstraints gbc = new GridBagConstraints (0, 1, 2, 1, 1.0,
			1.0, GridBagConstraints.NORTHWEST, GridBagConstraints.BOTH,
			new Insets (5, 5, 0, 5), 0, 0);
		this.add (getFilterPanel (), gbc);
		gbc.gridy++;
		// Drops back to a single column so the interference-type panel (column 0) and the ignore
		// panel (column 1) share row 2.
		gbc.gridwidth = 1;
		this.add (getInterferenceTypesPanel (), gbc);
		gbc.gridx++;
		this.add (getIntersectionsToIgnorePanel (), gbc);

		// Registers each special case's four parameters as control parameters, so the listener
		// loop below, cancelParameterValues and setEditable also cover them even though they are
		// edited in the dialog.
		for (SpecialCase cs : rule.getSpecialCasesVector ()) {
			rule.addControlParameter (cs.getCaseSelected ());
			rule.addControlParameter (cs.getFilter1 ());
			rule.addControlParameter (cs.getFilter2 ());
			rule.addControlParameter (cs.getToleranceParameter ());
		}

		// Subscribes this panel to every control parameter's setting panel, so all edits arrive in
		// parameterChanged.
		ConstraintParameter [ ] parameters = rule.getControlParameters ();
		for (int i = 0; i < parameters.length; i++) {
		    parameters [ i ].getSettingParameterPanel ()
			.addConstraintParameterChangedListener (this);
		}
	}

	/** Retrieves the component type selection panel. */
	private Component getFilterPanel () {
		JPanel panel = new JPanel (new GridBagLayout ());
		panel.setBorder (BorderFactory.createTitledBorder (
			rule.getString ("componentTypesToCheck")));
		// Intersecting filter goes in column 0 and the intersected filter in column 2, both with
		// weightx 1.0, so they split the spare width evenly; the vertical separator in column 1
		// gets weightx 0 and keeps its natural width.
		GridBagConstraints gbc = new GridBagConstraints (0, 1, 1, 1, 1.0, 1.0,
			GridBagConstraints.NORTHWEST, GridBagConstraints.BOTH, new Insets (0, 5,
				5, 5), 0, 0);

		panel.add (rule.intersectingFilter.getSettingParameterPanel ()
			.getValueComponent (), gbc);
		gbc.gridx++;
		gbc.weightx = 0;
		panel.add (new JSeparator (SwingConstants.VERTICAL), gbc);
		gbc.gridx++;
		gbc.weightx = 1.0;
		panel.add (rule.intersectedFilter.getSettingParameterPanel ()
			.getValueComponent (), gbc);

		return panel;
	}

	/**
	 * Retrieves the panel which lets users set dimension tolerances for
	 * intersecting components.
	 * 
	 * @return The dimension panel.
	 */
	private JPanel getIntersectionDimensionsPanel () {
		// Called only from getInterferenceTypesPanel; the null check keeps the four parameter rows
		// from being added twice.
		if (intersectionDimensionsPanel == null) {
			intersectionDimensionsPanel = new JPanel (new GridBagLayout ());
			intersectionDimensionsPanel.setBorder (new TitledBorder (
				rule.getString ("intersectionTolerances")));
			intersectionDimensionsPanel.setLayout (new GridBagLayout ());

			// Rows 0 to 3, one per parameter; only the last row (volume tolerance) gets weighty
			// 1.0 and a bottom inset, so spare height collects below it.
			int row = 0;
			addIntersectionDimensionPararameter (rule.cpMinDirection, row++,
				false);
			addIntersectionDimensionPararameter (rule.cpHeightSameStorey, row++,
				false);
			addIntersectionDimensionPararameter (rule.cpUseVolume, row++, false);
			addIntersectionDimensionPararameter (rule.cpVolumeTolerance, row++,
				true);
		}
		return intersectionDimensionsPanel;
	}

	/**
	 * Retrieves the panel which lets users to select what kind of interferences
	 * are treated as offending the rule.
	 * 
	 * @return The interference types panel.
	 */
	private JPanel getInterferenceTypesPanel () {
		JPanel panel;
		if ((panel = interferenceTypesPanel) == null) {
			panel = interferenceTypesPanel = new JPanel (new GridBagLayout ());
			panel.setBorder (new TitledBorder (rule
				.getString ("typeOfInterference")));
			panel.setLayout (new GridBagLayout ());
			int row = 0;

			// The action is created here, so exceptionalCasesAction stays null until this panel
			// has been built the first time.
			exceptionalCasesAction = new ExceptionalCasesAction ();
			JButton button = new JButton (exceptionalCasesAction);

			// Reuses the constraints returned for the duplicate checkbox (column 0, row 0) to
			// place the special-cases button right-aligned in column 1 of the same row;
			// GridBagLayout stores its own copy on add, so changing them does not move the
			// checkbox.
			GridBagConstraints gbc = addIntersectionTypeParameter (interferenceTypesPanel, rule.cpCheckDuplicate,
				row++, false);
			gbc.fill = GridBagConstraints.NONE;
			gbc.anchor = GridBagConstraints.EAST;
			gbc.gridx++;

			gbc.insets.top = 5;
			gbc.insets.right = 5;
			gbc.insets.left = 10;

			gbc.insets.bottom = 0;
			panel.add (button, gbc);
			// Restores column 0 so that the dimensions panel added below starts at the left edge.
			gbc.gridx--;

			addIntersectionTypeParameter (interferenceTypesPanel, rule.cpCheckInside, row++,
				false);
			addIntersectionTypeParameter (interferenceTypesPanel, rule.cpCheckOverlapping,
				row++, false);
			// After three rows, row is 3; the dimensions panel goes there, spans both columns, and
			// takes the spare space through its weights and horizontal fill.
			gbc.anchor = GridBagConstraints.NORTHWEST;
			gbc.gridy = row;
			gbc.weightx = 1.0;
			gbc.weighty = 1.0;
			gbc.gridwidth = 2;
			gbc.fill = GridBagConstraints.HORIZONTAL;
			panel.add (getIntersectionDimensionsPanel (), gbc);
		}
		return panel;
	}


	/**
	 * Retrieves the panel which lets users choose which intersections are
	 * ignored.
	 * 
	 * @return The intersections to ignore panel.
	 */
	private JPanel getIntersectionsToIgnorePanel () {
		if (intersectionsToIgnorePanel == null) {
			intersectionsToIgnorePanel = new JPanel (new GridBagLayout ());
			intersectionsToIgnorePanel.setBorder (BorderFactory
				.createTitledBorder (rule
					.getString ("intersectionsToIgnoreTitle")));

			int row = 0;
			// System option in row 0, layer option in row 1 marked as last, which gives it weighty
			// 1.0 and a 5-pixel bottom inset.
			addIntersectionTypeParameter (intersectionsToIgnorePanel,
				rule.cpIgnoreIntersectionsInSameSystem, row++, false);
			GridBagConstraints constraints = addIntersectionTypeParameter (
				intersectionsToIgnorePanel,
				rule.cpIgnoreIntersectionsInSameLayer, row++, true);
			// The returned constraints are copied by the layout when added, so they can be rebound
			// here. The row is bumped from 2 to 3; row 2 is left empty, and GridBagLayout
			// collapses it.
			constraints.weighty = 1.0;
			row++;
			constraints.gridy = row;
			constraints.insets.top = 0;
			constraints.fill = GridBagConstraints.BOTH;
			constraints.weightx = 0.0;

			intersectionsToIgnorePanel.add (
				getIntersectionIgnoringExplanationPanel (), constraints);
		}

		return intersectionsToIgnorePanel;
	}

	/**
	 * Places a boolean parameter's value component in column 0 of the given row without fill. For
	 * example, row 1 with last true gives insets (5,5,5,5) and weighty 1.0, while last false gives
	 * insets (5,5,0,5) and weighty 0. The constraints are returned so callers can position
	 * neighbours from them.
	 */
	private GridBagConstraints addIntersectionTypeParameter(JPanel panel,
			BooleanParameter parameter, int row, boolean last) {
		double weighty = last ? 1.0 : 0.0;
		Insets insets = new Insets (5, 5, last ? 5 : 0, 5);

		BooleanParameterSettingPanel settingPanel = (BooleanParameterSettingPanel) parameter
			.getSettingParameterPanel ();
		// Turns on the setting panel's text before its value component is taken and added.
		settingPanel.setTextEnabled (true);
		GridBagConstraints constraints = new GridBagConstraints (0, row, 1, 1, 1.0, weighty,
			GridBagConstraints.NORTHWEST, GridBagConstraints.NONE, insets, 0, 0);
		panel.add (settingPanel.getValueComponent (), constraints);

		return constraints;
	}

	private final class ExceptionalCasesAction extends AbstractSafAction {
		private static final long serialVersionUID = 1L;

		protected ExceptionalCasesAction() {
			// Label and other display properties are looked up in the rule's resource bundle under
			// the key ExceptionalCasesAction.
			super ("ExceptionalCasesAction", rule.getResourceBundle (),
				KeyEvent.VK_UNDEFINED);
			setEnabled (true);
		}

		@Override
		public void actionPerformed (ActionEvent e) {
			// Builds a fresh dialog on each click, so it always starts from a new copy of the
			// rule's current special cases.
			ExceptionalIntersectionsDialog dialog = new ExceptionalIntersectionsDialog ();
			Ui.centerInContainer (dialog, GeneralInterferenceConstraintSettingsPanel.this.getParent ());
			dialog.setVisible (true);
		}
	}

	/**
	 * Dialog for editing the special cases of the rule.
	 */
	private final class ExceptionalIntersectionsDialog extends OkCancelDialog {

		private static final long serialVersionUID = 1L;
		/**
		 * One entry per special case of tmpRule, stored at the case's position in
		 * getSpecialCasesVector.
		 */
		private Vector<CasesPanel> casePanels;

		/**
		 * Create a copy the of the rule's values, and let users change it.
		 * Changes are copied back to the rule only when the dialog is
		 * confirmed.
		 */
		GeneralInterferenceConstraint tmpRule = new GeneralInterferenceConstraint ();

		public ExceptionalIntersectionsDialog() {
			// The title comes from the rule's resources; the tmpRule field initializer runs after
			// this super call, so tmpRule exists by the next line.
			super (GeneralInterferenceConstraintSettingsPanel.this.rule.getString ("ExceptionalIntersectionsDialogTitle"));

			// Seeds the scratch rule with the real rule's case values, so edits in the dialog
			// touch only the copy.
			copySpecialCaseValues (rule, tmpRule);

			Vector<SpecialCase> copyCases = tmpRule.getSpecialCasesVector ();
			this.casePanels = new Vector<CasesPanel> (copyCases.size ());

			int i = 0;
			for (SpecialCase copyCase : copyCases) {
			    // The loop index picks both the image and the title key; for example, the third
			    // case loads SpecialCase_2.png and the string SpecialCase_2.
			    ImageIcon icon = new ImageIcon (GeneralInterferenceConstraint.class.getResource
				    ("/com/renlerex/constraints/construction/res/images/SpecialCase_" + i + ".png"));
			    String borderTitle = rule.getString ("SpecialCase_" + i);
			    CasesPanel panel = new CasesPanel (copyCase, borderTitle, icon);
			    casePanels.add (i, panel);
			    i++;
			}
			// Runs only after casePanels is filled, because getCustomComponent iterates over it.
			initialize ();
		}

		/**
		 * Matches cases by id: each source case is looked up in the target with getSpecialCase and
		 * overwritten with set. The result is dereferenced directly, so the target must hold a
		 * case for every source id. The method returns true if any set call reported a change.
		 */
		private boolean copySpecialCaseValues (
			GeneralInterferenceConstraint src, GeneralInterferenceConstraint target) {
			boolean modified = false;
			for (SpecialCase originalCase : src.getSpecialCasesVector ()) {
				SpecialCase clone = target.getSpecialCase (originalCase
					.getId ());
				// Uses |= rather than a short-circuit, so every case is copied even after the
				// first change has been found.
				modified |= clone.set (originalCase);
			}
			return modified;
		}

		@Override
		protected void okPressed () {
			// Copies the edited scratch values back into the real rule; a change event is fired
			// only when at least one case actually differed.
			boolean modified = copySpecialCaseValues (tmpRule, rule);
			if (modified) {
				GeneralInterferenceConstraintSettingsPanel.this.fireParameterChanged (new ParameterChangedEvent (this));
			}
			super.okPressed ();
		}

		protected JComponent getCustomComponent () {
			// A single column with one row per special case, all rows the same height.
			JPanel panel = new JPanel (new GridLayout (casePanels.size(), 1));

			for (CasesPanel p : casePanels) {
				panel.add (p);
			}

			Dimension preferredSize = panel.getPreferredSize ();
			// Caps the viewport at 60% of the full preferred height, so only part of the case list
			// shows and the rest scrolls; for example, 500 px becomes 300 px, and the int cast
			// truncates fractions.
			preferredSize.height = (int) (preferredSize.height * .60);
			JScrollPane jScrollPane = new JScrollPane (panel);
			jScrollPane.getViewport ().setPreferredSize (preferredSize);
			jScrollPane.setBorder (null);

			return jScrollPane;
		}
	}

	/**
	 * Panel showing the settings of a single special case.
	 */
	private final class CasesPanel extends JPanel {

		private static final long serialVersionUID = 1L;
		/**
		 * Shows the case illustration on an opaque white background with an etched border; it is
		 * greyed out while the case is unselected.
		 */
		private final JLabel labelImageContainer = new JLabel ();

		/**
		 * @param specialCase the special case to edit
		 * @param title the border title
		 * @param icon the illustration of the case
		 */
		public CasesPanel(SpecialCase specialCase, String title,
			ImageIcon icon) {
			super (new GridBagLayout ());

			setBorder (BorderFactory.createTitledBorder (title));

			BooleanParameter checkBox = specialCase
				.getCaseSelected ();
			// Assumes the boolean parameter's value component is a JCheckBox. The next call syncs
			// the box to the parameter's stored value before the initial enablement is derived
			// from it.
			final JCheckBox checkBoxVC = (JCheckBox) checkBox
				.getSettingParameterPanel ().getValueComponent ();
			checkBoxVC.setSelected (specialCase.getCaseSelected ()
				.getBooleanValue ());

			// The starting enabled state of the image, both filters and the tolerance value
			// follows the checkbox; the tolerance name label stays enabled throughout.
			final boolean isEnabled = checkBoxVC.isSelected ();

			labelImageContainer.setBackground (Color.WHITE);
			labelImageContainer.setOpaque (true);
			labelImageContainer.setIcon (icon);
			labelImageContainer.setMaximumSize (new Dimension (icon
				.getIconWidth (), icon.getIconHeight ()));
			labelImageContainer.setBorder (BorderFactory.createEtchedBorder ());

			labelImageContainer.setEnabled (isEnabled);
			final FilterParameter filter1 = specialCase.getFilter1 ();
			final Component filter1VC = filter1.getSettingParameterPanel ()
				.getValueComponent ();
			filter1VC.setEnabled (isEnabled);

			final FilterParameter filter2 = specialCase.getFilter2 ();
			final Component filter2VC = filter2.getSettingParameterPanel ()
				.getValueComponent ();
			filter2VC.setEnabled (isEnabled);

			final LengthMeasureParameter toleranceParam = specialCase
				.getToleranceParameter ();
			final Component toleranceParameterNameComponent = toleranceParam
				.getSettingParameterPanel ().getNameComponent ();

			final Component toleranceParameterValueComponent = toleranceParam
				.getSettingParameterPanel ().getValueComponent ();
			toleranceParameterValueComponent.setEnabled (isEnabled);

			// Grid: checkbox at (0,0) and image at (0,1); filter1 at column 1 and filter2 at
			// column 2, each spanning rows 0 to 1; the tolerance row sits at row 2 across columns
			// 0 and 1.
			GridBagConstraints gbc = new GridBagConstraints (0, 0, 1, 1, 0.0,
				0.0, GridBagConstraints.NORTHWEST, GridBagConstraints.NONE,
				new Insets (10, 10, 0, 0), 0, 0);
			add (checkBoxVC, gbc);
			gbc.gridy++;
			add (labelImageContainer, gbc);
			gbc.fill = GridBagConstraints.BOTH;
			gbc.gridx++;
			gbc.gridy = 0;
			gbc.gridheight = 2;
			gbc.weightx = 1.0;
			gbc.insets.top = 7;
			add (filter1VC, gbc);
			gbc.gridx++;
			gbc.insets.right = 10;
			add (filter2VC, gbc);
			gbc.gridheight = 1;
			gbc.gridwidth = 2;
			gbc.gridy = 2;
			gbc.gridx = 0;
			gbc.insets = new Insets (10, 10, 10, 0);

			JPanel tolPanel = new JPanel (new BorderLayout (10, 0));
			tolPanel
				.add (toleranceParameterNameComponent, BorderLayout.WEST);
			tolPanel.add (toleranceParameterValueComponent,
				BorderLayout.CENTER);
			add (tolPanel, gbc);

			// Toggles the same four components as the initial setup whenever the checkbox is
			// clicked.
			checkBoxVC.addActionListener (new ActionListener () {
			    @Override
			    public void actionPerformed (ActionEvent e) {
					if (checkBoxVC.isSelected ()) {
						labelImageContainer.setEnabled (true);
						filter1VC.setEnabled (true);
						filter2VC.setEnabled (true);
						toleranceParameterValueComponent.setEnabled (true);
					} else {
						labelImageContainer.setEnabled (false);
						filter1VC.setEnabled (false);
						filter2VC.setEnabled (false);
						toleranceParameterValueComponent.setEnabled (false);
					}
				}
			});
		}
	}

	/**
	 * Retrieves the panel which notifies user about overlapped components with
	 * same tags are allowed.
	 * 
	 * @return The notification panel.
	 */
	public HtmlEditorPanel getIntersectionIgnoringExplanationPanel () {
		// Created once. Its visibility is toggled by enableTolerancePanel, which is why it is
		// built even when both ignore options are off.
		if (intersectionIgnoringExplanationPanel == null) {
			intersectionIgnoringExplanationPanel = new HtmlEditorPanel (
				false);
			intersectionIgnoringExplanationPanel.setBorder (null);
			intersectionIgnoringExplanationPanel.setText (rule
				.getString ("systemAndLayerIgnoranceExplanation"));
		}
		return intersectionIgnoringExplanationPanel;
	}

	/**
	 * Adds one tolerance row: the name in column 0 at natural width, the value in column 1
	 * stretched horizontally. When last is true the row takes weighty 1.0 and a 5-pixel bottom
	 * inset. The name and value components are fetched from the setting panel each time rather
	 * than cached.
	 */
	private void addIntersectionDimensionPararameter (final ConstraintParameter param,
			int row, boolean last) {

		final Component name = param.getSettingParameterPanel ()
			.getNameComponent ();
		final Component value = param.getSettingParameterPanel ()
			.getValueComponent ();
		final double weighty = last ? 1.0 : 0;
		final Insets insets = new Insets (5, 5, last ? 5 : 0, 5);

		intersectionDimensionsPanel.add (name, new GridBagConstraints (0, row, 1,
			1, 0.0, weighty, GridBagConstraints.NORTHWEST,
			GridBagConstraints.NONE, insets, 0, 0));
		intersectionDimensionsPanel.add (value, new GridBagConstraints (1, row, 1,
			1, 1.0, weighty, GridBagConstraints.NORTHWEST,
			GridBagConstraints.HORIZONTAL, insets, 0, 0));

		param.getSettingParameterPanel ()
			.addConstraintParameterChangedListener (this);
	}

	/** Enables/disables the tolerance panel. */
	private void enableTolerancePanel () {
		// Minimum direction, same-storey height and use-volume are enabled only while overlapping
		// is checked. The volume tolerance also needs use-volume; for example, overlapping on and
		// use-volume off leaves only the volume tolerance disabled.
		final boolean tolerancePanelEnabled = rule.cpCheckOverlapping
			.getBooleanValue ();
		rule.cpMinDirection.getSettingParameterPanel ().setEnabled (tolerancePanelEnabled);
		rule.cpHeightSameStorey.getSettingParameterPanel ()
			.setEnabled (tolerancePanelEnabled);

		rule.cpUseVolume.getSettingParameterPanel ().setEnabled (tolerancePanelEnabled);

		final boolean useVolume = rule.cpUseVolume.getBooleanValue ();
		rule.cpVolumeTolerance.getSettingParameterPanel ().setEnabled (
			tolerancePanelEnabled && useVolume);

		// The explanation is shown only when both ignore options are on.
		final boolean explanationPanelEnabled = rule.cpIgnoreIntersectionsInSameLayer
			.getBooleanValue ()
			&& rule.cpIgnoreIntersectionsInSameSystem.getBooleanValue ();

		getIntersectionIgnoringExplanationPanel ().setVisible (
			explanationPanelEnabled);
	}

	/** Updates the panel based on the current rule values. */
	private void setValues () {
		// Tell the event handler to ignore all events generated from this
		// method.
		holdUpdateActions = true;

		// Runs while the flag is set, so any actionPerformed triggered from here returns without
		// resetting the rule.
		enableTolerancePanel ();

		// Allow future events generated from elsewhere to be handled normally.
		holdUpdateActions = false;
	}

	/** Always returns true; there are no panel values to transfer here. */
	@Override
	public boolean setConstraintValues () {
		return true;
	}

	/** Cancels pending parameter edits and refreshes the panel. */
	@Override
	public void cancelParameterValues () {
		// Cancels every control parameter's setting panel, including the special-case parameters
		// registered in initialize, then reapplies the enablement for the restored values.
		ConstraintParameter [ ] parameters = rule.getControlParameters ();
		for (int i = 0; i < parameters.length; i++) {
		    parameters [ i ].getSettingParameterPanel ().cancel ();
		}
		setValues ();
	}

	/**
	 * Enables or disables editing of the parameters in the panel.
	 * 
	 * @param editable
	 *            boolean: is the change allowed
	 */
	@Override
	public void setEditable (boolean editable) {
		// Sets the same enabled flag on every control parameter, which overrides the dependent
		// rules for the tolerance controls.
		ConstraintParameter [ ] controlParameters = rule.getControlParameters ();
		for (int i = 0; i < controlParameters.length; i++) {
			ConstraintParameter cp = controlParameters [ i ];
			cp.getSettingParameterPanel ().setEnabled (editable);
		}
		// Relies on initialize having created the action. When editing is turned on, the dependent
		// enablement is reapplied so that, for example, the tolerances stay off while overlapping
		// is unchecked.
		exceptionalCasesAction.setEnabled (editable);
		if (editable) {
			enableTolerancePanel ();
		}
	}

	/**
	 * Assigned by getInterferenceTypesPanel during initialize; null before that.
	 */
	private ExceptionalCasesAction	exceptionalCasesAction;

	/**
	 * @see com.renlerex.sae.ui.ParameterChangedListener#parameterChanged(com.renlerex.sae.ui.ParameterChangedEvent)
	 */
	@Override
	public void parameterChanged (ParameterChangedEvent e) {
		// Compares by identity against the four parameters that drive enablement; any other
		// parameter goes straight to the superclass.
		if (e.getParameter () == rule.cpCheckOverlapping || e.getParameter () == rule.cpUseVolume ||
				e.getParameter () == rule.cpIgnoreIntersectionsInSameLayer || e.getParameter () == rule.cpIgnoreIntersectionsInSameSystem) {
			enableTolerancePanel ();
		}
		// The superclass is notified for every parameter, after any enablement update.
		super.parameterChanged (e);
	}
}
