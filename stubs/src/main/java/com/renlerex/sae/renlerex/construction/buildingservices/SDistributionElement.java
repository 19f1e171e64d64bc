/* Stand-in for the host program's SDistributionElement: only what this project calls. */
package com.renlerex.sae.renlerex.construction.buildingservices;

import com.renlerex.sae.renlerex.construction.SElement;

/** An element of a building-services distribution system. */
public class SDistributionElement extends SElement {
    private static final long serialVersionUID = 1L;
}
