/* Stand-in for the host program's RealParameter: only what this project calls. */
package com.renlerex.sae.greenox;

import com.renlerex.sae.util.LocalizedString;

/** A number. */
public class RealParameter extends ConstraintParameter {
    private static final long serialVersionUID = 1L;

    public RealParameter(String id, LocalizedString name, LocalizedString description, Double value) {
        super(id, name, description, value);
    }

    public RealParameter(Constraint rule, String id) {
        super(rule, id, 0.0);
    }

    public double getDoubleValue() {
        return getValue() == null ? 0 : ((Number) getValue()).doubleValue();
    }

    public void parseValue(String text) {
        setValue(Double.valueOf(text));
    }

    protected ConstraintParameterSettingPanel<?> createSettingParameterPanel() {
        return new RealParameterSettingPanel(this, null);
    }
}
