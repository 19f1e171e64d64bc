package com.renlerex.constraints.construction;

import com.renlerex.sae.greenox.DefaultConstraintSettingsPanel;

/**
 * Settings panel of BuildingMustHaveInstancesOfClassConstraint: the disciplines and the scope
 * that the required classes are looked for in, the table of required classes, whether every row
 * must be met, and the classification with its check of unclassified components.
 */
final class BuildingMustHaveInstancesOfClassConstraintSettingsPanel extends DefaultConstraintSettingsPanel {
  private static final long serialVersionUID = 1L;

  BuildingMustHaveInstancesOfClassConstraintSettingsPanel(BuildingMustHaveInstancesOfClassConstraint rule) {
    super(rule, true);
    addParameter(rule.cpDomain, true);
    addParameter(rule.cpRequiredInScope, true);
    addParameter(rule.cpRequiredClasses, false);
    addParameter(rule.cpAllRowsMustMatch, true);
    addParameter(rule.cpClassification, true);
    addParameter(rule.cpCheckUnclassified, true);
  }
}
