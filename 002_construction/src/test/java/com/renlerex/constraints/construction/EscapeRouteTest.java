/*
 * Runs the escape route rule on one model with the space usage and exit classifications set,
 * varying the space usage table, the passage width table and the flags, and searches the report
 * for routes that are missing, too long or blocked by narrow or low doors. Other tests drive its
 * settings panel, where the vertical route multiplier depends on the stair length method, and its
 * tools panel, whose drawn lines are read back from the visualizer's recorder after a check and
 * after a single problem is shown.
 */
package com.renlerex.constraints.construction;

import static com.renlerex.constraints.construction.BuildingContentRulesTest.run;
import static com.renlerex.constraints.construction.BuildingContentRulesTest.set;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.renlerex.sae.greenox.Problem;
import com.renlerex.saf.plugins.visualizationplugin.VisualizationPlugin;
import com.renlerex.standin.Checker;
import com.renlerex.standin.Recorder;

import java.util.List;

import org.junit.Test;

/** The escape route rule, its settings panel and its tools panel. */
public class EscapeRouteTest {

    private static final String MODEL = "escape-routes.model";

    /** The rule with the model's classifications, offices allowed 30 m to a safe place, 10 m² each. */
    private static EscapeRouteConstraint rule(String... parameters) throws Exception {
        // The base settings are applied first and the given parameters after them, so a test's own
        // value for the same parameter is the one that holds.
        EscapeRouteConstraint rule = set((EscapeRouteConstraint) Checker.create(EscapeRouteConstraint.class),
            "rpSpaceClassification=Usage", "rpExitClassification=Exits", "spaceUsageTable=Office,30000,10,1,DOOR");
        return set(rule, parameters);
    }

    @Test
    public void roomsWithoutRouteTooFarOrBehindALowNarrowDoorAreReported() throws Exception {
        // Office 3 has no route at all, Office 4 needs 32061.27 mm against the 30000 mm allowed,
        // and door D2 is both too narrow at 800 mm for its 2 occupants and too low at 2000 mm.
        String out = run(MODEL, rule());
        assertTrue(out, out.contains("[MAJOR] No escape route from a space of type <Undefined>\n"
            + "      comment: No escape route leads from the space to an exit.\n      entities: Office 3\n"));
        assertTrue(out, out.contains("Office 4: travel distance 32061.27 mm"));
        assertTrue(out, out.contains("comment: The width of D2 is 800 mm; for 2 occupants at least 900 mm is required."));
        assertTrue(out, out.contains("D2: height 2000 mm"));
        // Offices 1 and 5 meet every requirement, so neither name appears anywhere in the report.
        assertFalse(out, out.contains("Office 1") || out.contains("Office 5"));
        // A route from a corner of the corridor straight to the exit door checks that door too.
        out = run(MODEL, rule("spaceUsageTable=Corridor,30000,10,1,CORNER", "cpMinPassagewayHeight=2200"));
        // The corridors appear as information entities next to the exit door on the route.
        assertTrue(out, out.contains("entities: Corridor (INFORMATION), East corridor (INFORMATION), Exit\n"));
    }

    @Test
    public void travelDistanceRunsToTheFirstChangeOfFireCompartmentAndTheFireDoorOpensAlongTheRoute() throws Exception {
        // With only 10000 mm allowed, Office 5 fails at 13975.87 mm, which is measured only up to
        // the first change of fire compartment, while the whole route to the exit is 48075.87 mm.
        String out = run(MODEL, rule("spaceUsageTable=Office,10000,10,1,DOOR", "rpCheckDoorOpeningDirections=true"));
        assertTrue(out, out.contains("The travel distance from Office 5 to a safe place is 13975.87 mm; at most 10000 mm is"
            + " allowed. The whole route to the exit is 48075.87 mm."));
        // The fire door opens along the route, so no door is reported as opening against it.
        assertFalse(out, out.contains("against"));
    }

    @Test
    public void exitDoorsOfAnEscapeAreaNarrowerTogetherThanRequiredAreReported() throws Exception {
        // For 6 occupants this table requires 2400 mm, and the exit doors together give only 1200
        // mm.
        String out = run(MODEL, rule("minPassagewayWidthTable=120,2400,,800,"));
        assertTrue(out, out.contains("The exit doors Exit are 1200 mm wide together; for 6 occupants at least 2400 mm is required."));
        // Under this width table D2 is no longer reported for its width.
        assertFalse(out, out.contains("D2: width"));
    }

    @Test
    public void spacesWithoutAnAreaPerOccupantAreReported() throws Exception {
        // The area per occupant column is left empty, so the occupants of the office can't be
        // counted and that is reported instead.
        String out = run(MODEL, rule("spaceUsageTable=Office,30000,,1,DOOR"));
        assertTrue(out, out.contains("comment: The space usage table gives no area per occupant for the space, so its occupants can't be counted."));
    }

    @Test
    public void verticalMultiplierIsEditableOnlyForManhattanStairs() throws Exception {
        EscapeRouteConstraint rule = rule();
        // The settings panel is built before its parameter panels are queried.
        rule.getSettingsPanel();
        assertFalse(rule.rpStairVerticalRouteMultiplier.getSettingParameterPanel().isEnabled());
        // Choosing the Manhattan stair method enables the multiplier, which stays disabled under
        // the default method.
        rule.rpStairLengthMethod.getEnumValue().setSelectedItem(EscapeRouteConstraint.STAIR_METHODS_MANHATTAN);
        assertTrue(rule.rpStairVerticalRouteMultiplier.getSettingParameterPanel().isEnabled());
    }

    @Test
    public void toolsPanelDrawsTheRoutesOfTheCheckThenOfAShownProblemAndTheFireCompartments() throws Exception {
        EscapeRouteConstraint rule = rule();
        // The check itself records the routes of every space as green lines in the visualizer.
        run(MODEL, rule);
        List<String> view = ((Recorder) VisualizationPlugin.getInstance().getVisualizer()).getLines();
        EscapeRouteConstraintToolsPanel panel = (EscapeRouteConstraintToolsPanel) rule.getToolsPanel();
        // The last recorded entry holds all the routes drawn after the check, including the one
        // ending at (34000, 750, 0).
        String all = view.get(view.size() - 1);
        assertTrue(all, all.startsWith("lines (0.00, 0.80, 0.00): ") && all.contains(" (47950, 1600, 0)-(34000, 750, 0)"));
        for (Problem p : rule.getProblems()) {
            // Showing the Office 4 problem replaces the drawing with that office's route alone.
            if (p.getName().startsWith("Office 4")) rule.showProblem(p, new Recorder());
        }
        assertEquals("lines (0.00, 0.80, 0.00): (-100, 750, 0)-(31950, 1600, 0)", view.get(view.size() - 1));
        // Switching on fire compartments colours the West and East compartments blue with
        // transparency 0.7.
        panel.fireCompartmentsCheckBox.doClick();
        assertEquals("colour [West, East] (0.00, 0.50, 1.00) transparency 0.7", view.get(view.size() - 1));
    }
}
