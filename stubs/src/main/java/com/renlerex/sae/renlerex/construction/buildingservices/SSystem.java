/* Stand-in for the host program's SSystem: only what this project calls. */
package com.renlerex.sae.renlerex.construction.buildingservices;

import com.renlerex.sae.renlerex.SEntity;

/** A building-services system; it groups its components (rel Groups SYSTEM COMPONENT ...). */
public class SSystem extends SEntity {
    private static final long serialVersionUID = 1L;
}
