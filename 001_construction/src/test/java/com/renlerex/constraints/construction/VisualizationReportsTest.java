/*
 * Runs the complexity report and the space visualization, and then drives their tools panels and
 * checks the lines the visualizer recorded. Each test reads only the lines added since its own
 * instance was made, and the shared selection is emptied after each test.
 */
package com.renlerex.constraints.construction;

import static com.renlerex.constraints.construction.BasicRulesTest.read;
import static com.renlerex.constraints.construction.BasicRulesTest.run;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.renlerex.sae.redox.Model;
import com.renlerex.sae.renlerex.construction.SWall;
import com.renlerex.saf.plugins.selectionplugin.SelectionPlugin;
import com.renlerex.saf.plugins.visualizationplugin.VisualizationPlugin;
import com.renlerex.standin.Checker;
import com.renlerex.standin.Recorder;

import java.util.Arrays;
import java.util.List;

import org.junit.After;
import org.junit.Test;

/** The degree-of-complexity report and the space visualization, with their tools panels. */
public class VisualizationReportsTest {

    /**
     * The recorder is shared by all tests. JUnit makes a new instance per test, so before marks
     * where this test's lines start.
     */
    private final List<String> view = ((Recorder) VisualizationPlugin.getInstance().getVisualizer()).getLines();
    private final int before = view.size();

    @After
    public void clearSelection() {
        // The complexity test fills the selection with walls, and this keeps them from reaching
        // later tests.
        SelectionPlugin.getInstance().getSelection().clear();
    }

    @Test
    public void complexityReportGivesEachFloorsRingAndThePanelPaintsTheChosenExternalWalls() throws Exception {
        Model model = read("complexity.model");
        DegreeOfComplexityReportConstraint rule = new DegreeOfComplexityReportConstraint();
        String out = Checker.run(rule, model);
        assertTrue(out, out.contains("Floor 2 : No walls"));
        // 135 % is 108 / 80, 45 % is 36 m over 80, and 11.11 % is 4 over 36.
        assertTrue(out, out.contains("Floor 1 | 80 m² | 108 m² | 135 % | 36000 mm | 45 % | 4 | 11.11 %"));
        assertTrue(out, out.contains("Floor 2 | - | 0 m² | - | 0 mm | - | - | -"));
        assertTrue(out, out.contains("Floor 4 : External wall rings are not closed\n    comment: External wall ring(s) are not closed.\n    entities: Floor 4, X1 (INFORMATION)"));
        // The courtyard's walls bound its own ring only, so they count once.
        assertTrue(out, out.contains("Floor 3 | 84 m² | 163.2 m² | 194.29 % | 54400 mm | 64.76 % | 8 | 14.71 %"));

        DegreeOfComplexityReportToolsPanel panel = (DegreeOfComplexityReportToolsPanel) rule.getToolsPanel();
        // Choosing the first floor checks the closed box and paints that floor's four walls red.
        panel.storeyComboBox.setSelectedIndex(0);
        assertTrue(panel.closedCheckBox.isSelected());
        assertEquals("colour [W1, W2, W3, W4] (1.00, 0.00, 0.00) transparency 0.0", view.get(view.size() - 1));
        SelectionPlugin.getInstance().getSelection().addAll(Arrays.asList(model.findAll(SWall.class)));
        // With every wall selected, adding takes them into the painted set, so the last line now
        // includes W5.
        panel.addButton_actionPerformed(null);
        String last = view.get(view.size() - 1);
        assertTrue(last, last.contains("W5") && last.endsWith("] (1.00, 0.00, 0.00) transparency 0.0"));
    }

    @Test
    public void spacesAreReportedPerFloorInIndexOrderAndThePanelColoursEachType() throws Exception {
        SpaceVisualizationConstraint rule = new SpaceVisualizationConstraint();
        String out = run("spaces.model", rule);
        // MEET has 1 of Floor 2's 2 spaces (50 %) and 1 of all 4 (25 %). OFF has 2 of 2 on Floor
        // 10 and 3 of 4 in total. Floor 2 comes before Floor 10 by index, not by text.
        assertTrue(out, out.contains("  MEET | Floor 2 | 1 | 50%\n    | Total | 1 | 25%\n"
            + "  OFF | Floor 2 | 1 | 50%\n    | Floor 10 | 2 | 100%\n    | Total | 3 | 75%\n"));

        // Creating the panel paints at once, with no click.
        rule.getToolsPanel();
        // Each type gets its own show and colour lines, all with transparency 0.4.
        assertEquals(Arrays.asList("reset highlighted", "show [Meeting]", "colour [Meeting] (1.00, 1.00, 0.00) transparency 0.4",
            "show [Office, Office, Office]", "colour [Office, Office, Office] (0.00, 1.00, 1.00) transparency 0.4"),
            view.subList(before, view.size()));
    }
}
