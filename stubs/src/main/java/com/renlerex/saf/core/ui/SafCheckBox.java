/* Stand-in for the host program's SafCheckBox: only what this project calls. */
package com.renlerex.saf.core.ui;

import javax.swing.JCheckBox;
import java.util.ResourceBundle;

/** A check box with its text and tooltip read from a bundle as KEY.NAME and KEY.DESCRIPTION. */
public class SafCheckBox extends JCheckBox {
    private static final long serialVersionUID = 1L;

    public SafCheckBox(String key, ResourceBundle bundle) {
        super(bundle.containsKey(key + ".NAME") ? bundle.getString(key + ".NAME") : key);
        if (bundle.containsKey(key + ".DESCRIPTION")) setToolTipText(bundle.getString(key + ".DESCRIPTION"));
    }
}
