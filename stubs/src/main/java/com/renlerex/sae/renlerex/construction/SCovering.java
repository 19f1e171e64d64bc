/* Stand-in for the host program's SCovering: only what this project calls. */
package com.renlerex.sae.renlerex.construction;

import com.renlerex.sae.redox.DoubleProperty;

/** A covering of other elements. */
public class SCovering extends SElement {
    private static final long serialVersionUID = 1L;
    public DoubleProperty area = new DoubleProperty(this, "area", DoubleProperty.AREA);
    public DoubleProperty thickness = new DoubleProperty(this, "thickness", DoubleProperty.LENGTH);
}
