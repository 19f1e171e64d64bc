/* Stand-in for the host program's SElement: only what this project calls. */
package com.renlerex.sae.renlerex.construction;

import com.renlerex.sae.redox.DoubleProperty;
import com.renlerex.sae.redox.Property;

import java.util.ArrayList;

/** A physical building element. */
public class SElement extends SProduct {
    private static final long serialVersionUID = 1L;
    public DoubleProperty volume = new DoubleProperty(this, "volume", DoubleProperty.VOLUME);
    /** The material layers, from one face to the other. */
    public Property<ArrayList<SMaterial>> material = new Property<>(this, "material", ArrayList.class);

    /**
     * For what stands in a wall (doors, windows, openings): the width runs along the wall, the
     * thickness across it, and the area is width by height (in m²).
     */
    protected Double calculateInWall(String property) {
        Double length = super.calculate("length");
        if (length == null) return null;
        switch (property) {
            case "width": return length;
            case "thickness": return super.calculate("width");
            case "area": return length * super.calculate("height") / 1e6;
            default: return super.calculate(property);
        }
    }
}
