/* Stand-in for the host program's CancelParametersSupport: only what this project calls. */
package com.renlerex.sae.greenox;

import java.util.ArrayList;
import java.util.List;

/** Remembers a rule's parameter values so that cancel can put them back. */
public class CancelParametersSupport {
    private final ConstraintParameter[] parameters;
    private final List<Object> values = new ArrayList<>();

    public CancelParametersSupport(Constraint rule) {
        parameters = rule.getControlParameters();
        for (ConstraintParameter p : parameters) values.add(p.getValue());
    }

    public void cancel() {
        for (int i = 0; i < parameters.length; i++) parameters[i].setValue(values.get(i));
    }
}
