/* Stand-in for the host program's ViolatingComponent: only what this project calls. */
package com.renlerex.saf.plugins.accessibilityplugin.requirements;

import com.renlerex.sai.pmi.IComponent;

/** A component standing in a requirement's area. */
public class ViolatingComponent {
    private final IComponent component;

    public ViolatingComponent(IComponent component) {
        this.component = component;
    }

    public IComponent getComponent() {
        return component;
    }
}
