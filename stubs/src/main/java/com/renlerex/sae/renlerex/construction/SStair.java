/* Stand-in for the host program's SStair: only what this project calls. */
package com.renlerex.sae.renlerex.construction;

import com.renlerex.sae.redox.DoubleProperty;

/** A stair. */
public class SStair extends SElement {
    private static final long serialVersionUID = 1L;
    public DoubleProperty bottomArea = new DoubleProperty(this, "bottomArea", DoubleProperty.AREA);
    public DoubleProperty height = new DoubleProperty(this, "height", DoubleProperty.LENGTH);
    public DoubleProperty width = new DoubleProperty(this, "width", DoubleProperty.LENGTH);
    public DoubleProperty depth = new DoubleProperty(this, "depth", DoubleProperty.LENGTH);
}
