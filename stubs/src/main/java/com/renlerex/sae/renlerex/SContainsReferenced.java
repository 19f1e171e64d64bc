/* Stand-in for the host program's SContainsReferenced relation: only what this project calls. */
package com.renlerex.sae.renlerex;

import com.renlerex.sae.redox.Relation;

/** A spatial element refers to an element that another one contains: container to element. */
public class SContainsReferenced extends Relation {
    private static final long serialVersionUID = 1L;
}
