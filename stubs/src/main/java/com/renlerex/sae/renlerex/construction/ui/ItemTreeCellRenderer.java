/* Stand-in for the host program's ItemTreeCellRenderer: only what this project calls. */
package com.renlerex.sae.renlerex.construction.ui;

import javax.swing.Icon;
import javax.swing.ImageIcon;
import javax.swing.tree.DefaultTreeCellRenderer;
import java.awt.image.BufferedImage;

/** Renders model items in a tree. */
public class ItemTreeCellRenderer extends DefaultTreeCellRenderer {
    private static final long serialVersionUID = 1L;

    /** Stand-in: a blank icon for every class. */
    public Icon getLeafIcon(Class<?> type) {
        return new ImageIcon(new BufferedImage(16, 16, BufferedImage.TYPE_INT_ARGB));
    }
}
