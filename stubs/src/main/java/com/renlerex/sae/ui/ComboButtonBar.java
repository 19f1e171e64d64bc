/* Stand-in for the host program's ComboButtonBar: only what this project calls. */
package com.renlerex.sae.ui;

import javax.swing.Action;
import javax.swing.JButton;
import javax.swing.JPanel;
import java.awt.FlowLayout;

/** A bar with a button for each of its actions. */
public class ComboButtonBar extends JPanel {
    private static final long serialVersionUID = 1L;
    /** A bar that starts without actions. */
    public static final int EMPTY = 0;

    public ComboButtonBar(int style) {
        super(new FlowLayout(FlowLayout.LEFT, 0, 0));
    }

    public void setActions(Action[] actions) {
        removeAll();
        for (Action action : actions) add(new JButton(action));
        revalidate();
    }
}
