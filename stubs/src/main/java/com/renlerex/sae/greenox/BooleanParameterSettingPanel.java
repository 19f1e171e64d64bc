/* Stand-in for the host program's BooleanParameterSettingPanel: only what this project calls. */
package com.renlerex.sae.greenox;

import javax.swing.JCheckBox;
import java.awt.Component;

/** A check box bound to a boolean parameter. */
public class BooleanParameterSettingPanel extends ConstraintParameterSettingPanel<BooleanParameter> {

    public BooleanParameterSettingPanel(ConstraintParameter parameter) {
        super((BooleanParameter) parameter);
    }

    protected Component createValueComponent() {
        JCheckBox box = new JCheckBox("", ((BooleanParameter) parameter).getBooleanValue());
        box.addActionListener(e -> {
            parameter.setValue(box.isSelected());
            notifyParameterChange();
        });
        return box;
    }

    protected void showValue() {
        ((JCheckBox) getValueComponent()).setSelected(((BooleanParameter) parameter).getBooleanValue());
    }

    /** Shows the parameter's name as the check box's text, or none. */
    public void setTextEnabled(boolean enabled) {
        ((JCheckBox) getValueComponent()).setText(enabled ? parameter.getName() : "");
    }
}
