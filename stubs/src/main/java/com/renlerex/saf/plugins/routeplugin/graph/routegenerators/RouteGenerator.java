/* Stand-in for the host program's RouteGenerator: only what this project calls. */
package com.renlerex.saf.plugins.routeplugin.graph.routegenerators;

import com.renlerex.sae.geometry.Point;
import com.renlerex.saf.plugins.routeplugin.graph.Route;
import com.renlerex.saf.plugins.routeplugin.graph.RouteEdge;
import com.renlerex.saf.plugins.routeplugin.graph.RouteEndPoint;
import com.renlerex.saf.plugins.routeplugin.graph.RouteGraphEdge;

import java.io.Serializable;
import java.util.Comparator;

/**
 * Lays out the stretches of a route graph edge, and orders routes by their length so laid out.
 * The real host's generators find paths around the obstacles of a space; the stand-in's are the
 * plainest: the default one goes straight from end to end, the metric one along the plan axes
 * (first along x, then along y, then up or down).
 */
public class RouteGenerator implements Comparator<Object>, Serializable {
    private static final long serialVersionUID = 1L;
    private final boolean metric;

    public RouteGenerator(boolean metric) {
        this.metric = metric;
    }

    public RouteEdge[] generate(RouteEndPoint source, RouteEndPoint target) {
        if (!metric) return new RouteEdge[] {new RouteEdge(source, target, 0)};
        Point a = new Point(target.x, source.y, source.z), b = new Point(target.x, target.y, source.z);
        return new RouteEdge[] {new RouteEdge(source, a, 0), new RouteEdge(a, b, 0), new RouteEdge(b, target, 0)};
    }

    /** The length of the route with its edges laid out by this generator. */
    public double getLength(Route route) {
        double length = 0;
        for (RouteEdge e : route.getEdges()) length += e instanceof RouteGraphEdge ? ((RouteGraphEdge) e).getLength(this) : e.getLength();
        return length;
    }

    /** Shorter routes first. */
    public int compare(Object a, Object b) {
        return Double.compare(getLength((Route) a), getLength((Route) b));
    }
}
