/* Stand-in for the host program's SElement: only what this project calls. */
package com.renlerex.sae.renlerex.construction;

import com.renlerex.sae.redox.DoubleProperty;

/** A physical building element. */
public class SElement extends SProduct {
    private static final long serialVersionUID = 1L;
    public DoubleProperty volume = new DoubleProperty(this, "volume", DoubleProperty.VOLUME);

    /**
     * For what stands in a wall (doors, windows, openings): the width runs along the wall, the
     * thickness across it, and the area is width by height.
     */
    protected Double calculateInWall(String property) {
        Double length = super.calculate("length");
        if (length == null) return null;
        switch (property) {
            case "width": return length;
            case "thickness": return super.calculate("width");
            case "area": return length * super.calculate("height");
            default: return super.calculate(property);
        }
    }
}
