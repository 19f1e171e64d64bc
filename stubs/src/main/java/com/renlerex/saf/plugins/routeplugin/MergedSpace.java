/* Stand-in for the host program's MergedSpace: only what this project calls. */
package com.renlerex.saf.plugins.routeplugin;

import com.renlerex.sae.renlerex.construction.SSpace;

/**
 * The walkable area that a space forms with the spaces open to it. The stand-in merges no spaces:
 * a merged space is its one space.
 */
public class MergedSpace {
    private final SSpace space;

    MergedSpace(SSpace space) {
        this.space = space;
    }

    SSpace getSpace() {
        return space;
    }
}
