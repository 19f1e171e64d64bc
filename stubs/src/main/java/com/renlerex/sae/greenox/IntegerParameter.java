/* Stand-in for the host program's IntegerParameter: only what this project calls. */
package com.renlerex.sae.greenox;

/** A whole number. */
public class IntegerParameter extends ConstraintParameter {
    private static final long serialVersionUID = 1L;

    public IntegerParameter(Constraint rule, String id) {
        super(rule, id, 0);
    }

    public int getIntValue() {
        return getValue() == null ? 0 : ((Number) getValue()).intValue();
    }

    public void parseValue(String text) {
        setValue(Integer.valueOf(text));
    }

    protected ConstraintParameterSettingPanel<?> createSettingParameterPanel() {
        return new IntegerParameterSettingPanel(this);
    }
}
