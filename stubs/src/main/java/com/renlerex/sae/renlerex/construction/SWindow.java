/* Stand-in for the host program's SWindow: only what this project calls. */
package com.renlerex.sae.renlerex.construction;

import com.renlerex.sae.redox.DoubleProperty;

/** A window; its width runs along its host wall. */
public class SWindow extends SElement {
    private static final long serialVersionUID = 1L;
    public DoubleProperty area = new DoubleProperty(this, "area", DoubleProperty.AREA);
    public DoubleProperty width = new DoubleProperty(this, "width", DoubleProperty.LENGTH);
    public DoubleProperty height = new DoubleProperty(this, "height", DoubleProperty.LENGTH);

    public Double calculate(String property) {
        return calculateInWall(property);
    }
}
