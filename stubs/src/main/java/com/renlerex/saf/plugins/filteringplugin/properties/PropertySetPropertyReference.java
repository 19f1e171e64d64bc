/* Stand-in for the host program's property-set property reference: only what this project calls. */
package com.renlerex.saf.plugins.filteringplugin.properties;

import com.renlerex.sae.redox.Entity;
import com.renlerex.sae.redox.Property;
import com.renlerex.sae.redox.PropertySet;

import java.util.Iterator;

/** Refers to a property of a property set of entities (the model file's pset lines). */
public class PropertySetPropertyReference extends AbstractPropertyReference {
    private static final long serialVersionUID = 1L;
    private final String setName;
    private final String name;

    public PropertySetPropertyReference(String setName, String name) {
        this.setName = setName;
        this.name = name;
    }

    public Object getValue(Entity entity) {
        for (Iterator<Property<?>> i = entity.getExtensionProperties(); i.hasNext(); ) {
            Property<?> set = i.next();
            if (set instanceof PropertySet && set.getName().equals(setName)) {
                Property<?> p = ((PropertySet) set).getProperty(name);
                return p == null ? null : p.getValue();
            }
        }
        return null;
    }

    public boolean equals(Object o) {
        return o instanceof PropertySetPropertyReference && o.toString().equals(toString());
    }

    public int hashCode() {
        return toString().hashCode();
    }

    public String toString() {
        return setName + "." + name;
    }
}
