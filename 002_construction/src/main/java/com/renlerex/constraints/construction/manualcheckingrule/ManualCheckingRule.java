/*
 * Lets the user report issues by hand: each row of a four-column table holds a category name, an
 * issue name, a description and a vector of component filters, and preCheck turns every row into
 * one problem while check does nothing. getFilter turns a row's filter vector into a TotalFilter,
 * and getEntityFilter, isEvaluationPossible and preCheck all read rows through it. initialize must
 * run before those methods, because it assigns rpIssueTable, which they all dereference. Rows with
 * missing text or no filter still produce a problem, which lists the missing columns and is
 * attached to the model entities.
 */
package com.renlerex.constraints.construction.manualcheckingrule;

import com.renlerex.sae.greenox.ConstraintSettingsPanel;
import com.renlerex.sae.greenox.DefaultTableParameterModel;
import com.renlerex.sae.greenox.Problem;
import com.renlerex.sae.greenox.ProblemCategory;
import com.renlerex.sae.greenox.TableParameter;
import com.renlerex.sae.greenox.TableParameterSettingPanel;
import com.renlerex.sae.redox.Entity;
import com.renlerex.sae.redox.EntityFilterInterface;
import com.renlerex.sae.redox.IssueSeverity;
import com.renlerex.sae.redox.Model;
import com.renlerex.sae.redox.OrFilter;
import com.renlerex.sae.renlerex.SEntity;
import com.renlerex.sae.renlerex.construction.SModel;
import com.renlerex.saf.plugins.checkingplugin.rule.RuleLogic;
import com.renlerex.saf.plugins.filteringplugin.ClassAndPropertyFilter;
import com.renlerex.saf.plugins.filteringplugin.TotalFilter;
import com.renlerex.saf.plugins.modelhandling.ProductModelHandlingPlugin;

import java.util.Enumeration;
import java.util.HashSet;
import java.util.ResourceBundle;
import java.util.Vector;

import javax.swing.JTable;

/**
 * Manual checking rule can used for manually reporting from selected components.
 */
public class ManualCheckingRule
    extends RuleLogic
{
    /**
     * Reference to the issue table control parameter.
     */
    transient TableParameter rpIssueTable = null;
    /**
     * Built on first request by getSettingsPanel; transient keeps it out of Java serialization.
     */
    private transient ManualCheckingRuleSettingsPanel panel;

    /**
     * Defines the identifiers for the control parameters.
     */
    private static enum Parameters
    {
        /**
         * Table parameter for identifying the selected components.
         */
        rpIssueTable
    }

    /**
     * Defines constraint parameters.
     */
    @Override
    public void initialize()
    {
        // The parameter is created only when absent, so an existing table parameter and its rows
        // are kept.
        if (getControlParameter(Parameters.rpIssueTable.name()) == null) {
            createTableParameter(
                Parameters.rpIssueTable.name(),
                new String[] { "categoryName", "issueName", "issueDescription", "components" });
        }
        // Cached in the field so the anonymous panel below and the check methods can reach the
        // table.
        rpIssueTable = (TableParameter) getControlParameter(Parameters.rpIssueTable.name());

        TableParameter issueTableParameter = (TableParameter) getControlParameter(Parameters.rpIssueTable.name());
        // Replaces the panel's row-adding behaviour so that new rows start with copied text and no
        // components.
        issueTableParameter.setSettingParameterPanel(new TableParameterSettingPanel(issueTableParameter)
        {
            @Override
            public void addRow()
            {
                JTable table = rpIssueTable.getTable();
                Vector<Object> newRow = new Vector<>(table.getColumnCount());
                // With a row selected, its first three cells are copied, so a selected row
                // ("Doors", "Missing tag", "Tag absent") yields a new row with the same texts;
                // with no selection (-1) the three cells are empty strings.
                int selectedRow = table.getSelectedRow();
                if (selectedRow == -1) {
                    newRow.add("");
                    newRow.add("");
                    newRow.add("");
                } else {
                    newRow.add(table.getValueAt(selectedRow, 0));
                    newRow.add(table.getValueAt(selectedRow, 1));
                    newRow.add(table.getValueAt(selectedRow, 2));
                }
                // The components cell starts as null, so getFilter returns null for the new row
                // until filters are set.
                newRow.add(null);
                super.addRow(newRow);
            }
        });
    }

    @Override
    public ConstraintSettingsPanel getSettingsPanel()
    {
        // Created once and reused on later calls.
        if (panel == null) {
            panel = new ManualCheckingRuleSettingsPanel(this);
        }
        return panel;
    }

    /**
     * Returns the class of the entities checked by this rule.
     */
    @Override
    public Class<? extends Entity> getCheckedClass()
    {
        return SEntity.class;
    }

    /**
     * Returns all the types of objects checked and reported in this rule.
     */
    @Override
    public EntityFilterInterface getEntityFilter()
    {
        // A single row without a usable filter widens the whole rule to accept every entity: with
        // two rows where only the first has filters, ACCEPT_ALL_FILTER is returned.
        OrFilter orFilter = new OrFilter();
        DefaultTableParameterModel tm = rpIssueTable.getTableModel();
        for (int row = 0; row < tm.getRowCount(); row++) {
            EntityFilterInterface filter = getFilter(row);
            if (filter == null) {
                return Model.ACCEPT_ALL_FILTER;
            }
            orFilter.addFilter(filter);
        }
        return orFilter;
    }

    /**
     * Return the filter set for issue row.
     *
     * @param row the issue number
     * @return issue filter
     */
    private EntityFilterInterface getFilter(int row)
    {
        EntityFilterInterface filter = null;
        // Column 3 must hold a non-empty Vector of ClassAndPropertyFilter; null, another type or
        // an empty vector yields null, which callers treat as "no filter".
        final Object value = rpIssueTable.getValueAt(row, 3);
        if (value instanceof Vector) {
            Vector<ClassAndPropertyFilter> filters = (Vector<ClassAndPropertyFilter>) value;
            if (filters != null && !filters.isEmpty()) {
                filter = new TotalFilter(filters);
            }
        }
        return filter;
    }

    /**
     * Check filter for all operations should be implemented here. In this implementation the
     * operations does not target any specific objects. Therefore, an empty check method is
     * provided.
     */
    @Override
    public void check(Entity element)
    {

    }

    /**
     * Checks if the constraint can be run at all using the current settings and model
     *
     * @return EvaluationPossibleState
     */
    @Override
    public EvaluationPossibleState isEvaluationPossible()
    {
        // Evaluation is possible only when some row's filter finds at least one entity in the
        // current model; an empty table leaves found false.
        boolean found = false;
        int rowCount = rpIssueTable.getTableModel().getRowCount();
        if (rowCount > 0) {
            SModel model = (SModel) ProductModelHandlingPlugin.getInstance().getCurrentModel();
            for (int row = 0; row < rowCount; row++) {
                Entity component = model.find(Entity.class, getFilter(row));
                if (component != null) {
                    found = true;
                    break;
                }
            }
        }
        return new EvaluationPossibleState(found, this.getString("IrrelevantNoComponents"));
    } // end of isEvaluationPossible()

    /**
     * Pre-check method before checking.
     */
    @Override
    public void preCheck()
    {
        // All issues are created here, before any entity is checked, because check has nothing to
        // inspect.
        final Model model = getTargetModel();

        DefaultTableParameterModel tm = rpIssueTable.getTableModel();
        int rowCount = tm.getRowCount();
        String[] categoryNames = new String[rowCount];
        String[] issueNames = new String[rowCount];
        String[] issueDescriptions = new String[rowCount];

        for (int index = 0; index < rowCount; index++) {

            categoryNames[index] = (String) tm.getValueAt(index, 0);
            issueNames[index] = (String) tm.getValueAt(index, 1);
            issueDescriptions[index] = (String) tm.getValueAt(index, 2);

        }

        for (int row = 0; row < rowCount; row++) {
            String categoryName = (String) tm.getValueAt(row, 0);
            String issueName = (String) tm.getValueAt(row, 1);
            String issueDescription = (String) tm.getValueAt(row, 2);
            StringBuilder issueComment = new StringBuilder();
            Problem problem;
            ProblemCategory category;
            EntityFilterInterface filter = getFilter(row);
            // Null and empty strings both count as missing, so a row with "" as its category is
            // treated like one with no category.
            boolean noCategory = (categoryName == null || categoryName.length() == 0);
            boolean noIssue = (issueName == null || issueName.length() == 0);
            boolean noDescription = (issueDescription == null || issueDescription.length() == 0);

            HashSet<Entity> component = new HashSet<>();

            // Rows that are incomplete or have no filter attach every SModel entity instead of the
            // filtered SEntity objects.
            if (filter == null || noCategory || noIssue || noDescription) {
                for (Enumeration<SModel> enu = model.getEntities(SModel.class); enu.hasMoreElements();) {
                    component.add(enu.nextElement());
                }

            } else {
                for (Enumeration<SEntity> enu = model.getEntities(SEntity.class, filter); enu.hasMoreElements();) {
                    component.add(enu.nextElement());
                }
            }

            // An incomplete row becomes a placeholder issue whose comment lists the missing column
            // names under a localized heading.
            if (noCategory || noIssue || noDescription) {
                // Brings up error message matching usage
                ResourceBundle res = getResourceBundle();
                issueComment.append(res.getString("IssueComment.heading")).append(":");
                if (noCategory) {
                    issueComment.append("\n- ").append(res.getString("rpIssueTable.categoryName.COLUMN_NAME"));
                }
                if (noIssue) {
                    issueComment.append("\n- ").append(res.getString("rpIssueTable.issueName.COLUMN_NAME"));
                }
                if (noDescription) {
                    issueComment.append("\n- ").append(res.getString("rpIssueTable.issueDescription.COLUMN_NAME"));
                }

                categoryName = res.getString("IssueText.categoryName");
                category = this.getCategory(categoryName);
                // The row number is 1-based, so the third row gets the issue name
                // "<IssueText.issueName> 3", which keeps placeholder keys distinct per row.
                issueName = res.getString("IssueText.issueName") + ' ' + (row + 1);
                issueDescription = issueComment.toString();
                // The key joins the localized category text and the numbered issue name, so each
                // incomplete row gets its own key.
                problem = this.createProblem(categoryName + issueName, IssueSeverity.NORMAL, issueName, issueDescription);
                problem.addInvolvedEntities(component);
                problem.setGeneratedComment(issueDescription.toString());
                category.setName(categoryName);
                category.addIssue(problem);

            } else {
                category = getCategory(categoryName);
                // For complete rows the key is the category object's string form followed by the
                // issue name and description.
                problem = createProblem(category + issueName + issueDescription, IssueSeverity.NORMAL,
                                        issueName, issueDescription);
                problem.addInvolvedEntities(component);
                category.setName(categoryName);
                category.addIssue(problem);
            }
        }
    }

    /**
     * Post-check method after checking is done.
     */
    @Override
    public void postCheck()
    {

    }
}
