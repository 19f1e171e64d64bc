/* Stand-in for the host program's TriangleIterator: only what this project calls. */
package com.renlerex.saf.plugins.java3dplugin;

import javax.vecmath.Point3d;

/** Runs through the triangles of a shape, their corners counter-clockwise seen from outside. */
public abstract class TriangleIterator {

    public abstract boolean hasNext();

    /** Sets the three points to the corners of the next triangle. */
    public abstract void next(Point3d p0, Point3d p1, Point3d p2);

    /** Runs through the triangles again from the first. */
    public abstract void reset();

    /** The number of triangles. */
    public abstract int size();
}
