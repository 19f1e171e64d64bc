/* Stand-in for the host program's BooleanParameter: only what this project calls. */
package com.renlerex.sae.greenox;

import com.renlerex.sae.util.LocalizedString;

/** A yes/no parameter. */
public class BooleanParameter extends ConstraintParameter {
    private static final long serialVersionUID = 1L;

    public BooleanParameter(String id, LocalizedString name, LocalizedString description, Boolean value) {
        super(id, name, description, value);
    }

    public BooleanParameter(Constraint rule, String id) {
        super(rule, id, Boolean.FALSE);
    }

    public boolean getBooleanValue() {
        return Boolean.TRUE.equals(getValue());
    }

    public void parseValue(String text) {
        setValue(Boolean.valueOf(text));
    }

    @SuppressWarnings("unchecked")
    public ConstraintParameterSettingPanel<BooleanParameter> getSettingParameterPanel() {
        return (ConstraintParameterSettingPanel<BooleanParameter>) super.getSettingParameterPanel();
    }

    protected ConstraintParameterSettingPanel<?> createSettingParameterPanel() {
        return new BooleanParameterSettingPanel(this);
    }
}
