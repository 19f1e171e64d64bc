/* Stand-in for the host program's AndFilter: only what this project calls. */
package com.renlerex.sae.redox;

import java.util.ArrayList;
import java.util.List;

/** Accepts an entity that every added filter accepts (a null filter accepts all). */
public class AndFilter implements EntityFilterInterface {
    private static final long serialVersionUID = 1L;
    private final List<EntityFilterInterface> filters = new ArrayList<>();

    public void addFilter(EntityFilterInterface filter) {
        filters.add(filter);
    }

    public boolean accept(Entity entity) {
        for (EntityFilterInterface f : filters) if (f != null && !f.accept(entity)) return false;
        return true;
    }
}
