/* Stand-in for the host program's ComboBoxPanelCellEditor: only what this project calls. */
package com.renlerex.sae.ui;

import com.renlerex.saf.plugins.modelhandling.ui.ComboBoxClassDialogPanel;

import javax.swing.AbstractCellEditor;
import javax.swing.ComboBoxModel;
import javax.swing.DefaultComboBoxModel;
import javax.swing.JComboBox;
import javax.swing.JTable;
import javax.swing.ListModel;
import javax.swing.table.TableCellEditor;
import java.awt.Component;
import java.awt.event.ActionListener;

/** A table cell editor that offers a combo box of choices (editable when asked). */
public class ComboBoxPanelCellEditor extends AbstractCellEditor implements TableCellEditor {
    private static final long serialVersionUID = 1L;
    private final JComboBox<Object> box;
    private final ListModel model;

    public ComboBoxPanelCellEditor(AbstractComboBoxPanelModel listModel, AbstractComboBoxPanelModel comboModel, boolean editable) {
        this(listModel, (ActionListener) null, editable);
    }

    public ComboBoxPanelCellEditor(ComboBoxClassDialogPanel panel) {
        this(panel.getModel(), (ActionListener) null, false);
    }

    public ComboBoxPanelCellEditor(ListModel listModel, ActionListener listener, boolean editable) {
        this.model = listModel;
        box = new JComboBox<>(listModel instanceof ComboBoxModel ? (ComboBoxModel) listModel : copy(listModel));
        box.setEditable(editable);
        if (listener != null) box.addActionListener(listener);
        box.addActionListener(e -> stopCellEditing());
    }

    private static ComboBoxModel<Object> copy(ListModel m) {
        DefaultComboBoxModel<Object> c = new DefaultComboBoxModel<>();
        for (int i = 0; i < m.getSize(); i++) c.addElement(m.getElementAt(i));
        return c;
    }

    public Component getTableCellEditorComponent(JTable table, Object value, boolean isSelected, int row, int column) {
        if (model instanceof AbstractComboBoxPanelModel) ((AbstractComboBoxPanelModel) model).update();
        box.setSelectedItem(value);
        return box;
    }

    public Object getCellEditorValue() {
        return box.isEditable() && box.getEditor().getItem() != null ? box.getEditor().getItem() : box.getSelectedItem();
    }
}
