/* Stand-in for the host program's LayoutPlugin: only what this project calls. */
package com.renlerex.saf.plugins.layoutplugin;

import com.renlerex.sae.geometry.GeomUtils;
import com.renlerex.sae.geometry.Point;
import com.renlerex.sae.geometry.Polyline;
import com.renlerex.sae.geometry.RotatingCalipers;
import com.renlerex.sae.renlerex.SEntity;
import com.renlerex.sai.pmi.IComponent;

import javax.vecmath.Tuple3d;
import java.awt.BasicStroke;
import java.awt.geom.Area;
import java.awt.geom.Path2D;
import java.awt.geom.PathIterator;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

/** The plan layout of components: their footprints and plan areas, from their prisms. */
public class LayoutPlugin {

    /** The component's plan footprint (mm); empty when it has no shape. */
    public static Point[] getFootprint(Object component) {
        Point[] footprint = ((SEntity) component).getFootprint();
        return footprint == null ? new Point[0] : footprint;
    }

    public static Point[] getFootprintCopy(IComponent component) {
        return getFootprint(component);
    }

    /** The component's plan area: its footprint less its holes; empty when it has no shape. */
    public static ImmutableArea getArea(Object component) {
        SEntity entity = (SEntity) component;
        Point[] footprint = entity.getFootprint();
        if (footprint == null) return new ImmutableArea(new Area());
        Area area = polygonToArea(footprint);
        if (entity.getHoles() != null) for (Point[] hole : entity.getHoles()) area.subtract(polygonToArea(hole));
        return new ImmutableArea(area);
    }

    public static Area getAreaCopy(Object component) {
        return new Area(getArea(component));
    }

    /** The smallest rectangle (counter-clockwise corners) around the plan area. */
    public static Point[] getMinumumAreaBoundingRectangle(Area area) {
        return RotatingCalipers.minimumAreaBoundingBox2D(areaToConvexHull(area));
    }

    /** A hash of the area's outline, to the millimetre. */
    public static int getHashCode(Area area) {
        List<Long> coordinates = new ArrayList<>();
        double[] c = new double[6];
        for (PathIterator it = area.getPathIterator(null); !it.isDone(); it.next()) {
            if (it.currentSegment(c) != PathIterator.SEG_CLOSE) {
                coordinates.add(Math.round(c[0]));
                coordinates.add(Math.round(c[1]));
            }
        }
        return coordinates.hashCode();
    }

    /** The size of a plan area in m² (the area's coordinates are in mm). */
    public static double getArea(Area area) {
        double sum = 0;
        // Signed, so that holes, which run the other way round, are taken off.
        for (Point[] ring : Polyline.outlines(area, 0)) sum += GeomUtils.signedPolygonArea(ring);
        return Math.abs(sum) / 1e6;
    }

    /** The convex hull (counter-clockwise) of all the corners of the plan area. */
    public static Point[] areaToConvexHull(Area area) {
        List<Point> points = new ArrayList<>();
        double[] c = new double[6];
        for (PathIterator it = area.getPathIterator(null, 0.1); !it.isDone(); it.next()) {
            if (it.currentSegment(c) != PathIterator.SEG_CLOSE) points.add(new Point(c[0], c[1], 0));
        }
        return RotatingCalipers.convexHull(points.toArray(new Point[0]));
    }

    /** The plan polygon as an area. */
    public static Area polygonToArea(Tuple3d[] polygon) {
        Path2D.Double path = new Path2D.Double();
        path.moveTo(polygon[0].x, polygon[0].y);
        for (int i = 1; i < polygon.length; i++) path.lineTo(polygon[i].x, polygon[i].y);
        path.closePath();
        return new Area(path);
    }

    /** The plan area inside the polygon, grown by the offset (shrunk when it is negative). */
    public static Area polygonToArea(Point[] polygon, double offset) {
        Area area = polygonToArea(polygon);
        resizeArea(area, offset);
        return area;
    }

    /** Adds the areas to the target. */
    public static void areaUnion(Area target, Collection<Area> areas) {
        for (Area a : areas) target.add(a);
    }

    /** Grows the area in place by the offset on every side, or shrinks it when the offset is negative. */
    public static void resizeArea(Area area, double offset) {
        resizeArea(area, offset, true);
    }

    /** The same with round corners, or with square ones. */
    public static void resizeArea(Area area, double offset, boolean round) {
        if (offset == 0) return;
        Area band = new Area(new BasicStroke((float) Math.abs(2 * offset), round ? BasicStroke.CAP_ROUND : BasicStroke.CAP_SQUARE,
            round ? BasicStroke.JOIN_ROUND : BasicStroke.JOIN_MITER).createStrokedShape(area));
        if (offset > 0) area.add(band);
        else area.subtract(band);
    }

    /**
     * Adds the outlines of the area's pieces as polygons (z 0). The outlines of holes go to the
     * holes when they are given, else with the others.
     */
    public static void areaToPolygons(Area area, Collection<Point[]> polygons, Collection<Point[]> holes) {
        List<Point> current = new ArrayList<>();
        double[] c = new double[6];
        for (PathIterator it = area.getPathIterator(null); !it.isDone(); it.next()) {
            int type = it.currentSegment(c);
            if (type == PathIterator.SEG_MOVETO) current.clear();
            if (type == PathIterator.SEG_MOVETO || type == PathIterator.SEG_LINETO) current.add(new Point(c[0], c[1], 0));
            if (type == PathIterator.SEG_CLOSE && current.size() > 2) {
                Point[] polygon = current.toArray(new Point[0]);
                // Area gives the outlines of pieces clockwise and those of holes counter-clockwise.
                if (holes != null && GeomUtils.signedPolygonArea(polygon) > 0) holes.add(polygon);
                else polygons.add(polygon);
            }
        }
    }
}
