/* Stand-in for the host program's SVoids relation: only what this project calls. */
package com.renlerex.sae.renlerex;

import com.renlerex.sae.redox.Relation;

/** An opening voids an element: opening to element. */
public class SVoids extends Relation {
    private static final long serialVersionUID = 1L;
}
