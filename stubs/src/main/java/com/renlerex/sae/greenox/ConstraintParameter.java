/* Stand-in for the host program's ConstraintParameter: only what this project calls. */
package com.renlerex.sae.greenox;

import com.renlerex.sae.util.LocalizedString;

import java.io.Serializable;
import java.util.MissingResourceException;

/**
 * A value the user sets for a rule. Its name and description are given, or read from the rule's
 * bundle as <id>.NAME and <id>.DESCRIPTION.
 */
public abstract class ConstraintParameter implements Serializable {
    private static final long serialVersionUID = 1L;
    private final String id;
    private LocalizedString displayName;
    private LocalizedString description;
    protected Object value;
    private transient Constraint rule;
    private transient ConstraintParameterSettingPanel<?> settingPanel;

    protected ConstraintParameter(String id, LocalizedString name, LocalizedString description, Object value) {
        this.id = id;
        this.displayName = name;
        this.description = description;
        this.value = value;
    }

    /** A parameter of the rule: it joins the rule's control parameters. */
    protected ConstraintParameter(Constraint rule, String id, Object value) {
        this(id, null, null, value);
        this.rule = rule;
        if (rule != null) rule.addControlParameter(this);
    }

    public String getNameID() {
        return id;
    }

    private String text(LocalizedString given, String suffix) {
        if (given != null) return given.getValue();
        if (rule != null) {
            try {
                return Constraint.getResourceBundle(rule.getClass()).getString(id + suffix);
            } catch (MissingResourceException e) {
                // no text: the id stands
            }
        }
        return suffix.equals(".NAME") ? id : "";
    }

    public String getName() {
        return text(displayName, ".NAME");
    }

    public String getDescription() {
        return text(description, ".DESCRIPTION");
    }

    public void setDisplayName(LocalizedString name) {
        this.displayName = name;
    }

    public void setDisplayDescription(LocalizedString description) {
        this.description = description;
    }

    public void setRule(Constraint rule) {
        if (this.rule == null) this.rule = rule;
    }

    public Object getValue() {
        return value;
    }

    public void setValue(Object value) {
        this.value = value;
    }

    /** Host: sets the value from the text given on the start's command line. */
    public void parseValue(String text) {
        setValue(text);
    }

    /** The value as the start prints it. */
    public String getValueAsString() {
        return String.valueOf(getValue());
    }

    /** The panel that edits this parameter (raw, so callers take it as the panel of their parameter's class). */
    @SuppressWarnings("rawtypes")
    public ConstraintParameterSettingPanel getSettingParameterPanel() {
        if (settingPanel == null) settingPanel = createSettingParameterPanel();
        return settingPanel;
    }

    public void setSettingParameterPanel(ConstraintParameterSettingPanel<?> panel) {
        this.settingPanel = panel;
    }

    /** The host's panel that edits this kind of parameter. */
    protected abstract ConstraintParameterSettingPanel<?> createSettingParameterPanel();
}
