/* Stand-in for the host program's SBuilding: only what this project calls. */
package com.renlerex.sae.renlerex.construction;

/** The building. */
public class SBuilding extends SProduct {
    private static final long serialVersionUID = 1L;
}
