/*
 * Checks entities chosen by a component filter against user-defined value filters, and reports
 * each failed "include" filter as a problem. initialize creates the component-filter, value-filter
 * and categorization parameters and sets up the categorization table's editing. preCheck must run
 * before check, because it loads valueFilters, which check iterates. Each problem is placed into
 * categories derived from the entity through the categorization table, and its key encodes the
 * class, property, operator, target value and actual value.
 */
package com.renlerex.constraints.construction.propertyruletemplatewithfilters;

import com.renlerex.constraints.construction.ConstraintUtils;
import com.renlerex.sae.greenox.DefaultTableParameterModel;
import com.renlerex.sae.greenox.FilterParameter;
import com.renlerex.sae.greenox.Problem;
import com.renlerex.sae.greenox.ProblemCategory;
import com.renlerex.sae.greenox.TableParameter;
import com.renlerex.sae.greenox.TableParameterSettingPanel;
import com.renlerex.sae.redox.Entity;
import com.renlerex.sae.redox.EntityFilterInterface;
import com.renlerex.sae.redox.IssueSeverity;
import com.renlerex.sae.renlerex.SEntity;
import com.renlerex.saf.plugins.checkingplugin.rule.RuleLogic;
import com.renlerex.saf.plugins.componentviewerplugin.ui.IdentificationType;
import com.renlerex.saf.plugins.filteringplugin.ClassAndPropertyFilter;
import com.renlerex.saf.plugins.filteringplugin.PropertyReference;

import java.util.ArrayList;
import java.util.Vector;

import javax.swing.JTable;

public final class PropertyRuleTemplateWithFilters
    extends RuleLogic
{
    /**
     * Defines the identifiers for the control parameters.
     */
    private static enum Parameters
    {
        /**
         * Filter parameter for checked objects.
         */
        rpComponentFilters,
        /**
         * Table parameter for the categorization.
         */
        rpCategorization,
        /**
         * Filter parameter for the applied property conditions.
         */
        rpValueFilters
    }

    // Filters
    private ArrayList<ClassAndPropertyFilter> valueFilters = null;

    @Override
    public void initialize()
    {
        // Each parameter is created only when absent, so existing settings are kept.
        if (this.getControlParameter(Parameters.rpComponentFilters.name()) == null) {
            this.createFilterParameter(Parameters.rpComponentFilters.name());
        }
        if (this.getControlParameter(Parameters.rpValueFilters.name()) == null) {
            this.createFilterParameter(Parameters.rpValueFilters.name());
        }
        if (this.getControlParameter(Parameters.rpCategorization.name()) == null) {
            this.createTableParameter(Parameters.rpCategorization.name(), new String[] { "property" });
        }

        TableParameter categorizationParameter = (TableParameter) this.getControlParameter(Parameters.rpCategorization.
            name());
        categorizationParameter.setSettingParameterPanel(new TableParameterSettingPanel(categorizationParameter)
        {
            @Override
            public void addRow()
            {
                // A new categorization row defaults to IdentificationType.TYPE; it is inserted at
                // the selected row's index, or appended when nothing is selected (-1).
                Vector<Object> newRow = new Vector<>(1);
                newRow.add(IdentificationType.TYPE);
                int selectedRow = this.getTable().getSelectedRow();
                DefaultTableParameterModel model = (DefaultTableParameterModel) this.getTable().getModel();
                if (selectedRow != -1) {
                    model.insertRow(selectedRow, newRow);
                } else {
                    model.addRow(newRow);
                }
            }
        });

        JTable table = categorizationParameter.getTable();
        // Cells are edited with a categorization editor offering "ComponentType" and are shown
        // through a localizing renderer.
        table.setDefaultEditor(Object.class,
            ConstraintUtils.getCategorizationCellEditor(new String[] { "ComponentType" }, this));
        table.setDefaultRenderer(Object.class, new ConstraintUtils.LocalizedStringRenderer(this));
    }

    @Override
    public Class<? extends Entity> getCheckedClass()
    {
        return SEntity.class;
    }

    @Override
    public EntityFilterInterface getEntityFilter()
    {
        // Only entities matched by the component filters are passed to check.
        FilterParameter param = (FilterParameter) this.getControlParameter(Parameters.rpComponentFilters.name());
        return param.getFilter();
    }

    @Override
    public EvaluationPossibleState isEvaluationPossible()
    {
        FilterParameter param = (FilterParameter) this.getControlParameter(Parameters.rpComponentFilters.name());
        // An empty comment means the rule can run; any non-empty text both blocks evaluation and
        // becomes the explanation.
        String comment = ConstraintUtils.getCommonIrrelevantComment(param);

        return new EvaluationPossibleState(comment.length() == 0, comment);
    }

    @Override
    public void preCheck()
    {
        FilterParameter valueFiltersParameter = (FilterParameter) this.getControlParameter(Parameters.rpValueFilters.
            name());
        // A fresh list is built on each run so filters from a previous run do not accumulate;
        // getFilters fills the given list.
        valueFilters = new ArrayList<>();
        valueFiltersParameter.getFilters(valueFilters);
    }

    @Override
    public void check(Entity entity)
    {
        for (ClassAndPropertyFilter filter : valueFilters) {
            // Only filters in the include state are tested; any other state is skipped.
            if (filter.getFilterState() != ClassAndPropertyFilter.FilterState.include) {
                continue;
            }

            Class<?> clazz = filter.getClazz();
            // A filter applies when its class is Entity, or the entity's runtime class or one of
            // its supertypes.
            if (!(Entity.class == clazz || clazz.isAssignableFrom(entity.getClass()))) {
                continue;
            }

            // Each failing filter creates its own problem, so one entity can yield several
            // problems.
            if (!filter.accept(entity)) {
                this.createWrongValueProblem(entity, filter);
            }
        }
    }

    private void createWrongValueProblem(Entity entity, ClassAndPropertyFilter filter)
    {
        // Define problem's structure
        StringBuilder builder = new StringBuilder("WrongValueProblem$");

        // Add possible categorizations
        TableParameter tp = (TableParameter) this.getControlParameter(Parameters.rpCategorization.name());
        String[] catKeys = ConstraintUtils.getCategories(entity, tp);

        ProblemCategory category = this.getCategories(builder, catKeys);

        // Parse problem parameters
        PropertyReference propertyReference = filter.getPropertyReference();
        Object actualValue = propertyReference.getStringValue(entity);
        Object targetValue = propertyReference.getStringValue(filter.getTargetValue());

        // Escape '<' and '>' in the operator
        String operator = filter.getOperator().toString();
        // Angle brackets become HTML entities, so "<=" is stored as "&lt;=" in both the key and
        // the texts.
        operator = operator.replace("<", "&lt;");
        operator = operator.replace(">", "&gt;");

        Object[] args = { SEntity.getLocalizedClassName(entity.getClass()),
                          propertyReference.toString(),
                          operator,
                          targetValue.toString(),
                          actualValue.toString() };

        // Append the arguments to the problem key
        for (int i = 0; i < args.length; i++) {
            // Every argument is followed by '$', so arguments (Door, Width, <, 900, 800) give the
            // key "WrongValueProblem$Door$Width$&lt;$900$800$"; failures that agree in all five
            // values share a key.
            builder.append(args[i]);
            builder.append('$');
        }
        String key = builder.toString();

        Problem problem = this.createProblem(key, IssueSeverity.NORMAL);

        // Set problem parameters
        problem.setName(this.getString("WrongValueProblem.Name", args));
        // Handle empty actual value strings.
        if (actualValue.toString().length() == 0) {
            // The name was already built from the raw arguments, so only the comment shows the
            // placeholder for an empty actual value.
            args[4] = this.getString("WrongValueProblem.ActualValue");
        }
        problem.setGeneratedComment(this.getString("WrongValueProblem.Comment", args));
        problem.addEntity(entity);

        category.addIssue(problem);
    }

    @Override
    public void postCheck()
    {

    }
}
