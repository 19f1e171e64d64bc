/*
 * Builds the settings panel of the manual checking rule around its issue table and replaces the
 * renderer and editor of the table's components column. Each cell stores a collection of filters:
 * the renderer and the editor both turn it into filter text with FilterParameter.toText, and the
 * editor parses the typed text back into filters with FilterParameter.parseFilters. The cell
 * therefore keeps a collection after every edit.
 */
package com.renlerex.constraints.construction.manualcheckingrule;

import com.renlerex.sae.greenox.DefaultConstraintSettingsPanel;
import com.renlerex.sae.greenox.FilterParameter;

import java.awt.Component;
import java.util.Collection;

import javax.swing.DefaultCellEditor;
import javax.swing.JTable;
import javax.swing.JTextField;
import javax.swing.table.DefaultTableCellRenderer;
import javax.swing.table.TableColumn;

/**
 * Settings panel of the manual checking rule: its issue table, whose components column holds the
 * component filter of each row, shown and edited as text in the filter syntax
 * ("SWall;-SDoor", "SWall:NAME=A*").
 */
class ManualCheckingRuleSettingsPanel
    extends DefaultConstraintSettingsPanel
{
    private static final long serialVersionUID = 1L;

    ManualCheckingRuleSettingsPanel(ManualCheckingRule rule)
    {
        super(rule, true);
        addParameter(rule.rpIssueTable, true);
        // Column index 3 is taken to be the components column, so this index must change if the
        // issue table's column order changes.
        TableColumn components = rule.rpIssueTable.getTable().getColumnModel().getColumn(3);
        components.setCellRenderer(new DefaultTableCellRenderer()
        {
            private static final long serialVersionUID = 1L;

            @Override
            protected void setValue(Object value)
            {
                // Any value that is not a Collection, null included, is shown as empty text
                // instead of the raw object.
                super.setValue(value instanceof Collection ? FilterParameter.toText((Collection<?>) value) : "");
            }
        });
        components.setCellEditor(new DefaultCellEditor(new JTextField())
        {
            private static final long serialVersionUID = 1L;

            @Override
            public Component getTableCellEditorComponent(JTable table, Object value, boolean isSelected, int row,
                                                         int column)
            {
                // The editor opens on the same text the renderer shows, so the user edits exactly
                // what was displayed.
                String text = value instanceof Collection ? FilterParameter.toText((Collection<?>) value) : "";
                return super.getTableCellEditorComponent(table, text, isSelected, row, column);
            }

            @Override
            public Object getCellEditorValue()
            {
                // Parsing the typed text turns the cell back into filters; without it the cell
                // would hold a plain String that the renderer would show as empty.
                return FilterParameter.parseFilters(super.getCellEditorValue().toString());
            }
        });
    }
}
