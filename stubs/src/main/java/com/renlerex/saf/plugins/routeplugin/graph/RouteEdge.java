/* Stand-in for the host program's RouteEdge: only what this project calls. */
package com.renlerex.saf.plugins.routeplugin.graph;

import com.renlerex.sae.geometry.Point;

import java.io.Serializable;

/** A straight stretch of a route between two points. */
public class RouteEdge implements Serializable {
    private static final long serialVersionUID = 1L;
    private final Point source, target;
    private boolean deleted;

    /** The type is the host's kind of stretch; the stand-in keeps no kinds. */
    public RouteEdge(Point source, Point target, int type) {
        this.source = source;
        this.target = target;
    }

    public Point getSourcePoint() {
        return source;
    }

    public Point getTargetPoint() {
        return target;
    }

    public double getLength() {
        return source.distance(target);
    }

    /** Whether the edge belongs to a route graph that has been calculated anew since. */
    public boolean isDeleted() {
        return deleted;
    }

    void delete() {
        deleted = true;
    }
}
