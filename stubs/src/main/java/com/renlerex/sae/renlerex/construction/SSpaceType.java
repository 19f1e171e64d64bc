/* Stand-in for the host program's SSpaceType: only what this project calls. */
package com.renlerex.sae.renlerex.construction;

import com.renlerex.sae.renlerex.SType;

/** The construction type of Space components. */
public class SSpaceType extends SType {
    private static final long serialVersionUID = 1L;
}
