/* Stand-in for the host program's TableParameterSettingPanel: only what this project calls. */
package com.renlerex.sae.greenox;

import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.util.Vector;

/** The table of a table parameter with buttons that add and remove rows. */
public class TableParameterSettingPanel extends ConstraintParameterSettingPanel<TableParameter> {
    private JTable table;
    private JButton addButton;
    private JButton removeButton;

    public TableParameterSettingPanel(TableParameter parameter) {
        super(parameter);
    }

    public JTable getTable() {
        if (table == null) {
            table = new JTable(((TableParameter) parameter).getTableModel());
            table.setPreferredScrollableViewportSize(new Dimension(400, 100));
        }
        return table;
    }

    protected Component createValueComponent() {
        JPanel panel = new JPanel(new BorderLayout());
        panel.add(new JScrollPane(getTable()), BorderLayout.CENTER);
        JPanel buttons = new JPanel(new FlowLayout(FlowLayout.LEFT, 2, 2));
        addButton = new JButton(new ImageIcon(TableParameterSettingPanel.class.getResource("/toolbarButtonGraphics/general/Add16.gif")));
        removeButton = new JButton(new ImageIcon(TableParameterSettingPanel.class.getResource("/toolbarButtonGraphics/general/Remove16.gif")));
        addButton.addActionListener(e -> addRow());
        removeButton.addActionListener(e -> removeSelectedRows());
        buttons.add(addButton);
        buttons.add(removeButton);
        panel.add(buttons, BorderLayout.SOUTH);
        return panel;
    }

    /** Adds an empty row. */
    public void addRow() {
        addRow(new Vector<>());
    }

    public void addRow(Vector newRow) {
        ((TableParameter) parameter).getTableModel().addRow(newRow);
        notifyParameterChange();
    }

    private void removeSelectedRows() {
        int[] rows = getTable().getSelectedRows();
        for (int i = rows.length - 1; i >= 0; i--) ((TableParameter) parameter).getTableModel().removeRow(rows[i]);
        notifyParameterChange();
    }

    /** Enables or disables the table and its buttons too. */
    public void setEnabled(boolean enabled) {
        super.setEnabled(enabled);
        if (table != null) table.setEnabled(enabled);
        if (addButton != null) {
            addButton.setEnabled(enabled);
            removeButton.setEnabled(enabled);
        }
    }

    public void setAddRemoveRowsEnabled(boolean enabled) {
        getValueComponent();
        addButton.setVisible(enabled);
        removeButton.setVisible(enabled);
    }
}
