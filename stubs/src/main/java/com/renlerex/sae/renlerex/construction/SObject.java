/* Stand-in for the host program's SObject: only what this project calls. */
package com.renlerex.sae.renlerex.construction;

import com.renlerex.sae.redox.DoubleProperty;

/** Any other object. */
public class SObject extends SElement {
    private static final long serialVersionUID = 1L;
    public DoubleProperty bottomArea = new DoubleProperty(this, "bottomArea", DoubleProperty.AREA);
    public DoubleProperty height = new DoubleProperty(this, "height", DoubleProperty.LENGTH);
    public DoubleProperty width = new DoubleProperty(this, "width", DoubleProperty.LENGTH);
    public DoubleProperty length = new DoubleProperty(this, "length", DoubleProperty.LENGTH);
}
