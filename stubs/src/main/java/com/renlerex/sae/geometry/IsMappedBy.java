/* Stand-in for the host program's IsMappedBy relation: only what this project calls. */
package com.renlerex.sae.geometry;

import com.renlerex.sae.redox.Relation;

/** A source shape is mapped by the shapes that place it: source to mapped shape. */
public class IsMappedBy extends Relation {
    private static final long serialVersionUID = 1L;
}
