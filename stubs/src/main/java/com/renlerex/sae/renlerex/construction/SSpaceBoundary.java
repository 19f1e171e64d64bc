/* Stand-in for the host program's SSpaceBoundary: only what this project calls. */
package com.renlerex.sae.renlerex.construction;

import com.renlerex.sae.redox.DoubleProperty;
import com.renlerex.sae.renlerex.SEntity;

/** A boundary of a space, provided by an element. */
public class SSpaceBoundary extends SEntity {
    private static final long serialVersionUID = 1L;
    public DoubleProperty area = new DoubleProperty(this, "area", DoubleProperty.AREA);
}
