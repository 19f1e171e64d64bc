/* Stand-in for the host program's ConstraintParameterSettingPanel: only what this project calls. */
package com.renlerex.sae.greenox;

import com.renlerex.sae.ui.ParameterChangedEvent;
import com.renlerex.sae.ui.ParameterChangedListener;

import javax.swing.JLabel;
import java.awt.Component;
import java.awt.event.HierarchyEvent;
import java.util.ArrayList;
import java.util.List;

/**
 * Edits one parameter: a name component (a label) and a value component. The components are
 * made when first asked for; cancel restores the value the parameter had then.
 */
public abstract class ConstraintParameterSettingPanel<P extends ConstraintParameter> {
    protected ConstraintParameter parameter;
    private Component nameComponent;
    private Component valueComponent;
    private boolean enabled = true;
    private final Object savedValue;
    private final List<ParameterChangedListener> listeners = new ArrayList<>();

    protected ConstraintParameterSettingPanel(P parameter) {
        this.parameter = parameter;
        this.savedValue = parameter.getValue();
    }

    public ConstraintParameter getParameter() {
        return parameter;
    }

    protected Component createNameComponent() {
        JLabel label = new JLabel(parameter.getName());
        label.setToolTipText(parameter.getDescription());
        return label;
    }

    protected abstract Component createValueComponent();

    public Component getNameComponent() {
        if (nameComponent == null) nameComponent = createNameComponent();
        return nameComponent;
    }

    /** The value component; each time it is shown it shows the parameter's value, also one set after it was made. */
    public Component getValueComponent() {
        if (valueComponent == null) {
            valueComponent = createValueComponent();
            valueComponent.addHierarchyListener(e -> {
                if ((e.getChangeFlags() & HierarchyEvent.SHOWING_CHANGED) != 0 && valueComponent.isShowing()) showValue();
            });
        }
        return valueComponent;
    }

    /** Sets the value component to the parameter's value; for the components that copy it. */
    protected void showValue() {
    }

    public boolean isEnabled() {
        return enabled;
    }

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
        getNameComponent().setEnabled(enabled);
        getValueComponent().setEnabled(enabled);
    }

    /** Puts back the value the parameter had when the panel was made. */
    public void cancel() {
        parameter.setValue(savedValue);
    }

    public void addConstraintParameterChangedListener(ParameterChangedListener listener) {
        listeners.add(listener);
    }

    /** Tells the listeners that the value changed. */
    public void notifyParameterChange() {
        ParameterChangedEvent event = new ParameterChangedEvent(this, parameter);
        for (ParameterChangedListener l : new ArrayList<>(listeners)) l.parameterChanged(event);
    }
}
