/* Stand-in for the host program's GeomUtils: only what this project calls. */
package com.renlerex.sae.geometry;

import com.renlerex.sae.renlerex.SEntity;
import com.renlerex.saf.plugins.java3dplugin.Java3dPlugin;
import com.renlerex.saf.plugins.java3dplugin.SceneModel;
import com.renlerex.saf.plugins.java3dplugin.TriangleIterator;
import com.renlerex.saf.plugins.layoutplugin.LayoutPlugin;
import com.renlerex.sai.pmi.IComponent;

import javax.vecmath.Point3d;
import javax.vecmath.Vector3d;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

/** Geometry helpers on plan polygons and on triangles. */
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

    /** The corners of the smallest rectangle around the plan points. */
    public static Point[] minimumAreaBoundingBox2d(Point[] points) {
        return RotatingCalipers.minimumAreaBoundingBox2D(points);
    }

    /** A hash of the component's prism: its corners and levels to the millimetre; 0 without shape. */
    public static long calculateGeometryHashValue(SEntity component) {
        Point[] fp = component.getFootprint();
        if (fp == null) return 0;
        long hash = 31 * Math.round(component.getBottomLevel()) + Math.round(component.getTopLevel());
        List<Point[]> rings = new ArrayList<>();
        rings.add(fp);
        if (component.getHoles() != null) rings.addAll(java.util.Arrays.asList(component.getHoles()));
        for (Point[] ring : rings) {
            for (Point p : ring) hash = 31 * (31 * hash + Math.round(p.x)) + Math.round(p.y);
        }
        return hash;
    }

    /** Whether the two components' prisms fill the same space: the same plan area and levels. */
    public static boolean checkComponentsVolumetricEquality(SEntity component1, SEntity component2) {
        if (component1.getFootprint() == null || component2.getFootprint() == null) return false;
        if (Math.abs(component1.getBottomLevel() - component2.getBottomLevel()) > 1
            || Math.abs(component1.getTopLevel() - component2.getTopLevel()) > 1) return false;
        java.awt.geom.Area difference = LayoutPlugin.getAreaCopy(component1);
        difference.exclusiveOr(LayoutPlugin.getAreaCopy(component2));
        return difference.isEmpty();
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

    /**
     * The smallest vertical distance between the two sets of triangles: between points above one
     * another. The stand-in takes each triangle as its plan shadow between its lowest and highest
     * points, which is exact for the faces of prisms. Fills the points of the two sets; MAX_VALUE
     * when no triangles lie above one another.
     */
    public static double verticalDistance(TriangleIterator a, TriangleIterator b, Point p1, Point p2) {
        return triangleDistance(a, b, p1, p2, 'v');
    }

    /** As verticalDistance, between points at the same height. */
    public static double horizontalDistance(TriangleIterator a, TriangleIterator b, Point p1, Point p2) {
        return triangleDistance(a, b, p1, p2, 'h');
    }

    /** As verticalDistance, in any direction. */
    public static double distance(TriangleIterator a, TriangleIterator b, Point p1, Point p2) {
        return triangleDistance(a, b, p1, p2, 'd');
    }

    /** The distance between the prisms of the two components, with their nearest points. */
    public static double distance(SEntity a, SEntity b, Point p1, Point p2) {
        SceneModel scene = Java3dPlugin.getInstance().getSceneModel();
        return distance(scene.getTriangleIterator(a), scene.getTriangleIterator(b), p1, p2);
    }

    private static List<Point[]> triangles(TriangleIterator it) {
        List<Point[]> out = new ArrayList<>();
        while (it.hasNext()) {
            Point[] t = {new Point(), new Point(), new Point()};
            it.next(t[0], t[1], t[2]);
            out.add(t);
        }
        return out;
    }

    private static double triangleDistance(TriangleIterator first, TriangleIterator second, Point p1, Point p2, char how) {
        double best = Double.MAX_VALUE;
        Point3d pa = new Point3d(), pb = new Point3d();
        List<Point[]> bs = triangles(second);
        for (Point[] a : triangles(first)) {
            double a0 = Math.min(a[0].z, Math.min(a[1].z, a[2].z)), a1 = Math.max(a[0].z, Math.max(a[1].z, a[2].z));
            for (Point[] b : bs) {
                double b0 = Math.min(b[0].z, Math.min(b[1].z, b[2].z)), b1 = Math.max(b[0].z, Math.max(b[1].z, b[2].z));
                double gap = Math.max(0, Math.max(a0, b0) - Math.min(a1, b1));
                if (how == 'h' && gap > 1e-9) continue;
                double plan = planDistance(a, b, pa, pb);
                if (how == 'v' && plan > 1e-6) continue;
                double d = how == 'h' ? plan : how == 'v' ? gap : Math.hypot(plan, gap);
                if (d < best) {
                    best = d;
                    double za = a1 < b0 ? a1 : a0 > b1 ? a0 : Math.max(a0, b0), zb = b1 < a0 ? b1 : b0 > a1 ? b0 : Math.max(a0, b0);
                    if (how == 'h') za = zb = (Math.max(a0, b0) + Math.min(a1, b1)) / 2;
                    p1.set(pa.x, pa.y, za);
                    p2.set(pb.x, pb.y, zb);
                }
            }
        }
        return best;
    }

    /** The plan distance of two triangles' shadows, with their nearest points; 0 when they meet. */
    private static double planDistance(Point[] a, Point[] b, Point3d pa, Point3d pb) {
        for (int k = 0; k < 2; k++) {
            for (Point3d p : k == 0 ? b : a) {
                if (inTriangle(p, k == 0 ? a : b)) {
                    pa.set(p.x, p.y, 0);
                    pb.set(p.x, p.y, 0);
                    return 0;
                }
            }
        }
        double best = Double.MAX_VALUE;
        Point qa = new Point(), qb = new Point();
        for (int i = 0; i < 3; i++) {
            for (int j = 0; j < 3; j++) {
                double d = Math.sqrt(GeomUtils2D.closestPoints(a[i], a[(i + 1) % 3], b[j], b[(j + 1) % 3], qa, qb));
                if (d < best) {
                    best = d;
                    pa.set(qa);
                    pb.set(qb);
                }
            }
        }
        return best;
    }

    private static double cross(double ax, double ay, double bx, double by) {
        return ax * by - ay * bx;
    }

    /** Whether the point lies in the plan shadow of a triangle that has one. */
    private static boolean inTriangle(Point3d p, Point3d[] t) {
        double area = cross(t[1].x - t[0].x, t[1].y - t[0].y, t[2].x - t[0].x, t[2].y - t[0].y);
        if (Math.abs(area) < 1e-9) return false;
        for (int i = 0; i < 3; i++) {
            Point3d u = t[i], v = t[(i + 1) % 3];
            if (cross(v.x - u.x, v.y - u.y, p.x - u.x, p.y - u.y) * Math.signum(area) < -1e-9) return false;
        }
        return true;
    }
}
