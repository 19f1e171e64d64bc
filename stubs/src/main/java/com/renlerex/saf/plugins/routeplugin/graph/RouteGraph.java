/* Stand-in for the host program's RouteGraph: only what this project calls. */
package com.renlerex.saf.plugins.routeplugin.graph;

import com.renlerex.saf.plugins.routeplugin.graph.weightgetters.RouteGraphEdgeWeightGetter;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * The route graph: end points joined by edges. Shortest routes are found by Dijkstra's search,
 * with the weights the weight getter gives (the straight length of each edge when none is set);
 * an edge of weight Double.MAX_VALUE is never taken.
 */
public class RouteGraph {
    private static RouteGraphEdgeWeightGetter weightGetter;
    private final Map<RouteEndPoint, List<RouteGraphEdge>> edges = new HashMap<>();

    public static void setWeightGetter(RouteGraphEdgeWeightGetter getter) {
        weightGetter = getter;
    }

    public void addEdge(RouteGraphEdge edge) {
        edges.computeIfAbsent(edge.getSourceEndPoint(), p -> new ArrayList<>()).add(edge);
        edges.computeIfAbsent(edge.getTargetEndPoint(), p -> new ArrayList<>()).add(edge);
    }

    /** Marks the edges deleted, when the graph is calculated anew. */
    public void delete() {
        for (List<RouteGraphEdge> list : edges.values()) for (RouteGraphEdge e : list) e.delete();
    }

    /** The shortest route from the end point to each of the targets that can be reached. */
    public Route[] getShortestRoutes(RouteEndPoint from, RouteEndPoint[] targets) {
        Map<RouteEndPoint, RouteGraphEdge> via = new HashMap<>();
        search(from, null, via);
        List<Route> routes = new ArrayList<>();
        for (RouteEndPoint target : targets) if (via.containsKey(target)) routes.add(route(from, target, via));
        return routes.toArray(new Route[0]);
    }

    /** The shortest route from the end point to the nearest of the targets, or null. */
    public Route getShortestRoute(RouteEndPoint from, Set<RouteEndPoint> targets) {
        Map<RouteEndPoint, RouteGraphEdge> via = new HashMap<>();
        RouteEndPoint reached = search(from, targets, via);
        return reached == null ? null : route(from, reached, via);
    }

    /**
     * Fills in the edge by which each end point is best reached from the start; stops at the first
     * of the targets reached, if any are given, and returns it.
     */
    private RouteEndPoint search(RouteEndPoint from, Set<RouteEndPoint> targets, Map<RouteEndPoint, RouteGraphEdge> via) {
        Map<RouteEndPoint, Double> distance = new HashMap<>();
        Set<RouteEndPoint> done = new HashSet<>();
        distance.put(from, 0.0);
        while (true) {
            RouteEndPoint p = null;
            for (Map.Entry<RouteEndPoint, Double> e : distance.entrySet()) {
                if (!done.contains(e.getKey()) && (p == null || e.getValue() < distance.get(p))) p = e.getKey();
            }
            if (p == null) return null;
            done.add(p);
            if (targets != null && targets.contains(p)) return p;
            for (RouteGraphEdge edge : edges.getOrDefault(p, Collections.emptyList())) {
                double weight = weightGetter != null ? weightGetter.getWeight(edge) : edge.getLength();
                RouteEndPoint q = (RouteEndPoint) edge.oppositeVertex(p);
                if (weight >= Double.MAX_VALUE || done.contains(q)) continue;
                Double old = distance.get(q);
                if (old == null || distance.get(p) + weight < old) {
                    distance.put(q, distance.get(p) + weight);
                    via.put(q, edge);
                }
            }
        }
    }

    private static Route route(RouteEndPoint from, RouteEndPoint to, Map<RouteEndPoint, RouteGraphEdge> via) {
        List<RouteEdge> path = new ArrayList<>();
        for (RouteEndPoint p = to; p != from; p = (RouteEndPoint) via.get(p).oppositeVertex(p)) path.add(via.get(p));
        Collections.reverse(path);
        return new Route(path.toArray(new RouteEdge[0]));
    }
}
