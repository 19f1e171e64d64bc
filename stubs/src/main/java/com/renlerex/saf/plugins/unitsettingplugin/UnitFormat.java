/* Stand-in for the host program's UnitFormat: only what this project calls. */
package com.renlerex.saf.plugins.unitsettingplugin;

import java.text.DecimalFormat;
import java.text.FieldPosition;
import java.text.Format;
import java.text.ParsePosition;

/**
 * Formats an internal value (mm, mm², mm³) in the user's unit with its symbol, e.g. "12.5 m²",
 * and parses such a text (the symbol optional) back to the internal value.
 */
public abstract class UnitFormat<T extends UnitType> extends Format {
    private static final long serialVersionUID = 1L;
    private final UnitType unit;
    private final DecimalFormat number = new DecimalFormat("0.##", java.text.DecimalFormatSymbols.getInstance(java.util.Locale.ENGLISH));

    protected UnitFormat(UnitType unit) {
        this.unit = unit;
    }

    public UnitType getUnitType() {
        return unit;
    }

    public String format(double internal) {
        return number.format(unit.getExternalValue(internal)) + " " + unit.getSymbol();
    }

    public StringBuffer format(Object value, StringBuffer to, FieldPosition pos) {
        return to.append(format(((Number) value).doubleValue()));
    }

    /** The value as the format shows it, in the user's unit. */
    public double getFormatValue(double internal) {
        return Math.round(unit.getExternalValue(internal) * 100) / 100.0;
    }

    public double getRoundedInternalValue(double internal) {
        return unit.getRoundedInternalValue(internal);
    }

    public Double parse(String text) throws ParseException {
        ParsePosition pos = new ParsePosition(0);
        Double value = (Double) parseObject(text, pos);
        if (value == null) throw new ParseException(text, pos.getErrorIndex());
        return value;
    }

    public Object parseObject(String text, ParsePosition pos) {
        String s = text.substring(pos.getIndex()).trim();
        if (s.endsWith(unit.getSymbol())) s = s.substring(0, s.length() - unit.getSymbol().length()).trim();
        try {
            double v = Double.parseDouble(s.replace(',', '.'));
            pos.setIndex(text.length());
            return unit.getInternalValue(v);
        } catch (NumberFormatException e) {
            pos.setErrorIndex(pos.getIndex());
            return null;
        }
    }
}
