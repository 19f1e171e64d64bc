/* Stand-in for the host program's ItemFilter: only what this project calls. */
package com.renlerex.sae.redox;

import com.renlerex.sae.greenox.ProblemStateInterface;

/** Selects the states of entities in problems. */
public interface ItemFilter {
    boolean accept(ProblemStateInterface state);
}
