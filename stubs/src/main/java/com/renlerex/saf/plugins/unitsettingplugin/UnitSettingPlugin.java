/* Stand-in for the host program's UnitSettingPlugin: only what this project calls. */
package com.renlerex.saf.plugins.unitsettingplugin;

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
}
