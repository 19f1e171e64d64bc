/*
 * Runs the general interference rule over one model, with filters for the intersecting and
 * intersected components and switches for duplicates, components inside others and overlaps, and
 * checks the reported clashes, their sizes and the tolerances that waive them. The shared helpers
 * build the rule from name=value parameters, and ALL_KINDS supplies both filters together with
 * every clash kind. Further tests walk the settings panel to a checkbox by its text, and switch on
 * a severity parameter, which is kept apart from the control parameters.
 */
package com.renlerex.constraints.construction;

import static com.renlerex.constraints.construction.BuildingContentRulesTest.run;
import static com.renlerex.constraints.construction.BuildingContentRulesTest.set;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.renlerex.sae.greenox.ConstraintParameter;

import java.awt.Component;
import java.awt.Container;
import java.util.Arrays;
import java.util.stream.Stream;

import javax.swing.JCheckBox;
import javax.swing.JScrollPane;
import javax.swing.JTable;

import org.junit.Test;

/** The general interference rule, run through the model reader and the checking cycle as the start runs it. */
public class InterferenceTest {

    /**
     * The first two entries are the filters alone, which tests reuse when they switch on fewer
     * kinds; ';' separates component classes.
     */
    private static final String[] ALL_KINDS = {"intersectingFilter=SWall;SLightFixture", "intersectedFilter=SWall;SSlab;SColumn",
        "checkDuplicate=true", "checkInside=true", "checkOverlapping=true"};

    private static final String MODEL = "interference.model";

    private static GeneralInterferenceConstraint rule(String... parameters) {
        return set(new GeneralInterferenceConstraint(), parameters);
    }

    /** The rule with every kind of clash switched on and the given parameters besides. */
    private static GeneralInterferenceConstraint allKindsAnd(String... parameters) {
        // ALL_KINDS comes first, so the extra parameters such as tolerances are applied after
        // every kind is switched on.
        return rule(Stream.concat(Arrays.stream(ALL_KINDS), Arrays.stream(parameters)).toArray(String[]::new));
    }

    @Test
    public void clashesAreReportedByKindAndTheFarWallPasses() throws Exception {
        GeneralInterferenceConstraint rule = allKindsAnd();
        String out = run(MODEL, rule);
        assertTrue(out, out.contains("[NORMAL] Overlap: S1 (SL1) and W1 (EW1)"));
        // The clash size is 3000 mm x 200 mm x 200 mm, which gives 0.12 m³.
        assertTrue(out, out.contains("W1 and S1: 3000 mm x 200 mm, height 200 mm, volume 0.12 m³"));
        assertTrue(out, out.contains("Duplicates: W2 (EW1) and W3 (EW1)"));
        // Of the two duplicate walls, W3 is listed as rejected.
        assertTrue(out, out.contains("entities: W2, W3 (REJECTED)"));
        assertTrue(out, out.contains("One inside another: C1 (C1) and W1 (EW1)"));
        assertTrue(out, out.contains("view: colour W1 (0.80, 0.80, 0.80) transparency 0.6"));
        assertTrue(out, out.contains("Overlap: S2 (SL1) and W4 (EW1)"));
        // Summary row for the EW1 walls: their volume, the volume in clashes and its share.
        assertTrue(out, out.contains("Wall | EW1 | 18 m³ | 3.68 m³ | 20.42 %"));
        // W5 clashes with nothing, so it never appears in the report.
        assertFalse(out, out.contains("W5"));
        // Three walls overlapping each other make one problem; each pair is described by its own clash.
        assertTrue(out, out.contains("Overlap: W6 (IW1), W7 (IW1) and W8 (IW1)"));
        String w6AndW7 = ": 200 mm x 200 mm, height 3000 mm, volume 0.12 m³";
        // The pair may be described in either order, so both are accepted; 200 mm x 200 mm x 3000
        // mm again gives 0.12 m³.
        assertTrue(out, out.contains("W6 and W7" + w6AndW7) || out.contains("W7 and W6" + w6AndW7));
        // Clashes were found, so the score drops below 1.
        assertTrue(rule.getScore() < 1);
        JScrollPane tools = (JScrollPane)rule.getToolsPanel().getComponent(0);
        // The tools panel's first component is a scroll pane whose table has five rows after this
        // check.
        assertEquals(5, ((JTable)tools.getViewport().getView()).getRowCount());
    }

    @Test
    public void onlyTheKindsSwitchedOnAreReported() throws Exception {
        // Only components inside others are switched on, so overlaps and duplicates stay out of
        // the report.
        String out = run(MODEL, rule(ALL_KINDS[0], ALL_KINDS[1], "checkInside=true"));
        assertTrue(out, out.contains("One inside another"));
        assertFalse(out, out.contains("Overlap:"));
        assertFalse(out, out.contains("Duplicates:"));
    }

    @Test
    public void overlapsWithinAToleranceAreWaived() throws Exception {
        // S2 overlaps W4 10 mm high and 200 mm wide, S1 overlaps W1 200 mm high and wide, T1 overlaps S3 by 3 000 000 mm³.
        String out = run(MODEL, allKindsAnd("heightSameStorey=10"));
        // heightSameStorey=10 waives the 10 mm-high overlap of S2 but not the 200 mm one of S1.
        assertFalse(out, out.contains("S2 (SL1)"));
        assertTrue(out, out.contains("S1 (SL1)"));
        // minDirection=200 waives S1, whose overlap is 200 mm in both directions.
        out = run(MODEL, allKindsAnd("minDirection=200"));
        assertFalse(out, out.contains("S1 (SL1)"));
        // Duplicates and components inside others are reported whatever the tolerances.
        assertTrue(out, out.contains("Duplicates: W2"));
        assertTrue(out, out.contains("One inside another"));
        // A volume tolerance of 3000001 mm³ lies just above T1's 3000000 mm³ overlap, so T1 is
        // waived while S2 is still reported.
        out = run(MODEL, allKindsAnd("cpUseVolume=true", "cpVolumeTolerance=3000001"));
        assertFalse(out, out.contains("T1 (L1)"));
        assertTrue(out, out.contains("S2 (SL1)"));
    }

    @Test
    public void terminalReachingBelowASlabWithinTheToleranceIsASpecialCase() throws Exception {
        // T1 reaches 5 mm below S3.
        String out = run(MODEL, allKindsAnd("specialCase0=true", "specialCase0Filter1=SLightFixture", "specialCase0Filter2=SSlab"));
        // With the special case on and no tolerance given, T1 reaching 5 mm below the slab is not
        // reported.
        assertFalse(out, out.contains("T1 (L1)"));
        assertTrue(out, out.contains("S1 (SL1)"));
        // A tolerance of 4 mm is less than T1's 5 mm, so the overlap is reported again.
        out = run(MODEL, allKindsAnd("specialCase0=true", "specialCase0Filter1=SLightFixture", "specialCase0Filter2=SSlab", "specialCase0Tolerance=4"));
        assertTrue(out, out.contains("Overlap: S3 (SL1) and T1 (L1)"));
        // Filters alone do nothing while specialCase0 stays off, so the overlap is still reported.
        out = run(MODEL, allKindsAnd("specialCase0Filter1=SLightFixture", "specialCase0Filter2=SSlab"));
        assertTrue(out, out.contains("Overlap: S3 (SL1) and T1 (L1)"));
    }

    @Test
    public void duplicatesOfOneSystemShareTheirCategory() throws Exception {
        String out = run(MODEL, rule("intersectingFilter=SFlowSegment", "intersectedFilter=SFlowSegment", "checkDuplicate=true"));
        // Two pairs of duplicate flow segments are found, and the system Supply air is listed as
        // information.
        assertTrue(out, out.contains("Duplicates: D1 (<Undefined>) and D2 (<Undefined>)"));
        assertTrue(out, out.contains("Duplicates: D3 (<Undefined>) and D4 (<Undefined>)"));
        assertTrue(out, out.contains("Supply air (INFORMATION)"));
        // The first and last positions of the category text are equal, so both pairs share a
        // single category.
        assertEquals(out, out.indexOf("Category: Duplicate components"), out.lastIndexOf("Category: Duplicate components"));
    }

    /**
     * Searches the components depth first and returns the first checkbox whose text matches
     * exactly, or null when no nested container holds one.
     */
    private static JCheckBox checkBox(Container panel, String text) {
        for (Component c : panel.getComponents()) {
            if (c instanceof JCheckBox && ((JCheckBox)c).getText().equals(text)) return (JCheckBox)c;
            if (c instanceof Container && checkBox((Container)c, text) != null) return checkBox((Container)c, text);
        }
        return null;
    }

    @Test
    public void settingsPanelEnablesTheTolerancesOfOverlaps() {
        GeneralInterferenceConstraint rule = rule(ALL_KINDS[0], ALL_KINDS[1]);
        Container panel = rule.getSettingsPanel();
        Component minDirection = rule.getControlParameter("minDirection").getSettingParameterPanel().getValueComponent();
        // Overlaps are off in this rule, so their minimum-direction tolerance starts disabled.
        assertFalse(minDirection.isEnabled());
        // Clicking the Overlaps box both enables the tolerance and sets the overlap parameter to
        // true.
        checkBox(panel, "Overlaps").doClick();
        assertTrue(minDirection.isEnabled());
        assertTrue(rule.cpCheckOverlapping.getBooleanValue());
    }

    @Test
    public void severityParameterMakesDuplicatesMajor() throws Exception {
        GeneralInterferenceConstraint rule = allKindsAnd();
        // The severity parameter is not among the control parameters, so it has to be set through
        // the severity parameter list.
        assertNull(rule.getControlParameter("spDuplicateIntersectionsAreMajor"));
        for (ConstraintParameter p : rule.getSeverityParameters()) if (p.getNameID().equals("spDuplicateIntersectionsAreMajor")) p.parseValue("true");
        String out = run(MODEL, rule);
        assertTrue(out, out.contains("[MAJOR] Duplicates: W2 (EW1) and W3 (EW1)"));
    }
}
