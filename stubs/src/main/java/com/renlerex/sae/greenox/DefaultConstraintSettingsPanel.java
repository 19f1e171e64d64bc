/* Stand-in for the host program's DefaultConstraintSettingsPanel: only what this project calls. */
package com.renlerex.sae.greenox;

import com.renlerex.sae.ui.ParameterChangedEvent;
import com.renlerex.sae.ui.ParameterChangedListener;

import javax.swing.BorderFactory;
import javax.swing.JPanel;
import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.util.ArrayList;
import java.util.List;

/**
 * A settings panel laid out in a grid: each added parameter's name and value components on a row.
 * The rule's panels add the parameters they show (the stand-in ignores the flag); the host's
 * default panel shows them all.
 */
public class DefaultConstraintSettingsPanel extends ConstraintSettingsPanel implements ParameterChangedListener {
    private static final long serialVersionUID = 1L;
    private final Constraint rule;
    private final List<ConstraintParameter> parameters = new ArrayList<>();
    private int row;

    public DefaultConstraintSettingsPanel(Constraint rule, boolean flag) {
        this.rule = rule;
        setLayout(new GridBagLayout());
    }

    /** Host: the default panel of a rule, with all its control parameters. */
    public static DefaultConstraintSettingsPanel createDefault(Constraint rule) {
        DefaultConstraintSettingsPanel panel = new DefaultConstraintSettingsPanel(rule, true);
        for (ConstraintParameter p : rule.getControlParameters()) panel.addParameter(p, true);
        return panel;
    }

    public void addParameter(ConstraintParameter parameter, boolean showName) {
        addParameter(parameter, 0, 2, showName);
    }

    public void addParameter(ConstraintParameter parameter, int gridx, int gridwidth, boolean showName) {
        addParameter(parameter, gridx, gridwidth, showName, true);
    }

    /**
     * Adds the parameter's components on a new row, the name left of the value when shown; else
     * the value shows the name itself: a check box as its text, any other in a titled border.
     */
    public void addParameter(ConstraintParameter parameter, int gridx, int gridwidth, boolean showName, boolean fill) {
        ConstraintParameterSettingPanel<?> panel = parameter.getSettingParameterPanel();
        panel.addConstraintParameterChangedListener(this);
        parameters.add(parameter);
        GridBagConstraints c = new GridBagConstraints();
        c.gridy = row++;
        c.insets = new Insets(2, 4, 2, 4);
        c.anchor = GridBagConstraints.WEST;
        int x = gridx;
        if (showName) {
            c.gridx = x++;
            add(panel.getNameComponent(), c);
        }
        c.gridx = x;
        c.gridwidth = Math.max(1, gridwidth - (showName ? 1 : 0));
        c.fill = fill ? GridBagConstraints.HORIZONTAL : GridBagConstraints.NONE;
        c.weightx = 1;
        Component value = panel.getValueComponent();
        if (!showName && panel instanceof BooleanParameterSettingPanel) {
            ((BooleanParameterSettingPanel) panel).setTextEnabled(true);
        } else if (!showName) {
            JPanel titled = new JPanel(new BorderLayout());
            titled.setBorder(BorderFactory.createTitledBorder(parameter.getName()));
            titled.add(value);
            value = titled;
        }
        add(value, c);
    }

    public void parameterChanged(ParameterChangedEvent event) {
        rule.resetChecked();
        fireParameterChanged(event);
    }

    public void cancelParameterValues() {
        for (ConstraintParameter p : parameters) p.getSettingParameterPanel().cancel();
    }

    public void setEditable(boolean editable) {
        for (ConstraintParameter p : parameters) p.getSettingParameterPanel().setEnabled(editable);
    }
}
