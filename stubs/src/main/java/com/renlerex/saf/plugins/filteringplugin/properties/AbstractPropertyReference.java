/* Stand-in for the host program's AbstractPropertyReference: only what this project calls. */
package com.renlerex.saf.plugins.filteringplugin.properties;

import com.renlerex.saf.plugins.filteringplugin.PropertyReference;

/** Base of the property references. */
public abstract class AbstractPropertyReference implements PropertyReference {
    private static final long serialVersionUID = 1L;
}
