/* Stand-in for the host program's ComponentViewFactory: only what this project calls. */
package com.renlerex.saf.plugins.componentviewerplugin;

import com.renlerex.sae.redox.DoubleProperty;
import com.renlerex.sae.redox.Property;
import com.renlerex.sae.renlerex.SEntity;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

/** What the component view shows of a component. */
public class ComponentViewFactory {

    /**
     * The quantities of the component: its numeric properties, in the order its class declares
     * them, so components of one class give them in the same order.
     */
    public Property[] getQuantityProperties(SEntity component) {
        List<Property> out = new ArrayList<>();
        for (Field f : component.getClass().getFields()) {
            if (!DoubleProperty.class.isAssignableFrom(f.getType())) continue;
            try {
                out.add((Property) f.get(component));
            } catch (IllegalAccessException e) {
                throw new IllegalStateException(e);
            }
        }
        return out.toArray(new Property[0]);
    }
}
