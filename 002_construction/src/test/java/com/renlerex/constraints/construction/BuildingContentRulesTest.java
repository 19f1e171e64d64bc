/*
 * Runs construction rules end to end: each test creates a rule through Checker as the host does,
 * sets parameters from "id=value" strings, reads a model from src/test/resources/models and checks
 * the printed output for expected and absent lines. The static helpers set and run are
 * package-visible and are reused by other tests such as ComponentDistanceTest, so changing their
 * signatures affects those tests too.
 */
package com.renlerex.constraints.construction;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.renlerex.sae.greenox.Constraint;
import com.renlerex.standin.Checker;
import com.renlerex.standin.ModelReader;

import java.nio.file.Paths;

import org.junit.Test;

/** The rules of fire compartments, space groups, fire walls, components in spaces and required classes. */
public class BuildingContentRulesTest {

    /** Sets the parameters "id=value" of the rule as the start does, and gives the rule. */
    static <T extends Constraint> T set(T rule, String... parameters) {
        // Each string is split at its first '=', so "cpDomain=ANY,ARCHITECTURE" sets cpDomain from
        // "ANY,ARCHITECTURE" and a value may itself contain '='. Every string must contain an '=':
        // without one, indexOf gives -1 and substring throws. Parameters are parsed in the order
        // given.
        for (String p : parameters) rule.getControlParameter(p.substring(0, p.indexOf('='))).parseValue(p.substring(p.indexOf('=') + 1));
        return rule;
    }

    /** Runs the rule on the test model as the start does and gives what it prints. */
    static String run(String model, Constraint rule) throws Exception {
        // The model path is relative, so the tests must run with the module directory as the
        // working directory.
        return Checker.run(rule, ModelReader.read(Paths.get("src/test/resources/models", model)));
    }

    /** Creates the rule as the host does, sets the parameters "id=value" and runs it on the test model. */
    static String run(String model, Class<?> ruleClass, String... parameters) throws Exception {
        // The parameters are applied to the newly created rule before it runs, so every test
        // starts from the rule's defaults plus only the ids it names.
        return run(model, set(Checker.create(ruleClass), parameters));
    }

    @Test
    public void spacesOutsideFireCompartmentsAndEachStoreyWithoutThemAreReported() throws Exception {
        // With defaults only, Store is reported and Office is not, and each storey without fire
        // compartments gets its own category line.
        String out = run("fire.model", SpacesMustBeInFireCompartments.class);
        assertTrue(out, out.contains("Store is not in a fire compartment"));
        assertFalse(out, out.contains("Office is not"));
        assertTrue(out, out.contains("Category: No fire compartments in Floor 2"));
        assertTrue(out, out.contains("Category: No fire compartments in Floor 3"));
        // Adding a skipped-spaces row that names Store removes Store from the report, which shows
        // that the row is matched against the space.
        out = run("fire.model", SpacesMustBeInFireCompartments.class, "skippedSpaces=*,,Store,");
        assertFalse(out, out.contains("Store is not"));
    }

    @Test
    public void fireWallsNeedFireRatedTypesAndFilledOpenings() throws Exception {
        // Types FW and FD are declared fire components, so only the other types (X for the wall,
        // WN for the window) are reported as not fire-rated.
        String out = run("fire.model", FireWallsDoorsWindowsConstraint.class, "fireComponents=FW,FD,");
        assertTrue(out, out.contains("Wall of type X is not fire-rated"));
        assertTrue(out, out.contains("Window of type WN is not fire-rated"));
        assertTrue(out, out.contains("Empty openings in fire wall WA"));
        assertTrue(out, out.contains("No fire compartments in Floor 2"));
        assertFalse(out, out.contains("type FW is") || out.contains("type FD is"));
    }

    @Test
    public void spaceOutsideAcceptedSpaceGroupsIsReported() throws Exception {
        String out = run("groups.model", SpacesMustBeInSpaceGroupsConstraint.class, "spaceGroupTypes=Apartment");
        assertTrue(out, out.contains("Stair is not in a space group"));
        assertFalse(out, out.contains("Kitchen is not"));
    }

    @Test
    public void spaceWithoutRequiredComponentsAndMissingClassification() throws Exception {
        // parameters[0] and parameters[1] are reused below without cpComponentClassification, so
        // the second run shows the missing-classification message instead of the Office2 problem.
        String[] parameters = {"cpSpaceClassification=Usage", "cpRequirements=Office,,,,Lamp,1,", "cpComponentClassification=Kind"};
        String out = run("components.model", NumberOfComponentsInSpace.class, parameters);
        assertTrue(out, out.contains("[MAJOR] Office2: no Lamp components"));
        assertFalse(out, out.contains("Office1:"));
        out = run("components.model", NumberOfComponentsInSpace.class, parameters[0], parameters[1]);
        assertTrue(out, out.contains("Missing classification: Component classification"));
    }

    @Test
    public void buildingWithoutARequiredClassWithReport() throws Exception {
        // The wall row is checked against two buildings: Annex has no wall and is reported, while
        // House has one and is not. The table row and the score of 1.00 come from the same run.
        String out = run("buildings.model", BuildingMustHaveInstancesOfClassConstraint.class, "requiredClasses=SWall,true,");
        assertTrue(out, out.contains("No Wall components in Annex"));
        assertFalse(out, out.contains("in House"));
        assertTrue(out, out.contains("Wall | EW | 1"));
        assertTrue(out, out.contains("Score: 1.00"));
        // A wall of a discipline chosen twice, by name and as any, is counted once.
        out = run("buildings.model", BuildingMustHaveInstancesOfClassConstraint.class, "requiredClasses=SWall,true,", "cpDomain=ANY,ARCHITECTURE");
        assertTrue(out, out.contains("Wall | EW | 1"));
    }

    @Test
    public void unclassifiedComponentsAreReported() throws Exception {
        String out = run("buildings.model", BuildingMustHaveInstancesOfClassConstraint.class, "requiredClasses=SSlab,false,",
            "cpAllRowsMustMatch=true", "cpClassification=Material", "cpCheckUnclassified=true");
        // The whole problem block, including its newlines and indentation, is compared, so any
        // change to the printed layout breaks this assertion.
        assertTrue(out, out.contains("[NORMAL] Unclassified Slab components\n    comment: These Slab components have no code in the classification.\n    entities: S1\n"));
    }
}
