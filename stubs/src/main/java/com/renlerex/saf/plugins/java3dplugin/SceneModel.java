/* Stand-in for the host program's SceneModel: only what this project calls. */
package com.renlerex.saf.plugins.java3dplugin;

import com.renlerex.sae.geometry.GeomUtils;
import com.renlerex.sae.geometry.Point;
import com.renlerex.sae.redox.Entity;
import com.renlerex.sae.renlerex.SEntity;
import com.renlerex.sai.pmi.IComponent;
import com.renlerex.saf.plugins.modelsearchtreeplugin.ModelSearchTreePlugin;

import javax.media.j3d.Transform3D;
import javax.vecmath.Point3d;
import javax.vecmath.Vector3d;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

/**
 * The shapes of the loaded model in the 3D view: here the components' prisms. As triangles, a
 * prism gives its side faces (those of its holes too) and its bottom and top faces; these last
 * cover the whole outline, holes left out.
 */
public class SceneModel {

    /**
     * Fills the corners (either may be null) of the entity's bounding box; when it has no shape,
     * an empty box (lower above upper) and false.
     */
    public boolean getBounds(Entity entity, Point3d lower, Point3d upper) {
        if (ModelSearchTreePlugin.getInstance().getBounds((IComponent) entity, lower, upper)) return true;
        double max = Double.MAX_VALUE;
        if (lower != null) lower.set(max, max, max);
        if (upper != null) upper.set(-max, -max, -max);
        return false;
    }

    /**
     * Where the component's shape is placed. Prisms are not turned, so it is a move to the lower
     * corner of the bounding box; no move when the component has no shape.
     */
    public Transform3D getTransform(SEntity entity) {
        Transform3D transform = new Transform3D();
        Point3d lower = new Point3d();
        if (getBounds(entity, lower, null)) transform.setTranslation(new Vector3d(lower));
        return transform;
    }

    /** The triangles of the entity's prism; none when it has no shape. */
    public TriangleIterator getTriangleIterator(SEntity entity) {
        List<Point3d[]> triangles = new ArrayList<>();
        Point[] outline = entity.getFootprint();
        if (outline != null) {
            double z0 = entity.getBottomLevel(), z1 = entity.getTopLevel();
            outline = oriented(outline, true);
            sides(outline, z0, z1, triangles);
            if (entity.getHoles() != null) for (Point[] hole : entity.getHoles()) sides(oriented(hole, false), z0, z1, triangles);
            for (Point[] t : triangulate(outline)) {
                triangles.add(new Point3d[] {at(t[0], z1), at(t[1], z1), at(t[2], z1)});
                triangles.add(new Point3d[] {at(t[0], z0), at(t[2], z0), at(t[1], z0)});
            }
        }
        return new TriangleIterator() {
            private int next;

            public boolean hasNext() {
                return next < triangles.size();
            }

            public void next(Point3d p0, Point3d p1, Point3d p2) {
                Point3d[] t = triangles.get(next++);
                p0.set(t[0]);
                p1.set(t[1]);
                p2.set(t[2]);
            }

            public void reset() {
                next = 0;
            }

            public int size() {
                return triangles.size();
            }
        };
    }

    private static Point3d at(Point p, double z) {
        return new Point3d(p.x, p.y, z);
    }

    /** The polygon running counter-clockwise (or clockwise) in plan. */
    private static Point[] oriented(Point[] polygon, boolean counterClockwise) {
        Point[] p = polygon.clone();
        if (GeomUtils.signedPolygonArea(p) > 0 != counterClockwise) Collections.reverse(Arrays.asList(p));
        return p;
    }

    /** The faces along the edges of the polygon, facing right of each edge. */
    private static void sides(Point[] polygon, double z0, double z1, List<Point3d[]> triangles) {
        for (int i = 0; i < polygon.length; i++) {
            Point a = polygon[i], b = polygon[(i + 1) % polygon.length];
            triangles.add(new Point3d[] {at(a, z0), at(b, z0), at(b, z1)});
            triangles.add(new Point3d[] {at(a, z0), at(b, z1), at(a, z1)});
        }
    }

    /** Cuts the counter-clockwise polygon into counter-clockwise triangles, ear by ear. */
    private static List<Point[]> triangulate(Point[] polygon) {
        List<Point> p = new ArrayList<>(Arrays.asList(polygon));
        List<Point[]> out = new ArrayList<>();
        boolean cut = true;
        while (p.size() > 3 && cut) {
            cut = false;
            for (int i = 0; i < p.size() && !cut; i++) {
                Point a = p.get((i + p.size() - 1) % p.size()), b = p.get(i), c = p.get((i + 1) % p.size());
                Point[] ear = {a, b, c};
                if (GeomUtils.signedPolygonArea(ear) <= 0) continue;
                boolean empty = true;
                for (Point q : p) if (q != a && q != b && q != c && inside(q, ear)) empty = false;
                if (empty) {
                    out.add(ear);
                    p.remove(i);
                    cut = true;
                }
            }
        }
        if (p.size() == 3) out.add(p.toArray(new Point[0]));
        return out;
    }

    private static boolean inside(Point q, Point[] t) {
        for (int i = 0; i < 3; i++) if (GeomUtils.signedPolygonArea(new Point[] {t[i], t[(i + 1) % 3], q}) < 0) return false;
        return true;
    }
}
