/* Stand-in for the host program's SRoofType: only what this project calls. */
package com.renlerex.sae.renlerex.construction;

import com.renlerex.sae.renlerex.SType;

/** The construction type of Roof components. */
public class SRoofType extends SType {
    private static final long serialVersionUID = 1L;
}
