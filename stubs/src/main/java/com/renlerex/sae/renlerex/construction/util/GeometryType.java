/* Stand-in for the host program's GeometryType: only what this project calls. */
package com.renlerex.sae.renlerex.construction.util;

import com.renlerex.sae.geometry.Point;
import com.renlerex.sae.geometry.RotatingCalipers;
import com.renlerex.sae.renlerex.SEntity;

import javax.vecmath.Vector3d;

/**
 * The rough shape of an entity's prism, from its three extents (the sides of the smallest plan
 * rectangle around its footprint, and its height): linear when the largest extent is at least
 * three times the others (a beam, a column, a pipe), planar when the smallest is at most a third
 * of the others (a wall, a slab), else undefined, as is an entity without shape. A linear shape
 * has the direction of its largest extent, a planar one the normal of its smallest.
 */
public class GeometryType {
    private static final double RATIO = 3, ALIGNED = 0.99, SQUARE = 0.01;
    private final double[] extents = new double[3];
    private final Vector3d[] axes = {new Vector3d(), new Vector3d(), new Vector3d(0, 0, 1)};
    private final boolean linear, planar;

    public GeometryType(SEntity entity) {
        Point[] footprint = entity.getFootprint();
        if (footprint != null) {
            Point[] r = RotatingCalipers.minimumAreaBoundingBox2D(footprint);
            extents[0] = r[0].distance(r[1]);
            extents[1] = r[1].distance(r[2]);
            extents[2] = entity.getTopLevel() - entity.getBottomLevel();
            axes[0].sub(r[1], r[0]);
            axes[1].sub(r[2], r[1]);
            for (Vector3d axis : axes) if (axis.length() > 0) axis.normalize();
        }
        linear = extents[largest()] >= RATIO * Math.max(extents[(largest() + 1) % 3], extents[(largest() + 2) % 3]) && extents[largest()] > 0;
        planar = !linear && RATIO * extents[smallest()] <= Math.min(extents[(smallest() + 1) % 3], extents[(smallest() + 2) % 3]);
    }

    private int largest() {
        return extents[0] >= extents[1] && extents[0] >= extents[2] ? 0 : extents[1] >= extents[2] ? 1 : 2;
    }

    private int smallest() {
        return extents[0] <= extents[1] && extents[0] <= extents[2] ? 0 : extents[1] <= extents[2] ? 1 : 2;
    }

    /** The direction of a linear shape, the normal of a planar one. */
    private Vector3d direction() {
        return axes[linear ? largest() : smallest()];
    }

    public boolean isUndefined() {
        return !linear && !planar;
    }

    public boolean isLinear() {
        return linear;
    }

    public boolean isPlanar() {
        return planar;
    }

    public double getShortestDim() {
        return extents[smallest()];
    }

    /** Lines along each other, planes facing the same way, or a line along a plane. */
    public boolean isParallel(GeometryType other) {
        double dot = Math.abs(direction().dot(other.direction()));
        return linear == other.linear ? dot > ALIGNED : dot < SQUARE;
    }

    /** Lines or planes at right angles, or a line through a plane square to it. */
    public boolean isPerpendicular(GeometryType other) {
        double dot = Math.abs(direction().dot(other.direction()));
        return linear == other.linear ? dot < SQUARE : dot > ALIGNED;
    }
}
