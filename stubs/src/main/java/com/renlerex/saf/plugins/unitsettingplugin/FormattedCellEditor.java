/* Stand-in for the host program's FormattedCellEditor: only what this project calls. */
package com.renlerex.saf.plugins.unitsettingplugin;

import javax.swing.DefaultCellEditor;
import javax.swing.JFormattedTextField;
import javax.swing.JTable;
import java.awt.Component;
import java.text.Format;
import java.text.ParseException;

/** Edits a number of a table cell as text in the format; its value is the number read back. */
public class FormattedCellEditor extends DefaultCellEditor {
    private static final long serialVersionUID = 1L;
    private final JFormattedTextField field;

    public FormattedCellEditor(Format format) {
        super(new JFormattedTextField(format));
        field = (JFormattedTextField) getComponent();
    }

    public Component getTableCellEditorComponent(JTable table, Object value, boolean isSelected, int row, int column) {
        field.setValue(value);
        return field;
    }

    public Object getCellEditorValue() {
        try {
            field.commitEdit();
        } catch (ParseException e) {
            // the text does not read as a number: the value stays
        }
        return field.getValue();
    }
}
