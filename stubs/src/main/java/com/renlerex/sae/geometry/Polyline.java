/* Stand-in for the host program's Polyline: only what this project calls. */
package com.renlerex.sae.geometry;

import com.renlerex.saf.plugins.layoutplugin.LayoutPlugin;

import java.awt.geom.Area;
import java.awt.geom.PathIterator;
import java.util.ArrayList;
import java.util.List;

/** Operations on plan polygons. */
public class Polyline {

    /** The polygons where the two plan polygons overlap; none when they only touch or lie apart. */
    public static Point[][] intersect(Point[] a, Point[] b) {
        Area area = LayoutPlugin.polygonToArea(a);
        area.intersect(LayoutPlugin.polygonToArea(b));
        return outlines(area, 0);
    }

    /**
     * Stand-in: the closed outlines of the plan area at level z, outer ones and those of its
     * holes; the two kinds run in opposite directions.
     */
    public static Point[][] outlines(Area area, double z) {
        List<Point[]> out = new ArrayList<>();
        List<Point> ring = new ArrayList<>();
        double[] c = new double[6];
        for (PathIterator it = area.getPathIterator(null, 0.1); !it.isDone(); it.next()) {
            if (it.currentSegment(c) == PathIterator.SEG_CLOSE) {
                out.add(ring.toArray(new Point[0]));
                ring.clear();
            } else {
                ring.add(new Point(c[0], c[1], z));
            }
        }
        return out.toArray(new Point[0][]);
    }
}
