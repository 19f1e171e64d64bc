/* Stand-in for the host program's CompartmentationPlugin: only what this project calls. */
package com.renlerex.saf.plugins.compartmentationplugin;

import com.renlerex.sae.geometry.GeomUtils;
import com.renlerex.sae.geometry.Point;
import com.renlerex.sae.geometry.Polyline;
import com.renlerex.sae.redox.Model;
import com.renlerex.sae.redox.Relation;
import com.renlerex.sae.renlerex.SBoundedBy;
import com.renlerex.sae.renlerex.SContains;
import com.renlerex.sae.renlerex.SEntity;
import com.renlerex.sae.renlerex.construction.SBuildingStorey;
import com.renlerex.sae.renlerex.construction.SWall;
import com.renlerex.sae.renlerex.construction.SWallType;
import com.renlerex.saf.plugins.layoutplugin.LayoutPlugin;
import com.renlerex.saf.plugins.modelhandling.ProductModelHandlingPlugin;

import java.awt.geom.Area;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

/**
 * Generates compartments in the current model. The real host traces rings of walls with
 * tolerances; the stand-in does the plainest honest version on prisms: the plan footprints of a
 * storey's external walls (the wall's or its type's isExternal) are joined, and each outer
 * outline of the join that encloses an open part is a closed ring. It becomes a compartment of
 * the given class with that outline as its footprint, at the height of those walls, contained
 * by the storey and bounded by the walls of that ring: those within the outline and within no
 * smaller outer outline. The share of a component's prism that lies in a compartment's prism is
 * the share of its plan area in the compartment's footprint times the share of its height in the
 * compartment's height range.
 */
public class CompartmentationPlugin {
    private static final CompartmentationPlugin INSTANCE = new CompartmentationPlugin();

    public static CompartmentationPlugin getInstance() {
        return INSTANCE;
    }

    /**
     * Generates the compartments of the class for each storey of the current model that contains
     * none yet. The host's generation option is not used by the stand-in.
     */
    public void createCompartments(Class<?> compartmentClass, int option) {
        Model model = ProductModelHandlingPlugin.getInstance().getCurrentModel();
        if (model == null) return;
        for (SBuildingStorey storey : model.findAll(SBuildingStorey.class)) {
            if (storey.getRelated(SContains.class, true, compartmentClass).isEmpty()) createCompartments(compartmentClass, storey);
        }
    }

    private void createCompartments(Class<?> compartmentClass, SBuildingStorey storey) {
        List<SWall> walls = new ArrayList<>();
        Area joined = new Area();
        double z0 = Double.MAX_VALUE, z1 = -Double.MAX_VALUE;
        for (SWall wall : storey.getRelated(SContains.class, true, SWall.class)) {
            boolean external = wall.isExternal.getBooleanValue()
                || wall.type.getValue() instanceof SWallType && ((SWallType) wall.type.getValue()).isExternal.getBooleanValue();
            if (!external || wall.getFootprint() == null) continue;
            walls.add(wall);
            joined.add(LayoutPlugin.polygonToArea(wall.getFootprint()));
            z0 = Math.min(z0, wall.getBottomLevel());
            z1 = Math.max(z1, wall.getTopLevel());
        }
        Point[][] outlines = Polyline.outlines(joined, z0);
        double outerSign = 0, largest = 0;
        for (Point[] o : outlines) {
            double a = GeomUtils.signedPolygonArea(o);
            if (Math.abs(a) > largest) {
                largest = Math.abs(a);
                outerSign = Math.signum(a);
            }
        }
        for (Point[] outline : outlines) {
            if (Math.signum(GeomUtils.signedPolygonArea(outline)) != outerSign) continue;
            Area open = LayoutPlugin.polygonToArea(outline);
            open.subtract(joined);
            if (open.isEmpty()) continue;
            try {
                SEntity compartment = (SEntity) compartmentClass.getDeclaredConstructor().newInstance();
                compartment.name.setValue(storey.getDisplayName() + ": " + SEntity.getLocalizedClassName(compartmentClass));
                compartment.setPrism(outline, null, z0, z1);
                ((Model) storey.getModel()).add(compartment);
                Relation.create(SContains.class, storey, compartment);
                Area inside = LayoutPlugin.polygonToArea(outline);
                // The walls of a smaller ring within this one (a courtyard's) are that ring's own.
                for (Point[] other : outlines) {
                    double a = GeomUtils.signedPolygonArea(other);
                    if (Math.signum(a) == outerSign && Math.abs(a) < Math.abs(GeomUtils.signedPolygonArea(outline))) inside.subtract(LayoutPlugin.polygonToArea(other));
                }
                for (SWall wall : walls) {
                    Area part = LayoutPlugin.polygonToArea(wall.getFootprint());
                    part.intersect(inside);
                    if (!part.isEmpty()) Relation.create(SBoundedBy.class, compartment, wall);
                }
            } catch (ReflectiveOperationException e) {
                throw new IllegalArgumentException("Not a compartment class: " + compartmentClass, e);
            }
        }
    }

    /**
     * The entities of the class (compartments, or space groups as SSpace) in the component's
     * whole model that hold at least the given share (0..1) of the component's prism.
     */
    public Collection<?> getIntersectionCompartments(Object component, Class<?> compartmentClass, double minOverlap) {
        List<Object> out = new ArrayList<>();
        SEntity part = (SEntity) component;
        if (part.getFootprint() == null || part.getModel() == null) return out;
        for (Object o : part.getModel().getRootModel().findAll(compartmentClass)) {
            SEntity whole = (SEntity) o;
            if (whole != part && whole.getFootprint() != null && overlapShare(part, whole) >= minOverlap) out.add(whole);
        }
        return out;
    }

    /** The share of the part's prism inside the whole's prism. */
    private static double overlapShare(SEntity part, SEntity whole) {
        Area common = LayoutPlugin.getAreaCopy(part);
        double planArea = LayoutPlugin.getArea(common);
        if (planArea <= 0) return 0;
        common.intersect(LayoutPlugin.getAreaCopy(whole));
        double height = part.getTopLevel() - part.getBottomLevel();
        double overlap = Math.min(part.getTopLevel(), whole.getTopLevel()) - Math.max(part.getBottomLevel(), whole.getBottomLevel());
        double heightShare = height > 0 ? Math.max(0, overlap) / height : overlap >= 0 ? 1 : 0;
        return LayoutPlugin.getArea(common) / planArea * heightShare;
    }
}
