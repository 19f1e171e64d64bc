/* Stand-in for the host program's DoubleProperty: only what this project calls. */
package com.renlerex.sae.redox;

/**
 * A numeric property (mm, m², mm³). A value the model doesn't give is calculated by the owner
 * (see Entity.calculate), and its status says so.
 */
public class DoubleProperty extends Property<Double> {
    private static final long serialVersionUID = 1L;
    public static final int LENGTH = 1, AREA = 2, VOLUME = 3;
    private final int quantityType;

    public DoubleProperty(Entity owner, String name, int quantityType) {
        super(owner, name, Double.class);
        this.quantityType = quantityType;
    }

    public int getQuantityType() {
        return quantityType;
    }

    public Double getValue() {
        if (status == UNDEFINED && owner != null) {
            value = owner.calculate(getName());
            status = value == null ? NOT_AVAILABLE : CALCULATED;
        }
        return value;
    }
}
