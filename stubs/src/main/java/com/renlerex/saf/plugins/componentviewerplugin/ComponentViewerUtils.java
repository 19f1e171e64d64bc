/* Stand-in for the host program's ComponentViewerUtils: only what this project calls. */
package com.renlerex.saf.plugins.componentviewerplugin;

import com.renlerex.sae.redox.DoubleProperty;
import com.renlerex.sae.redox.Property;
import com.renlerex.saf.plugins.unitsettingplugin.UnitSettingPlugin;

import java.text.Format;

/** Helpers of the component view. */
public class ComponentViewerUtils {

    /** The value as the view shows it: a length, area or volume in the user's unit, else itself. */
    public static Object formatPropertyValue(Property property, Object value) {
        if (!(property instanceof DoubleProperty) || !(value instanceof Number)) return value;
        Format format = UnitSettingPlugin.getInstance().getFormat(((DoubleProperty) property).getQuantityType());
        return format == null ? value : format.format(((Number) value).doubleValue());
    }
}
