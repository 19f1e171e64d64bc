/*
 * Decides whether a pair of components forms a geometric special case, and supplies shared 2D
 * geometry helpers built on the components' triangles and footprints. Subclasses implement
 * matches() using component1, component2, tolerance and horizontal, and call these helpers.
 * Footprint data is built once per component and cached for the matcher's lifetime. Geometry can
 * be flattened onto a vertical plane along a segment and mapped to local XY with height as Y, then
 * turned into java.awt Areas for subtraction, union and width checks. A component's running
 * direction comes from its neighbours, found through its system and a spatial search, from its
 * face areas, or from the longer side of its footprint box.
 */
package com.renlerex.constraints.construction.generalinterferencerule;

import com.renlerex.sae.geometry.GeomUtils;
import com.renlerex.sae.geometry.GeomUtils2D;
import com.renlerex.sae.geometry.Plane;
import com.renlerex.sae.geometry.Point;
import com.renlerex.sae.geometry.RotatingCalipers;
import com.renlerex.sae.geometry.TransformationMatrix;
import com.renlerex.sae.redox.Groups;
import com.renlerex.sae.renlerex.SConnects;
import com.renlerex.sae.renlerex.SEntity;
import com.renlerex.sae.renlerex.construction.buildingservices.SCableCarrier;
import com.renlerex.sae.renlerex.construction.buildingservices.SCableCarrierFitting;
import com.renlerex.sae.renlerex.construction.buildingservices.SDistributionElement;
import com.renlerex.sae.renlerex.construction.buildingservices.SDistributionFlowElement;
import com.renlerex.sae.renlerex.construction.buildingservices.SFlowSegment;
import com.renlerex.sae.renlerex.construction.buildingservices.SSystem;
import com.renlerex.saf.plugins.java3dplugin.Java3dPlugin;
import com.renlerex.saf.plugins.java3dplugin.TriangleIterator;
import com.renlerex.saf.plugins.layoutplugin.ImmutableArea;
import com.renlerex.saf.plugins.layoutplugin.LayoutPlugin;
import com.renlerex.saf.plugins.locationsplugin.spacesearcher.WallSpaceSearcher;
import com.renlerex.saf.plugins.modelsearchtreeplugin.ModelSearchTreePlugin;
import com.renlerex.saf.plugins.unitsettingplugin.UnitSettingPlugin;
import com.renlerex.sai.pmi.IComponent;

import java.awt.geom.Area;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;

import javax.media.j3d.BoundingBox;
import javax.vecmath.Point3d;
import javax.vecmath.Vector3d;

/**
 * Abstract class for finding special geometric cases between two components.
 *
 */
public abstract class SpecialCaseGeometryMatcher
{
    /**
     * Cosine of 45 degrees, about 0.7071, which getSegmentAlongDirection uses to decide whether a
     * direction is nearer the long or the short box side.
     */
    protected static final double ANGLE_COS_45 = Math.cos(Math.toRadians(45));
    /**
     * Length threshold used as the neighbour search margin and gap limit, and as the width and
     * protrusion limit that is compared after rounding.
     */
    protected double tolerance = 10;
    protected final SEntity component1;
    protected final SEntity component2;
    // Whether or not we're looking for horizontal or vertical neighbours.
    protected boolean horizontal = true;
    /**
     * One FootprintInfo per component, filled lazily by getFootprintInfo, so repeated queries on
     * the same pair do not rebuild footprints.
     */
    private HashMap<SEntity, FootprintInfo> componentToFootprintInfo = new HashMap<>();


    protected SpecialCaseGeometryMatcher(SEntity component1, SEntity component2)
    {
        this.component1 = component1;
        this.component2 = component2;
    }


    /**
     * Are the two components in a case that represents a special case, and therefore the error ignored.
     *
     * @return True if matching special case, false otherwise
     */
    public abstract boolean matches();


    /**
     * Returns the cached footprint data, creating and storing it on the first request for that
     * component.
     */
    protected FootprintInfo getFootprintInfo(SEntity component)
    {
        FootprintInfo info = componentToFootprintInfo.get(component);
        if (info == null) {
            info = new FootprintInfo(component);
            componentToFootprintInfo.put(component, info);
        }
        return info;
    }


    protected Point[] projectGeometryOnPlaneDefinedByLine(SEntity component, Point3d origin, Point[] segment)
    {
        // The third point lies 1000 units straight above the segment end, so the plane is vertical
        // and contains the segment.
        Point elevatedPoint = new Point(segment[1]);
        elevatedPoint.z += 1000;
        Point[] planePoints = new Point[] {segment[0], segment[1], elevatedPoint};
        Plane plane = new Plane(planePoints);

        ArrayList<Area> triangles = new ArrayList();
        Point p0 = new Point();
        Point p1 = new Point();
        Point p2 = new Point();
        final Point[] triangle = new Point[] {p0, p1, p2};
        Point3d lower = new Point(Double.MAX_VALUE, Double.MAX_VALUE, Double.MAX_VALUE);
        Point3d upper = new Point(-Double.MAX_VALUE, -Double.MAX_VALUE, -Double.MAX_VALUE);
        BoundingBox bb = new BoundingBox(lower, upper);
        List<Point> trianglePts = Arrays.asList(triangle);
        // p0, p1 and p2 are reused for every triangle and overwritten by each next call, so each
        // projected triangle is turned into an Area before the loop continues.
        TriangleIterator iterator = Java3dPlugin.getInstance().getSceneModel().getTriangleIterator(component);
        while (iterator.hasNext()) {
            iterator.next(p0, p1, p2);
            // The triangle is projected on the plane.
            // Because the triangle is two dimensional
            // after the projection, the area of it can be
            // accurately calculated.
            bb.combine(triangle);
            plane.projectToPlane(triangle);
            // After projection the points are mapped into the segment frame, so X runs along the
            // segment and Y is the height above the origin.
            projectPointsToXY(trianglePts, origin, segment);
            Area area = LayoutPlugin.polygonToArea(triangle);
            triangles.add(area);
        }
        Area result = new Area();
        // The union of all triangle areas gives the silhouette, with overlapping triangles counted
        // once.
        LayoutPlugin.areaUnion(result, triangles);

        Collection<Point[]> polygons = new ArrayList();
        LayoutPlugin.areaToPolygons(result, polygons, null);

        // Only the first polygon is returned, so a silhouette made of several pieces yields one of
        // them; an empty mesh gives an empty array.
        if (!polygons.isEmpty()) {
            Point[] points = polygons.iterator().next();
            return points;
        }
        return new Point[0];
    }


    /**
     * Projects the component along each segment in turn and stores each outline in
     * projectionPoints at the same index, which must therefore hold at least segments.length
     * entries. It stops at the first outline that is not an axis-aligned rectangle, leaving the
     * later entries unset.
     */
    protected boolean isRectangularProjection(SEntity component, Point origin, Point[][] segments, Point[][] projectionPoints)
    {
        for (int i = 0; i < segments.length; i++) {
            Point[] segment = segments[i];
            projectionPoints[i] = projectGeometryOnPlaneDefinedByLine(component, origin, segment);
            if (!(WallSpaceSearcher.isRectangular(projectionPoints[i], false) && boundingBoxIsAxisAligned(projectionPoints[i]))) {
                return false;
            }
        }
        return true;
    }


    /**
     * Maps the points in place into a frame with X along the segment, Y straight up and its origin
     * at the given point; the transform built from these axes is inverted so world points are
     * expressed in that frame. For a segment from (0,0,0) to (10,0,0) with the origin at its
     * start, the world point (5,0,3) becomes (5,3,0).
     */
    protected static void projectPointsToXY(List<Point> points, Point3d origin, Point3d[] segment)
    {
        Vector3d xAxis = new Vector3d();
        Vector3d yAxis = new Vector3d(0, 0, 1);
        Vector3d zAxis = new Vector3d();
        xAxis.sub(segment[1], segment[0]);
        double lenX = xAxis.length();
        if (lenX > 0) {
            xAxis.scale(1.0 / lenX);
            zAxis.cross(xAxis, yAxis);
        } else {
            xAxis.set(1.0, 0.0, 0.0);
            zAxis.set(0.0, 1.0, 0.0);
        }

        // Transform points so that axis set up like above is mapped to the XY plane
        TransformationMatrix transform = new TransformationMatrix();
        transform.setLocation(origin.x, origin.y, origin.z);
        transform.setRotation(xAxis, yAxis, zAxis);
        transform.invert();
        for (Point3d point : points) {
            transform.transform(point);
        }
    }


    /**
     * Returns true only when area2 splits area1 into exactly two pieces, each wider than the
     * tolerance along v. area1 is changed in place unless it is an ImmutableArea, which is copied
     * first because subtract mutates its receiver.
     */
    protected boolean areaIsCutThroughWithArea(Area area1, Area area2, Vector3d v)
    {
        if (area1 instanceof ImmutableArea) {
            area1 = new Area(area1);
        }
        area1.subtract(area2);

        switch (dimensionAlongVectorSmallerThanTolerance(area1, v, 2, 2)) {
            case 'l':
                return true;
            case 'w':
            case 's':
            default:
                // Not sufficiently cut through, or wrong number of polygons.
                return false;
        }
    }


    /**
     * Calculates the width along the supplied direction
     *
     * @return 'w' if the number of polygons is outside the given range
     *         's' if the width is too small
     *         'l' if the width is large enough
     */
    protected char dimensionAlongVectorSmallerThanTolerance(Area area, Vector3d v, int minNrPolygons, int maxNrPolygons)
    {
        final Collection<Point[]> polygons = new ArrayList();
        LayoutPlugin.areaToPolygons(area, polygons, null);
        // With tolerance 10 and a range of 2 to 2, one piece gives 'w', two pieces 40 and 8 wide
        // along v give 's', and two pieces 40 and 25 wide give 'l'.
        if (polygons.size() < minNrPolygons || polygons.size() > maxNrPolygons) {
            return 'w';
        }
        for (Point[] points : polygons) {
            // The first polygon that is no wider than the tolerance decides the result.
            if (dimensionAlongVectorSmallerThan(points, tolerance, v)) {
                return 's';
            }
        }
        return 'l';
    }


    /**
     * Only flow segments other than cable carriers and their fittings use neighbours or face
     * areas. Both of those helpers always return a vector, so the footprint fallback below is
     * reached only by other component types.
     */
    protected Vector3d getDirection(SEntity component)
    {
        Vector3d direction = null;

        if (component instanceof SFlowSegment && !(component instanceof SCableCarrier || component instanceof SCableCarrierFitting)) {
            Collection<SEntity> neighbors = findNeighborsInSystem(component, tolerance);
            if (!neighbors.isEmpty()) {
                // We got one or more neighbors, so the direction is taken from them.
                direction = getDirectionToNeighbors(component, neighbors);
            } else {
                // No neighbors, so let's assume a straight shape.
                direction = getDirectionFromShape(component);
            }
        }

        if (direction == null) {
            Point[] longerSegment = getFootprintInfo(component).getLongerBBSegment();
            direction = getDirection(longerSegment);
        }
        return direction;
    }


    /**
     * Chooses between the two axes of the footprint box by the area of the side faces facing each.
     * Triangle normals are flattened to XY, and those nearly perpendicular to the long axis add to
     * longerArea. Only normals with a positive x or y are counted, so for an axis-aligned box one
     * face of each opposite pair is added. For a 1000 by 200 by 200 box along X, one long side
     * adds 200000 and one end adds 40000, so the long axis wins.
     */
    Vector3d getDirectionFromShape(SEntity component)
    {
        FootprintInfo info = getFootprintInfo(component);
        Point[] longer = info.getLongerBBSegment();
        Point[] shorter = info.getShorterBBSegment();

        Vector3d longerDir = getDirection(longer);
        Vector3d shorterDir = getDirection(shorter);

        Point3d p0 = new Point3d();
        Point3d p1 = new Point3d();
        Point3d p2 = new Point3d();
        Vector3d result = new Vector3d();
        double longerArea = 0;
        double shorterArea = 0;
        TriangleIterator iterator = Java3dPlugin.getInstance().getSceneModel().getTriangleIterator(component);
        while (iterator.hasNext()) {
            iterator.next(p0, p1, p2);

            GeomUtils.triangleCrossProduct(p0, p1, p2, result);
            double area = result.length() / 2.0;

            GeomUtils.safeNormalize(result);
            // z is zeroed after normalizing, so the dot product shrinks with the horizontal share
            // of the normal, and steep faces lean towards longerArea.
            result.z = 0;
            if (result.x > 0 || result.y > 0) {
                if (Math.abs(result.dot(longerDir)) < 0.5) {
                    longerArea += area;
                } else {
                    shorterArea += area;
                }
            }
        }

        // A tie returns the direction of the shorter side.
        return longerArea > shorterArea ? longerDir : shorterDir;
    }


    private Vector3d getDirectionToNeighbors(SEntity component, Collection<SEntity> neighbors)
    {
        Point[] fp = getFootprintInfo(component).getFootPrint();
        Point[][] fps = new Point[neighbors.size()][];
        int i = 0;
        for (SEntity sEntity : neighbors) {
            fps[i++] = getFootprintInfo(sEntity).getFootPrint();
        }
        return getDirectionToNeighbors(fp, fps);
    }


    /**
     * Candidates must share the component's system group or, for distribution elements, be related
     * through SConnects with the boolean argument set both ways. Of these, only components that
     * the spatial search also returns and that lie closer than the tolerance are kept.
     */
    Collection<SEntity> findNeighborsInSystem(SEntity component, double tolerance)
    {
        SSystem system = component.getSystem();
        HashSet<SEntity> componentsInSystem = new HashSet();
        if (system != null) {
            componentsInSystem.addAll(system.getRelated(Groups.class, true, SEntity.class));
        }
        // For distribution elements, also look for the elements this element is connected to.
        if (component instanceof SDistributionElement) {
            HashSet<SDistributionFlowElement> connected = new HashSet();
            component.getRelated(SConnects.class, true, SDistributionFlowElement.class, Integer.MAX_VALUE, connected);
            component.getRelated(SConnects.class, false, SDistributionFlowElement.class, Integer.MAX_VALUE, connected);
            componentsInSystem.addAll(connected);
        }
        // The component itself is removed so it is never its own neighbour.
        componentsInSystem.remove(component);

        // The search margin is applied either only horizontally or only vertically, following the
        // horizontal flag.
        IComponent[] components = ModelSearchTreePlugin.getInstance().search(component, horizontal ? tolerance : 0, !horizontal ? tolerance : 0);
        ArrayList<SEntity> neighbors = new ArrayList(2); // Assume that we do not normally have more than two neighbors
        for (IComponent c : components) {
            if (c != component && componentsInSystem.contains(c)) {
                double d = getDistance(component, (SEntity) c);
                if (d < tolerance) {
                    neighbors.add((SEntity) c);
                }
            }
        }
        return neighbors;
    }


    /**
     * In horizontal mode this is the footprint-to-footprint distance; in vertical mode it is the
     * gap between the z ranges of the two bounds, and 0 when they overlap. Example: z ranges
     * 0..300 and 305..500 give min 300 minus max 305 = -5, so a distance of 5.
     */
    double getDistance(SEntity component, SEntity c)
    {
        if (horizontal) {
            Point[] fp1 = getFootprintInfo(component).getFootPrint();
            Point[] fp2 = getFootprintInfo(c).getFootPrint();
            return GeomUtils2D.polygonPolygonDistance(fp1, fp2);
        } else {
            Point3d l1 = new Point3d();
            Point3d u1 = new Point3d();
            ModelSearchTreePlugin.getInstance().getBounds(component, l1, u1);
            Point3d l2 = new Point3d();
            Point3d u2 = new Point3d();
            ModelSearchTreePlugin.getInstance().getBounds(c, l2, u2);
            double intersection = Math.min(u1.z, u2.z) - Math.max(l1.z, l2.z);
            if (intersection > 0) {
                return 0;
            }
            return Math.abs(intersection);
        }
    }


    /**
     * Casts a ray from each edge midpoint of the footprint's minimum-area box along that edge's
     * normal, and sums the hits on neighbour boxes by edge index parity, so opposite edges of the
     * rectangle pool their counts. It returns the normal of the first edge with the winning
     * parity, and a tie picks parity 1. A neighbour beyond one end of a duct scores for the end
     * edges, so the result runs along the duct; its sign depends on the edge order.
     */
    protected static Vector3d getDirectionToNeighbors(Point[] footprint, Point[]... neighborFootprints)
    {
        Point[] bb = RotatingCalipers.minimumAreaBoundingBox2D(footprint);
        Point[][] neighborbbs = new Point[neighborFootprints.length][];
        for (int i = 0; i < neighborFootprints.length; i++) {
            neighborbbs[i] = RotatingCalipers.minimumAreaBoundingBox2D(neighborFootprints[i]);
        }

        int nrIntersections[] = new int[2];
        Vector3d normal = new Vector3d();
        Point midPoint = new Point();
        for (int i = 0; i < bb.length; i++) {
            Point p0 = bb[i];
            Point p1 = bb[(i + 1) % bb.length];
            midPoint.interpolate(p0, p1, 0.5);
            getNormal(normal, p0, p1);

            for (int j = 0; j < neighborbbs.length; j++) {
                Point[] nbb = neighborbbs[j];
                int intersections = getNrIntersections(normal, midPoint, nbb);
                nrIntersections[i % 2] += intersections;
            }
        }
        int startIndex = nrIntersections[0] > nrIntersections[1] ? 0 : 1;
        getNormal(normal, bb[startIndex], bb[(startIndex + 1) % bb.length]);
        return normal;
    }


    /**
     * Turns the normalized edge vector a quarter turn clockwise in XY, from (x, y) to (y, -x),
     * with z set to 0.
     */
    private static void getNormal(Vector3d normal, Point p0, Point p1)
    {
        normal.sub(p1, p0);
        GeomUtils.safeNormalize(normal);
        normal.set(normal.y, -normal.x, 0);
    }


    /**
     * Counts the neighbour-box edges that the ray from midPoint along normal hits ahead of the
     * midpoint and within the edge's span.
     */
    static int getNrIntersections(Vector3d normal, Point midPoint,
                                  Point[] nbb)
    {
        int nrIntersections = 0;
        Point result = new Point();
        for (int j = 0; j < nbb.length; j++) {
            Point np0 = nbb[j];
            Point np1 = nbb[(j + 1) % nbb.length];
            Vector3d neighborDirection = new Vector3d();
            neighborDirection.sub(np1, np0);
            GeomUtils.safeNormalize(neighborDirection);
            if (GeomUtils2D.rayRayIntersection(midPoint, normal, np0, neighborDirection, result)) {
                if (isPointInDirectionOfNormal(midPoint, normal, result)
                        && GeomUtils.isPointBetweenPoints(np0, np1, result)) {
                    nrIntersections++;
                }
            }
        }
        return nrIntersections;
    }


    private static boolean isPointInDirectionOfNormal(Point midPoint, Vector3d normal, Point result)
    {
        Vector3d vector = new Vector3d();
        vector.sub(result, midPoint);
        if (!GeomUtils.safeNormalize(vector)) {
            // Equal start and end points, let's return true for simplicity.
            return true;
        }
        return vector.dot(normal) > 0.1; // .1 is basically a large tolerance, about 84 degrees.
    }


    /**
     * True when the long side of the outline's minimum-area box is nearly parallel to X, with
     * |cos| above 0.999 (within about 2.6 degrees), or nearly perpendicular to it, with |cos|
     * below 0.001. At 2 degrees cos is 0.99939, so the check passes; at 88 degrees cos is 0.0349,
     * so it fails.
     */
    protected boolean boundingBoxIsAxisAligned(Point[] projectionPoints)
    {
        Point[] projectionBB = RotatingCalipers.minimumAreaBoundingBox2D(projectionPoints);
        Point[] projectionSegment = RotatingCalipers.getLongerBoundingBoxSegment(projectionBB);
        Vector3d v = getDirection(projectionSegment);
        Vector3d x = new Vector3d(1, 0, 0);
        double dot = Math.abs(x.dot(v));
        return dot < 0.001 || dot > 0.999;
    }


    /**
     * Grows area1 and each listed area by the tolerance, unions them and shrinks the result back,
     * so pieces separated by narrow gaps are joined. resizeArea is called directly on the caller's
     * areas, and area1 is appended to the caller's list.
     */
    protected Area mergeAreas(Area area1, ArrayList<Area> areas, double tolerance)
    {
        Area merged = new Area();
        LayoutPlugin.resizeArea(area1, tolerance);
        for (Area area : areas) {
            LayoutPlugin.resizeArea(area, tolerance);
        }
        areas.add(area1);
        LayoutPlugin.areaUnion(merged, areas);
        LayoutPlugin.resizeArea(merged, -tolerance);
        return merged;
    }


    /**
     * Subtracts from remainingWidth the width along v of each piece where the terminal overlaps
     * the slab. It uses whichever box side lies within about 8 degrees of v (|cos| above 0.99),
     * and pieces with neither side aligned subtract nothing. Example: remainingWidth 300 and one
     * 120 by 500 piece whose short side lies along v leave 180.
     */
    protected double getMissingLengthToCutThrough(Area terminalArea, Area slabArea, Vector3d v, double remainingWidth)
    {
        // The area is copied so that intersect does not change the caller's area.
        terminalArea = new Area(terminalArea);
        terminalArea.intersect(slabArea);
        Collection<Point[]> polygons = new ArrayList();
        LayoutPlugin.areaToPolygons(terminalArea, polygons, null);
        for (Point[] points : polygons) {
            Point[] mabb = RotatingCalipers.minimumAreaBoundingBox2D(points);
            Point[] shorter = RotatingCalipers.getShorterBoundingBoxSegment(mabb);
            Vector3d direction = getDirection(shorter);
            if (Math.abs(direction.dot(v)) > 0.99) {
                remainingWidth -= shorter[1].distance(shorter[0]);
            } else {
                final Point[] longer = RotatingCalipers.getLongerBoundingBoxSegment(mabb);
                direction = getDirection(longer);
                if (Math.abs(direction.dot(v)) > 0.99) {
                    remainingWidth -= longer[1].distance(longer[0]);
                }
            }
            // The result is clamped at 0, and the remaining pieces are skipped once nothing is
            // missing.
            if (remainingWidth <= 0) {
                remainingWidth = 0;
                break;
            }
        }
        return remainingWidth;
    }


    /**
     * Returns the long box side when it lies within 45 degrees of v (|cos| above about 0.7071),
     * and the short side otherwise.
     */
    protected Point[] getSegmentAlongDirection(Vector3d v, Point[] fp)
    {
        Point[] bb = RotatingCalipers.minimumAreaBoundingBox2D(fp);
        Point[] longer = RotatingCalipers.getLongerBoundingBoxSegment(bb);
        Vector3d longerDirection = getDirection(longer);
        if (Math.abs(longerDirection.dot(v)) > ANGLE_COS_45) {
            return longer;
        }
        return RotatingCalipers.getShorterBoundingBoxSegment(bb);
    }


    /**
     * Measures the short box side when it is aligned with direction within |cos| 0.99, and
     * otherwise the long side, even if that side is not aligned either. Both lengths are rounded
     * before the comparison, so a width that rounds to the dimension counts as not larger.
     */
    private static boolean dimensionAlongVectorSmallerThan(Point[] points, double dimension, Vector3d direction)
    {
        Point[] bb = RotatingCalipers.minimumAreaBoundingBox2D(points);
        Point[] shorter = RotatingCalipers.getShorterBoundingBoxSegment(RotatingCalipers.minimumAreaBoundingBox2D(bb));
        if (segmentAlignedWith(shorter, direction)) {
            return getRoundedLength(shorter[0].distance(shorter[1])) <= getRoundedLength(dimension);
        }
        Point[] longer = RotatingCalipers.getLongerBoundingBoxSegment(bb);
        return getRoundedLength(longer[0].distance(longer[1])) <= getRoundedLength(dimension);
    }


    /**
     * Rounds through the length format from the unit settings, so comparisons use the configured
     * precision rather than raw doubles.
     */
    static double getRoundedLength(double val)
    {
        return UnitSettingPlugin.getInstance().getLengthFormat().getRoundedInternalValue(val);
    }


    private static boolean segmentAlignedWith(Point[] shorter, Vector3d direction)
    {
        Vector3d v = getDirection(shorter);
        return Math.abs(v.dot(direction)) > 0.99d;
    }


    /**
     * Unit vector from segment[0] to segment[1]; only the first two entries are read.
     */
    protected static Vector3d getDirection(Point[] segment)
    {
        Vector3d direction = new Vector3d();
        direction.sub(segment[1], segment[0]);
        GeomUtils.safeNormalize(direction);
        return direction;
    }
}
