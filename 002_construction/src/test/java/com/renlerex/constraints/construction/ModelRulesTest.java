/*
 * Runs the model comparison rule over a file holding two models, and the model architecture rule
 * over files with one and with two models, searching the report for removed, added and changed
 * walls, storey problems and door problems. One test builds the comparison rule's settings panel
 * and sends a mouse-entered event to the model list to show that a chosen model index stays set.
 */
package com.renlerex.constraints.construction;

import static com.renlerex.constraints.construction.BuildingContentRulesTest.run;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.renlerex.sae.redox.Model;
import com.renlerex.sae.renlerex.construction.SModel;
import com.renlerex.standin.Checker;
import com.renlerex.standin.ModelReader;

import java.awt.Component;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.nio.file.Paths;

import org.junit.Test;

/** The model comparison and model architecture rules, run as the start runs them. */
public class ModelRulesTest {

    @Test
    public void comparisonFindsRemovedAddedAndModifiedWallsAndSumsTheDifferences() throws Exception {
        // Geometries and properties are both compared, and the summary counts walls and sums their
        // volume.
        String out = run("model-comparison.model", ModelComparisonRule.class, "cpCompareGeometries=true",
            "cpCompareProperties=true", "cpComponents=SWall,Count;SWall,volume");
        assertTrue(out, out.contains("[MAJOR] The first model (2021-06-01T12:00:00) is newer"));
        assertTrue(out, out.contains("[NORMAL] West - West wall\n"));
        // The West wall's geometry changed and its name changed from West to West wall, so both
        // appear in the same problem.
        assertTrue(out, out.contains("The geometry has changed.\nName: West -> West wall\n"));
        // W3 exists only in the first model, so it is removed and coloured red in its view.
        assertTrue(out, out.contains("Category: Removed components\n  Category: Wall\n    [NORMAL] EW1 [1]\n"));
        assertTrue(out, out.contains("entities: W3\n      view: colour W3 (1.00, 0.00, 0.00) transparency 0.6"));
        assertTrue(out, out.contains("Category: Added components\n  Category: Wall\n    [NORMAL] IW1 [1]\n"));
        // The summary gives one row per wall type and storey, with the change in count and in
        // volume.
        assertTrue(out, out.contains("Wall | EW1 | Floor 1 | -1 | -2.28 m³\n   | IW1 | Floor 1 | 1 | 1.14 m³\n"));
    }

    @Test
    public void theChosenModelStaysChosenWhenTheModelListIsRebuilt() throws Exception {
        ModelComparisonRule rule = (ModelComparisonRule) Checker.create(ModelComparisonRule.class);
        Model model = ModelReader.read(Paths.get("src/test/resources/models/model-comparison.model"));
        // The model is checked once before the settings panel is built, and then the id of the
        // second SModel is chosen as the first model index.
        Checker.check(rule, model);
        rule.getSettingsPanel();
        int second = model.findAll(SModel.class)[1].getId();
        rule.cpModelIndex1.setValue(second);
        Component list = rule.cpModelIndex1.getSettingParameterPanel().getValueComponent();
        // Every mouse listener on the list's parent gets a mouse-entered event, and the chosen id
        // must still be set afterwards.
        for (MouseListener l : list.getParent().getMouseListeners()) l.mouseEntered(new MouseEvent(list, MouseEvent.MOUSE_ENTERED, 0, 0, 1, 1, 0, false));
        assertEquals(second, rule.cpModelIndex1.getIntValue());
        // The second model left at its default is then the other one, not the first model again.
        String out = Checker.run(rule, model);
        assertTrue(out, out.contains("Category: Removed components"));
    }

    @Test
    public void architectureFindsStoreyAndDoorProblemsPerModel() throws Exception {
        // These options switch on the empty storey, the same storey name and the door opening
        // direction checks.
        String[] options = {"cpCheckEmptyStoreys=true", "sameStoreyNameCheck=true", "DoorOpeningDirectionCheck=true"};
        String one = run("model-architecture.model", ModelArchitectureConstraint.class, options);
        assertTrue(one, one.contains("Category: Storeys with the same name\n  [MINOR] Storeys named Floor 1\n"));
        assertTrue(one, one.contains("[MINOR] Attic is empty"));
        assertTrue(one, one.contains("without an operation type\n    comment: These doors of type <Undefined> have no operation type.\n    entities: D1\n"));
        // The orphan check alone reports window N1, which is in no host.
        one = run("model-architecture.model", ModelArchitectureConstraint.class, "orphanDoorWindowCheck=true");
        assertTrue(one, one.contains("Windows without a host in \n    comment: These Windows of  are in no wall or other host.\n    entities: N1\n"));
        String two = run("model-architecture-two.model", ModelArchitectureConstraint.class, options);
        // With two models in the file, the categories nest one level deeper under Structure.
        assertTrue(two, two.contains("Category: Structure\n  Category: Storeys with the same name\n"));
        assertTrue(two, two.contains("    [MINOR] Attic is empty"));
        // Splitting on the blue line's view text counts its occurrences, and the line must appear
        // exactly twice.
        assertEquals(two, 2, two.split("view: lines \\(0.00, 0.00, 1.00\\): \\(1450, 100, 3000\\)-\\(2650, 100, 3000\\)").length - 1);
    }
}
