/* Stand-in for the host program's ModelSearchTreePlugin: only what this project calls. */
package com.renlerex.saf.plugins.modelsearchtreeplugin;

import com.renlerex.sae.geometry.Point;
import com.renlerex.sae.renlerex.SEntity;
import com.renlerex.saf.plugins.modelhandling.ProductModelHandlingPlugin;
import com.renlerex.sai.pmi.IComponent;

import javax.vecmath.Point3d;
import java.util.ArrayList;
import java.util.List;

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

    /**
     * The components of the given classes in the current model whose bounding boxes meet the box
     * from lower to upper, widened by the tolerance.
     */
    public IComponent[] search(Point3d lower, Point3d upper, Class<?>[] classes, double tolerance) {
        List<IComponent> out = new ArrayList<>();
        Point3d low = new Point3d(), up = new Point3d();
        for (Class<?> c : classes) {
            for (Object o : ProductModelHandlingPlugin.getInstance().getCurrentModel().findAll(c)) {
                IComponent comp = (IComponent) o;
                if (!out.contains(comp) && getBounds(comp, low, up)
                        && low.x <= upper.x + tolerance && up.x >= lower.x - tolerance
                        && low.y <= upper.y + tolerance && up.y >= lower.y - tolerance
                        && low.z <= upper.z + tolerance && up.z >= lower.z - tolerance) out.add(comp);
            }
        }
        return out.toArray(new IComponent[0]);
    }

    /**
     * The components whose bounding boxes meet the component's own, grown by the margins in plan
     * and in height; the component among them.
     */
    public IComponent[] search(IComponent component, double xyMargin, double zMargin) {
        Point3d lower = new Point3d(), upper = new Point3d();
        if (!getBounds(component, lower, upper)) return new IComponent[0];
        // The search below widens every side by the plan margin; the height range takes the rest.
        lower.z -= zMargin - xyMargin;
        upper.z += zMargin - xyMargin;
        return search(lower, upper, new Class<?>[] {SEntity.class}, xyMargin);
    }

    /** As for several classes, for the components of one class. */
    public IComponent[] search(Point3d lower, Point3d upper, Class<?> type, double tolerance) {
        return search(lower, upper, new Class<?>[] {type}, tolerance);
    }
}
