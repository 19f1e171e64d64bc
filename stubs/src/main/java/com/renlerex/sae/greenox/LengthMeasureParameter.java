/* Stand-in for the host program's LengthMeasureParameter: only what this project calls. */
package com.renlerex.sae.greenox;

import com.renlerex.sae.util.LocalizedString;

/** A length in mm. */
public class LengthMeasureParameter extends RealParameter {
    private static final long serialVersionUID = 1L;

    public LengthMeasureParameter(String id, LocalizedString name, LocalizedString description, Double value) {
        super(id, name, description, value);
    }

    public LengthMeasureParameter(Constraint rule, String id) {
        super(rule, id);
    }
}
