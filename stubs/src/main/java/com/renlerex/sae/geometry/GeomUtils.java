/* Stand-in for the host program's GeomUtils: only what this project calls. */
package com.renlerex.sae.geometry;

/** Geometry helpers on plan polygons. */
public class GeomUtils {

    /** The plan area of a polygon (absolute value of the shoelace sum). */
    public static double polygonArea(Point[] polygon) {
        double sum = 0;
        for (int i = 0; i < polygon.length; i++) {
            Point a = polygon[i], b = polygon[(i + 1) % polygon.length];
            sum += a.x * b.y - b.x * a.y;
        }
        return Math.abs(sum) / 2;
    }
}
