/*
 * Built once in its constructor: a scrolling table over the model of the rule's first calculated
 * report parameter. Columns 2 and 3 show volumes in the user's volume unit and column 4 shows a
 * percentage. A rule without report parameters leaves the panel empty.
 */
package com.renlerex.constraints.construction;

import com.renlerex.sae.greenox.ConstraintParameter;
import com.renlerex.sae.greenox.ConstraintToolsPanel;
import com.renlerex.sae.greenox.TableParameter;
import com.renlerex.saf.plugins.unitsettingplugin.PercentFormat;
import com.renlerex.saf.plugins.unitsettingplugin.UnitSettingPlugin;

import java.awt.BorderLayout;

import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.table.DefaultTableCellRenderer;

/**
 * The tools panel of the interference rule: the report of the last check, the clash volume of
 * each class and type of component beside their total volume.
 */
public class GeneralInterferenceToolsPanel extends ConstraintToolsPanel
{
    private static final long serialVersionUID = 1L;

    public GeneralInterferenceToolsPanel(GeneralInterferenceConstraint rule)
    {
        super();
        setLayout(new BorderLayout());
        ConstraintParameter[] reports = rule.getCalculatedReportParameters();
        // Without a report there is no table, and the panel stays empty.
        if (reports.length == 0)
            return;
        // The first report parameter is cast to TableParameter, so any other kind of parameter
        // throws ClassCastException here.
        JTable table = new JTable(((TableParameter)reports[0]).getTableModel());
        FormattedReportTableCellRenderer volume =
            new FormattedReportTableCellRenderer(UnitSettingPlugin.getInstance().getVolumeFormat());
        // Columns 2 and 3 share one renderer; the model needs at least five columns, or getColumn
        // throws.
        table.getColumnModel().getColumn(2).setCellRenderer(volume);
        table.getColumnModel().getColumn(3).setCellRenderer(volume);
        table.getColumnModel().getColumn(4).setCellRenderer(new DefaultTableCellRenderer()
        {
            private static final long serialVersionUID = 1L;
            // The percent format is fetched once, when the renderer is made.
            private final PercentFormat format = UnitSettingPlugin.getInstance().getPercentFormat();

            protected void setValue(Object value)
            {
                setHorizontalAlignment(RIGHT);
                // A value that is not a Number, null included, shows as an empty cell.
                setText(value instanceof Number ? format.format(((Number)value).doubleValue()) : "");
            }
        });
        add(new JScrollPane(table), BorderLayout.CENTER);
    }
}
