/* Stand-in for the host program's Extrusion: only what this project calls. */
package com.renlerex.sae.geometry;

import com.renlerex.sae.redox.Entity;

/**
 * A prism: the profile (a plan polygon at the bottom level, holes optional) extruded along the
 * route, a vertical line from the bottom level to the top level.
 */
public class Extrusion extends GEntity {
    private static final long serialVersionUID = 1L;
    public Curve profile;
    public Curve route;

    public Extrusion(Entity parent, Point[] footprint, Point[][] holes, double z0, double z1) {
        super(parent);
        Point[] outer = new Point[footprint.length];
        for (int i = 0; i < footprint.length; i++) outer[i] = new Point(footprint[i].x, footprint[i].y, z0);
        profile = new Curve(outer, holes);
        route = new Curve(new Point[] {new Point(0, 0, z0), new Point(0, 0, z1)}, null);
    }

    public double getVolume() {
        Point[] r = route.getOuterCurve();
        double area = GeomUtils.polygonArea(profile.getOuterCurve());
        if (profile.getInnerCurves() != null) for (Point[] hole : profile.getInnerCurves()) area -= GeomUtils.polygonArea(hole);
        return area * (r[1].z - r[0].z);
    }
}
