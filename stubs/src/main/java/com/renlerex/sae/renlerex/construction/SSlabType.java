/* Stand-in for the host program's SSlabType: only what this project calls. */
package com.renlerex.sae.renlerex.construction;

import com.renlerex.sae.renlerex.SType;

/** The construction type of Slab components. */
public class SSlabType extends SType {
    private static final long serialVersionUID = 1L;
}
