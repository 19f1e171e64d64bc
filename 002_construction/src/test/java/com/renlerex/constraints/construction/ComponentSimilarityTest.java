/*
 * Runs the component similarity rule over walls with two comparison rows, type then thickness and
 * thickness then type, and searches the report text for the groups whose second property differs
 * and for the walls that have no type at all.
 */
package com.renlerex.constraints.construction;

import static com.renlerex.constraints.construction.BuildingContentRulesTest.run;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** The component similarity rule, run on component-similarity.model as the start runs it. */
public class ComponentSimilarityTest {

    @Test
    public void wallsOfOneTypeWithTwoWidthsAndWallsWithoutType() throws Exception {
        // Rows are separated by ';' and each row lists the grouping property first, so walls are
        // grouped by Type and compared on thickness, then grouped by thickness and compared on
        // Type.
        String out = run("component-similarity.model", ComponentSimilarityConstraint.class, "cpFilterParameter=SWall",
            "cpComponentComparedIdenticalProperty=TYPE,thickness;thickness,TYPE");
        assertTrue(out, out.contains("Category: Wall A, thickness differs\n  [NORMAL] Wall A, thickness 250 mm (1)"));
        assertTrue(out, out.contains("[NORMAL] Wall A, thickness 200 mm (1)"));
        assertTrue(out, out.contains("Category: Wall 200 mm, Type differs"));
        assertTrue(out, out.contains("[NORMAL] Wall 200 mm, Type B (1)"));
        // W4 and W5 have no Type, so they are reported together in one problem instead of being
        // grouped.
        assertTrue(out, out.contains("[NORMAL] Wall without Type\n    comment: The Wall has no Type, so it cannot be compared with similar components.\n    entities: W4, W5"));
        // No 250 mm group is reported with differing types.
        assertFalse(out, out.contains("Type 250"));
    }
}
