/* Stand-in for the host program's PropertyReference: only what this project calls. */
package com.renlerex.saf.plugins.filteringplugin;

import com.renlerex.sae.redox.Entity;

import java.io.Serializable;

/** Names a property of entities and reads its value. */
public interface PropertyReference extends Serializable {

    Object getValue(Entity entity);

    /** The value as text: an entity's value of this property, or a given value itself. */
    default String getStringValue(Object entityOrValue) {
        Object v = entityOrValue instanceof Entity ? getValue((Entity) entityOrValue) : entityOrValue;
        return v == null ? null : v.toString();
    }

    /** The quantity the values are in: a unit format class, or String.class for texts. */
    default Class<?> getQuantityType() {
        return String.class;
    }

    default OperatorInterface[] getOperators() {
        return Operators.STRING_OPERATORS;
    }

    default Object serializeValue(Object value) {
        return value;
    }

    default Object deserializeValue(Object value) {
        return value;
    }
}
