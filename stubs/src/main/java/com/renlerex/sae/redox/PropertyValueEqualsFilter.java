/* Stand-in for the host program's PropertyValueEqualsFilter: only what this project calls. */
package com.renlerex.sae.redox;

/**
 * Selects the entities whose property of the given name (a public property field) holds the
 * given value. The stand-in compares exactly; the project passes false as the third argument.
 */
public class PropertyValueEqualsFilter implements EntityFilterInterface {
    private static final long serialVersionUID = 1L;
    private final String propertyName;
    private Object value;

    public PropertyValueEqualsFilter(String propertyName, Object value, boolean option) {
        this.propertyName = propertyName;
        this.value = value;
    }

    public void setValue(Object value) {
        this.value = value;
    }

    public boolean accept(Entity entity) {
        try {
            Object p = entity.getClass().getField(propertyName).get(entity);
            return p instanceof Property && java.util.Objects.equals(((Property<?>) p).getValue(), value);
        } catch (ReflectiveOperationException e) {
            return false;
        }
    }
}
