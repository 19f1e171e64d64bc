/* Stand-in for the host program's ColumnReference: only what this project calls. */
package com.renlerex.saf.plugins.externaldataplugin;

/** Which column of the external data feeds a column of a table parameter. */
public class ColumnReference {
    private final int sourceColumn;

    public ColumnReference(int sourceColumn) {
        this.sourceColumn = sourceColumn;
    }

    public int getSourceColumn() {
        return sourceColumn;
    }
}
