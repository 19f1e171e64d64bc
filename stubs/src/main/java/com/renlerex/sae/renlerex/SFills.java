/* Stand-in for the host program's SFills relation: only what this project calls. */
package com.renlerex.sae.renlerex;

import com.renlerex.sae.redox.Relation;

/** A door or window fills an opening: filler to opening. */
public class SFills extends Relation {
    private static final long serialVersionUID = 1L;
}
