/* Stand-in for the host program's SCableCarrierFitting: only what this project calls. */
package com.renlerex.sae.renlerex.construction.buildingservices;

/** A bend or junction of cable carriers. */
public class SCableCarrierFitting extends SDistributionFlowElement {
    private static final long serialVersionUID = 1L;
}
