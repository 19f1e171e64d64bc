package com.renlerex.constraints.construction;

import com.renlerex.sae.greenox.ClassificationParameter;
import com.renlerex.sae.greenox.ConstraintParameter;
import com.renlerex.sae.greenox.DecisionState;
import com.renlerex.sae.greenox.DefaultTableParameterModel;
import com.renlerex.sae.greenox.Problem;
import com.renlerex.sae.greenox.ProblemCategory;
import com.renlerex.sae.greenox.TableParameter;
import com.renlerex.sae.greenox.TableParameterSettingPanel;
import com.renlerex.sae.redox.Entity;
import com.renlerex.sae.redox.EntityFilterInterface;
import com.renlerex.sae.redox.IssueSeverity;
import com.renlerex.sae.renlerex.SContains;
import com.renlerex.sae.renlerex.construction.SBuilding;
import com.renlerex.sae.renlerex.construction.SBuildingStorey;
import com.renlerex.sae.renlerex.construction.SFireCompartment;
import com.renlerex.sae.renlerex.construction.SSpace;
import com.renlerex.saf.core.PluginTask;
import com.renlerex.saf.plugins.checkingplugin.rule.DefaultRule;
import com.renlerex.saf.plugins.checkingplugin.rule.problems.ProblemFactory;
import com.renlerex.saf.plugins.classificationplugin.Classification;
import com.renlerex.saf.plugins.compartmentationplugin.CompartmentationPlugin;
import com.renlerex.saf.plugins.compartmentationplugin.CompartmentationPluginTask;
import com.renlerex.saf.plugins.externaldataplugin.DataSourceSolution;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;
import java.util.SortedSet;
import java.util.Vector;

import javax.swing.JTable;
import javax.swing.table.TableCellEditor;

/**
 * Checks storey by storey that every space, except skipped ones and space groups, lies in a fire
 * compartment.
 */
public final class SpacesMustBeInFireCompartments extends DefaultRule implements
		EntityFilterInterface
{
	static final long serialVersionUID = -6797155720950815841l;

	private TableParameter cpSkippedSpaces = new TableParameter(this, "skippedSpaces", new String[] {
		"spaceClassi", "spaceType", "spaceName", "spaceNumber" });

	private ClassificationParameter rpClassification = new ClassificationParameter(this,
			"rpClassification");

	transient boolean hasFireCompartements;

	private static int SPACE_CLASSI_COLUMN = 0;
	private static int SPACE_TYPE_COLUMN = 1;
	private static int SPACE_NAME_COLUMN = 2;
	private static int SPACE_NUMBER_COLUMN = 3;

	private static final String NO_FIRE_COMPS_AT_ALL = "noFireCompAtAll";
	private static final String NO_FIRE_COMPS_IN_STOREY = "noFireCompInStorey";
	private static final String NOT_IN_FIRE_COMP = "notInFireComp";

	{
		cpSkippedSpaces.setDataSourceRequirement(DataSourceRequirements.IGNORED_SPACES);
	}

	protected Class<?> getCheckedClass()
	{
		return SBuildingStorey.class;
	}

	public EntityFilterInterface getEntityFilter()
	{
		return this;
	}

	@Override
	public void getDefaultPluginTasks(Collection<PluginTask> newTasks)
	{
		super.getDefaultPluginTasks(newTasks);
		newTasks.add(new CompartmentationPluginTask(CompartmentationPluginTask.Type.FireCompartment));
	}

	private void readObject(ObjectInputStream ois) throws ClassNotFoundException, IOException
	{
		ObjectInputStream.GetField gf = ois.readFields();

		this.rpClassification = (ClassificationParameter) gf.get("rpClassification", null);

		if (rpClassification == null) {
			rpClassification = new ClassificationParameter(this, "rpClassification");
		}

		this.cpSkippedSpaces = (TableParameter) gf.get("cpSkippedSpaces", null);

		if (cpSkippedSpaces == null) {
			cpSkippedSpaces = new TableParameter(this, "skippedSpaces", new String[] {
				"spaceClassi", "spaceType", "spaceName", "spaceNumber" });
		} else if (cpSkippedSpaces.getTableModel().getColumnCount() < 4) {
			// old version
			ArrayList<Vector<Object>> rows = new ArrayList();
			DefaultTableParameterModel tm = cpSkippedSpaces.getTableModel();

			for (int i = 0; i < cpSkippedSpaces.getTableModel().getRowCount(); i++) {
				Vector<Object> row = new Vector();
				row.add(SPACE_CLASSI_COLUMN, "*");
				row.add(SPACE_TYPE_COLUMN, tm.getValueAt(i, 0));
				row.add(SPACE_NAME_COLUMN, tm.getValueAt(i, 1));
				row.add(SPACE_NUMBER_COLUMN, tm.getValueAt(i, 2));
				rows.add(row);
			}

			removeControlParameter(cpSkippedSpaces);
			cpSkippedSpaces = new TableParameter(this, "skippedSpaces", new String[] {
				"spaceClassi", "spaceType", "spaceName", "spaceNumber" });
			DefaultTableParameterModel mod = cpSkippedSpaces.getTableModel();

			for (int i = 0; i < rows.size(); i++) {
				mod.addRow(rows.get(i));
			}
		}

		cpSkippedSpaces.setDataSourceRequirement(DataSourceRequirements.IGNORED_SPACES);
	}

	public ConstraintParameter[] getControlParameters()
	{
		return new ConstraintParameter[] { rpClassification, cpSkippedSpaces, };
	}

	/**
	 * Sets the column classes and cell editors of the skipped spaces table.
	 */
	protected void initUiComponents()
	{
		DefaultTableParameterModel tm = cpSkippedSpaces.getTableModel();
		tm.setColumnClass(SPACE_CLASSI_COLUMN, Classification.class);
		tm.setColumnClass(SPACE_TYPE_COLUMN, TypeString.class);
		tm.setColumnClass(SPACE_NAME_COLUMN, NameString.class);
		tm.setColumnClass(SPACE_NUMBER_COLUMN, NumberString.class);

		TableCellEditor editor = rpClassification.getClassificationTableCellEditor();
		cpSkippedSpaces.setSettingParameterPanel( new ClassificationNameTableParameterSettingPanel(
				cpSkippedSpaces));
		JTable table = cpSkippedSpaces.getTable();
		table.setDefaultEditor(TypeString.class, ConstraintUtils.getSpaceTypeCellEditor());
		table.setDefaultEditor(NameString.class, ConstraintUtils.getSpaceNameCellEditor());
		table.setDefaultEditor(NumberString.class, ConstraintUtils.getSpaceNumberCellEditor());
		table.setDefaultEditor(Classification.class, editor);
	}

	private class TypeString
	{
	}

	private class NameString
	{
	}

	private class NumberString
	{
	}

	private final class ClassificationNameTableParameterSettingPanel extends
			TableParameterSettingPanel
	{
		private ClassificationNameTableParameterSettingPanel(TableParameter parameter)
		{
			super(parameter);
		}

		public void addRow()
		{
			final String value = "*";
			DefaultTableParameterModel dp = cpSkippedSpaces.getTableModel();
			Vector<Object> newRow = new Vector<Object>(1);
			newRow.add(value);
			dp.addRow(newRow);
			notifyParameterChange();
		}
	}

	public void convertDataSourceSolution(DataSourceSolution solution, TableParameter parameter)
	{
		DefaultTableParameterModel sourceModel = solution.getTableModel();
		DefaultTableParameterModel targetModel = parameter.getTableModel();
		// Remove old rows.
		targetModel.setRowCount(0);
		for (int i = 0; i < sourceModel.getRowCount(); i++) {
			String spaceClassi = (String) sourceModel.getValueAt(i, SPACE_CLASSI_COLUMN);
			String spaceType = (String) sourceModel.getValueAt(i, SPACE_TYPE_COLUMN);
			String spaceName = (String) sourceModel.getValueAt(i, SPACE_NAME_COLUMN);
			String spaceNumber = (String) sourceModel.getValueAt(i, SPACE_NUMBER_COLUMN);
			if ((spaceClassi == null || spaceClassi.trim().equals(""))
					&& (spaceType == null || spaceType.trim().equals(""))
					&& (spaceName == null || spaceName.trim().equals(""))
					&& (spaceNumber == null || spaceNumber.trim().equals(""))) {
				continue;
			}

			Vector<Object> row = new Vector<Object>();
			row.add(SPACE_CLASSI_COLUMN, spaceClassi);
			row.add(SPACE_TYPE_COLUMN, spaceType);
			row.add(SPACE_NAME_COLUMN, spaceName);
			row.add(SPACE_NUMBER_COLUMN, spaceNumber);
			targetModel.addRow(row);
		}
	}

	public boolean isEvaluationPossible()
	{
		return getTargetModel().getComponentCount(SSpace.class, true) > 0;
	}
	
	public String getIrrelevantComment()
	{
		Class<?>[] classes = new Class<?>[] { SSpace.class };
		return ConstraintUtils.getCommonIrrelevantComment(classes);
	}

	public boolean hasSettingsPanel()
	{
		return true;
	}

	public void preCheck()
	{
		// if no Firecompartments are there, produce error
		if (getTargetModel().getComponentCount(SFireCompartment.class, true) == 0) {
			createNoFireCompartmentsAtAll();
			hasFireCompartements = false;

		} else {
			hasFireCompartements = true;
			// rows that name a classification need the classification parameter to be set
			if (rpClassification.getClassification() == null) {
				DefaultTableParameterModel tm = cpSkippedSpaces.getTableModel();
				for (int i = 0; i < tm.getRowCount(); i++) {
					String classification = (String) tm.getValueAt(i, SPACE_CLASSI_COLUMN);
					if (!ConstraintUtils.isMatchAnyString(classification)) {
						ProblemFactory.createMissingClassificationProblem(this, rpClassification);
						return;
					}
				}
			}
		}
	}

	protected void collectComponentsFromModelWithFilter(Collection<Entity> components)
	{
		super.collectComponentsFromModelWithFilter(components);

		Set<SSpace> spaces = new HashSet();

		for (Iterator<Entity> iterator = components.iterator(); iterator.hasNext();) {
			Entity entity = iterator.next();
			if (entity instanceof SBuildingStorey) {
				SortedSet<SSpace> floorSpaces = entity.getRelated(SContains.class, true,
						SSpace.class);
				for (SSpace space : floorSpaces) {
					if (!space.isSpaceGroup()) {
						spaces.add(space);
					}
				}
			}
		}
		components.addAll(spaces);
	}

	public Collection<Entity> getComponentsWithProblems(DecisionState state, IssueSeverity severity)
	{
		HashSet<Entity> result = new HashSet();
		for (Problem problem : getProblems()) {
			if (severity != null && severity != problem.getSeverity()) {
				continue;
			}
			Collection<Entity> entities;
			if (state != null) {
				entities = problem.getEntitiesWithState(state);
			} else {
				entities = problem.getEntitiesWithoutState(DecisionState.INFORMATION);
			}

			for (Entity entity : entities) {
				if (entity instanceof SSpace) {
					result.add(entity);
					result.addAll(entity.getRelated(SContains.class, false, SBuildingStorey.class));
				}
			}
		}
		return result;
	}

	public void initEntityFilter()
	{
		// if no firecompartments are there, do not run
		if (getTargetModel().getComponentCount(SFireCompartment.class, true) == 0) {
			hasFireCompartements = false;
		} else {
			hasFireCompartements = true;
		}
	}

	/**
	 * Accepts a storey that contains spaces, provided the model has fire compartments at all.
	 */
	public boolean accept(Entity entity)
	{
		SBuildingStorey floor = (SBuildingStorey) entity;

		return (hasFireCompartements && !floor.getRelated(SContains.class, true, SSpace.class)
				.isEmpty());
	}

	public void check(Entity entity)
	{
		SBuildingStorey floor = (SBuildingStorey) entity;

		SortedSet<SSpace> floorSpaces = floor.getRelated(SContains.class, true,
				SSpace.class);

		// if the story does not have its own firecompartments, error
		if (floor.getRelated(SContains.class, true, SFireCompartment.class).isEmpty()) {
			createNoFireCompartmentIssue(floor);

		} else {

			for (SSpace aSpace : floorSpaces) {
				if (!aSpace.isSpaceGroup()) {

					// spaces matching a row of the skipped spaces table are not checked
					int row = ConstraintUtils.getMatchingRow(rpClassification.getClassification(),
							aSpace, cpSkippedSpaces.getTableModel(), SPACE_CLASSI_COLUMN,
							SPACE_TYPE_COLUMN, SPACE_NAME_COLUMN, SPACE_NUMBER_COLUMN, false);

					if (row == -1) {
						checkSpace(aSpace);
					}
				}
			}
		}
	}

	/**
	 * There are no firecompartments whatsoever and hence a high level problem exists.
	 */
	private void createNoFireCompartmentsAtAll()
	{
		String catKey = NO_FIRE_COMPS_AT_ALL;
		ProblemCategory category = getCategory(catKey);
		category.setName(getString("noFireCompAtAllCat"));

		String problemKey = NO_FIRE_COMPS_AT_ALL;
		Problem problem = createProblem(problemKey, IssueSeverity.NORMAL);
		problem.setName(getString("noFireCompAtAllName"));
		problem.setGeneratedComment(getString("noFireCompAtAllDesc"));

		SBuilding[] builds = (SBuilding[]) getTargetModel().findAll(SBuilding.class);

		for (int i = 0; i < builds.length; i++) {
			problem.addEntity(builds[i]);
		}
		category.addIssue(problem);
	}

	private void createNoFireCompartmentIssue(SBuildingStorey sto)
	{
		Object[] args = new Object[] { sto.getDisplayName() };

		String catKey = NO_FIRE_COMPS_IN_STOREY + sto.toString();
		ProblemCategory category = getCategory(catKey);
		category.setName(getString("noFireCompInStoreyCat", args));

		String problemKey = NO_FIRE_COMPS_IN_STOREY + sto.toString();
		Problem problem = createProblem(problemKey, IssueSeverity.NORMAL);
		problem.setName(getString("noFireCompInStoreyName", args));
		problem.setGeneratedComment(getString("noFireCompInStoreyDesc", args));

		problem.addEntity(sto);
		category.addIssue(problem);

		category.setSorterKey(new Integer(-1 * sto.number.getIntValue()));
	}

	private void checkSpace(SSpace aSpace)
	{
		boolean status = CompartmentationPlugin.getInstance()
				.getIntersectionCompartments(aSpace, SFireCompartment.class, 0.9).size() > 0;

		if (!status) {
			String issueName = ConstraintUtils.getSpaceName(aSpace);
			Object[] args = new Object[] { issueName };

			String catKey = NOT_IN_FIRE_COMP;
			ProblemCategory category = getCategory(catKey);
			category.setName(getString("notInFireCompCat", args));

			String problemKey = NOT_IN_FIRE_COMP + issueName;
			Problem problem = createProblem(problemKey, IssueSeverity.NORMAL);
			problem.setName(getString("notInFireCompName", args));
			problem.setGeneratedComment(getString("notInFireCompDesc", args));

			problem.addEntity(aSpace);
			category.addIssue(problem);
		}
	}
}
