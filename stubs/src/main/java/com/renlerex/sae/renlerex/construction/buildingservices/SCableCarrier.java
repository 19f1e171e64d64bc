/* Stand-in for the host program's SCableCarrier: only what this project calls. */
package com.renlerex.sae.renlerex.construction.buildingservices;

/** A cable tray or ladder. */
public class SCableCarrier extends SFlowSegment {
    private static final long serialVersionUID = 1L;
}
