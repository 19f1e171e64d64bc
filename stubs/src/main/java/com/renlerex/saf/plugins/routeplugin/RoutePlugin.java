/* Stand-in for the host program's RoutePlugin: only what this project calls. */
package com.renlerex.saf.plugins.routeplugin;

import com.renlerex.sae.geometry.GeomUtils2D;
import com.renlerex.sae.geometry.Point;
import com.renlerex.sae.redox.Model;
import com.renlerex.sae.renlerex.SEntity;
import com.renlerex.sae.renlerex.SFills;
import com.renlerex.sae.renlerex.construction.SDoor;
import com.renlerex.sae.renlerex.construction.SOpening;
import com.renlerex.sae.renlerex.construction.SSpace;
import com.renlerex.sae.renlerex.construction.SWindow;
import com.renlerex.saf.plugins.modelhandling.ProductModelHandlingPlugin;
import com.renlerex.saf.plugins.routeplugin.graph.Route;
import com.renlerex.saf.plugins.routeplugin.graph.RouteEndPoint;
import com.renlerex.saf.plugins.routeplugin.graph.RouteGraph;
import com.renlerex.saf.plugins.routeplugin.graph.RouteGraphEdge;
import com.renlerex.saf.plugins.routeplugin.graph.routegenerators.RouteGenerator;
import com.renlerex.sai.pmi.IComponent;

import java.awt.image.BufferedImage;
import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.swing.Icon;
import javax.swing.ImageIcon;

/**
 * The route plug-in: the route graph of the current model. The real host finds the walkable area
 * of each space and lays routes around its obstacles; the stand-in does the plainest honest
 * version on prisms. Its end points are the passages (each opening that no window fills, each
 * door outside any opening, and each door object handed in), at the middle of their footprint at
 * their bottom level; the two ends of each stair handed in, the middle of the first side of its
 * footprint at its bottom level and the middle of the opposite side at its top level; and the
 * corners of each space. A passage belongs to each space whose footprint its footprint touches
 * in plan (within 1 mm) and whose height range it meets; a stair end to the space whose
 * footprint holds it and whose height range it starts. In each space an edge joins each pair of
 * its passages and stair ends, and each corner to each of them; an edge joins the two ends of a
 * stair. Spaces are not merged.
 */
public class RoutePlugin {
    private static final RoutePlugin INSTANCE = new RoutePlugin();
    private final RouteGenerator defaultGenerator = new RouteGenerator(false);
    private final RouteGenerator metricGenerator = new RouteGenerator(true);
    private Collection<IComponent> stairs = new ArrayList<>();
    private Collection<IComponent> doors = new ArrayList<>();
    private RouteGraph graph = new RouteGraph();
    private final Map<IComponent, List<RouteEndPoint>> endPoints = new LinkedHashMap<>();

    public static RoutePlugin getInstance() {
        return INSTANCE;
    }

    public RouteGenerator getDefaultRouteGenerator() {
        return defaultGenerator;
    }

    public RouteGenerator getMetricRouteGenerator() {
        return metricGenerator;
    }

    public void setStairObjects(Collection<IComponent> stairs) {
        this.stairs = new ArrayList<>(stairs);
    }

    /** Components that are passages besides the model's doors and openings, e.g. exits. */
    public void setDoorObjects(Collection<IComponent> doors) {
        this.doors = new ArrayList<>(doors);
    }

    /** Builds the route graph of the current model anew; the edges of the old one are deleted. */
    public void calculateRouteGraph() {
        graph.delete();
        graph = new RouteGraph();
        endPoints.clear();
        Model model = ProductModelHandlingPlugin.getInstance().getCurrentModel();
        if (model == null) return;
        Model root = model.getRootModel();
        Set<IComponent> passages = new LinkedHashSet<>();
        for (SOpening o : root.findAll(SOpening.class)) if (o.getRelated(SFills.class, false, SWindow.class).isEmpty()) passages.add(o);
        for (SDoor d : root.findAll(SDoor.class)) if (d.getRelated(SFills.class, true, SOpening.class).isEmpty()) passages.add(d);
        passages.addAll(doors);
        List<RouteEndPoint> all = new ArrayList<>();
        for (IComponent c : passages) {
            Point[] fp = ((SEntity) c).getFootprint();
            if (fp == null) continue;
            Point middle = new Point();
            GeomUtils2D.polygonCentroid(fp, middle);
            all.add(add(c, new RouteEndPoint(middle.x, middle.y, middle.z, RouteEndPoint.DOOR, c)));
        }
        for (IComponent c : stairs) {
            SEntity stair = (SEntity) c;
            Point[] fp = stair.getFootprint();
            if (fp == null) continue;
            int n = fp.length;
            RouteEndPoint bottom = add(c, new RouteEndPoint((fp[0].x + fp[1].x) / 2, (fp[0].y + fp[1].y) / 2, stair.getBottomLevel(), RouteEndPoint.STAIR, c));
            RouteEndPoint top = add(c, new RouteEndPoint((fp[n / 2].x + fp[(n / 2 + 1) % n].x) / 2, (fp[n / 2].y + fp[(n / 2 + 1) % n].y) / 2, stair.getTopLevel(), RouteEndPoint.STAIR, c));
            all.add(bottom);
            all.add(top);
            graph.addEdge(new RouteGraphEdge(bottom, top, null, new IComponent[] {c}));
        }
        for (SSpace space : root.findAll(SSpace.class)) {
            Point[] fp = space.getFootprint();
            if (fp == null || space.isSpaceGroup()) continue;
            List<RouteEndPoint> own = new ArrayList<>();
            for (RouteEndPoint p : all) if (belongs(p, space, fp)) own.add(p);
            IComponent[] through = {space};
            for (int i = 0; i < own.size(); i++) {
                for (int j = i + 1; j < own.size(); j++) graph.addEdge(new RouteGraphEdge(own.get(i), own.get(j), null, through));
            }
            endPoints.put(space, new ArrayList<>(own));
            for (Point corner : fp) {
                RouteEndPoint c = add(space, new RouteEndPoint(corner.x, corner.y, corner.z, RouteEndPoint.CORNER, null));
                for (RouteEndPoint p : own) graph.addEdge(new RouteGraphEdge(c, p, null, through));
            }
        }
    }

    private RouteEndPoint add(IComponent component, RouteEndPoint point) {
        endPoints.computeIfAbsent(component, c -> new ArrayList<>()).add(point);
        return point;
    }

    private static boolean belongs(RouteEndPoint p, SSpace space, Point[] fp) {
        if (p.getType() == RouteEndPoint.STAIR) {
            return GeomUtils2D.polygonPolygonDistance(new Point[] {p}, fp) <= 1
                && space.getBottomLevel() - 1 <= p.z && p.z < space.getTopLevel() - 1;
        }
        SEntity passage = (SEntity) p.getComponent();
        return GeomUtils2D.polygonPolygonDistance(passage.getFootprint(), fp) <= 1
            && passage.getBottomLevel() < space.getTopLevel() && space.getBottomLevel() < passage.getTopLevel();
    }

    public RouteGraph getGraph() {
        return graph;
    }

    /** The end points of a passage, a stair or a space (its passages, stair ends and corners). */
    public RouteEndPoint[] getEndPoints(IComponent component) {
        List<RouteEndPoint> points = endPoints.get(component);
        return points == null ? new RouteEndPoint[0] : points.toArray(new RouteEndPoint[0]);
    }

    public RouteEndPoint[] getEndPoints(MergedSpace space) {
        return getEndPoints(space.getSpace());
    }

    public MergedSpace getMergedSpace(SSpace space) {
        return new MergedSpace(space);
    }

    /** The shortest route from the end point to the nearest of the targets, or null. */
    public Route getShortestRoute(RouteEndPoint from, Set<RouteEndPoint> targets) {
        return graph.getShortestRoute(from, targets);
    }

    /** The plug-in's images are not at hand: a blank icon. */
    public Icon getIcon(String name) {
        return new ImageIcon(new BufferedImage(16, 16, BufferedImage.TYPE_INT_ARGB));
    }
}
