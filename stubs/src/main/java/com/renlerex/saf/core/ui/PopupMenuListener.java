/* Stand-in for the host program's PopupMenuListener: only what this project calls. */
package com.renlerex.saf.core.ui;

import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;

/** Calls showPopup when the mouse event is the platform's popup trigger (e.g. the right button). */
public abstract class PopupMenuListener extends MouseAdapter {

    public void mousePressed(MouseEvent e) {
        if (e.isPopupTrigger()) showPopup(e);
    }

    public void mouseReleased(MouseEvent e) {
        if (e.isPopupTrigger()) showPopup(e);
    }

    public abstract void showPopup(MouseEvent e);
}
