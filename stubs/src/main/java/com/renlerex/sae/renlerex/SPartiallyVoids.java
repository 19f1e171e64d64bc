/* Stand-in for the host program's SPartiallyVoids relation: only what this project calls. */
package com.renlerex.sae.renlerex;

import com.renlerex.sae.redox.Relation;

/** An opening partially voids an element: opening to element. */
public class SPartiallyVoids extends Relation {
    private static final long serialVersionUID = 1L;
}
