/* Stand-in for the host program's Entity: only what this project calls. */
package com.renlerex.sae.redox;

import com.renlerex.sai.pmi.IComponent;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/** An entity of a model: it belongs to a model and may carry property sets. */
public abstract class Entity extends Item implements IComponent {
    private static final long serialVersionUID = 1L;
    private Model model;
    private final List<Property<?>> extensionProperties = new ArrayList<>();

    @SuppressWarnings("unchecked")
    public <M extends Model> M getModel() {
        return (M) model;
    }

    public Object getIModel() {
        return getModel();
    }

    /** Stand-in: the model reader places the entity in its model. */
    public void setModel(Model model) {
        this.model = model;
    }

    /** The entity's property sets. */
    public Iterator<Property<?>> getExtensionProperties() {
        return extensionProperties.iterator();
    }

    /** Stand-in: the property set of that name, or null. */
    public PropertySet getPropertySet(String name) {
        for (Property<?> p : extensionProperties) {
            if (p instanceof PropertySet && p.getName().equals(name)) return (PropertySet) p;
        }
        return null;
    }

    /** Stand-in: the model reader's property set of that name, created empty when absent. */
    public PropertySet addPropertySet(String name) {
        PropertySet set = getPropertySet(name);
        if (set == null) {
            set = new PropertySet(this, name);
            extensionProperties.add(set);
        }
        return set;
    }

    /**
     * Stand-in: the value of a numeric property that the model file doesn't give, or null; the
     * building entities work it out from their shape.
     */
    public Double calculate(String property) {
        return null;
    }

    public Item getParent() {
        return model;
    }
}
