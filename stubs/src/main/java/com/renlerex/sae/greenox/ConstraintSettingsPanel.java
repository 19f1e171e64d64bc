/* Stand-in for the host program's ConstraintSettingsPanel: only what this project calls. */
package com.renlerex.sae.greenox;

import com.renlerex.sae.ui.ParameterChangedEvent;

import javax.swing.JPanel;

/**
 * A rule's settings panel. The host calls setConstraintValues when the user accepts it and
 * cancelParameterValues when the user cancels.
 */
public abstract class ConstraintSettingsPanel extends JPanel {
    private static final long serialVersionUID = 1L;

    public boolean setConstraintValues() {
        return true;
    }

    public void cancelParameterValues() {
    }

    public void setEditable(boolean editable) {
        setEnabled(editable);
    }

    /** Tells the host's listeners of a change; the stand-in host listens to no settings panel. */
    protected void fireParameterChanged(ParameterChangedEvent event) {
    }

    /** Tells the host that a value changed. */
    public void notifyParameterChange() {
        fireParameterChanged(new ParameterChangedEvent(this));
    }
}
