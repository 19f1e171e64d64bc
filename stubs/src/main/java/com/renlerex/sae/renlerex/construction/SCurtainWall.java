/* Stand-in for the host program's SCurtainWall: only what this project calls. */
package com.renlerex.sae.renlerex.construction;

import com.renlerex.sae.redox.DoubleProperty;

/** A curtain wall. */
public class SCurtainWall extends SElement {
    private static final long serialVersionUID = 1L;
    public DoubleProperty area = new DoubleProperty(this, "area", DoubleProperty.AREA);
    public DoubleProperty height = new DoubleProperty(this, "height", DoubleProperty.LENGTH);
    public DoubleProperty length = new DoubleProperty(this, "length", DoubleProperty.LENGTH);
}
