/* Stand-in for the host program's SObjectType: only what this project calls. */
package com.renlerex.sae.renlerex.construction;

import com.renlerex.sae.renlerex.SType;

/** The construction type of Object components. */
public class SObjectType extends SType {
    private static final long serialVersionUID = 1L;
}
