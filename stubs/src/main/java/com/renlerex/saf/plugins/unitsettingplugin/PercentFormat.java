/* Stand-in for the host program's PercentFormat: only what this project calls. */
package com.renlerex.saf.plugins.unitsettingplugin;

import java.text.DecimalFormat;
import java.text.FieldPosition;
import java.text.Format;
import java.text.ParsePosition;

/** Formats a ratio as a percentage: 0.5 gives "50 %"; parses it back. */
public class PercentFormat extends Format {
    private static final long serialVersionUID = 1L;
    private final DecimalFormat number = new DecimalFormat("0.##", java.text.DecimalFormatSymbols.getInstance(java.util.Locale.ENGLISH));

    public String format(double ratio) {
        return number.format(ratio * 100) + " %";
    }

    public StringBuffer format(Object value, StringBuffer to, FieldPosition pos) {
        return to.append(format(((Number) value).doubleValue()));
    }

    public Number parse(String text) throws java.text.ParseException {
        return (Number) parseObject(text);
    }

    public Object parseObject(String text, ParsePosition pos) {
        String s = text.substring(pos.getIndex()).replace("%", "").trim();
        try {
            double v = Double.parseDouble(s.replace(',', '.'));
            pos.setIndex(text.length());
            return v / 100;
        } catch (NumberFormatException e) {
            pos.setErrorIndex(pos.getIndex());
            return null;
        }
    }
}
