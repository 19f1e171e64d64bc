/* Stand-in for the host program's SingleTriangleIterator: only what this project calls. */
package com.renlerex.saf.plugins.java3dplugin;

import javax.vecmath.Point3d;

/** One triangle, given by its three corners, as a triangle iterator. */
public class SingleTriangleIterator extends TriangleIterator {
    public final Point3d p1 = new Point3d();
    public final Point3d p2 = new Point3d();
    public final Point3d p3 = new Point3d();
    private boolean done;

    public void set(Point3d a, Point3d b, Point3d c) {
        p1.set(a);
        p2.set(b);
        p3.set(c);
        done = false;
    }

    public boolean hasNext() {
        return !done;
    }

    public void next(Point3d a, Point3d b, Point3d c) {
        a.set(p1);
        b.set(p2);
        c.set(p3);
        done = true;
    }

    public void reset() {
        done = false;
    }

    public int size() {
        return 1;
    }
}
