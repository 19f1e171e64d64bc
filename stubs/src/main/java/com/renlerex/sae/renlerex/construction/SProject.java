/* Stand-in for the host program's SProject: only what this project calls. */
package com.renlerex.sae.renlerex.construction;

import com.renlerex.sae.renlerex.SEntity;

/** The project. */
public class SProject extends SEntity {
    private static final long serialVersionUID = 1L;
}
