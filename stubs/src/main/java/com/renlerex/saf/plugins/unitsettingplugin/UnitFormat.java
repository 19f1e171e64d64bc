/* Stand-in for the host program's UnitFormat: only what this project calls. */
package com.renlerex.saf.plugins.unitsettingplugin;

import java.text.DecimalFormat;
import java.text.FieldPosition;
import java.text.NumberFormat;
import java.text.ParsePosition;

/**
 * Formats an internal value (mm, m², mm³) in the user's unit with its symbol, e.g. "12.5 m²",
 * and parses such a text (the symbol optional) back to the internal value.
 */
public abstract class UnitFormat<T extends UnitType> extends NumberFormat {
    private static final long serialVersionUID = 1L;
    private final UnitType unit;
    private final DecimalFormat number = new DecimalFormat("0.##", java.text.DecimalFormatSymbols.getInstance(java.util.Locale.ENGLISH));

    protected UnitFormat(UnitType unit) {
        this.unit = unit;
    }

    public UnitType getUnitType() {
        return unit;
    }

    public StringBuffer format(double internal, StringBuffer to, FieldPosition pos) {
        return to.append(number.format(unit.getExternalValue(internal))).append(' ').append(unit.getSymbol());
    }

    public StringBuffer format(long internal, StringBuffer to, FieldPosition pos) {
        return format((double) internal, to, pos);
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
        Double value = parse(text, pos);
        if (value == null) throw new ParseException(text, pos.getErrorIndex());
        return value;
    }

    public Double parse(String text, ParsePosition pos) {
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
