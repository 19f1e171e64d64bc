/*
 * Builds the tools panel for a rule that is also a VisualizationInfoInterface, with a floor list
 * above a four-column table, and colours the rule's components in the 3D view from it. The table
 * model fetches the rule's row vectors on every call, so edits to the Visible checkbox go straight
 * into the rule's own rows. A floor selection is saved back into the rule. Both kinds of change
 * end in visualize(), which hands CategoryVisualization to the plugin's visualizer.
 * CategoryVisualization reads each row's category, visibility and colour, and shows or hides the
 * involved entities of that category's issues.
 */
package com.renlerex.constraints.construction;

import com.renlerex.sae.greenox.Constraint;
import com.renlerex.sae.greenox.ConstraintToolsPanel;
import com.renlerex.sae.redox.Category;
import com.renlerex.sae.redox.Issue;
import com.renlerex.sae.renlerex.SEntity;
import com.renlerex.sae.renlerex.construction.SBuildingStorey;
import com.renlerex.sae.renlerex.construction.util.ConstructionUtils;
import com.renlerex.sae.renlerex.construction.util.SBuildingStoreyByElevationComparator;
import com.renlerex.sae.renlerex.ui.SEntityListCellRenderer;
import com.renlerex.sae.util.LocalizedString;
import com.renlerex.saf.plugins.visualizationplugin.VisualizationInterface;
import com.renlerex.saf.plugins.visualizationplugin.VisualizationPlugin;
import com.renlerex.saf.plugins.visualizationplugin.VisualizationTask;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.Vector;

import javax.swing.DefaultListModel;
import javax.swing.JList;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;
import javax.swing.table.AbstractTableModel;
import javax.swing.table.DefaultTableCellRenderer;
import javax.vecmath.Color3f;

/**
 * Tools panel of a rule that implements VisualizationInfoInterface: a table of the rule's
 * categories with their colours and visibility, and a choice of the floors whose components are
 * shown. The components of each shown category are coloured in the 3D view.
 */
public class ConstructionTypeBasedVisualizationToolsPanel extends ConstraintToolsPanel
{
    private static final long serialVersionUID = 1L;

    /**
     * English text, with the Finnish text added in the static block below.
     */
    private static LocalizedString storeyListToolTip = new LocalizedString("en", "Select the floors to show");

    private static LocalizedString visibleColumnName = new LocalizedString("en", "Visible");

    private static LocalizedString colorColumnName = new LocalizedString("en", "Color");

    static
    {
        storeyListToolTip.addValue("fi", "Valitse näytettävät kerrokset");
        visibleColumnName.addValue("fi", "Näkyvissä");
        colorColumnName.addValue("fi", "Väri");
    }

    /**
     * The same object as info. This view of it gives the target model and the categories.
     */
    Constraint constraint;

    VisualizationInfoInterface info;

    JList storeyList = new JList();

    VisualizationTableModel tableModel = new VisualizationTableModel();

    JTable table = new JTable();

    /**
     * Stays false while the floor list is filled, so its selection events are ignored.
     */
    boolean isReady = false;

    private CategoryVisualization categoryVisualization = new CategoryVisualization();

    /**
     * @param cons the rule, which implements VisualizationInfoInterface
     */
    public ConstructionTypeBasedVisualizationToolsPanel(Constraint cons)
    {
        constraint = cons;
        // The cast is outside the try, so a rule that lacks the interface fails the constructor
        // with ClassCastException.
        info = (VisualizationInfoInterface) cons;
        try
        {
            // An exception here is only printed, and the panel stays as far as it was built.
            jbInit();
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
    }

    private void jbInit() throws Exception
    {
        setLayout(new BorderLayout());
        storeyList.setToolTipText(storeyListToolTip.getValue());
        storeyList.setCellRenderer(new SEntityListCellRenderer());
        storeyList.setVisibleRowCount(4);
        table.setModel(tableModel);
        storeyList.addListSelectionListener(new ListSelectionListener()
        {
            public void valueChanged(ListSelectionEvent e)
            {
                storeyList_valueChanged(e);
            }
        });
        // Used for column 3, whose class is Color. The cell shows no text, only the row's colour
        // as its background.
        table.setDefaultRenderer(Color.class, new DefaultTableCellRenderer()
        {
            private static final long serialVersionUID = 1L;

            public Component getTableCellRendererComponent(JTable t, Object value, boolean isSelected,
                    boolean hasFocus, int row, int column)
            {
                Component c = super.getTableCellRendererComponent(t, "", isSelected, hasFocus, row, column);
                c.setBackground((Color) value);
                return c;
            }
        });
        add(new JScrollPane(storeyList), BorderLayout.NORTH);
        add(new JScrollPane(table), BorderLayout.CENTER);
        // Runs after the listener is registered, so the isReady guard must hold off the events the
        // fill raises.
        addStoreys();
    }

    /**
     * Lists the floors of the target model by elevation, the ones the rule shows selected.
     */
    private void addStoreys()
    {
        // addSelectionInterval fires valueChanged. Without this flag each partial selection would
        // be saved to the rule and drawn.
        isReady = false;
        SBuildingStorey[] storeys = (SBuildingStorey[]) constraint.getTargetModel().findAll(SBuildingStorey.class);
        Arrays.sort(storeys, new SBuildingStoreyByElevationComparator());
        DefaultListModel model = new DefaultListModel();
        Vector selected = info.getSelectedStories();
        // The model is set before it is filled, so each selection index refers to a row already
        // added.
        storeyList.setModel(model);
        for (int i = 0; i < storeys.length; i++)
        {
            model.addElement(storeys[i]);
            // Vector.contains compares by equals, so a saved floor is matched to the freshly found
            // one only if equals holds between them.
            if (selected.contains(storeys[i]))
            {
                storeyList.addSelectionInterval(i, i);
            }
        }
        isReady = true;
    }

    void storeyList_valueChanged(ListSelectionEvent e)
    {
        // While the user drags a selection only the final event passes, so the rule is saved and
        // the view redrawn once.
        if (!isReady || e.getValueIsAdjusting())
        {
            return;
        }
        // Replaces the rule's floors with a new Vector of the current selection, in list order,
        // which is by elevation.
        info.saveSelectedStories(new Vector(storeyList.getSelectedValuesList()));
        visualize();
    }

    /**
     * Shows the rows of the visualization info, which the rule has just updated, and colours the
     * view by them.
     */
    public void updateTableUI()
    {
        // A structure change also rereads the column names and classes, not just the rows, since
        // the rule may have replaced its vector.
        tableModel.fireTableStructureChanged();
        visualize();
    }

    void visualize()
    {
        VisualizationPlugin.getInstance().getVisualizer().visualize(categoryVisualization);
    }

    /**
     * Returns the category of the rule with this name, or null.
     */
    private Category getCategory(String name)
    {
        // A linear search by name. On duplicate names the first category wins, and a name with no
        // match gives null.
        for (Iterator i = constraint.getCategories().iterator(); i.hasNext();)
        {
            Category category = (Category) i.next();
            if (category.getName().equals(name))
            {
                return category;
            }
        }
        return null;
    }

    /**
     * The rows of the visualization info as a table; the visibility can be changed.
     */
    class VisualizationTableModel extends AbstractTableModel
    {
        private static final long serialVersionUID = 1L;

        /**
         * Read afresh on every call, so the model always follows the vector the rule currently
         * holds; null counts as an empty table.
         */
        private Vector rows()
        {
            Vector rows = info.getVisualizationInfo();
            return rows == null ? new Vector() : rows;
        }

        public int getRowCount()
        {
            return rows().size();
        }

        public int getColumnCount()
        {
            return 4;
        }

        public String getColumnName(int column)
        {
            // Built on each call. A column outside 0..3 throws ArrayIndexOutOfBoundsException.
            String[] names = { info.getTypeColumnName(), info.getFirstColumnName(), visibleColumnName.getValue(),
                    colorColumnName.getValue() };
            return names[column];
        }

        public Class getColumnClass(int column)
        {
            Class[] classes = { String.class, String.class, Boolean.class, Color.class };
            return classes[column];
        }

        public boolean isCellEditable(int row, int column)
        {
            // Only the Visible column can be edited, and its Boolean class gives JTable's checkbox
            // editor.
            return column == 2;
        }

        public Object getValueAt(int row, int column)
        {
            // The row vector's positions are the columns: 0 type, 1 category name, 2 visible, 3
            // colour.
            return ((Vector) rows().get(row)).get(column);
        }

        public void setValueAt(Object value, int row, int column)
        {
            ((Vector) rows().get(row)).set(column, value);
            // Notifies the table, then redraws, so the view follows the checkbox at once.
            fireTableRowsUpdated(row, row);
            visualize();
        }
    }

    /**
     * Shows the components of each visible category of the selected floors in its color and hides
     * the others.
     */
    private class CategoryVisualization extends VisualizationTask
    {
        public void visualize(VisualizationInterface v)
        {
            // Clears earlier highlighting before this pass draws again.
            v.resetHighlighted();
            Vector storeys = info.getSelectedStories();
            for (int r = 0; r < tableModel.getRowCount(); r++)
            {
                // Column 1 holds the category name. Rows whose name matches no category of the
                // rule are skipped.
                Category category = getCategory((String) tableModel.getValueAt(r, 1));
                if (category == null)
                {
                    continue;
                }
                boolean visible = ((Boolean) tableModel.getValueAt(r, 2)).booleanValue();
                Color color = (Color) tableModel.getValueAt(r, 3);
                ArrayList shown = new ArrayList();
                ArrayList hidden = new ArrayList();
                for (Iterator i = category.getIssues().iterator(); i.hasNext();)
                {
                    for (Iterator j = ((Issue) i.next()).getInvolvedEntities().iterator(); j.hasNext();)
                    {
                        SEntity entity = (SEntity) j.next();
                        // An entity is shown only if its row is visible and its storey is among
                        // the selected ones; otherwise it is hidden. An entity found in several
                        // issues or rows is handled each time, and the calls for a later row come
                        // after those of an earlier row.
                        if (visible && storeys.contains(ConstructionUtils.getStoreyObject(entity)))
                        {
                            shown.add(entity);
                        }
                        else
                        {
                            hidden.add(entity);
                        }
                    }
                }
                // Empty lists are skipped, so no call is made with nothing to show or hide.
                if (!hidden.isEmpty())
                {
                    v.setVisible(hidden, false);
                }
                if (!shown.isEmpty())
                {
                    v.setVisible(shown, true);
                    // Transparency is (255 - alpha) / 255. Alpha 255 gives 0.0 (opaque), alpha 153
                    // gives 0.4, and alpha 0 gives 1.0.
                    v.setColors(shown, new Color3f(color), (255 - color.getAlpha()) / 255.0f);
                }
            }
        }
    }
}
