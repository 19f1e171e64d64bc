/* Stand-in for the host program's AreaUnitType: only what this project calls. */
package com.renlerex.saf.plugins.unitsettingplugin;

/** Units of this quantity. */
public enum AreaUnitType implements UnitType {
    SQUARE_MILLIMETER(1e-6, "mm²"), SQUARE_METER(1, "m²");

    private final double factor;
    private final String symbol;

    AreaUnitType(double factor, String symbol) {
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
        return new AreaFormat(this);
    }
}
