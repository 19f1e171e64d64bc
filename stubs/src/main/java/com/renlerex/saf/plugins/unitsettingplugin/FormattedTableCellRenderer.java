/* Stand-in for the host program's FormattedTableCellRenderer: only what this project calls. */
package com.renlerex.saf.plugins.unitsettingplugin;

import javax.swing.table.DefaultTableCellRenderer;
import java.text.Format;

/** Shows the numbers of a table in the format, right-aligned. */
public class FormattedTableCellRenderer extends DefaultTableCellRenderer {
    private static final long serialVersionUID = 1L;
    private final Format format;

    public FormattedTableCellRenderer(Format format) {
        this.format = format;
        setHorizontalAlignment(RIGHT);
    }

    protected void setValue(Object value) {
        setText(value instanceof Number ? format.format(value) : value == null ? "" : value.toString());
    }
}
