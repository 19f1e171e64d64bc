/* Stand-in for the host program's DoubleIdentificationPropertyReference: only what this project calls. */
package com.renlerex.saf.plugins.filteringplugin.properties;

import com.renlerex.sae.redox.Entity;
import com.renlerex.saf.plugins.componentviewerplugin.ui.IdentificationType;
import com.renlerex.saf.plugins.unitsettingplugin.UnitSettingPlugin;

import java.text.DecimalFormat;
import java.text.Format;
import java.text.ParseException;

/** A numeric identification (an elevation, ...) in a quantity (a DoubleProperty quantity type). */
public class DoubleIdentificationPropertyReference extends IdentificationPropertyReference {
    private static final long serialVersionUID = 1L;
    private final int quantityType;

    public DoubleIdentificationPropertyReference(IdentificationType type, int quantityType) {
        super(type);
        this.quantityType = quantityType;
    }

    public Object getValue(Entity entity) {
        Object text = super.getValue(entity);
        try {
            return text == null ? null : new DecimalFormat("0.##").parse(text.toString()).doubleValue();
        } catch (ParseException e) {
            return null;
        }
    }

    public String getStringValue(Object entityOrValue) {
        Object v = entityOrValue instanceof Entity ? getValue((Entity) entityOrValue) : entityOrValue;
        if (!(v instanceof Number)) return null;
        UnitSettingPlugin units = UnitSettingPlugin.getInstance();
        Format format = units.getFormat(quantityType);
        return (format != null ? format : units.getDecimalFormat()).format(v);
    }
}
