/* Stand-in for the host program's CompartmentationPluginTask: only what this project calls. */
package com.renlerex.saf.plugins.compartmentationplugin;

import com.renlerex.sae.geometry.GeomUtils;
import com.renlerex.sae.geometry.Point;
import com.renlerex.sae.redox.Model;
import com.renlerex.sae.redox.Relation;
import com.renlerex.sae.renlerex.SBoundedBy;
import com.renlerex.sae.renlerex.construction.SCompartment;
import com.renlerex.sae.renlerex.construction.SFireCompartment;
import com.renlerex.sae.renlerex.construction.SWall;
import com.renlerex.saf.core.PluginTask;

/**
 * Prepares the compartments of a kind before a check. The real host generates them; the
 * stand-in takes the compartments that the model file gives and finds, on prisms, the walls that
 * bound each: a wall bounds a compartment when its height range meets the compartment's and at
 * least half of its axis runs within the wall's thickness of the compartment's outline. Each
 * such wall gets the relation SBoundedBy from the compartment, unless the model file gave it.
 */
public class CompartmentationPluginTask extends PluginTask {

    /** The kinds of compartments. */
    public enum Type {
        FireCompartment(SFireCompartment.class);

        private final Class<? extends SCompartment> compartmentClass;

        Type(Class<? extends SCompartment> compartmentClass) {
            this.compartmentClass = compartmentClass;
        }
    }

    private final Type type;

    public CompartmentationPluginTask(Type type) {
        this.type = type;
    }

    public void run(Model model) {
        SWall[] walls = model.findAll(SWall.class);
        for (SCompartment compartment : model.findAll(type.compartmentClass)) {
            Point[] outline = compartment.getFootprint();
            if (outline == null) continue;
            for (SWall wall : walls) {
                if (wall.baseline != null && wall.getBottomLevel() < compartment.getTopLevel()
                    && compartment.getBottomLevel() < wall.getTopLevel() && runsAlong(wall, outline)
                    && !compartment.getRelated(SBoundedBy.class, true, SWall.class).contains(wall)) {
                    Relation.create(SBoundedBy.class, compartment, wall);
                }
            }
        }
    }

    private static boolean runsAlong(SWall wall, Point[] outline) {
        Point[] axis = wall.baseline.getOuterCurve();
        double length = axis[0].distance(axis[1]), uncovered = 0;
        // The axis as a closed polygon is the segment there and back: both halves count alike.
        for (Point[] piece : GeomUtils.findSegmentsNotCoveredBySegments(axis, new Point[][] {outline}, wall.thickness.getDoubleValue() + 1, 0)) {
            uncovered += piece[0].distance(piece[1]) / 2;
        }
        return length > 0 && uncovered <= length / 2;
    }
}
