/*
 * Computes, once in the constructor, a component's plan footprint as the polygon with the largest
 * area among those its layout area is split into, then the minimum-area bounding box of that
 * polygon and the longer and shorter sides of that box. All three results are final and are only
 * read through the getters afterwards.
 */
package com.renlerex.constraints.construction.generalinterferencerule;

import com.renlerex.sae.geometry.GeomUtils;
import com.renlerex.sae.geometry.Point;
import com.renlerex.sae.geometry.RotatingCalipers;
import com.renlerex.sae.renlerex.SEntity;
import com.renlerex.saf.plugins.layoutplugin.LayoutPlugin;

import java.util.ArrayList;
import java.util.List;

/**
 * The plan footprint of a component (the outline of the largest piece of its plan area) and the
 * sides of the smallest rectangle around it.
 */
public class FootprintInfo
{
    private final Point[] footprint;
    private final Point[] longerBBSegment;
    private final Point[] shorterBBSegment;

    public FootprintInfo(SEntity component)
    {
        // The second list passed to areaToPolygons is created here and never kept, so only
        // polygons in the first list can become the footprint.
        List<Point[]> polygons = new ArrayList<Point[]>();
        LayoutPlugin.areaToPolygons(LayoutPlugin.getArea(component), polygons, new ArrayList<Point[]>());
        // Starting from an empty polygon lets any polygon with a larger area replace it; because
        // the comparison is strict, the earlier of two polygons with equal area is kept.
        Point[] largest = new Point[0];
        for (Point[] polygon : polygons) {
            if (GeomUtils.polygonArea(polygon) > GeomUtils.polygonArea(largest))
                largest = polygon;
        }
        footprint = largest;
        Point[] box = RotatingCalipers.minimumAreaBoundingBox2D(footprint);
        longerBBSegment = RotatingCalipers.getLongerBoundingBoxSegment(box);
        shorterBBSegment = RotatingCalipers.getShorterBoundingBoxSegment(box);
    }

    public Point[] getFootPrint()
    {
        return footprint;
    }

    public Point[] getLongerBBSegment()
    {
        return longerBBSegment;
    }

    public Point[] getShorterBBSegment()
    {
        return shorterBBSegment;
    }
}
