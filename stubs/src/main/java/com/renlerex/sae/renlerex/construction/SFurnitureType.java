/* Stand-in for the host program's SFurnitureType: only what this project calls. */
package com.renlerex.sae.renlerex.construction;

import com.renlerex.sae.renlerex.SType;

/** The construction type of Furniture components. */
public class SFurnitureType extends SType {
    private static final long serialVersionUID = 1L;
}
