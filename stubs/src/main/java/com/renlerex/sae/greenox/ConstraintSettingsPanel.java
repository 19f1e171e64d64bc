/* Stand-in for the host program's ConstraintSettingsPanel: only what this project calls. */
package com.renlerex.sae.greenox;

import com.renlerex.sae.ui.ParameterChangedEvent;
import com.renlerex.sae.ui.ParameterChangedListener;

import javax.swing.JPanel;
import java.util.ArrayList;
import java.util.List;

/**
 * A rule's settings panel. The host calls setConstraintValues when the user accepts it and
 * cancelParameterValues when the user cancels.
 */
public abstract class ConstraintSettingsPanel extends JPanel {
    private static final long serialVersionUID = 1L;
    private final List<ParameterChangedListener> listeners = new ArrayList<>();

    public boolean setConstraintValues() {
        return true;
    }

    public void cancelParameterValues() {
    }

    public void setEditable(boolean editable) {
        setEnabled(editable);
    }

    /** Host: hears of the changes the user makes in the panel. */
    public void addParameterChangedListener(ParameterChangedListener listener) {
        listeners.add(listener);
    }

    protected void fireParameterChanged(ParameterChangedEvent event) {
        for (ParameterChangedListener l : new ArrayList<>(listeners)) l.parameterChanged(event);
    }

    /** Tells the host that a value changed. */
    public void notifyParameterChange() {
        fireParameterChanged(new ParameterChangedEvent(this));
    }
}
