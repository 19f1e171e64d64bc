/* Stand-in for the host program's AreaFormat: only what this project calls. */
package com.renlerex.saf.plugins.unitsettingplugin;

/** Formats areas. */
public class AreaFormat extends UnitFormat {
    private static final long serialVersionUID = 1L;

    public AreaFormat(AreaUnitType unit) {
        super(unit);
    }

    public AreaUnitType getUnitType() {
        return (AreaUnitType) super.getUnitType();
    }
}
