/* Stand-in for the host program's LengthUnitType: only what this project calls. */
package com.renlerex.saf.plugins.unitsettingplugin;

/** Units of this quantity. */
public enum LengthUnitType implements UnitType {
    MILLIMETER(1, "mm"), METER(1e3, "m");

    private final double factor;
    private final String symbol;

    LengthUnitType(double factor, String symbol) {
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
        return new LengthFormat(this);
    }
}
