/*
 * Decides whether a terminal and a slab form an accepted vertical protrusion case, using the base
 * class's projection helpers with neighbour distances measured along height. matches first
 * requires the slab to project as an axis-aligned rectangle on both of its footprint axes. It then
 * projects both components onto the vertical plane along the terminal's longer footprint side,
 * with Y as the height above the terminal's placement point. Equal bottoms match; otherwise the
 * terminal outline minus the slab must leave pieces whose lowest bottom lies no more than the
 * tolerance below the slab's bottom.
 */
package com.renlerex.constraints.construction.generalinterferencerule;

import com.renlerex.sae.geometry.Point;
import com.renlerex.sae.renlerex.SEntity;
import com.renlerex.saf.plugins.layoutplugin.LayoutPlugin;

import java.awt.geom.Area;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;

import javax.vecmath.Point3d;

/**
 * Matches a terminal whose projection reaches below a slab by at most the tolerance.
 *
 */
public class VerticalProtusionMatcher extends SpecialCaseGeometryMatcher
{
    /**
     * Vertical mode makes the inherited neighbour search and distance work along height.
     */
    protected VerticalProtusionMatcher(SEntity terminal, SEntity slab)
    {
        super(terminal, slab);
        horizontal = false;
    }


    @Override
    public boolean matches()
    {
        // Both components are projected on the vertical plane along the terminal's longer footprint segment.
        // The case matches if the terminal starts at the same elevation as the slab, or if the part of the
        // terminal outside the slab reaches below the slab by at most the tolerance.
        SEntity terminal = component1;
        SEntity slab = component2;
        if (isRectangularProjection(slab)) {
            Point[] segment = getFootprintInfo(terminal).getLongerBBSegment();
            Point3d origin = new Point3d();
            // Transforming the zero point gives the terminal's placement point, which is used as
            // the origin so that projected Y is the height relative to it.
            terminal.getGeometry().getTransformation().transform(origin);
            Point[] terminalProjection = projectGeometryOnPlaneDefinedByLine(terminal, origin, segment);
            Point[] slabProjection = projectGeometryOnPlaneDefinedByLine(slab, origin, segment);
            // An empty slab outline means no match.
            if (slabProjection.length > 0) {
                if (isSameElevation(terminalProjection, slabProjection)) {
                    return true;
                }
                Area terminalProjectionAreaSubtractedBySlab = LayoutPlugin.polygonToArea(terminalProjection);
                Area slabProjectionArea = LayoutPlugin.polygonToArea(slabProjection);
                terminalProjectionAreaSubtractedBySlab.subtract(slabProjectionArea);
                Collection<Point[]> terminalProjectionPolygons = new ArrayList();
                LayoutPlugin.areaToPolygons(terminalProjectionAreaSubtractedBySlab, terminalProjectionPolygons, null);
                // If the slab covers the whole terminal outline, no pieces remain and the case
                // does not match.
                return !terminalProjectionPolygons.isEmpty()
                            && lowerPartIsWithinTolerance(Arrays.asList(new Point[][]{slabProjection}), terminalProjectionPolygons);
            }
        }
        return false;
    }


    /**
     * Compares the lowest Y of each outline, rounding the difference through the length format, so
     * a difference that rounds to zero counts as equal.
     */
    private boolean isSameElevation(Point[] terminalProjection, Point[] slabProjection)
    {
        double terminalElevation = getSmallestY(terminalProjection);
        double slabElevation = getSmallestY(slabProjection);
        return Math.abs(getRoundedLength(slabElevation - terminalElevation)) == 0;
    }


    /**
     * The origin is the component's placement point; the outlines written to projectionPoints are
     * not used further.
     */
    private boolean isRectangularProjection(SEntity component)
    {
        FootprintInfo info = getFootprintInfo(component);
        Point[] longer = info.getLongerBBSegment();
        Point[] shorter = info.getShorterBBSegment();

        Point[][] segments = {longer, shorter};
        Point origin = new Point();
        component.getGeometry().getTransformation().transform(origin);
        Point[][] projectionPoints = new Point[2][];
        return isRectangularProjection(component, origin, segments, projectionPoints);
    }


    /**
     * Example with tolerance 10 and the slab bottom at 0: a lowest remaining terminal bottom at -8
     * gives diff 8, a match; -15 gives 15, no match; +20 gives -20, no match.
     */
    private boolean lowerPartIsWithinTolerance(Collection<Point[]> slabProjection, Collection<Point[]> terminalProjectionPolygons)
    {
        Point[] lowestTerminalPolygon = findLowestPolygon(terminalProjectionPolygons);
        double smallestTerminalY = getSmallestY(lowestTerminalPolygon);
        Point[] lowestSlabPolygon = findLowestPolygon(slabProjection);
        double smallestSlabY = getSmallestY(lowestSlabPolygon);
        // Compare the lowest point of the slab with the lowest point of the terminal part outside the slab.
        double diff = getRoundedLength(smallestSlabY - smallestTerminalY);
        return diff >= 0 && diff <= getRoundedLength(tolerance);
    }


    /**
     * Returns Double.MAX_VALUE for an empty array.
     */
    double getSmallestY(Point[] lowestPolygon)
    {
        double lowest = Double.MAX_VALUE;
        for (Point point : lowestPolygon) {
            if (point.y < lowest) {
                lowest = point.y;
            }
        }
        return lowest;
    }


    /**
     * With several polygons, the one with the smallest Y wins, and the first one on ties; a single
     * polygon is returned as is, and an empty collection gives null.
     */
    Point[] findLowestPolygon(Collection<Point[]> polygons)
    {
        if (polygons.size() > 1) {
            double lowestTop = Double.MAX_VALUE;
            Point[] lowestPolygon = null;
            for (Point[] points : polygons) {
                double smallest = getSmallestY(points);
                if (smallest < lowestTop) {
                    lowestTop = smallest;
                    lowestPolygon = points;
                }
            }
            return lowestPolygon;
        }
        return !polygons.isEmpty() ? polygons.iterator().next() : null;
    }
}
