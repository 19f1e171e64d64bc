/* Stand-in for the host program's ParameterChangedEvent: only what this project calls. */
package com.renlerex.sae.ui;

import com.renlerex.sae.greenox.ConstraintParameter;

import java.util.EventObject;

/** A parameter's value changed in a settings panel. */
public class ParameterChangedEvent extends EventObject {
    private static final long serialVersionUID = 1L;
    private final ConstraintParameter parameter;

    public ParameterChangedEvent(Object source) {
        this(source, null);
    }

    public ParameterChangedEvent(Object source, ConstraintParameter parameter) {
        super(source);
        this.parameter = parameter;
    }

    public ConstraintParameter getParameter() {
        return parameter;
    }
}
