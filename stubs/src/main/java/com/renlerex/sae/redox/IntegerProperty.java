/* Stand-in for the host program's IntegerProperty: only what this project calls. */
package com.renlerex.sae.redox;

/** An integer property. */
public class IntegerProperty extends Property<Integer> {
    private static final long serialVersionUID = 1L;

    public IntegerProperty(Entity owner, String name) {
        super(owner, name, Integer.class);
    }
}
