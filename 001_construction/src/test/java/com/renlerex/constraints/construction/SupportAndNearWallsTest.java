/*
 * Tests the load-bearing support rule and the space-near-walls rule, changing one parameter at a
 * time with TypeRulesTest.set and checking the severity and the view lines written into each
 * report. The support tests share one rule configuration from loadBearing. The near-walls tests
 * also call filterSegmentsByLength directly.
 */
package com.renlerex.constraints.construction;

import static com.renlerex.constraints.construction.BasicRulesTest.run;
import static com.renlerex.constraints.construction.TypeRulesTest.set;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.renlerex.sae.geometry.Point;

import org.junit.Test;

/** The load-bearing support rule and the space-near-walls rule of 001. */
public class SupportAndNearWallsTest {

    /**
     * Builds the support rule with four load-bearing entries, each a component class, a type code
     * and a flag, separated by semicolons.
     */
    private static LoadBearingComponentsMustBeSupported loadBearing() {
        LoadBearingComponentsMustBeSupported rule = new LoadBearingComponentsMustBeSupported();
        set(rule, "loadBearingTypes", "SWall,W,false;SColumn,C,false;SSlab,S,false;SSlab,F,true");
        return rule;
    }

    @Test
    public void unsupportedRaisedHalfUsedAndTiltingComponentsAreReported() throws Exception {
        // Components of type W with no support are grouped under one MAJOR issue for their type.
        String out = run("load-bearing.model", loadBearing());
        assertTrue(out, out.contains("[MAJOR] Wall, W\n    comment: Wall components, whose type is W are not supported"));
        assertTrue(out, out.contains("entities: Loose wall\n"));
        // The raised wall has a gap below and a deck using half of it: two problems.
        assertTrue(out, out.contains("[NORMAL] Raised wall\n      comment: Supporting components of Raised wall are located too far"));
        assertTrue(out, out.contains("[MINOR] Raised wall\n      comment: Raised wall is located so, that only 50 % is used"));
        assertTrue(out, out.contains("[MAJOR] Overhang\n      comment: Supporting components of Overhang are located so, that the component is tilting."));
        // The report's view line draws the footing transparent.
        assertTrue(out, out.contains("view: transparent [Footing]"));
        assertFalse(out, out.contains("Good wall") || out.contains("Edge wall") || out.contains("] Deck"));
    }

    @Test
    public void gapSeverityGrowsPastTwiceAndFiveTimesTheTolerance() throws Exception {
        LoadBearingComponentsMustBeSupported rule = loadBearing();
        set(rule, "tolerance", "30");
        // With tolerance 30 the raised wall's gap stays under the first step and is MINOR.
        assertTrue(run("load-bearing.model", rule).contains("[MINOR] Raised wall\n      comment: Supporting"));
        set(rule, "tolerance", "9");
        // With tolerance 9 the same gap passes the upper step and is MAJOR, while the default
        // gives NORMAL.
        assertTrue(run("load-bearing.model", rule).contains("[MAJOR] Raised wall\n      comment: Supporting"));
    }

    @Test
    public void disciplineMissingAfterARunWhereItWasPresentIsReported() throws Exception {
        LoadBearingComponentsMustBeSupported rule = loadBearing();
        // The first run, with no discipline demanded, lets the rule see the model's disciplines.
        run("load-bearing.model", rule);
        set(rule, "checkedDomains", "ARCHITECTURE");
        String out = run("load-bearing.model", rule);
        // The second run demands Architecture on the same rule instance and reports it missing.
        assertTrue(out, out.contains("There is no model with required discipline (Architecture)."));
    }

    @Test
    public void openSideOfASpaceAndOfASlabIsReportedAndClosedOnesPass() throws Exception {
        String out = run("space-near-walls.model", new SpaceMustBeNearWallsOrSpacesConstraint());
        // 2980 mm is the length of the one open side drawn below, from y = 10 to y = 2990.
        assertTrue(out, out.contains("[MAJOR] Open\n    comment: The space footprint contains 1 sections that don't meet walls"
                + " or other spaces. The total length of these sections is 2980 mm."));
        // The open side is drawn as a red line in the report's view.
        assertTrue(out, out.contains("view: lines (1.00, 0.00, 0.00): (14000, 10, 0)-(14000, 2990, 0)"));
        assertFalse(out, out.contains("Closed"));

        // A new instance, so the space run leaves no state behind.
        SpaceMustBeNearWallsOrSpacesConstraint rule = new SpaceMustBeNearWallsOrSpacesConstraint();
        set(rule, "component", "SSlab");
        out = run("space-near-walls.model", rule);
        // The open slab's free side meets the next slab.
        assertTrue(out, out.contains("[MAJOR] Next slab\n    comment: The slab footprint contains 1 sections"));
        assertFalse(out, out.contains("] Open slab") || out.contains("Closed slab"));
        // Without other slabs accepted, that side is open.
        set(rule, "acceptOtherSpaces", "false");
        // With other slabs not accepted, the side that meets the next slab counts as open.
        assertTrue(run("space-near-walls.model", rule).contains("[MAJOR] Open slab"));
    }

    @Test
    public void spaceSeverityStepsAtTwiceAndTenTimesTheTolerance() throws Exception {
        SpaceMustBeNearWallsOrSpacesConstraint rule = new SpaceMustBeNearWallsOrSpacesConstraint();
        set(rule, "tolerance", "300");
        // A larger tolerance lowers the severity from the default MAJOR, first to NORMAL and then
        // to MINOR.
        assertTrue(run("space-near-walls.model", rule).contains("[NORMAL] Open"));
        set(rule, "tolerance", "800");
        assertTrue(run("space-near-walls.model", rule).contains("[MINOR] Open"));
    }

    @Test
    public void connectedSegmentsAreKeptWhenTheirSumReachesTheAcceptableLength() throws Exception {
        SpaceMustBeNearWallsOrSpacesConstraint rule = new SpaceMustBeNearWallsOrSpacesConstraint();
        set(rule, "component", "SSlab");
        // The next slab's three open sides are 1890, 3000 and 1890 long.
        set(rule, "minimumSegmentLength", "5000");
        // 1890 + 3000 + 1890 = 6780, which reaches 5000, so the next slab is still reported.
        assertTrue(run("space-near-walls.model", rule).contains("Next slab"));
        set(rule, "minimumSegmentLength", "7000");
        // 6780 is under 7000, so the sections are dropped and nothing is reported.
        assertTrue(run("space-near-walls.model", rule).contains("No problems."));
        // The last segment joins the first, so both are one section of 20 and are kept.
        Point[][] segments = {{new Point(0, 0, 0), new Point(10, 0, 0)}, {new Point(50, 0, 0), new Point(60, 0, 0)},
            {new Point(-10, 0, 0), new Point(0, 0, 0)}};
        // The first and last segments meet at (0, 0, 0) and join into 20, which reaches 15, so
        // both are kept. The middle one is only 10 long and is dropped, leaving 2.
        assertEquals(2, rule.filterSegmentsByLength(segments, 15).length);
    }
}
