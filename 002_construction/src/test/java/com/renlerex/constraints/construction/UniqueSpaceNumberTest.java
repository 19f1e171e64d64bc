package com.renlerex.constraints.construction;

import static com.renlerex.constraints.construction.BuildingContentRulesTest.set;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.renlerex.standin.Checker;

import java.awt.Component;
import java.awt.Container;
import java.util.regex.Matcher;

import javax.swing.AbstractButton;
import javax.swing.JLabel;

import org.junit.Test;

/** The unique space number rule, its settings panel and its identifier format. */
public class UniqueSpaceNumberTest {

    private static String run(String format, String uniqueArea) throws Exception {
        UniqueSpaceNumberConstraint rule = set((UniqueSpaceNumberConstraint) Checker.create(UniqueSpaceNumberConstraint.class),
            "cpCheckedProperty=NUMBER", "uniqueArea=" + uniqueArea);
        rule.setNumberFormat(SpaceNumberFormat.valueOf(format));
        return BuildingContentRulesTest.run("unique-space-number.model", rule);
    }

    @Test
    public void duplicateGapMismatchAndMissingNumberAreReportedAndTheRestPass() throws Exception {
        String out = run("###c", "model");
        assertTrue(out, out.contains("2 spaces with identifier 101\n    comment: 2 spaces have the identifier 101; it must be unique in the model.\n    entities: Office, Meeting"));
        assertTrue(out, out.contains("The numbers of Floor 1 are not consecutive: 102 missing."));
        assertTrue(out, out.contains("The identifier A12 does not match the format ###.\n    entities: Hall\n"));
        assertTrue(out, out.contains("spaces without identifier\n    comment: These spaces of type <Undefined> have no identifier.\n    entities: Closet\n"));
        assertFalse(out, out.contains("Bedroom") || out.contains("Bath") || out.contains("Loose") || out.contains("Floor 2"));
    }

    @Test
    public void numberingChecksReadTheNumberTokensOwnGroup() throws Exception {
        // The optional letter comes first, so the number is the second group of the match.
        assertTrue(run("A?###c", "model").contains("102 missing"));
    }

    @Test
    public void inStoreyAreaDuplicatesAreNamedWithTheirStoreyBesideSpacesOutsideStoreys() throws Exception {
        String out = run("", "floor");
        assertTrue(out, out.contains("2 spaces with identifier 101 in Floor 1"));
        assertFalse(out, out.contains("Loose"));
    }

    @Test
    public void settingsPanelShowsTheFormatAndItsSample() throws Exception {
        UniqueSpaceNumberConstraint rule = new UniqueSpaceNumberConstraint();
        rule.setNumberFormat(SpaceNumberFormat.valueOf("A?'-'###"));
        StringBuilder texts = new StringBuilder();
        collectTexts(rule.getSettingsPanel(), texts);
        assertTrue(texts.toString(), texts.toString().contains("|A?|'-'|###|Add letters|Add fixed text|Add number|Sample:|A-123|"));
    }

    private static void collectTexts(Component c, StringBuilder texts) {
        if (c instanceof AbstractButton) texts.append(((AbstractButton) c).getText()).append('|');
        if (c instanceof JLabel) texts.append(((JLabel) c).getText()).append('|');
        if (c instanceof Container) for (Component child : ((Container) c).getComponents()) collectTexts(child, texts);
    }

    @Test
    public void formatMatchesTokensInOrderWithOptionalOnesLeftOut() {
        SpaceNumberFormat format = SpaceNumberFormat.valueOf("A?'-'###");
        assertTrue(format.checkMatch("B-101"));
        assertTrue(format.checkMatch("-101"));
        assertFalse(format.checkMatch("AB-101"));
        assertFalse(format.checkMatch("A-1011"));
        assertFalse(format.checkMatch("A 101"));
        Matcher m = format.getMatcher("-101");
        assertTrue(m.matches());
        assertNull(m.group(1));
        assertEquals("-", m.group(2));
        assertEquals("101", m.group(3));
    }

    @Test
    public void formatRangesWithoutLimitAndEmptyFormat() {
        SpaceNumberFormat format = SpaceNumberFormat.valueOf("#{0,2}A{1,}");
        assertTrue(format.checkMatch("12Ab"));
        assertTrue(format.checkMatch("x"));
        assertFalse(format.checkMatch("123A"));
        assertFalse(format.checkMatch("12"));
        Matcher m = format.getMatcher("x");
        assertTrue(m.matches());
        assertNull(m.group(1)); // a token that may be empty is left out, not matched as ""
        assertEquals("#{0,2}A{1,}", format.getPrettyFormat());
        assertTrue(new SpaceNumberFormat().checkMatch("any text 1"));
    }
}
