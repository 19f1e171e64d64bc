/* Stand-in for the host program's AbstractSafAction: only what this project calls. */
package com.renlerex.saf.core;

import javax.swing.AbstractAction;
import java.awt.event.KeyEvent;
import java.util.MissingResourceException;
import java.util.ResourceBundle;

/** An action whose name and tool tip are the texts <key>.NAME and <key>.DESCRIPTION of the bundle. */
public abstract class AbstractSafAction extends AbstractAction {
    private static final long serialVersionUID = 1L;

    protected AbstractSafAction(String key, ResourceBundle bundle, int mnemonic) {
        putValue(NAME, text(bundle, key + ".NAME", key));
        putValue(SHORT_DESCRIPTION, text(bundle, key + ".DESCRIPTION", null));
        if (mnemonic != KeyEvent.VK_UNDEFINED) putValue(MNEMONIC_KEY, mnemonic);
    }

    private static String text(ResourceBundle bundle, String key, String missing) {
        try {
            return bundle.getString(key);
        } catch (MissingResourceException e) {
            return missing;
        }
    }
}
