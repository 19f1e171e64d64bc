/* Stand-in for the host program's SBeamType: only what this project calls. */
package com.renlerex.sae.renlerex.construction;

import com.renlerex.sae.renlerex.SType;

/** The construction type of Beam components. */
public class SBeamType extends SType {
    private static final long serialVersionUID = 1L;
}
