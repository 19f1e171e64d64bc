/* Stand-in for the host program's ComponentDistancePlugin: only what this project calls. */
package com.renlerex.saf.plugins.componentdistanceplugin;

import com.renlerex.sae.geometry.GeomUtils2D;
import com.renlerex.sae.geometry.Point;
import com.renlerex.sae.renlerex.SEntity;
import com.renlerex.saf.plugins.layoutplugin.LayoutPlugin;

import java.awt.geom.Area;
import java.awt.geom.Rectangle2D;

/**
 * Distances between components, measured on their prisms (the host measures its triangle
 * meshes). A prism is its footprint times its height range, so the shortest distance in space
 * is the plan distance and the vertical gap put together.
 */
public class ComponentDistancePlugin {
    private static final ComponentDistancePlugin INSTANCE = new ComponentDistancePlugin();

    /** Minimum3D: shortest in space; Above / Below: up from a's top / down from a's bottom to b over their common plan area; Horizontal: shortest in plan at a level both reach. */
    public enum DistanceType { Minimum3D, Above, Below, Horizontal }

    public static ComponentDistancePlugin getInstance() {
        return INSTANCE;
    }

    /**
     * The distance from a to b by the type; p1 (on a) and p2 (on b) get the points it is measured
     * between. -1 when it can't be measured: a shape is missing, b doesn't reach above (below) a
     * or share plan area with it, or, for Horizontal, they share no level.
     */
    public double getThreeDdistance(SEntity a, SEntity b, Point p1, Point p2, DistanceType type) {
        Point[] fa = a.getFootprint(), fb = b.getFootprint();
        if (fa == null || fb == null) return -1;
        double a0 = a.getBottomLevel(), a1 = a.getTopLevel(), b0 = b.getBottomLevel(), b1 = b.getTopLevel();
        Area common = LayoutPlugin.getAreaCopy(a);
        common.intersect(LayoutPlugin.getArea(b));
        double plan = 0;
        if (common.isEmpty()) {
            if (type == DistanceType.Above || type == DistanceType.Below) return -1;
            plan = Math.sqrt(GeomUtils2D.polygonPolygonDistanceSqr(fa, fb, p1, p2));
        } else {
            Rectangle2D r = common.getBounds2D();
            p1.set(r.getCenterX(), r.getCenterY(), 0);
            p2.set(p1);
        }
        if (type == DistanceType.Above || type == DistanceType.Below) {
            boolean above = type == DistanceType.Above;
            if (above ? b1 <= a1 : b0 >= a0) return -1;
            double gap = Math.max(0, above ? b0 - a1 : a0 - b1);
            p1.z = above ? a1 : a0;
            p2.z = above ? a1 + gap : a0 - gap;
            return gap;
        }
        double gap = Math.max(0, Math.max(b0 - a1, a0 - b1));
        if (gap > 0 && type == DistanceType.Horizontal) return -1;
        p1.z = gap == 0 ? (Math.max(a0, b0) + Math.min(a1, b1)) / 2 : b0 > a1 ? a1 : a0;
        p2.z = gap == 0 ? p1.z : b0 > a1 ? b0 : b1;
        return Math.sqrt(plan * plan + gap * gap);
    }
}
