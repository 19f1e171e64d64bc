/* Stand-in for the host program's SOpening: only what this project calls. */
package com.renlerex.sae.renlerex.construction;

import com.renlerex.sae.redox.DoubleProperty;

/** An opening in an element. */
public class SOpening extends SElement {
    private static final long serialVersionUID = 1L;
    public DoubleProperty area = new DoubleProperty(this, "area", DoubleProperty.AREA);
    public DoubleProperty width = new DoubleProperty(this, "width", DoubleProperty.LENGTH);
    public DoubleProperty height = new DoubleProperty(this, "height", DoubleProperty.LENGTH);

    public Double calculate(String property) {
        return calculateInWall(property);
    }
}
