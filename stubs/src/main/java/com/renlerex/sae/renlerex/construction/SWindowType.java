/* Stand-in for the host program's SWindowType: only what this project calls. */
package com.renlerex.sae.renlerex.construction;

import com.renlerex.sae.renlerex.SType;

/** The construction type of Window components. */
public class SWindowType extends SType {
    private static final long serialVersionUID = 1L;
}
