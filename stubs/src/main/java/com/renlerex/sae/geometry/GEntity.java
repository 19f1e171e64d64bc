/* Stand-in for the host program's GEntity (geometry entity): only what this project calls. */
package com.renlerex.sae.geometry;

import com.renlerex.sae.redox.Entity;
import com.renlerex.sae.redox.Item;
import com.renlerex.sae.renlerex.SEntity;

/**
 * The geometry of a building entity. Every shape here is a prism in global coordinates, so the
 * transformations are the identity.
 */
public abstract class GEntity extends Entity {
    private static final long serialVersionUID = 1L;
    private final Entity parent;

    protected GEntity(Entity parent) {
        this.parent = parent;
    }

    public Item getParent() {
        return parent;
    }

    /** The stand-in's geometry takes part in the relations of its entity, e.g. its layer's Groups. */
    public void getRelated(Class<?> relation, boolean forward, Class<?> target, int depth, java.util.Collection<?> out) {
        parent.getRelated(relation, forward, target, depth, out);
    }

    public String getDisplayName() {
        return parent.getDisplayName();
    }

    public TransformationMatrix getTransformation() {
        return new TransformationMatrix();
    }

    public TransformationMatrix getGlobalTransformation() {
        return new TransformationMatrix();
    }

    public abstract double getVolume();

    /** The layer of the entity the geometry belongs to. */
    public Layer getLayer() {
        return parent instanceof SEntity ? ((SEntity) parent).getLayer() : null;
    }
}
