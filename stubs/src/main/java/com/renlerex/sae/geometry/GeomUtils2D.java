/* Stand-in for the host program's GeomUtils2D: only what this project calls. */
package com.renlerex.sae.geometry;

import javax.vecmath.Vector3d;

/** Plan geometry helpers (z is ignored). */
public class GeomUtils2D {

    /** The smallest distance between two plan polygons; 0 when they overlap or touch. */
    public static double polygonPolygonDistance(Point[] a, Point[] b) {
        if (pointInPolygon(a[0], b) || pointInPolygon(b[0], a)) return 0;
        double best = Double.MAX_VALUE;
        for (int i = 0; i < a.length; i++) {
            for (int j = 0; j < b.length; j++) {
                best = Math.min(best, segmentDistance(a[i], a[(i + 1) % a.length], b[j], b[(j + 1) % b.length]));
            }
        }
        return best;
    }

    /** Writes the centroid of the plan polygon's area (of its corners when it has none) into the point. */
    public static void polygonCentroid(Point[] polygon, Point centroid) {
        double area = 0, x = 0, y = 0;
        for (int i = 0; i < polygon.length; i++) {
            Point a = polygon[i], b = polygon[(i + 1) % polygon.length];
            double cross = a.x * b.y - b.x * a.y;
            area += cross;
            x += (a.x + b.x) * cross;
            y += (a.y + b.y) * cross;
        }
        if (Math.abs(area) < 1e-9) {
            x = y = 0;
            for (Point p : polygon) {
                x += p.x / polygon.length;
                y += p.y / polygon.length;
            }
            centroid.set(x, y, polygon[0].z);
            return;
        }
        centroid.set(x / (3 * area), y / (3 * area), polygon[0].z);
    }

    /**
     * Sets out to the plan crossing of the line through p along d with the line through q along e;
     * false when they are parallel.
     */
    public static boolean rayRayIntersection(Point p, Vector3d d, Point q, Vector3d e, Point out) {
        double det = d.x * e.y - d.y * e.x;
        if (Math.abs(det) < 1e-12) return false;
        double t = ((q.x - p.x) * e.y - (q.y - p.y) * e.x) / det;
        out.set(p.x + t * d.x, p.y + t * d.y, p.z);
        return true;
    }

    /** Whether the point lies inside the plan polygon (even-odd rule). */
    public static boolean pointInPolygon(Point p, Point[] polygon) {
        boolean inside = false;
        for (int i = 0, j = polygon.length - 1; i < polygon.length; j = i++) {
            Point a = polygon[i], b = polygon[j];
            if ((a.y > p.y) != (b.y > p.y) && p.x < (b.x - a.x) * (p.y - a.y) / (b.y - a.y) + a.x) inside = !inside;
        }
        return inside;
    }

    /** The plan distance between two segments; 0 when they cross. */
    static double segmentDistance(Point a, Point b, Point c, Point d) {
        if (cross(a, b, c) * cross(a, b, d) < 0 && cross(c, d, a) * cross(c, d, b) < 0) return 0;
        return Math.min(Math.min(pointSegment(a, c, d), pointSegment(b, c, d)), Math.min(pointSegment(c, a, b), pointSegment(d, a, b)));
    }

    private static double cross(Point o, Point a, Point b) {
        return (a.x - o.x) * (b.y - o.y) - (a.y - o.y) * (b.x - o.x);
    }

    static double pointSegment(Point p, Point a, Point b) {
        double dx = b.x - a.x, dy = b.y - a.y, len = dx * dx + dy * dy;
        double t = len == 0 ? 0 : Math.max(0, Math.min(1, ((p.x - a.x) * dx + (p.y - a.y) * dy) / len));
        return Math.hypot(p.x - (a.x + t * dx), p.y - (a.y + t * dy));
    }
}
