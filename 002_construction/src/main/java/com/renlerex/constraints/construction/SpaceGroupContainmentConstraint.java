/*
 * Checks the model's space groups against a table of requirements kept in a four-column table
 * parameter, where each row names a group by type, name and number and holds a
 * SpaceGroupRequirement listing the spaces it must contain. A check run goes through preCheck,
 * then check for each space, then postCheck: preCheck resets the shared checkedGroups vector,
 * check adds every checked group to it and files issues for unmatched groups, extra spaces and
 * missing spaces, and postCheck reads it back to report requirement rows that no group in the
 * model matched. Spaces that are not groups are only checked for belonging to some group. The
 * class also builds the settings table editors and the requirement dialog, turns an external data
 * source table into requirement rows, and produces a summary report table of the contained spaces
 * per storey and group.
 */
package com.renlerex.constraints.construction;

import com.renlerex.sae.greenox.CancelParametersSupport;
import com.renlerex.sae.greenox.ConstraintParameter;
import com.renlerex.sae.greenox.ConstraintSettingsPanel;
import com.renlerex.sae.greenox.DecisionState;
import com.renlerex.sae.greenox.DefaultTableParameterModel;
import com.renlerex.sae.greenox.Problem;
import com.renlerex.sae.greenox.ProblemCategory;
import com.renlerex.sae.greenox.TableParameter;
import com.renlerex.sae.greenox.TableParameterSettingPanel;
import com.renlerex.sae.redox.Entity;
import com.renlerex.sae.redox.EntityFilterInterface;
import com.renlerex.sae.redox.Groups;
import com.renlerex.sae.redox.IssueSeverity;
import com.renlerex.sae.redox.Model;
import com.renlerex.sae.renlerex.SEntity;
import com.renlerex.sae.renlerex.construction.SBuilding;
import com.renlerex.sae.renlerex.construction.SBuildingStorey;
import com.renlerex.sae.renlerex.construction.SSpace;
import com.renlerex.sae.renlerex.construction.util.ConstructionUtils;
import com.renlerex.sae.ui.AbstractComboBoxPanelModel;
import com.renlerex.sae.ui.ComboBoxPanelCellEditor;
import com.renlerex.sae.ui.Ui;
import com.renlerex.saf.core.Application;
import com.renlerex.saf.plugins.checkingplugin.rule.DefaultRule;
import com.renlerex.saf.plugins.externaldataplugin.DataSourceSolution;
import com.renlerex.saf.plugins.spacegroupingplugin.SpaceGroupTypes;

import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.Enumeration;
import java.util.EventObject;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Set;
import java.util.Vector;

import javax.swing.DefaultCellEditor;
import javax.swing.JTable;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;
import javax.swing.table.DefaultTableModel;

/**
 *
 * <b>Space group containment</b>
 *
 * Checks if space groups contain correct amount and type of spaces.
 *
 */
public final class SpaceGroupContainmentConstraint extends DefaultRule implements EntityFilterInterface
{

    /**
     * Fixed serial version so saved rules keep loading; readObject reads fields by name, which
     * lets older saved forms of the table be migrated.
     */
    static final long serialVersionUID = -1188395888602816633L;
    /**
     * The requirement table: columns 0 to 2 hold strings identifying a group, where an empty
     * string matches any value, and column 3 holds a SpaceGroupRequirement whose getRequirements()
     * vector has one row per required space kind as [type, name, number, Integer count].
     */
    private TableParameter cpSpaceRequirements = new TableParameter(this, "requiredSpaces", new String[] {
        "SpaceGroupType", "SpaceGroupName", "SpaceGroupNumber", "SpaceRequirements"
    });
    /**
     * Created in createSettingsPanel and used by cancelParameterValues, so the settings panel must
     * be built before a cancel is handled; it is transient and null after deserialization.
     */
    private transient CancelParametersSupport cancelSupport = null;

    // Table column indices
    private static final int SPACEGROUPTYPECOLUMN = 0;
    /**
     * Column indices shared by the table setup, matching, conversion and the dialog; they must
     * follow the column-name order given to cpSpaceRequirements.
     */
    private static final int SPACEGROUPNAMECOLUMN = 1;
    private static final int SPACEGROUPNUMBERCOLUMN = 2;
    /**
     * Protected rather than private, so code outside this class can also reach the requirement
     * column.
     */
    protected static final int SPACEREQUIREMENTCOLUMN = 3;

    /**
     * Not transient, but readObject reads only cpSpaceRequirements, so this is null after loading
     * until preCheck creates it. hasToolsPanel reports a tools panel only when this vector holds
     * entries.
     */
    Vector unknownTypes;

    /**
     * Distinct type, name and number strings gathered from the existing requirement records by
     * createSettingsPanel and extended by the add methods; all three are null until that method
     * runs.
     */
    private transient Vector possibleSpaceTypesVec;
    private transient Vector possibleSpaceNamesVec;
    private transient Vector possibleSpaceNumbersVec;
    /**
     * Groups that passed isCheckedGroup during the current run; created or cleared by preCheck,
     * filled by check and read by postCheck.
     */
    private transient Vector checkedGroups;

    protected Class<? extends Entity> getCheckedClass()
    {
        // check casts every entity it receives straight to SSpace, which relies on this class
        // being the one handed to it.
        return SSpace.class;
    }

    @Override
    public boolean accept(Entity entity)
    {
        // Every entity passes the filter; selecting groups and plain spaces happens inside check.
        return true;
    }

    /**
     * Returns this rule as the entity filter; it accepts all entities.
     */
    public EntityFilterInterface getEntityFilter()
    {
        return this;
    }

    public SpaceGroupContainmentConstraint()
    {
        // The data source requirement is set here for new rules; readObject sets it again because
        // deserialization does not run this constructor.
        cpSpaceRequirements.setDataSourceRequirement(DataSourceRequirements.SPACETYPES_IN_GROUP);
    }

    private void readObject(ObjectInputStream ois) throws ClassNotFoundException, IOException {
        // Fields are read by name so a stream that lacks cpSpaceRequirements yields null instead
        // of failing, and the table can be rebuilt or migrated below.
        ObjectInputStream.GetField gf = ois.readFields();
        cpSpaceRequirements = (TableParameter)gf.get("cpSpaceRequirements", null);
        if (cpSpaceRequirements == null) {
            // no saved parameter, create a new one
            cpSpaceRequirements = new TableParameter(this, "requiredSpaces", new String[] {"SpaceGroupType", "SpaceGroupName", "SpaceGroupNumber", "SpaceRequirements"});
        } else {
            // A table with fewer than four columns is the old two-column form [group type,
            // requirement]. Each row is rebuilt as [type, type, "", requirement]; for example
            // [Office, R] becomes [Office, Office, "", R], so the old type also fills the name
            // column and the number column is left empty, which matches any number.
            if (cpSpaceRequirements.getTableModel().getColumnCount() < 4) {
                // old table format, move data to new
                java.util.ArrayList rows = new java.util.ArrayList();
                for (int i = 0; i < cpSpaceRequirements.getTableModel().getRowCount(); i++) {
                    Vector row = new Vector();
                    row.add(0, cpSpaceRequirements.getTableModel().getValueAt(i, 0));
                    row.add(1, cpSpaceRequirements.getTableModel().getValueAt(i, 0));
                    row.add(2, "");
                    row.add(3, cpSpaceRequirements.getTableModel().getValueAt(i, 1));
                    rows.add(row);
                }
                // The old parameter is removed from the rule's control parameters before its
                // replacement is constructed with this rule as owner.
                removeControlParameter(cpSpaceRequirements);
                cpSpaceRequirements = new TableParameter(this, "requiredSpaces", new String[] {
                    "SpaceGroupType", "SpaceGroupName", "SpaceGroupNumber", "SpaceRequirements"
                });
                DefaultTableParameterModel mod = (DefaultTableParameterModel)cpSpaceRequirements.getTableModel();
                for (int i = 0; i < rows.size(); i++) {
                    // The copied rows are added only after the new four-column parameter exists,
                    // since rows was filled from the old table model.
                    mod.addRow((Vector)rows.get(i));
                }
            }
        }
        // A deserialized parameter is linked to this rule instance again, and the data source
        // requirement set in the constructor is restored.
        cpSpaceRequirements.setRule(this);
        cpSpaceRequirements.setDataSourceRequirement(DataSourceRequirements.SPACETYPES_IN_GROUP);
    }

    /**
     * Initialize GUI
     *
     */
    protected void initUiComponents()
    {
        DefaultTableParameterModel requirementModel = cpSpaceRequirements.getTableModel();
        // Each column gets its own marker class so that setDefaultEditor below, which picks an
        // editor by column class, routes columns 0 to 2 to their own combo box editors and column
        // 3 to the read-only editor.
        requirementModel.setColumnClass(SPACEGROUPTYPECOLUMN, SpaceGroupTypeListModel.class);
        requirementModel.setColumnClass(SPACEGROUPNAMECOLUMN, SpaceGroupNameListModel.class);
        requirementModel.setColumnClass(SPACEGROUPNUMBERCOLUMN, SpaceGroupNumberListModel.class);
        requirementModel.setColumnClass(SPACEREQUIREMENTCOLUMN, SpaceGroupRequirement.class);
        requirementModel.setColumnIdentifiers(cpSpaceRequirements.getColumnNames());

        TableParameterSettingPanel setPan = new TableParameterSettingPanel(cpSpaceRequirements) {
            @Override
			public void addRow() {
                Vector addedRow = new Vector();
                addedRow.add(SPACEGROUPTYPECOLUMN, "");
                addedRow.add(SPACEGROUPNAMECOLUMN, "");
                addedRow.add(SPACEGROUPNUMBERCOLUMN, "");
                addedRow.add(SPACEREQUIREMENTCOLUMN, new SpaceGroupRequirement());
                ((TableParameter)(parameter)).getTableModel().addRow(addedRow);
                // Tells the parameter framework that the table changed after the row is added.
                notifyParameterChange();
            }
        };
        cpSpaceRequirements.setSettingParameterPanel(setPan);

        SpaceGroupTypeListModel typeListModel = new SpaceGroupTypeListModel();
        SpaceGroupNameListModel nameListModel = new SpaceGroupNameListModel();
        SpaceGroupNumberListModel numberListModel = new SpaceGroupNumberListModel();
        JTable reqTable = setPan.getTable();
        // Each combo editor takes the same list model for both of its model arguments; the list
        // models offer values taken from the model's space groups through the shared group filter.
        reqTable.setDefaultEditor(SpaceGroupTypeListModel.class, new ComboBoxPanelCellEditor(typeListModel,
                typeListModel, true));
        reqTable.setDefaultEditor(SpaceGroupNameListModel.class, new ComboBoxPanelCellEditor(nameListModel,
                nameListModel, true));
        reqTable.setDefaultEditor(SpaceGroupNumberListModel.class, new ComboBoxPanelCellEditor(numberListModel,
                numberListModel, true));
        // Double clicks on the table go to reqTable_mouseClicked, which opens the requirement
        // dialog for column 3.
        reqTable.addMouseListener(new MouseAdapter() {
            @Override
			public void mouseClicked(MouseEvent e) { reqTable_mouseClicked(e); }
        });

        DefaultCellEditor ed = new DefaultCellEditor(new JTextField()) {
            private static final long serialVersionUID = 1L;

            @Override
            public boolean isCellEditable(EventObject anEvent) {
                // The requirement column refuses every edit event, so its SpaceGroupRequirement
                // can only be changed through the dialog opened by a double click.
                return false;
            }
        };

        reqTable.setDefaultEditor(SpaceGroupRequirement.class, ed);
    }

    //-------------------------------------------------------------------------
    // Models for combo boxes
    //-------------------------------------------------------------------------

    private static abstract class SpaceGroupModel extends AbstractComboBoxPanelModel
    {
        private static final long serialVersionUID = 1L;

        /**
         * One filter instance is shared by the three list models; it passes only SSpace entities
         * for which isSpaceGroup() is true, so the combo boxes list group values and never plain
         * spaces.
         */
        private final static EntityFilterInterface filter = new EntityFilterInterface() {
            private static final long serialVersionUID = 1L;

            @Override
            public boolean accept(Entity entity)
            {
                return (entity instanceof SSpace && ((SSpace)entity).isSpaceGroup());
            }
        };

        protected EntityFilterInterface getFilter()
        {
            return filter;
        }
    }

    private static class SpaceGroupNameListModel extends SpaceGroupModel
    {
        private static final long serialVersionUID = 1L;

        private SpaceGroupNameListModel()
        {
            super();
        }

        protected Object getInfoValue(Object object)
        {
            // Offers the group's name string as the combo value; the name column matches against
            // the same field in check and postCheck.
            return ((SSpace)object).name.getStringValue();
        }

        protected Class getInfoClass()
        {
            return SSpace.class;
        }
    }

    private static class SpaceGroupNumberListModel extends SpaceGroupModel
    {
        private static final long serialVersionUID = 1L;

        private SpaceGroupNumberListModel()
        {
            super();
        }

        protected Object getInfoValue(Object object)
        {
            // Offers the group's space number string, the value the number column is matched
            // against.
            return ((SSpace)object).spaceNumber.getStringValue();
        }

        protected Class getInfoClass()
        {
            return SSpace.class;
        }
    }

    private static class SpaceGroupTypeListModel extends SpaceGroupModel
    {
        private static final long serialVersionUID = 1L;

        private SpaceGroupTypeListModel()
        {
            super();
        }

        protected Object getInfoValue(Object object)
        {
            // Offers getType(true), the same type form the matching code reads from each space.
            return ((SSpace)object).getType(true);
        }

        protected Class getInfoClass()
        {
            return SSpace.class;
        }
    }

    /**
     * Created on the first double click and then reused for every later requirement edit;
     * transient, so it is null again after deserialization.
     */
    private transient SpaceGroupRequirementDialog dialog = null;

    private void reqTable_mouseClicked(MouseEvent e)
    {

        // open the requirement editor on a left double click
        if (!SwingUtilities.isLeftMouseButton(e) || e.getClickCount() != 2) {
            // Only a left-button double click continues; single clicks and other buttons leave the
            // table as it is.
            return;
        }

        // When a data source solution is attached, the requirement dialog is not opened.
        if (cpSpaceRequirements.getDataSourceSolution() != null) {
            return;
        }

        TableParameterSettingPanel pan = (TableParameterSettingPanel)cpSpaceRequirements.getSettingParameterPanel();
        JTable reqTable = pan.getTable();
        DefaultTableParameterModel tModel = cpSpaceRequirements.getTableModel();
        // The selected cell is taken as the clicked cell; the dialog opens only when it lies in
        // the requirement column.
        int column = reqTable.getSelectedColumn();
        int row = reqTable.getSelectedRow();
        if (column == SPACEREQUIREMENTCOLUMN) {
            if (dialog == null) {
                dialog = new SpaceGroupRequirementDialog(Application.getApplication().getFrame(), this, true);
            }
            // The dialog receives the cell's SpaceGroupRequirement together with its row index,
            // then is centred over the table and shown.
            dialog.setRequirement((SpaceGroupRequirement)tModel.getValueAt(row, column), row);
            Ui.centerInContainer(dialog, reqTable);
            dialog.setVisible(true);

            ((DefaultTableModel)reqTable.getModel()).fireTableCellUpdated(row, column);
        }
    }

    /**
     * Returns false if the rule is not configured or the model has no space groups.
     */
    public boolean isEvaluationPossible()
    {
        // Three conditions in order: the requirement table is not empty, the model has at least
        // one space, and at least one space is a group. getIrrelevantComment tests the same
        // conditions in the same order to pick its message.
        if (ConstraintUtils.isEmpty(cpSpaceRequirements)) {
            return false;
        }

        Model model = getTargetModel();
        if (model.getComponentCount(SSpace.class, true) == 0) {
            return false;
        }

        // check if there is any space that is a space group
        Enumeration enu = model.getEntities(SSpace.class);
        // Stops at the first space group found; the scan runs to the end only when no space is a
        // group.
        while (enu.hasMoreElements()) {
            SSpace aSpace = (SSpace)enu.nextElement();
            if (aSpace.isSpaceGroup()) {
                return true;
            }
        }

        return false;

    }

    /**
     * Gives a comment if the rule is irrelevant
     */
    public String getIrrelevantComment()
    {
        // The branches follow isEvaluationPossible: an empty table gives the common parameter
        // comment, no spaces gives the common class comment, and the remaining case is a model
        // without space groups.
        if (ConstraintUtils.isEmpty(cpSpaceRequirements)) {
            return ConstraintUtils.getCommonIrrelevantComment(cpSpaceRequirements);
        }

        Model model = getTargetModel();
        if (model.getComponentCount(SSpace.class, true) == 0) {
            return ConstraintUtils.getCommonIrrelevantComment(new Class[] {
                SSpace.class
            });
        }
        return getString("irrelevantCommentNoSpaceGroups");
    }

    public boolean hasToolsPanel()
    {
        if (getTargetModel() == null) { // No project
            return false;
        } else if (isChecked() & isEvaluationPossible()) {
            if (unknownTypes == null || unknownTypes.size() == 0) {
                return false;
            }
            return true;
        }
        return false;
    }

    //*****
    //
    //   COMPLIANCE CHECKING
    //
    //*****

    /**
     * Checks a space group against its requirements, or a plain space for belonging to a group.
     *
     * @param entity
     *            the tested entity
     */
    public void check(Entity entity) {
        // Spaces that are not checked groups only get the membership test; checked groups are
        // recorded before anything else so postCheck sees every one of them even when no row
        // matches.
        SSpace aSpace = (SSpace)entity;
        if (!isCheckedGroup(aSpace)) {
            checkIfIsInGroup(aSpace);
            return;
        } else {
            checkedGroups.add(aSpace);
        }

        // find the requirement row matching the group's type, name and number;
        // if none is found, the requirement is missing
        SpaceGroupRequirement reqObject = null;
        // getMatchingRow looks up the row matching the group on the type, name and number columns;
        // a negative result means no row matched and yields a missing-requirement issue instead of
        // the content checks.
        int matchRow = ConstraintUtils.getMatchingRow(aSpace, (DefaultTableParameterModel)cpSpaceRequirements
                .getTableModel(), SPACEGROUPTYPECOLUMN, SPACEGROUPNAMECOLUMN, SPACEGROUPNUMBERCOLUMN);
        if (matchRow >= 0) {
            reqObject = (SpaceGroupRequirement)cpSpaceRequirements.getTableModel().getValueAt(matchRow,
                    SPACEREQUIREMENTCOLUMN);
        }

        if (reqObject == null) {
            createMissingRequirementIssue(aSpace);
            return;
        }

        // checks if there are extra spaces
        SSpace[] extraSpaces = getExtraSpaces(aSpace, reqObject);
        if (extraSpaces.length > 0) {
            createExtraSpacesIssue(aSpace, reqObject, extraSpaces);
        }

        // checks missing spaces
        Vector missingSpaces = getMissingSpaceTypes(aSpace, reqObject);
        if (missingSpaces.size() > 0) {
            createMissingSpacesIssue(aSpace, reqObject, missingSpaces);
        }
    }

    @Override
    public void preCheck()
    {
        // Recreates or clears the per-run state; check adds to checkedGroups without a null test,
        // so preCheck has to run before the first check call.
        if (unknownTypes == null) {
            unknownTypes = new Vector();
        } else {
            unknownTypes.clear();
        }

        if (checkedGroups == null) {
            checkedGroups = new Vector();
        } else {
            checkedGroups.clear();
        }
    }

    @Override
    public void postCheck()
    {
        // check if all required space groups were found in model
        DefaultTableParameterModel model = (DefaultTableParameterModel)cpSpaceRequirements.getTableModel();
        // For each requirement row the recorded groups are searched with the same
        // empty-matches-any rule as the space checks; a row that matches no checked group gets one
        // not-in-model issue keyed by its row index.
        for (int i = 0; i < model.getRowCount(); i++) {
            String type = (String)model.getValueAt(i, SPACEGROUPTYPECOLUMN);
            String name = (String)model.getValueAt(i, SPACEGROUPNAMECOLUMN);
            String number = (String)model.getValueAt(i, SPACEGROUPNUMBERCOLUMN);
            boolean status = false;
            Enumeration enu = checkedGroups.elements();
            while (enu.hasMoreElements()) {
                SSpace aSpace = (SSpace)enu.nextElement();
                String thisSpaceType = aSpace.getType(true);
                String thisSpaceName = aSpace.name.getStringValue();
                String thisSpaceNumber = aSpace.spaceNumber.getStringValue();
                boolean typeOk = type.trim().length() == 0; // because empty "column matches always"
                if (!typeOk) {
                    typeOk = ConstraintUtils.isValueIncluded(type, thisSpaceType, false);
                }
                boolean nameOk = name.trim().length() == 0; // because empty "column matches always"
                if (!nameOk) {
                    nameOk = ConstraintUtils.isValueIncluded(name, thisSpaceName, false);
                }
                boolean numberOk = number.trim().length() == 0; // because empty "column matches always"
                if (!numberOk) {
                    numberOk = ConstraintUtils.isValueIncluded(number, thisSpaceNumber, false);
                }
                if (typeOk && nameOk && numberOk) {
                    status = true;
                    break;
                }
            }
            if (!status) {
                createNotInModelIssue(i);
            }
        }
    }

    /**
     * Is given space a checked space group ?
     *
     * @param space
     *            space to check
     * @return true if it is
     */
    private boolean isCheckedGroup(SSpace space)
    {
        // A checked group must both report isSpaceGroup() and carry a group type other than
        // NOT_SPACE_GROUP; a group with that type is passed to checkIfIsInGroup, which ignores it.
        return space.isSpaceGroup() && space.spaceGroupType.getValue() != SpaceGroupTypes.NOT_SPACE_GROUP;
    }

    /**
     * Creates an issue if the given space is not inside any space group.
     *
     * @param aSpace
     *            possible space
     */
    private void checkIfIsInGroup(SSpace aSpace)
    {
        if (aSpace.isSpaceGroup()) {
            return; // groups are always fine this way
        }

        // this checks if space is inside group. if not creates issue
        if (aSpace.getRelated(Groups.class, false, SSpace.class).size() == 0) {
            String st = aSpace.getType(true);
            // The key is built from the space type, so all outside spaces of one type use the same
            // problem key, and every such issue goes into the one outside-spaces category.
            Object probKey = "OUTSIDEGROUPS" + st;
            Problem prob = createProblem(probKey, IssueSeverity.MINOR);
            Object[] args = new Object[] {
                st
            };
            prob.setName(getString("outsideSpaceIssueName", args));
            prob.addEntity(aSpace);
            prob.setGeneratedComment(getString("outsideSpaceIssueDesc", args));

            Object catKey = "OUSIDE_SPACES";
            ProblemCategory probCat = getCategory(catKey);
            probCat.addIssue(prob);
            probCat.setName(getString("outsideSpaceCat"));
        }
    }

    /**
     * Is there extra spaces of type inside group than what is required.
     *
     * @param group
     *            group to check
     * @param reqObject
     *            spaces that are required
     * @return Array of extra spaces
     */
    private SSpace[] getExtraSpaces(SSpace group, SpaceGroupRequirement reqObject)
    {
        // Works on the set of spaces related to the group through Groups with the flag true;
        // removeAll changes this set directly, and what remains after every requirement row is
        // returned as extra.
        Set groupSpaces = group.getRelated(Groups.class, true, SSpace.class);
        Vector reqs = reqObject.getRequirements();

        Enumeration enu = reqs.elements();
        while (enu.hasMoreElements()) {
            // processed object current group's each requirement
            Vector spaceRow = (Vector)enu.nextElement();
            String st = (String)spaceRow.get(0);
            String sname = (String)spaceRow.get(1);
            String snumber = (String)spaceRow.get(2);
            // The count is read as an Integer, so every requirement record needs a non-null
            // Integer at index 3.
            int reqCount = ((Integer)spaceRow.get(3)).intValue();
            int findSpaces = 0;
            ArrayList removedSpaces = new ArrayList();
            Iterator ite2 = groupSpaces.iterator();
            while (ite2.hasNext()) {
                SSpace aSpace = (SSpace)ite2.next();
                String thisSpaceType = aSpace.getType(true);
                String thisSpaceName = aSpace.name.getStringValue();
                String thisSpaceNumber = aSpace.spaceNumber.getStringValue();
                boolean typeOk = st.trim().length() == 0; // because empty "column matches always"
                if (!typeOk) {
                    typeOk = ConstraintUtils.isValueIncluded(st, thisSpaceType, false);
                }
                boolean nameOk = sname.trim().length() == 0; // because empty "column matches always"
                if (!nameOk) {
                    nameOk = ConstraintUtils.isValueIncluded(sname, thisSpaceName, false);
                }
                boolean numberOk = snumber.trim().length() == 0; // because empty "column matches always"
                if (!numberOk) {
                    numberOk = ConstraintUtils.isValueIncluded(snumber, thisSpaceNumber, false);
                }
                // At most reqCount matching spaces are taken per requirement row, in set iteration
                // order. For example, a row [Office, "", "", 2] against a group holding three
                // offices and one storage room takes two offices, leaving one office and the
                // storage room as two extra spaces.
                if (typeOk && nameOk && numberOk && findSpaces < reqCount) {
                    // remove spaces of that type that matches
                    removedSpaces.add(aSpace);
                    findSpaces++;
                }
            }
            // Removing the taken spaces after each row stops one space from satisfying two
            // requirement rows; a space that matches several rows is taken by the first row that
            // still needs one.
            groupSpaces.removeAll(removedSpaces); // these was ok, remove from list for next requirement check
        }
        // all requirements goes through, what left are extra
        return (SSpace[])groupSpaces.toArray(new SSpace[groupSpaces.size()]);
    }

    /**
     * Are all required spaces Inside group.
     *
     * @param group
     *            group to check
     * @param reqObject
     *            spaces that are required
     * @return Vector(of Vector) of missing spaces
     */
    private Vector getMissingSpaceTypes(SSpace group, SpaceGroupRequirement reqObject)
    {
        Vector requiredSpaces = new Vector();
        Vector reqs = reqObject.getRequirements();

        Enumeration enu = reqs.elements();
        while (enu.hasMoreElements()) {
            // processed object current group's each requirement
            Vector spaceRow = (Vector)enu.nextElement();
            String st = (String)spaceRow.get(0);
            String sname = (String)spaceRow.get(1);
            String snumber = (String)spaceRow.get(2);
            // Each requirement row is expanded into count separate slots [type, name, number,
            // found flag], so a row needing three offices becomes three slots, each of which one
            // contained space can fill.
            Vector spaceReq = new Vector();
            spaceReq.add(0, st);
            spaceReq.add(1, sname);
            spaceReq.add(2, snumber);
            spaceReq.add(3, Boolean.FALSE);
            int reqCount = ((Integer)spaceRow.get(3)).intValue();
            for (int i = 0; i < reqCount; i++) {
                if (i == 0) {
                    requiredSpaces.add(spaceReq);
                } else {
                    // Later slots are clones so that each slot's found flag at index 3 can be
                    // replaced on its own vector without touching the others.
                    Vector newSpaceRec = (Vector)spaceReq.clone();
                    requiredSpaces.add(newSpaceRec);
                }
            }
        }

        // all requested object's in one vector, then goes throuch all spaces that are inside group and mark them
        Iterator ite = group.getRelated(Groups.class, true, SSpace.class).iterator();
        while (ite.hasNext()) {
            SSpace aSpace = (SSpace)ite.next();
            String thisSpaceType = aSpace.getType(true);
            String thisSpaceName = aSpace.name.getStringValue();
            String thisSpaceNumber = aSpace.spaceNumber.getStringValue();

            enu = requiredSpaces.elements();
            while (enu.hasMoreElements()) {
                // processed object current group's each requirement
                Vector req = (Vector)enu.nextElement();
                if (((Boolean)req.get(3)).booleanValue()) {
                    continue;
                } // this has been found allready
                String st = (String)req.get(0);
                String sname = (String)req.get(1);
                String snumber = (String)req.get(2);

                boolean typeOk = st.trim().length() == 0; // because empty "column matches always"
                if (!typeOk) {
                    typeOk = ConstraintUtils.isValueIncluded(st, thisSpaceType, false);
                }
                boolean nameOk = sname.trim().length() == 0; // because empty "column matches always"
                if (!nameOk) {
                    nameOk = ConstraintUtils.isValueIncluded(sname, thisSpaceName, false);
                }
                boolean numberOk = snumber.trim().length() == 0; // because empty "column matches always"
                if (!numberOk) {
                    numberOk = ConstraintUtils.isValueIncluded(snumber, thisSpaceNumber, false);
                }
                if (typeOk && nameOk && numberOk) {
                    // remove from list. since space is about same type/ number / name, and inside group
                    req.remove(3);
                    req.add(3, Boolean.TRUE);
                    break; // continiu loop with next Space
                }
            }
        }

        // find all not found requiets and put to new vector
        Vector retVec = new Vector();
        // Slots whose flag is still FALSE are returned, one per missing space, so a kind missing
        // twice appears twice; getPrettyMissingType later folds the copies into a count.
        enu = requiredSpaces.elements();
        while (enu.hasMoreElements()) {
            Vector vec = (Vector)enu.nextElement();
            if (!((Boolean)vec.get(3)).booleanValue()) {
                retVec.add(vec);
            }
        }
        return retVec;
    }

    /**
     * Creates an issue for a space group that has no matching requirement row.
     *
     * @param aSpace
     *            the space group
     */
    private void createMissingRequirementIssue(SSpace aSpace)
    {
        // The key is built from the group's toString(), so each group has its own
        // missing-requirement key.
        Object probKey = aSpace.toString() + "MISSING_REQUIREMENT";
        Problem prob = createProblem(probKey, IssueSeverity.MINOR);

        Object[] args = new Object[] {
            aSpace.getDisplayName()
        };
        prob.setName(getString("notInListIssueName", args));

        prob.addEntity(aSpace);
        // The group's contained spaces are attached as information so the issue shows what the
        // unlisted group holds.
        prob.addInvolvedEntities(aSpace.getRelated(Groups.class, true, SSpace.class), DecisionState.INFORMATION);
        prob.setGeneratedComment(getString("notInListIssueDesc", args));

        // The issue goes into a not-in-list subcategory under the inadequate-information main
        // category; both names are set from the string resources after the issue is added.
        String mainCatKey = "INADEQUATE_INFO";
        String subCatKey = "NOT_IN_LIST";
        ProblemCategory mainCategory = getCategory(mainCatKey);
        ProblemCategory subCategory = getSubCategory(subCatKey, mainCategory);

        subCategory.addIssue(prob);
        subCategory.setName(getString("notInListCat"));
        mainCategory.setName(getString("catInadequateInfo"));
    }

    /**
     * Creates issue of not found require
     *
     * @param reqRow
     *            row that is not found from model
     */
    private void createNotInModelIssue(int reqRow)
    {
        // Keyed by row index, so each unmatched requirement row gives its own issue.
        Object probKey = "NOT_IN_MODEL_" + reqRow;
        Problem prob = createProblem(probKey, IssueSeverity.MINOR);

        // creates pretty string
        String type = (String)cpSpaceRequirements.getTableModel().getValueAt(reqRow, SPACEGROUPTYPECOLUMN);
        String name = (String)cpSpaceRequirements.getTableModel().getValueAt(reqRow, SPACEGROUPNAMECOLUMN);
        String number = (String)cpSpaceRequirements.getTableModel().getValueAt(reqRow, SPACEGROUPNUMBERCOLUMN);
        // The row's type, name and number are joined by getPrettySpaceIdentification into one
        // readable label for the issue name and description.
        String prettyReq = ConstraintUtils.getPrettySpaceIdentification(type, name, number);
        Object[] args = new Object[] {
            prettyReq
        };
        prob.setName(getString("notInModelIssueName", args));
        // No group exists to attach, so the building found in the target model is used as the
        // issue's entity.
        prob.addEntity((getTargetModel().find(SBuilding.class)));
        prob.setGeneratedComment(getString("notInModelIssueDesc", args));

        Object catKey = "NOT_IN_MODEL";
        ProblemCategory probCat = getCategory(catKey);
        probCat.addIssue(prob);
        probCat.setName(getString("notInModelCat"));

    }

    /**
     * Creates extra spaces issue .
     *
     * @param group
     *            group that is not ok
     * @param req
     *            SpaceGroupRequirement that requires items
     * @param extraSpaces
     *            array of Items that are extra
     */
    private void createExtraSpacesIssue(SSpace group, SpaceGroupRequirement req, SSpace[] extraSpaces)
    {
        // NORMAL severity, keyed per group; missing spaces are MAJOR and the other issues MINOR.
        Object probKey = group.toString() + "EXTRA_SPACES";
        Problem prob = createProblem(probKey, IssueSeverity.NORMAL);
        Object[] args = new Object[] {
            group.getDisplayName(), String.valueOf(extraSpaces.length), req.toString()
        };
        prob.setName(getString("extraSpacesIssueName", args));
        prob.addEntity(group);

        // all other contained spaces will be informations
        Iterator ite = group.getRelated(Groups.class, true, SSpace.class).iterator();

        // Every contained space is attached, and those not in extraSpaces are set to INFORMATION,
        // so only the extra spaces keep the issue's default decision state. Matching uses equals
        // against each element of the array.
        while (ite.hasNext()) {
            SSpace aSpace = (SSpace)ite.next();
            prob.addEntity(aSpace);
            // check if this space is inside extra spaces
            boolean status = false;
            for (int i = 0; i < extraSpaces.length; i++) {
                if (aSpace.equals(extraSpaces[i])) {
                    status = true;
                    break;
                }
            }
            if (!status) {
                prob.assignDecisionState(aSpace, DecisionState.INFORMATION);
            }
        }

        prob.setGeneratedComment(getString("extraSpacesIssueDesc", args));

        Object catKey = "TOO_MANY_SPACES";
        ProblemCategory probCat = getCategory(catKey);
        probCat.addIssue(prob);
        probCat.setName(getString("extraSpacesCat"));
    }

    /**
     * Creates missing spaces issue .
     *
     * @param group
     *            group that is not ok
     * @param req
     *            SpaceGroupRequirement that requires items
     * @param missingTypes
     *            vector(of vector) of Items that are missing
     */
    private void createMissingSpacesIssue(SSpace group, SpaceGroupRequirement req, Vector missingTypes)
    {
        Object probKey = group.toString() + "MISSING_SPACE";
        Problem prob = createProblem(probKey, IssueSeverity.MAJOR);

        // create Pretty List of special types
        String missTypes = getPrettyMissingType(missingTypes);
        Object[] args = new Object[] {
            group.getDisplayName(), req.toString(), missTypes
        };
        prob.setName(getString("missingSpacesIssueName", args));
        prob.addEntity(group);
        // All contained spaces are attached as information so the issue shows what the group holds
        // next to what is missing.
        prob.addInvolvedEntities(group.getRelated(Groups.class, true, SSpace.class), DecisionState.INFORMATION);
        prob.setGeneratedComment(getString("missingSpacesIssueDesc", args));

        Object catKey = "MISSINGS_SPACES";
        ProblemCategory probCat = getCategory(catKey);
        probCat.addIssue(prob);
        probCat.setName(getString("missingSpacesCat"));
    }

    /**
     * Builds a readable list of missing spaces with their counts.
     *
     * @param missingTypes
     *            vector(of vector) of Items that are missing
     * @return String describing missing spaces
     */
    private String getPrettyMissingType(Vector missingTypes)
    {
        Hashtable types = new Hashtable(); // key is string and value is amount of types missing
        Enumeration enu = missingTypes.elements();
        boolean status = false;
        while (enu.hasMoreElements()) {
            Vector vec = (Vector)enu.nextElement();
            String pretty = ConstraintUtils.getPrettySpaceIdentification((String)vec
                    .get(0), (String)vec.get(1),
                    (String)vec.get(2));
            // Counts slots per label with the Hashtable: an existing key has its count raised by
            // one, a new label starts at one.
            Enumeration ite = types.keys();
            status = false;
            while (ite.hasMoreElements()) {
                String key = (String)ite.nextElement();
                if (key.equals(pretty)) {
                    Integer count = (Integer)types.get(key);
                    types.put(key, new Integer(count.intValue() + 1));
                    status = true;
                    break;
                }
            }
            if (!status) {
                types.put(pretty, new Integer(1));
            }
        }
        String retValue = "";
        enu = types.keys();
        // Joins entries as label(count) separated by commas; for example, two office slots and one
        // storage slot give two entries with counts 2 and 1, in Hashtable key order.
        while (enu.hasMoreElements()) {
            if (retValue.length() > 0) {
                retValue = retValue + ", ";
            }
            String key = (String)enu.nextElement();
            retValue = retValue + key + "(" + ((Integer)types.get(key)).intValue() + ")";
        }
        return retValue;
    }

    /**
     * Called parameter dialog is cancelled
     *
     */
    void cancelParameterValues()
    {
        // Delegates to the support object created in createSettingsPanel.
        cancelSupport.cancel();
    } // cancelParameterValues

    // ----------------------------------------------------------------------------------------
    protected Vector getPossibleSpaceTypes()
    {
        return possibleSpaceTypesVec;
    }

    protected Vector getPossibleSpaceNames()
    {
        return possibleSpaceNamesVec;
    }

    protected Vector getPossibleSpaceNumbers()
    {
        return possibleSpaceNumbersVec;
    }

    protected void addPossibleSpaceType(String aType)
    {
        // The add methods keep each vector free of duplicates and need createSettingsPanel to have
        // created the vectors first.
        if (!possibleSpaceTypesVec.contains(aType)) {
            possibleSpaceTypesVec.add(aType);
        }
    }

    protected void addPossibleSpaceName(String aName)
    {
        if (!possibleSpaceNamesVec.contains(aName)) {
            possibleSpaceNamesVec.add(aName);
        }
    }

    protected void addPossibleSpaceNumber(String aNumber)
    {
        if (!possibleSpaceNumbersVec.contains(aNumber)) {
            possibleSpaceNumbersVec.add(aNumber);
        }
    }

    protected TableParameter getTableParameter()
    {
        return cpSpaceRequirements;
    }

    @Override
    protected ConstraintSettingsPanel createSettingsPanel()
    {
        // Resets the suggestion vectors and the cancel support each time a settings panel is
        // built, then fills the vectors from the type, name and number of every requirement record
        // before the superclass builds the panel.
        possibleSpaceTypesVec = new Vector();
        possibleSpaceNamesVec = new Vector();
        possibleSpaceNumbersVec = new Vector();
        cancelSupport = new CancelParametersSupport(this);
        DefaultTableParameterModel mod = cpSpaceRequirements.getTableModel();
        for (int i = 0; i < mod.getRowCount(); i++) {
            // Every row's column 3 must hold a SpaceGroupRequirement, because getRequirements() is
            // called on it without a null check.
            SpaceGroupRequirement req = (SpaceGroupRequirement)mod.getValueAt(i, SPACEREQUIREMENTCOLUMN);
            Enumeration enu = req.getRequirements().elements();
            while (enu.hasMoreElements()) {
                Vector vec = (Vector)enu.nextElement();
                addPossibleSpaceType((String)vec.get(0));
                addPossibleSpaceName((String)vec.get(1));
                addPossibleSpaceNumber((String)vec.get(2));
            }
        }
        return super.createSettingsPanel();
    }

    // --------------------------------------------------------------------------------------------
    /**
     * Converts a DataSourceSolution to control parameter values
     *
     * @param solution
     *            the DataSourceSolution to convert
     * @param parameter
     *            the parameter whose value must be adjusted using the solution
     */
    public void convertDataSourceSolution(DataSourceSolution solution, TableParameter parameter)
    {
        // The source table has seven columns: group type, name and number, space type, name and
        // number, and an Integer count. The target table is emptied first, so the conversion
        // replaces all existing rows.
        DefaultTableParameterModel sourceModel = (DefaultTableParameterModel)solution.getTableModel();
        DefaultTableParameterModel targetModel = (DefaultTableParameterModel)parameter.getTableModel();

        // Clear the existing value
        targetModel.setRowCount(0);
        String oldGroupType = "";
        String oldGroupName = "";
        String oldGroupNumber = "";

        Vector finalRows = new Vector();
        for (int i = 0; i < sourceModel.getRowCount(); i++) {
            String spaceGroupType = (String)sourceModel.getValueAt(i, 0);
            String spaceGroupName = (String)sourceModel.getValueAt(i, 1);
            String spaceGroupNumber = (String)sourceModel.getValueAt(i, 2);
            String spaceType = (String)sourceModel.getValueAt(i, 3);
            String spaceName = (String)sourceModel.getValueAt(i, 4);
            String spaceNumber = (String)sourceModel.getValueAt(i, 5);
            Integer count = (Integer)sourceModel.getValueAt(i, 6);
            // Blank group columns are filled down from the last non-blank value of that same
            // column, each column on its own. For example, a row [Office group, A, 1, Office, "",
            // "", 2] followed by ["", "", "", Storage, "", "", 1] puts both space records under
            // group Office group, A, 1. Blank values before any non-blank value of that column
            // stay empty.
            if (spaceGroupType == null || spaceGroupType.trim().length() == 0) {
                if (oldGroupType.length() > 0) {
                    spaceGroupType = oldGroupType;
                } else {
                    // unassigned at the beginning, can't do anything!
                    spaceGroupType = "";
                }
            } else {
                oldGroupType = spaceGroupType;
            }
            if (spaceGroupName == null || spaceGroupName.trim().length() == 0) {
                if (oldGroupName.length() > 0) {
                    spaceGroupName = oldGroupName;
                } else {
                    // unassigned at the beginning, can't do anything!
                    spaceGroupName = "";
                }
            } else {
                oldGroupName = spaceGroupName;
            }
            if (spaceGroupNumber == null || spaceGroupNumber.trim().length() == 0) {
                if (oldGroupNumber.length() > 0) {
                    spaceGroupNumber = oldGroupNumber;
                } else {
                    // unassigned at the beginning, can't do anything!
                    spaceGroupNumber = "";
                }
            } else {
                oldGroupNumber = spaceGroupNumber;
            }

            // A row whose three group columns are all still empty after the fill-down cannot be
            // tied to a group and is skipped.
            if (spaceGroupType.length() == 0 && spaceGroupName.length() == 0 && spaceGroupNumber.length() == 0) {
                // can't process orphans
                continue;
            }

            if (spaceType == null) {
                spaceType = "";
            }
            if (spaceName == null) {
                spaceName = "";
            }
            if (spaceNumber == null) {
                spaceNumber = "";
            }
            // A record is taken only when it names a space by at least one of type, name or number
            // and has a count; other rows are skipped, though they still update the fill-down
            // values above.
            if ((spaceType.length() != 0 || spaceName.length() != 0 || spaceNumber.length() != 0) && count != null) {
                Enumeration enu = finalRows.elements();
                Vector myRow = new Vector();

                // check if target has same rule allready there
                while (enu.hasMoreElements()) {
                    Vector values = (Vector)enu.nextElement();
                    // An existing result row is reused when all three group strings are equal, so
                    // records for the same group collect in one requirements vector.
                    if (spaceGroupType.equals(values.get(SPACEGROUPTYPECOLUMN))
                            && spaceGroupName.equals(values.get(SPACEGROUPNAMECOLUMN))
                            && spaceGroupNumber.equals(values.get(SPACEGROUPNUMBERCOLUMN))) {
                        // it has
                        myRow = values;
                        break;
                    }
                }
                if (myRow.size() == 0) {
                    // have to add new one
                    myRow.add(0, spaceGroupType);
                    myRow.add(1, spaceGroupName);
                    myRow.add(2, spaceGroupNumber);
                    finalRows.add(myRow);
                }

                // have to add or change space requirements
                Vector myRowRequirements = null;
                // At this point index 3 holds a plain vector of [type, name, number, count]
                // records; the wrapping loop below turns it into a SpaceGroupRequirement.
                if (myRow.size() > 3) {
                    myRowRequirements = (Vector)myRow.get(3);
                } else {
                    myRowRequirements = new Vector();
                }
                Vector newRec = new Vector();
                newRec.add(0, spaceType);
                newRec.add(1, spaceName);
                newRec.add(2, spaceNumber);
                newRec.add(3, count);
                myRowRequirements.add(newRec);
                myRow.add(3, myRowRequirements);
            }

        }
        // wrap each row's requirements in a SpaceGroupRequirement, then set rows back to table
        Enumeration enu = finalRows.elements();
        // Each row's record vector is wrapped in a SpaceGroupRequirement, the object the
        // requirement column and the check code expect, before any row is added to the table.
        while (enu.hasMoreElements()) {
            Vector myRow = (Vector)enu.nextElement();
            Vector myRowRequirements = (Vector)myRow.get(3);
            SpaceGroupRequirement rr = new SpaceGroupRequirement(myRowRequirements);
            myRow.set(3, rr);
        }
        enu = finalRows.elements();
        while (enu.hasMoreElements()) {
            Vector vec = (Vector)enu.nextElement();
            targetModel.addRow(vec);
        }
    } // convertDataSourceSolution

    // ---------------------------------------------------------------------------------------------------
    /**
     * Return a list of control parameters whose values can be included in a report.
     *
     * @return the report table parameter
     */
    public ConstraintParameter[] getReportParameters()
    {
        // Which columns should be included
        boolean spaceGroupTypesUsed = false;
        // A report column is kept only when some requirement row or record actually uses it; group
        // and space numbers never get a report column.
        boolean spaceGroupNamesUsed = false;
        boolean spaceTypesUsed = false;
        boolean spaceNamesUsed = false;

        DefaultTableParameterModel tm = (DefaultTableParameterModel)cpSpaceRequirements.getTableModel();
        for (int i = 0; i < tm.getRowCount(); i++) {
            String value = (String)tm.getValueAt(i, 0);
            if (value != null && value.trim().length() > 0) {
                spaceGroupTypesUsed = true;
            }
            value = (String)tm.getValueAt(i, 1);
            if (value != null && value.trim().length() > 0) {
                spaceGroupNamesUsed = true;
            }
            SpaceGroupRequirement req = (SpaceGroupRequirement)tm.getValueAt(i, 3);
            if (req != null) {
                Vector list = req.getRequirements();
                Enumeration enu = list.elements();
                while (enu.hasMoreElements()) {
                    Vector row = (Vector)enu.nextElement();
                    value = (String)row.get(0);
                    if (value != null && value.trim().length() > 0) {
                        spaceTypesUsed = true;
                    }
                    value = (String)row.get(1);
                    if (value != null && value.trim().length() > 0) {
                        spaceNamesUsed = true;
                    }
                    // The inner scan stops once both space flags are set, and the outer loop stops
                    // once all four flags are set, since later rows cannot change anything.
                    if (spaceTypesUsed && spaceNamesUsed) {
                        break;
                    }
                }
            }
            if (spaceGroupTypesUsed && spaceGroupNamesUsed && spaceTypesUsed && spaceNamesUsed) {
                break;
            }
        }

        // At least one group column and one space column always appear: when neither of a pair is
        // used, the name column is switched on.
        if (!spaceGroupTypesUsed && !spaceGroupNamesUsed) {
            spaceGroupNamesUsed = true;
        }
        if (!spaceTypesUsed && !spaceNamesUsed) {
            spaceNamesUsed = true;
        }

        // build the table, first the column names
        int columnCount = 2;
        if (spaceGroupTypesUsed) {
            columnCount++;
        }
        if (spaceGroupNamesUsed) {
            columnCount++;
        }
        if (spaceTypesUsed) {
            columnCount++;
        }
        if (spaceNamesUsed) {
            columnCount++;
        }
        String[] columnIndentifiers = getColumnIdentifiers(columnCount, spaceGroupTypesUsed, spaceGroupNamesUsed,
                spaceTypesUsed, spaceNamesUsed);

        // Collect the data from current model
        // Space Groups can be checked by type, name and number
        // Spaces also have types, names and numbers
        // We combine all and show the results in a summary table
        ArrayList reportedLines = new ArrayList();
        // Counts the plain spaces of each checked group, skipping nested groups. Spaces with equal
        // storey, group, type and name share one report line; when a column is off its value is
        // blanked so that spaces differing only there merge.
        Enumeration enu = this.getTargetModel().getEntities(SSpace.class);
        while (enu.hasMoreElements()) {
            SSpace aGroup = (SSpace)enu.nextElement();
            // The storey is taken from the group, so every line for a group uses the group's
            // storey.
            SEntity storey = ConstructionUtils.getStoreyObject(aGroup);
            if (this.isCheckedGroup(aGroup)) {
                Iterator ite = aGroup.getRelated(Groups.class, true, SSpace.class).iterator();
                while (ite.hasNext()) {
                    SSpace aSpace = (SSpace)ite.next();
                    if (aSpace.isSpaceGroup()) {
                        continue;
                    }
                    String st = aSpace.getType(true);
                    if (!spaceTypesUsed) {
                        st = "";
                    }
                    String spaceName = aSpace.name.getStringValue();
                    if (!spaceNamesUsed) {
                        spaceName = "";
                    }
                    Iterator ite2 = reportedLines.iterator();
                    SpaceGroupReportObject ob = null;
                    while (ite2.hasNext()) {
                        SpaceGroupReportObject testObject = (SpaceGroupReportObject)ite2.next();
                        if (testObject.isSimilar(storey, aGroup, st, spaceName)) {
                            ob = testObject;
                            // same report object found from table
                            ob.addSpace();
                            break;
                        }
                    }
                    if (ob == null) {
                        ob = new SpaceGroupReportObject(storey, aGroup, st, spaceName);
                        reportedLines.add(ob);
                    }
                }
            }
        }
        SpaceGroupReportObject[] dataArray = (SpaceGroupReportObject[])reportedLines
                .toArray(new SpaceGroupReportObject[reportedLines.size()]);
        // Sorted by storey, group name and space type so that lines for one storey are adjacent,
        // which the blanking of repeated storey names below relies on.
        Arrays.sort(dataArray, new SpaceGroupReportObjectComparator());

        // now we have a sorted table. Insert it into a table parameter
        Object[][] data = new Object[dataArray.length][columnCount];
        for (int i = 0; i < dataArray.length; i++) {
            String value1 = dataArray[i].getStoreyName();
            // Only the first line of a run of equal storey names shows the name; following lines
            // get an empty string.
            if (i > 0) {
                // If this storey is the same as the previous one, leave the storey name as an empty string
                if (value1.equals(dataArray[i - 1].getStoreyName())) {
                    value1 = "";
                }
            }

            // j moves through the columns in the same order getColumnIdentifiers uses, and the
            // count always takes the last column.
            int j = 0;
            data[i][j] = value1;

            if (spaceGroupTypesUsed) {
                j++;
                data[i][j] = dataArray[i].getGroupType();
            }
            if (spaceGroupNamesUsed) {
                j++;
                data[i][j] = dataArray[i].getGroupName();
            }
            if (spaceTypesUsed) {
                j++;
                data[i][j] = dataArray[i].getSpaceType();
            }
            if (spaceNamesUsed) {
                j++;
                data[i][j] = dataArray[i].getSpaceName();
            }
            j++;
            data[i][j] = new Integer(dataArray[i].getCount());
        }

        // Create a table parameter with the data
        TableParameter par = new TableParameter(this, "reportTable", columnIndentifiers);
        ((DefaultTableParameterModel)par.getTableModel()).setDataVector(data, par.getColumnNames());
        // The report table is constructed with this rule as owner and then removed from the rule's
        // control parameters; it is only returned in the array.
        removeControlParameter(par);

        // now we're done
        ConstraintParameter[] conPar = new ConstraintParameter[1];
        conPar[0] = par;
        return conPar;
    } // getReportParameters

    // ---------------------------------------------------------------------------------------------------
    private String[] getColumnIdentifiers(int columnCount, boolean spaceGroupType, boolean spaceGroupName, boolean spaceType, boolean spaceName)
    {
        // Builds names in the column order getReportParameters fills; columnCount must equal two
        // plus the number of true flags, or the array is too small or leaves trailing entries
        // null.
        String[] columnNames = new String[columnCount];
        int i = 0;
        columnNames[i] = "BuildingStorey";
        if (spaceGroupType) {
            i++;
            columnNames[i] = "GroupType";
        }
        if (spaceGroupName) {
            i++;
            columnNames[i] = "GroupName";
        }
        if (spaceType) {
            i++;
            columnNames[i] = "ColumnType";
        }
        if (spaceName) {
            i++;
            columnNames[i] = "ColumnName";
        }
        i++;
        columnNames[i] = "ColumnCount";
        return columnNames;
    } // getColumnIdentifiers

    // ---------------------------------------------------------------------------------------------------
    // Object to store the contained spaces in a report
    class SpaceGroupReportObject {
        /**
         * One report line: a storey, a group and a space type and name, plus how many contained
         * spaces share them; count starts at 1 for the space that created the line.
         */
        SEntity storey;
        SSpace group;
        String spaceType;
        String spaceName;
        int count;

        SpaceGroupReportObject(SEntity sto, SSpace spacegr, String type, String name) {
            this.storey = sto;
            this.group = spacegr;
            this.spaceType = type;
            this.spaceName = name;
            this.count = 1;
        }

        boolean isSimilar(SEntity sto, SSpace spacegr, String type, String name) {
            // Compares with equals, so the storey and group must be the same entities and the type
            // and name strings equal; blanked columns compare as empty strings.
            if (sto.equals(this.storey) && spacegr.equals(this.group) && type.equals(this.spaceType) && name.equals(this.spaceName)) {
                return true;
            } else {
                return false;
            }
        }

        void addSpace() {
            count++;
        }

        /**
         * Uses the storey's name when it is an SBuildingStorey with a non-blank name; otherwise it
         * falls back to the entity's display name.
         */
        String getStoreyName() {
            String name = null;
            if (this.storey instanceof SBuildingStorey) {
                name = ((SBuildingStorey)storey).name.getStringValue();
            }
            if (name == null || "".equals(name.trim())) {
                // No name, use display name instead
                name = this.storey.getDisplayName();
            }
            return name;
        }

        /**
         * Storeys that are not SBuildingStorey sort as number -10, placing them before storeys
         * with higher numbers.
         */
        int getStoreyNumber() {
            if (this.storey instanceof SBuildingStorey) {
                return ((SBuildingStorey)storey).number.getIntValue();
            }
            return -10;
        }

        String getGroupName() {
            return this.group.name.getStringValue();
        }
        String getGroupType() {
            return this.group.getType(true);
        }

        String getSpaceType() {
            return this.spaceType;
        }
        String getSpaceName() {
            return this.spaceName;
        }

        int getCount() {
            return count;
        }
    } // class SpaceGroupReportObject

    // ---------------------------------------------------------------------------------------------------
    // Compares SpaceGroupReportObjects; used to sort the reports in user-friendly order
    class SpaceGroupReportObjectComparator implements Comparator {
        /**
         * Compare the two given objects.
         *
         * @param o1 the first object
         * @param o2 the second object
         * @return a negative integer, zero, or a positive integer as the first argument is less than, equal to,
         *         or greater than the second.
         */
        @Override
        public int compare(Object o1, Object o2) {
            // Orders by storey name equality first: on the same storey lines sort by group name,
            // then by space type; on different storeys by storey number difference. Two storeys
            // with different names but the same number compare as equal.
            if (o1 instanceof SpaceGroupReportObject && o2 instanceof SpaceGroupReportObject) {
                SpaceGroupReportObject ob1 = (SpaceGroupReportObject)o1;
                SpaceGroupReportObject ob2 = (SpaceGroupReportObject)o2;
                if (ob1.getStoreyName().equals(ob2.getStoreyName())) {
                    // Same storey, order according to group name
                    if (ob1.getGroupName().equals(ob2.getGroupName())) {
                        // Same group name, order according to space type
                        return ob1.getSpaceType().compareTo(ob2.getSpaceType());
                    } else {
                        return ob1.getGroupName().compareTo(ob2.getGroupName());
                    }
                } else {
                    // order according to storey number
                    return ob1.getStoreyNumber() - ob2.getStoreyNumber();
                }
            }
            // Something unexpected, check string order
            return o1.toString().compareTo(o2.toString());
        }
    } // class SpaceGroupReportObjectComparator

}
