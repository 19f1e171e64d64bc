/* Stand-in for the host program's ModelSearchTreePlugin: only what this project calls. */
package com.renlerex.saf.plugins.modelsearchtreeplugin;

import com.renlerex.sae.geometry.Point;
import com.renlerex.sae.renlerex.SEntity;
import com.renlerex.sai.pmi.IComponent;

import javax.vecmath.Point3d;

/** Spatial queries on the loaded model's prisms. */
public class ModelSearchTreePlugin {
    private static final ModelSearchTreePlugin INSTANCE = new ModelSearchTreePlugin();

    public static ModelSearchTreePlugin getInstance() {
        return INSTANCE;
    }

    /**
     * Fills the lower and upper corners (either may be null) of the component's bounding box;
     * false when it has no shape.
     */
    public boolean getBounds(IComponent component, Point3d lower, Point3d upper) {
        Point[] fp = ((SEntity) component).getFootprint();
        if (fp == null) return false;
        double minX = Double.MAX_VALUE, minY = Double.MAX_VALUE, maxX = -Double.MAX_VALUE, maxY = -Double.MAX_VALUE;
        for (Point p : fp) {
            minX = Math.min(minX, p.x);
            minY = Math.min(minY, p.y);
            maxX = Math.max(maxX, p.x);
            maxY = Math.max(maxY, p.y);
        }
        if (lower != null) lower.set(minX, minY, ((SEntity) component).getBottomLevel());
        if (upper != null) upper.set(maxX, maxY, ((SEntity) component).getTopLevel());
        return true;
    }
}
