/* Stand-in for the host program's DefaultTableParameterModel: only what this project calls. */
package com.renlerex.sae.greenox;

import com.renlerex.sae.util.LocalizedString;

import javax.swing.table.DefaultTableModel;
import java.util.HashMap;
import java.util.Map;
import java.util.Vector;

/** The rows of a table parameter, with a class per column. */
public class DefaultTableParameterModel extends DefaultTableModel {
    private static final long serialVersionUID = 1L;
    private final Map<Integer, Class<?>> columnClasses = new HashMap<>();

    public DefaultTableParameterModel(LocalizedString[] headers, int rowCount) {
        super(headers, rowCount);
    }

    public DefaultTableParameterModel(String[] columnNames) {
        super(columnNames, 0);
    }

    public DefaultTableParameterModel(Vector data, Vector columnNames) {
        super(data, columnNames);
    }

    /** The rows, each a vector of cells (as the host's older Swing gave them: a plain vector). */
    @SuppressWarnings("rawtypes")
    public Vector getDataVector() {
        return super.getDataVector();
    }

    /** Replaces the rows, keeping the columns. */
    public void setDataVector(Vector rows) {
        setDataVector(rows, columnIdentifiers);
    }

    public void setColumnClass(int column, Class<?> type) {
        columnClasses.put(column, type);
    }

    public Class<?> getColumnClass(int column) {
        Class<?> c = columnClasses.get(column);
        return c != null ? c : Object.class;
    }

}
