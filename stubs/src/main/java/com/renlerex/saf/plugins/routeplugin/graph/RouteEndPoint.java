/* Stand-in for the host program's RouteEndPoint: only what this project calls. */
package com.renlerex.saf.plugins.routeplugin.graph;

import com.renlerex.sae.geometry.Point;
import com.renlerex.sai.pmi.IComponent;

/**
 * A vertex of the route graph: a door or opening (type 1), an end of a stair (2) or a corner of a
 * space (5, no component). Each end point is one object, shared by the spaces it joins, and is
 * equal only to itself.
 */
public class RouteEndPoint extends Point {
    private static final long serialVersionUID = 1L;
    public static final int DOOR = 1, STAIR = 2, CORNER = 5;
    private final int type;
    private final IComponent component;

    public RouteEndPoint(double x, double y, double z, int type, IComponent component) {
        super(x, y, z);
        this.type = type;
        this.component = component;
    }

    public int getType() {
        return type;
    }

    public IComponent getComponent() {
        return component;
    }

    public boolean equals(Object o) {
        return o == this;
    }

    public int hashCode() {
        return System.identityHashCode(this);
    }
}
