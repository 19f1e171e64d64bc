/* Stand-in for the host program's ConstructionUtils: only what this project calls. */
package com.renlerex.sae.renlerex.construction.util;

import com.renlerex.sae.renlerex.SContains;
import com.renlerex.sae.renlerex.SEntity;
import com.renlerex.sae.renlerex.SFills;
import com.renlerex.sae.renlerex.SVoids;
import com.renlerex.sae.renlerex.construction.SBuildingStorey;
import com.renlerex.sae.renlerex.construction.SDoor;
import com.renlerex.sae.renlerex.construction.SElement;
import com.renlerex.sae.renlerex.construction.SOpening;
import com.renlerex.sae.renlerex.construction.SProduct;
import com.renlerex.sae.renlerex.construction.SSpace;
import com.renlerex.sae.renlerex.construction.SWall;
import com.renlerex.sae.renlerex.construction.SWindow;
import com.renlerex.sae.geometry.GeomUtils2D;
import com.renlerex.sae.geometry.Point;

import javax.vecmath.Vector3d;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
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

    /** The highest storey at or below the product's bottom level, else the lowest storey. */
    public static SBuildingStorey getNearestStorey(SProduct product) {
        SBuildingStorey below = null, lowest = null;
        double level = product.bottomElevation.getDoubleValue();
        for (SBuildingStorey s : product.getModel().getRootModel().findAll(SBuildingStorey.class)) {
            double e = s.bottomElevation.getDoubleValue();
            if (e <= level + 1 && (below == null || e > below.bottomElevation.getDoubleValue())) below = s;
            if (lowest == null || e < lowest.bottomElevation.getDoubleValue()) lowest = s;
        }
        return below != null ? below : lowest;
    }

    /**
     * Adds the openings of the space: those whose plan footprint touches the space's (within
     * 1 mm) and whose height range meets the space's.
     */
    public static void getSpaceOpenings(SSpace space, Collection openings) {
        Point[] spaceFootprint = space.getFootprint();
        if (spaceFootprint == null) return;
        for (SOpening opening : space.getModel().getRootModel().findAll(SOpening.class)) {
            Point[] fp = opening.getFootprint();
            if (fp != null && opening.getBottomLevel() < space.getTopLevel() && space.getBottomLevel() < opening.getTopLevel()
                && GeomUtils2D.polygonPolygonDistance(spaceFootprint, fp) <= 1) openings.add(opening);
        }
    }

    /** The first entity of the class that fills the opening, or null. */
    public static SEntity getFillFromOpening(SOpening opening, Class<?> type) {
        SortedSet<?> fills = opening.getRelated(SFills.class, false, type);
        return fills.isEmpty() ? null : (SEntity) fills.first();
    }

    /** Adds the spaces beside the openings that the element fills (or beside the element, when it is an opening). */
    public static void getOpeningSpaces(SElement element, Collection<SSpace> spaces) {
        Collection<SEntity> openings = element.getRelated(SFills.class, true, SEntity.class);
        if (element instanceof SOpening) openings.add(element);
        for (SSpace space : element.getModel().getRootModel().findAll(SSpace.class)) {
            Collection<SOpening> beside = new ArrayList<>();
            getSpaceOpenings(space, beside);
            beside.retainAll(openings);
            if (!beside.isEmpty()) spaces.add(space);
        }
    }

    /** Adds the walls that the openings filled by the doors or windows void. */
    public static void getWallsFromFills(Collection fills, Collection walls) {
        for (Object fill : fills) {
            for (SOpening opening : ((SEntity) fill).getRelated(SFills.class, true, SOpening.class)) walls.addAll(opening.getRelated(SVoids.class, true, SWall.class));
        }
    }

    /** Adds the entities of the class that fill the openings. */
    public static void getFillsFromOpenings(Collection openings, Class type, Collection fills) {
        for (Object o : openings) fills.addAll(((SEntity) o).getRelated(SFills.class, false, type));
    }

    /** Adds the openings of the space, and the doors and windows that fill them. */
    public static void getSpaceDoorsWindowsOpenings(SSpace space, Collection doors, Collection windows, Collection openings) {
        getSpaceOpenings(space, openings);
        getFillsFromOpenings(openings, SDoor.class, doors);
        getFillsFromOpenings(openings, SWindow.class, windows);
    }

    /**
     * The plan direction a door or window faces: the right-hand normal of the first longest side
     * of its footprint (for a box, the side of the lower y, or of the higher x when it is longer
     * along y), unless the model file gives it another; null when it has no shape.
     */
    public static Vector3d getDoorGlobalDirection(SEntity door) {
        if (door.getDirection() != null) {
            Vector3d given = new Vector3d(door.getDirection());
            given.normalize();
            return given;
        }
        Point[] fp = door.getFootprint();
        if (fp == null) return null;
        int longest = 0;
        for (int i = 0; i < fp.length; i++) {
            if (fp[i].distance(fp[(i + 1) % fp.length]) > fp[longest].distance(fp[(longest + 1) % fp.length]) + 1) longest = i;
        }
        Point a = fp[longest], b = fp[(longest + 1) % fp.length];
        Vector3d direction = new Vector3d(b.y - a.y, a.x - b.x, 0);
        direction.normalize();
        return direction;
    }

    /** The middle of the door's footprint at its bottom level; the origin when it has no shape. */
    public static Vector3d getDoorGlobalOrigin(SDoor door) {
        Vector3d origin = new Vector3d();
        Point[] footprint = door.getFootprint();
        if (footprint == null) return origin;
        for (Point p : footprint) origin.add(p);
        origin.scale(1.0 / footprint.length);
        return origin;
    }

    /** The two corners of the door's or window's footprint that lie furthest in the direction: its face on that side. */
    public static Point[] getDoorCornerPoints(SEntity door, Vector3d direction) {
        Point[] fp = door.getFootprint();
        double max = -Double.MAX_VALUE;
        for (Point p : fp) max = Math.max(max, p.x * direction.x + p.y * direction.y);
        List<Point> face = new ArrayList<>();
        for (Point p : fp) if (p.x * direction.x + p.y * direction.y > max - 1 && face.size() < 2) face.add(new Point(p));
        return face.toArray(new Point[0]);
    }

    /** The property's name in words: bottomElevation gives "Bottom elevation". */
    public static String getPropertyLocalizedName(String fieldName) {
        String words = fieldName.replaceAll("([a-z])([A-Z])", "$1 $2").toLowerCase();
        return Character.toUpperCase(words.charAt(0)) + words.substring(1);
    }
}
