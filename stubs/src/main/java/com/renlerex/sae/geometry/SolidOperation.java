/* Stand-in for the host program's SolidOperation: only what this project calls. On the stand-in's prism solids (see PolygonBrep). */
package com.renlerex.sae.geometry;

import java.awt.geom.Area;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

/** A boolean operation of two solids. */
public class SolidOperation {

    public enum Type {
        /** What both solids hold. */
        Intersection,
        /** What the first solid holds outside the second. */
        DifferenceOutside
    }

    private final PolygonBrep first;
    private final PolygonBrep second;
    private final Type type;

    public SolidOperation(PolygonBrep first, PolygonBrep second, Type type) {
        this.first = first;
        this.second = second;
        this.type = type;
    }

    public PolygonBrep operate() {
        return type == Type.Intersection ? intersect(first, second) : subtract(first.cells, second);
    }

    /** What the first solid and every other one hold. */
    public static PolygonBrep intersection(PolygonBrep first, PolygonBrep[] others) {
        PolygonBrep result = first;
        for (PolygonBrep other : others) result = intersect(result, other);
        return result;
    }

    /** What any of the solids holds. */
    public static PolygonBrep union(Collection<PolygonBrep> solids) {
        List<PolygonBrep.Cell> cells = new ArrayList<>();
        for (PolygonBrep solid : solids) cells.addAll(subtract(solid.cells, new PolygonBrep(cells)).cells);
        return new PolygonBrep(cells);
    }

    private static PolygonBrep intersect(PolygonBrep a, PolygonBrep b) {
        List<PolygonBrep.Cell> cells = new ArrayList<>();
        for (PolygonBrep.Cell ca : a.cells) {
            for (PolygonBrep.Cell cb : b.cells) {
                Area plan = new Area(ca.plan);
                plan.intersect(cb.plan);
                cells.add(new PolygonBrep.Cell(plan, Math.max(ca.z0, cb.z0), Math.min(ca.z1, cb.z1)));
            }
        }
        return new PolygonBrep(cells);
    }

    /** Each prism less the other solid's: its plan outside them at full height, and inside them below and above. */
    private static PolygonBrep subtract(List<PolygonBrep.Cell> from, PolygonBrep other) {
        List<PolygonBrep.Cell> cells = new ArrayList<>(from);
        for (PolygonBrep.Cell cb : other.cells) {
            List<PolygonBrep.Cell> next = new ArrayList<>();
            for (PolygonBrep.Cell c : cells) {
                Area inside = new Area(c.plan);
                inside.intersect(cb.plan);
                if (inside.isEmpty() || cb.z1 <= c.z0 || cb.z0 >= c.z1) {
                    next.add(c);
                    continue;
                }
                Area outside = new Area(c.plan);
                outside.subtract(cb.plan);
                next.add(new PolygonBrep.Cell(outside, c.z0, c.z1));
                next.add(new PolygonBrep.Cell(inside, c.z0, Math.max(c.z0, cb.z0)));
                next.add(new PolygonBrep.Cell(new Area(inside), Math.min(c.z1, cb.z1), c.z1));
            }
            cells = next;
        }
        return new PolygonBrep(cells);
    }
}
