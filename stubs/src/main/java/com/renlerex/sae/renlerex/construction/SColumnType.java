/* Stand-in for the host program's SColumnType: only what this project calls. */
package com.renlerex.sae.renlerex.construction;

import com.renlerex.sae.renlerex.SType;

/** The construction type of Column components. */
public class SColumnType extends SType {
    private static final long serialVersionUID = 1L;
}
