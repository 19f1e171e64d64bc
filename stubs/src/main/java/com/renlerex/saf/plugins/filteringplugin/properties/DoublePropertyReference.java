/* Stand-in for the host program's DoublePropertyReference: only what this project calls. */
package com.renlerex.saf.plugins.filteringplugin.properties;

import com.renlerex.sae.redox.DoubleProperty;
import com.renlerex.sae.redox.Entity;
import com.renlerex.sae.redox.Model;
import com.renlerex.saf.plugins.filteringplugin.OperatorInterface;
import com.renlerex.saf.plugins.filteringplugin.Operators;
import com.renlerex.saf.plugins.modelhandling.ProductModelHandlingPlugin;
import com.renlerex.saf.plugins.unitsettingplugin.UnitSettingPlugin;

import java.text.Format;
import java.util.Enumeration;

/**
 * Refers to a numeric property of entities by its field name (height, length, area, ...): the
 * value given in the model, else calculated from the prism. Its quantity (length, area or volume)
 * is that of the property as the components of the current model have it.
 */
public class DoublePropertyReference extends AbstractPropertyReference {
    private static final long serialVersionUID = 1L;
    private final String fieldName;

    public DoublePropertyReference(String fieldName) {
        this.fieldName = fieldName;
    }

    public String getFieldName() {
        return fieldName;
    }

    private DoubleProperty property(Entity entity) {
        try {
            Object p = entity.getClass().getField(fieldName).get(entity);
            return p instanceof DoubleProperty ? (DoubleProperty) p : null;
        } catch (ReflectiveOperationException e) {
            return null;
        }
    }

    /** The value, or null when the entity has no such property or it has no value. */
    public Object getValue(Entity entity) {
        DoubleProperty p = entity == null ? null : property(entity);
        return p == null ? null : p.getValue();
    }

    /**
     * The format of the property's quantity as the first entity of the current model that has the
     * property gives it; null when none has it or it is no length, area or volume.
     */
    private Format format() {
        Model model = ProductModelHandlingPlugin.getInstance().getCurrentModel();
        if (model != null) {
            for (Enumeration<Entity> e = model.getEntities(Entity.class); e.hasMoreElements();) {
                DoubleProperty p = property(e.nextElement());
                if (p != null) return UnitSettingPlugin.getInstance().getFormat(p.getQuantityType());
            }
        }
        return null;
    }

    /** LengthFormat, AreaFormat or VolumeFormat by the property's quantity, else Double. */
    public Class<?> getQuantityType() {
        Format format = format();
        return format != null ? format.getClass() : Double.class;
    }

    public OperatorInterface[] getOperators() {
        return Operators.NUMBER_OPERATORS;
    }

    /** The value of an entity, or a given number, in the unit of the quantity. */
    public String getStringValue(Object entityOrValue) {
        Object v = entityOrValue instanceof Entity ? getValue((Entity) entityOrValue) : entityOrValue;
        if (!(v instanceof Number)) return v == null ? null : v.toString();
        Format format = format();
        return (format != null ? format : UnitSettingPlugin.getInstance().getDecimalFormat()).format(v);
    }

    public boolean equals(Object o) {
        return o instanceof DoublePropertyReference && ((DoublePropertyReference) o).fieldName.equals(fieldName);
    }

    public int hashCode() {
        return fieldName.hashCode();
    }

    public String toString() {
        return fieldName.replaceAll("([a-z])([A-Z])", "$1 $2").toLowerCase();
    }
}
