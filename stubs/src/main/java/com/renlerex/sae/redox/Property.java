/* Stand-in for the host program's Property: only what this project calls. */
package com.renlerex.sae.redox;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;

/**
 * A named value of an entity. The status tells where the value comes from: 0 undefined,
 * 1 not determinable, 3 calculated, 4 given in the model.
 */
public class Property<T> extends Item {
    private static final long serialVersionUID = 1L;
    public static final int UNDEFINED = 0, NOT_AVAILABLE = 1, CALCULATED = 3, DEFINED = 4;

    protected final Entity owner;
    private final String name;
    private final Class<?> valueClass;
    protected T value;
    protected int status = UNDEFINED;

    public Property(Entity owner, String name, Class<?> valueClass) {
        this.owner = owner;
        this.name = name;
        this.valueClass = valueClass;
    }

    public String getName() {
        return name;
    }

    public String getDisplayName() {
        return name;
    }

    public T getValue() {
        return value;
    }

    public void setValue(T value) {
        this.value = value;
        status = value == null ? UNDEFINED : DEFINED;
    }

    public boolean isValue() {
        return getValue() != null;
    }

    public int getStatus() {
        getValue();
        return status;
    }

    /** Stand-in: the host's lazy calculators; none here. */
    public Object getCalculator() {
        return null;
    }

    public String getStringValue() {
        Object v = getValue();
        return v == null ? null : v.toString();
    }

    public double getDoubleValue() {
        Object v = getValue();
        return v instanceof Number ? ((Number) v).doubleValue() : 0;
    }

    public int getIntValue() {
        Object v = getValue();
        return v instanceof Number ? ((Number) v).intValue() : 0;
    }

    public boolean getBooleanValue() {
        Object v = getValue();
        return v instanceof Boolean && (Boolean) v;
    }

    /**
     * Stand-in: parses a text of the model file into a value of the property's class: numbers,
     * booleans, texts, enum constants, constants held in a static field of the class by that
     * name, entities looked up by the resolver, and lists of entities (ids separated by commas).
     */
    @SuppressWarnings("unchecked")
    public void setText(String text, java.util.function.Function<String, Entity> resolver) {
        Object v;
        if (valueClass == String.class) v = text;
        else if (valueClass == Double.class) v = Double.valueOf(text);
        else if (valueClass == Integer.class) v = Integer.valueOf(text);
        else if (valueClass == Boolean.class) v = Boolean.valueOf(text);
        else if (Entity.class.isAssignableFrom(valueClass)) v = resolver.apply(text);
        else if (valueClass == java.util.ArrayList.class) {
            java.util.ArrayList<Entity> list = new java.util.ArrayList<>();
            for (String id : text.split(",")) list.add(resolver.apply(id.trim()));
            v = list;
        }
        else v = constant(valueClass, text);
        setValue((T) v);
    }

    /** The static constant of the class with the given name, e.g. an enum constant. */
    public static Object constant(Class<?> type, String name) {
        try {
            Field f = type.getField(name);
            if (Modifier.isStatic(f.getModifiers())) return f.get(null);
        } catch (ReflectiveOperationException e) {
            // reported below
        }
        throw new IllegalArgumentException("No " + type.getSimpleName() + " named " + name);
    }

    public String toString() {
        return getStringValue();
    }
}
