/* Stand-in for the host program's SBoundedBy relation: only what this project calls. */
package com.renlerex.sae.renlerex;

import com.renlerex.sae.redox.Relation;

/** A space or compartment is bounded by an element: space to element. */
public class SBoundedBy extends Relation {
    private static final long serialVersionUID = 1L;
}
