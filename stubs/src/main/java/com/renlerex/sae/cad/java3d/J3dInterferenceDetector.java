/*
 * Stand-in for the host program's J3dInterferenceDetector: only what this project calls. The host
 * detects clashes on the triangle meshes of the model; the stand-in does the plainest honest
 * version on prisms: two prisms clash when their footprints overlap in plan with a positive area
 * and their height ranges overlap; touching prisms don't clash.
 */
package com.renlerex.sae.cad.java3d;

import com.renlerex.sae.cad.IntersectionInformation;
import com.renlerex.sae.geometry.GEntity;
import com.renlerex.sae.geometry.GeomUtils;
import com.renlerex.sae.geometry.Point;
import com.renlerex.sae.geometry.RotatingCalipers;
import com.renlerex.sae.redox.EntityFilterInterface;
import com.renlerex.sae.renlerex.SDecomposes;
import com.renlerex.sae.renlerex.SEntity;
import com.renlerex.saf.plugins.layoutplugin.LayoutPlugin;

import java.awt.geom.Area;
import java.awt.geom.Rectangle2D;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/** Finds the clashes of the loaded model's prisms. */
public class J3dInterferenceDetector {

    /**
     * Adds the clashes of the entity's geometry (its parts' when it has none of its own) with the
     * geometry of every other entity of the model that the filter accepts; the filter is handed
     * the candidate's geometry.
     */
    public void getIntersections(SEntity entity, EntityFilterInterface filter, Collection<IntersectionInformation> out) {
        List<GEntity> own = geometries(entity);
        List<SEntity> candidates = new ArrayList<>();
        entity.getModel().getRootModel().findAll(SEntity.class, null, true, candidates);
        for (SEntity candidate : candidates) {
            GEntity other = candidate.getGeometry();
            if (candidate == entity || other == null || own.contains(other)) continue;
            for (GEntity g : own) {
                IntersectionInformation ii = intersect(g, other);
                if (ii != null && filter.accept(other)) out.add(ii);
            }
        }
    }

    /** The clashes between the two entities' geometries; empty when they don't clash. */
    public Set<IntersectionInformation> getIntersectionInfo(SEntity first, SEntity second) {
        Set<IntersectionInformation> out = new HashSet<>();
        for (GEntity a : geometries(first)) {
            for (GEntity b : geometries(second)) {
                IntersectionInformation ii = a == b ? null : intersect(a, b);
                if (ii != null) out.add(ii);
            }
        }
        return out;
    }

    /** The entity's geometry, else the geometries of its parts at any depth. */
    private static List<GEntity> geometries(SEntity entity) {
        List<GEntity> out = new ArrayList<>();
        if (entity.getGeometry() != null) {
            out.add(entity.getGeometry());
        } else {
            for (SEntity part : entity.getRelated(SDecomposes.class, true, SEntity.class, Integer.MAX_VALUE)) {
                if (part.getGeometry() != null) out.add(part.getGeometry());
            }
        }
        return out;
    }

    private static IntersectionInformation intersect(GEntity first, GEntity second) {
        SEntity a = (SEntity) first.getParent(), b = (SEntity) second.getParent();
        double bottom = Math.max(a.getBottomLevel(), b.getBottomLevel());
        double top = Math.min(a.getTopLevel(), b.getTopLevel());
        if (top <= bottom) return null;
        Area plan = LayoutPlugin.getArea(a);
        plan.intersect(LayoutPlugin.getArea(b));
        List<Point[]> polygons = new ArrayList<>(), holes = new ArrayList<>();
        LayoutPlugin.areaToPolygons(plan, polygons, holes);
        double planArea = 0;
        List<Point> points = new ArrayList<>();
        for (Point[] polygon : polygons) {
            planArea += GeomUtils.polygonArea(polygon);
            points.addAll(Arrays.asList(polygon));
        }
        for (Point[] hole : holes) planArea -= GeomUtils.polygonArea(hole);
        if (planArea <= 1e-6) return null;
        double volume = planArea * (top - bottom), volumeA = first.getVolume(), volumeB = second.getVolume();
        Point[] outline = points.toArray(new Point[0]);
        Point[] rect = RotatingCalipers.minimumAreaBoundingBox2D(outline);
        Rectangle2D box = plan.getBounds2D();
        double tolerance = 1e-6 * Math.max(volumeA, volumeB);
        return new IntersectionInformation(first, second, new double[] {volumeA, volumeB, volume},
            rect[0].distance(rect[1]), rect[1].distance(rect[2]),
            new Point(box.getMinX(), box.getMinY(), bottom), new Point(box.getMaxX(), box.getMaxY(), top),
            RotatingCalipers.convexHull(outline),
            Math.abs(volume - volumeA) <= tolerance && Math.abs(volume - volumeB) <= tolerance);
    }
}
