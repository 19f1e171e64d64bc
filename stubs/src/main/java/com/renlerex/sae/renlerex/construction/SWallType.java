/* Stand-in for the host program's SWallType: only what this project calls. */
package com.renlerex.sae.renlerex.construction;

import com.renlerex.sae.redox.Property;
import com.renlerex.sae.renlerex.SType;

/** The construction type of Wall components. */
public class SWallType extends SType {
    private static final long serialVersionUID = 1L;
    public Property<Boolean> isExternal = new Property<>(this, "isExternal", Boolean.class);
}
