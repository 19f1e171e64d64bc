/* Stand-in for the host program's BoundaryRepresentation: only what this project calls. */
package com.renlerex.sae.geometry;

import com.renlerex.sae.redox.Entity;

/**
 * A shape given by its boundary polygons. Here it bounds a prism: one polygon for each side of
 * the footprint and of its holes, one for the bottom and one for the top.
 */
public class BoundaryRepresentation extends GEntity {
    private static final long serialVersionUID = 1L;
    private final Point[] footprint;
    private final Point[][] holes;
    private final double z0, z1;

    public BoundaryRepresentation(Entity parent, Point[] footprint, Point[][] holes, double z0, double z1) {
        super(parent);
        this.footprint = footprint;
        this.holes = holes;
        this.z0 = z0;
        this.z1 = z1;
    }

    public int getPolygonNumber() {
        int n = footprint.length + 2;
        if (holes != null) for (Point[] h : holes) n += h.length;
        return n;
    }

    public double getVolume() {
        double area = GeomUtils.polygonArea(footprint);
        if (holes != null) for (Point[] h : holes) area -= GeomUtils.polygonArea(h);
        return area * (z1 - z0);
    }
}
