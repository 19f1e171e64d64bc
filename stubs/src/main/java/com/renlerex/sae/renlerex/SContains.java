/* Stand-in for the host program's SContains relation: only what this project calls. */
package com.renlerex.sae.renlerex;

import com.renlerex.sae.redox.Relation;

/** A spatial element (storey, space, building) contains an element: container to content. */
public class SContains extends Relation {
    private static final long serialVersionUID = 1L;
}
