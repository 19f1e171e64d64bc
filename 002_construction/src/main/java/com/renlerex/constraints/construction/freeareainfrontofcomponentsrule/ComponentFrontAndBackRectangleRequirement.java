/*
 * Builds the rectangular free-area zones that a rule demands beside a component and decides which
 * neighbouring components count as intruding into them. Doors, windows and openings in walls get a
 * zone along their facing direction, and a second zone behind them when the rule is two-sided.
 * Other components get zones on the sides of their minimum bounding rectangle, chosen by probing
 * which sides are bound by walls or other parts. getRequirementAreas and getMeasurementBaselines
 * both rely on getDirection or getAreaSegments, and getAreaSegments calls the inherited check,
 * which in turn uses isViolatingComponent and getIntersectionArea below.
 */
package com.renlerex.constraints.construction.freeareainfrontofcomponentsrule;

import com.renlerex.sae.geometry.GEntity;
import com.renlerex.sae.geometry.GeomUtils2D;
import com.renlerex.sae.geometry.Point;
import com.renlerex.sae.geometry.RotatingCalipers;
import com.renlerex.sae.geometry.TransformationMatrix;
import com.renlerex.sae.redox.DoubleProperty;
import com.renlerex.sae.redox.Entity;
import com.renlerex.sae.redox.Item;
import com.renlerex.sae.renlerex.SDecomposes;
import com.renlerex.sae.renlerex.SEntity;
import com.renlerex.sae.renlerex.SFills;
import com.renlerex.sae.renlerex.SVoids;
import com.renlerex.sae.renlerex.construction.SDoor;
import com.renlerex.sae.renlerex.construction.SOpening;
import com.renlerex.sae.renlerex.construction.SSite;
import com.renlerex.sae.renlerex.construction.SSpace;
import com.renlerex.sae.renlerex.construction.SWall;
import com.renlerex.sae.renlerex.construction.SWindow;
import com.renlerex.sae.renlerex.construction.util.ConstructionUtils;
import com.renlerex.saf.plugins.accessibilityplugin.AccessibilityPlugin;
import com.renlerex.saf.plugins.accessibilityplugin.requirements.AbstractRectangleRequirement;
import com.renlerex.saf.plugins.accessibilityplugin.requirements.RequirementViolation;
import com.renlerex.saf.plugins.accessibilityplugin.requirements.ViolatingComponent;
import com.renlerex.saf.plugins.accessibilityplugin.requirements.ui.AccessibilityRequirementEditorPanel;
import com.renlerex.saf.plugins.layoutplugin.ImmutableArea;
import com.renlerex.saf.plugins.layoutplugin.LayoutPlugin;
import com.renlerex.saf.plugins.modelsearchtreeplugin.ModelSearchTreePlugin;
import com.renlerex.sai.pmi.IComponent;

import java.awt.geom.Area;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;
import java.util.SortedSet;

import javax.vecmath.Point3d;
import javax.vecmath.Vector3d;

/**
 * This class finds the required free area in front of components and, if the rule checks both
 * sides, also behind doors, windows and openings.
 */
class ComponentFrontAndBackRectangleRequirement
    extends AbstractRectangleRequirement {

    private static final long serialVersionUID = 6026374281376247546L;

    /**
     * Source of the free-area type, the width tolerance and the allowed-components filter, all
     * read again on every call; the depth is handed to the base class only once, in the
     * constructor.
     */
    private final FreeAreaInFrontOfComponentsRule rule;

    /**
     * Requirement height and horizontal tolerance are set to zero.
     *
     * @param rule the rule this is used in
     */
    ComponentFrontAndBackRectangleRequirement(FreeAreaInFrontOfComponentsRule rule) {
        this.rule = rule;
        // The base class receives the rule's depth here, and getRequirementAreas reads it back
        // with getDepth.
        super.setDepth(rule.getFreeAreaDepth());
        setRequirementHeight(0);
        setHorizontalTolerance(0);
    }

    /**
     * Creates requirement areas for the given component. Free area is width of the component and
     * expanded by a set depth in front of the entity.
     */
    ArrayList<Area> getRequirementAreas(IComponent component) {
        // The list may come back empty: an opening with no voided wall, a component with no
        // direction, or a width not exceeding twice the tolerance gives no areas.
        ArrayList<Area> areas = new ArrayList<>();
        // Local copy, because for doors, windows and openings it is clamped by the component width
        // below without touching the stored depth.
        double depth = getDepth();
        double widthTolerance = rule.getWidthTolerance();
        if (component instanceof SDoor || component instanceof SWindow
            || component instanceof SOpening) {
            boolean valid = true;
            if (component instanceof SOpening) {
                // Only openings in walls are handled
                SortedSet<SWall> walls = ((SOpening) component).getRelated(SVoids.class, true,
                    SWall.class);
                // An opening that voids no wall is marked invalid, which also keeps getDirection
                // from calling first() on an empty voided set, which would throw.
                valid = !walls.isEmpty();
            }
            // From here on doors, windows and openings are all handled as SEntity under this one
            // variable.
            SEntity door = (SEntity) component;

            Vector3d globalY = valid ? getDirection(door) : null;

            // A null direction means that no side of the opening was found free of the voided
            // element, so no area is drawn.
            if (valid && globalY == null) {
                valid = false;
            }

            if (valid) {
                DoubleProperty wProp;
                if (component instanceof SDoor) {
                    wProp = ((SDoor) component).width;
                } else if (component instanceof SWindow) {
                    wProp = ((SWindow) component).width;
                } else {
                    wProp = ((SOpening) component).width;
                }
                double componentWidth = wProp.getDoubleValue();
                // The tolerance is trimmed from both ends, for example a 900 wide door with
                // tolerance 50 gives a 800 wide zone; zero or negative widths produce nothing.
                double width = componentWidth - 2.0 * widthTolerance;

                if (width > 0.0) {
                    // MAX types cap the depth at the component width and MIN types raise it to at
                    // least that width; with depth 1200 and width 900, MAX gives 900 and MIN keeps
                    // 1200, while width 1500 under MIN gives 1500.
                    switch (rule.getFreeAreaType()) {
                        case MAX_IN_FRONT:
                        case MAX_ON_BOTH:
                            depth = Math.min(depth, componentWidth);
                            break;
                        case MIN_IN_FRONT:
                        case MIN_ON_BOTH:
                            depth = Math.max(depth, componentWidth);
                            break;
                        default:
                            break;
                    }
                    Point[] frontSegment = ConstructionUtils.getDoorCornerPoints(door, globalY);

                    // negate works in place on globalY, so each later negate flips the same vector
                    // back; the order of the flips decides which face each segment belongs to.
                    globalY.negate();
                    Point[] backSegment = ConstructionUtils.getDoorCornerPoints(door, globalY);
                    // The shortest distance between any back corner and any front corner, used as
                    // the component's own thickness along the facing direction.
                    double openingDepth = Double.MAX_VALUE;
                    for (Point p1 : backSegment) {
                        for (Point p2 : frontSegment) {
                            openingDepth = Math.min(p1.distance(p2), openingDepth);
                        }
                    }

                    // Restores the original facing direction before the front rectangle is built.
                    globalY.negate();
                    // The front rectangle is anchored at the back corner points and given a length
                    // of openingDepth plus depth, so the free depth is counted beyond the
                    // component's own thickness.
                    Point[] frontFp =
                        getRectangleFootprint(backSegment[0], backSegment[1], width,
                            openingDepth + depth, 0, globalY);
                    areas.add(LayoutPlugin.polygonToArea(frontFp));
                    // Two-sided types also get an area behind the component, built from the
                    // back-face corners.
                    if (rule.getFreeAreaType().isTwoSided()) {
                        globalY.negate();
                        frontSegment = ConstructionUtils.getDoorCornerPoints(door, globalY);
                        // No thickness is added here because this rectangle is already anchored on
                        // the back face.
                        Point[] backFp =
                            getRectangleFootprint(frontSegment[0], frontSegment[1], width, depth, 0,
                                globalY);
                        Area fpArea = LayoutPlugin.polygonToArea(backFp);
                        if (component instanceof SDoor) {
                            // For doors, the back area is dropped if a space smaller than the
                            // area covers more than half of it
                            Point3d lower = new Point3d(Double.MAX_VALUE, Double.MAX_VALUE,
                                Double.MAX_VALUE);
                            Point3d upper =
                                new Point3d(-Double.MAX_VALUE, -Double.MAX_VALUE, -Double.MAX_VALUE);
                            for (Point p : backFp) {
                                lower.x = Math.min(lower.x, p.x);
                                lower.y = Math.min(lower.y, p.y);
                                upper.x = Math.max(upper.x, p.x);
                                upper.y = Math.max(upper.y, p.y);
                            }
                            // The vertical range runs from bottom elevation plus the tolerance up
                            // to the requirement height minus the tolerance, so the box is shrunk
                            // by the tolerance at both ends.
                            lower.z = getGlobalBottomElevation((IComponent) door) + getBottomTolerance();
                            upper.z = lower.z + getRequirementHeight((IComponent) door)
                                - 2 * getBottomTolerance();
                            IComponent[] spaces =
                                ModelSearchTreePlugin.getInstance().search(lower, upper,
                                    SSpace.class, 0.0);
                            // The footprint area, width times depth, is scaled down by 1,000,000
                            // so that it can be compared with the space area property and the
                            // LayoutPlugin area.
                            double fpA = width * depth / 1000000.0;
                            for (IComponent comp : spaces) {
                                SSpace space = (SSpace) comp;
                                double spaceA = space.area.getDoubleValue();
                                // Space groups are ignored; because spaceA is below fpA here, the
                                // threshold below is half the space's own area. Example: fpA 1.8,
                                // spaceA 1.2 and an overlap of 0.7 exceed 0.6, so the back area is
                                // dropped.
                                if (!space.isSpaceGroup() && spaceA < fpA) {
                                    Area area = LayoutPlugin.getAreaCopy(space);
                                    area.intersect(fpArea);
                                    double intersectionA = LayoutPlugin.getArea(area);
                                    if (intersectionA > Math.min(fpA, spaceA) / 2.0) {
                                        // One covering space is enough, so the search stops and
                                        // the back area is not added.
                                        fpArea = null;
                                        break;
                                    }
                                }
                            }
                        }
                        if (fpArea != null) {
                            areas.add(fpArea);
                        }
                    }
                }
            }
        } else { // All other components
            // Other components get zones on the sides of their minimum bounding rectangle that
            // getAreaSegments selects.
            ImmutableArea area = LayoutPlugin.getArea(component);
            Point[] rectangle = LayoutPlugin.getMinumumAreaBoundingRectangle(area);

            boolean[] areaSegments = getAreaSegments(component, rectangle);

            Vector3d normal = new Vector3d();
            for (int i = 0; i < rectangle.length; i++) {
                if (areaSegments[i]) {
                    Point p1 = rectangle[i];
                    Point p2 = rectangle[(i + 1) % rectangle.length];
                    // The edge vector (dx, dy) is turned into (dy, -dx) and normalized; the edge
                    // from (0,0) to (1000,0) gives the normal (0,-1).
                    normal.sub(p2, p1);
                    normal.set(normal.y, -normal.x, 0);
                    normal.normalize();
                    // Each side is shortened by the tolerance at both ends, and sides that become
                    // zero or shorter are skipped.
                    double width = p1.distance(p2) - 2.0 * widthTolerance;
                    if (width > 0) {
                        Point[] fp = getRectangleFootprint(p1, p2, width, depth, 0, normal);
                        areas.add(LayoutPlugin.polygonToArea(fp));
                    }
                }
            }
        }

        return areas;
    }

    /**
     * Calculates the direction of the openings and fills
     */
    private Vector3d getDirection(SEntity component) {
        // Doors and windows get their direction from ConstructionUtils; an opening borrows it from
        // its first fill when that is a door or window, and otherwise probes its own sides.
        Vector3d globalY;
        if (component instanceof SDoor || component instanceof SWindow) {
            globalY = ConstructionUtils.getDoorGlobalDirection(component);
        } else {
            SOpening opening = (SOpening) component;
            SortedSet<Item> fill = opening.getRelated(SFills.class, false);
            if (!fill.isEmpty()) {
                Item first = fill.first();
                if (first instanceof SDoor || first instanceof SWindow) {
                    return ConstructionUtils.getDoorGlobalDirection((SEntity) first);
                }
            }

            // Callers make sure the opening voids at least one element, since first() throws on an
            // empty set.
            IComponent voided = (IComponent) opening.getRelated(SVoids.class, true).first();
            ImmutableArea voidedArea =
                LayoutPlugin.getArea(voided);

            ImmutableArea area = LayoutPlugin.getArea(opening);
            // Each side longer than 60 is probed with a rectangle 100 deep and 20 shorter than the
            // side; the first normal whose probe misses the voided element, or touches it by less
            // than one percent, is returned.
            Point[] rectangle = LayoutPlugin.getMinumumAreaBoundingRectangle(area);
            Vector3d normal = new Vector3d();
            for (int i = 0; i < rectangle.length; i++) {
                Point p1 = rectangle[i];
                Point p2 = rectangle[(i + 1) % rectangle.length];
                normal.sub(p2, p1);
                normal.set(normal.y, -normal.x, 0);
                normal.normalize();
                double width = p1.distance(p2);
                if (width > 60) {
                    Point[] fp = getRectangleFootprint(p1, p2, width - 20.0, 100, 0, normal);
                    Area fpArea = LayoutPlugin.polygonToArea(fp);
                    fpArea.intersect(voidedArea);
                    if (fpArea.isEmpty()) {
                        return normal;
                    }
                    double calculated = LayoutPlugin.getArea(fpArea);
                    // Example: a side of 1000 gives a probe width of 980, a reference of 100 * 980
                    // / 1000000 = 0.098 and a limit of 0.00098.
                    double reference = 100.0 * (width - 20.0) / 1000000.0;
                    if (calculated < reference * 0.01) {
                        return normal;
                    }
                }
            }
            // Reached when every side longer than 60 overlaps the voided element; sides of 60 or
            // less are never tried.
            return null;
        }

        return globalY;
    }

    /**
     * Finds out the segments of the bounding box on which a requirement area needs to be drawn.
     * This takes into account the amount of components collided on each side of the component.
     */
    private boolean[] getAreaSegments(IComponent component, Point[] rectangle) {
        // The four-element arrays assume that the bounding rectangle has four corners, with side i
        // running from corner i to corner i + 1.
        Vector3d normal = new Vector3d();
        boolean[] wallSegments = new boolean[4];
        int nrAreaSegments = 0;
        RequirementViolation[] sideViolations = new RequirementViolation[4];
        Area[] sideAreas = new Area[4];

        for (int i = 0; i < rectangle.length; i++) {
            Point p1 = rectangle[i];
            Point p2 = rectangle[(i + 1) % rectangle.length];
            normal.sub(p2, p1);
            normal.set(normal.y, -normal.x, 0);
            normal.normalize();
            double width = p1.distance(p2);
            // Each side is probed with a rectangle 500 deep; check returns the violation found in
            // it, or null when nothing intrudes.
            Point[] fp = getRectangleFootprint(p1, p2, width, 500, 0, normal);
            sideAreas[i] = LayoutPlugin.polygonToArea(fp);
            RequirementViolation violation = check(component, sideAreas[i]);
            sideViolations[i] = violation;
        }

        Collection<IComponent> comps = new ArrayList<>();
        Set<SWall> foundWalls = new HashSet<>();
        // Pass 0 counts only walls, and pass 1 counts anything except openings, doors and spaces;
        // pass 1 runs only if pass 0 marked no side.
        int pass = 0;
        while (pass < 2) {
            for (int i = 0; i < sideViolations.length; i++) {
                if (sideViolations[i] != null) {
                    comps.clear();
                    sideViolations[i].getViolatingComponents(comps);
                    for (IComponent c : comps) {
                        boolean boundingComponent = false;
                        if (pass == 0) {
                            // First pass: only walls bound a side. The walls are collected
                            // for choosing the best one later.
                            if (c instanceof SWall) {
                                boundingComponent = true;
                                foundWalls.add((SWall) c);
                            }
                        } else if (!(c instanceof SOpening || c instanceof SDoor
                            || c instanceof SSpace)) {
                            // Second pass: anything but openings, doors and spaces bounds a side
                            boundingComponent = true;
                        }

                        if (boundingComponent) {
                            wallSegments[i] = true;
                            nrAreaSegments++;
                            // One bounding component is enough to mark a side, so each side is
                            // counted at most once per pass.
                            break;
                        }
                    }
                }
            }

            if (nrAreaSegments > 0) {
                if (pass == 0) {
                    // When walls touch several sides, findBestWallSegment narrows the sides down
                    // and may change the count.
                    if (nrAreaSegments > 1) {
                        nrAreaSegments = findBestWallSegment(component, rectangle, wallSegments,
                            nrAreaSegments, foundWalls, sideAreas, sideViolations);
                    }
                }
                break;
            }
            pass++;
        }

        boolean[] areaSegments;
        // With 0 bounded sides, or 4 through the default branch, areas go on all sides; with 1,
        // only on the opposite side; with 2 or 3, on the remaining free sides.
        switch (nrAreaSegments) {
            case 0:
            default:
                areaSegments = new boolean[] {true, true, true, true};
                break;
            case 1:
                areaSegments = new boolean[4];
                for (int i = 0; i < 4; i++) {
                    if (wallSegments[i]) {
                        // (i + 2) % 4 is the opposite side, for example a wall on side 1 puts the
                        // area on side 3.
                        areaSegments[(i + 2) % 4] = true;
                        break;
                    }
                }
                break;
            case 3:
            case 2:
                areaSegments = new boolean[4];
                for (int i = 0; i < 4; i++) {
                    if (!wallSegments[i]) {
                        areaSegments[i] = true;
                    }
                }
                break;
        }

        return areaSegments;
    }

    /**
     * Narrows down the wall-bound sides when walls were found on more than one side of the
     * component. Returns the remaining number of wall-bound sides.
     */
    private int findBestWallSegment(IComponent component, Point[] rectangle,
        boolean[] areaSegments, int nrAreaSegments, Set<SWall> foundWalls, Area[] sideAreas,
        RequirementViolation[] sideViolations) {
        // Entries in areaSegments are set only for sides whose probe had a non-null violation,
        // which the multi-wall branch relies on when it reads sideViolations.
        if (foundWalls.size() == 1) {
            int coveredSegments = 0;
            int uncoveredSegment = 0;
            for (int i = 0; i < 4; i++) {
                if (areaSegments[i]) {
                    coveredSegments++;
                } else {
                    uncoveredSegment = i;
                }
            }
            // With three sides covered, only the side opposite the free one is marked. Example:
            // side 1 free marks side 3, and the caller's single-side case then flips it back, so
            // the area lands on side 1.
            if (coveredSegments == 3) {
                // just take the opposite side to the uncovered area
                for (int i = 0; i < 4; i++) {
                    areaSegments[(i + 2) % 4] = i == uncoveredSegment;
                }
                return 1;
            }
            if (coveredSegments == 2) {
                // Even indices 0 and 2 and odd indices 1 and 3 are opposite pairs, so two covered
                // sides of the same parity are parallel.
                int nrEven = 0;
                int nrOdd = 0;
                for (int i = 0; i < 4; i++) {
                    if (i % 2 == 0) {
                        if (areaSegments[i]) {
                            nrEven++;
                        }
                    } else if ((i + 1) % 2 == 0) {
                        if (areaSegments[i]) {
                            nrOdd++;
                        }
                    }
                }

                // if all of the wall segments are on either even numbered or odd numbered sides
                // we just take them all
                if (nrEven == 2 || nrOdd == 2) {
                    // Two parallel wall sides are kept, and the caller then places areas on the
                    // other two sides.
                    return 2;
                }
            }

            // Take the side that the wall overlaps more.
            SWall wall = foundWalls.iterator().next();
            ImmutableArea wallArea = LayoutPlugin.getArea(wall);
            double smallestDiff = Double.MAX_VALUE;
            int largestCoverageIndex = -1;
            for (int i = 0; i < 4; i++) {
                if (areaSegments[i]) {
                    Point p1 = rectangle[i];
                    Point p2 = rectangle[(i + 1) % rectangle.length];
                    double length = p1.distance(p2);
                    Area copy = new Area(wallArea);
                    copy.intersect(sideAreas[i]);
                    Point[] rect = LayoutPlugin.getMinumumAreaBoundingRectangle(copy);
                    Point[] longer = RotatingCalipers.getLongerBoundingBoxSegment(rect);

                    double lLength = longer[0].distance(longer[1]);
                    Point[] shorter = RotatingCalipers.getShorterBoundingBoxSegment(rect);
                    double sLength = shorter[0].distance(shorter[1]);
                    double diff1 = Math.abs(lLength - length);
                    double diff2 = Math.abs(sLength - length);
                    if (diff1 < smallestDiff) {
                        largestCoverageIndex = i;
                        smallestDiff = diff1;
                    }
                    if (diff2 < smallestDiff) {
                        smallestDiff = diff2;
                        largestCoverageIndex = i;
                    }
                }
            }
            // Only the best-scoring side stays marked, so exactly one side is returned.
            for (int i = 0; i < 4; i++) {
                areaSegments[i] = i == largestCoverageIndex;
            }
            nrAreaSegments = 1;
        } else {
            // Take the closest one of the walls.
            double shortestDistance = Double.MAX_VALUE;
            SWall closestWall = null;
            Point[] fp = LayoutPlugin.getFootprint(component);
            for (SWall w : foundWalls) {
                LayoutPlugin.getFootprint(w);
                double d = GeomUtils2D.polygonPolygonDistance(fp, LayoutPlugin.getFootprintCopy(w));
                if (d < shortestDistance) {
                    shortestDistance = d;
                    closestWall = w;
                }
            }
            ArrayList<IComponent> comps = new ArrayList<>();
            nrAreaSegments = 0;
            // Only covered sides whose probe violation lists the closest wall stay marked.
            for (int i = 0; i < 4; i++) {
                if (areaSegments[i]) {
                    comps.clear();
                    sideViolations[i].getViolatingComponents(comps);
                    if (comps.contains(closestWall)) {
                        nrAreaSegments++;
                        areaSegments[i] = true;
                    } else {
                        areaSegments[i] = false;
                    }
                }
            }

            // If we would still contain more --> overlapping walls, we try to
            // find best fit again.
            if (nrAreaSegments > 1) {
                foundWalls.clear();
                foundWalls.add(closestWall);
                nrAreaSegments = findBestWallSegment(component, rectangle, areaSegments,
                    nrAreaSegments, foundWalls, sideAreas, sideViolations);
            }
        }
        return nrAreaSegments;
    }

    @Override
    public Point[][] getMeasurementBaselines(IComponent component) {
        ArrayList<Point[]> baseLines = new ArrayList<>();
        if (component instanceof SDoor || component instanceof SWindow
            || component instanceof SOpening) {
            SEntity door = (SEntity) component;
            // An opening that voids nothing gets no direction, which also keeps getDirection from
            // calling first() on an empty set.
            Vector3d globalY = component instanceof SOpening
                && ((SOpening) component).getRelated(SVoids.class, true).isEmpty() ? null
                    : getDirection(door);
            if (globalY == null) {
                // No direction can be found, so there are no baselines
                return new Point[0][];
            }
            Point[] segment = ConstructionUtils.getDoorCornerPoints(door, globalY);
            baseLines.add(segment);
            // Two-sided types add the back face segment, found by flipping the same direction
            // vector.
            if (rule.getFreeAreaType().isTwoSided()) {
                globalY.negate();
                segment = ConstructionUtils.getDoorCornerPoints(door, globalY);
                baseLines.add(segment);
            }
        } else {
            ImmutableArea area = LayoutPlugin.getArea(component);
            Point[] rectangle = LayoutPlugin.getMinumumAreaBoundingRectangle(area);

            boolean[] areaSegments = getAreaSegments(component, rectangle);

            for (int i = 0; i < rectangle.length; i++) {
                if (areaSegments[i]) {
                    // The endpoints are stored in reverse rectangle order, from corner i + 1 to
                    // corner i.
                    Point[] segment =
                        new Point[] {rectangle[(i + 1) % rectangle.length], rectangle[i]};
                    baseLines.add(segment);
                }
            }
        }
        // Only selected sides give baselines, so the count matches the areas drawn for that
        // component.
        return baseLines.toArray(new Point[baseLines.size()][]);
    }

    @Override
    public boolean isViolatingComponent(IComponent component, IComponent candidate) {
        // Spaces, openings and sites never obstruct a free area.
        if (candidate instanceof SSpace || candidate instanceof SOpening
            || candidate instanceof SSite) {
            return false;
        }

        // Components accepted by the rule's allowed-components filter are exempt.
        if (rule.rpAllowedComponentsFilter.getFilter().accept((Entity) candidate)) {
            return false;
        }

        //Filling and voiding wall cannot cause conflict even if the opening is perpendicular
        if (candidate instanceof SWall) {
            // A wall voided by an element that the checked component fills is not an obstruction,
            // for example the host wall of a door placed in its opening.
            SortedSet<Item> voiding = ((Entity) candidate).getRelated(SVoids.class, false);
            Iterator<Item> iter = voiding.iterator();
            while (iter.hasNext()) {
                Entity voidingEntity = (Entity) iter.next();
                SortedSet<Item> filling = voidingEntity.getRelated(SFills.class, false);
                if (filling.contains(component)) {
                    return false;
                }
            }
        } else if (component instanceof SOpening) {
            // For an opening, its own fill and the element it voids are exempt.
            SOpening opening = (SOpening) component;
            if (opening.getRelated(SFills.class, false).contains(candidate)) {
                return false;
            }
            if (opening.getRelated(SVoids.class).contains(candidate)) {
                return false;
            }
        }

        // Decomposed components are taken into account only if it is the top component.
        return ((Item) candidate).getRelated(SDecomposes.class, false).isEmpty();
    }

    @Override
    public Area getIntersectionArea(IComponent component, IComponent candidate, Area reqArea) {
        Area result = null;
        // An empty requirement area always gives an empty Area, never null.
        if (!reqArea.isEmpty()) {
            result = LayoutPlugin.getAreaCopy(candidate);
            result.intersect(reqArea);
            // For walls, their openings between the requirement's bottom and top elevations are
            // cut out, so a free passage through the wall does not count as obstruction.
            if (candidate instanceof SWall && !result.isEmpty()) {
                double bottomElevation = getGlobalBottomElevation(component);
                double topElevation = bottomElevation + getRequirementHeight(component);
                bottomElevation += getBottomTolerance();
                Area openingsArea = AccessibilityPlugin.getOpeningsArea(candidate, bottomElevation,
                    topElevation, getBottomTolerance() * 2, true);
                result.subtract(openingsArea);
            }
        } else {
            result = new Area();
        }

        return result;
    }

    @Override
    public double getBottomTolerance() {
        // The rule's width tolerance also serves as the vertical tolerance, which shrinks the
        // elevation ranges in the door back-area search and the wall-opening cut.
        return rule.getWidthTolerance();
    }

    @Override
    public AccessibilityRequirementEditorPanel getEditorInterface() {
        return null;
    }

    @Override
    public String getName() {
        return "";
    }

    @Override
    public ImmutableArea getRequirementFootPrint(IComponent component) {
        // All requirement areas are joined into one; with no areas the footprint is empty.
        Area area = new Area();
        ArrayList<Area> areas = getRequirementAreas(component);
        for (Area a : areas) {
            area.add(a);
        }

        return new ImmutableArea(area);
    }

    @Override
    protected String createViolationDescription(IComponent component) {
        return "";
    }

    int getViolationHashCode(IComponent checked, ViolatingComponent[] intersected) {
        GEntity checkedGeometry = ((SEntity) checked).getGeometry();
        TransformationMatrix t1 =
            checkedGeometry != null ? checkedGeometry.getGlobalTransformation()
                : ((SEntity) checked).getGlobalTransformation();
        if (t1 == null) {
            t1 = new TransformationMatrix();
        }
        t1.invert();

        // Each intersected component's overlap with the requirement footprint is hashed, and the
        // hashes are sorted so that the order of the intersected array does not change the result.
        ImmutableArea requirementArea = getRequirementFootPrint(checked);
        int[] hashs = new int[intersected.length];
        for (int i = 0; i < intersected.length; i++) {
            Area area = LayoutPlugin.getAreaCopy(intersected[i].getComponent());
            area.intersect(requirementArea);
            hashs[i] = LayoutPlugin.getHashCode(area);
        }
        Arrays.sort(hashs);

        return Arrays.hashCode(hashs);
    }

    /**
     * Overlapping footprints give a distance of 0; otherwise the shortest distance between the two
     * footprint polygons is returned.
     */
    double getDistance(IComponent checked, ViolatingComponent intersected) {
        Point[] checkedFP = LayoutPlugin.getFootprint(checked);
        Point[] intersectedFP = LayoutPlugin.getFootprint(intersected.getComponent());
        Area a1 = LayoutPlugin.polygonToArea(checkedFP);
        Area a2 = LayoutPlugin.polygonToArea(intersectedFP);
        a1.intersect(a2);
        if (!a1.isEmpty()) {
            return 0.0;
        }
        return GeomUtils2D.polygonPolygonDistance(checkedFP, intersectedFP);
    }

}
