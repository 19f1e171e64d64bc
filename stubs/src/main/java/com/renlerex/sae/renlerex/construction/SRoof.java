/* Stand-in for the host program's SRoof: only what this project calls. */
package com.renlerex.sae.renlerex.construction;

import com.renlerex.sae.redox.DoubleProperty;

/** A roof. */
public class SRoof extends SElement {
    private static final long serialVersionUID = 1L;
    public DoubleProperty area = new DoubleProperty(this, "area", DoubleProperty.AREA);
    public DoubleProperty perimeter = new DoubleProperty(this, "perimeter", DoubleProperty.LENGTH);
    public DoubleProperty thickness = new DoubleProperty(this, "thickness", DoubleProperty.LENGTH);
    public DoubleProperty height = new DoubleProperty(this, "height", DoubleProperty.LENGTH);

    /** The thickness of a roof is its height. */
    public Double calculate(String property) {
        return super.calculate(property.equals("thickness") ? "height" : property);
    }
}
