/* Stand-in for the host program's SGrossAreaCompartment: only what this project calls. */
package com.renlerex.sae.renlerex.construction;

/** The gross area of a storey, bounded by its external walls. */
public class SGrossAreaCompartment extends SCompartment {
    private static final long serialVersionUID = 1L;
}
