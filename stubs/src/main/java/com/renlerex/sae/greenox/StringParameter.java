/* Stand-in for the host program's StringParameter: only what this project calls. */
package com.renlerex.sae.greenox;

import javax.swing.JTextField;
import java.awt.Component;

/** A text. */
public class StringParameter extends ConstraintParameter {
    private static final long serialVersionUID = 1L;

    public StringParameter(Constraint rule, String id) {
        super(rule, id, "");
    }

    protected ConstraintParameterSettingPanel<?> createSettingParameterPanel() {
        return new ConstraintParameterSettingPanel<StringParameter>(this) {
            protected Component createValueComponent() {
                JTextField field = new JTextField(String.valueOf(parameter.getValue()), 20);
                field.addActionListener(e -> {
                    parameter.setValue(field.getText());
                    notifyParameterChange();
                });
                return field;
            }
        };
    }
}
