/* Stand-in for the host program's SSlab: only what this project calls. */
package com.renlerex.sae.renlerex.construction;

import com.renlerex.sae.redox.DoubleProperty;

/** A slab. */
public class SSlab extends SElement {
    private static final long serialVersionUID = 1L;
    public DoubleProperty area = new DoubleProperty(this, "area", DoubleProperty.AREA);
    public DoubleProperty areaOfOpenings = new DoubleProperty(this, "areaOfOpenings", DoubleProperty.AREA);
    public DoubleProperty grossArea = new DoubleProperty(this, "grossArea", DoubleProperty.AREA);
    public DoubleProperty perimeter = new DoubleProperty(this, "perimeter", DoubleProperty.LENGTH);
    public DoubleProperty perimeterOfOpenings = new DoubleProperty(this, "perimeterOfOpenings", DoubleProperty.LENGTH);
    public DoubleProperty perimeterTotal = new DoubleProperty(this, "perimeterTotal", DoubleProperty.LENGTH);
    public DoubleProperty thickness = new DoubleProperty(this, "thickness", DoubleProperty.LENGTH);
    public DoubleProperty bottomArea = new DoubleProperty(this, "bottomArea", DoubleProperty.AREA);
    public DoubleProperty width = new DoubleProperty(this, "width", DoubleProperty.LENGTH);
    public DoubleProperty length = new DoubleProperty(this, "length", DoubleProperty.LENGTH);

    /** The thickness of a slab is its height. */
    public Double calculate(String property) {
        return super.calculate(property.equals("thickness") ? "height" : property);
    }
}
