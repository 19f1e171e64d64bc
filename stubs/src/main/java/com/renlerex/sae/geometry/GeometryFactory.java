/* Stand-in for the host program's GeometryFactory: only what this project calls. */
package com.renlerex.sae.geometry;

import javax.media.j3d.GeometryArray;
import javax.media.j3d.TriangleArray;
import javax.vecmath.Point3d;
import javax.vecmath.Vector3d;
import java.util.ArrayList;
import java.util.List;

/** Makes the triangles of shapes. */
public class GeometryFactory {
    private static final GeometryFactory INSTANCE = new GeometryFactory();

    public static GeometryFactory getInstance() {
        return INSTANCE;
    }

    /**
     * The triangles of the profile (x, y in the plane across the route; absolute plan coordinates
     * when the route is vertical) swept along the route: its sides and its two ends. The stand-in
     * sweeps the outline only; holes are not cut.
     */
    public GeometryArray createExtrusion(Point[] profile, List<?> holes, Point[] route) {
        List<Point3d> points = new ArrayList<>();
        for (int r = 0; r + 1 < route.length; r++) {
            Vector3d w = new Vector3d(route[r + 1].x - route[r].x, route[r + 1].y - route[r].y, route[r + 1].z - route[r].z);
            w.normalize();
            Vector3d u = Math.abs(w.z) > 0.999 ? new Vector3d(1, 0, 0) : new Vector3d(-w.y, w.x, 0);
            u.normalize();
            Vector3d v = new Vector3d();
            v.cross(w, u);
            if (Math.abs(w.z) > 0.999) v.set(0, 1, 0);
            Point3d[][] ends = new Point3d[2][profile.length];
            for (int e = 0; e < 2; e++) {
                for (int i = 0; i < profile.length; i++) {
                    Point3d p = new Point3d(route[r + e]);
                    p.scaleAdd(profile[i].x, u, p);
                    p.scaleAdd(profile[i].y, v, p);
                    ends[e][i] = p;
                }
            }
            for (int i = 0; i < profile.length; i++) {
                int j = (i + 1) % profile.length;
                add(points, ends[0][i], ends[0][j], ends[1][j]);
                add(points, ends[0][i], ends[1][j], ends[1][i]);
            }
            for (int i = 1; i + 1 < profile.length; i++) {
                add(points, ends[0][0], ends[0][i + 1], ends[0][i]);
                add(points, ends[1][0], ends[1][i], ends[1][i + 1]);
            }
        }
        TriangleArray array = new TriangleArray(Math.max(3, points.size()), GeometryArray.COORDINATES);
        for (int i = 0; i < points.size(); i++) array.setCoordinate(i, points.get(i));
        return array;
    }

    private static void add(List<Point3d> points, Point3d a, Point3d b, Point3d c) {
        points.add(a);
        points.add(b);
        points.add(c);
    }
}
