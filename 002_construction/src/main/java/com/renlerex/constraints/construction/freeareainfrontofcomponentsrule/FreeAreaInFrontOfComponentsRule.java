package com.renlerex.constraints.construction.freeareainfrontofcomponentsrule;

import com.renlerex.constraints.construction.ConstraintUtils;
import com.renlerex.sae.greenox.DecisionState;
import com.renlerex.sae.greenox.EnumerationParameter;
import com.renlerex.sae.greenox.FilterParameter;
import com.renlerex.sae.greenox.Problem;
import com.renlerex.sae.greenox.RealParameter;
import com.renlerex.sae.redox.Entity;
import com.renlerex.sae.redox.EntityFilterInterface;
import com.renlerex.sae.redox.IssueSeverity;
import com.renlerex.sae.renlerex.SEntity;
import com.renlerex.saf.plugins.accessibilityplugin.requirements.RequirementViolation;
import com.renlerex.saf.plugins.accessibilityplugin.requirements.ViolatingComponent;
import com.renlerex.saf.plugins.checkingplugin.rule.RuleLogic;
import com.renlerex.saf.plugins.unitsettingplugin.UnitSettingPlugin;
import com.renlerex.sai.pmi.IComponent;

import java.awt.geom.Area;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Checks that the area in front of the checked components (and, for the two-sided types, behind
 * doors, windows and openings) is free: a component standing in it, other than the allowed ones,
 * is a violation.
 */
public final class FreeAreaInFrontOfComponentsRule extends RuleLogic {

    private static final long serialVersionUID = 1L;

    /**
     * The extent of the free area. MAX types cap the depth at the component's width, MIN types
     * raise it to that width; ON_BOTH types keep the area behind doors, windows and openings free
     * too.
     */
    enum FreeAreaType {
        MAX_IN_FRONT, MAX_ON_BOTH, MIN_IN_FRONT, MIN_ON_BOTH;

        boolean isTwoSided() {
            return this == MAX_ON_BOTH || this == MIN_ON_BOTH;
        }
    }

    /**
     * Parameter identifiers.
     */
    enum Parameters {
        rpCheckedComponents, rpAllowedComponentsFilter, rpFreeAreaType, rpFreeAreaDepth, rpWidthTolerance
    }

    /**
     * The components whose free area is checked.
     */
    FilterParameter rpCheckedComponents = null;

    /**
     * Components that may stand in a free area.
     */
    FilterParameter rpAllowedComponentsFilter = null;

    private EnumerationParameter rpFreeAreaType = null;

    private RealParameter rpFreeAreaDepth = null;

    private RealParameter rpWidthTolerance = null;

    private transient ComponentFrontAndBackRectangleRequirement requirement;

    @Override
    public void initialize() {
        if (getControlParameter(Parameters.rpCheckedComponents.name()) == null) {
            createFilterParameter(Parameters.rpCheckedComponents.name());
        }
        if (getControlParameter(Parameters.rpAllowedComponentsFilter.name()) == null) {
            createFilterParameter(Parameters.rpAllowedComponentsFilter.name());
        }
        if (getControlParameter(Parameters.rpFreeAreaType.name()) == null) {
            String[] names = new String[FreeAreaType.values().length];
            for (int i = 0; i < names.length; i++) {
                names[i] = FreeAreaType.values()[i].name();
            }
            createEnumerationParameter(Parameters.rpFreeAreaType.name(), names);
        }
        if (getControlParameter(Parameters.rpFreeAreaDepth.name()) == null) {
            createRealParameter(Parameters.rpFreeAreaDepth.name()).setValue(1500.0);
        }
        if (getControlParameter(Parameters.rpWidthTolerance.name()) == null) {
            createRealParameter(Parameters.rpWidthTolerance.name());
        }
        rpCheckedComponents = (FilterParameter) getControlParameter(Parameters.rpCheckedComponents.name());
        rpAllowedComponentsFilter = (FilterParameter) getControlParameter(Parameters.rpAllowedComponentsFilter.name());
        rpFreeAreaType = (EnumerationParameter) getControlParameter(Parameters.rpFreeAreaType.name());
        rpFreeAreaDepth = (RealParameter) getControlParameter(Parameters.rpFreeAreaDepth.name());
        rpWidthTolerance = (RealParameter) getControlParameter(Parameters.rpWidthTolerance.name());
    }

    /**
     * The required depth of the free area (mm).
     */
    double getFreeAreaDepth() {
        return rpFreeAreaDepth.getDoubleValue();
    }

    /**
     * How much narrower than the component the free area is on each side (mm).
     */
    double getWidthTolerance() {
        return rpWidthTolerance.getDoubleValue();
    }

    FreeAreaType getFreeAreaType() {
        return FreeAreaType.valueOf(String.valueOf(rpFreeAreaType.getEnumValue().getSelectedItem()));
    }

    @Override
    public Class<? extends Entity> getCheckedClass() {
        return SEntity.class;
    }

    @Override
    public EntityFilterInterface getEntityFilter() {
        return rpCheckedComponents.getFilter();
    }

    @Override
    public EvaluationPossibleState isEvaluationPossible() {
        String comment = ConstraintUtils.getCommonIrrelevantComment(rpCheckedComponents);
        return new EvaluationPossibleState(comment.length() == 0, comment);
    }

    @Override
    public void preCheck() {
        requirement = new ComponentFrontAndBackRectangleRequirement(this);
    }

    /**
     * Checks the free areas of the component; the components standing in them, each with its
     * distance from the component, make one problem.
     */
    @Override
    public void check(Entity entity) {
        IComponent component = (IComponent) entity;
        Map<IComponent, ViolatingComponent> violators = new LinkedHashMap<>();
        for (Area area : requirement.getRequirementAreas(component)) {
            RequirementViolation violation = requirement.check(component, area);
            if (violation != null) {
                for (ViolatingComponent v : violation.getViolatingComponents()) {
                    violators.putIfAbsent(v.getComponent(), v);
                }
            }
        }
        if (violators.isEmpty()) {
            return;
        }
        ViolatingComponent[] intersected = violators.values().toArray(new ViolatingComponent[0]);
        StringBuilder list = new StringBuilder();
        List<Entity> entities = new ArrayList<>();
        for (ViolatingComponent v : intersected) {
            list.append(getString("ViolatingComponent", new Object[] { ((SEntity) v.getComponent()).getDisplayName(),
                UnitSettingPlugin.getInstance().getLengthFormat().format(requirement.getDistance(component, v)) }));
            entities.add((Entity) v.getComponent());
        }
        String key = entity.getId() + "$" + requirement.getViolationHashCode(component, intersected);
        Object[] args = { entity.getDisplayName(), list.toString() };
        Problem problem = createProblem(key, IssueSeverity.NORMAL, getString("FreeAreaProblem.Name", args),
            getString("FreeAreaProblem.Comment", args));
        problem.addEntity(entity);
        problem.assignDecisionState(entity, DecisionState.INFORMATION);
        problem.addInvolvedEntities(entities);
        getCategory("FreeAreaProblem").setName(getString("FreeAreaProblem.Category"));
        getCategory("FreeAreaProblem").addIssue(problem);
    }
}
