/* Stand-in for the host program's UnitSettingPlugin: only what this project calls. */
package com.renlerex.saf.plugins.unitsettingplugin;

import com.renlerex.sae.redox.DoubleProperty;

import java.text.DecimalFormat;
import java.text.Format;

/** The user's units: lengths in mm, areas in m², volumes in m³. */
public class UnitSettingPlugin {
    private static final UnitSettingPlugin INSTANCE = new UnitSettingPlugin();

    public static UnitSettingPlugin getInstance() {
        return INSTANCE;
    }

    public LengthFormat getLengthFormat() {
        return new LengthFormat(LengthUnitType.MILLIMETER);
    }

    public AreaFormat getAreaFormat() {
        return new AreaFormat(AreaUnitType.SQUARE_METER);
    }

    public VolumeFormat getVolumeFormat() {
        return new VolumeFormat(VolumeUnitType.CUBIC_METER);
    }

    public PercentFormat getPercentFormat() {
        return new PercentFormat();
    }

    public Format getDecimalFormat() {
        return new DecimalFormat("0.##");
    }

    /** Stand-in: the format of a DoubleProperty quantity type (length, area or volume); null for any other. */
    public Format getFormat(int quantityType) {
        switch (quantityType) {
            case DoubleProperty.LENGTH: return getLengthFormat();
            case DoubleProperty.AREA: return getAreaFormat();
            case DoubleProperty.VOLUME: return getVolumeFormat();
            default: return null;
        }
    }
}
