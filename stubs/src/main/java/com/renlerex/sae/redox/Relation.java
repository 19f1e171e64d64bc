/* Stand-in for the host program's Relation: only what this project calls. */
package com.renlerex.sae.redox;

import java.io.Serializable;

/**
 * A directed relation between two entities; the subclass says which. "Forward" runs from the
 * relating entity to the related one, e.g. a storey SContains a wall, a door SFills an opening.
 */
public abstract class Relation implements Serializable {
    private static final long serialVersionUID = 1L;
    Item from;
    Item to;

    /** Joins the two entities by a new relation of the given class. */
    public static Relation create(Class<? extends Relation> type, Item from, Item to) {
        try {
            Relation r = type.getDeclaredConstructor().newInstance();
            r.from = from;
            r.to = to;
            from.forward.add(r);
            to.inverse.add(r);
            return r;
        } catch (ReflectiveOperationException e) {
            throw new IllegalArgumentException("Not a relation class: " + type, e);
        }
    }
}
