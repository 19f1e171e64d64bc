/* Stand-in for the host program's IntersectionInformation: only what this project calls. */
package com.renlerex.sae.cad;

import com.renlerex.sae.geometry.GEntity;
import com.renlerex.sae.geometry.Point;
import com.renlerex.sae.renlerex.SEntity;

/**
 * A clash between two prisms: the intersecting geometry (of the entity whose clashes were asked
 * for) and the intersected one. The clash is the plan intersection of the two footprints
 * extruded over the overlap of their height ranges.
 */
public class IntersectionInformation {
    private final GEntity intersecting, intersected;
    private final double[] volumes;
    private final double width, depth, height;
    private final Point lower, upper;
    private final Point[] convexHull;
    private final boolean duplicate;

    /**
     * @param volumes the volumes of the intersecting prism, the intersected prism and the clash
     * @param lower the lower corner of the clash's bounding box
     * @param upper the upper corner of the clash's bounding box
     * @param convexHull the plan convex hull of the clash
     */
    public IntersectionInformation(GEntity intersecting, GEntity intersected, double[] volumes, double width, double depth,
                                   Point lower, Point upper, Point[] convexHull, boolean duplicate) {
        this.intersecting = intersecting;
        this.intersected = intersected;
        this.volumes = volumes;
        this.width = width;
        this.depth = depth;
        this.height = upper.z - lower.z;
        this.lower = lower;
        this.upper = upper;
        this.convexHull = convexHull;
        this.duplicate = duplicate;
    }

    public GEntity getIntersecting() {
        return intersecting;
    }

    /** The geometry on the other side than the entity's. */
    public GEntity[] getIntersected(SEntity entity) {
        return new GEntity[] {intersected.getParent() == entity ? intersecting : intersected};
    }

    /** 0: the intersecting prism's volume, 1: the intersected prism's, 2: the clash's (mm³). */
    public double getVolume(int index) {
        return volumes[index];
    }

    /** One side of the smallest plan rectangle around the clash. */
    public double getWidth() {
        return width;
    }

    /** The other side of that rectangle. */
    public double getDepth() {
        return depth;
    }

    public double getHeight() {
        return height;
    }

    /** Whether the two prisms are the same shape in the same place. */
    public boolean isDuplicate() {
        return duplicate;
    }

    /** The clash's bounding box, in global coordinates (the entity's own are the same here). */
    public void getBoundingBox(SEntity entity, Point lower, Point upper) {
        lower.set(this.lower);
        upper.set(this.upper);
    }

    public Point[] getConvexHullPoints(SEntity entity) {
        return convexHull;
    }

    /** The height of the intersecting geometry's origin above the clash's bottom. */
    public double getOriginOffsetFromLower() {
        return -lower.z;
    }
}
