/*
 * Each test runs one rule over a model file with Checker.run and checks the text of its report for
 * the expected findings and for the absence of the passing ones. The read and run helpers here are
 * shared by the other test classes through static imports.
 */
package com.renlerex.constraints.construction;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.renlerex.sae.greenox.Constraint;
import com.renlerex.sae.redox.Model;
import com.renlerex.standin.Checker;
import com.renlerex.standin.ModelReader;

import java.nio.file.Paths;

import org.junit.Test;

/** The first rules of 001, run through the model reader and the checking cycle as the start runs them. */
public class BasicRulesTest {

    /** Reads a test model, or a model given by a path from the module ("../example/..."). */
    static Model read(String model) throws Exception {
        // A path starting with ".." is taken as given. Any other name is resolved under the test
        // models folder: "no-windows.model" becomes src/test/resources/models/no-windows.model.
        return ModelReader.read(Paths.get(model.startsWith("..") ? model : "src/test/resources/models/" + model));
    }

    /**
     * Returns the report as text, which the tests search with contains.
     */
    static String run(String model, Constraint rule) throws Exception {
        return Checker.run(rule, read(model));
    }

    /**
     * The example house model outside the module, also used by TypeRulesTest.
     */
    private static final String HOUSE = "../example/models/house.model";

    @Test
    public void windowTooCloseToWallBottomIsReportedAndTheOtherPasses() throws Exception {
        String out = run(HOUSE, new WindowBorderDistanceToWallBorderConstraint());
        // The output is passed as the assertion message, so a failure prints the whole report.
        assertTrue(out, out.contains("Distance in wall South wall is 50 mm"));
        assertFalse(out, out.contains("High window"));
    }

    @Test
    public void windowRuleWithoutWindowsNamesWhatIsMissing() throws Exception {
        String out = run("no-windows.model", new WindowBorderDistanceToWallBorderConstraint());
        assertTrue(out, out.contains("Evaluation impossible: The model does not contain any Window components"));
    }

    @Test
    public void storeyWithSpacesAtTwoElevationsIsReported() throws Exception {
        String out = run(HOUSE, new SpacesInSameStoreyMustHaveSameElevationConstraint());
        // Only Floor 1 has spaces at different elevations, so Floor 2 must not appear.
        assertTrue(out, out.contains("Category: Floor : Floor 1"));
        assertTrue(out, out.contains("Elevation 100 mm"));
        assertFalse(out, out.contains("Floor 2"));
    }

    @Test
    public void spaceOfNoStoreyIsFiledUnderItsOwnCategory() throws Exception {
        String out = run("no-windows.model", new SpacesInSameStoreyMustHaveSameElevationConstraint());
        // A space with no floor is filed under its own category rather than dropped.
        assertTrue(out, out.contains("Category: Spaces not contained in any floor"));
        assertTrue(out, out.contains("entities: Shed"));
    }

    @Test
    public void reportTableGivesQuantitiesByClassAndType() throws Exception {
        String out = run(HOUSE, new ModelValueReportingConstraint());
        // Report rows are class, type, quantity name and value with its unit.
        assertTrue(out, out.contains("Wall | EW1 | area | 24 m²"));
        assertTrue(out, out.contains("Wall | IW1 | count | 3 pcs"));
    }

    @Test
    public void componentOutsideEveryStoreyIsReported() throws Exception {
        String out = run(HOUSE, new ComponentsMustBeContainedByBuildingStoreyConstraint());
        // The column outside every floor is reported, while the window inside one is not.
        assertTrue(out, out.contains("Loose column is not contained in any floor"));
        assertFalse(out, out.contains("Low window is not"));
    }

    @Test
    public void internalWallBoundingOneSpaceIsReported() throws Exception {
        String out = run(HOUSE, new InternalWallsMustBeConnectedSpacesConstraint());
        assertTrue(out, out.contains("Closet wall bounds 1 space(s)"));
        assertFalse(out, out.contains("Partition"));
    }

    @Test
    public void deprecatedRuleGivesItsIrrelevantComment() throws Exception {
        String out = run(HOUSE, new ExitWaysConstraint());
        // The rule always reports itself as impossible to evaluate.
        assertTrue(out, out.contains("Evaluation impossible: This rule is deprecated."));
    }
}
