/* Stand-in for the host program's EntityFilterInterface: only what this project calls. */
package com.renlerex.sae.redox;

import java.io.Serializable;

/** Selects entities. */
public interface EntityFilterInterface extends Serializable {
    boolean accept(Entity entity);
}
