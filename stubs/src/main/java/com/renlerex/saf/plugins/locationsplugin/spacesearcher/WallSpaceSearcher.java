/* Stand-in for the host program's WallSpaceSearcher: only what this project calls. */
package com.renlerex.saf.plugins.locationsplugin.spacesearcher;

import com.renlerex.sae.geometry.GeomUtils;
import com.renlerex.sae.geometry.Point;
import com.renlerex.sae.geometry.RotatingCalipers;

/** Helpers of the host's search for the spaces beside walls. */
public class WallSpaceSearcher {

    /**
     * Whether the plan polygon is a rectangle: it fills the smallest rectangle around it (to
     * 0.1 %). The stand-in takes no account of the flag.
     */
    public static boolean isRectangular(Point[] polygon, boolean flag) {
        if (polygon.length < 4) return false;
        double area = GeomUtils.polygonArea(polygon);
        return area > 0 && area >= 0.999 * GeomUtils.polygonArea(RotatingCalipers.minimumAreaBoundingBox2D(polygon));
    }
}
