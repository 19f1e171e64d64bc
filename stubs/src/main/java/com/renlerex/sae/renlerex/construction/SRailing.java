/* Stand-in for the host program's SRailing: only what this project calls. */
package com.renlerex.sae.renlerex.construction;

import com.renlerex.sae.redox.DoubleProperty;

/** A railing. */
public class SRailing extends SElement {
    private static final long serialVersionUID = 1L;
    public DoubleProperty height = new DoubleProperty(this, "height", DoubleProperty.LENGTH);
    public DoubleProperty length = new DoubleProperty(this, "length", DoubleProperty.LENGTH);
}
