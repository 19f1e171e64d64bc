/*
 * Builds a Swing settings panel with one checkbox per boolean parameter of a
 * `ComponentMustHaveTypeConstraint`, laid out in three columns below a heading label. A click on
 * any box writes every box's state back to its parameter and then notifies the framework of the
 * change. `setValues` copies the other way, from parameters to boxes, and sets `holdUpdateActions`
 * for the duration. `cancelParameterValues` lets the constraint restore its values and then
 * refreshes the boxes from them.
 */
package com.renlerex.constraints.construction;

import com.renlerex.sae.greenox.BooleanParameter;
import com.renlerex.sae.greenox.ConstraintSettingsPanel;
import com.renlerex.sae.util.LocalizedString;

import java.awt.BorderLayout;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JCheckBox;
import javax.swing.JLabel;
import javax.swing.JPanel;

public class ComponentMustHaveTypeSettingsPanel extends ConstraintSettingsPanel implements ActionListener {

	private static final long serialVersionUID = 1L;
	ComponentMustHaveTypeConstraint constraint;
	JLabel jLabel = new JLabel();
	/**
	 * The order of this array fixes the grid order: boxes fill the first column top to bottom,
	 * then the next.
	 */
	private final ComponentCheckBox[] checkBoxes;
	private static LocalizedString label = new LocalizedString("en", "The Following Components Should Have Construction Types:");
	private boolean holdUpdateActions = false;
	JPanel panel = new JPanel();
	GridBagLayout gridBagLayout2 = new GridBagLayout();

	static {
		label.addValue("fi", "Seuraavilla komponenteilla on oltava rakennetyyppi:");
	}

	public ComponentMustHaveTypeSettingsPanel(ComponentMustHaveTypeConstraint cons) {
		this.constraint = cons;
		checkBoxes = new ComponentCheckBox[] { 
			new ComponentCheckBox(constraint.cpWalls), 
			new ComponentCheckBox(constraint.cpSlabs), 
			new ComponentCheckBox(constraint.cpRoofs), 
			new ComponentCheckBox(constraint.cpColumns), 
			new ComponentCheckBox(constraint.cpBeams), 
			new ComponentCheckBox(constraint.cpDoors), 
			new ComponentCheckBox(constraint.cpWindows), 
			new ComponentCheckBox(constraint.cpSpaces), 
			new ComponentCheckBox(constraint.cpStairs), 
			new ComponentCheckBox(constraint.cpRailings), 
			new ComponentCheckBox(constraint.cpObjects), 
			new ComponentCheckBox(constraint.cpFurnitures), 
			new ComponentCheckBox(constraint.cpLightFixtures)
		};

		// Exceptions from `jbInit` are only printed, so construction still succeeds even if the
		// layout was left incomplete.
		try {
			jbInit();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public void actionPerformed(ActionEvent e) {
		// While `setValues` is copying parameter values into the boxes, any action event that
		// arrives is ignored rather than written back to the parameters.
		if (holdUpdateActions) {
			return;
		}
		constraint.resetChecked();
		setConstraintValues();

		super.notifyParameterChange();
	}
	
	private void jbInit() throws Exception {
		jLabel.setText(label.getValue());
		this.setLayout(new BorderLayout());
		panel.setLayout(gridBagLayout2);
		this.add(panel, BorderLayout.CENTER);
		
		// `h` is the number of rows per column. With 13 boxes, `h` is ceil(13/3) = 5, and `x =
		// i/5` puts boxes 0–4 in column 0, boxes 5–9 in column 1 and boxes 10–12 in column 2. Row
		// 0 is left for the label, which spans 3 columns.
		int h   = (int)Math.ceil((double)checkBoxes.length / 3.0);
		int i   = 0;
		int x   = 0, y=1;
		while (i<checkBoxes.length) {
			// `y` climbs from 1 to `h` together with `i`, so it wraps back to 1 exactly when `i/h`
			// moves on to the next column.
			if (y > h) {
				y=1; 
			}
			
			x=i/h;
			
			panel.add(checkBoxes[i], new GridBagConstraints(x, y, 1, 1, 0.3, 0.0, GridBagConstraints.NORTHWEST, GridBagConstraints.NONE, new Insets(5,5,5,5), 0, 0));
			checkBoxes[i].addActionListener(this);
			i++;
			y++;
		}
		// jLabel:		
		panel.add(jLabel, new GridBagConstraints(0, 0, 3, 1, 0.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(5,5,5,5), 0, 0));

		// The boxes are set only after the listeners are attached, which is why the hold flag
		// inside `setValues` is needed.
		setValues();
	}
	
	private void setValues() {
		holdUpdateActions = true;
		for (int i=0; i<checkBoxes.length; i++) {
			checkBoxes[i].setSelected(checkBoxes[i].parameter.getBooleanValue());
		}
		holdUpdateActions = false;
	}

	public boolean setConstraintValues() {
		for (int i=0; i<checkBoxes.length; i++) {
			// Writes the state of every box, not just the one clicked. It always returns true.
			checkBoxes[i].parameter.setValue(checkBoxes[i].isSelected());
		}
		return true;
	}

	public void cancelParameterValues() {
		constraint.cancelParameterValues();
		setValues();
	}

	/**
	 * Only enables or disables the checkboxes; the heading label is not affected.
	 */
	public void setEditable(boolean editable) {
		for (int i=0; i<checkBoxes.length; i++) {
			checkBoxes[i].setEnabled(editable);
		}
	}

	private class ComponentCheckBox extends JCheckBox {
		private static final long serialVersionUID = 1L;
		private final BooleanParameter parameter;
		
		private ComponentCheckBox(BooleanParameter parameter) {
			this.parameter = parameter;
			// The box's text and tooltip come straight from the parameter, so they follow whatever
			// localization the parameter returns.
			setText(parameter.getName());
			setToolTipText(parameter.getDescription());
		}
	}

}
