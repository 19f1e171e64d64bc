/* Stand-in for the host program's relation of a covering to what it covers: only what this project calls. */
package com.renlerex.sae.renlerex;

import com.renlerex.sae.redox.Relation;

/** A covering covers an element, e.g. insulation a duct: covering to element. */
public class SCovers extends Relation {
    private static final long serialVersionUID = 1L;
}
