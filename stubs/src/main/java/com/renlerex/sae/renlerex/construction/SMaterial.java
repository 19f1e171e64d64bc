/* Stand-in for the host program's SMaterial: only what this project calls. */
package com.renlerex.sae.renlerex.construction;

import com.renlerex.sae.redox.DoubleProperty;
import com.renlerex.sae.renlerex.SEntity;

/** A material layer of an element. */
public class SMaterial extends SEntity {
    private static final long serialVersionUID = 1L;
    public DoubleProperty thickness = new DoubleProperty(this, "thickness", DoubleProperty.LENGTH);
}
