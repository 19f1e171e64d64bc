/* Stand-in for the host program's SRelatesToSpaces relation: only what this project calls. */
package com.renlerex.sae.renlerex;

import com.renlerex.sae.redox.Relation;

/** An element relates to spaces it serves: element to space. */
public class SRelatesToSpaces extends Relation {
    private static final long serialVersionUID = 1L;
}
