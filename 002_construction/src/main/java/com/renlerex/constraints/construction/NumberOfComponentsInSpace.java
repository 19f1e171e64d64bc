/*
 * Checks each space against a requirements table and reports spaces whose number of related
 * components falls outside a row's min/max range. A table row applies to a space when its class,
 * type, name and number patterns all match that space. The components counted are the entities
 * reached through the NearestSpaces relation whose component classification matches the row's
 * component pattern. preCheck must run before check, because it sets the transient spacesExist
 * flag that check reads first. accept uses the same row matching to limit checking to spaces that
 * at least one row covers.
 */
package com.renlerex.constraints.construction;

import com.renlerex.sae.greenox.ClassificationParameter;
import com.renlerex.sae.greenox.ConstraintSettingsPanel;
import com.renlerex.sae.greenox.DefaultConstraintSettingsPanel;
import com.renlerex.sae.greenox.DefaultTableParameterModel;
import com.renlerex.sae.greenox.LengthMeasureParameter;
import com.renlerex.sae.greenox.Problem;
import com.renlerex.sae.greenox.ProblemCategory;
import com.renlerex.sae.greenox.TableParameter;
import com.renlerex.sae.redox.Entity;
import com.renlerex.sae.redox.EntityFilterInterface;
import com.renlerex.sae.redox.IssueSeverity;
import com.renlerex.sae.renlerex.SEntity;
import com.renlerex.sae.renlerex.construction.SSpace;
import com.renlerex.sae.renlerex.construction.util.ConstructionUtils;
import com.renlerex.saf.plugins.checkingplugin.rule.DefaultRule;
import com.renlerex.saf.plugins.checkingplugin.rule.LocationUtils;
import com.renlerex.saf.plugins.checkingplugin.rule.problems.ProblemFactory;
import com.renlerex.saf.plugins.checkingplugin.rule.ui.SpaceNameListModel;
import com.renlerex.saf.plugins.checkingplugin.rule.ui.SpaceNumberListModel;
import com.renlerex.saf.plugins.checkingplugin.rule.ui.SpaceTypeListModel;
import com.renlerex.saf.plugins.checkingplugin.rule.utils.classification.ClassificationParameterFilter;
import com.renlerex.saf.plugins.classificationplugin.Classification;
import com.renlerex.saf.plugins.externaldataplugin.DataSourceSolution;
import com.renlerex.saf.plugins.filteringplugin.Operators;
import com.renlerex.saf.plugins.userdefinedrelationsplugin.UserDefinedRelations;
import com.renlerex.sai.pmi.IComponent;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;
import java.util.Vector;

import javax.swing.JTable;
import javax.swing.table.TableModel;

public final class NumberOfComponentsInSpace extends DefaultRule implements EntityFilterInterface {

    private static final long serialVersionUID = 1209774429421567063L;

    /**
     * Classifies each space so its class can be compared with the patterns in column 0 of the
     * requirements table.
     */
    private ClassificationParameter cpSpaceClassification = new ClassificationParameter(this,
        "cpSpaceClassification");

    private ClassificationParameter cpComponentClassification =
        new ClassificationParameter(this, "cpComponentClassification");

    private static final String[] COLUMN_IDS =
        new String[] { "SpaceClass", "SpaceType", "SpaceName", "SpaceNumber", "Component", "Min",
                      "Max" };

    /**
     * Seven columns in COLUMN_IDS order; the *_COLUMN index constants below depend on this order.
     */
    private TableParameter cpRequirements =
        new TableParameter(this, "cpRequirements", COLUMN_IDS);

    private LengthMeasureParameter cpVerticalTolerance =
        new LengthMeasureParameter(this, "cpVerticalTolerance");

    private LengthMeasureParameter cpHorizontalTolerance =
        new LengthMeasureParameter(this, "cpHorizontalTolerance");

    /**
     * Transient, so it is null after deserialization; initEntityFilter creates it lazily on first
     * use.
     */
    private transient ClassificationParameterFilter cpSpaceClassiFilter = null;

    /**
     * Set only by preCheck, and only when a space classification is chosen; check returns at once
     * while it is false.
     */
    private transient boolean spacesExist;

    private static final int SPACE_USAGE_COLUMN = 0;

    private static final int SPACE_TYPE_COLUMN = 1;

    private static final int SPACE_NAME_COLUMN = 2;

    private static final int SPACE_NUMBER_COLUMN = 3;

    private static final int COMPONENT_COLUMN = 4;

    private static final int MIN_COLUMN = 5;

    private static final int MAX_COLUMN = 6;

    public NumberOfComponentsInSpace() {
        // readObject sets this again, because Java deserialization does not run this constructor.
        cpRequirements.setDataSourceRequirement(DataSourceRequirements.REQUIRED_COMPONENTS_IN_SPACE);
    }

    /**
     * Upgrades a stored table that has four columns (class, component, min, max) to the
     * seven-column layout by inserting three nulls at positions 1 to 3. Example: [A, C, 1, 3]
     * becomes [A, null, C, 1, 3], then [A, null, null, C, 1, 3], then [A, null, null, null, C, 1,
     * 3]. The new null type, name and number cells match any space in matches.
     */
    private void readObject(ObjectInputStream ois) throws ClassNotFoundException, IOException {
        ois.defaultReadObject();
        DefaultTableParameterModel tm = cpRequirements.getTableModel();
        if (tm.getColumnCount() == 4) {
            Vector dataVector = tm.getDataVector();
            for (int i = 0, count = tm.getRowCount(); i < count; i++) {
                Vector row = (Vector) dataVector.get(i);
                row.insertElementAt(null, 1);
                row.insertElementAt(null, 2);
                row.insertElementAt(null, 3);
            }
            // The column IDs are updated only after every row has been widened, so the model's
            // columns agree with the row data.
            cpRequirements.setColumnIDs(COLUMN_IDS);
        }
        cpRequirements.setDataSourceRequirement(DataSourceRequirements.REQUIRED_COMPONENTS_IN_SPACE);
    }

    @Override
    protected void initUiComponents() {
        // Each column class acts as a key for the default editor registered below; the three
        // list-model classes give the type, name and number columns editors that differ from one
        // another.
        DefaultTableParameterModel tm = cpRequirements.getTableModel();
        tm.setColumnClass(SPACE_USAGE_COLUMN, SSpace.class);
        tm.setColumnClass(SPACE_TYPE_COLUMN, SpaceTypeListModel.class);
        tm.setColumnClass(SPACE_NAME_COLUMN, SpaceNameListModel.class);
        tm.setColumnClass(SPACE_NUMBER_COLUMN, SpaceNumberListModel.class);
        tm.setColumnClass(COMPONENT_COLUMN, IComponent.class);
        tm.setColumnClass(MIN_COLUMN, Integer.class);
        tm.setColumnClass(MAX_COLUMN, Integer.class);
        JTable table = cpRequirements.getTable();
        table.setDefaultEditor(SSpace.class,
            cpSpaceClassification.getClassificationTableCellEditor());
        table.setDefaultEditor(SpaceTypeListModel.class, ConstraintUtils.getSpaceTypeCellEditor());
        table.setDefaultEditor(SpaceNameListModel.class, ConstraintUtils.getSpaceNameCellEditor());
        table.setDefaultEditor(SpaceNumberListModel.class,
            ConstraintUtils.getSpaceNumberCellEditor());
        table.setDefaultEditor(IComponent.class,
            cpComponentClassification.getClassificationTableCellEditor());
    }

    @Override
    protected Class<? extends Entity> getCheckedClass() {
        return SSpace.class;
    }

    @Override
    public void initEntityFilter() {
        // Built only once. It ties the space classification to column 0 of the requirements table.
        if (cpSpaceClassiFilter == null) {
            cpSpaceClassiFilter = new ClassificationParameterFilter(new Class[] { SSpace.class },
                cpSpaceClassification, cpRequirements, SPACE_USAGE_COLUMN);
        }
    }

    @Override
    public boolean accept(Entity entity) {
        // Returns true only when both classifications are set and at least one table row matches
        // the space; the cast relies on getCheckedClass being SSpace.
        SSpace space = (SSpace) entity;
        Classification spaceClassification = cpSpaceClassification.getClassificationValue();
        Classification componentClassification =
            cpComponentClassification.getClassificationValue();
        if (componentClassification == null || spaceClassification == null) {
            return false;
        } else {
            String spaceClass = spaceClassification.getClassification(space);
            String type = space.getType(false);
            String name = space.name.getStringValue();
            String number = space.spaceNumber.getStringValue();
            int[] rows = getMatchingRows(spaceClass, type, name, number);
            return rows.length > 0;
        }
    }

    public EntityFilterInterface getEntityFilter() {
        return this;
    }

    /**
     * Evaluation needs at least one space in the target model and at least one requirement row.
     */
    public boolean isEvaluationPossible() {
        return getTargetModel().find(SSpace.class) != null
            && cpRequirements.getTableModel().getRowCount() > 0;
    }

    /**
     * An empty requirement table is reported before a model without spaces; the result is an empty
     * string when neither case applies.
     */
    public String getIrrelevantComment() {
        String comment = "";
        if (ConstraintUtils.isEmpty(cpRequirements)) {
            comment = ConstraintUtils.getCommonIrrelevantComment(cpRequirements);
        } else if (getTargetModel().find(SSpace.class) == null) {
            comment = ConstraintUtils.getCommonIrrelevantComment(new Class[] { SSpace.class });
        }
        return comment;
    }

    @Override
    public void preCheck() {
        // A missing component classification is reported as a problem here, but check still
        // returns early because it finds the null value.
        super.preCheck();

        if (cpComponentClassification.getClassificationValue() == null) {
            ProblemFactory.createMissingClassificationProblem(this, cpComponentClassification);
        }

        if (cpSpaceClassification.getClassificationValue() != null) {
            String comment = getString("NoComponents.ProblemComment",
                new Object[] { cpSpaceClassification.getClassificationValue(),
                              cpSpaceClassification.getName() });
            // The boolean result of this call gates every later check call through spacesExist.
            spacesExist = preCheckCommponents(this, comment);
        }
    }

    /**
     * Returns the indices, in ascending order, of every row whose four space patterns all match;
     * the array is empty when none match.
     */
    private int[] getMatchingRows(String spaceClass, String type, String name, String number) {
        ArrayList<Integer> rows = new ArrayList<Integer>();
        TableModel tm = cpRequirements.getTableModel();
        int rowCount = tm.getRowCount();
        for (int i = 0; i < rowCount; i++) {
            if (matches(spaceClass, tm.getValueAt(i, SPACE_USAGE_COLUMN))
                && matches(type, tm.getValueAt(i, SPACE_TYPE_COLUMN))
                && matches(name, tm.getValueAt(i, SPACE_NAME_COLUMN))
                && matches(number, tm.getValueAt(i, SPACE_NUMBER_COLUMN))) {
                rows.add(new Integer(i));
            }
        }
        int[] result = new int[rows.size()];
        for (int i = 0; i < result.length; i++) {
            result[i] = rows.get(i).intValue();
        }
        return result;
    }

    /**
     * A null, blank or "*" pattern (after trimming) matches any value, null included. Any other
     * pattern needs a non-null value accepted by Operators.MATCHES. Example: " * " trims to "*"
     * and matches; the pattern "101" against a null number does not match.
     */
    private static boolean matches(String value, Object patternObj) {
        boolean matches = false;
        String pattern = patternObj != null ? patternObj.toString().trim() : null;

        if (pattern == null || pattern.equals("") || pattern.equals("*")) {
            matches = true;
        } else if (value != null && Operators.MATCHES.accept(value, pattern)) {
            matches = true;
        }

        return matches;
    }

    public void check(Entity entity) {
        if (!spacesExist) {
            return;
        }
        SSpace space = (SSpace) entity;
        Classification spaceClassification = cpSpaceClassification.getClassificationValue();
        Classification componentClassification =
            cpComponentClassification.getClassificationValue();
        if (componentClassification == null || spaceClassification == null) {
            return;
        }
        String spaceClass = spaceClassification.getClassification(space);
        String type = space.getType(false);
        String name = space.name.getStringValue();
        String number = space.spaceNumber.getStringValue();
        // A space can match several rows; each matching row is evaluated on its own and can raise
        // its own problem.
        int[] rows = getMatchingRows(spaceClass, type, name, number);

        for (int i = 0; i < rows.length; i++) {
            String componentClass = (String) cpRequirements.getValueAt(rows[i], COMPONENT_COLUMN);
            Number minNumber = (Number) cpRequirements.getValueAt(rows[i], MIN_COLUMN);
            Number maxNumber = (Number) cpRequirements.getValueAt(rows[i], MAX_COLUMN);
            // A missing min becomes 0 and a missing max becomes Integer.MAX_VALUE, which means no
            // upper limit. Math.abs turns a negative entry into a positive bound, so -2 acts as 2.
            int min = Math.abs(minNumber != null ? minNumber.intValue() : 0);
            int max = Math.abs(maxNumber != null ? maxNumber.intValue() : Integer.MAX_VALUE);
            Set<SEntity> components = findComponents(space, componentClass);

            // Both bounds are inclusive. With min 2 and max 4, counts 2 to 4 pass, while 1 or 5
            // creates a problem.
            if (components.size() < min || components.size() > max) {
                createSpaceProblem(space, getSpaceId(rows[i]), components, componentClass, min, max);
            }
        }
    }

    @Override
    protected ConstraintSettingsPanel createSettingsPanel() {
        DefaultConstraintSettingsPanel panel = new DefaultConstraintSettingsPanel(this, true);
        panel.addParameter(cpSpaceClassification, false);
        panel.addParameter(cpComponentClassification, false);
        panel.addParameter(cpRequirements, false);

        return panel;
    }

    /**
     * Joins the row's non-blank, non-"*" space patterns with ", " in the order class, type, name,
     * number. Example: class "Office", blank type, name "*" and number " 101 " give "Office, 101".
     * The result is empty when every pattern is a wildcard.
     */
    private String getSpaceId(int row) {
        String spaceClass = (String) cpRequirements.getValueAt(row, SPACE_USAGE_COLUMN);
        String type = (String) cpRequirements.getValueAt(row, SPACE_TYPE_COLUMN);
        String name = (String) cpRequirements.getValueAt(row, SPACE_NAME_COLUMN);
        String number = (String) cpRequirements.getValueAt(row, SPACE_NUMBER_COLUMN);
        StringBuilder string = new StringBuilder();
        if (spaceClass != null && spaceClass.trim().length() > 0 && !spaceClass.equals("*")) {
            if (string.length() > 0) {
                string.append(", ");
            }
            string.append(spaceClass.trim());
        }
        if (type != null && type.trim().length() > 0 && !type.equals("*")) {
            if (string.length() > 0) {
                string.append(", ");
            }
            string.append(type.trim());
        }
        if (name != null && name.trim().length() > 0 && !name.equals("*")) {
            if (string.length() > 0) {
                string.append(", ");
            }
            string.append(name.trim());
        }
        if (number != null && number.trim().length() > 0 && !number.equals("*")) {
            if (string.length() > 0) {
                string.append(", ");
            }
            string.append(number.trim());
        }
        return string.toString();
    }

    /**
     * Starts from the entities related through NearestSpaces and removes, through the iterator,
     * each one whose component classification fails the pattern. A null, blank or "*" pattern
     * keeps them all.
     */
    private Set<SEntity> findComponents(SSpace space, String pattern) {
        Classification classification = cpComponentClassification.getClassificationValue();
        Set<SEntity> components =
            space.getRelated(UserDefinedRelations.NearestSpaces, false, SEntity.class);
        Iterator<SEntity> iter = components.iterator();
        while (iter.hasNext()) {
            SEntity component = iter.next();
            String compClass = classification.getClassification(component);
            if (pattern != null && !pattern.equals("") && !pattern.equals("*")
                && !Operators.MATCHES.accept(compClass, pattern)) {
                iter.remove();
            }
        }
        return components;
    }

    /**
     * Files the problem in a category tree of storey, then space id, then space. Missing levels
     * are skipped, so the first level present becomes the top-level category. The key grows as
     * each level is added, which keeps category keys distinct per path.
     */
    private void createSpaceProblem(SSpace space, String spaceId, Set<SEntity> components,
                                    String componentClass, int min, int max) {

        ProblemCategory category = null;
        String key = "";
        String location = "";

        SEntity storey = ConstructionUtils.getStoreyObject(space);
        // A storey is optional; without one, the location text is only the space's display name.
        if (storey != null) {
            key += storey.getDisplayName();
            category = getCategory(key);
            category.setName(storey.getDisplayName());
            location += storey.getDisplayName() + "\n";
        }

        if (spaceId != null && !spaceId.equals("") && !spaceId.equals("*")) {
            key += spaceId;
            if (category == null) {
                category = getCategory(key);
            } else {
                category = getSubCategory(key, category);
            }
            category.setName(spaceId);
        }

        // The space's display name closes the key. Example: storey "L1", space id "Office" and
        // space "101" give "L1Office101".
        key += space.getDisplayName();
        if (category == null) {
            category = getCategory(key);
        } else {
            category = getSubCategory(key, category);
        }
        category.setName(space.getDisplayName());

        String problemKey = key;
        // Below min: a count of 0 is MAJOR. Otherwise, one short is MINOR and a count of at most
        // min/2 is MAJOR. Example with min 5: 4 is MINOR, 3 is NORMAL, 2 is MAJOR. Above max: a
        // max of 0 is MAJOR, one over is MINOR and at least twice max is MAJOR. Example with max
        // 3: 4 is MINOR, 5 is NORMAL, 6 is MAJOR.
        IssueSeverity severiry = IssueSeverity.NORMAL;
        if (components.size() < min) {
            if (components.size() == 0) {
                problemKey = "NotAtAllProblem";
                severiry = IssueSeverity.MAJOR;
            } else {
                problemKey = "NotEnoughProblem";
                if (min - components.size() == 1) {
                    severiry = IssueSeverity.MINOR;
                } else if (components.size() <= min / 2) {
                    severiry = IssueSeverity.MAJOR;
                }
            }
        } else if (components.size() > max) {
            if (max == 0) {
                problemKey = "ShouldNotHaveProblem";
                severiry = IssueSeverity.MAJOR;
            } else {
                problemKey = "TooManyProblem";
                if (components.size() - max == 1) {
                    severiry = IssueSeverity.MINOR;
                } else if (components.size() >= 2 * max) {
                    severiry = IssueSeverity.MAJOR;
                }
            }
        }

        // Shows "*" in the message when the row names no component class.
        if (componentClass == null) {
            componentClass = "*";
        }
        Object[] args =
            { space.getDisplayName(), spaceId, componentClass,
             Integer.toString(components.size()), Integer.toString(min), Integer.toString(max) };
        // Appending the kind and the numbers keeps problems for the same space apart, for example
        // "L1Office101NotEnoughProblem.3.5.8".
        key +=
            problemKey + "." + components.size() + "." + min + "." + max;
        Problem prob = createProblem(key, severiry);
        // Sorting groups problems by kind and then by found count.
        prob.setSorterKey(problemKey + "." + components.size());
        prob.setName(getString(problemKey + ".ProblemName", args));
        prob.setGeneratedComment(getString(problemKey + ".ProblemComment", args));
        prob.setLocation(location + space.getDisplayName());
        // A one-element set, because the location helper takes a collection of spaces.
        HashSet<SSpace> spaces =
            new HashSet<SSpace>(1);
        spaces.add(space);
        LocationUtils.createRelationsBetweenProblemAndLocations(prob, spaces);
        prob.addEntity(space);
        prob.addInvolvedEntities(components);
        category.addIssue(prob);
    }

    /**
     * Replaces every row of the requirements table with rows copied from the solution's model,
     * using the same column indices; calls for any other parameter do nothing.
     */
    public void convertDataSourceSolution(DataSourceSolution solution, TableParameter parameter) {
        if (parameter.equals(cpRequirements)) {
            DefaultTableParameterModel sourceModel = solution.getTableModel();
            DefaultTableParameterModel targetModel = parameter.getTableModel();
            targetModel.setRowCount(0);
            for (int i = 0; i < sourceModel.getRowCount(); i++) {
                String space = (String) sourceModel.getValueAt(i, SPACE_USAGE_COLUMN);

                String spaceType = (String) sourceModel.getValueAt(i, SPACE_TYPE_COLUMN);
                String spaceName = (String) sourceModel.getValueAt(i, SPACE_NAME_COLUMN);
                String spaceNumber = (String) sourceModel.getValueAt(i, SPACE_NUMBER_COLUMN);

                String component = (String) sourceModel.getValueAt(i, COMPONENT_COLUMN);
                Integer min = (Integer) sourceModel.getValueAt(i, MIN_COLUMN);
                Integer max = (Integer) sourceModel.getValueAt(i, MAX_COLUMN);

                // Vector.add(index, value) with index equal to the current size appends, so the
                // values must be added in ascending column order.
                Vector<Object> row = new Vector<Object>(COLUMN_IDS.length);
                row.add(SPACE_USAGE_COLUMN, space);

                row.add(SPACE_TYPE_COLUMN, spaceType);
                row.add(SPACE_NAME_COLUMN, spaceName);
                row.add(SPACE_NUMBER_COLUMN, spaceNumber);

                row.add(COMPONENT_COLUMN, component);
                row.add(MIN_COLUMN, min);
                row.add(MAX_COLUMN, max);
                targetModel.addRow(row);
            }
        }
    }
}
