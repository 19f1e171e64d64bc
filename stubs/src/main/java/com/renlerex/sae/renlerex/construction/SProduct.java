/* Stand-in for the host program's SProduct: only what this project calls. */
package com.renlerex.sae.renlerex.construction;

import com.renlerex.sae.redox.DoubleProperty;
import com.renlerex.sae.renlerex.SEntity;

/** A product: an entity placed in the building. */
public class SProduct extends SEntity {
    private static final long serialVersionUID = 1L;
    public DoubleProperty bottomElevation = new DoubleProperty(this, "bottomElevation", DoubleProperty.LENGTH);
    public DoubleProperty topElevation = new DoubleProperty(this, "topElevation", DoubleProperty.LENGTH);
}
