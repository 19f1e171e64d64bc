/* Stand-in for the host program's SEntityListCellRenderer: only what this project calls. */
package com.renlerex.sae.renlerex.ui;

import com.renlerex.sae.renlerex.SEntity;

import javax.swing.DefaultListCellRenderer;
import javax.swing.JList;
import java.awt.Component;

/** Shows an entity in a list or combo box by its display name. */
public class SEntityListCellRenderer extends DefaultListCellRenderer {
    private static final long serialVersionUID = 1L;

    public Component getListCellRendererComponent(JList list, Object value, int index, boolean selected, boolean focus) {
        Object text = value instanceof SEntity ? ((SEntity) value).getDisplayName() : value;
        return super.getListCellRendererComponent(list, text, index, selected, focus);
    }
}
