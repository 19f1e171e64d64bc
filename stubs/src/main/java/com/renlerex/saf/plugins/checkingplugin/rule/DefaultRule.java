/* Stand-in for the host program's DefaultRule: only what this project calls. */
package com.renlerex.saf.plugins.checkingplugin.rule;

import com.renlerex.sae.Res;
import com.renlerex.sae.greenox.ConstraintParameter;
import com.renlerex.sae.greenox.ConstraintSettingsPanel;
import com.renlerex.sae.greenox.DecisionState;
import com.renlerex.sae.greenox.DefaultConstraint;
import com.renlerex.sae.greenox.DefaultConstraintSettingsPanel;
import com.renlerex.sae.greenox.Problem;
import com.renlerex.sae.greenox.TableParameter;
import com.renlerex.sae.redox.Entity;
import com.renlerex.sae.redox.EntityFilterInterface;
import com.renlerex.sae.redox.IssueSeverity;
import com.renlerex.sae.redox.Model;
import com.renlerex.sae.renlerex.construction.SModel;
import com.renlerex.saf.core.PluginTask;
import com.renlerex.saf.plugins.externaldataplugin.DataSourceSolution;
import com.renlerex.saf.plugins.modelhandling.BuildingIndustryDomains;
import com.renlerex.saf.plugins.visualizationplugin.VisualizerInterface;

import javax.swing.Icon;
import javax.swing.ImageIcon;
import java.awt.image.BufferedImage;
import java.net.URL;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.ResourceBundle;
import java.util.Set;
import java.util.TreeSet;

/**
 * The rule style of the checking plug-in: the host checks the components of the checked class
 * that the entity filter accepts, as collectComponentsFromModelWithFilter gathers them. Texts
 * come from the rule's bundle.
 */
public abstract class DefaultRule extends DefaultConstraint implements Rule {
    private static final long serialVersionUID = 1L;
    private transient Collection<Entity> checkedComponents = new LinkedHashSet<>();
    private final List<ConstraintParameter> severityParameters = new ArrayList<>();
    private boolean checkDecomposedParts;

    protected Class<?> getCheckedClass() {
        return getEntityClass();
    }

    /** Adds a parameter of how the rule grades its problems; these are not control parameters. */
    protected void addSeverityParameter(ConstraintParameter parameter) {
        parameter.setRule(this);
        removeControlParameter(parameter);
        if (!severityParameters.contains(parameter)) severityParameters.add(parameter);
    }

    /** Host: the parameters of how the rule grades its problems. */
    public ConstraintParameter[] getSeverityParameters() {
        return severityParameters.toArray(new ConstraintParameter[0]);
    }

    /** Whether the parts of decomposed components are checked too (the model lists them all here). */
    protected void setIsCheckDecomposedParts(boolean checkDecomposedParts) {
        this.checkDecomposedParts = checkDecomposedParts;
    }

    /** The filter of the checked components; null accepts them all. */
    public EntityFilterInterface getEntityFilter() {
        return null;
    }

    public void initEntityFilter() {
    }

    /** Adds the components of the checked class in the target model that the entity filter accepts. */
    protected void collectComponentsFromModelWithFilter(Collection<Entity> components) {
        getTargetModel().findAll(getCheckedClass(), getEntityFilter(), true, components);
    }

    /**
     * Host: the entities handed to check, each once: those of the checked class among the components the
     * rule collects (it may collect others too, e.g. the spaces of the storeys it checks).
     */
    public Collection<Entity> checkedEntities() {
        initEntityFilter();
        checkedComponents = new LinkedHashSet<>();
        collectComponentsFromModelWithFilter(checkedComponents);
        List<Entity> checked = new ArrayList<>();
        for (Entity e : checkedComponents) if (getCheckedClass().isInstance(e)) checked.add(e);
        return checked;
    }

    /**
     * Whether the target model has a model of one of the disciplines (any model for "any
     * discipline"). The host's flag asks it to tell the user too; the stand-in's checking cycle
     * prints the irrelevant comment instead.
     */
    protected boolean preCheckDomains(BuildingIndustryDomains[] domains, boolean tellUser) {
        for (SModel model : getTargetModel().findAll(SModel.class)) {
            for (BuildingIndustryDomains d : domains) if (d.accept(model)) return true;
        }
        return false;
    }

    protected boolean preCheckDomains(BuildingIndustryDomains[] domains) {
        return preCheckDomains(domains, true);
    }

    /**
     * Whether the rule has components to check; when it has none, a problem with the comment
     * says so.
     */
    protected boolean preCheckCommponents(DefaultRule rule, String comment) {
        List<Entity> components = new ArrayList<>();
        rule.collectComponentsFromModelWithFilter(components);
        if (!components.isEmpty()) return true;
        Problem problem = rule.createProblem("noCheckedComponents", IssueSeverity.NORMAL);
        problem.setName(Res.res.getString("noCheckedComponents"));
        problem.setGeneratedComment(comment);
        return false;
    }

    /** Host: fills the table from an external data source; the stand-in has none, so it never calls this. */
    public void convertDataSourceSolution(DataSourceSolution solution, TableParameter parameter) {
    }

    /** The components of the last check. */
    public Collection<Entity> getCheckedComponents() {
        return checkedComponents == null ? new ArrayList<>() : checkedComponents;
    }

    public SModel getTargetModel() {
        return (SModel) super.getTargetModel();
    }

    public Model getModel() {
        return getTargetModel();
    }

    public ResourceBundle getResourceBundle() {
        return getResourceBundle(getClass());
    }

    /** The text of the key in the rule's bundle, or the key when the bundle lacks it. */
    public String getString(String key) {
        return getString(getClass(), key);
    }

    public String getString(String key, Object[] args) {
        return MessageFormat.format(getString(key), args);
    }

    /** The image res/images/NAME beside the rule's class; a blank icon when there is none. */
    public Icon getIcon(String fileName) {
        URL url = getClass().getResource("res/images/" + fileName);
        return url != null ? new ImageIcon(url) : new ImageIcon(new BufferedImage(16, 16, BufferedImage.TYPE_INT_ARGB));
    }

    /** The host's settings panel: one row per control parameter. */
    protected ConstraintSettingsPanel createSettingsPanel() {
        return DefaultConstraintSettingsPanel.createDefault(this);
    }

    public ConstraintSettingsPanel getSettingsPanel() {
        return createSettingsPanel();
    }

    /** The entities of the problems whose state (and severity, when given) is the one asked for. */
    public Collection<? extends Entity> getComponentsWithProblems(DecisionState state, IssueSeverity severity) {
        Set<Entity> out = new TreeSet<>();
        for (Problem p : getProblems()) {
            if (severity == null || p.getSeverity() == severity) out.addAll(p.getEntitiesWithState(state));
        }
        return out;
    }

    /** The share of checked components that no problem involves. */
    public double getScore() {
        Collection<Entity> checked = getCheckedComponents();
        if (checked.isEmpty()) return 1;
        Set<Entity> failed = new TreeSet<>(getComponentsWithProblems(DecisionState.UNDEFINED, null));
        failed.retainAll(checked);
        return 1 - (double) failed.size() / checked.size();
    }

    /** The report tables; never null. */
    public ConstraintParameter[] getCalculatedReportParameters() {
        ConstraintParameter[] r = getReportParameters();
        return r == null ? new ConstraintParameter[0] : r;
    }

    /** The tasks the host runs on the model before the check; none by default. */
    public void getDefaultPluginTasks(Collection<PluginTask> tasks) {
    }

    protected void initUiComponents() {
    }

    /** Host: readies the rule's table columns, editors and renderers once it is created or loaded. */
    public void initUserInterface() {
        initUiComponents();
    }

    public void preVisualize(VisualizerInterface visualizer) {
    }

    public void postVisualize(VisualizerInterface visualizer) {
    }

    public void showProblem(Problem problem, VisualizerInterface visualizer) {
        preVisualize(visualizer);
        visualize(problem, visualizer);
        postVisualize(visualizer);
    }

    /** The host forgets the rule. */
    public void delete() {
        resetChecked();
    }
}
