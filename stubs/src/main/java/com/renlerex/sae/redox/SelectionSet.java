/* Stand-in for the host program's SelectionSet: only what this project calls. */
package com.renlerex.sae.redox;

import java.util.Enumeration;
import java.util.LinkedHashSet;

/** A set of selected items, in the order they were added. */
public class SelectionSet extends LinkedHashSet<Object> {
    private static final long serialVersionUID = 1L;

    public boolean addAll(Enumeration<?> items) {
        boolean changed = false;
        while (items.hasMoreElements()) changed |= add(items.nextElement());
        return changed;
    }
}
