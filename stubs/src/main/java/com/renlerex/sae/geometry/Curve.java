/* Stand-in for the host program's profile and curve geometry: only what this project calls. */
package com.renlerex.sae.geometry;

import java.io.Serializable;

/** A polyline or polygon with optional holes. */
public class Curve implements Serializable {
    private static final long serialVersionUID = 1L;
    private final Point[] outer;
    private final Point[][] inner;

    public Curve(Point[] outer, Point[][] inner) {
        this.outer = outer;
        this.inner = inner;
    }

    public Point[] getOuterCurve() {
        return outer;
    }

    /** The holes, or null when there are none. */
    public Point[][] getInnerCurves() {
        return inner;
    }
}
