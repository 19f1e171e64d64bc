/* Stand-in for the host program's WholeNumberField: only what this project calls. */
package com.renlerex.sae.ui;

import javax.swing.JTextField;

/** A text field for a whole number. */
public class WholeNumberField extends JTextField {
    private static final long serialVersionUID = 1L;

    public WholeNumberField(int value, int columns) {
        super(String.valueOf(value), columns);
    }

    /** The number typed, or 0 when the text is no whole number. */
    public int getValue() {
        try {
            return Integer.parseInt(getText().trim());
        } catch (NumberFormatException e) {
            return 0;
        }
    }
}
