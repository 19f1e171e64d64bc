/* Stand-in for the host program's SFlowSegment: only what this project calls. */
package com.renlerex.sae.renlerex.construction.buildingservices;

/** A straight piece of a flow: a duct, a pipe, a cable carrier. */
public class SFlowSegment extends SDistributionFlowElement {
    private static final long serialVersionUID = 1L;
}
