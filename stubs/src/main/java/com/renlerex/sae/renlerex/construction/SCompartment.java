/* Stand-in for the host program's SCompartment: only what this project calls. */
package com.renlerex.sae.renlerex.construction;

import com.renlerex.sae.redox.DoubleProperty;

/** A compartment: a zone of the building. */
public class SCompartment extends SProduct {
    private static final long serialVersionUID = 1L;
    public DoubleProperty area = new DoubleProperty(this, "area", DoubleProperty.AREA);
    public DoubleProperty volume = new DoubleProperty(this, "volume", DoubleProperty.VOLUME);
    public DoubleProperty height = new DoubleProperty(this, "height", DoubleProperty.LENGTH);
}
