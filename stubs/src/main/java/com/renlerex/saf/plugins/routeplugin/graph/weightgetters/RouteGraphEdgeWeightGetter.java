/* Stand-in for the host program's RouteGraphEdgeWeightGetter: only what this project calls. */
package com.renlerex.saf.plugins.routeplugin.graph.weightgetters;

import com.renlerex.saf.plugins.routeplugin.graph.RouteEdge;
import com.renlerex.saf.plugins.routeplugin.graph.routegenerators.RouteGenerator;

/** Gives the weight of an edge in the shortest-route search; Double.MAX_VALUE bars the edge. */
public abstract class RouteGraphEdgeWeightGetter {
    private final RouteGenerator routeGenerator;

    public RouteGraphEdgeWeightGetter(RouteGenerator routeGenerator) {
        this.routeGenerator = routeGenerator;
    }

    public RouteGenerator getRouteGenerator() {
        return routeGenerator;
    }

    public abstract double getWeight(RouteEdge edge);
}
