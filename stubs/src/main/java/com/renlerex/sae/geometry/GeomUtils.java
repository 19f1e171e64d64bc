/* Stand-in for the host program's GeomUtils: only what this project calls. */
package com.renlerex.sae.geometry;

import com.renlerex.sae.renlerex.SEntity;
import com.renlerex.sai.pmi.IComponent;

import javax.vecmath.Point3d;
import javax.vecmath.Vector3d;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

/** Geometry helpers on plan polygons. */
public class GeomUtils {

    /**
     * The pieces of the outline (a closed plan polygon) that lie farther than the plan tolerance
     * from every edge of the other outlines (closed polygons too), each as two points.
     */
    public static Point[][] findSegmentsNotCoveredBySegments(Point[] outline, Point[][] others, double xyTolerance, double zTolerance) {
        List<Point[]> out = new ArrayList<>();
        for (int i = 0; i < outline.length; i++) {
            Point a = outline[i], b = outline[(i + 1) % outline.length];
            double len = a.distance(b);
            if (len < 1e-9) continue;
            List<double[]> covered = new ArrayList<>();
            for (Point[] other : others) {
                for (int j = 0; j < other.length; j++) {
                    double[] iv = coveredInterval(a, b, other[j], other[(j + 1) % other.length], xyTolerance);
                    if (iv != null) covered.add(iv);
                }
            }
            covered.sort((x, y) -> Double.compare(x[0], y[0]));
            double from = 0;
            for (double[] iv : covered) {
                if (iv[0] > from + 1e-6) out.add(new Point[] {along(a, b, from), along(a, b, iv[0])});
                from = Math.max(from, iv[1]);
            }
            if (from < 1 - 1e-6) out.add(new Point[] {along(a, b, from), along(a, b, 1)});
        }
        return out.toArray(new Point[0][]);
    }

    /**
     * The pieces of the component's footprint outline (and the outlines of its holes) farther
     * than the plan tolerance from the footprints of the others.
     */
    public static Point[][] findSegmentsNotCoveredByComponents(IComponent component, Collection<?> others, double xyTolerance, double zTolerance) {
        Point[] outline = ((SEntity) component).getFootprint();
        if (outline == null) return new Point[0][];
        List<Point[]> footprints = new ArrayList<>();
        for (Object o : others) {
            Point[] fp = ((SEntity) o).getFootprint();
            if (fp != null && o != component) footprints.add(fp);
        }
        return findSegmentsNotCoveredBySegments(outline, footprints.toArray(new Point[0][]), xyTolerance, zTolerance);
    }

    private static Point along(Point a, Point b, double t) {
        Point p = new Point();
        p.interpolate(a, b, t);
        return p;
    }

    /**
     * The part [t0, t1] of segment a-b (0 at a, 1 at b) whose points lie within the tolerance of
     * segment c-d, or null. The plan distance to a segment is convex along a line, so the part is
     * one interval around the nearest point.
     */
    private static double[] coveredInterval(Point a, Point b, Point c, Point d, double tolerance) {
        java.util.function.DoubleUnaryOperator f = t -> GeomUtils2D.pointSegment(along(a, b, t), c, d);
        double lo = 0, hi = 1;
        for (int k = 0; k < 60; k++) {
            double m1 = lo + (hi - lo) / 3, m2 = hi - (hi - lo) / 3;
            if (f.applyAsDouble(m1) <= f.applyAsDouble(m2)) hi = m2;
            else lo = m1;
        }
        double best = (lo + hi) / 2;
        if (f.applyAsDouble(best) > tolerance) return null;
        return new double[] {edge(f, best, 0, tolerance), edge(f, best, 1, tolerance)};
    }

    /** Between inside (within tolerance) and the end, the last parameter within tolerance. */
    private static double edge(java.util.function.DoubleUnaryOperator f, double inside, double end, double tolerance) {
        if (f.applyAsDouble(end) <= tolerance) return end;
        double in = inside, out = end;
        for (int k = 0; k < 60; k++) {
            double m = (in + out) / 2;
            if (f.applyAsDouble(m) <= tolerance) in = m;
            else out = m;
        }
        return in;
    }

    /** The distance between two points. */
    public static double distance(Point p1, Point p2) {
        return p1.distance(p2);
    }

    /** The plan distance between segments p1-p2 and q1-q2; 0 when they cross. */
    public static double distance(Point p1, Point p2, Point q1, Point q2) {
        return GeomUtils2D.segmentDistance(p1, p2, q1, q2);
    }

    /**
     * A boolean operation on two intervals carried in the x coordinates of their end points
     * (a1-a2 and b1-b2). Only 'i', the intersection, is done: one piece, or none when they don't
     * meet.
     */
    public static Point[][] boolean1d(Point a1, Point a2, Point b1, Point b2, char operation) {
        if (operation != 'i') throw new UnsupportedOperationException("boolean1d " + operation);
        double from = Math.max(Math.min(a1.x, a2.x), Math.min(b1.x, b2.x));
        double to = Math.min(Math.max(a1.x, a2.x), Math.max(b1.x, b2.x));
        if (from > to) return new Point[0][];
        return new Point[][] {{new Point(from, 0, 0), new Point(to, 0, 0)}};
    }

    /** The plan area of a polygon (absolute value of the shoelace sum). */
    public static double polygonArea(Point[] polygon) {
        return Math.abs(signedPolygonArea(polygon));
    }

    /** The plan area of a polygon, positive when it runs counter-clockwise. */
    public static double signedPolygonArea(Point[] polygon) {
        double sum = 0;
        for (int i = 0; i < polygon.length; i++) {
            Point a = polygon[i], b = polygon[(i + 1) % polygon.length];
            sum += a.x * b.y - b.x * a.y;
        }
        return sum / 2;
    }

    /** Sets out to (p1 - p0) x (p2 - p0): the triangle's normal, twice its area long. */
    public static void triangleCrossProduct(Point3d p0, Point3d p1, Point3d p2, Vector3d out) {
        Vector3d a = new Vector3d(), b = new Vector3d();
        a.sub(p1, p0);
        b.sub(p2, p0);
        out.cross(a, b);
    }

    /** Makes the vector one long; false, leaving it as it is, when it has no length. */
    public static boolean safeNormalize(Vector3d v) {
        double length = v.length();
        if (length < 1e-12) return false;
        v.scale(1 / length);
        return true;
    }

    /** Whether the point lies on the segment from a to b. */
    public static boolean isPointBetweenPoints(Point a, Point b, Point p) {
        return p.distance(a) + p.distance(b) <= a.distance(b) + 1e-6;
    }
}
