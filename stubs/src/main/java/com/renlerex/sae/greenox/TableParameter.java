/* Stand-in for the host program's TableParameter: only what this project calls. */
package com.renlerex.sae.greenox;

import com.renlerex.sae.util.LocalizedString;
import com.renlerex.saf.plugins.filteringplugin.FilteringPlugin;
import com.renlerex.saf.plugins.filteringplugin.PropertyReference;

import javax.swing.JTable;
import java.util.ArrayList;
import java.util.List;
import java.util.MissingResourceException;
import java.util.Vector;
import java.util.regex.Pattern;

/**
 * A table of rows the user edits (or a report table the rule fills). Its value is the data
 * vector of its model.
 */
public class TableParameter extends ConstraintParameter {
    private static final long serialVersionUID = 1L;
    private DefaultTableParameterModel tableModel;
    private String[] columnIDs;

    public TableParameter(String id, LocalizedString name, LocalizedString description, LocalizedString[] columnNames) {
        this(id, name, description, new DefaultTableParameterModel(columnNames, 0));
    }

    public TableParameter(String id, LocalizedString name, LocalizedString description, LocalizedString[] columnNames, LocalizedString[] tooltips) {
        this(id, name, description, columnNames);
    }

    public TableParameter(String id, LocalizedString name, LocalizedString description, DefaultTableParameterModel model) {
        super(id, name, description, null);
        this.tableModel = model;
    }

    public TableParameter(String id, LocalizedString name, LocalizedString description, LocalizedString[] headers, LocalizedString[] tooltips, DefaultTableParameterModel model) {
        this(id, name, description, model);
        if (headers != null) model.setColumnIdentifiers(headers);
    }

    /** Column headers are read from the rule's bundle as <id>.<column>.COLUMN_NAME, <id>.<column>, else <column>. */
    public TableParameter(Constraint rule, String id, String[] columnIDs) {
        super(rule, id, null);
        this.columnIDs = columnIDs;
        String[] names = new String[columnIDs.length];
        for (int i = 0; i < names.length; i++) names[i] = columnText(rule, id, columnIDs[i]);
        this.tableModel = new DefaultTableParameterModel(names);
    }

    private static String columnText(Constraint rule, String id, String column) {
        for (String key : new String[] {id + "." + column + ".COLUMN_NAME", id + "." + column, column}) {
            try {
                return Constraint.getResourceBundle(rule.getClass()).getString(key);
            } catch (MissingResourceException e) {
                // try the next key
            }
        }
        return column;
    }

    public DefaultTableParameterModel getTableModel() {
        return tableModel;
    }

    public void setTableModel(DefaultTableParameterModel model) {
        this.tableModel = model;
    }

    /** What an external data source must give to fill this table; the stand-in has no such sources, so it keeps none. */
    public void setDataSourceRequirement(Object requirement) {
    }

    /** The data an external source gave for this table; none in the stand-in. */
    public com.renlerex.saf.plugins.externaldataplugin.DataSourceSolution getDataSourceSolution() {
        return null;
    }

    public String[] getColumnIDs() {
        return columnIDs;
    }

    public void setColumnIDs(String[] columnIDs) {
        this.columnIDs = columnIDs;
    }

    public String[] getColumnNames() {
        String[] names = new String[tableModel.getColumnCount()];
        for (int i = 0; i < names.length; i++) names[i] = tableModel.getColumnName(i);
        return names;
    }

    public Object getValueAt(int row, int column) {
        return tableModel.getValueAt(row, column);
    }

    public Object getValue() {
        return tableModel.getDataVector();
    }

    /** Replaces the rows with the given vector of row vectors. */
    public void setValue(Object rows) {
        tableModel.setDataVector((Vector) rows);
    }

    /** The table of the parameter's settings panel. */
    public JTable getTable() {
        return ((TableParameterSettingPanel) getSettingParameterPanel()).getTable();
    }

    /** The first row whose cell in the column, read as a pattern (* and ?), matches the value; -1 if none. */
    public int getMatchingRow(String value, int column) {
        int[] rows = getMatchingRows(value, column);
        return rows.length == 0 ? -1 : rows[0];
    }

    /** The first row whose cells in the columns all match the values; -1 if none. */
    public int getMatchingRow(String[] values, int[] columns) {
        for (int row = 0; row < tableModel.getRowCount(); row++) {
            boolean all = true;
            for (int i = 0; i < columns.length && all; i++) all = matches(tableModel.getValueAt(row, columns[i]), values[i]);
            if (all) return row;
        }
        return -1;
    }

    public int[] getMatchingRows(String value, int column) {
        List<Integer> rows = new ArrayList<>();
        for (int row = 0; row < tableModel.getRowCount(); row++) {
            if (matches(tableModel.getValueAt(row, column), value)) rows.add(row);
        }
        return rows.stream().mapToInt(Integer::intValue).toArray();
    }

    /** A cell matches a value when it is "*", or when the value fits it as a pattern, ignoring case. */
    static boolean matches(Object cell, String value) {
        String pattern = cell == null ? "" : cell.toString();
        if (pattern.equals("*")) return true;
        if (value == null) return false;
        StringBuilder regex = new StringBuilder();
        for (char c : pattern.toCharArray()) {
            regex.append(c == '*' ? ".*" : c == '?' ? "." : Pattern.quote(String.valueOf(c)));
        }
        return Pattern.compile(regex.toString(), Pattern.CASE_INSENSITIVE | Pattern.DOTALL).matcher(value).matches();
    }

    /** The commas between the cells of a row: those outside brackets. */
    private static final String CELLS = ",(?![^\\[]*\\])";

    /**
     * Host: sets the rows from "cell,cell;cell,cell": numbers where the column holds numbers,
     * true/false for booleans, class names for classes, constant names for the host's enumerations
     * (the rule's own keep the name as written),
     * properties as FilteringPlugin.parse reads them; a cell in braces is a component filter in
     * the syntax of FilterParameter, its rows separated by |; a cell in brackets is a list of rows,
     * separated by |, of text cells and a last whole number, given to the column's class when it
     * is made from such a list; an empty cell stays empty (null), or empty text in a column that a
     * choice of the model's values edits. A
     * text or property cell that the settings table edits with a combo box takes the item of that
     * text (or of that constant name), when the box offers one: e.g. an identification in a
     * categorization table.
     */
    public void parseValue(String text) {
        Vector<Vector<Object>> rows = new Vector<>();
        String[] lines = text.isEmpty() ? new String[0] : text.split(";");
        for (String line : lines) {
            Vector<Object> row = new Vector<>();
            String[] cells = line.split(CELLS, -1);
            for (int c = 0; c < tableModel.getColumnCount(); c++) {
                row.add(c < cells.length ? cellValue(tableModel.getColumnClass(c), cells[c].trim()) : null);
            }
            rows.add(row);
        }
        setValue(rows);
        for (int r = 0; r < lines.length; r++) {
            String[] cells = lines[r].split(CELLS, -1);
            for (int c = 0; c < Math.min(cells.length, tableModel.getColumnCount()); c++) {
                Class<?> type = tableModel.getColumnClass(c);
                Object cell = tableModel.getValueAt(r, c);
                if (!(cell instanceof String || cell instanceof PropertyReference) || type == String.class) continue;
                Object item = offeredItem(r, c, cells[c].trim());
                if (item != null) tableModel.setValueAt(item, r, c);
            }
        }
    }

    /** The item of that text that the settings table's combo-box editor of the cell offers, or null. */
    private Object offeredItem(int row, int column, String text) {
        if (!(getSettingParameterPanel() instanceof TableParameterSettingPanel)) return null;
        JTable table = getTable();
        javax.swing.table.TableCellEditor editor = table.getDefaultEditor(tableModel.getColumnClass(column));
        java.awt.Component box = editor == null ? null : editor.getTableCellEditorComponent(table, null, false, row, column);
        if (!(box instanceof javax.swing.JComboBox)) return null;
        javax.swing.JComboBox<?> items = (javax.swing.JComboBox<?>) box;
        for (int i = 0; i < items.getItemCount(); i++) {
            Object item = items.getItemAt(i);
            if (String.valueOf(item).equalsIgnoreCase(text) || item instanceof Enum && ((Enum<?>) item).name().equalsIgnoreCase(text)) return item;
        }
        return null;
    }

    private static Object cellValue(Class<?> type, String text) {
        if (text.isEmpty()) return com.renlerex.sae.ui.AbstractComboBoxPanelModel.class.isAssignableFrom(type) ? "" : null;
        if (text.startsWith("[") && text.endsWith("]")) return listValue(type, text.substring(1, text.length() - 1));
        if (text.startsWith("{") && text.endsWith("}")) return FilterParameter.parseFilters(text.substring(1, text.length() - 1).replace('|', ';'));
        if (Boolean.class == type) return Boolean.valueOf(text);
        if (Integer.class == type) return Integer.valueOf(text);
        if (Number.class.isAssignableFrom(type) || java.text.Format.class.isAssignableFrom(type)) return Double.valueOf(text);
        if (Class.class == type) return com.renlerex.saf.plugins.modelhandling.BuildingIndustryDomains.getClass(text);
        if (type.isEnum() && java.lang.reflect.Modifier.isPublic(type.getModifiers())) return com.renlerex.sae.redox.Property.constant(type, text);
        if (PropertyReference.class.isAssignableFrom(type)) return FilteringPlugin.parse(text);
        return text;
    }

    private static Object listValue(Class<?> type, String text) {
        Vector<Vector<Object>> rows = new Vector<>();
        for (String line : text.isEmpty() ? new String[0] : text.split("\\|")) {
            Vector<Object> row = new Vector<>();
            String[] cells = line.split(",", -1);
            for (int c = 0; c < cells.length; c++) row.add(c < cells.length - 1 ? cells[c].trim() : (Object) Integer.valueOf(cells[c].trim()));
            rows.add(row);
        }
        try {
            return type.getConstructor(Vector.class).newInstance(rows);
        } catch (ReflectiveOperationException e) {
            return rows;
        }
    }

    @SuppressWarnings("unchecked")
    public ConstraintParameterSettingPanel<TableParameter> getSettingParameterPanel() {
        return (ConstraintParameterSettingPanel<TableParameter>) super.getSettingParameterPanel();
    }

    protected ConstraintParameterSettingPanel<?> createSettingParameterPanel() {
        return new TableParameterSettingPanel(this);
    }
}
