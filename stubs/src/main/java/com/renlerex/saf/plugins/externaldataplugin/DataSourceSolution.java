/* Stand-in for the host program's DataSourceSolution: only what this project calls. */
package com.renlerex.saf.plugins.externaldataplugin;

import com.renlerex.sae.greenox.DefaultTableParameterModel;

import java.util.Map;

/** Rows read from an external data source for a table parameter, with its columns by id. */
public class DataSourceSolution {
    private final DefaultTableParameterModel tableModel;
    private final Map<String, ColumnReference> columns;

    public DataSourceSolution(DefaultTableParameterModel tableModel, Map<String, ColumnReference> columns) {
        this.tableModel = tableModel;
        this.columns = columns;
    }

    public DefaultTableParameterModel getTableModel() {
        return tableModel;
    }

    /** The source column of the table parameter's column of that id, or null. */
    public ColumnReference getColumnReference(String columnId) {
        return columns.get(columnId);
    }
}
