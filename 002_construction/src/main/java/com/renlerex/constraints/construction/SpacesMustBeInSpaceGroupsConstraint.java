package com.renlerex.constraints.construction;

import com.renlerex.sae.greenox.ClassificationParameter;
import com.renlerex.sae.greenox.DefaultTableParameterModel;
import com.renlerex.sae.greenox.Problem;
import com.renlerex.sae.greenox.ProblemCategory;
import com.renlerex.sae.greenox.TableParameter;
import com.renlerex.sae.greenox.TableParameterSettingPanel;
import com.renlerex.sae.redox.Entity;
import com.renlerex.sae.redox.EntityFilterInterface;
import com.renlerex.sae.redox.Groups;
import com.renlerex.sae.redox.IssueSeverity;
import com.renlerex.sae.renlerex.SEntity;
import com.renlerex.sae.renlerex.construction.SBuildingStorey;
import com.renlerex.sae.renlerex.construction.SSpace;
import com.renlerex.sae.renlerex.construction.util.ConstructionUtils;
import com.renlerex.sae.ui.ComboBoxPanelCellEditor;
import com.renlerex.saf.core.PluginTask;
import com.renlerex.saf.plugins.checkingplugin.rule.DefaultRule;
import com.renlerex.saf.plugins.checkingplugin.rule.problems.ProblemFactory;
import com.renlerex.saf.plugins.classificationplugin.Classification;
import com.renlerex.saf.plugins.externaldataplugin.DataSourceSolution;
import com.renlerex.saf.plugins.spacegroupingplugin.SpaceGroupTypes;
import com.renlerex.saf.plugins.spacegroupingplugin.SpaceGroupingPluginTask;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Enumeration;
import java.util.Vector;

import javax.swing.JTable;
import javax.swing.table.TableCellEditor;

/**
 * {@code SpacesMustBeInSpaceGroupsConstraint} checks that every checked space ({@code SSpace})
 * belongs to a space group of an accepted type.
 */
public class SpacesMustBeInSpaceGroupsConstraint extends DefaultRule implements EntityFilterInterface
{
	static final long serialVersionUID = 5340681161721258703L;
	private ClassificationParameter rpClassification = new ClassificationParameter(this,
			"rpClassification");
	private TableParameter cpSkippedSpaces = new TableParameter(this, "skippedSpaces", new String[] {
			"spaceClassi", "spaceType", "spaceName", "spaceNumber" });
	private TableParameter cpSpaceGroupTypes = new TableParameter(this, "spaceGroupTypes",
			new String[] { "spaceGroupType" });

	/**
	 * These indexes must follow the column names given to cpSkippedSpaces.
	 */
	private static final int COL_SPACE_CLASSI = 0;
	private static final int COL_SPACE_TYPE = 1;
	private static final int COL_SPACE_NAME = 2;
	private static final int COL_SPACE_NUMBER = 3;

	private static final String NOT_IN_GROUP = "NotInGroup";

	/**
	 * Creates a new {@code SpacesMustBeInSpaceGroupsConstraint} object.
	 */
	public SpacesMustBeInSpaceGroupsConstraint()
	{
		cpSkippedSpaces.setDataSourceRequirement(DataSourceRequirements.IGNORED_SPACES);
	}

	protected Class<? extends Entity> getCheckedClass()
	{
		return SSpace.class;
	}

	@Override
	public boolean accept(Entity entity)
	{
		SSpace space = (SSpace) entity;

		// Space groups are themselves SSpace objects and are not checked as members.
		if (space.isSpaceGroup())
		{
			return false;
		}

		// getMatchingRow returns -1 when no skip row matches, so any index of 0 or more excludes
		// the space.
		if (ConstraintUtils.getMatchingRow(rpClassification.getClassification(), (SSpace) entity,
				cpSkippedSpaces.getTableModel(), COL_SPACE_CLASSI, COL_SPACE_TYPE,
				COL_SPACE_NAME, COL_SPACE_NUMBER, false) > -1)
		{
			return false; // skip ignored spaces
		}

		return true;
	}

	@Override
	public void getDefaultPluginTasks(Collection<PluginTask> newTasks)
	{
		// The space grouping task is added before the tasks from the superclass.
		newTasks.add(new SpaceGroupingPluginTask());
		super.getDefaultPluginTasks(newTasks);
	}

	public EntityFilterInterface getEntityFilter()
	{
		// Returning this makes accept() the filter that decides which entities are checked.
		return this;
	}

	private void readObject(ObjectInputStream ois) throws ClassNotFoundException, IOException
	{
		ObjectInputStream.GetField gf = ois.readFields();
		// Fields are looked up by name; a field absent from the stream comes back as null and is
		// recreated below.
		cpSkippedSpaces = (TableParameter) gf.get("cpSkippedSpaces", null);
		rpClassification = (ClassificationParameter) gf.get("rpClassification", null);

		if (rpClassification == null)
		{
			rpClassification = new ClassificationParameter(this, "rpClassification");
		}

		// support for settings saved in older formats
		if (cpSkippedSpaces == null)
		{
			cpSkippedSpaces = new TableParameter(this, "skippedSpaces", new String[] {
					"spaceClassi", "spaceType", "spaceName", "spaceNumber" });
		}
		else if (cpSkippedSpaces.getTableModel().getColumnCount() < 4)
		{
			// Converting the old table layout into the four-column layout
			ArrayList rows = new ArrayList();
			// Tables with fewer than four columns held the type in column 0 and, when wider, the
			// name and number in columns 1 and 2. Each row is rebuilt with "*" as the
			// classification, so converted rows match any classification.
			DefaultTableParameterModel tm = cpSkippedSpaces.getTableModel();

			for (int i = 0; i < cpSkippedSpaces.getTableModel().getRowCount(); i++)
			{
				Vector row = new Vector();
				row.add(COL_SPACE_CLASSI, "*");
				row.add(COL_SPACE_TYPE, tm.getValueAt(i, 0));
				if (tm.getColumnCount() > 1)
				{
					row.add(COL_SPACE_NAME, tm.getValueAt(i, 1));
					row.add(COL_SPACE_NUMBER, tm.getValueAt(i, 2));
				}
				rows.add(row);
			}

			// The old parameter is unregistered before it is replaced, so the rule does not keep
			// the narrow table as a control parameter.
			removeControlParameter(cpSkippedSpaces);
			cpSkippedSpaces = new TableParameter(this, "skippedSpaces", new String[] {
					"spaceClassi", "spaceType", "spaceName", "spaceNumber" });
			DefaultTableParameterModel mod = cpSkippedSpaces.getTableModel();

			for (int i = 0; i < rows.size(); i++)
			{
				Vector row = (Vector) rows.get(i);
				mod.addRow(row);
			}
		}

		cpSpaceGroupTypes = (TableParameter) gf.get("cpSpaceGroupTypes", null);
		if (cpSpaceGroupTypes == null)
		{
			cpSpaceGroupTypes = new TableParameter(this, "spaceGroupTypes",
					new String[] { "spaceGroupType" });
		}

		// Remove all three parameters and add them back, so each is registered once, in the order
		// classification, skipped spaces, group types, whatever deserialization left registered.
		removeControlParameter(cpSkippedSpaces);
		removeControlParameter(rpClassification);
		removeControlParameter(cpSpaceGroupTypes);

		addControlParameter(rpClassification);
		addControlParameter(cpSkippedSpaces);
		addControlParameter(cpSpaceGroupTypes);

		// The constructor does not run on deserialization, so the data source requirement is set
		// here again.
		cpSkippedSpaces.setDataSourceRequirement(DataSourceRequirements.IGNORED_SPACES);
	}

	protected void initUiComponents()
	{
		// apply classification support to the skip (cpSkippedSpaces) table parameter
		DefaultTableParameterModel tm = cpSkippedSpaces.getTableModel();
		// The marker classes below give each column its own type, so setDefaultEditor can attach a
		// separate editor to each column.
		tm.setColumnClass(0, Classification.class);
		tm.setColumnClass(1, TypeString.class);
		tm.setColumnClass(2, NameString.class);
		tm.setColumnClass(3, NumberString.class);

		TableCellEditor editor = rpClassification.getClassificationTableCellEditor();
		cpSkippedSpaces.setSettingParameterPanel(new ClassificationNameTableParameterSettingPanel(
				cpSkippedSpaces));

		JTable table = cpSkippedSpaces.getTable();
		table.setDefaultEditor(Classification.class, editor);
		table.setDefaultEditor(TypeString.class, ConstraintUtils.getSpaceTypeCellEditor());
		table.setDefaultEditor(NameString.class, ConstraintUtils.getSpaceNameCellEditor());
		table.setDefaultEditor(NumberString.class, ConstraintUtils.getSpaceNumberCellEditor());

		// GroupSpaceTypes support to the (cpSpaceGroupTypes) table parameter
		cpSpaceGroupTypes.getTableModel().setColumnClass(0, SpaceGroupTypes.class);
		JTable table2 = ((TableParameterSettingPanel) cpSpaceGroupTypes.getSettingParameterPanel()).getTable();

		ConstraintUtils.SpaceGroupingTypeListModel groupingTypeListModel = new ConstraintUtils.SpaceGroupingTypeListModel();
		ComboBoxPanelCellEditor groupingTypeEditor = new ComboBoxPanelCellEditor(groupingTypeListModel, groupingTypeListModel, true);
		table2.setDefaultEditor(SpaceGroupTypes.class, groupingTypeEditor);
	}

	/**
	 * This class is dummy class to indicate that column has TypeString.
	 * The purpose of this is only to override normal Editor
	 */
	private static class TypeString
	{
	}

	/**
	 * This class is dummy class to indicate that column has NameString.
	 * The purpose of this is only to override normal Editor
	 */
	private static class NameString
	{
	}

	/**
	 * This class is dummy class to indicate that column has NumberString.
	 * The purpose of this is only to override normal Editor
	 */
	private static class NumberString
	{
	}

	/**
	 * This class extends the TableParameterSettingPanel class so that new rows start with
	 * a match-any classification
	 */
	private final class ClassificationNameTableParameterSettingPanel extends
			TableParameterSettingPanel
	{
		private ClassificationNameTableParameterSettingPanel(TableParameter parameter)
		{
			super(parameter);
		}

		@Override
		public void addRow()
		{
			// A new row starts with "*" in the classification column, so it matches any
			// classification.
			Vector newRow = new Vector(1);

			newRow.add("*");

			// Rows go to cpSkippedSpaces, whichever parameter the panel was built with.
			cpSkippedSpaces.getTableModel().addRow(newRow);
			notifyParameterChange();
		}
	}

	/**
	 * Checks if the input model contains space groups
	 *
	 * @return true if there is at least one SSpace that is a space group
	 */
	public boolean isEvaluationPossible()
	{
		// check if it contains spaces
		if (getTargetModel().getComponentCount(SSpace.class, true) == 0)
		{
			// Evaluation needs at least one space and at least one space group. The accepted-types
			// table is not considered here.
			return false;
		}

		// check if there are space Groups
		Enumeration enu = getTargetModel().getEntities(SSpace.class);
		SSpace spa = null;
		while (enu.hasMoreElements())
		{
			spa = (SSpace) enu.nextElement();
			if (spa.isSpaceGroup())
			{
				return true;
			}
		}


		return false;
	}

	/**
	 * Provide the irrelevant message when the model does not contain any spaces
	 */
	public String getIrrelevantComment()
	{
		// Reasons are tested in order: no spaces, then no accepted group types, then no space
		// groups.
		if (getTargetModel().getComponentCount(SSpace.class, true) == 0)
		{
			return ConstraintUtils.getCommonIrrelevantComment(new Class[] { SSpace.class });
		}

		if (cpSpaceGroupTypes.getTableModel().getRowCount() < 1)
		{
			return getString("IRRELEVANT.noAcceptedSpaceGroupTypes");
		}

		return getString("IRRELEVANT.noGroups");
	}

	/**
	 * pre-check
	 */
	@Override
	public void preCheck()
	{
		// With no classification selected, a skip row whose classification is not "*" can never
		// match. The missing-classification problem is reported once, however many such rows
		// exist.
		super.preCheck();
		// if classification is empty check all fields
		if (rpClassification.getClassification() == null)
		{
			DefaultTableParameterModel tm = cpSkippedSpaces.getTableModel();
			for (int i = 0; i < tm.getRowCount(); i++)
			{
				String classification = (String) tm.getValueAt(i, 0);
				if (ConstraintUtils.isMatchAnyString(classification) == false) // "*"
				{
					// rpClassification points to Classification that is not in the model
					ProblemFactory.createMissingClassificationProblem(this, rpClassification);
					break;
				}
			}
		}
	}

	/**
	 * Checks if the space belongs to an accepted space group
	 *
	 * @param entity
	 *            The entity to be tested.
	 */
	public void check(Entity entity)
	{
		SSpace space = (SSpace) entity;

		// Follows Groups relations with no depth limit. The space passes if any related space
		// group has an accepted type.
		Collection<SSpace> collection =  space.getRelated(Groups.class,
				false, SSpace.class,
				Integer.MAX_VALUE);

		for (SSpace sSpace : collection)
		{
			if (sSpace.isSpaceGroup() && isAcceptedSpaceGroup(sSpace))
			{
				// found a matching group -> skip
				return;
			}
		}

		SEntity sto = ConstructionUtils.getStoreyObject(space);
		Object[] args = {ConstraintUtils.getSpaceName(space), sto.getDisplayName()};

		// create problem(s)
		String catKey = NOT_IN_GROUP + sto.toString();
		ProblemCategory category = getCategory(catKey);
		category.setName(MessageFormat.format(getString("NotInGroupCat"), args));

		// The key combines storey and space name, so two spaces with the same name on one storey
		// get the same key.
		String problemKey = sto.toString() + ConstraintUtils.getSpaceName(space);
		Problem problem = createProblem(problemKey, IssueSeverity.NORMAL);
		problem.setName(MessageFormat.format(getString("NotInGroupName"), args));
		problem.setGeneratedComment(MessageFormat.format(getString("NotInGroupDesc"), args));

		problem.addEntity(space);

		category.addIssue(problem);

		if (sto instanceof SBuildingStorey) {
			// The sorter key is the negated storey number: storey 3 gives -3 and storey 1 gives
			// -1.
			category.setSorterKey(new Integer(-1*((SBuildingStorey)sto).number.getIntValue()));
		}
	}

	/**
	 * check if the group space complies with accepted types
	 * @param groupspace
	 * @return true if the group's type matches one of the accepted types
	 */
	private boolean isAcceptedSpaceGroup(SSpace groupspace)
	{
		// With an empty accepted-types table no group is accepted, and every checked space is
		// reported.
		boolean status = false;

		// get the groupspace type (actual enum)
		Object typeValue = groupspace.spaceGroupType.getValue();
		DefaultTableParameterModel tm = cpSpaceGroupTypes.getTableModel();
		for (int i = 0; i < tm.getRowCount(); i++)
		{
			Object value = tm.getValueAt(i, 0);
			// Three tests in order: enum equality, then the enum name against the type text
			// ignoring case, then partial string matching. The first test that passes accepts the
			// group.
			if (value instanceof SpaceGroupTypes && typeValue instanceof SpaceGroupTypes)
			{
				// this should be the most reliable (enum vs enum)
				if (value.equals(typeValue))
				{
					status = true;
					break;
				}
			}
			if (value instanceof SpaceGroupTypes)
			{
				// value is enum Object type -> compare the enum name with the type value's text
				String rowvalue = ((SpaceGroupTypes)value).toString();
				if(typeValue.toString().equalsIgnoreCase(rowvalue))
				{
					status = true;
					break;
				}
			}

			// use partial String matching
			if (ConstraintUtils.isValueIncluded(value.toString(), typeValue.toString(), false))
			{
				status = true;
				break;
			}
		}

		return status;
	}

	public void convertDataSourceSolution(DataSourceSolution solution, TableParameter parameter)
	{
		DefaultTableParameterModel sourceModel = solution.getTableModel();
		DefaultTableParameterModel targetModel = parameter.getTableModel();

		// clear target table
		targetModel.setRowCount(0);

		// copy rows that have content in any of the columns
		for (int i = 0; i < sourceModel.getRowCount(); i++)
		{
			String spaceClassi = (String) sourceModel.getValueAt(i, COL_SPACE_CLASSI);
			String spaceType = (String) sourceModel.getValueAt(i, COL_SPACE_TYPE);
			String spaceName = (String) sourceModel.getValueAt(i, COL_SPACE_NAME);
			String spaceNumber = (String) sourceModel.getValueAt(i, COL_SPACE_NUMBER);

			// A row is copied when at least one of its four cells is non-null and not blank. Rows
			// that are all null or whitespace are dropped.
			if ((spaceClassi != null && !spaceClassi.trim().equals("")) ||
					(spaceType != null && !spaceType.trim().equals("")) ||
					(spaceName != null && !spaceName.trim().equals("")) ||
					(spaceNumber != null && !spaceNumber.trim().equals("")))
			{
				Vector row = new Vector();
				row.add(COL_SPACE_CLASSI, spaceClassi);
				row.add(COL_SPACE_TYPE, spaceType);
				row.add(COL_SPACE_NAME, spaceName);
				row.add(COL_SPACE_NUMBER, spaceNumber);
				targetModel.addRow(row);
			}
		}
	}	
}
