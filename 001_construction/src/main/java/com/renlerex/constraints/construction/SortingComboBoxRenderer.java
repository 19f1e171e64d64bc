package com.renlerex.constraints.construction;

import java.awt.Component;

import javax.swing.JList;
import javax.swing.plaf.basic.BasicComboBoxRenderer;

/**
 * Renders the choices of the property by which a rule sorts components into categories, each by
 * its text; subclasses give the text of their own choices.
 */
class SortingComboBoxRenderer extends BasicComboBoxRenderer
{
    private static final long serialVersionUID = 1L;

    /**
     * The text shown for a choice.
     */
    protected String getText(Object value)
    {
        return String.valueOf(value);
    }

    public Component getListCellRendererComponent(JList list, Object value, int index,
            boolean isSelected, boolean cellHasFocus)
    {
        return super.getListCellRendererComponent(list, value == null ? null : getText(value), index, isSelected,
                cellHasFocus);
    }
}
