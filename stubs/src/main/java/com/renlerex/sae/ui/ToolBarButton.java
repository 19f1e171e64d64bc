/* Stand-in for the host program's ToolBarButton: only what this project calls. */
package com.renlerex.sae.ui;

import javax.swing.Icon;
import javax.swing.JButton;

/** A button of a tool bar that shows only its icon. */
public class ToolBarButton extends JButton {
    private static final long serialVersionUID = 1L;

    public ToolBarButton(Icon icon) {
        super(icon);
        setFocusable(false);
    }
}
