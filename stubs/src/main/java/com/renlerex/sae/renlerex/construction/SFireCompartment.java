/* Stand-in for the host program's SFireCompartment: only what this project calls. */
package com.renlerex.sae.renlerex.construction;

import com.renlerex.sae.redox.Property;
/** A fire compartment. */
public class SFireCompartment extends SCompartment {
    private static final long serialVersionUID = 1L;
    public Property<String> useClass = new Property<>(this, "useClass", String.class);
}
