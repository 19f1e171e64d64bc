/* Stand-in for the host program's IntegerParameterSettingPanel: only what this project calls. */
package com.renlerex.sae.greenox;

import javax.swing.JSpinner;
import java.awt.Component;

/** A spinner bound to an integer parameter. */
public class IntegerParameterSettingPanel extends ConstraintParameterSettingPanel<IntegerParameter> {

    public IntegerParameterSettingPanel(IntegerParameter parameter) {
        super(parameter);
    }

    public void setIntegerValue(int value) {
        ((JSpinner) getValueComponent()).setValue(value);
    }

    protected void showValue() {
        setIntegerValue(((IntegerParameter) parameter).getIntValue());
    }

    protected Component createValueComponent() {
        JSpinner spinner = new JSpinner();
        spinner.setValue(((IntegerParameter) parameter).getIntValue());
        spinner.addChangeListener(e -> {
            parameter.setValue(spinner.getValue());
            notifyParameterChange();
        });
        return spinner;
    }
}
