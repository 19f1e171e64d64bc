/*
 * Tests ComponentDistanceRule on component-distance.model through the shared set and run helpers.
 * measure always sets columns as sources, the given target classes and the maximum distance, then
 * adds each test's extra parameters after these. The cases cover too-close and lone columns,
 * containment in spaces and space groups, how the measuring methods differ, and which controls the
 * settings panel enables.
 */
package com.renlerex.constraints.construction;

import static com.renlerex.constraints.construction.BuildingContentRulesTest.run;
import static com.renlerex.constraints.construction.BuildingContentRulesTest.set;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.renlerex.sae.greenox.ConstraintSettingsPanel;
import com.renlerex.standin.Checker;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;

/** The component distance rule, run on component-distance.model as the start runs it. */
public class ComponentDistanceTest {

    /** Runs the rule from columns to the targets (a class) with the distance and the parameters. */
    private static String measure(String targets, String distance, String... parameters) throws Exception {
        // The three base parameters come first, so the extra parameters are parsed after them in
        // the same pass.
        List<String> all = new ArrayList<>(Arrays.asList("rpSourceComponentFilter=SColumn",
            "rpTargetComponentFilter=" + targets, "rpDistanceMax=" + distance));
        all.addAll(Arrays.asList(parameters));
        return run("component-distance.model", ComponentDistanceRule.class, all.toArray(new String[0]));
    }

    private static String columns(String... parameters) throws Exception {
        // Measures columns against columns within 1000 mm.
        return measure("SColumn", "1000", parameters);
    }

    @Test
    public void columnsTooCloseAndColumnWithoutNeighbours() throws Exception {
        String out = columns();
        // C2 lies 200 mm from C1, so it is listed within 1000 mm, while C3 has no column that
        // close and appears nowhere.
        assertTrue(out, out.contains("[NORMAL] C1\n      comment: 1 components on Floor 1 are closer to C1 than 1000 mm:\n- C2  distance  200 mm"));
        assertTrue(out, out.contains("[NORMAL] C2"));
        // The view line runs from x = 300 to x = 500, a length of 500 − 300 = 200, which matches
        // the listed 200 mm distance.
        assertTrue(out, out.contains("view: lines (0.00, 0.00, 0.00): (300, 0, 0)-(500, 0, 0)"));
        assertFalse(out, out.contains("C3"));
        // With the maximum-distance check and a minimum of one target, the report flips: C3 is
        // reported for having no target within 1000 mm, and C1 is no longer reported as a problem.
        out = columns("rpCheckMaximumDistance=true", "rpMinimumAmount=1");
        assertTrue(out, out.contains("No target component is within 1000 mm of C3."));
        assertFalse(out, out.contains("] C1"));
    }

    @Test
    public void containmentCountsOnlyTargetsInTheSameSpaceOrGroup() throws Exception {
        // Grouping by Apartment keeps C1 and C2 together and lists the group Flat1 as an
        // information entity. Containment by space finds no problem, and a group type the model
        // lacks gives its own message.
        String out = columns("rpSpaceOrSpaceGroupContainmentIn=SPACE_GROUP", "rpSpaceGroupTypeNames=Apartment");
        assertTrue(out, out.contains("entities: C1, C2, Flat1 (INFORMATION)"));
        assertTrue(out, columns("rpSpaceOrSpaceGroupContainmentIn=SPACE").contains("No problems."));
        out = columns("rpSpaceOrSpaceGroupContainmentIn=SPACE_GROUP", "rpSpaceGroupTypeNames=Zone");
        assertTrue(out, out.contains("The model has no space groups of the required types"));
    }

    @Test
    public void methodsMeasureTheSamePairsDifferently() throws Exception {
        String out = measure("SColumn;SBeam", "300", "rpOverlappingProjection=Minimum3D");
        // B1 at 282.84 mm matches 200 · √2, a diagonal offset of 200 mm on two axes. That is under
        // 300, so Minimum3D lists B1 as well as C2.
        assertTrue(out, out.contains("closer to C1 than 300 mm:\n- C2  distance  200 mm\n- B1  distance  282.84 mm"));
        // Minimum2D and Horizontal find C2 beside C1, but not B1 above it.
        for (String method : new String[] {"Minimum2D", "Horizontal"}) {
            out = measure("SColumn;SBeam", "300", "rpOverlappingProjection=" + method);
            // The expected text ends with the entities line right after C2, which proves B1 is not
            // listed under these two methods.
            assertTrue(out, out.contains("closer to C1 than 300 mm:\n- C2  distance  200 mm\n      entities: C1, C2\n"));
        }
        // The footprint of C2 grown by the distance reaches C1 across its last edge too.
        out = measure("SColumn", "250", "rpOverlappingProjection=Overlapping2D");
        // Under Overlapping2D at 250 mm, C1 is found from C2 at the same 200 mm distance.
        assertTrue(out, out.contains("closer to C2 than 250 mm:\n- C1  distance  200 mm"));
    }

    @Test
    public void panelEnablesTheAmountAndTheGroupTableByTheChoices() throws Exception {
        ComponentDistanceRule rule = set((ComponentDistanceRule) Checker.create(ComponentDistanceRule.class),
            "rpSpaceOrSpaceGroupContainmentIn=SPACE_GROUP");
        ConstraintSettingsPanel panel = rule.getSettingsPanel();
        // Choosing SPACE_GROUP containment enables the group-type table even before the panel is
        // made editable.
        assertTrue(rule.rpSpaceGroupTypeNames.getSettingParameterPanel().isEnabled());
        panel.setEditable(true);
        // The minimum amount stays disabled after the panel becomes editable, so its enabling
        // depends on the rule's choices rather than on editability alone.
        assertFalse(rule.rpMinimumAmount.getSettingParameterPanel().isEnabled());
    }
}
