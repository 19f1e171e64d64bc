/* Stand-in for the host program's FilteringPlugin: only what this project calls. */
package com.renlerex.saf.plugins.filteringplugin;

import com.renlerex.sae.renlerex.SEntity;

/** Filters the entities of the building model. */
public class FilteringPlugin {

    /** Whether the plug-in can filter entities of the class: those of the building model. */
    public static boolean isSupportedClass(Class<?> type) {
        return SEntity.class.isAssignableFrom(type);
    }
}
