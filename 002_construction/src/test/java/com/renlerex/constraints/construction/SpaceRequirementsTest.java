/*
 * Runs three space rules on their own model files: the window to floor area ratio of each space,
 * the count and size of spaces required per type, and the spaces that a group of spaces must
 * contain. The expected report lines are searched in the output, and spaces that pass are asserted
 * absent.
 */
package com.renlerex.constraints.construction;

import static com.renlerex.constraints.construction.BuildingContentRulesTest.run;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.renlerex.standin.Checker;

import org.junit.Test;

/** The rules of window area ratios, required spaces and the contents of space groups. */
public class SpaceRequirementsTest {

    @Test
    public void smallWindowAreaRatioAndOpeningsWithoutLightAreaAreReported() throws Exception {
        // The ratio must lie between 0.1 and 1, Store is skipped, and only WN and CWT have a row
        // giving a light opening area.
        String out = run("windows.model", RatioOfFloorWindowAreaConstraint.class, "minRatio=0.1", "maxRatio=1",
            "skippedSpaces=,,Store,", "lightOpeningArea=WN,1000,1200,1;CWT,3000,2000,4");
        // Bedroom's windows give 6 %, below the 10 % minimum.
        assertTrue(out, out.contains("[MAJOR] Bedroom: window area 6 % of the floor area"));
        // WX has no row in the light opening table, so its missing area is reported.
        assertTrue(out, out.contains("No light opening area for WX 1000 mm x 1200 mm"));
        assertTrue(out, out.contains("Hall has no windows"));
        assertFalse(out, out.contains("Living:") || out.contains("Studio") || out.contains("Store"));
        assertFalse(out, out.contains("for WN") || out.contains("for CWT"));
    }

    @Test
    public void missingTooFewWrongSizedAndExtraSpacesAreReported() throws Exception {
        // Each row gives a type, a required count, an area and a tolerance.
        String out = run("spaces.model", NumberOfSpacesWithRequiredTypeAndSizeConstraint.class, "cpIndividualSpaceArea=true",
            "requiredAmounts=,Office,,,3,20,0.1;,Meeting,,,1,30,0.1;,Kitchen,,,1,10,0.1;,Lobby,,,1,20,0.1");
        // Only 2 of the 3 required offices exist; the 30 m² spaces match no row, Meeting is 15 m²
        // against 30, there is no kitchen, and Store is an extra space, while Lobby passes.
        assertTrue(out, out.contains("[MAJOR] Type = Office: 2 of 3 spaces"));
        assertTrue(out, out.contains("have an area of 30 m², which no requirement allows"));
        assertTrue(out, out.contains("[NORMAL] Type = Meeting: 1 spaces of 15 m²"));
        assertTrue(out, out.contains("[MAJOR] Type = Kitchen: no spaces"));
        assertTrue(out, out.contains("[NORMAL] Store"));
        assertFalse(out, out.contains("Meeting: no spaces") || out.contains("Lobby"));
        NumberOfSpacesWithRequiredTypeAndSizeConstraint rule = (NumberOfSpacesWithRequiredTypeAndSizeConstraint) Checker
            .create(NumberOfSpacesWithRequiredTypeAndSizeConstraint.class);
        rule.getSettingsPanel();
        rule.cpSpaceGroups.getEnumValue().setSelectedItem("check groups");
        // Choosing check groups and notifying the change enables the group types parameter.
        rule.cpSpaceGroups.getSettingParameterPanel().notifyParameterChange();
        assertTrue(rule.cpSpaceGroupTypes.getSettingParameterPanel().isEnabled());
    }

    @Test
    public void spaceGroupLackingRequiredSpacesIsReported() throws Exception {
        // An Apartment group needs one Bedroom and one Kitchen.
        String out = run("space-groups.model", SpaceGroupContainmentConstraint.class, "requiredSpaces=Apartment,,,[Bedroom,,,1|Kitchen,,,1]");
        // Flat 2 lacks a kitchen, Hall belongs to no group, and Flat 1 has both spaces and passes.
        assertTrue(out, out.contains("[MAJOR] Flat 2: missing Type = Kitchen(1)"));
        assertTrue(out, out.contains("Hall is not in a space group"));
        assertFalse(out, out.contains("Flat 1"));
    }
}
