/* Stand-in for the host program's FilteringPlugin: only what this project calls. */
package com.renlerex.saf.plugins.filteringplugin;

import com.renlerex.sae.redox.DoubleProperty;
import com.renlerex.sae.redox.Entity;
import com.renlerex.sae.redox.Model;
import com.renlerex.sae.redox.Property;
import com.renlerex.sae.redox.PropertySet;
import com.renlerex.sae.renlerex.SEntity;
import com.renlerex.saf.plugins.componentviewerplugin.ui.IdentificationType;
import com.renlerex.saf.plugins.filteringplugin.properties.DoublePropertyReference;
import com.renlerex.saf.plugins.filteringplugin.properties.IdentificationPropertyReference;
import com.renlerex.saf.plugins.filteringplugin.properties.PropertySetPropertyReference;
import com.renlerex.saf.plugins.modelhandling.ProductModelHandlingPlugin;

import java.lang.reflect.Field;
import java.util.Enumeration;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.Set;

/** Filters the entities of the building model: the properties they can read from entities. */
public class FilteringPlugin {
    private static final FilteringPlugin INSTANCE = new FilteringPlugin();

    public static FilteringPlugin getInstance() {
        return INSTANCE;
    }

    /** Whether the plug-in can filter entities of the class: those of the building model. */
    public static boolean isSupportedClass(Class<?> type) {
        return SEntity.class.isAssignableFrom(type);
    }

    /**
     * The properties of entities of the class: the identifications, the quantity fields, and
     * the property-set properties that its entities in the current model have.
     */
    public PropertyReference[] getPropertiesForClass(Class<?> type) {
        Set<PropertyReference> out = new LinkedHashSet<>();
        for (IdentificationType t : IdentificationType.getTypes(null)) out.add(new IdentificationPropertyReference(t));
        for (Field f : type.getFields()) {
            if (DoubleProperty.class.isAssignableFrom(f.getType())) out.add(new DoublePropertyReference(f.getName()));
        }
        Model model = ProductModelHandlingPlugin.getInstance().getCurrentModel();
        if (model != null) {
            for (Enumeration<?> e = model.getEntities(type); e.hasMoreElements(); ) {
                for (Iterator<Property<?>> sets = ((Entity) e.nextElement()).getExtensionProperties(); sets.hasNext(); ) {
                    Property<?> set = sets.next();
                    if (!(set instanceof PropertySet)) continue;
                    for (Iterator<Property<?>> ps = ((PropertySet) set).getProperties(); ps.hasNext(); ) {
                        out.add(new PropertySetPropertyReference(set.getName(), ps.next().getName()));
                    }
                }
            }
        }
        return out.toArray(new PropertyReference[0]);
    }

    /**
     * Host: the property a text of the start names: an identification by its constant name or
     * its name in words (TYPE, NAME, ...), SET.NAME of a property set, else a quantity field
     * (width, thickness, ...).
     */
    public static PropertyReference parse(String text) {
        for (IdentificationType t : IdentificationType.values()) {
            if (t.name().equalsIgnoreCase(text) || t.getName().equalsIgnoreCase(text)) return new IdentificationPropertyReference(t);
        }
        int dot = text.lastIndexOf('.');
        return dot > 0 ? new PropertySetPropertyReference(text.substring(0, dot), text.substring(dot + 1)) : new DoublePropertyReference(text);
    }
}
