/* Stand-in for the host program's MinimumBox: only what this project calls. */
package com.renlerex.sae.geometry;

import java.awt.geom.Area;
import java.awt.geom.Rectangle2D;

/** The section box of the 3D view: a plan rectangle widened by an offset and a height range. */
public class MinimumBox {
    private Rectangle2D plan;
    private double bottom = Double.MAX_VALUE, top = -Double.MAX_VALUE, offset;

    /** Takes the level into the height range. */
    public void add(double level) {
        bottom = Math.min(bottom, level);
        top = Math.max(top, level);
    }

    /** Takes the area into the plan rectangle. */
    public void add(Area area) {
        Rectangle2D bounds = area.getBounds2D();
        if (plan == null) plan = bounds;
        else plan.add(bounds);
    }

    public void setHorizontalOffset(double offset) {
        this.offset = offset;
    }

    public String toString() {
        return plan == null ? "empty" : String.format(java.util.Locale.ENGLISH, "x %.0f..%.0f, y %.0f..%.0f, z %.0f..%.0f",
            plan.getMinX() - offset, plan.getMaxX() + offset, plan.getMinY() - offset, plan.getMaxY() + offset, bottom, top);
    }
}
