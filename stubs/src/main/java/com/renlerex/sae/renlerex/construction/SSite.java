/* Stand-in for the host program's SSite: only what this project calls. */
package com.renlerex.sae.renlerex.construction;

/** The site. */
public class SSite extends SProduct {
    private static final long serialVersionUID = 1L;
}
