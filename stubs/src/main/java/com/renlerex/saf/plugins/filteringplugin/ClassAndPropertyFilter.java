/* Stand-in for the host program's ClassAndPropertyFilter: only what this project calls. */
package com.renlerex.saf.plugins.filteringplugin;

import com.renlerex.sae.redox.Entity;
import com.renlerex.sae.redox.EntityFilterInterface;

/**
 * One row of a component filter: entities of a class, optionally whose property compares with a
 * target value by an operator. Its state says whether the row includes or excludes what it
 * selects, or is ignored.
 */
public class ClassAndPropertyFilter implements EntityFilterInterface {
    private static final long serialVersionUID = 1L;

    public enum FilterState { include, exclude, ignore }

    private Class<?> clazz = Entity.class;
    private PropertyReference propertyReference;
    private OperatorInterface operator;
    private Object targetValue;
    private FilterState filterState = FilterState.include;

    public Class<?> getClazz() {
        return clazz;
    }

    public void setClazz(Class<?> clazz) {
        this.clazz = clazz;
    }

    public PropertyReference getPropertyReference() {
        return propertyReference;
    }

    public void setPropertyReference(PropertyReference propertyReference) {
        this.propertyReference = propertyReference;
    }

    public OperatorInterface getOperator() {
        return operator;
    }

    public void setOperator(OperatorInterface operator) {
        this.operator = operator;
    }

    public Object getTargetValue() {
        return targetValue;
    }

    public void setTargetValue(Object targetValue) {
        this.targetValue = targetValue;
    }

    public FilterState getFilterState() {
        return filterState;
    }

    public void setFilterState(FilterState filterState) {
        this.filterState = filterState;
    }

    /** An entity of the class whose property, when one is named, passes the operator. */
    public boolean accept(Entity entity) {
        if (!clazz.isInstance(entity)) return false;
        if (propertyReference == null || operator == null) return true;
        return operator.accept(propertyReference.getValue(entity), targetValue);
    }

    public String toString() {
        String s = clazz.getSimpleName();
        return propertyReference == null || operator == null ? s : s + " " + propertyReference + " " + operator.getKey() + " " + targetValue;
    }
}
