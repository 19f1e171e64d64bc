/* Stand-in for the host program's SHasGeometry relation: only what this project calls. */
package com.renlerex.sae.renlerex;

import com.renlerex.sae.redox.Relation;

/** An entity has a geometry: entity to geometry. */
public class SHasGeometry extends Relation {
    private static final long serialVersionUID = 1L;
}
