/* Stand-in for the host program's OrFilter: only what this project calls. */
package com.renlerex.sae.redox;

import java.util.ArrayList;
import java.util.List;

/** Accepts an entity that any of its filters accepts; none when it has no filters. */
public class OrFilter implements EntityFilterInterface {
    private static final long serialVersionUID = 1L;
    private final List<EntityFilterInterface> filters = new ArrayList<>();

    public void addFilter(EntityFilterInterface filter) {
        filters.add(filter);
    }

    public boolean accept(Entity entity) {
        for (EntityFilterInterface f : filters) if (f.accept(entity)) return true;
        return false;
    }
}
