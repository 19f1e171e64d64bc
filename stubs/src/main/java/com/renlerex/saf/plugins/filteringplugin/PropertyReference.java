/* Stand-in for the host program's PropertyReference: only what this project calls. */
package com.renlerex.saf.plugins.filteringplugin;

import com.renlerex.sae.redox.Entity;

import java.io.Serializable;

/** Names a property of entities and reads its value. */
public abstract class PropertyReference implements Serializable {
    private static final long serialVersionUID = 1L;

    public abstract Object getValue(Entity entity);

    /** The value as text: an entity's value of this property, or a given value itself. */
    public String getStringValue(Object entityOrValue) {
        Object v = entityOrValue instanceof Entity ? getValue((Entity) entityOrValue) : entityOrValue;
        return v == null ? null : v.toString();
    }

    /** The quantity the values are in: a unit format class, or String.class for texts. */
    public Class<?> getQuantityType() {
        return String.class;
    }

    public OperatorInterface[] getOperators() {
        return Operators.STRING_OPERATORS;
    }

    public Object serializeValue(Object value) {
        return value;
    }

    public Object deserializeValue(Object value) {
        return value;
    }
}
