/* Stand-in for the host program's RealParameterSettingPanel: only what this project calls. */
package com.renlerex.sae.greenox;

import javax.swing.JFormattedTextField;
import java.awt.Component;
import java.text.DecimalFormat;
import java.text.Format;

/** A number field in the given format. */
public class RealParameterSettingPanel extends ConstraintParameterSettingPanel<RealParameter> {
    private Format format;

    public RealParameterSettingPanel(RealParameter parameter, Format format) {
        super(parameter);
        this.format = format;
    }

    public void setFormat(Format format) {
        this.format = format;
        if (getValueComponent() instanceof JFormattedTextField) {
            ((JFormattedTextField) getValueComponent()).setFormatterFactory(
                new javax.swing.text.DefaultFormatterFactory(new javax.swing.text.InternationalFormatter(format)));
        }
    }

    protected void showValue() {
        ((JFormattedTextField) getValueComponent()).setValue(parameter.getValue());
    }

    protected Component createValueComponent() {
        JFormattedTextField field = new JFormattedTextField(format != null ? format : new DecimalFormat("0.###"));
        field.setColumns(8);
        field.setValue(parameter.getValue());
        field.addPropertyChangeListener("value", e -> {
            Object v = field.getValue();
            if (v instanceof Number) {
                parameter.setValue(((Number) v).doubleValue());
                notifyParameterChange();
            }
        });
        return field;
    }
}
