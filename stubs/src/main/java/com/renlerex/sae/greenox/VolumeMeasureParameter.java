/* Stand-in for the host program's VolumeMeasureParameter: only what this project calls. */
package com.renlerex.sae.greenox;

/** A volume in mm³. */
public class VolumeMeasureParameter extends RealParameter {
    private static final long serialVersionUID = 1L;

    public VolumeMeasureParameter(Constraint rule, String id) {
        super(rule, id);
    }
}
