/* Stand-in for the host program's VolumeFormat: only what this project calls. */
package com.renlerex.saf.plugins.unitsettingplugin;

/** Formats volumes. */
public class VolumeFormat extends UnitFormat {
    private static final long serialVersionUID = 1L;

    public VolumeFormat(VolumeUnitType unit) {
        super(unit);
    }

    public VolumeUnitType getUnitType() {
        return (VolumeUnitType) super.getUnitType();
    }
}
