/* Stand-in for the host program's PropertyComboBoxPanelCellEditor: only what this project calls. */
package com.renlerex.saf.plugins.filteringplugin.ui;

import com.renlerex.sae.redox.Entity;
import com.renlerex.saf.plugins.filteringplugin.FilteringPlugin;

import javax.swing.AbstractCellEditor;
import javax.swing.JComboBox;
import javax.swing.JTable;
import javax.swing.table.TableCellEditor;
import java.awt.Component;

/** Edits a table cell by choosing among the properties of the entity class the subclass names for it. */
public abstract class PropertyComboBoxPanelCellEditor extends AbstractCellEditor implements TableCellEditor {
    private static final long serialVersionUID = 1L;
    private JComboBox<Object> box;

    /** The class whose properties the cell offers. */
    protected abstract Class<? extends Entity> getEntityClass(JTable table, int row, int column);

    public Component getTableCellEditorComponent(JTable table, Object value, boolean isSelected, int row, int column) {
        box = new JComboBox<>(FilteringPlugin.getInstance().getPropertiesForClass(getEntityClass(table, row, column)));
        box.setSelectedItem(value);
        box.addActionListener(e -> stopCellEditing());
        return box;
    }

    public Object getCellEditorValue() {
        return box == null ? null : box.getSelectedItem();
    }
}
