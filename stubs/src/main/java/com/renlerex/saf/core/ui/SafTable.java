/* Stand-in for the host program's SafTable: only what this project calls. */
package com.renlerex.saf.core.ui;

import javax.swing.JTable;
import javax.swing.table.TableModel;

/** The program's table. */
public class SafTable extends JTable {
    private static final long serialVersionUID = 1L;

    public SafTable(TableModel model) {
        super(model);
    }
}
