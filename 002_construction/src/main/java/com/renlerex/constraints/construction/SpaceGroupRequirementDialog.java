/*
 * Dialog for editing one SpaceGroupRequirement as a table of space type, name, number and count
 * rows. setRequirement records which row of the constraint's table is being edited and loads that
 * requirement's rows into a new table model. On OK, the edited rows are wrapped in a new
 * SpaceGroupRequirement and written into column 3 of that table row. Non-blank type, name and
 * number values are also registered with the constraint as possible values. The add and remove
 * toolbar buttons change the dialog's own model only.
 */
package com.renlerex.constraints.construction;

import com.renlerex.sae.greenox.Constraint;
import com.renlerex.sae.greenox.DefaultTableParameterModel;
import com.renlerex.sae.greenox.TableParameterSettingPanel;
import com.renlerex.sae.ui.OkCancelDialog;
import com.renlerex.sae.ui.ToolBarButton;
import com.renlerex.saf.core.DefaultViewToolBar;
import com.renlerex.saf.core.ui.SafTable;

import java.awt.BorderLayout;
import java.awt.Frame;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.Enumeration;
import java.util.Vector;

import javax.swing.ImageIcon;
import javax.swing.JComponent;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.SwingConstants;
import javax.swing.table.DefaultTableModel;

public class SpaceGroupRequirementDialog extends OkCancelDialog {

    private static final long serialVersionUID = 1L;

    private static final int SPACETYPECOLUMN = 0;

    private static final int SPACENAMECOLUMN = 1;

    private static final int SPACENUMBERCOLUMN = 2;

    private static final int SPACECOUNTCOLUMN = 3;

    private final JScrollPane scrollPane = new JScrollPane();

    private final JTable spaceTypeTable = new SafTable(new DefaultTableModel());

    private SpaceGroupContainmentConstraint constraint;

    private SpaceGroupRequirement activeRequirement;

    /**
     * Stays -1 until setRequirement is called; okPressed writes back to this row.
     */
    int rowNumber = -1;

    /**
     * Headings are filled in getCustomComponent and used by setReqValues each time it builds a
     * model.
     */
    private final String[] columns = new String[4];

    public SpaceGroupRequirementDialog(Frame frame, SpaceGroupContainmentConstraint cons,
                                       boolean modal) {
        super(frame, Constraint.getString(SpaceGroupContainmentConstraint.class, "tittle"));
        constraint = cons;
        initialize();
        setSize(400, 300);
    }

    @Override
    protected JComponent getCustomComponent() {
        columns[0] =
            Constraint.getString(SpaceGroupContainmentConstraint.class, "spaceTypeColumn");
        columns[1] =
            Constraint.getString(SpaceGroupContainmentConstraint.class, "spaceNameColumn");
        columns[2] =
            Constraint.getString(SpaceGroupContainmentConstraint.class, "spaceNumberColumn");
        columns[3] = Constraint.getString(SpaceGroupContainmentConstraint.class, "countColumn");

        ToolBarButton addButton =
            new ToolBarButton(
                new ImageIcon(
                    TableParameterSettingPanel.class
                        .getResource("/toolbarButtonGraphics/table/RowInsertAfter16.gif")));
        ToolBarButton removeButton =
            new ToolBarButton(
                new ImageIcon(
                    TableParameterSettingPanel.class
                        .getResource("/toolbarButtonGraphics/table/RowDelete16.gif")));

        addButton.setToolTipText(
            Constraint.getString(SpaceGroupContainmentConstraint.class, "addTooltTip"));
        addButton.addActionListener(new ActionListener() {

            public void actionPerformed(ActionEvent e) {
                addButton_actionPerformed(e);
            }
        });
        removeButton.setToolTipText(
            Constraint.getString(SpaceGroupContainmentConstraint.class, "removeToolTip"));
        removeButton.addActionListener(new ActionListener() {

            public void actionPerformed(ActionEvent e) {
                removeButton_actionPerformed(e);
            }
        });

        DefaultViewToolBar toolbar = new DefaultViewToolBar("Buttons");
        toolbar.setOrientation(SwingConstants.VERTICAL);
        toolbar.add(addButton);
        toolbar.add(removeButton);
        scrollPane.getViewport().add(spaceTypeTable,
            null);
        // The empty marker classes act as editor keys, so each of the three String columns gets
        // its own list editor.
        spaceTypeTable.setDefaultEditor(TypeString.class,
            ConstraintUtils.getSpaceTypeCellEditor());
        spaceTypeTable.setDefaultEditor(NameString.class,
            ConstraintUtils.getSpaceNameCellEditor());
        spaceTypeTable.setDefaultEditor(NumberString.class,
            ConstraintUtils.getSpaceNumberCellEditor());
        JPanel panel = new JPanel(new BorderLayout());
        panel.add(scrollPane,
            BorderLayout.CENTER);
        panel.add(toolbar,
            BorderLayout.EAST);
        return panel;
    }

    /**
     * Marker classes with no members; setReqValues assigns them as column classes so that the
     * default editors registered above apply per column.
     */
    private static class TypeString {

    }

    private static class NameString {

    }

    private static class NumberString {

    }

    public void setRequirement(SpaceGroupRequirement requirement, int row) {
        activeRequirement = requirement;
        rowNumber = row;
        setReqValues();
    }

    /**
     * Each inner Vector of the requirement holds type, name, number and count at indices 0 to 3
     * and is copied into a new model in the same row order.
     */
    private void setReqValues() {
        Vector table = activeRequirement.getRequirements();
        Enumeration enu = table.elements();
        DefaultTableParameterModel mod = new DefaultTableParameterModel(columns);
        mod.setRowCount(table.size());
        int i = 0;
        while (enu.hasMoreElements()) {
            Vector row = (Vector) enu.nextElement();
            String st = (String) row.get(0);
            String snam = (String) row.get(1);
            String snum = (String) row.get(2);
            Integer count = (Integer) row.get(3);
            mod.setValueAt(st, i, 0);
            mod.setValueAt(snam, i, 1);
            mod.setValueAt(snum, i, 2);
            mod.setValueAt(count, i, 3);
            i++;
        }
        // The placeholder row uses blank strings and a count of 1, the same values the add button
        // uses.
        if (mod.getRowCount() == 0) {
            // this if is to prevent the situation where these is nothing in this table, so that
            // the table
            //might not be editable
            mod = new DefaultTableParameterModel(columns);
            mod.setRowCount(1);
            mod.setValueAt("",
                0, 0);
            mod.setValueAt("",
                0, 1);
            mod.setValueAt("",
                0, 2);
            mod.setValueAt(new Integer(1),
                0, 3);
        }
        // Column classes are set after either model is built, so both the loaded model and the
        // placeholder model get the marker editors.
        mod.setColumnClass(0, TypeString.class);
        mod.setColumnClass(1, NameString.class);
        mod.setColumnClass(2, NumberString.class);
        mod.setColumnClass(3, Integer.class);

        spaceTypeTable.setModel(mod);
    }

    @Override
    protected void okPressed() {
        // Stops an active edit first so the value typed in that cell reaches the model before it
        // is read.
        if (spaceTypeTable.isEditing()) {
            spaceTypeTable.getCellEditor().stopCellEditing();
        }
        Vector reqs = new Vector();
        DefaultTableParameterModel mod =
            (DefaultTableParameterModel) spaceTypeTable.getModel();
        for (int i = 0; i < mod.getRowCount(); i++) {
            // Rows from the placeholder and from the add button hold "" rather than null, so trim
            // below has a value to act on.
            String spaceType = (String) mod.getValueAt(i, 0);
            String spaceName = (String) mod.getValueAt(i, 1);
            String spaceNumber = (String) mod.getValueAt(i, 2);
            Integer count = (Integer) mod.getValueAt(i, 3);
            Vector newRow = new Vector();
            newRow.add(0, spaceType);
            newRow.add(1, spaceName);
            newRow.add(2, spaceNumber);
            newRow.add(3, count);
            reqs.add(newRow);
            //add data to posible
            if (!spaceType.trim().equals("")) {
                constraint.addPossibleSpaceType(spaceType);
            }
            if (!spaceName.trim().equals("")) {
                constraint.addPossibleSpaceName(spaceName);
            }
            if (!spaceNumber.trim().equals("")) {
                constraint.addPossibleSpaceNumber(spaceNumber);
            }
        }
        // A new requirement object replaces the old one, and the object passed to setRequirement
        // is left as it was.
        SpaceGroupRequirement newreq = new SpaceGroupRequirement(reqs);
        DefaultTableParameterModel tm =
            constraint.getTableParameter().getTableModel();
        // Column 3 of the constraint's table holds the requirement object for the row given to
        // setRequirement.
        tm.setValueAt(newreq, rowNumber, 3);
        // Tells the settings panel that the parameter changed, so the new cell value is taken up.
        constraint.getTableParameter().getSettingParameterPanel().notifyParameterChange();
        super.okPressed();
    }

    /**
     * Appends a row with blank patterns and a count of 1.
     */
    private void addButton_actionPerformed(ActionEvent e) {
        Vector addedRow = new Vector();
        addedRow.add(0,
            "");
        addedRow.add(1,
            "");
        addedRow.add(2,
            "");
        addedRow.add(3,
            new Integer(1));
        ((DefaultTableParameterModel) spaceTypeTable.getModel())
            .addRow(addedRow);
    }

    /**
     * Removes only the selected row; with no selection or an empty table, nothing is removed.
     */
    private void removeButton_actionPerformed(ActionEvent e) {
        DefaultTableParameterModel model =
            (DefaultTableParameterModel) spaceTypeTable.getModel();
        int rows = model.getRowCount();
        if (rows > 0) {
            int selectedRow = spaceTypeTable.getSelectedRow();
            if (selectedRow > -1) {
                model.removeRow(selectedRow);
            }
        }
        spaceTypeTable.setModel(model);
    }
}
