/* Stand-in for the host program's Point: only what this project calls. */
package com.renlerex.sae.geometry;

import javax.vecmath.Point3d;

/** A point in model coordinates (mm). */
public class Point extends Point3d {
    private static final long serialVersionUID = 1L;

    public Point() {
    }

    public Point(double x, double y, double z) {
        super(x, y, z);
    }

    public Point(Point3d p) {
        super(p);
    }
}
