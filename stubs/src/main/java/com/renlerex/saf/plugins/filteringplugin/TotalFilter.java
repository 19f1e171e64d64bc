/* Stand-in for the host program's TotalFilter: only what this project calls. */
package com.renlerex.saf.plugins.filteringplugin;

import com.renlerex.sae.redox.Entity;
import com.renlerex.sae.redox.EntityFilterInterface;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

/** The rows of a component filter together: an entity that an included row selects and no excluding row does. */
public class TotalFilter implements EntityFilterInterface {
    private static final long serialVersionUID = 1L;
    private final List<ClassAndPropertyFilter> filters;

    public TotalFilter(Collection<ClassAndPropertyFilter> filters) {
        this.filters = new ArrayList<>(filters);
    }

    public boolean accept(Entity entity) {
        boolean included = false;
        for (ClassAndPropertyFilter f : filters) {
            if (f.getFilterState() == ClassAndPropertyFilter.FilterState.exclude && f.accept(entity)) return false;
            if (f.getFilterState() == ClassAndPropertyFilter.FilterState.include && f.accept(entity)) included = true;
        }
        return included;
    }
}
