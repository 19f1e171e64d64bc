/* Stand-in for the host program's Issue: only what this project calls. */
package com.renlerex.sae.redox;

import java.util.Set;

/** A problem found in a model. */
public interface Issue {
    String getName();

    void setName(String name);

    Set<Entity> getInvolvedEntities();
}
