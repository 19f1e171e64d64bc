/* Stand-in for the host program's SStairType: only what this project calls. */
package com.renlerex.sae.renlerex.construction;

import com.renlerex.sae.renlerex.SType;

/** The construction type of Stair components. */
public class SStairType extends SType {
    private static final long serialVersionUID = 1L;
}
