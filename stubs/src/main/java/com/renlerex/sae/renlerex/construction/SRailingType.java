/* Stand-in for the host program's SRailingType: only what this project calls. */
package com.renlerex.sae.renlerex.construction;

import com.renlerex.sae.renlerex.SType;

/** The construction type of Railing components. */
public class SRailingType extends SType {
    private static final long serialVersionUID = 1L;
}
