/* Stand-in for the host program's ValueWithUnitField: only what this project calls. */
package com.renlerex.saf.plugins.unitsettingplugin;

import javax.swing.JFormattedTextField;
import java.text.Format;

/** A field for a value in the user's unit: it shows and reads the value with the format. */
public class ValueWithUnitField extends JFormattedTextField {
    private static final long serialVersionUID = 1L;

    public ValueWithUnitField(Format format) {
        super(format);
        setColumns(8);
    }
}
