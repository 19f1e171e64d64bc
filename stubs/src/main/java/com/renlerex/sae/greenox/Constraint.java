/* Stand-in for the host program's Constraint: only what this project calls. */
package com.renlerex.sae.greenox;

import com.renlerex.sae.redox.Category;
import com.renlerex.sae.redox.Entity;
import com.renlerex.sae.redox.IssueSeverity;
import com.renlerex.sae.redox.ItemFilter;
import com.renlerex.sae.redox.Model;
import com.renlerex.sae.util.LocalizedString;
import com.renlerex.saf.plugins.visualizationplugin.VisualizerInterface;
import com.renlerex.saf.plugins.visualizationplugin.tasks.ComponentVisualizationTask;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.MissingResourceException;
import java.util.ResourceBundle;

/**
 * A rule the host runs on a model: its texts, its parameters, and the problems and categories
 * it creates while checking. Problems and categories with the same key are the same object.
 */
public abstract class Constraint implements Serializable, Cloneable {
    private static final long serialVersionUID = 1L;

    private LocalizedString name;
    private Class<?> entityClass = Entity.class;
    private List<ConstraintParameter> controlParameters = new ArrayList<>();
    private transient Model targetModel;
    private transient Map<Object, Problem> problems;
    private transient Map<Object, ProblemCategory> categories;
    private transient boolean checked;

    /** The bundle <package of the class>.res.<simple name> in the default locale. */
    public static ResourceBundle getResourceBundle(Class<?> type) {
        String base = type.getPackage().getName() + ".res." + type.getSimpleName();
        return ResourceBundle.getBundle(base, java.util.Locale.getDefault(), type.getClassLoader());
    }

    /** The text of the key in the class's bundle, or the key itself when the bundle lacks it. */
    public static String getString(Class<?> type, String key) {
        try {
            return getResourceBundle(type).getString(key);
        } catch (MissingResourceException e) {
            return key;
        }
    }

    /** The filter the user set on what the visualization shows; none here. */
    public static ItemFilter getVisualizationFilter() {
        return null;
    }

    public String getName() {
        return name == null ? getClass().getSimpleName() : name.getValue();
    }

    public void setName(LocalizedString name) {
        this.name = name;
    }

    /** The stand-in host shows no explanation, so it keeps none. */
    public void setExplanation(LocalizedString explanation) {
    }

    /** The stand-in host shows no author, so it keeps none. */
    public void setAuthor(String author) {
    }

    public Class getEntityClass() {
        return entityClass;
    }

    public void setEntityClass(Class entityClass) {
        this.entityClass = entityClass;
    }

    /** Adds a parameter, unless it is there already. */
    public void addControlParameter(ConstraintParameter parameter) {
        if (!controlParameters.contains(parameter)) controlParameters.add(parameter);
        parameter.setRule(this);
    }

    public void removeControlParameter(ConstraintParameter parameter) {
        controlParameters.remove(parameter);
    }

    public ConstraintParameter[] getControlParameters() {
        return controlParameters.toArray(new ConstraintParameter[0]);
    }

    /** The control parameter of that id, or null. */
    public ConstraintParameter getControlParameter(String id) {
        for (ConstraintParameter p : getControlParameters()) if (id.equals(p.getNameID())) return p;
        return null;
    }

    /** The report tables; none by default. */
    public ConstraintParameter[] getReportParameters() {
        return null;
    }

    public Model getTargetModel() {
        return targetModel;
    }

    /** Host: the model the next check runs on. */
    public void setTargetModel(Model model) {
        this.targetModel = model;
    }

    /** Host: whether the rule can be evaluated on the target model. */
    public boolean canEvaluate() {
        return true;
    }

    /** Host: why the rule can't be evaluated. */
    public String irrelevantComment() {
        return "";
    }

    /** Host: the entities handed to check: those of the entity class in the target model. */
    public Collection<Entity> checkedEntities() {
        List<Entity> out = new ArrayList<>();
        getTargetModel().findAll(getEntityClass(), null, true, out);
        return out;
    }

    public void preCheck() {
    }

    public void check(Entity entity) {
    }

    public void postCheck() {
    }

    public boolean isChecked() {
        return checked;
    }

    /** Host: marks the rule checked after a checking cycle. */
    public void setChecked(boolean checked) {
        this.checked = checked;
    }

    /** Marks the results of the last check out of date; a rule may call it while it checks. */
    public void resetChecked() {
        checked = false;
    }

    /** Host: forgets the problems and categories of the last check before the next one. */
    public void clearResults() {
        problems = null;
        categories = null;
    }

    private Map<Object, Problem> problemMap() {
        if (problems == null) problems = new LinkedHashMap<>();
        return problems;
    }

    private Map<Object, ProblemCategory> categoryMap() {
        if (categories == null) categories = new LinkedHashMap<>();
        return categories;
    }

    protected Problem createProblem(Object key) {
        return createProblem(key, IssueSeverity.NORMAL);
    }

    /** The problem of that key, created with the severity when new. */
    public Problem createProblem(Object key, IssueSeverity severity) {
        return problemMap().computeIfAbsent(key, k -> new Problem(k, severity));
    }

    /** The problem of that key, or null. */
    protected Problem getProblem(Object key) {
        return problemMap().get(key);
    }

    /** The problems not deleted, in the order they were created. */
    public Collection<Problem> getProblems() {
        List<Problem> out = new ArrayList<>();
        for (Problem p : problemMap().values()) if (!p.isDeleted()) out.add(p);
        return out;
    }

    /** The top-level category of that key, created on demand and named by the key. */
    public ProblemCategory getCategory(Object key) {
        return categoryMap().computeIfAbsent(key, ProblemCategory::new);
    }

    /** The sub-category of that key under the parent, created on demand. */
    protected ProblemCategory getSubCategory(Object key, ProblemCategory parent) {
        for (ProblemCategory c : parent.getSubCategories()) if (c.getKey().equals(key)) return c;
        ProblemCategory c = new ProblemCategory(key);
        parent.addSubCategory(c);
        return c;
    }

    /** Every category: each top-level one followed by its sub-categories, at any depth. */
    public Collection<Category> getCategories() {
        List<Category> out = new ArrayList<>();
        for (ProblemCategory c : categoryMap().values()) addWithSubCategories(c, out);
        return out;
    }

    private static void addWithSubCategories(ProblemCategory category, List<Category> out) {
        out.add(category);
        for (ProblemCategory sub : category.getSubCategories()) addWithSubCategories(sub, out);
    }

    /** The host's default view of a problem: its entities red, those for information grey. */
    public void visualize(Problem problem, VisualizerInterface visualizer) {
        visualizer.visualize(new ComponentVisualizationTask(problem.getEntitiesWithoutState(DecisionState.INFORMATION)));
        if (!problem.getForInformationEntities().isEmpty()) {
            visualizer.visualize(new ComponentVisualizationTask(problem.getForInformationEntities(),
                new javax.vecmath.Color3f(0.6f, 0.6f, 0.6f)));
        }
    }

    /** Host: shows a problem in the view. */
    public void showProblem(Problem problem, VisualizerInterface visualizer) {
        visualize(problem, visualizer);
    }

    public boolean hasSettingsPanel() {
        return true;
    }

    /** The host's settings panel: one row per control parameter. */
    public ConstraintSettingsPanel getSettingsPanel() {
        return DefaultConstraintSettingsPanel.createDefault(this);
    }

    public boolean hasToolsPanel() {
        return false;
    }

    public ConstraintToolsPanel getToolsPanel() {
        return null;
    }

    public Object clone() {
        Constraint c;
        try {
            c = (Constraint) super.clone();
        } catch (CloneNotSupportedException e) {
            throw new IllegalStateException(e);
        }
        c.controlParameters = new ArrayList<>(controlParameters);
        c.problems = null;
        c.categories = null;
        return c;
    }
}
