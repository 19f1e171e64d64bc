/* Stand-in for the host program's LengthFormat: only what this project calls. */
package com.renlerex.saf.plugins.unitsettingplugin;

/** Formats lengths. */
public class LengthFormat extends UnitFormat {
    private static final long serialVersionUID = 1L;

    public LengthFormat(LengthUnitType unit) {
        super(unit);
    }

    public LengthUnitType getUnitType() {
        return (LengthUnitType) super.getUnitType();
    }
}
