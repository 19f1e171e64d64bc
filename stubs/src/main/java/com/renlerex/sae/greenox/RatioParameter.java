/* Stand-in for the host program's RatioParameter: only what this project calls. */
package com.renlerex.sae.greenox;

/** An older parameter of a ratio, found in rules stored before their two ratio limits. */
public class RatioParameter extends RealParameter {
    private static final long serialVersionUID = 1L;

    public RatioParameter(Constraint rule, String id) {
        super(rule, id);
    }
}
