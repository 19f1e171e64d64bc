/* Stand-in for the host program's RuleLogic: only what this project calls. */
package com.renlerex.saf.plugins.checkingplugin.rule;

import com.renlerex.sae.greenox.BooleanParameter;
import com.renlerex.sae.greenox.Constraint;
import com.renlerex.sae.greenox.ConstraintParameter;
import com.renlerex.sae.greenox.EnumerationParameter;
import com.renlerex.sae.greenox.FilterParameter;
import com.renlerex.sae.greenox.IntegerParameter;
import com.renlerex.sae.greenox.MaterialParameter;
import com.renlerex.sae.greenox.Problem;
import com.renlerex.sae.greenox.ProblemCategory;
import com.renlerex.sae.greenox.PropertyParameter;
import com.renlerex.sae.greenox.RealParameter;
import com.renlerex.sae.greenox.StringParameter;
import com.renlerex.sae.greenox.TableParameter;
import com.renlerex.sae.redox.Entity;
import com.renlerex.sae.redox.EntityFilterInterface;
import com.renlerex.sae.redox.IssueSeverity;

import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.ResourceBundle;

/**
 * The newest rule style: the host creates the rule, calls initialize (which creates its
 * parameters), asks isEvaluationPossible, then checks the components of the checked class that
 * the entity filter accepts. Texts come from the rule's bundle.
 */
public abstract class RuleLogic extends Constraint implements Rule {
    private static final long serialVersionUID = 1L;

    /** Whether a rule can run on the model, and why not. */
    public static class EvaluationPossibleState {
        private final boolean possible;
        private final String comment;

        public EvaluationPossibleState(boolean possible, String comment) {
            this.possible = possible;
            this.comment = comment;
        }

        public boolean isPossible() {
            return possible;
        }

        public String getComment() {
            return comment;
        }
    }

    /** Creates the rule's parameters; the host calls it after creating or loading the rule. */
    public void initialize() {
    }

    public EvaluationPossibleState isEvaluationPossible() {
        return new EvaluationPossibleState(true, "");
    }

    public boolean canEvaluate() {
        return isEvaluationPossible().isPossible();
    }

    public String irrelevantComment() {
        return isEvaluationPossible().getComment();
    }

    public Class<? extends Entity> getCheckedClass() {
        return Entity.class;
    }

    /** The filter of the checked components; null accepts them all. */
    public EntityFilterInterface getEntityFilter() {
        return null;
    }

    public Collection<Entity> checkedEntities() {
        List<Entity> out = new ArrayList<>();
        getTargetModel().findAll(getCheckedClass(), getEntityFilter(), true, out);
        return out;
    }

    public ResourceBundle getResourceBundle() {
        return getResourceBundle(getClass());
    }

    public String getString(String key) {
        return getString(getClass(), key);
    }

    public String getString(String key, Object[] args) {
        return MessageFormat.format(getString(key), args);
    }

    public ConstraintParameter[] getParameters() {
        return getControlParameters();
    }

    public void removeParameter(String id) {
        ConstraintParameter p = getControlParameter(id);
        if (p != null) removeControlParameter(p);
    }

    private <P extends ConstraintParameter> P add(P parameter) {
        addControlParameter(parameter);
        return parameter;
    }

    protected BooleanParameter createBooleanParameter(String id) {
        return add(new BooleanParameter(this, id));
    }

    protected IntegerParameter createIntegerParameter(String id) {
        return add(new IntegerParameter(this, id));
    }

    protected RealParameter createRealParameter(String id) {
        return add(new RealParameter(this, id));
    }

    protected StringParameter createStringParameter(String id) {
        return add(new StringParameter(this, id));
    }

    protected EnumerationParameter createEnumerationParameter(String id, String[] values) {
        return createEnumerationParameter(id, values, false);
    }

    protected EnumerationParameter createEnumerationParameter(String id, String[] values, boolean multiSelect) {
        return add(new EnumerationParameter(this, id, values, multiSelect));
    }

    protected TableParameter createTableParameter(String id, String[] columnIds) {
        return add(new TableParameter(this, id, columnIds));
    }

    protected FilterParameter createFilterParameter(String id) {
        return add(new FilterParameter(this, id));
    }

    protected MaterialParameter createMaterialParameter(String id) {
        return add(new MaterialParameter(this, id, null));
    }

    protected PropertyParameter createPropertyParameter(String id) {
        return add(new PropertyParameter(this, id));
    }

    protected Problem createProblem(String key, IssueSeverity severity, String name, String description) {
        Problem p = createProblem(key, severity);
        p.setName(name);
        p.setGeneratedComment(description);
        return p;
    }

    /**
     * The category path of the names: the first a top-level category, each next one a
     * sub-category of the one before. The path of keys is appended to the builder.
     */
    protected ProblemCategory getCategories(StringBuilder keyBuilder, String[] categoryNames) {
        ProblemCategory category = null;
        for (String name : categoryNames) {
            keyBuilder.append(name).append('$');
            category = category == null ? getCategory(keyBuilder.toString()) : getSubCategory(keyBuilder.toString(), category);
            category.setName(name);
        }
        return category;
    }
}
