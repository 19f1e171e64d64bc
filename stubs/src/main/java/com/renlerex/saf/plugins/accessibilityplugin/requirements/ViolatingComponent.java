/* Stand-in for the host program's ViolatingComponent: only what this project calls. */
package com.renlerex.saf.plugins.accessibilityplugin.requirements;

import com.renlerex.sai.pmi.IComponent;

import java.awt.geom.Area;

/** A component standing in a requirement's area, with the plan area it takes of it. */
public class ViolatingComponent {
    private final IComponent component;
    private final Area area;

    public ViolatingComponent(IComponent component, Area area) {
        this.component = component;
        this.area = area;
    }

    public IComponent getComponent() {
        return component;
    }

    public Area getArea() {
        return area;
    }
}
