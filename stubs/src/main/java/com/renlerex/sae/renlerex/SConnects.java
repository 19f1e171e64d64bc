/* Stand-in for the host program's SConnects relation: only what this project calls. */
package com.renlerex.sae.renlerex;

import com.renlerex.sae.redox.Relation;

/** An element connects to another: from to to. */
public class SConnects extends Relation {
    private static final long serialVersionUID = 1L;
}
