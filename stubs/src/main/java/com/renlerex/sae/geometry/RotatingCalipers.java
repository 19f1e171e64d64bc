/* Stand-in for the host program's RotatingCalipers: only what this project calls. */
package com.renlerex.sae.geometry;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** The minimum-area bounding rectangle of a plan point set, by rotating calipers on its hull. */
public class RotatingCalipers {

    /** The corners of the smallest rectangle around the points, in order, at z of the first point. */
    public static Point[] minimumAreaBoundingBox2D(Point[] points) {
        Point[] hull = convexHull(points);
        double z = points.length > 0 ? points[0].z : 0;
        if (hull.length < 2) {
            Point p = hull.length == 1 ? hull[0] : new Point();
            return new Point[] {new Point(p.x, p.y, z), new Point(p.x, p.y, z), new Point(p.x, p.y, z), new Point(p.x, p.y, z)};
        }
        Point[] best = null;
        double bestArea = Double.MAX_VALUE;
        for (int i = 0; i < hull.length; i++) {
            Point a = hull[i], b = hull[(i + 1) % hull.length];
            double len = Math.hypot(b.x - a.x, b.y - a.y);
            if (len == 0) continue;
            double ux = (b.x - a.x) / len, uy = (b.y - a.y) / len;
            double minU = Double.MAX_VALUE, maxU = -Double.MAX_VALUE, minV = Double.MAX_VALUE, maxV = -Double.MAX_VALUE;
            for (Point p : hull) {
                double u = p.x * ux + p.y * uy, v = -p.x * uy + p.y * ux;
                minU = Math.min(minU, u);
                maxU = Math.max(maxU, u);
                minV = Math.min(minV, v);
                maxV = Math.max(maxV, v);
            }
            double area = (maxU - minU) * (maxV - minV);
            if (area < bestArea - 1e-9) {
                bestArea = area;
                best = new Point[] {corner(minU, minV, ux, uy, z), corner(maxU, minV, ux, uy, z),
                    corner(maxU, maxV, ux, uy, z), corner(minU, maxV, ux, uy, z)};
            }
        }
        return best;
    }

    private static Point corner(double u, double v, double ux, double uy, double z) {
        return new Point(u * ux - v * uy, u * uy + v * ux, z);
    }

    /** The longer side of the minimum bounding rectangle, as two points. */
    public static Point[] getLongerBoundingBoxSegment(Point[] points) {
        Point[] r = minimumAreaBoundingBox2D(points);
        return r[0].distance(r[1]) >= r[1].distance(r[2]) ? new Point[] {r[0], r[1]} : new Point[] {r[1], r[2]};
    }

    /** The shorter side of the minimum bounding rectangle, as two points. */
    public static Point[] getShorterBoundingBoxSegment(Point[] points) {
        Point[] r = minimumAreaBoundingBox2D(points);
        return r[0].distance(r[1]) < r[1].distance(r[2]) ? new Point[] {r[0], r[1]} : new Point[] {r[1], r[2]};
    }

    /** The plan convex hull, counter-clockwise (monotone chain). */
    public static Point[] convexHull(Point[] points) {
        Point[] p = points.clone();
        Arrays.sort(p, (a, b) -> a.x != b.x ? Double.compare(a.x, b.x) : Double.compare(a.y, b.y));
        List<Point> hull = new ArrayList<>();
        for (int pass = 0; pass < 2; pass++) {
            int start = hull.size();
            for (int i = 0; i < p.length; i++) {
                Point q = p[pass == 0 ? i : p.length - 1 - i];
                while (hull.size() >= start + 2 && cross(hull.get(hull.size() - 2), hull.get(hull.size() - 1), q) <= 0) {
                    hull.remove(hull.size() - 1);
                }
                hull.add(q);
            }
            hull.remove(hull.size() - 1);
        }
        return hull.toArray(new Point[0]);
    }

    private static double cross(Point o, Point a, Point b) {
        return (a.x - o.x) * (b.y - o.y) - (a.y - o.y) * (b.x - o.x);
    }
}
