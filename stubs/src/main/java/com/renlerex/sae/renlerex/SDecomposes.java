/* Stand-in for the host program's SDecomposes relation: only what this project calls. */
package com.renlerex.sae.renlerex;

import com.renlerex.sae.redox.Relation;

/** A whole is decomposed into parts: whole to part. */
public class SDecomposes extends Relation {
    private static final long serialVersionUID = 1L;
}
