/* Stand-in for the host program's ParseException: only what this project calls. */
package com.renlerex.saf.plugins.unitsettingplugin;

/** A text that is no value in the unit. */
public class ParseException extends java.text.ParseException {
    private static final long serialVersionUID = 1L;

    public ParseException(String text, int offset) {
        super(text, offset);
    }
}
