/* Stand-in for the host program's UnitType: only what this project calls. */
package com.renlerex.saf.plugins.unitsettingplugin;

/** A unit the user sees; models hold millimetres, square metres and cubic millimetres. */
public interface UnitType {
    /** The factor from this unit to the internal one. */
    double getFactor();

    String getSymbol();

    UnitFormat getFormat();

    default double getExternalValue(double internal) {
        return internal / getFactor();
    }

    default double getInternalValue(double external) {
        return external * getFactor();
    }

    /** The internal value rounded as the format shows it. */
    default double getRoundedInternalValue(double internal) {
        return getInternalValue(Math.round(getExternalValue(internal) * 100) / 100.0);
    }
}
