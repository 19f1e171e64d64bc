/* Stand-in for the host program's ModelSearchTreePlugin: only what this project calls. */
package com.renlerex.saf.plugins.modelsearchtreeplugin;

import com.renlerex.sae.geometry.Point;
import com.renlerex.sae.redox.EntityFilterInterface;
import com.renlerex.sae.redox.Groups;
import com.renlerex.sae.redox.Model;
import com.renlerex.sae.renlerex.SEntity;
import com.renlerex.saf.plugins.modelhandling.ProductModelHandlingPlugin;
import com.renlerex.sai.pmi.IComponent;

import javax.vecmath.Point3d;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

/** Spatial queries on the loaded model's prisms (a plain scan of their bounding boxes, no tree). */
public class ModelSearchTreePlugin {
    private static final ModelSearchTreePlugin INSTANCE = new ModelSearchTreePlugin();

    public static ModelSearchTreePlugin getInstance() {
        return INSTANCE;
    }

    /**
     * Fills the lower and upper corners (either may be null) of the component's bounding box
     * (a group without a shape of its own: its members' together); false when it has no shape.
     */
    public boolean getBounds(Object component, Point3d lower, Point3d upper) {
        Point[] fp = ((SEntity) component).getFootprint();
        if (fp == null) {
            Point lo = null, hi = null, l = new Point(), u = new Point();
            for (SEntity member : ((SEntity) component).getRelated(Groups.class, true, SEntity.class)) {
                if (!getBounds(member, l, u)) continue;
                if (lo == null) {
                    lo = new Point(l);
                    hi = new Point(u);
                }
                lo.set(Math.min(lo.x, l.x), Math.min(lo.y, l.y), Math.min(lo.z, l.z));
                hi.set(Math.max(hi.x, u.x), Math.max(hi.y, u.y), Math.max(hi.z, u.z));
            }
            if (lo != null && lower != null) lower.set(lo);
            if (hi != null && upper != null) upper.set(hi);
            return lo != null;
        }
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

    /** Whether the component's bounding box meets the box from lower to upper widened by the tolerances. */
    private boolean meets(Object component, Point3d lower, Point3d upper, double xyTolerance, double zTolerance) {
        Point3d low = new Point3d(), up = new Point3d();
        return getBounds(component, low, up)
            && low.x <= upper.x + xyTolerance && up.x >= lower.x - xyTolerance
            && low.y <= upper.y + xyTolerance && up.y >= lower.y - xyTolerance
            && low.z <= upper.z + zTolerance && up.z >= lower.z - zTolerance;
    }

    /**
     * The components of the given classes in the current model whose bounding boxes meet the box
     * from lower to upper, widened by the tolerance.
     */
    public IComponent[] search(Point3d lower, Point3d upper, Class<?>[] classes, double tolerance) {
        List<IComponent> out = new ArrayList<>();
        for (Class<?> c : classes) {
            for (Object o : ProductModelHandlingPlugin.getInstance().getCurrentModel().findAll(c)) {
                IComponent comp = (IComponent) o;
                if (!out.contains(comp) && meets(comp, lower, upper, tolerance, tolerance)) out.add(comp);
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

    /**
     * Adds the components of the around entity's model that the filter (null: any) accepts and
     * whose bounding boxes meet its box grown by the tolerances in plan and in height.
     */
    public void search(SEntity around, EntityFilterInterface filter, double xyTolerance, double zTolerance,
        Collection<? super SEntity> out) {
        Point lower = new Point(), upper = new Point();
        if (getBounds(around, lower, upper)) {
            search(around.getModel().getRootModel(), lower, upper, filter, xyTolerance, zTolerance, out);
        }
    }

    /** The same around the box of lower and upper, in the current model. */
    public void search(Point3d lower, Point3d upper, EntityFilterInterface filter, double xyTolerance, double zTolerance,
        Collection<? super SEntity> out) {
        search(ProductModelHandlingPlugin.getInstance().getCurrentModel(), lower, upper, filter, xyTolerance, zTolerance, out);
    }

    private void search(Model model, Point3d lower, Point3d upper, EntityFilterInterface filter, double xyTolerance,
        double zTolerance, Collection<? super SEntity> out) {
        List<SEntity> all = new ArrayList<>();
        model.findAll(SEntity.class, filter, true, all);
        for (SEntity e : all) if (meets(e, lower, upper, xyTolerance, zTolerance)) out.add(e);
    }
}
