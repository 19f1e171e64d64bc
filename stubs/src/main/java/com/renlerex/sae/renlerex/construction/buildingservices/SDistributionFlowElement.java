/* Stand-in for the host program's SDistributionFlowElement: only what this project calls. */
package com.renlerex.sae.renlerex.construction.buildingservices;

/** A distribution element that carries the flow. */
public class SDistributionFlowElement extends SDistributionElement {
    private static final long serialVersionUID = 1L;
}
