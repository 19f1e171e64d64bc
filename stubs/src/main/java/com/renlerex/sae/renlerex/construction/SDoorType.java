/* Stand-in for the host program's SDoorType: only what this project calls. */
package com.renlerex.sae.renlerex.construction;

import com.renlerex.sae.renlerex.SType;

/** The construction type of Door components. */
public class SDoorType extends SType {
    private static final long serialVersionUID = 1L;
}
