/* Stand-in for the host program's SBeam: only what this project calls. */
package com.renlerex.sae.renlerex.construction;

import com.renlerex.sae.redox.DoubleProperty;

/** A beam. */
public class SBeam extends SElement {
    private static final long serialVersionUID = 1L;
    public DoubleProperty length = new DoubleProperty(this, "length", DoubleProperty.LENGTH);
    public DoubleProperty width = new DoubleProperty(this, "width", DoubleProperty.LENGTH);
    public DoubleProperty height = new DoubleProperty(this, "height", DoubleProperty.LENGTH);
    public DoubleProperty areaOfBottomSurface = new DoubleProperty(this, "areaOfBottomSurface", DoubleProperty.AREA);
    public DoubleProperty profHeight = new DoubleProperty(this, "profHeight", DoubleProperty.LENGTH);
    public DoubleProperty profWidth = new DoubleProperty(this, "profWidth", DoubleProperty.LENGTH);

    /** The profile is the cross-section: the prism's plan width and its height. */
    public Double calculate(String property) {
        return super.calculate(property.startsWith("prof") ? property.substring(4).toLowerCase() : property);
    }
}
