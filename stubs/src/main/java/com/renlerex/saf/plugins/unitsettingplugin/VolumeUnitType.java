/* Stand-in for the host program's VolumeUnitType: only what this project calls. */
package com.renlerex.saf.plugins.unitsettingplugin;

/** Units of this quantity. */
public enum VolumeUnitType implements UnitType {
    CUBIC_MILLIMETER(1, "mm³"), CUBIC_METER(1e9, "m³");

    private final double factor;
    private final String symbol;

    VolumeUnitType(double factor, String symbol) {
        this.factor = factor;
        this.symbol = symbol;
    }

    public double getFactor() {
        return factor;
    }

    public String getSymbol() {
        return symbol;
    }

    public UnitFormat getFormat() {
        return new VolumeFormat(this);
    }
}
