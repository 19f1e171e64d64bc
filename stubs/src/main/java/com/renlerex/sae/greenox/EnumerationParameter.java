/* Stand-in for the host program's EnumerationParameter: only what this project calls. */
package com.renlerex.sae.greenox;

import com.renlerex.sae.util.LocalizedString;

import javax.swing.DefaultComboBoxModel;
import javax.swing.JComboBox;
import javax.swing.ListCellRenderer;
import javax.swing.table.DefaultTableModel;
import java.util.Arrays;
import java.util.Vector;

/**
 * A choice among items. Its value is the vector of items (kept by reference); the combo-box
 * model holds the selected item, and a multi-select parameter its selected items.
 */
public class EnumerationParameter extends ConstraintParameter {
    private static final long serialVersionUID = 1L;
    private DefaultComboBoxModel enumValue;
    private Vector<Object> selectedItems = new Vector<>();
    private boolean multiSelect;
    private transient ListCellRenderer renderer;
    /** The combo box of the parameter's panel, once made: it shows the items set after it. */
    transient JComboBox<Object> box;

    public EnumerationParameter(String id, LocalizedString name, LocalizedString description, Vector values) {
        super(id, name, description, values);
        enumValue = new DefaultComboBoxModel(values);
    }

    public EnumerationParameter(Constraint rule, String id, Object[] values) {
        this(rule, id, values, false);
    }

    public EnumerationParameter(Constraint rule, String id, Object[] values, boolean multiSelect) {
        super(rule, id, new Vector<>(Arrays.asList(values)));
        enumValue = new DefaultComboBoxModel((Vector) value);
        this.multiSelect = multiSelect;
        // A new parameter has its first item selected.
        if (enumValue.getSelectedItem() != null) selectedItems.add(enumValue.getSelectedItem());
    }

    public DefaultComboBoxModel getEnumValue() {
        return enumValue;
    }

    /** Replaces the items, keeping the selection when it is still among them; the panel's box shows them. */
    public void setValue(Object items) {
        Object selected = enumValue == null ? null : enumValue.getSelectedItem();
        super.setValue(items);
        enumValue = new DefaultComboBoxModel((Vector) items);
        if (selected != null && ((Vector) items).contains(selected)) enumValue.setSelectedItem(selected);
        if (box != null) box.setModel(enumValue);
    }

    /** The items as a one-column table; changes to it change the items. */
    public DefaultTableModel getEnumValues() {
        return new DefaultTableModel(0, 1) {
            private static final long serialVersionUID = 1L;

            public int getRowCount() {
                return ((Vector) getValue()).size();
            }

            public Object getValueAt(int row, int column) {
                return ((Vector) getValue()).get(row);
            }

            public void insertRow(int row, Vector rowData) {
                ((Vector) getValue()).add(row, rowData.get(0));
            }

            public void addRow(Vector rowData) {
                ((Vector) getValue()).add(rowData.get(0));
            }

            public void removeRow(int row) {
                ((Vector) getValue()).remove(row);
            }
        };
    }

    public void setSelectedItem(Object item) {
        enumValue.setSelectedItem(item);
    }

    public Vector<Object> getSelectedItems() {
        return multiSelect ? new Vector<>(selectedItems) : new Vector<>(Arrays.asList(enumValue.getSelectedItem()));
    }

    public void setSelectedItems(Vector<Object> items) {
        selectedItems = new Vector<>(items);
        if (!items.isEmpty()) enumValue.setSelectedItem(items.get(0));
    }

    public boolean isMultiSelectEnabled() {
        return multiSelect;
    }

    public void setMultiselectEnabled(boolean multiSelect) {
        this.multiSelect = multiSelect;
    }

    public ListCellRenderer getRenderer() {
        return renderer;
    }

    public void setRenderer(ListCellRenderer renderer) {
        this.renderer = renderer;
    }

    /** Host: selects the items named (by their text, constant name or class simple name), comma-separated when multi-select. */
    public void parseValue(String text) {
        Vector<Object> chosen = new Vector<>();
        for (String part : multiSelect ? text.split(",") : new String[] {text}) {
            Object item = null;
            for (Object o : (Vector<?>) getValue()) {
                String name = o instanceof Class ? ((Class<?>) o).getSimpleName() : o instanceof Enum ? ((Enum<?>) o).name() : null;
                if (String.valueOf(o).equalsIgnoreCase(part.trim()) || part.trim().equalsIgnoreCase(name)) item = o;
            }
            if (item == null) throw new IllegalArgumentException(getNameID() + ": no item " + part + " among " + getValue());
            chosen.add(item);
        }
        setSelectedItems(chosen);
    }

    public String getValueAsString() {
        return multiSelect ? String.valueOf(selectedItems) : String.valueOf(enumValue.getSelectedItem());
    }

    protected ConstraintParameterSettingPanel<?> createSettingParameterPanel() {
        return new EnumerationParameterSettingPanel(this);
    }
}
