package com.renlerex.constraints.construction;

import com.renlerex.sae.greenox.DefaultConstraintSettingsPanel;

/**
 * Settings panel of NumberOfSpacesWithRequiredTypeAndSizeConstraint: the space classification,
 * the table of required spaces, whether each space's own area is checked, the categorization, and
 * the space group option with the group types it checks, which the rule enables as the option
 * changes.
 */
final class NumberOfSpacesWithRequiredTypeAndSizeConstraintSettingsPanel extends DefaultConstraintSettingsPanel
{
	private static final long serialVersionUID = 1L;

	NumberOfSpacesWithRequiredTypeAndSizeConstraintSettingsPanel(NumberOfSpacesWithRequiredTypeAndSizeConstraint rule)
	{
		super(rule, true);
		addParameter(rule.cpSpaceClassification, true);
		addParameter(rule.cpReqAmounts, false);
		addParameter(rule.cpIndividualSpaceArea, true);
		addParameter(rule.cpCategorization, true);
		addParameter(rule.cpSpaceGroups, true);
		addParameter(rule.cpSpaceGroupTypes, true);
		rule.cpSpaceGroups.getSettingParameterPanel().addConstraintParameterChangedListener(rule);
	}
}
