/* Stand-in for the host program's Plane: only what this project calls. */
package com.renlerex.sae.geometry;

import javax.vecmath.Vector3d;

/** The plane through three points. */
public class Plane {
    private final Point origin;
    private final Vector3d normal = new Vector3d();

    public Plane(Point[] points) {
        origin = new Point(points[0]);
        GeomUtils.triangleCrossProduct(points[0], points[1], points[2], normal);
        GeomUtils.safeNormalize(normal);
    }

    /** Moves each point, in place, to its nearest point on the plane. */
    public void projectToPlane(Point[] points) {
        Vector3d v = new Vector3d();
        for (Point p : points) {
            v.sub(p, origin);
            p.scaleAdd(-v.dot(normal), normal, p);
        }
    }
}
