/* Stand-in for the host program's SFireCompartment: only what this project calls. */
package com.renlerex.sae.renlerex.construction;

import com.renlerex.sae.redox.Property;
import com.renlerex.sae.renlerex.SBoundedBy;

/** A fire compartment. */
public class SFireCompartment extends SCompartment {
    private static final long serialVersionUID = 1L;
    public Property<String> useClass = new Property<>(this, "useClass", String.class);

    /**
     * Whether the wall bounds a fire compartment (SBoundedBy from the compartment, as the model
     * file or the compartmentation task gives it).
     */
    public static boolean isFireWall(SWall wall) {
        return !wall.getRelated(SBoundedBy.class, false, SFireCompartment.class).isEmpty();
    }
}
