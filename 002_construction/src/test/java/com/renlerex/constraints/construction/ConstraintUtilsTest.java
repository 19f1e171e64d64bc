/*
 * Exercises two matching helpers directly: matching a value against a wildcard pattern with a case
 * flag, and choosing the table row that best fits a space by its type, name and number columns.
 */
package com.renlerex.constraints.construction;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.renlerex.sae.renlerex.construction.SSpace;
import com.renlerex.standin.ModelReader;

import java.util.Arrays;

import javax.swing.table.DefaultTableModel;

import org.junit.Test;

/** The matching rules of ConstraintUtils that the rules rest on. */
public class ConstraintUtilsTest {

    @Test
    public void wildcardsAndCase() {
        assertTrue(ConstraintUtils.isValueIncluded("W*", "w1", false));
        // The third argument makes case count, so "w1" no longer matches "W*"; '?' stands for
        // exactly one character.
        assertFalse(ConstraintUtils.isValueIncluded("W*", "w1", true));
        assertTrue(ConstraintUtils.isValueIncluded("W?", "W1", true));
        assertFalse(ConstraintUtils.isValueIncluded("W?", "W12", false));
        // A null pattern matches any value, and "*" even matches a null value, while "W*" does
        // not.
        assertTrue(ConstraintUtils.isValueIncluded(null, "anything", true));
        assertTrue(ConstraintUtils.isValueIncluded("*", null, false));
        assertFalse(ConstraintUtils.isValueIncluded("W*", null, false));
    }

    @Test
    public void matchingRowPrefersMoreFilledCellsThenLongerPatterns() {
        SSpace space = (SSpace) new ModelReader().read("m", Arrays.asList(
            "SSpaceType T code=Office",
            "SSpace R1 name=\"Room 12\" spaceNumber=12 type=T")).findAll(SSpace.class)[0];
        DefaultTableModel table = new DefaultTableModel(new Object[][] {
            {"Off*", "", ""},
            {"Office", "", ""},
            {"O*", "Room*", ""},
            {"Lab", "", ""}}, new Object[] {"type", "name", "number"});
        // Row 2 fills two cells, "O*" and "Room*", so it beats the rows that fill only one.
        assertEquals(2, ConstraintUtils.getMatchingRow(space, table, 0, 1, 2));
        table.removeRow(2);
        // With row 2 gone, "Office" and "Off*" both match and fill one cell each, so the longer
        // pattern "Office" at index 1 wins.
        assertEquals(1, ConstraintUtils.getMatchingRow(space, table, 0, 1, 2));
        table.removeRow(1);
        table.removeRow(0);
        // Only "Lab" is left, which does not match the space's type, so no row is found.
        assertEquals(-1, ConstraintUtils.getMatchingRow(space, table, 0, 1, 2));
    }
}
