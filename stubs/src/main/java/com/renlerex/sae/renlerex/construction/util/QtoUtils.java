/* Stand-in for the host program's QtoUtils: only what this project calls. */
package com.renlerex.sae.renlerex.construction.util;

import com.renlerex.sae.renlerex.SEntity;
import com.renlerex.sae.renlerex.construction.SProduct;

/** Quantities of entities. */
public class QtoUtils {

    /** The bottom level: the given bottom elevation, else the prism's (global either way here). */
    public static double getBottomElevation(SEntity entity, boolean global) {
        return entity instanceof SProduct ? ((SProduct) entity).bottomElevation.getDoubleValue() : entity.getBottomLevel();
    }
}
