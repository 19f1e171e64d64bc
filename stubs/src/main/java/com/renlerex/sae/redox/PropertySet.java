/* Stand-in for the host program's PropertySet: only what this project calls. */
package com.renlerex.sae.redox;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/** A named set of properties of an entity, read from the model file's pset lines. */
public class PropertySet extends Property<Object> {
    private static final long serialVersionUID = 1L;
    private final List<Property<?>> properties = new ArrayList<>();

    public PropertySet(Entity owner, String name) {
        super(owner, name, Object.class);
    }

    public Iterator<Property<?>> getProperties() {
        return properties.iterator();
    }

    /** The property of that name, or null. */
    public Property<?> getProperty(String name) {
        for (Property<?> p : properties) if (p.getName().equals(name)) return p;
        return null;
    }

    /** Stand-in: adds a value given in the model file: a number, true/false, or a text. */
    public void put(String name, String text) {
        Object v = text;
        if (text.equalsIgnoreCase("true") || text.equalsIgnoreCase("false")) v = Boolean.valueOf(text);
        else {
            try {
                v = Double.valueOf(text);
            } catch (NumberFormatException e) {
                // a text
            }
        }
        putValue(name, v);
    }

    /** Stand-in: adds a value as it is. */
    public void putValue(String name, Object v) {
        Property<Object> p = new Property<>(owner, name, v.getClass());
        p.setValue(v);
        properties.add(p);
    }
}
