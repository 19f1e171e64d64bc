/*
 * Stand-in for the host program's UserDefinedRelations: only what this project calls. The host
 * derives these relations from the model; the stand-in does the plainest version on the prisms.
 */
package com.renlerex.saf.plugins.userdefinedrelationsplugin;

import com.renlerex.sae.geometry.GeomUtils2D;
import com.renlerex.sae.redox.Item;
import com.renlerex.sae.renlerex.SContains;
import com.renlerex.sae.renlerex.SEntity;
import com.renlerex.sae.renlerex.construction.SBuildingStorey;
import com.renlerex.sae.renlerex.construction.SSpace;
import com.renlerex.sae.renlerex.construction.util.ConstructionUtils;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

/**
 * Relations the host derives. NearestSpaces runs from a component to the spaces nearest to it in
 * plan among those whose height range meets its own (several when equally near). FederatedFloors
 * runs from a floor to the components of the floor; a floor stands for every storey of the model
 * (of any sub-model) at the same elevation, so from a component it leads to all of those.
 */
public enum UserDefinedRelations {
    NearestSpaces, FederatedFloors;

    /** The relation of that name, or null. */
    public static UserDefinedRelations getRelationByName(String name) {
        for (UserDefinedRelations r : values()) if (r.name().equals(name)) return r;
        return null;
    }

    /** The items one step from the item in the given direction. */
    public List<Item> getRelated(Item item, boolean forward) {
        List<Item> out = new ArrayList<>();
        if (!(item instanceof SEntity) || ((SEntity) item).getModel() == null) return out;
        SEntity entity = (SEntity) item;
        Collection<SEntity> all = new ArrayList<>();
        entity.getModel().getRootModel().findAll(SEntity.class, null, true, all);
        if (this == NearestSpaces) {
            if (forward) {
                out.addAll(nearestSpaces(entity, all));
            } else if (entity instanceof SSpace) {
                for (SEntity e : all) if (!(e instanceof SSpace) && nearestSpaces(e, all).contains(entity)) out.add(e);
            }
        } else if (forward ? entity instanceof SBuildingStorey : !(entity instanceof SBuildingStorey)) {
            SEntity storey = forward ? entity : ConstructionUtils.getStoreyObject(entity);
            for (SEntity s : all) {
                if (!(storey instanceof SBuildingStorey) || !(s instanceof SBuildingStorey) || level(s) != level(storey)) continue;
                if (forward) out.addAll(s.getRelated(SContains.class, true, SEntity.class));
                else out.add(s);
            }
        }
        return out;
    }

    private static double level(SEntity storey) {
        return ((SBuildingStorey) storey).bottomElevation.getDoubleValue();
    }

    private static List<SSpace> nearestSpaces(SEntity entity, Collection<SEntity> all) {
        List<SSpace> nearest = new ArrayList<>();
        if (entity instanceof SSpace || entity.getFootprint() == null) return nearest;
        double best = Double.MAX_VALUE;
        for (SEntity e : all) {
            if (!(e instanceof SSpace) || e.getFootprint() == null || e.getBottomLevel() >= entity.getTopLevel()
                || entity.getBottomLevel() >= e.getTopLevel()) continue;
            double d = GeomUtils2D.polygonPolygonDistance(entity.getFootprint(), e.getFootprint());
            if (d < best - 1) nearest.clear();
            if (d < best + 1) nearest.add((SSpace) e);
            best = Math.min(best, d);
        }
        return nearest;
    }
}
