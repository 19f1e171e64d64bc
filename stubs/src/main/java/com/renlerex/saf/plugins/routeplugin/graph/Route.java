/* Stand-in for the host program's Route: only what this project calls. */
package com.renlerex.saf.plugins.routeplugin.graph;

import java.io.Serializable;
import java.util.Arrays;
import java.util.Collections;

/** A route: its edges in the order they are travelled. Routes of the same edges are equal. */
public class Route implements Serializable {
    private static final long serialVersionUID = 1L;
    private final RouteEdge[] edges;

    public Route(RouteEdge[] edges) {
        this.edges = edges.clone();
    }

    public RouteEdge[] getEdges() {
        return edges.clone();
    }

    /** Turns the route to run from its end to its start. */
    public void reverse() {
        Collections.reverse(Arrays.asList(edges));
    }

    public boolean isDeleted() {
        for (RouteEdge edge : edges) if (edge.isDeleted()) return true;
        return false;
    }

    public boolean equals(Object o) {
        return o instanceof Route && Arrays.equals(edges, ((Route) o).edges);
    }

    public int hashCode() {
        return Arrays.hashCode(edges);
    }
}
