/* Stand-in for the host program's QtoUtils: only what this project calls. */
package com.renlerex.sae.renlerex.construction.util;

import com.renlerex.sae.renlerex.SEntity;
import com.renlerex.sae.renlerex.construction.SElement;
import com.renlerex.sae.renlerex.construction.SProduct;
import com.renlerex.sae.renlerex.construction.SSpace;
import com.renlerex.sae.renlerex.construction.SWall;

/** Quantities of entities. */
public class QtoUtils {

    /** The bottom level: the given bottom elevation, else the prism's (global either way here). */
    public static double getBottomElevation(SEntity entity, boolean global) {
        return entity instanceof SProduct ? ((SProduct) entity).bottomElevation.getDoubleValue() : entity.getBottomLevel();
    }

    /** The volume the model gives, else the prism's; 0 without shape. */
    public static double getVolume(SEntity entity) {
        if (entity instanceof SElement) return ((SElement) entity).volume.getDoubleValue();
        if (entity instanceof SSpace) return ((SSpace) entity).volume.getDoubleValue();
        Double volume = entity.calculate("volume");
        return volume == null ? 0 : volume;
    }

    /** The top level: the given top elevation, else the prism's (global either way here). */
    public static double getTopElevation(SEntity entity, boolean global) {
        return entity instanceof SProduct ? ((SProduct) entity).topElevation.getDoubleValue() : entity.getTopLevel();
    }

    /** The wall's thickness: the given one, else the short side of its footprint. */
    public static double getThickness(SWall wall) {
        return wall.thickness.getDoubleValue();
    }

    /** The thickness of a slab or roof from bottom to top: the height of its prism. */
    public static double getVerticalThickness(SEntity entity) {
        return entity.getTopLevel() - entity.getBottomLevel();
    }
}
