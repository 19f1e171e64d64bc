/* Stand-in for the host program's SelectionPlugin: only what this project calls. */
package com.renlerex.saf.plugins.selectionplugin;

import java.util.LinkedHashSet;
import java.util.Set;

/** Holds the components the user has selected in the views. */
public class SelectionPlugin {
    private static final SelectionPlugin INSTANCE = new SelectionPlugin();
    private final Set<Object> selection = new LinkedHashSet<>();

    public static SelectionPlugin getInstance() {
        return INSTANCE;
    }

    /** The current selection; the host changes it in place as the user selects. */
    public Set<Object> getSelection() {
        return selection;
    }
}
