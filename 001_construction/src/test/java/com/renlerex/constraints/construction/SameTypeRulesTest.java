/*
 * Runs the three same-type rules and the construction-type value check against models, setting
 * control parameters by name with TypeRulesTest.set. The last test also opens the value check's
 * tools panel, clicks its visualize button, and reads the view lines the visualizer recorded.
 */
package com.renlerex.constraints.construction;

import static com.renlerex.constraints.construction.BasicRulesTest.run;
import static com.renlerex.constraints.construction.TypeRulesTest.set;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.renlerex.sae.greenox.TableParameter;
import com.renlerex.saf.plugins.visualizationplugin.VisualizationPlugin;
import com.renlerex.standin.Recorder;

import java.util.List;

import org.junit.Test;

/** The same-type rules and the construction-type value check with its colour tools panel. */
public class SameTypeRulesTest {

    private static final String MODEL = "same-types.model";

    @Test
    public void slabTypeWithTwoThicknessesAndOneUndeterminedIsReported() throws Exception {
        // A fresh instance per test, so parameters set here do not reach other tests.
        SameTypeSameThicknessConstraint rule = new SameTypeSameThicknessConstraint();
        set(rule, "Component", "SSlab");
        String out = run(MODEL, rule);
        // Only one slab of type FS1 has 250 mm, so it is the odd one and is counted as 1.
        assertTrue(out, out.contains("Slab [FS1], thickness 250 mm\n    comment: Number of components with thickness 250 mm is 1"));
        assertTrue(out, out.contains("Category: Thickness cannot be determined\n  [NORMAL] Slab [FS1], thickness cannot be determined"));
        assertFalse(out, out.contains("RS1"));
    }

    @Test
    public void windowsOfOneTypeWithTwoWidthsAreReportedAndCountedPerFloor() throws Exception {
        SameTypeSameDimensionsConstraint rule = new SameTypeSameDimensionsConstraint();
        String out = run(MODEL, rule);
        assertTrue(out, out.contains("Window [WIN1], Height 1200 mm, Width 900 mm\n    comment: These Window components with the construction type [WIN1] have the following dimensions: Height 1200 mm, Width 900 mm. The number of components is 2"));
        assertFalse(out, out.contains("Window [WIN2]"));
        // In the report table, repeated type and dimension cells are left blank under the first
        // row of a group, and each group ends with a Total row.
        assertTrue(out, out.contains("   | 1200 mm | 900 mm | Floor 2 | 1\n   |  |  | Total | 2\n  WIN2 | 600 mm | 600 mm | Floor 1 | 1"));
        // Without the width check the floor column holds text, not lengths.
        set(rule, "booleanParameter1", "false");
        // The same rule instance is run again with only the width check changed.
        out = run(MODEL, rule);
        assertTrue(out, out.contains("Type | Height | Floor | Count"));
        TableParameter report = (TableParameter) rule.getReportParameters()[0];
        // With the width check off, column 2 holds floor names, so its class is Object rather than
        // a length.
        assertEquals(Object.class, report.getTableModel().getColumnClass(2));
    }

    @Test
    public void columnTypeWithTwoProfileSizesIsReported() throws Exception {
        String out = run(MODEL, new SameTypeSameProfileConstraint());
        assertTrue(out, out.contains("Column [C1], Rectangular 400 mm, 300 mm"));
        assertTrue(out, out.contains("Column [C1], Rectangular 300 mm, 300 mm"));
        assertFalse(out, out.contains("C2"));
    }

    @Test
    public void valueCheckWithoutWallsNamesWhatIsMissing() throws Exception {
        String out = run("spaces.model", new ConstructionTypeBasedPropertyValueCheckingConstraint());
        assertTrue(out, out.contains("Evaluation impossible: The model doesn't contain any Wall components"));
    }

    @Test
    public void wallFarAboveItsTargetIsReportedAndColouredByGrade() throws Exception {
        ConstructionTypeBasedPropertyValueCheckingConstraint rule = new ConstructionTypeBasedPropertyValueCheckingConstraint();
        set(rule, "property", "thickness");
        set(rule, "tolerance", "10");
        set(rule, "target", "EW1,300;IW1,100");
        String out = run(MODEL, rule);
        // 500 mm against a target of 300 mm with tolerance 10 mm is far outside the range and is
        // rated "much more".
        assertTrue(out, out.contains("Category: EW1 components fail criteria for: wall thickness is equal to 300 mm\n"
            + "  [NORMAL] Wall thickness -property values are much more than 300 mm\n"
            + "    comment: Wall thickness -property values are 500 mm, they should be equal to 300 mm +/- tolerance 10 mm\n"
            + "    entities: North wall\n"));
        assertFalse(out, out.contains("South wall") || out.contains("IW1"));
        // With no tolerance, a value equal to its target passes.
        set(rule, "tolerance", "0");
        out = run(MODEL, rule);
        // South wall and IW1 still pass at tolerance 0, so a value exactly equal to its target is
        // accepted.
        assertFalse(out, out.contains("South wall") || out.contains("IW1"));
        // Asked for after the run, so the panel sees this run's results.
        FuzzyValuesVisualizationToolsPanel panel = (FuzzyValuesVisualizationToolsPanel) rule.getToolsPanel();
        List<String> view = ((Recorder) VisualizationPlugin.getInstance().getVisualizer()).getLines();
        // Marks where the click's recorded lines start.
        int before = view.size();
        panel.visualizeButton.doClick();
        // Grade "more" gives hue 345 degrees at saturation 0.9 and brightness 0.4.
        assertEquals("colour North wall (0.40, 0.04, 0.13) transparency 0.0", view.get(view.size() - 1));
        // The second line the click records colours a list of other entities grey at 0.39 with
        // transparency 0.9.
        assertTrue(view.get(before + 1), view.get(before + 1).startsWith("colour [") && view.get(before + 1).endsWith("(0.39, 0.39, 0.39) transparency 0.9"));
    }
}
