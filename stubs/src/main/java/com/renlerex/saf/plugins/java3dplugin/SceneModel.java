/* Stand-in for the host program's SceneModel: only what this project calls. */
package com.renlerex.saf.plugins.java3dplugin;

import com.renlerex.sae.redox.Entity;
import com.renlerex.sai.pmi.IComponent;
import com.renlerex.saf.plugins.modelsearchtreeplugin.ModelSearchTreePlugin;

import javax.vecmath.Point3d;

/** The shapes of the loaded model in the 3D view: here the components' prisms. */
public class SceneModel {

    /**
     * Fills the corners (either may be null) of the entity's bounding box; when it has no shape,
     * an empty box (lower above upper) and false.
     */
    public boolean getBounds(Entity entity, Point3d lower, Point3d upper) {
        if (ModelSearchTreePlugin.getInstance().getBounds((IComponent) entity, lower, upper)) return true;
        double max = Double.MAX_VALUE;
        if (lower != null) lower.set(max, max, max);
        if (upper != null) upper.set(-max, -max, -max);
        return false;
    }
}
