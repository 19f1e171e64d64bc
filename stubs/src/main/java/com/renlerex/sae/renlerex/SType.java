/* Stand-in for the host program's SType: only what this project calls. */
package com.renlerex.sae.renlerex;

import com.renlerex.sae.redox.Property;

/** A construction type; components point at it with their type property. */
public class SType extends SEntity {
    private static final long serialVersionUID = 1L;
    public Property<String> code = new Property<>(this, "code", String.class);
}
