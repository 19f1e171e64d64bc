/*
 * Runs the property comparison, filtered property, manual checking, free area and
 * component-inside-component rules on small model files, each configured through name=value
 * parameters, and searches the report for the components that fail while asserting that the
 * passing ones are absent. One test changes the target kind and the operator through the settings
 * panel's combo boxes instead of parameters before running.
 */
package com.renlerex.constraints.construction;

import static com.renlerex.constraints.construction.BuildingContentRulesTest.run;
import static com.renlerex.constraints.construction.BuildingContentRulesTest.set;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.renlerex.constraints.construction.comparisonbetweenpropertyvaluesrule.ComparisonBetweenPropertyValuesRule;
import com.renlerex.constraints.construction.componentinsidecomponentrule.ComponentInsideComponentRule;
import com.renlerex.constraints.construction.freeareainfrontofcomponentsrule.FreeAreaInFrontOfComponentsRule;
import com.renlerex.constraints.construction.manualcheckingrule.ManualCheckingRule;
import com.renlerex.constraints.construction.propertyruletemplatewithfilters.PropertyRuleTemplateWithFilters;
import com.renlerex.sae.greenox.Constraint;
import com.renlerex.standin.Checker;

import javax.swing.JComboBox;

import org.junit.Test;

/** The property, manual-checking and placement rules, run on model files as the start runs them. */
public class PropertyAndPlacementRulesTest {

    @Test
    public void wallBelowTheTargetHeightIsReportedAndTheOtherPasses() throws Exception {
        // Each wall's height times a factor of 1 must be at least 2800 mm.
        String out = run("values.model", ComparisonBetweenPropertyValuesRule.class, "rpCheckedComponent=SWall",
            "rpComparedComponentProperty=height", "rpTargetValueOption=NUMERIC", "rpNumericTargetType=LENGTH",
            "rpNumericTargetValue=2800", "rpOperator=GREATER_OR_EQUAL", "rpFactor=1");
        // Wall B is 2500 mm high and fails, while wall A is high enough and passes.
        assertTrue(out, out.contains("B: height 2500 mm is not GREATER_OR_EQUAL 2800 mm"));
        assertFalse(out, out.contains("entities: A"));
    }

    @Test
    public void operatorOfAListTargetIsChosenInTheSettingsPanel() throws Exception {
        Constraint rule = set(Checker.create(ComparisonBetweenPropertyValuesRule.class), "rpCheckedComponent=SWall",
            "rpComparedComponentProperty=NAME", "rpEnumTargetType=A;C");
        // The panel is made editable before its combo boxes are changed.
        rule.getSettingsPanel().setEditable(true);
        ((JComboBox<?>) rule.getControlParameter("rpTargetValueOption").getSettingParameterPanel().getValueComponent()).setSelectedItem("ENUMERATION");
        ((JComboBox<?>) rule.getControlParameter("rpOperator").getSettingParameterPanel().getValueComponent()).setSelectedItem("NONE_OF");
        String out = run("values.model", rule);
        // The target list is A and C, so wall A fails NONE_OF while wall B passes.
        assertTrue(out, out.contains("A: Name A is not NONE_OF [A, C]"));
        assertFalse(out, out.contains("entities: B"));
    }

    @Test
    public void comparisonWithoutAComparedPropertyCannotBeEvaluated() throws Exception {
        // Without a compared property the kinds of the two sides differ, so the rule reports that
        // it can't evaluate instead of comparing.
        String out = run("values.model", ComparisonBetweenPropertyValuesRule.class, "rpCheckedComponent=SWall");
        assertTrue(out, out.contains("Evaluation impossible: The compared property and the target value are of different kinds"));
    }

    @Test
    public void wallFailingTheValueFilterIsReportedAndTheOtherPasses() throws Exception {
        // Walls must be named A, so wall B is reported with its name in quotes.
        String out = run("values.model", PropertyRuleTemplateWithFilters.class, "rpComponentFilters=SWall", "rpValueFilters=SWall:NAME=A");
        assertTrue(out, out.contains("Wall: Name is 'B'"));
        assertFalse(out, out.contains("entities: A"));
        // A value filter on a superclass of the wall applies to it too.
        out = run("values.model", PropertyRuleTemplateWithFilters.class, "rpComponentFilters=SWall", "rpValueFilters=SElement:NAME=A");
        assertTrue(out, out.contains("Wall: Name is 'B'"));
    }

    @Test
    public void eachIssueRowBecomesAnIssueAndAnIncompleteRowThePlaceholder() throws Exception {
        // Rows are separated by ';' and their fields by ','; the second row has an empty
        // description.
        String out = run("values.model", ManualCheckingRule.class,
            "rpIssueTable=Walls,Check walls,Look at the walls,{SWall};Doors,Check doors,,{SDoor}");
        assertTrue(out, out.contains("Category: Walls\n  [NORMAL] Check walls\n    comment: Look at the walls\n    entities: A, B"));
        // The incomplete row becomes a placeholder issue named after its position, listing what it
        // lacks.
        assertTrue(out, out.contains("[NORMAL] Issue row 2\n    comment: The issue row lacks:\n- Issue description\n    entities: Architect"));
    }

    @Test
    public void chairInFrontOfADoorIsReportedAndTheClearDoorPasses() throws Exception {
        // A chair 400 mm from Blocked door fills its free area, while Clear door has nothing in
        // front of it.
        String out = run("doors.model", FreeAreaInFrontOfComponentsRule.class, "rpCheckedComponents=SDoor");
        assertTrue(out, out.contains("The free area of Blocked door is not free\n    comment: Standing in the free area of Blocked door:\n- Chair, 400 mm from it"));
        assertFalse(out, out.contains("Clear door is not free"));
    }

    @Test
    public void backAreaOfADoorIntoASpaceSmallerThanItIsLeftOut() throws Exception {
        // MAX_ON_BOTH checks the free area on both sides of each door.
        String out = run("doors.model", FreeAreaInFrontOfComponentsRule.class, "rpCheckedComponents=SDoor",
            "rpFreeAreaType=MAX_ON_BOTH");
        assertTrue(out, out.contains("Standing in the free area of Blocked door:\n- Chair, 400 mm from it\n    entities:"));
        // The stool behind Clear door is now found, but the shelf is not, because the back area
        // into a space smaller than it is left out.
        assertTrue(out, out.contains("Standing in the free area of Clear door:\n- Stool, 400 mm from it"));
        assertFalse(out, out.contains("Shelf"));
    }

    @Test
    public void columnTooNearTheSideOfItsSpaceIsReportedAndTheOtherPasses() throws Exception {
        // The contained components are the default ones: the columns of the structural disciplines.
        String out = run("columns.model", ComponentInsideComponentRule.class, "rpSourceFilter=SSpace",
            "rpCheckInnerComponents=true", "rpDimensionRequirements=Side,Inside,300,,true,false");
        // Near column is only 100 mm from the sides of Hall, less than the 300 mm minimum.
        assertTrue(out, out.contains("Category: Inside, too near the sides\n    [NORMAL] Hall\n"
            + "      comment: - Near column is 100 mm from the sides of the containing component. The minimum is 300 mm."));
        // Free column keeps enough distance and is not reported.
        assertFalse(out, out.contains("Free column"));
    }

    @Test
    public void componentWithoutTheIdentificationHasItEmpty() throws Exception {
        String out = run("values.model", PropertyRuleTemplateWithFilters.class, "rpComponentFilters=SDoor", "rpValueFilters=SDoor:NUMBER=1");
        // The door has no number, so its value is reported as empty rather than skipped.
        assertTrue(out, out.contains("[NORMAL] Door: Number is ''\n    comment: The Number of the Door must be MATCHES 1, but it is empty."));
    }

    @Test
    public void categorizationRowsNameIdentifications() throws Exception {
        // Categorizing by Floor puts each problem under its storey, here Floor 1.
        String out = run("values.model", PropertyRuleTemplateWithFilters.class, "rpComponentFilters=SWall", "rpValueFilters=SWall:NAME=A",
            "rpCategorization=Floor");
        assertTrue(out, out.contains("Category: Floor 1\n  [NORMAL] Wall: Name is 'B'"));
    }
}
