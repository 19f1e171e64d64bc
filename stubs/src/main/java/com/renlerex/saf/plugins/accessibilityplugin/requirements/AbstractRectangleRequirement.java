/* Stand-in for the host program's AbstractRectangleRequirement: only what this project calls. */
package com.renlerex.saf.plugins.accessibilityplugin.requirements;

import com.renlerex.sae.geometry.Point;
import com.renlerex.sae.renlerex.SEntity;
import com.renlerex.saf.plugins.accessibilityplugin.requirements.ui.AccessibilityRequirementEditorPanel;
import com.renlerex.saf.plugins.layoutplugin.ImmutableArea;
import com.renlerex.saf.plugins.layoutplugin.LayoutPlugin;
import com.renlerex.saf.plugins.modelsearchtreeplugin.ModelSearchTreePlugin;
import com.renlerex.sai.pmi.IComponent;

import javax.vecmath.Point3d;
import javax.vecmath.Vector3d;
import java.awt.geom.Area;
import java.awt.geom.Rectangle2D;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * A requirement that rectangular plan areas beside a component stay free: from the component's
 * bottom level (raised by the bottom tolerance) up to the requirement height, no other component
 * may stand in them. A requirement height of 0 means the component's own height.
 */
public abstract class AbstractRectangleRequirement implements Serializable {
    private static final long serialVersionUID = 1L;
    private double depth;
    private double requirementHeight;
    private double horizontalTolerance;

    public double getDepth() {
        return depth;
    }

    public void setDepth(double depth) {
        this.depth = depth;
    }

    public void setRequirementHeight(double height) {
        this.requirementHeight = height;
    }

    /** The height kept free above the component's bottom level. */
    public double getRequirementHeight(IComponent component) {
        SEntity e = (SEntity) component;
        return requirementHeight > 0 ? requirementHeight : e.getTopLevel() - e.getBottomLevel();
    }

    /** How far from the area a component's bounding box may reach and still be looked at. */
    public void setHorizontalTolerance(double tolerance) {
        this.horizontalTolerance = tolerance;
    }

    public double getGlobalBottomElevation(IComponent component) {
        return ((SEntity) component).getBottomLevel();
    }

    /**
     * The rectangle of the width, centred on the segment from p1 to p2 and running along it, that
     * reaches from offset to offset + depth from the segment in the direction.
     */
    protected Point[] getRectangleFootprint(Point p1, Point p2, double width, double depth, double offset, Vector3d direction) {
        Vector3d along = new Vector3d(p2.x - p1.x, p2.y - p1.y, 0);
        along.normalize();
        Vector3d dir = new Vector3d(direction.x, direction.y, 0);
        dir.normalize();
        double mx = (p1.x + p2.x) / 2, my = (p1.y + p2.y) / 2, h = width / 2;
        double[][] uv = {{-h, offset}, {h, offset}, {h, offset + depth}, {-h, offset + depth}};
        Point[] out = new Point[4];
        for (int i = 0; i < 4; i++) {
            out[i] = new Point(mx + along.x * uv[i][0] + dir.x * uv[i][1], my + along.y * uv[i][0] + dir.y * uv[i][1], p1.z);
        }
        return out;
    }

    /**
     * The components of the current model that stand in the area between the component's bottom
     * level (plus the bottom tolerance) and the requirement height, that isViolatingComponent
     * counts, and whose plan intersection with the area (getIntersectionArea) is not empty; null
     * when there are none.
     */
    public RequirementViolation check(IComponent component, Area area) {
        if (area.isEmpty()) return null;
        Rectangle2D b = area.getBounds2D();
        double bottom = getGlobalBottomElevation(component) + getBottomTolerance();
        double top = getGlobalBottomElevation(component) + getRequirementHeight(component);
        IComponent[] candidates = ModelSearchTreePlugin.getInstance().search(new Point3d(b.getMinX(), b.getMinY(), bottom),
            new Point3d(b.getMaxX(), b.getMaxY(), top), SEntity.class, horizontalTolerance);
        List<ViolatingComponent> found = new ArrayList<>();
        for (IComponent c : candidates) {
            SEntity e = (SEntity) c;
            if (c == component || e.getTopLevel() <= bottom || e.getBottomLevel() >= top || !isViolatingComponent(component, c)) continue;
            Area inside = getIntersectionArea(component, c, area);
            if (inside != null && LayoutPlugin.getArea(inside) > 1e-6) found.add(new ViolatingComponent(c));
        }
        return found.isEmpty() ? null : new RequirementViolation(found.toArray(new ViolatingComponent[0]));
    }

    public abstract ImmutableArea getRequirementFootPrint(IComponent component);

    public abstract Point[][] getMeasurementBaselines(IComponent component);

    public abstract boolean isViolatingComponent(IComponent component, IComponent candidate);

    public abstract Area getIntersectionArea(IComponent component, IComponent candidate, Area requirementArea);

    /** How far above the component's bottom level the free area starts. */
    public abstract double getBottomTolerance();

    public abstract AccessibilityRequirementEditorPanel getEditorInterface();

    public abstract String getName();

    protected abstract String createViolationDescription(IComponent component);
}
