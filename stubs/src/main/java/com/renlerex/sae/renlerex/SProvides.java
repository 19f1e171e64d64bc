/* Stand-in for the host program's SProvides relation: only what this project calls. */
package com.renlerex.sae.renlerex;

import com.renlerex.sae.redox.Relation;

/** An element provides a space boundary: element to boundary. */
public class SProvides extends Relation {
    private static final long serialVersionUID = 1L;
}
