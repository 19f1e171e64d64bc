/*
 * Tests the door, agreed-thickness and construction-type rules on the house and types models, and
 * holds two helpers shared with other tests. set writes a control parameter by its name id, and
 * checkBox finds a settings checkbox by its text.
 */
package com.renlerex.constraints.construction;

import static com.renlerex.constraints.construction.BasicRulesTest.run;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.renlerex.sae.greenox.BooleanParameter;
import com.renlerex.sae.greenox.ConstraintParameter;

import javax.swing.JCheckBox;

import org.junit.Test;

/** The door, agreed-thickness and construction-type rules of 001. */
public class TypeRulesTest {

    private static final String HOUSE = "../example/models/house.model";

    /**
     * Every parameter whose name id matches parses the value. An unknown id changes nothing and
     * raises no error.
     */
    static void set(com.renlerex.sae.greenox.Constraint rule, String id, String value) {
        for (ConstraintParameter p : rule.getControlParameters()) if (p.getNameID().equals(id)) p.parseValue(value);
    }

    @Test
    public void spaceNextToASpaceWithADoorAndAnIsolatedSpace() throws Exception {
        String out = run(HOUSE, new SpaceMustHaveDoorConstraint());
        // A space without a door is accepted as reachable through a neighbouring space that has
        // one; a space with neither is reported.
        assertTrue(out, out.contains("Storage has no door, but it is connected to another space (Office)"));
        assertTrue(out, out.contains("Bath has no access"));
        assertFalse(out, out.contains("Office has"));
    }

    @Test
    public void thicknessOffTheListIsReportedForTheChosenComponentClass() throws Exception {
        WallThicknessInAgreedListConstraint rule = new WallThicknessInAgreedListConstraint();
        set(rule, "thicknessList", "EW1,200;IW1,100");
        String out = run(HOUSE, rule);
        // Only IW1 walls off the list are reported. The EW1 walls are 200 mm and pass.
        assertTrue(out, out.contains("Wall [IW1], thickness 40 mm"));
        assertFalse(out, out.contains("EW1"));

        set(rule, "Component", "SSlab");
        set(rule, "thicknessList", "S1,250");
        // The same instance, switched to slabs with a new list, is run on another model.
        out = run("types.model", rule);
        assertTrue(out, out.contains("Slab [S1], thickness 200 mm"));
        assertFalse(out, out.contains("Good slab"));
    }

    @Test
    public void untypedComponentsAndTheReportOfTypes() throws Exception {
        String out = run("types.model", new ComponentMustHaveTypeConstraint());
        // A floor with no typed components gets its own finding.
        assertTrue(out, out.contains("No Types in Floor 1"));
        assertTrue(out, out.contains("Untyped wall"));
        assertTrue(out, out.contains("Wall | EW1 | 1"));
        // Untyped components are counted under <Undefined> in the type report.
        assertTrue(out, out.contains("Wall | <Undefined> | 1"));
    }

    /**
     * Searches the container tree depth first and returns the first checkbox whose text matches,
     * or null.
     */
    static JCheckBox checkBox(java.awt.Container panel, String text) {
        for (java.awt.Component c : panel.getComponents()) {
            if (c instanceof JCheckBox && ((JCheckBox) c).getText().equals(text)) return (JCheckBox) c;
            // A nested container is searched once to test for a match and again to return it.
            if (c instanceof java.awt.Container && checkBox((java.awt.Container) c, text) != null) return checkBox((java.awt.Container) c, text);
        }
        return null;
    }

    @Test
    public void settingsPanelSwitchesClassesOff() throws Exception {
        ComponentMustHaveTypeConstraint rule = new ComponentMustHaveTypeConstraint();
        // The first control parameter is taken to be the walls switch, and its name is the
        // checkbox text.
        String wallsName = ((BooleanParameter) rule.getControlParameters()[0]).getName();
        // One click toggles walls off, so the untyped wall is no longer reported.
        checkBox(rule.getSettingsPanel(), wallsName).doClick();
        String out = run("types.model", rule);
        assertFalse(out, out.contains("Untyped wall"));
    }
}
