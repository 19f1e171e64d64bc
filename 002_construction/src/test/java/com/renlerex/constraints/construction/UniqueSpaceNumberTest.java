/*
 * Runs the unique space number rule with a space number format and a uniqueness area, then checks
 * the report for duplicate, gap, format and missing identifiers. The settings panel is walked for
 * its button and label texts to show the pieces of the format and a sample, and a change of
 * checked components is shown to move the group scope back to the model.
 */
package com.renlerex.constraints.construction;

import static com.renlerex.constraints.construction.BuildingContentRulesTest.set;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.renlerex.standin.Checker;

import java.awt.Component;
import java.awt.Container;

import javax.swing.AbstractButton;
import javax.swing.JLabel;

import org.junit.Test;

/** The unique space number rule and its settings panel. */
public class UniqueSpaceNumberTest {

    /**
     * Builds the rule on the NUMBER property with the given area, sets the format, and runs it on
     * unique-space-number.model.
     */
    private static String run(String format, String uniqueArea) throws Exception {
        UniqueSpaceNumberConstraint rule = set((UniqueSpaceNumberConstraint) Checker.create(UniqueSpaceNumberConstraint.class),
            "cpCheckedProperty=NUMBER", "uniqueArea=" + uniqueArea);
        rule.setNumberFormat(SpaceNumberFormat.valueOf(format));
        return BuildingContentRulesTest.run("unique-space-number.model", rule);
    }

    @Test
    public void duplicateGapMismatchAndMissingNumberAreReportedAndTheRestPass() throws Exception {
        // The optional letter comes first, so the number is the second group of the match.
        String out = run("A?###c", "model");
        // Office and Meeting both have 101, which must be unique in the whole model.
        assertTrue(out, out.contains("2 spaces with identifier 101\n    comment: 2 spaces have the identifier 101; it must be unique in the model.\n    entities: Office, Meeting"));
        // The numbers of Floor 1 skip 102.
        assertTrue(out, out.contains("The numbers of Floor 1 are not consecutive: 102 missing."));
        // A12 has only two digits where the format needs three.
        assertTrue(out, out.contains("The identifier A12 does not match the format A?###.\n    entities: Hall\n"));
        // Closet has no identifier at all.
        assertTrue(out, out.contains("spaces without identifier\n    comment: These spaces of type <Undefined> have no identifier.\n    entities: Closet\n"));
        // The remaining spaces are valid, and Floor 2 has no gap.
        assertFalse(out, out.contains("Bedroom") || out.contains("Bath") || out.contains("Loose") || out.contains("Floor 2"));
    }

    @Test
    public void inStoreyAreaDuplicatesAreNamedWithTheirStorey() throws Exception {
        // With the storey as the area, the duplicate is named together with its storey.
        assertTrue(run("", "floor").contains("2 spaces with identifier 101 in Floor 1"));
    }

    @Test
    public void settingsPanelShowsTheFormatAndItsSample() throws Exception {
        UniqueSpaceNumberConstraint rule = new UniqueSpaceNumberConstraint();
        // The quoted '-' is fixed text between the letters and the number.
        rule.setNumberFormat(SpaceNumberFormat.valueOf("A?'-'###"));
        StringBuilder texts = new StringBuilder();
        collectTexts(rule.getSettingsPanel(), texts);
        // The format pieces come first, then the three add buttons, then the sample A-123.
        assertTrue(texts.toString(), texts.toString().contains("|A?|'-'|###|Add letters|Add fixed text|Add number|Sample:|A-123|"));
    }

    @Test
    public void groupScopeFallsBackToTheModelWhenTheCheckedComponentsHoldNoSpaces() throws Exception {
        // The group scope is chosen while the checked components are spaces.
        UniqueSpaceNumberConstraint rule = set(new UniqueSpaceNumberConstraint(), "cpCheckedComponents=SSpace", "uniqueArea=group");
        rule.getSettingsPanel();
        rule.cpCheckedComponents.parseValue("SWall");
        // Once walls are checked and the change is notified, the area falls back to the model.
        rule.cpCheckedComponents.getSettingParameterPanel().notifyParameterChange();
        assertEquals("model", rule.cpUniqueArea.getEnumValue().getSelectedItem());
    }

    /**
     * Appends the text of each button and label followed by '|', visiting the parent before its
     * children in component order.
     */
    private static void collectTexts(Component c, StringBuilder texts) {
        if (c instanceof AbstractButton) texts.append(((AbstractButton) c).getText()).append('|');
        if (c instanceof JLabel) texts.append(((JLabel) c).getText()).append('|');
        if (c instanceof Container) for (Component child : ((Container) c).getComponents()) collectTexts(child, texts);
    }
}
