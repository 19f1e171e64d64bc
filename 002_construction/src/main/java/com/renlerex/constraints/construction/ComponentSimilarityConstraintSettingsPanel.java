/*
 * Builds the settings panel for the component similarity constraint: the constraint's filter
 * panel, its compared/identical property table panel and two radio buttons that choose whether
 * similar components are searched in the whole model or per building storey. The radio buttons
 * mirror the constraint's similarIn value, which setValues copies into them and
 * setConstraintValues copies back. A radio click or a change reported by either parameter panel
 * goes through actionPerformed, which resets earlier check results, writes the radio choice and
 * notifies listeners.
 */
package com.renlerex.constraints.construction;

import com.renlerex.sae.greenox.ConstraintParameterSettingPanel;
import com.renlerex.sae.greenox.ConstraintSettingsPanel;
import com.renlerex.sae.greenox.FilterParameter;
import com.renlerex.sae.greenox.TableParameter;
import com.renlerex.sae.ui.ParameterChangedEvent;
import com.renlerex.sae.ui.ParameterChangedListener;

import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.ButtonGroup;
import javax.swing.JLabel;
import javax.swing.JRadioButton;

public class ComponentSimilarityConstraintSettingsPanel extends ConstraintSettingsPanel implements ActionListener,
	ParameterChangedListener
{
    private static final long serialVersionUID = 1L;
    private ComponentSimilarityConstraint constraint;
    GridBagLayout gridBagLayout1 = new GridBagLayout();
    JLabel similarInLabel = new JLabel();
    JRadioButton modelRadioButton = new JRadioButton();
    JRadioButton storeyRadioButton = new JRadioButton();
    ButtonGroup similarInButtonGroup = new ButtonGroup();

    // Suppresses change handling while the UI is being updated from the constraint.
    private boolean holdUpdateActions = false;

    /**
     * Any exception while building is only printed, so the panel is returned with whatever parts
     * were built before it.
     */
    public ComponentSimilarityConstraintSettingsPanel(ComponentSimilarityConstraint cons)
    {
	try
	{
	    constraint = cons;
	    jbInit();
	}
	catch (Exception ex)
	{
	    ex.printStackTrace();
	}
    }

    private void jbInit() throws Exception
    {
	this.setLayout(gridBagLayout1);
	similarInLabel.setText(constraint.getString("similarIn.NAME"));
	similarInLabel.setToolTipText(constraint.getString("similarIn.DESCRIPTION"));
	modelRadioButton.setText(constraint.getString("modelName"));
	modelRadioButton.setToolTipText(constraint.getString("modelTooltip"));
	storeyRadioButton.setText(constraint.getString("buildingStoreyName"));
	storeyRadioButton.setToolTipText(constraint.getString("buildingStoreyTooltip"));

	ConstraintParameterSettingPanel<TableParameter> pan =
		constraint.cpComponentComparedIdenticalProperty.getSettingParameterPanel();
	ConstraintParameterSettingPanel<FilterParameter> fil =
		constraint.cpFilterParameter.getSettingParameterPanel();

	// The filter and table panels span both columns and take all extra space, while the label and
	// radio buttons in rows 2 to 4 keep their size.
	this.add(fil.getValueComponent(), new GridBagConstraints(0, 0, 2, 1, 1.0, 1.0, GridBagConstraints.CENTER,
		GridBagConstraints.BOTH, new Insets(5, 5, 5, 5), 0, 0));
	this.add(pan.getValueComponent(), new GridBagConstraints(0, 1, 2, 1, 1.0, 1.0, GridBagConstraints.CENTER,
		GridBagConstraints.BOTH, new Insets(5, 5, 5, 5), 0, 0));
	this.add(similarInLabel, new GridBagConstraints(0, 2, 1, 1, 0.5, 0.0, GridBagConstraints.NORTHWEST,
		GridBagConstraints.NONE, new Insets(5, 5, 3, 5), 0, 0));
	this.add(modelRadioButton, new GridBagConstraints(0, 3, 1, 1, 0.5, 0.0, GridBagConstraints.NORTHWEST,
		GridBagConstraints.NONE, new Insets(2, 5, 3, 5), 0, 0));
	this.add(storeyRadioButton, new GridBagConstraints(0, 4, 1, 1, 0.5, 0.0, GridBagConstraints.NORTHWEST,
		GridBagConstraints.NONE, new Insets(2, 5, 5, 5), 0, 0));

	// SET VALUES
	this.setValues();
	// ADD LISTENERS (VALUES MUST BE SET FIRST!)
	modelRadioButton.addActionListener(this);
	storeyRadioButton.addActionListener(this);
	// Edits in the filter or property table panels reach parameterChanged, so they trigger the
	// same reset, write and notify path as a radio click.
	fil.addConstraintParameterChangedListener(this);
	pan.addConstraintParameterChangedListener(this);

	// ADD MUTUALLY EXCLUSIVE RADIO BUTTONS TO GROUP
	similarInButtonGroup.add(modelRadioButton);
	similarInButtonGroup.add(storeyRadioButton);
    }

    @Override
    public void actionPerformed(ActionEvent e)
    {
	// Skips handling while setValues is copying constraint values into the buttons, so the
	// constraint is not reset or rewritten by its own state.
	if (holdUpdateActions) return;

	// Earlier check results are reset and the new choice is written before listeners are told of
	// the change.
	constraint.resetChecked();
	setConstraintValues();
	/*
	 * Notify listeners that at least one of the constraint parameters has indeed changed their
	 * values.
	 */
	super.notifyParameterChange();
    }

    public void parameterChanged(ParameterChangedEvent e)
    {
	// The event is passed as null, which is fine because actionPerformed never reads it.
	actionPerformed(null);
    }

    /**
     * Sets the initial values for UI components from constraint parameters.
     */
    private void setValues()
    {
	holdUpdateActions = true;
	// CONSTRAINT PARAMETERS TO UI COMPONENTS
	if (constraint.similarIn.getEnumValue().getSelectedItem().equals("bs"))
	{
	    modelRadioButton.setSelected(false);
	    storeyRadioButton.setSelected(true);
	}
	else
	{
	    // Any selected item other than "bs" lands here, so the model button is the default.
	    modelRadioButton.setSelected(true);
	    storeyRadioButton.setSelected(false);
	}
	holdUpdateActions = false;
    }

    public boolean setConstraintValues()
    {
	// UI COMPONENTS TO CONSTRAINT PARAMETERS
	if (modelRadioButton.isSelected())
	{
	    // These strings must match the items of the constraint's similarIn enumeration, because
	    // getLocation and postCheck compare against "model" and "bs".
	    constraint.similarIn.getEnumValue().setSelectedItem("model");
	}
	else
	{
	    constraint.similarIn.getEnumValue().setSelectedItem("bs");
	}
	// Always reports success, since both branches store a valid item.
	return true;
    }

    public void cancelParameterValues()
    {
	// The cancel support is created in createSettingsPanel, and the buttons are refreshed
	// afterwards so they show the restored similarIn value.
	constraint.cancelParameterValues();

	// RECOVER VALUES FOR UI COMPONENTS
	setValues();
    }

    public void setEditable(boolean editable)
    {
	// The label is left enabled; only the two parameter panels and both radio buttons follow the
	// editable flag.
	constraint.cpComponentComparedIdenticalProperty.getSettingParameterPanel()
		.setEnabled(editable);
	constraint.cpFilterParameter.getSettingParameterPanel().setEnabled(editable);

	modelRadioButton.setEnabled(editable);
	storeyRadioButton.setEnabled(editable);
    }
}
