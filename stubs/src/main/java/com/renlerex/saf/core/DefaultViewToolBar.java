/* Stand-in for the host program's DefaultViewToolBar: only what this project calls. */
package com.renlerex.saf.core;

import javax.swing.JToolBar;

/** A tool bar of a view, fixed in place. */
public class DefaultViewToolBar extends JToolBar {
    private static final long serialVersionUID = 1L;

    public DefaultViewToolBar(String name) {
        super(name);
        setFloatable(false);
    }
}
