/* Stand-in for the host program's AbstractSafAction: only what this project calls. */
package com.renlerex.saf.core;

import javax.swing.AbstractAction;
import javax.swing.Icon;
import javax.swing.JPopupMenu;
import java.awt.Component;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.KeyEvent;
import java.util.MissingResourceException;
import java.util.ResourceBundle;

/** An action whose name and tool tip are given, or are the texts <key>.NAME and <key>.DESCRIPTION of the bundle. */
public abstract class AbstractSafAction extends AbstractAction {
    private static final long serialVersionUID = 1L;

    protected AbstractSafAction(String key, ResourceBundle bundle, int mnemonic) {
        putValue(NAME, text(bundle, key + ".NAME", key));
        putValue(SHORT_DESCRIPTION, text(bundle, key + ".DESCRIPTION", null));
        if (mnemonic != KeyEvent.VK_UNDEFINED) putValue(MNEMONIC_KEY, mnemonic);
    }

    /** An action of the given name, icon and tool tip (each may be null). */
    protected AbstractSafAction(String name, Icon icon, String description, int mnemonic) {
        super(name, icon);
        putValue(SHORT_DESCRIPTION, description);
        if (mnemonic != KeyEvent.VK_UNDEFINED) putValue(MNEMONIC_KEY, mnemonic);
    }

    /** The window of the component the event came from, through the menus it was chosen in; null when none. */
    public static Window getWindowComponentFromEvent(ActionEvent event) {
        Object source = event == null ? null : event.getSource();
        Component c = source instanceof Component ? (Component) source : null;
        while (c != null && !(c instanceof Window)) {
            c = c instanceof JPopupMenu ? ((JPopupMenu) c).getInvoker() : c.getParent();
        }
        return (Window) c;
    }

    private static String text(ResourceBundle bundle, String key, String missing) {
        try {
            return bundle.getString(key);
        } catch (MissingResourceException e) {
            return missing;
        }
    }
}
