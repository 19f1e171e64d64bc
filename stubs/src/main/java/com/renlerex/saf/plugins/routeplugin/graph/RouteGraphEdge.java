/* Stand-in for the host program's RouteGraphEdge: only what this project calls. */
package com.renlerex.saf.plugins.routeplugin.graph;

import com.renlerex.saf.plugins.routeplugin.graph.routegenerators.RouteGenerator;
import com.renlerex.sai.pmi.IComponent;

import java.util.HashMap;
import java.util.Map;

/**
 * An edge of the route graph between two end points, through the components it passes (a space,
 * or a stair). Its stretches are those the route generator lays out, unless the edge was made
 * with its own.
 */
public class RouteGraphEdge extends RouteEdge {
    private static final long serialVersionUID = 1L;
    private final RouteEndPoint source, target;
    private final RouteEdge[] routeEdges;
    private final IComponent[] components;
    private final Map<RouteGenerator, RouteEdge[]> generated = new HashMap<>();

    public RouteGraphEdge(RouteEndPoint source, RouteEndPoint target, RouteEdge[] routeEdges, IComponent[] components) {
        super(source, target, 0);
        this.source = source;
        this.target = target;
        this.routeEdges = routeEdges;
        this.components = components;
    }

    public RouteEndPoint getSourceEndPoint() {
        return source;
    }

    public RouteEndPoint getTargetEndPoint() {
        return target;
    }

    public Object getSource() {
        return source;
    }

    /** The other end point of the edge. */
    public Object oppositeVertex(Object endPoint) {
        return endPoint == source ? target : source;
    }

    public IComponent[] getComponents() {
        return components.clone();
    }

    /** The first component of the class that the edge passes, or null. */
    public IComponent getComponent(Class<?> type) {
        for (IComponent c : components) if (type.isInstance(c)) return c;
        return null;
    }

    /** The stretches of the edge as the generator lays them out; the same objects each time. */
    public RouteEdge[] getRouteEdges(RouteGenerator generator) {
        if (routeEdges != null) return routeEdges;
        return generated.computeIfAbsent(generator, g -> g.generate(source, target));
    }

    public double getLength(RouteGenerator generator) {
        double length = 0;
        for (RouteEdge e : getRouteEdges(generator)) length += e.getLength();
        return length;
    }

    /** The end point the two edges share, or null. */
    public static RouteEndPoint getSharedEndPoint(RouteGraphEdge a, RouteGraphEdge b) {
        if (a.source == b.source || a.source == b.target) return a.source;
        if (a.target == b.source || a.target == b.target) return a.target;
        return null;
    }

    void delete() {
        super.delete();
        for (RouteEdge[] edges : generated.values()) for (RouteEdge e : edges) e.delete();
    }
}
