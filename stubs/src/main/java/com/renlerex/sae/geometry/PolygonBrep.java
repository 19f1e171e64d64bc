/*
 * Stand-in for the host program's PolygonBrep: only what this project calls. The host's solids are
 * general boundary representations; the stand-in's are unions of prisms (plan areas between two
 * levels), which is what the model's components are and what solid operations make of them.
 * Faces between touching prisms of one solid stay among its polygons.
 */
package com.renlerex.sae.geometry;

import com.renlerex.sae.renlerex.SEntity;
import com.renlerex.saf.plugins.java3dplugin.TriangleIterator;
import com.renlerex.saf.plugins.layoutplugin.LayoutPlugin;

import javax.media.j3d.GeometryArray;
import javax.vecmath.Point3d;
import javax.vecmath.Vector3d;
import java.awt.geom.Area;
import java.awt.geom.Path2D;
import java.awt.geom.Rectangle2D;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

/** A solid: its prisms, and its boundary as triangles with outward normals. */
public class PolygonBrep {
    private static final double EPSILON = 1e-9;

    /** A prism of the solid: a plan area between two levels. */
    static final class Cell {
        final Area plan;
        final double z0, z1;

        Cell(Area plan, double z0, double z1) {
            this.plan = plan;
            this.z0 = z0;
            this.z1 = z1;
        }
    }

    /** A face of the solid. */
    public static class Polygon {
        private final Point3d[] points;
        private final Vector3d normal = new Vector3d();

        Polygon(Point3d[] points) {
            this.points = points;
            Vector3d a = new Vector3d(), b = new Vector3d();
            a.sub(points[1], points[0]);
            b.sub(points[2], points[0]);
            normal.cross(a, b);
            if (normal.lengthSquared() > 0) normal.normalize();
        }

        public Vector3d getNormal() {
            return normal;
        }
    }

    /** Finds the faces whose bounding boxes meet a box (by running through them all). */
    public class Bintree {
        public void searchBox(Point3d lower, Point3d upper, Collection<Polygon> out) {
            for (Polygon p : getPolygons()) {
                boolean meets = true;
                for (int axis = 0; axis < 3 && meets; axis++) {
                    double min = Double.MAX_VALUE, max = -Double.MAX_VALUE;
                    for (Point3d q : p.points) {
                        double v = axis == 0 ? q.x : axis == 1 ? q.y : q.z;
                        min = Math.min(min, v);
                        max = Math.max(max, v);
                    }
                    double lo = axis == 0 ? lower.x : axis == 1 ? lower.y : lower.z, hi = axis == 0 ? upper.x : axis == 1 ? upper.y : upper.z;
                    meets = min <= hi && max >= lo;
                }
                if (meets) out.add(p);
            }
        }
    }

    final List<Cell> cells = new ArrayList<>();
    private List<Polygon> polygons;

    PolygonBrep(List<Cell> cells) {
        for (Cell c : cells) add(c);
    }

    /** The prism of the component; empty when it has no shape. */
    public PolygonBrep(SEntity entity) {
        if (entity.getFootprint() != null) add(new Cell(new Area(LayoutPlugin.getArea(entity)), entity.getBottomLevel(), entity.getTopLevel()));
    }

    /** The prism over the plan shadow of the triangles, between their lowest and highest points, placed by the transformation when given. */
    public PolygonBrep(GeometryArray triangles, TransformationMatrix transformation) {
        Area plan = new Area();
        double z0 = Double.MAX_VALUE, z1 = -Double.MAX_VALUE;
        Point3d[] t = {new Point3d(), new Point3d(), new Point3d()};
        for (int i = 0; i + 2 < triangles.getVertexCount(); i += 3) {
            Path2D.Double path = new Path2D.Double();
            for (int k = 0; k < 3; k++) {
                triangles.getCoordinate(i + k, t[k]);
                if (transformation != null) transformation.transform(t[k]);
                z0 = Math.min(z0, t[k].z);
                z1 = Math.max(z1, t[k].z);
                if (k == 0) path.moveTo(t[k].x, t[k].y);
                else path.lineTo(t[k].x, t[k].y);
            }
            path.closePath();
            plan.add(new Area(path));
        }
        if (z1 > z0) add(new Cell(plan, z0, z1));
    }

    /** A surface made of the triangles; it holds no volume. */
    public PolygonBrep(TriangleIterator triangles) {
        polygons = new ArrayList<>();
        while (triangles.hasNext()) {
            Point3d[] t = {new Point3d(), new Point3d(), new Point3d()};
            triangles.next(t[0], t[1], t[2]);
            polygons.add(new Polygon(t));
        }
    }

    /** Adds a prism, joining it to one of the same levels. */
    private void add(Cell cell) {
        if (cell.plan.isEmpty() || cell.z1 - cell.z0 <= EPSILON) return;
        for (int i = 0; i < cells.size(); i++) {
            Cell c = cells.get(i);
            if (Math.abs(c.z0 - cell.z0) <= EPSILON && Math.abs(c.z1 - cell.z1) <= EPSILON) {
                Area plan = new Area(c.plan);
                plan.add(cell.plan);
                cells.set(i, new Cell(plan, c.z0, c.z1));
                return;
            }
        }
        cells.add(cell);
    }

    private List<Polygon> getPolygons() {
        if (polygons == null) {
            polygons = new ArrayList<>();
            for (Cell c : cells) faces(c);
        }
        return polygons;
    }

    /** The sides (an Area runs with its material on the right of each edge) and the top and bottom, strip by strip. */
    private void faces(Cell c) {
        for (Point[] ring : Polyline.outlines(c.plan, 0)) {
            for (int i = 0; i < ring.length; i++) {
                Point a = ring[i], b = ring[(i + 1) % ring.length];
                if (a.x == b.x && a.y == b.y) continue;
                polygons.add(new Polygon(new Point3d[] {at(b, c.z0), at(a, c.z0), at(a, c.z1)}));
                polygons.add(new Polygon(new Point3d[] {at(b, c.z0), at(a, c.z1), at(b, c.z1)}));
            }
        }
        List<Double> ys = new ArrayList<>();
        for (Point[] ring : Polyline.outlines(c.plan, 0)) for (Point p : ring) if (!ys.contains(p.y)) ys.add(p.y);
        ys.sort(null);
        Rectangle2D bounds = c.plan.getBounds2D();
        for (int i = 0; i + 1 < ys.size(); i++) {
            Area strip = new Area(new Rectangle2D.Double(bounds.getMinX() - 1, ys.get(i), bounds.getWidth() + 2, ys.get(i + 1) - ys.get(i)));
            strip.intersect(c.plan);
            for (Point[] piece : Polyline.outlines(strip, 0)) {
                for (int k = 1; k + 1 < piece.length; k++) {
                    Point a = piece[0], b = piece[k], d = piece[k + 1];
                    polygons.add(new Polygon(new Point3d[] {at(a, c.z1), at(d, c.z1), at(b, c.z1)}));
                    polygons.add(new Polygon(new Point3d[] {at(a, c.z0), at(b, c.z0), at(d, c.z0)}));
                }
            }
        }
    }

    private static Point3d at(Point p, double z) {
        return new Point3d(p.x, p.y, z);
    }

    public int getNumberOfPolygons() {
        return getPolygons().size();
    }

    public Point3d[] getPolygon(int index) {
        return getPolygons().get(index).points;
    }

    public int getNumberOfPoints() {
        return 3 * getNumberOfPolygons();
    }

    public Bintree getPolygonBintree() {
        return new Bintree();
    }

    /** The volume in cubic millimetres. */
    public double getVolume() {
        double v = 0;
        for (Cell c : cells) v += LayoutPlugin.getArea(c.plan) * 1e6 * (c.z1 - c.z0);
        return v;
    }

    public void getBoundingBox(Point3d lower, Point3d upper) {
        lower.set(Double.MAX_VALUE, Double.MAX_VALUE, Double.MAX_VALUE);
        upper.set(-Double.MAX_VALUE, -Double.MAX_VALUE, -Double.MAX_VALUE);
        for (Polygon p : getPolygons()) {
            for (Point3d q : p.points) {
                lower.set(Math.min(lower.x, q.x), Math.min(lower.y, q.y), Math.min(lower.z, q.z));
                upper.set(Math.max(upper.x, q.x), Math.max(upper.y, q.y), Math.max(upper.z, q.z));
            }
        }
    }
}
