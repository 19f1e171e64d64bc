/* Stand-in for the host program's ConstructionUtils: only what this project calls. */
package com.renlerex.sae.renlerex.construction.util;

import com.renlerex.sae.renlerex.SContains;
import com.renlerex.sae.renlerex.SEntity;
import com.renlerex.sae.renlerex.SFills;
import com.renlerex.sae.renlerex.SVoids;
import com.renlerex.sae.renlerex.construction.SBuildingStorey;

import java.util.SortedSet;

/** Helpers on building entities. */
public class ConstructionUtils {

    /**
     * The storey of the entity: itself when it is a storey, else the storey that contains it, or
     * the element it fills or voids; null when there is none.
     */
    public static SEntity getStoreyObject(SEntity entity) {
        if (entity instanceof SBuildingStorey) return entity;
        SortedSet<SBuildingStorey> storeys = entity.getRelated(SContains.class, false, SBuildingStorey.class);
        if (!storeys.isEmpty()) return storeys.first();
        for (Class<?> host : new Class<?>[] {SFills.class, SVoids.class}) {
            for (SEntity e : entity.getRelated(host, true, SEntity.class)) {
                SEntity storey = getStoreyObject(e);
                if (storey != null) return storey;
            }
        }
        return null;
    }
}
