/* Stand-in for the host program's GeomUtils2D: only what this project calls. */
package com.renlerex.sae.geometry;

import javax.vecmath.Tuple3d;
import javax.vecmath.Vector3d;

/** Plan geometry helpers (z is ignored). */
public class GeomUtils2D {

    /**
     * The smallest squared plan distance between the outlines of two polygons (0 where they
     * cross); the closest points go into pa and pb.
     */
    public static double polygonPolygonDistanceSqr(Point[] a, Point[] b, Point pa, Point pb) {
        double best = Double.MAX_VALUE;
        Point ca = new Point(), cb = new Point();
        for (int i = 0; i < a.length; i++) {
            for (int j = 0; j < b.length; j++) {
                double d = closestPoints(a[i], a[(i + 1) % a.length], b[j], b[(j + 1) % b.length], ca, cb);
                if (d < best) {
                    best = d;
                    pa.set(ca);
                    pb.set(cb);
                }
            }
        }
        return best;
    }

    /** The squared plan distance between segments ab and cd; their closest points go into pa and pc. */
    static double closestPoints(Point a, Point b, Point c, Point d, Point pa, Point pc) {
        double ca = cross(c, d, a), cb = cross(c, d, b);
        if (cross(a, b, c) * cross(a, b, d) < 0 && ca * cb < 0) {
            pa.interpolate(a, b, ca / (ca - cb));
            pc.set(pa);
            return 0;
        }
        Point q = new Point();
        double best = Double.MAX_VALUE;
        Point[][] pairs = {{a, c, d}, {b, c, d}, {c, a, b}, {d, a, b}};
        for (int k = 0; k < pairs.length; k++) {
            double dist = closestOnSegment(pairs[k][0], pairs[k][1], pairs[k][2], q);
            if (dist < best) {
                best = dist;
                (k < 2 ? pa : pc).set(pairs[k][0]);
                (k < 2 ? pc : pa).set(q);
            }
        }
        return best;
    }

    /** The point of segment ab closest to p in plan goes into out; the squared plan distance. */
    private static double closestOnSegment(Point p, Point a, Point b, Point out) {
        double dx = b.x - a.x, dy = b.y - a.y, len = dx * dx + dy * dy;
        double t = len == 0 ? 0 : Math.max(0, Math.min(1, ((p.x - a.x) * dx + (p.y - a.y) * dy) / len));
        out.interpolate(a, b, t);
        return (p.x - out.x) * (p.x - out.x) + (p.y - out.y) * (p.y - out.y);
    }

    /**
     * Fills the four corners of the rectangle around segment ab whose long sides lie width away
     * from it and whose ends reach extension beyond a and b (all four at a when a equals b).
     */
    public static void getSegmentRectangle(Point a, Point b, double width, double extension, Tuple3d[] corners) {
        double len = Math.hypot(b.x - a.x, b.y - a.y);
        double ux = len == 0 ? 0 : (b.x - a.x) / len, uy = len == 0 ? 0 : (b.y - a.y) / len;
        double[][] ends = {{a.x - ux * extension, a.y - uy * extension}, {b.x + ux * extension, b.y + uy * extension}};
        int[][] order = {{0, 1}, {1, 1}, {1, -1}, {0, -1}};
        for (int i = 0; i < 4; i++) {
            double[] e = ends[order[i][0]];
            corners[i].set(e[0] - uy * width * order[i][1], e[1] + ux * width * order[i][1], a.z);
        }
    }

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

    /** The plan distance between the points. */
    public static double length(Point a, Point b) {
        return Math.hypot(b.x - a.x, b.y - a.y);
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
