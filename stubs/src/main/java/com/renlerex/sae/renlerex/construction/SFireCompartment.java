/* Stand-in for the host program's SFireCompartment: only what this project calls. */
package com.renlerex.sae.renlerex.construction;

import com.renlerex.sae.redox.Property;
import com.renlerex.sae.redox.EntityFilterInterface;
import com.renlerex.sae.renlerex.SBoundedBy;
import com.renlerex.sae.renlerex.SEntity;
import com.renlerex.saf.plugins.compartmentationplugin.CompartmentationPlugin;
import com.renlerex.sai.pmi.IComponent;

import java.util.Collection;

/** A fire compartment. */
public class SFireCompartment extends SCompartment {
    private static final long serialVersionUID = 1L;
    public Property<String> useClass = new Property<>(this, "useClass", String.class);

    /**
     * Whether the wall bounds a fire compartment (SBoundedBy from the compartment, as the model
     * file or the compartmentation task gives it).
     */
    public static boolean isFireWall(SWall wall) {
        return !wall.getRelated(SBoundedBy.class, false, SFireCompartment.class).isEmpty();
    }

    /**
     * Adds the components of the model that the filter accepts and that have at least the given
     * share (0..1) of their prism inside the compartment's.
     */
    public void getComponentsInside(EntityFilterInterface filter, Collection<IComponent> components, double minOverlap) {
        for (SEntity e : getModel().getRootModel().findAll(SEntity.class, filter, true)) {
            if (CompartmentationPlugin.getInstance().getIntersectionCompartments(e, getClass(), minOverlap).contains(this)) components.add(e);
        }
    }
}
