/*
 * Checks the spaces of a model against a user-edited table of required spaces, where each row
 * gives an identification (classification, type, name, number), a required count, a target area
 * and a relative tolerance. preCheck turns the table rows into SpaceTypeAndAreaRequirement objects
 * in the transient spaceRequirements vector and sets the column-usage flags. check then files each
 * space it is given under the first requirement that accepts it, or into extraSpaces, and
 * postCheck reads both collections to create problems and categories. The cpIndividualSpaceArea
 * switch chooses between judging counts of individually sized spaces and judging the summed area
 * per requirement. accept filters space groups by the cpSpaceGroups option and the group-type
 * table, and readObject rewrites older serialized parameter tables into the current seven-column
 * layout.
 */
package com.renlerex.constraints.construction;

import com.renlerex.sae.greenox.BooleanParameter;
import com.renlerex.sae.greenox.ClassificationParameter;
import com.renlerex.sae.greenox.ConstraintParameter;
import com.renlerex.sae.greenox.ConstraintParameterSettingPanel;
import com.renlerex.sae.greenox.ConstraintSettingsPanel;
import com.renlerex.sae.greenox.DecisionState;
import com.renlerex.sae.greenox.DefaultTableParameterModel;
import com.renlerex.sae.greenox.EnumerationParameter;
import com.renlerex.sae.greenox.Problem;
import com.renlerex.sae.greenox.ProblemCategory;
import com.renlerex.sae.greenox.PropertyParameter;
import com.renlerex.sae.greenox.TableParameter;
import com.renlerex.sae.greenox.TableParameterSettingPanel;
import com.renlerex.sae.redox.Category;
import com.renlerex.sae.redox.Entity;
import com.renlerex.sae.redox.EntityFilterInterface;
import com.renlerex.sae.redox.IssueSeverity;
import com.renlerex.sae.redox.Model;
import com.renlerex.sae.renlerex.construction.SBuilding;
import com.renlerex.sae.renlerex.construction.SSpace;
import com.renlerex.sae.ui.ComboBoxPanelCellEditor;
import com.renlerex.sae.ui.ParameterChangedEvent;
import com.renlerex.sae.ui.ParameterChangedListener;
import com.renlerex.saf.core.PluginTask;
import com.renlerex.saf.plugins.checkingplugin.rule.DefaultRule;
import com.renlerex.saf.plugins.classificationplugin.Classification;
import com.renlerex.saf.plugins.classificationplugin.ClassificationPluginTask;
import com.renlerex.saf.plugins.componentviewerplugin.ui.IdentificationType;
import com.renlerex.saf.plugins.externaldataplugin.ColumnReference;
import com.renlerex.saf.plugins.externaldataplugin.DataSourceSolution;
import com.renlerex.saf.plugins.filteringplugin.PropertyReference;
import com.renlerex.saf.plugins.filteringplugin.properties.IdentificationPropertyReference;
import com.renlerex.saf.plugins.spacegroupingplugin.SpaceGroupTypes;
import com.renlerex.saf.plugins.unitsettingplugin.AreaFormat;
import com.renlerex.saf.plugins.unitsettingplugin.AreaUnitType;
import com.renlerex.saf.plugins.unitsettingplugin.FormattedCellEditor;
import com.renlerex.saf.plugins.unitsettingplugin.FormattedTableCellRenderer;
import com.renlerex.saf.plugins.unitsettingplugin.PercentFormat;
import com.renlerex.saf.plugins.unitsettingplugin.UnitSettingPlugin;

import java.awt.Component;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectStreamClass;
import java.text.DecimalFormat;
import java.text.MessageFormat;
import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Enumeration;
import java.util.EventObject;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Locale;
import java.util.Vector;

import javax.swing.JTable;
import javax.swing.SwingConstants;
import javax.swing.table.DefaultTableCellRenderer;

/**
 * A DefaultRule that also listens for edits in its own setting panels and acts as its own entity
 * filter. preCheck must run before the check calls and postCheck after them, because check writes
 * into the collections that preCheck creates and postCheck reads.
 */
public class NumberOfSpacesWithRequiredTypeAndSizeConstraint extends DefaultRule implements ParameterChangedListener, EntityFilterInterface
{

	/**
	 * Kept fixed so that streams written with older field sets still resolve to this class and
	 * reach readObject for migration.
	 */
	final static long serialVersionUID = -1620920912975051295L;
	/**
	 * Header order must match the column index constants below; readObject and
	 * convertDataSourceSolution both build rows in this seven-column order.
	 */
	private final static String[] COLUMN_NAMES = new String[] { "Classification", "SpaceType", "SpaceName", "SpaceNumber", "ReqCount",
                                                                "TargetArea", "Tolerance" };
	/**
	 * Options are compared by position. Index 0 turns group checking off and excludes groups, and
	 * index 2 accepts only groups. readObject remaps a stored selection by its index, so
	 * reordering these entries changes behaviour.
	 */
	private static final String[] SPACE_GROUP_OPTIONS =
		new String[]{"ignore groups", "check groups", "only groups"};

	ClassificationParameter cpSpaceClassification =
		new ClassificationParameter(this, "cpSpaceClassification");

	/**
	 * Requirement table with one row per requirement in the COLUMN_NAMES layout; preCheck turns
	 * the rows into requirement objects.
	 */
	TableParameter cpReqAmounts = new TableParameter(this, "requiredAmounts", COLUMN_NAMES);
	/**
	 * When true, counts and areas are judged per space (individual mode). When false, the areas of
	 * all spaces under a requirement are summed and compared with the target.
	 */
	BooleanParameter cpIndividualSpaceArea =
		new BooleanParameter(this, "cpIndividualSpaceArea");
	/**
	 * Property whose value groups extra spaces in total mode and prefixes the category keys built
	 * in getCategorizationKey.
	 */
	PropertyParameter cpCategorization = new PropertyParameter(this, "cpCategorization");

	EnumerationParameter cpSpaceGroups = new EnumerationParameter(this, "spaceGroups",
		SPACE_GROUP_OPTIONS);
	/**
	 * One-column table of space group types; a space group is checked only if its type matches a
	 * row here.
	 */
	TableParameter cpSpaceGroupTypes =
		new TableParameter(this, "spaceGroupTypes", new String[] { "spaceGroups" });

	/**
	 * Column indexes into cpReqAmounts, each one past the previous, giving 0 to 6.
	 */
	private final static int SPACECLASSIFICATIONCOLUMN = 0;
	private final static int SPACETYPECOLUMN = SPACECLASSIFICATIONCOLUMN + 1;
	private final static int SPACENAMECOLUMN = SPACETYPECOLUMN + 1;
	private final static int SPACENUMBERCOLUMN = SPACENAMECOLUMN + 1;
	static final int SPACECOUNTCOLUMN = SPACENUMBERCOLUMN + 1;
	private final static int TARGETAREACOLUMN = SPACECOUNTCOLUMN + 1;
	private final static int TOLERANCECOLUMN = TARGETAREACOLUMN + 1;

	/**
	 * Holds the SpaceTypeAndAreaRequirement objects built by preCheck. It is transient, so it is
	 * null after deserialization until preCheck creates it.
	 */
	private transient Vector<Object> spaceRequirements;
	/**
	 * Spaces passed to check that no requirement accepted. The individual-mode pass takes out the
	 * spaces that match a requirement's identification before reporting the rest.
	 */
	private transient Vector<SSpace> extraSpaces;

	/**
	 * Each flag becomes true in preCheck when some table row has a non-blank value in the matching
	 * column. The flags decide which parts appear in identifier texts and grouping keys, and only
	 * parameterChanged sets them back to false.
	 */
	transient boolean isClassificationUsed = false;
	transient boolean isTypeUsed = false;
	transient boolean isNameUsed = false;
	transient boolean isNumberUsed = false;
	/**
	 * Layout version of the requirement table in the stream: 0 stored a minimum and a maximum
	 * area, 1 lacked the column now at index 1, and 2 is current. A stream without the field reads
	 * as 0.
	 */
	public int versionInStream = 2;

	/**
	 * Selects ignore groups, ties the table to the space requirement data source, and sets the
	 * categorization to the identification property with the TYPE parameter.
	 */
	public NumberOfSpacesWithRequiredTypeAndSizeConstraint()
	{
		this.cpSpaceGroups.getEnumValue().setSelectedItem(SPACE_GROUP_OPTIONS[0]);
		this.cpReqAmounts
			.setDataSourceRequirement(DataSourceRequirements.SPACE_REQUIREMENT);
		this.cpCategorization
			.setValue(
				"<?xml version=\"1.0\" encoding=\"UTF-8\"?><property type=\"IdentificationProperty\"><params name=\"IdentificationType.TYPE\" /></property>");
	}

	/**
	 * Reads fields by name through GetField, so fields that exist only in older streams can be
	 * detected with getField on the stream class. Parameters from obsolete fields are
	 * unregistered, missing parameters are created with defaults, and the requirement table is
	 * stepped through versions 0, 1 and 2 before being widened to seven columns. cpSpaceGroupTypes
	 * and cpSpaceClassification are taken from the stream when present and are newly created
	 * otherwise.
	 */
	private void readObject(ObjectInputStream ois) throws ClassNotFoundException, IOException
	{
		ObjectInputStream.GetField gf = ois.readFields();
		ObjectStreamClass osc = gf.getObjectStreamClass();

		// Older streams carry parameters that no longer have fields. They are read only so that
		// they can be passed to removeControlParameter and dropped from the rule's parameters.
		if(osc.getField("cpCaseSensitiveCheck") !=null)
		{
			Object test = gf.get("cpCaseSensitiveCheck", null);
			removeControlParameter((BooleanParameter)test);
		}

		this.cpIndividualSpaceArea =
			(BooleanParameter)gf.get("cpIndividualSpaceArea", null);
		// Streams without this parameter yield null, so a fresh unset parameter takes its place.
		if(this.cpIndividualSpaceArea == null)
			this.cpIndividualSpaceArea =
				new BooleanParameter(this, "cpIndividualSpaceArea");
		this.cpCategorization = (PropertyParameter)gf.get("cpCategorization", null);
		// A missing categorization gets the same default that the constructor sets.
		if(this.cpCategorization == null)
		{
			this.cpCategorization = new PropertyParameter(this, "cpCategorization");
			this.cpCategorization
				.setValue(
					"<?xml version=\"1.0\" encoding=\"UTF-8\"?><property type=\"IdentificationProperty\"><params name=\"IdentificationType.TYPE\" /></property>");
		}

		if(osc.getField("cpSpaceType") != null)
		{
			Object test = gf.get("cpSpaceType", null);
			removeControlParameter((EnumerationParameter)test);
		}
		if(osc.getField("cpUsedKeyType") != null)
		{
			Object test = gf.get("cpUsedKeyType", null);
			removeControlParameter((EnumerationParameter)test);
		}
		if(osc.getField("cpCheckSpaceGroups") != null)
		{
			Object test = gf.get("cpCheckSpaceGroups", null);
			removeControlParameter((BooleanParameter)test);
		}

		// read table version data
		this.cpReqAmounts = (TableParameter)gf.get("cpReqAmounts", null);
		// A default of 0 makes the checks below treat a stream without the field as the oldest
		// layout. The two blocks run in sequence, so a version 0 table also receives the version 1
		// shift.
		this.versionInStream = gf.get("versionInStream", 0);
		// Version 0 stored a minimum area in column 3 and a maximum in column 4. Each pair becomes
		// a target area (the midpoint) and a relative tolerance. Example: min 90 and max 110 give
		// average 100 and tolerance (110 - 100) / 100 = 0.1.
		if(this.versionInStream < 1)
		{
			DefaultTableParameterModel tm = this.cpReqAmounts.getTableModel();
			int rows = tm.getRowCount();
			NumberFormat form = NumberFormat.getInstance(Locale.getDefault());
			form.setMaximumFractionDigits(2);

			for(int i = 0; i < rows; i++)
			{
				// fix tolerances
				double minValue = this.getNumericValue(tm.getValueAt(i, 3));
				double maxValue = this.getNumericValue(tm.getValueAt(i, 4));
				double average = (minValue + maxValue) / 2.0;
				double tolerance = (maxValue - average) / average;

				try
				{
					// Formatting with at most two fraction digits and parsing back rounds the
					// tolerance, so 0.1234 becomes 0.12. If parsing fails, the trace is printed
					// and the unrounded value is kept.
					tolerance = form.parse(form.format(tolerance)).doubleValue();
				} catch(Exception ex)
				{
					ex.printStackTrace();
				}

				tm.setValueAt(new Double(average), i, 3);
				tm.setValueAt(new Double(tolerance), i, 4);

			}

			this.cpReqAmounts.getTableModel()
				.setColumnIdentifiers(this.cpReqAmounts.getColumnNames());
			this.versionInStream = 1;
		}
		// Version 1 rows lack the column that now sits at index 1. setColumnCount(5) makes room,
		// and copying from the right end leftwards moves columns 1 to 3 one place right before
		// column 1 is cleared, so no value is overwritten before it is copied. Example: [A, 5,
		// 100, 0.1] becomes [A, null, 5, 100, 0.1].
		if(this.versionInStream == 1)
		{
			DefaultTableParameterModel model = this.cpReqAmounts.getTableModel();
			model.setColumnIdentifiers(this.cpReqAmounts.getColumnNames());
			model.setColumnCount(5);

			for(int i = 0; i < model.getRowCount(); i++)
			{
				model.setValueAt(model.getValueAt(i, 3), i, 4);
				model.setValueAt(model.getValueAt(i, 2), i, 3);
				model.setValueAt(model.getValueAt(i, 1), i, 2);
				model.setValueAt(null, i, 1);
			}

			this.versionInStream = 2;
		}

		// Original column parameter
		this.cpReqAmounts = (TableParameter)gf.get("cpReqAmounts", null);
		// A five- or six-column table is rebuilt into the seven-column layout. Classification is
		// set to an empty string, a five-column table also gets an empty name, and the remaining
		// values move to their new indexes. Example for six columns: old index 2 (number) goes to
		// SPACENUMBERCOLUMN 3, and old index 5 (tolerance) goes to TOLERANCECOLUMN 6. Any other
		// column count is kept as read.
		if(this.cpReqAmounts == null)
			this.cpReqAmounts = new TableParameter(this, "requiredAmounts", COLUMN_NAMES);
		else
		{
			DefaultTableParameterModel tm = this.cpReqAmounts.getTableModel();
			int columnCount = tm.getColumnCount();
			ArrayList<Vector<Object>> rows = new ArrayList<>();
			boolean fiveColumns = columnCount == 5;
			boolean sixColumns = columnCount == 6;
			if(fiveColumns || sixColumns)
			{
				for(int i = 0; i < tm.getRowCount(); i++)
				{
					Vector<Object> row = new Vector<>();
					row.add(SPACECLASSIFICATIONCOLUMN, "");
					row.add(SPACETYPECOLUMN, tm.getValueAt(i, 0));
					row.add(SPACENAMECOLUMN, fiveColumns ? "" : tm.getValueAt(i, 1));
					row.add(SPACENUMBERCOLUMN, tm.getValueAt(i, fiveColumns ? 1 : 2));
					row.add(SPACECOUNTCOLUMN, tm.getValueAt(i, fiveColumns ? 2 : 3));
					row.add(TARGETAREACOLUMN, tm.getValueAt(i, fiveColumns ? 3 : 4));
					row.add(TOLERANCECOLUMN, tm.getValueAt(i, fiveColumns ? 4 : 5));
					rows.add(row);
				}
				// The old parameter is passed to removeControlParameter first; then a parameter
				// with COLUMN_NAMES takes its place and receives the collected rows in their
				// original order.
				removeControlParameter(this.cpReqAmounts);
				this.cpReqAmounts =
					new TableParameter(this, "requiredAmounts", COLUMN_NAMES);
				DefaultTableParameterModel mod = this.cpReqAmounts.getTableModel();
				for(int i = 0; i < rows.size(); i++)
					mod.addRow(rows.get(i));
			}
		}

		// Space group control parameter
		if(osc.getField("cpSpaceGroups") == null)
		{
			// Without a stored cpSpaceGroups, a new parameter starts at ignore groups. With one,
			// its option list is replaced by the current SPACE_GROUP_OPTIONS and the selection
			// keeps its position, so a stored second option stays the second option. A selection
			// that is not found (-1) or lies beyond the current list falls back to index 0.
			this.cpSpaceGroups =
				new EnumerationParameter(this, "spaceGroups", SPACE_GROUP_OPTIONS);
			this.cpSpaceGroups.getEnumValue().setSelectedItem(SPACE_GROUP_OPTIONS[0]);
		} else
		{
			this.cpSpaceGroups =
				(EnumerationParameter)gf.get("cpSpaceGroups", null);
			@SuppressWarnings("unchecked")
			Vector<String> v = (Vector<String>)this.cpSpaceGroups.getValue();
			// The index is taken before the list is cleared, because afterwards the stored option
			// text could no longer be looked up.
			int i = v.indexOf(this.cpSpaceGroups.getEnumValue().getSelectedItem());
			v.clear();
			v.addAll(Arrays.asList(SPACE_GROUP_OPTIONS));
			i = i >= 0 && i < SPACE_GROUP_OPTIONS.length ? i : 0;
			this.cpSpaceGroups.getEnumValue().setSelectedItem(SPACE_GROUP_OPTIONS[i]);
		}

		// space groups selection table parameter
		if(osc.getField("cpSpaceGroupTypes") == null)
			this.cpSpaceGroupTypes = new TableParameter(this, "spaceGroupTypes",
				new String[] { "spaceGroups" });
		else
			this.cpSpaceGroupTypes =
				(TableParameter)gf.get("cpSpaceGroupTypes", null);

		// classification list controlparameter
		if(osc.getField("cpSpaceClassification") == null)
			this.cpSpaceClassification =
				new ClassificationParameter(this, "cpSpaceClassification");
		else
			this.cpSpaceClassification =
				(ClassificationParameter)gf.get("cpSpaceClassification", null);

		// Set again here because cpReqAmounts may have been read from the stream or replaced
		// above, and this line runs on every one of those paths.
		this.cpReqAmounts
			.setDataSourceRequirement(DataSourceRequirements.SPACE_REQUIREMENT);
	}

	/**
	 * JTable picks cell editors and renderers by column class, so each identification column gets
	 * its own empty marker class and the editors are registered per class. The tolerance column is
	 * keyed by NumberFormat with the percent format, and the count column by Integer, with a
	 * renderer and an editor that depend on cpIndividualSpaceArea. The group-type table gets its
	 * own setting panel and a combo box editor. updateUi runs before the panel is stored back, so
	 * the enabled state matches the current option.
	 */
	@SuppressWarnings("unchecked")
	protected void initUiComponents()
	{
		TableParameterSettingPanel setPan =
			(TableParameterSettingPanel)this.cpReqAmounts
				.getSettingParameterPanel();

		DefaultTableParameterModel tm = this.cpReqAmounts.getTableModel();
		tm.setColumnClass(SPACECLASSIFICATIONCOLUMN, ClassificationString.class);
		tm.setColumnClass(SPACETYPECOLUMN, TypeString.class);
		tm.setColumnClass(SPACENAMECOLUMN, NameString.class);
		tm.setColumnClass(SPACENUMBERCOLUMN, NumberString.class);
		tm.setColumnClass(SPACECOUNTCOLUMN, Integer.class);
		tm.setColumnClass(TARGETAREACOLUMN, AreaFormat.class);
		tm.setColumnClass(TOLERANCECOLUMN, NumberFormat.class);
		// Edits in the requirement table reach parameterChanged, which clears the column-usage
		// flags.
		setPan.addConstraintParameterChangedListener(this);

		JTable table = setPan.getTable();
		NumberFormat pers = UnitSettingPlugin.getInstance().getPercentFormat();

		table.setDefaultEditor(ClassificationString.class,
			this.cpSpaceClassification.getClassificationTableCellEditor());
		table.setDefaultEditor(TypeString.class,
			ConstraintUtils.getSpaceTypeCellEditor());
		table.setDefaultEditor(NameString.class, ConstraintUtils
			.getSpaceNameCellEditor());
		table.setDefaultEditor(NumberString.class, ConstraintUtils
			.getSpaceNumberCellEditor());
		table.setDefaultEditor(NumberFormat.class, new FormattedCellEditor(pers));
		table.setDefaultRenderer(NumberFormat.class,
			new FormattedTableCellRenderer(pers));
		// When the rule is not in individual mode, no count check runs, so the cell shows a dash
		// with an explanatory tooltip. The model value itself is not changed and shows again when
		// the mode is switched on.
		table.setDefaultRenderer(Integer.class, new DefaultTableCellRenderer()
		{
			private static final long serialVersionUID = 1L;

			public Component getTableCellRendererComponent(JTable table, Object value,
				boolean isSelected, boolean hasFocus, int row, int column)
			{
				Object columValue = null;
				String tip = null;
				super.setHorizontalAlignment(SwingConstants.RIGHT);
				if(!NumberOfSpacesWithRequiredTypeAndSizeConstraint.this
					.cpIndividualSpaceArea.getBooleanValue())
				{
					columValue = "-";
					tip = NumberOfSpacesWithRequiredTypeAndSizeConstraint.this
						.getString("requiredCountColumn.Tooltip");
				} else
					columValue = value;
				this.setToolTipText(tip);
				return super.getTableCellRendererComponent(table, columValue,
					isSelected, hasFocus, row, column);
			}
		});

		// Shares cpIndividualSpaceArea, so the count cells are editable only in individual mode.
		RequiredCountEditor requiredCountEditor =
			new RequiredCountEditor(this.cpIndividualSpaceArea);
		table.setDefaultEditor(Integer.class, requiredCountEditor);

		SpaceGroupCheckComboBoxRenderer renderer =
			ConstraintUtils.getSpaceGroupCheckRenderer();
		this.cpSpaceGroups.setRenderer(renderer);

		this.cpSpaceGroupTypes
			.setSettingParameterPanel(new SpaceGroupTypesParameterSettingPanel(
				this.cpSpaceGroupTypes));
		TableParameterSettingPanel setPan2 =
			(TableParameterSettingPanel)this.cpSpaceGroupTypes.getSettingParameterPanel();

		this.cpSpaceGroupTypes.getTableModel().setColumnClass(0, SpaceGroupTypes.class);
		JTable table2 = setPan2.getTable();
		ConstraintUtils.SpaceGroupingTypeListModel groupingTypeListModel =
			new ConstraintUtils.SpaceGroupingTypeListModel();
		ComboBoxPanelCellEditor groupingTypeEditor =
			new ComboBoxPanelCellEditor(groupingTypeListModel, groupingTypeListModel,
				true);
		table2.setDefaultEditor(SpaceGroupTypes.class, groupingTypeEditor);

		this.updateUi();
		this.cpReqAmounts.setSettingParameterPanel(setPan);
	}

	/**
	 * Cell editor for the count column. It formats without grouping and without fraction digits
	 * and returns Integer values, which preCheck casts to Integer when it reads the column.
	 */
	static class RequiredCountEditor extends FormattedCellEditor
	{
		private static final long serialVersionUID = 1L;

		private BooleanParameter cpIndividualSpaceArea;

		private RequiredCountEditor(BooleanParameter cpIndividualSpaceArea)
		{
			super(getIntegerFormat());
			this.cpIndividualSpaceArea = cpIndividualSpaceArea;
		}

		private static DecimalFormat getIntegerFormat()
		{
			DecimalFormat format = new DecimalFormat();
			format.setGroupingUsed(false);
			format.setMaximumFractionDigits(0);
			return format;
		}

		@Override
		public boolean isCellEditable(EventObject e)
		{
			// The switch is read at each edit attempt, so turning individual mode on makes the
			// cells editable without rebuilding the editor.
			if(!this.cpIndividualSpaceArea.getBooleanValue())
				return false;
			else
				return true;
		}

		@Override
		public Object getCellEditorValue()
		{
			// The parsed value may be some other Number type. intValue truncates it, so 3.0
			// becomes 3, and values that are not numbers pass through unchanged.
			Object value = super.getCellEditorValue();
			if(value instanceof Number)
				return new Integer(((Number)value).intValue());
			else
				return value;
		}
	}

	@SuppressWarnings("deprecation")
	public void parameterChanged(ParameterChangedEvent e)
	{
		// Casts the event source to a setting panel. Only changes to cpSpaceGroups refresh the
		// enabled state of the group-type table.
		ConstraintParameter cp =
			((ConstraintParameterSettingPanel)e.getSource()).getParameter();
		if(cp == this.cpSpaceGroups)
			this.updateUi();
		// reset the identification usage flags
		this.isClassificationUsed = false;
		// preCheck only ever sets these flags to true, so clearing them after any edit lets the
		// next run derive them again from the edited table.
		this.isNameUsed = false;
		this.isTypeUsed = false;
		this.isNumberUsed = false;
	}

	@SuppressWarnings("deprecation")
	protected ConstraintSettingsPanel createSettingsPanel()
	{
		return new NumberOfSpacesWithRequiredTypeAndSizeConstraintSettingsPanel(
			this);
	}

	/**
	 * Enables the group-type table unless ignore groups is selected. The panel's own setEnabled
	 * applies the same test, so the table stays disabled even if it is enabled from elsewhere.
	 */
	private void updateUi()
	{
		boolean status =
			SPACE_GROUP_OPTIONS[0].equals(this.cpSpaceGroups.getEnumValue().getSelectedItem());
		this.cpSpaceGroupTypes.getSettingParameterPanel().setEnabled(!status);
	}

	/**
	 * Empty marker classes used only as column-class keys, so that each identification column gets
	 * its own default editor.
	 */
	private class ClassificationString
	{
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

	/**
	 * Rebuilds spaceRequirements from the table and empties extraSpaces before check runs. A
	 * missing count or area becomes -1, which later leads to the insufficient-data issue in
	 * individual mode, and a missing tolerance becomes 0. When a row's identification, area and
	 * tolerance equal those of an existing requirement (text compared ignoring case), its count
	 * goes to addAmount on that requirement and no new requirement is created.
	 */
	@SuppressWarnings("deprecation")
	public void preCheck()
	{

		// The vectors are reused after the first run; both are transient and start as null after
		// deserialization.
		if(this.spaceRequirements == null)
			this.spaceRequirements =
				new Vector<>(); // vector of SpaceTypeAndAreaRequirement
		else
			this.spaceRequirements.clear();
		if(this.extraSpaces == null)
			this.extraSpaces = new Vector<>(); // vector of spaces
		else
			this.extraSpaces.clear();

		DefaultTableParameterModel tableModel = this.cpReqAmounts.getTableModel();
		int length = tableModel.getRowCount();

		for(int i = 0; i < length; i++)
		{
			// requirement parameters
			String classification = (String)tableModel.getValueAt(i,
				NumberOfSpacesWithRequiredTypeAndSizeConstraint.SPACECLASSIFICATIONCOLUMN);
			String type = (String)tableModel.getValueAt(i,
				NumberOfSpacesWithRequiredTypeAndSizeConstraint.SPACETYPECOLUMN);
			String name = (String)tableModel.getValueAt(i,
				NumberOfSpacesWithRequiredTypeAndSizeConstraint.SPACENAMECOLUMN);
			String number = (String)tableModel.getValueAt(i,
				NumberOfSpacesWithRequiredTypeAndSizeConstraint.SPACENUMBERCOLUMN);

			// These checks trim the value, so a cell holding only spaces does not count as using
			// that column.
			if(classification != null && classification.trim().length() > 0) this.isClassificationUsed = true;
			if(type != null && type.trim().length() > 0) this.isTypeUsed = true;
			if(name != null && name.trim().length() > 0) this.isNameUsed = true;
			if(number != null && number.trim().length() > 0) this.isNumberUsed = true;

			// Null type, name and number become empty strings so the equalsIgnoreCase comparisons
			// have text on both sides; classification stays as read.
			if(type == null) type = "";
			if(name == null) name = "";
			if(number == null) number = "";

			int count = -1;
			if(tableModel.getValueAt(i,
				NumberOfSpacesWithRequiredTypeAndSizeConstraint.SPACECOUNTCOLUMN) != null)
				count = ((Integer)tableModel.getValueAt(i,
					NumberOfSpacesWithRequiredTypeAndSizeConstraint.SPACECOUNTCOLUMN)).intValue();

			double targetArea = -1;
			if(tableModel.getValueAt(i,
				NumberOfSpacesWithRequiredTypeAndSizeConstraint.TARGETAREACOLUMN) != null)
				targetArea = ((Double)tableModel.getValueAt(i,
					NumberOfSpacesWithRequiredTypeAndSizeConstraint.TARGETAREACOLUMN)).doubleValue();

			double tolerance = 0;
			if(tableModel.getValueAt(i,
				NumberOfSpacesWithRequiredTypeAndSizeConstraint.TOLERANCECOLUMN) != null)
				tolerance = ((Double)tableModel.getValueAt(i,
					NumberOfSpacesWithRequiredTypeAndSizeConstraint.TOLERANCECOLUMN)).doubleValue();

			// Linear search over the requirements built so far in this run. The loop has no break,
			// so every equal requirement would receive the count.
			Iterator<Object> ite = this.spaceRequirements.iterator();
			SpaceTypeAndAreaRequirement req = null;
			while(ite.hasNext())
			{
				SpaceTypeAndAreaRequirement testreq =
					(SpaceTypeAndAreaRequirement)ite.next();
				if(testreq.getSpaceClassification().equalsIgnoreCase(classification)
					&& testreq.getSpaceType().equalsIgnoreCase(type)
					&& testreq.getSpaceName().equalsIgnoreCase(name) && testreq
					.getSpaceNumber().equalsIgnoreCase(number) &&
					testreq.getArea() == targetArea && testreq.getTolerance() == tolerance)
				{
					req = testreq;
					req.addAmount(count);
				}
			}
			// Skips rows with no identification text at all. Emptiness is tested here without
			// trimming, unlike the flags above, so a value of only spaces still creates a
			// requirement.
			if(req == null
				&& ((classification != null && !"".equals(classification)) || (type != null && !"".equals(type))
					|| (name != null && !"".equals(name)) || (number != null && !""
					.equals(number))))
			{
				req = new SpaceTypeAndAreaRequirement(classification, type, name,
					number, count, targetArea, tolerance);
				this.spaceRequirements.add(req);
			}
		}

	}

	@SuppressWarnings("unchecked")
	public void getDefaultPluginTasks(Collection<PluginTask> newTasks)
	{

		super.getDefaultPluginTasks(newTasks);

		// Adds a classification task named spaceGrouping after the tasks inherited from
		// DefaultRule, through a raw Collection view of the list.
		ClassificationPluginTask cpt =
			new ClassificationPluginTask("spaceGrouping");

		((Collection)newTasks).add(cpt);

	}

	/**
	 * For each requirement that holds more spaces than required, collects its spaces that also
	 * appear in another requirement and removes them one by one until the excess is used up.
	 * Example: required 2, holding 4, with three shared spaces: the excess is 2, so the first two
	 * shared spaces in iteration order are removed and the third stays. A space shared with
	 * several other requirements is listed once per such requirement.
	 */
	private void fixRequirements()
	{
		Enumeration<Object> enu = this.spaceRequirements.elements();
		while(enu.hasMoreElements())
		{
			SpaceTypeAndAreaRequirement req =
				(SpaceTypeAndAreaRequirement)enu.nextElement();
			if(req.getAmount() > req.getRequiredAmount()) // only do this if too
			// many entities in
			// this
			// requirement
			{
				ArrayList<Object> doubleSpaces = new ArrayList<>();
				Iterator<?> ite = req.getSpaces().iterator();
				while(ite.hasNext())
				{
					SSpace aSpace = (SSpace)ite.next();
					Enumeration<?> enu2 = this.spaceRequirements.elements();
					while(enu2.hasMoreElements())
					{
						SpaceTypeAndAreaRequirement req2 =
							(SpaceTypeAndAreaRequirement)enu2.nextElement();
						// Skips the requirement itself, so a space is not counted as shared with
						// its own requirement.
						if(req2.equals(req))
							continue;
						Iterator<?> ite2 = req2.getSpaces().iterator();
						while(ite2.hasNext())
						{
							if(ite2.next().equals(aSpace))
							{
								doubleSpaces.add(aSpace);
							}
						}
					}
				}
				// Excess over the required count; removal stops once this reaches 0.
				int amount = req.getAmount() - req.getRequiredAmount();
				// fix amount by removing successive double spaces
				ite = doubleSpaces.iterator();
				while(ite.hasNext())
				{
					SSpace aSpace = (SSpace)ite.next();
					if(amount > 0)
					{
						req.removeSpace(aSpace);
						amount--;
					}
				}
			}
		}
	}

	@SuppressWarnings("unchecked")
	public void postCheck()
	{
		// The mode is read at postCheck time, so the same spaceRequirements and extraSpaces feed
		// whichever report is chosen.
		if(this.cpIndividualSpaceArea.getBooleanValue()) // check all spaces
			// individually
			this.createIssuesForIndividualSpacesCase();
		else
			// do the total space check
			this.createIssuesForTotatSpaceCase();

	}

	/**
	 * Runs two passes. First, for every requirement it sums the areas of the spaces check assigned
	 * to it and raises a different-area issue when areaIsInsideLimits rejects the sum. This pass
	 * runs only when the table has rows. Then the extra spaces are grouped by categorization
	 * property value, and each space gets a problem whose comment carries its group's size and
	 * total area.
	 */
	private void createIssuesForTotatSpaceCase()
	{
		Enumeration enu = this.spaceRequirements.elements();

		if(this.cpReqAmounts.getTable().getRowCount() > 0)
		{
			while(enu.hasMoreElements())
			{
				SpaceTypeAndAreaRequirement testReq =
					(SpaceTypeAndAreaRequirement)enu.nextElement();
				HashSet<SSpace> spaces = testReq.getSpaces();
				double totalArea = 0;
				Iterator<SSpace> iterator = spaces.iterator();
				while(iterator.hasNext())
				{
					SSpace space = iterator.next();
					double area = space.area.getDoubleValue();
					totalArea += area;
				}
				boolean isSameArea = testReq.areaIsInsideLimits(totalArea);

				if(!isSameArea)
				{
					this.createDifferentAreaIssue(testReq, totalArea);
				}
			}
		}

		// Extra spaces are reported even when the requirement table is empty, each under its
		// property-value group.
		Hashtable<String, Vector<SSpace>> sp = this.createPropertyValueToSpacesMap();

		Enumeration<String> identEnum = sp.keys();
		while(identEnum.hasMoreElements())
		{
			double totalArea = 0;
			String identifier = (identEnum.nextElement());
			Vector<SSpace> spaces = sp.get(identifier);
			Iterator<SSpace> iterator = spaces.iterator();

			while(iterator.hasNext())
			{
				SSpace space = iterator.next();
				double area = space.area.getDoubleValue();
				totalArea += area;
			}
			this.createIssuesForExtraSpaces(spaces, identifier, totalArea);
		}
	}

	/**
	 * Runs fixRequirements first so that shared spaces no longer inflate counts. Requirements
	 * whose holding equals the required count are skipped. Of the rest, a negative required count
	 * or area gives an insufficient-data issue, a positive holding gives a not-enough or too-many
	 * issue, and an empty holding leads to a search of all model spaces by identification alone.
	 * The remaining extra spaces are then grouped by getTypeNameValue and reported either as wrong
	 * areas or as extra.
	 */
	private void createIssuesForIndividualSpacesCase()
	{

		this.fixRequirements();

		Enumeration enu = this.spaceRequirements.elements();
		while(enu.hasMoreElements())
		{
			SpaceTypeAndAreaRequirement req =
				(SpaceTypeAndAreaRequirement)enu.nextElement();

			// Example: required 3 and holding 3 produce no issue; holding 1 gives not enough, and
			// holding 5 gives too many.
			if(req.getRequiredAmount() == req.getAmount())
				continue;

			// -1 is what preCheck stores for an empty count or area cell, so either missing value
			// lands here before any count comparison.
			if(req.requiredAmount < 0 || req.getArea() < 0)
			{
				this.createInsufficientDataIssue(req);
			} else if(req.getAmount() > 0) // if some entities found
			{
				if(req.getAmount() < req.getRequiredAmount())
					this.createNotEnoughSpacesIssue(req);
				else
					this.createTooManySpacesIssue(req);
			} else
			// no spaces of that type found
			{
				boolean isMissingSpace = false;
				HashSet<SSpace> typeMatchingSpaces = new HashSet<>();

				// Searches every space of the target model, not only the spaces check received,
				// and matches by identification without any area test.
				isMissingSpace = true; // no space with right type found
				Enumeration<SSpace> enu2 =
					this.getTargetModel().getEntities(SSpace.class);
				while(enu2.hasMoreElements())
				{
					SSpace aSpace = enu2.nextElement();
					// Matching spaces are also taken out of extraSpaces, so they are reported
					// through this requirement and not again as extra.
					if(req.identificationMatches(this.getClassification(aSpace), aSpace.getType(false),
						aSpace.name.getStringValue(), aSpace.spaceNumber.getStringValue()))
					{
						isMissingSpace = false;
						typeMatchingSpaces.add(aSpace);
					}
					// remove right type spaces from overall extra spaces list
					this.extraSpaces.removeAll(typeMatchingSpaces);
				}

				// With no identification match anywhere, the no-space issue goes on the buildings;
				// otherwise the matching spaces are reported grouped by size.
				if(isMissingSpace) // if no space with right type found
					this.createNoSpaceOfTypeAtAll(req);
				else
					this.createNoSpacesWithAreaIssues(req, typeMatchingSpaces);
			}
		}

		// the other spaces...

		// construct hashtable with typecode as key and spaces with that
		// typecode as value
		Hashtable<String, Vector<SSpace>> sp = new Hashtable<>();
		// Groups the remaining extra spaces by getTypeNameValue text. The put after adding to an
		// existing vector stores the same vector again.
		enu = this.extraSpaces.elements();
		while(enu.hasMoreElements())
		{
			SSpace aSpace = (SSpace)enu.nextElement();
			String typecode = this.getTypeNameValue(aSpace);
			if(sp.containsKey(typecode))
			{
				Vector<SSpace> spaces = sp.get(typecode);
				spaces.add(aSpace);
				sp.put(typecode, spaces);
			} else
			{
				Vector<SSpace> spaces = new Vector<>();
				spaces.add(aSpace);
				sp.put(typecode, spaces);
			}
		}

		// check the wrong size spaces
		enu = sp.keys();
		// alreadyIsCategory compares category names with the key, so wrong-area issues are raised
		// only for keys that already name a category. All identification matches are then removed
		// and the rest are reported as extra.
		while(enu.hasMoreElements())
		{
			String typecode = (String)enu.nextElement();
			Vector<SSpace> spaces = sp.get(typecode);
			Vector<SSpace> idematch = this.identificationsMatching(typecode,
				this.spaceRequirements, spaces);
			if(this.alreadyIsCategory(typecode) && idematch.size() > 0)
				this.createWrongAreasIssue(typecode, idematch);

			spaces.removeAll(idematch);
			this.createIssuesForExtraSpaces(spaces);
		}

		// Runs after all extra problems exist, so each comment can state the final number of
		// spaces involved in its problem.
		Iterator ite = this.getCategory("extraSpaces").getIssues().iterator();
		while(ite.hasNext())
		{
			Problem iss = (Problem)ite.next();
			Object[] args = { iss.getName(), String.valueOf(iss.getInvolvedEntities().size()) };
			iss.setGeneratedComment(MessageFormat.format(
				this.getString("extraSpacesIssueComment"), args));
		}
	}

	/**
	 * Groups extraSpaces by the categorization property's string value, keeping insertion order
	 * within each group. Hashtable rejects null keys, so getStringValue must return a string for
	 * every space.
	 */
	private Hashtable<String, Vector<SSpace>> createPropertyValueToSpacesMap()
	{
		Hashtable<String, Vector<SSpace>> sp = new Hashtable<>();
		PropertyReference ref = this.cpCategorization.getPropertyReference();
		for(SSpace space : this.extraSpaces)
		{
			String propertyKey = ref.getStringValue(space);
			Vector<SSpace> spaces = sp.get(propertyKey);
			if(spaces == null)
			{
				spaces = new Vector<>();
				sp.put(propertyKey, spaces);
			}
			spaces.add(space);
		}
		return sp;
	}

	/**
	 * Builds a MAJOR problem for a requirement whose summed area fails its limits. The args array
	 * feeds the message templates by position: 0 category key, 1 identification text, 2 target
	 * area, 3 tolerance as a percentage, 4 held count, 5 required count, 6 summed area, 7 target
	 * area again, 8 the allowed range. The problem key is built from the identification text, and
	 * the category named by args[0] is titled through categoryName.
	 */
	@SuppressWarnings("unchecked")
	private void createDifferentAreaIssue(
		SpaceTypeAndAreaRequirement testReq, double totalArea)
	{
		AreaFormat aform =
			UnitSettingPlugin.getInstance().getAreaFormat();
		PercentFormat pform =
			UnitSettingPlugin.getInstance().getPercentFormat();
		// Range text such as (90 - 110), built from getMinArea and getMaxArea in the current area
		// format.
		String tolerances = "(" + aform.format(testReq.getMinArea()) + " - " +
			aform.format(testReq.getMaxArea()) + ")";

		Object[] args =
			new Object[] {
				this.getCategorizationKey(testReq),
				testReq
					.getReqPrettyIdentification(this.isClassificationUsed, this.isTypeUsed,
						this.isNameUsed, this.isNumberUsed),
				aform.format(testReq.getArea()), pform.format(testReq.getTolerance()),
				String.valueOf(testReq.getAmount()), String.valueOf(testReq
					.getRequiredAmount()), String.valueOf(aform.format(totalArea)), String
					.valueOf(aform.format(testReq.getArea())), tolerances };

		Object probKey = "DifferentArea" + args[1];
		Problem prob = this.createProblem(probKey, IssueSeverity.MAJOR);
		prob.setName(MessageFormat.format(this.getString("differentAreasIssue"),
			args));

		Iterator ite = testReq.getSpaces().iterator();
		// With no assigned spaces, every building in the model carries the problem instead, so it
		// still has entities to show.
		if(ite.hasNext())
		{
			while(ite.hasNext())
			{
				SSpace aSpace = (SSpace)ite.next();
				prob.addEntity(aSpace);
				prob.assignDecisionState(aSpace, DecisionState.UNDEFINED);
			}
		} else
		{
			Entity[] buildings = this.getTargetModel().findAll(SBuilding.class);
			for(int i = 0; i < buildings.length; i++)
				prob.addEntity(buildings[i]);
		}
		prob.setGeneratedComment(MessageFormat.format(
			this.getString("differentAreasIssueComment"), args));

		Object catKey = args[0];
		ProblemCategory probCat = this.getCategory(catKey);
		probCat.addIssue(prob);
		probCat.setName(MessageFormat.format(this.getString("categoryName"), args));
	}

	/**
	 * Returns null when no classification has been chosen, and that null is what
	 * identificationMatches and isSpaceAcceptable then receive.
	 */
	private String getClassification(SSpace aSpace)
	{

		Classification c = this.cpSpaceClassification.getClassification();
		String classification = c != null ? c.getClassification(aSpace) : null;

		return classification;
	}

	/**
	 * Files one space. The first requirement whose isSpaceAcceptable returns true for the space's
	 * classification, type, name, number and area gets it through addSpace, and the loop stops
	 * there, so table order decides between overlapping requirements. The individual-mode flag is
	 * passed on to isSpaceAcceptable. A space that no requirement accepts goes to extraSpaces.
	 * This depends on preCheck having filled spaceRequirements.
	 */
	@SuppressWarnings("unchecked")
	public void check(Entity entity)
	{
		SSpace aSpace = (SSpace)entity;
		double spaceArea = aSpace.area.getDoubleValue();

		SpaceTypeAndAreaRequirement req = null;
		Enumeration<Object> enu = this.spaceRequirements.elements();
		while(enu.hasMoreElements())
		{
			SpaceTypeAndAreaRequirement testReq =
				(SpaceTypeAndAreaRequirement)enu.nextElement();
			if(testReq.isSpaceAcceptable(this.getClassification(aSpace), aSpace.getType(false),
				aSpace.name.getStringValue(), aSpace.spaceNumber.getStringValue(), spaceArea,
				this.cpIndividualSpaceArea.getBooleanValue()))
			{
				req = testReq;
				req.addSpace(aSpace);
				break;
			}
		}

		if(req == null)
		{
			this.extraSpaces.add(aSpace);
			return;
		}

	}

	/**
	 * The filter behind accept. With ignore groups, space groups are rejected; with only groups,
	 * ordinary spaces are rejected; any other ordinary space passes. A space group then passes
	 * only if some row of cpSpaceGroupTypes matches its spaceGroupType: an equal SpaceGroupTypes
	 * value, the same text ignoring case, or a match reported by isValueIncluded on the two
	 * strings. An empty group-type table lets no space group through.
	 */
	private boolean isCheckedSpace(SSpace aSpace)
	{
		boolean groupStatus = aSpace.isSpaceGroup();
		if(this.cpSpaceGroups.getEnumValue().getSelectedItem()
			.equals(SPACE_GROUP_OPTIONS[0])
			&& groupStatus)
			return false;
		else if(this.cpSpaceGroups.getEnumValue().getSelectedItem()
			.equals(SPACE_GROUP_OPTIONS[2])
			&& !groupStatus)
			return false;
		else if(!groupStatus)
			return true;
		Object typeValue = aSpace.spaceGroupType.getValue();
		DefaultTableParameterModel tm = this.cpSpaceGroupTypes.getTableModel();
		for(int i = 0; i < tm.getRowCount(); i++)
		{
			Object value = tm.getValueAt(i, 0);
			if(value instanceof SpaceGroupTypes
				&& typeValue instanceof SpaceGroupTypes && value.equals(typeValue))
				return true;
			else if(value instanceof SpaceGroupTypes)
			{
				String rowvalue = ((SpaceGroupTypes)value).toString();
				if(typeValue.toString().equalsIgnoreCase(rowvalue))
					return true;
			}
			if(ConstraintUtils.isValueIncluded(value.toString(), typeValue
				.toString(), false))
				return true;
		}
		return false;
	}

	/**
	 * Builds the category key for a requirement. It takes the categorization property's value for
	 * one of the requirement's spaces (taken from a HashSet, so in no fixed order) and joins it
	 * with ' - ' to the requirement's name when the property is the type identification, or to its
	 * type otherwise. Example: property value Office and name Room A give "Office - Room A"; an
	 * empty property value gives just the name or the type. A requirement without spaces uses its
	 * identification text.
	 */
	private String getCategorizationKey(SpaceTypeAndAreaRequirement req)
	{
		if(!req.getSpaces().isEmpty())
		{
			SSpace space = (SSpace)req.getSpaces().iterator().next();
			PropertyReference property = this.cpCategorization.getPropertyReference();

			String categorizationKey = "";
			String propertyStringValue = property.getStringValue(space);
			categorizationKey +=
				propertyStringValue.length() > 0 ? propertyStringValue : "";
			if(property.equals(new IdentificationPropertyReference(IdentificationType.TYPE)))
			{
				categorizationKey +=
					req.spaceName.length() > 0 && propertyStringValue.length() > 0 ? " - "
						: "";
				categorizationKey += req.spaceName;
			} else
			{
				categorizationKey +=
					req.spaceType.length() > 0 && propertyStringValue.length() > 0 ? " - "
						: "";
				categorizationKey += req.spaceType;
			}
			return categorizationKey;
		} else
			return req.getReqPrettyIdentification(this.isClassificationUsed, this.isTypeUsed,
				this.isNameUsed, this.isNumberUsed);
	}

	/**
	 * MAJOR problem for a requirement that holds fewer spaces than required. args follows the
	 * other requirement issues up to index 5, with the allowed range at index 6. The key adds the
	 * target area and tolerance to the identification text, so requirements that share an
	 * identification but differ in size get separate problems. The held spaces are marked
	 * INFORMATION, and all buildings are added as well.
	 */
	@SuppressWarnings("unchecked")
	private void createNotEnoughSpacesIssue(SpaceTypeAndAreaRequirement req)
	{
		AreaFormat aform =
			UnitSettingPlugin.getInstance().getAreaFormat();
		PercentFormat pform =
			UnitSettingPlugin.getInstance().getPercentFormat();
		String tolerances =
			"(" + aform.format(req.getMinArea()) + " - " +
				aform.format(req.getMaxArea()) + ")";

		Object[] args =
			new Object[] {
				this.getCategorizationKey(req),
				req
					.getReqPrettyIdentification(this.isClassificationUsed, this.isTypeUsed,
						this.isNameUsed, this.isNumberUsed),
				aform.format(req.getArea()), pform.format(req.getTolerance()),
				String.valueOf(req.getAmount()), String
					.valueOf(req.getRequiredAmount()), tolerances };

		Object probKey = "notEnough" + args[1] + args[2] + args[3];
		Problem prob = this.createProblem(probKey, IssueSeverity.MAJOR);
		prob.setName(MessageFormat.format(this.getString("notEnoughSpacesIssue"),
			args));
		Iterator ite = req.getSpaces().iterator();
		while(ite.hasNext())
		{
			SSpace aSpace = (SSpace)ite.next();
			prob.addEntity(aSpace);
			prob.assignDecisionState(aSpace, DecisionState.INFORMATION);
		}
		SBuilding[] buildings =
			(SBuilding[])(this.getTargetModel().findAll(SBuilding.class));
		for(int i = 0; i < buildings.length; i++)
			prob.addEntity(buildings[i]);

		prob.setGeneratedComment(MessageFormat.format(
			this.getString("notEnoughSpacesIssueComment"), args));

		Object catKey = args[0];
		ProblemCategory probCat = this.getCategory(catKey);
		probCat.addIssue(prob);
		probCat.setName(MessageFormat.format(this.getString("categoryName"), args));
	}

	/**
	 * Uses the same args layout as the not-enough case, but the key uses only the identification
	 * text and no buildings are added; the surplus spaces are marked INFORMATION.
	 */
	@SuppressWarnings("unchecked")
	private void createTooManySpacesIssue(SpaceTypeAndAreaRequirement req)
	{
		AreaFormat aform =
			UnitSettingPlugin.getInstance().getAreaFormat();
		PercentFormat pform =
			UnitSettingPlugin.getInstance().getPercentFormat();
		String tolerances =
			"(" + aform.format(req.getMinArea()) + " - " +
				aform.format(req.getMaxArea()) + ")";

		Object[] args =
			new Object[] {
				this.getCategorizationKey(req),
				req
					.getReqPrettyIdentification(this.isClassificationUsed, this.isTypeUsed,
						this.isNameUsed, this.isNumberUsed),
				aform.format(req.getArea()), pform.format(req.getTolerance()),
				String.valueOf(req.getAmount()), String
					.valueOf(req.getRequiredAmount()), tolerances };

		Object probKey = "TooMany" + args[1];

		Problem prob = this.createProblem(probKey, IssueSeverity.MAJOR);
		prob.setName(MessageFormat
			.format(this.getString("tooManySpacesIssue"), args));
		Iterator ite = req.getSpaces().iterator();
		while(ite.hasNext())
		{
			SSpace aSpace = (SSpace)ite.next();
			prob.addEntity(aSpace);
			prob.assignDecisionState(aSpace, DecisionState.INFORMATION);
		}

		prob.setGeneratedComment(MessageFormat.format(
			this.getString("tooManySpacesIssueComment"), args));

		Object catKey = args[0];
		ProblemCategory probCat = this.getCategory(catKey);
		probCat.addIssue(prob);
		probCat.setName(MessageFormat.format(this.getString("categoryName"), args));
	}

	/**
	 * For a requirement that no model space matches by identification. With no spaces to point at,
	 * the problem is attached to every building.
	 */
	@SuppressWarnings("unchecked")
	private void createNoSpaceOfTypeAtAll(SpaceTypeAndAreaRequirement req)
	{
		AreaFormat aform =
			UnitSettingPlugin.getInstance().getAreaFormat();
		PercentFormat pform =
			UnitSettingPlugin.getInstance().getPercentFormat();
		String tolerances =
			"(" + aform.format(req.getMinArea()) + " - " +
				aform.format(req.getMaxArea()) + ")";

		Object[] args =
			new Object[] {
				this.getCategorizationKey(req),
				req
					.getReqPrettyIdentification(this.isClassificationUsed, this.isTypeUsed,
						this.isNameUsed, this.isNumberUsed),
				aform.format(req.getArea()), pform.format(req.getTolerance()),
				String.valueOf(req.getAmount()), String
					.valueOf(req.getRequiredAmount()), tolerances };

		Object probKey = "NoTypeAtAll" + args[1];
		Problem prob = this.createProblem(probKey, IssueSeverity.MAJOR);
		prob.setName(MessageFormat
			.format(this.getString("noSpacesIssue"), args));

		Entity[] buildings = this.getTargetModel().findAll(SBuilding.class);
		for(int i = 0; i < buildings.length; i++)
			prob.addEntity(buildings[i]);

		prob.setGeneratedComment(MessageFormat.format(
			this.getString("noSpacesIssueComment"), args));

		Object catKey = args[0];
		ProblemCategory probCat = this.getCategory(catKey);
		probCat.addIssue(prob);
		probCat.setName(MessageFormat.format(this.getString("categoryName"), args));
	}

	/**
	 * Reports extra spaces that match some requirement's identification, under the category named
	 * by typecode. Areas are rounded in square meters, and their minimum and maximum give the area
	 * text, a single value when all areas are equal; areas 12.3 and 15 give the two formatted
	 * values joined by ' - '. The caller passes a non-empty vector, since firstElement throws on
	 * an empty one. The problem key depends only on typecode.
	 */
	@SuppressWarnings("unchecked")
	private void createWrongAreasIssue(String typecode, Vector<SSpace> spaces)
	{
		AreaFormat aform =
			UnitSettingPlugin.getInstance().getAreaFormat();
		SSpace firstSpace = spaces.firstElement();
		// Starting the minimum at Double.MAX_VALUE and the maximum at 0 lets the first space set
		// both.
		double minArea = Double.MAX_VALUE;
		double maxArea = 0;
		Enumeration<SSpace> enu = spaces.elements();
		while(enu.hasMoreElements())
		{
			SSpace aSpace = enu.nextElement();
			double area =
				AreaUnitType.SQUARE_METER.getRoundedInternalValue(aSpace.area
					.getDoubleValue());
			if(area < minArea)
				minArea = area;
			if(area > maxArea)
				maxArea = area;
		}
		String areaString = aform.format(minArea);
		if(maxArea > minArea)
			areaString += " - " + aform.format(maxArea);

		Object[] args =
			new Object[] { typecode, this.getPrettySpaceIdentifier(firstSpace),
				areaString, "FFF", String.valueOf(spaces.size()) };

		Object probKey = "NoRightArea" + typecode;
		Problem prob = this.createProblem(probKey, IssueSeverity.NORMAL);
		prob.setName(MessageFormat.format(this
			.getString("wrongSizeSpacesName"), args));

		enu = spaces.elements();
		while(enu.hasMoreElements())
		{
			SSpace aSpace = (SSpace)enu.nextElement();
			prob.addEntity(aSpace);
		}

		prob.setGeneratedComment(MessageFormat.format(this
			.getString("wrongSizeSpacesComment"), args));
		Object catKey = args[0];
		ProblemCategory probCat = this.getCategory(catKey);
		probCat.addIssue(prob);
		probCat.setName(MessageFormat.format(this.getString("categoryName"), args));
	}

	/**
	 * Takes the spaces that matched the requirement's identification and drops those already held
	 * by any requirement and those that isCheckedSpace rejects. It groups the rest by area rounded
	 * in the current area unit, and each distinct rounded area gets its own issue through
	 * createNoSpacesWithAreaIssue. Example: three leftover spaces rounding to 12, 12 and 15 give
	 * two issues, one with two spaces and one with one.
	 */
	@SuppressWarnings("unchecked")
	private void createNoSpacesWithAreaIssues(SpaceTypeAndAreaRequirement req,
		HashSet typeMatchingSpaces)
	{
		Enumeration<Object> enu = this.spaceRequirements.elements();
		HashSet reqSpaces = new HashSet();

		while(enu.hasMoreElements())
		{
			SpaceTypeAndAreaRequirement req2 =
				(SpaceTypeAndAreaRequirement)enu.nextElement();
			reqSpaces.addAll(req2.getSpaces());
		}

		ArrayList<SSpace> newSpaceSet = new ArrayList<>();
		Iterator<SSpace> ite = typeMatchingSpaces.iterator();
		while(ite.hasNext())
		{
			SSpace aSpace = ite.next();
			if(!reqSpaces.contains(aSpace))
				newSpaceSet.add(aSpace);
		}

		Hashtable<Double, Vector<SSpace>> spacesWithSize =
			new Hashtable<>();
		ite = newSpaceSet.iterator();
		while(ite.hasNext())
		{
			SSpace aSpace = ite.next();
			if(!this.isCheckedSpace(aSpace))
				continue;

			double size =
				UnitSettingPlugin.getInstance().getAreaFormat().getUnitType()
					.getRoundedInternalValue(aSpace.area.getDoubleValue());
			// The key scan compares with equals, so two spaces share a group only when their
			// rounded areas are the same Double value.
			Double key = new Double(size);
			@SuppressWarnings("deprecation")
			Enumeration<Double> enu2 = spacesWithSize.keys();
			boolean status = false;
			while(enu2.hasMoreElements())
			{
				Double key1 = enu2.nextElement();
				if(key.equals(key1))
				{
					Vector<SSpace> spaces = spacesWithSize.get(key1);
					spaces.add(aSpace);
					spacesWithSize.put(key1, spaces);
					status = true;
					break;
				}
			}
			if(!status)
			{
				Vector<SSpace> spaces = new Vector<>();
				spaces.add(aSpace);
				spacesWithSize.put(key, spaces);
			}
		}

		@SuppressWarnings("deprecation")
		Enumeration<Double> enu2 = spacesWithSize.keys();
		while(enu2.hasMoreElements())
		{
			Double size = enu2.nextElement();
			Vector<SSpace> spaces = spacesWithSize.get(size);

			HashSet<SSpace> sp = new HashSet<>();
			sp.addAll(spaces);
			this.createNoSpacesWithAreaIssue(req, sp, size.doubleValue());
		}
	}

	/**
	 * NORMAL problem for one area group of a requirement. args[4] is the size of this group, not
	 * the requirement's holding, and args[7] is the group's area. The key includes the area, so
	 * each group is its own problem, sorted by area. It sits in a subcategory keyed by the
	 * identification text, which hangs under the requirement's categorization category.
	 */
	@SuppressWarnings("unchecked")
	private void createNoSpacesWithAreaIssue(SpaceTypeAndAreaRequirement req,
		HashSet<SSpace> spaces, double size)
	{
		AreaFormat aform =
			UnitSettingPlugin.getInstance().getAreaFormat();
		PercentFormat pform =
			UnitSettingPlugin.getInstance().getPercentFormat();
		String tolerances =
			"(" + aform.format(req.getMinArea()) + " - " +
				aform.format(req.getMaxArea()) + ")";

		Object[] args = new Object[] {
			this.getCategorizationKey(req),
			req.getReqPrettyIdentification(this.isClassificationUsed, this.isTypeUsed,
				this.isNameUsed, this.isNumberUsed),
			aform.format(req.getArea()), pform.format(req.getTolerance()),
			String.valueOf(spaces.size()), String.valueOf(req.getRequiredAmount()),
			tolerances, aform.format(size) };

		Object probKey = "NoRightArea" + args[1] + size;

		Problem prob = this.createProblem(probKey, IssueSeverity.NORMAL);
		prob.setName(MessageFormat.format(this
			.getString("wrongSizeSpacesName2"), args));

		prob.addInvolvedEntities(spaces);
		prob.setGeneratedComment(MessageFormat
			.format(this.getString("wrongSizeSpacesComment2"), args));

		prob.setSorterKey(new Double(size));

		Object catKey = args[0];
		Object subCatKey = "NoRightArea" + args[1];

		ProblemCategory probCat = this.getCategory(catKey);
		ProblemCategory subCat = this.getCategory(subCatKey);
		probCat.addSubCategory(subCat);
		subCat.addIssue(prob);
		probCat.setName(MessageFormat.format(this.getString("categoryName"), args));
		subCat.setName(MessageFormat.format(this
			.getString("wrongSizeSpacesName"), args));
	}

	@SuppressWarnings("unchecked")
	private void createInsufficientDataIssue(SpaceTypeAndAreaRequirement req)
	{

		// The nested tests return without an issue only when all four identification parts are
		// null or blank.
		if(req.spaceClassification == null || req.spaceClassification.trim().length() == 0)
			if(req.spaceType == null || req.spaceType.trim().length() == 0)
				if(req.spaceName == null || req.spaceName.trim().length() == 0)
					if(req.spaceNumber == null || req.spaceNumber.trim().length() == 0) return;

		// Names the missing column: the count when requiredAmount is negative, otherwise the
		// target area, which is then the negative value that led here.
		String reason = this.getString("columnNameReqCount");
		if(req.requiredAmount >= 0) reason = this.getString("columnNameTargetArea");

		Object[] args = new Object[] {
			req.getReqPrettyIdentification(this.isClassificationUsed, this.isTypeUsed,
				this.isNameUsed, this.isNumberUsed), reason };

		Object probKey = "insufficientData" + args[0];

		Problem prob = this.createProblem(probKey, IssueSeverity.NORMAL);
		prob.setName(MessageFormat.format(this
			.getString("insufficientDataName"), args));
		prob.setGeneratedComment(MessageFormat.format(this
			.getString("insufficientDataComment"), args));
		// All insufficient-data problems share one category, with each problem keyed by its
		// identification text.
		Object catKey = "InsufficientData";

		ProblemCategory probCat = this.getCategory(catKey);
		probCat.addIssue(prob);
		probCat.setName(this.getString("inSufficientDataCategoryName"));
	}

	/**
	 * Total-mode report with one NORMAL problem per space, keyed by its type-name text plus a
	 * suffix that keeps these keys apart from the individual-mode extras. Blank text falls back to
	 * the undefined-type label. The comment states the group identifier, the number of spaces in
	 * the group and their summed area, so every space in a group gets the same figures.
	 */
	@SuppressWarnings("unchecked")
	private void createIssuesForExtraSpaces(
		Vector<SSpace> spaces,
		String identifier, double totalArea)
	{
		Enumeration<SSpace> enu = spaces.elements();
		while(enu.hasMoreElements())
		{
			SSpace aSpace = enu.nextElement();
			String probKey = this.getTypeNameValue(aSpace);
			if(probKey.trim().length() == 0)
				probKey = ConstraintUtils.getUndefinedType();
			String probName = probKey;
			probKey += "totalExtra";
			Problem prob = this.createProblem(probKey, IssueSeverity.NORMAL);
			prob.setName(probName);

			prob.addEntity(aSpace);
			Object catKey = "totalExtraSpaces";
			ProblemCategory probCat = this.getCategory(catKey);
			probCat.addIssue(prob);
			probCat.setName(this.getString("extraSpacesCat"));

			AreaFormat aform =
				UnitSettingPlugin.getInstance().getAreaFormat();
			Object[] args =
				{
					identifier,
					String.valueOf(spaces.size()),
					String.valueOf(aform.format(totalArea)) };
			prob.setGeneratedComment(MessageFormat.format(this
				.getString("totalExtraSpacesIssueComment"), args));
		}
	}

	/**
	 * Individual-mode counterpart that uses the extraSpaces category. The comments for these
	 * problems are filled in afterwards by createIssuesForIndividualSpacesCase, once all spaces
	 * are added.
	 */
	@SuppressWarnings("unchecked")
	private void createIssuesForExtraSpaces(Vector<SSpace> spaces)
	{
		Enumeration<SSpace> enu = spaces.elements();
		while(enu.hasMoreElements())
		{
			SSpace aSpace = enu.nextElement();
			String probKey = this.getTypeNameValue(aSpace);
			if(probKey.trim().length() == 0)
				probKey = ConstraintUtils.getUndefinedType();
			String probName = probKey;
			probKey += "extra";
			Problem prob = this.createProblem(probKey, IssueSeverity.NORMAL);
			prob.setName(probName);

			prob.addEntity(aSpace);
			Object catKey = "extraSpaces";
			ProblemCategory probCat = this.getCategory(catKey);
			probCat.addIssue(prob);
			probCat.setName(this.getString("extraSpacesCat"));
		}
	}

	/**
	 * Linear scan of the rule's categories by exact, case-sensitive name.
	 */
	private boolean alreadyIsCategory(String typecode)
	{
		Iterator ite = this.getCategories().iterator();
		while(ite.hasNext())
		{
			Category cat = (Category)ite.next();
			if(cat.getName().equals(typecode))
				return true;
		}
		return false;
	}

	/**
	 * Builds the grouping text for a space from the columns the table uses. With types used, the
	 * type comes first, but a space whose getType(false) is null contributes it only when names
	 * are unused. With names used, the name follows after ' - '. Example: type Office and name A,
	 * with both columns used, give "Office - A". If nothing was added, getType(true) is returned.
	 */
	private String getTypeNameValue(SSpace aSpace)
	{
		String value = "";
		if(this.isTypeUsed)
			if(aSpace.getType(false) == null)
			{
				if(!this.isNameUsed)
					value = aSpace.getType(true);
			} else
				value = aSpace.getType(true);
		if(this.isNameUsed)
		{
			if(!value.equals("")) value += " - ";
			value += aSpace.name.getStringValue();
		}
		if(value.equals("")) return aSpace.getType(true);
		return value;
	}

	/**
	 * Returns the spaces whose classification, type, name and number match any requirement's
	 * identification, ignoring area. A space is added once for each requirement it matches, so the
	 * result can hold duplicates; removeAll in the caller clears every copy.
	 */
	private Vector<SSpace> identificationsMatching(String typecode,
		Vector<Object> spaceRequirements, Vector<SSpace> spaces)
	{

		Vector<SSpace> identificationMatchSpaces = new Vector<>();
		ArrayList<SSpace> otherSpaces = new ArrayList<>();
		Enumeration<SSpace> enu = spaces.elements();
		while(enu.hasMoreElements())
		{
			SSpace aSpace = enu.nextElement();
			String spaceClassification = this.getClassification(aSpace);
			String spaceType = aSpace.getType(true);
			String spaceName = aSpace.name.getStringValue();
			String spaceNumber = aSpace.spaceNumber.getStringValue();

			Enumeration<Object> enu2 = spaceRequirements.elements();
			while(enu2.hasMoreElements())
			{
				SpaceTypeAndAreaRequirement req =
					(SpaceTypeAndAreaRequirement)enu2.nextElement();

				if(req.identificationMatches(spaceClassification, spaceType, spaceName, spaceNumber))
				{

					identificationMatchSpaces.add(aSpace);
				} else
					otherSpaces.add(aSpace);
			}
		}
		return identificationMatchSpaces;
	}

	/**
	 * Joins localized labels and values for type, name and number, each only when its column-usage
	 * flag is set, separated by ': '. With no flags set, the result is empty.
	 */
	private String getPrettySpaceIdentifier(SSpace aSpace)
	{
		String ide = "";
		if(this.isTypeUsed) ide += this.getString("typeIs") + " " + this.getString("isString") + " " +
			aSpace.getType(true);
		if(this.isNameUsed)
		{
			if(!ide.equals("")) ide += ": ";
			ide += this.getString("nameIs") + " " + this.getString("isString") + " " +
				aSpace.name.getStringValue();
		}
		if(this.isNumberUsed)
		{
			if(!ide.equals("")) ide += ": ";
			ide += this.getString("numberIs") + " " + this.getString("isString") + " " +
				aSpace.spaceNumber.getStringValue();
		}
		return ide;
	}

	public boolean isEvaluationPossible()
	{
		Model model = this.getTargetModel();
		// Returns false only when the model counts zero spaces.
		int count = model.getComponentCount(SSpace.class, true);
		if(count == 0)
			return false;
		else
			return true;
	}

	public String getIrrelevantComment()
	{
		return ConstraintUtils.getCommonIrrelevantComment(new Class[]
																{ SSpace.class });
	}

	/**
	 * Converts a stored table value for the version 0 migration. Any Number gives its double
	 * value, a String is parsed with the default-locale NumberFormat, and anything else, including
	 * null or a failed parse, gives 0.
	 */
	private double getNumericValue(Object value)
	{
		if(value instanceof Number)
			return ((Number)value).doubleValue();
		if(value instanceof Double)
			return ((Double)value).doubleValue();
		double retvalue = 0;
		if(value instanceof String)
		{
			try
			{
				retvalue = NumberFormat.getInstance().parse((String)value).doubleValue();
			} catch(Exception e)
			{
				System.out.println("Cannot read values from the table data");
				e.printStackTrace();
			}
		}
		return retvalue;
	}

	/**
	 * Clears the requirement table and then copies rows from an external data source into it.
	 * Source columns are found by the names used here, and values are cast to String, Integer and
	 * Double, so the source must supply those types. A row is kept when classification, type or
	 * name is non-blank or the number is non-null; the number test checks only for null.
	 */
	public void convertDataSourceSolution(DataSourceSolution solution, TableParameter parameter)
	{
		ColumnReference spaceClassificationRef = solution.getColumnReference("SpaceClassi");
		ColumnReference spaceTypeRef = solution.getColumnReference("SpaceType");
		ColumnReference spaceNameRef = solution.getColumnReference("SpaceName");
		ColumnReference spaceNumberRef = solution.getColumnReference("SpaceNumber");
		ColumnReference requiredCountRef = solution.getColumnReference("Count");
		ColumnReference targetAreaRef = solution.getColumnReference("TargetArea");
		ColumnReference toleranceRef = solution.getColumnReference("Tolerance");

		DefaultTableParameterModel sourceModel = solution.getTableModel();
		DefaultTableParameterModel targetModel = parameter.getTableModel();
		targetModel.setRowCount(0);

		for(int i = 0; i < sourceModel.getRowCount(); i++)
		{
			String spaceClassification =
				(String)sourceModel.getValueAt(i, spaceClassificationRef.getSourceColumn());
			String spaceType = (String)sourceModel.getValueAt(i, spaceTypeRef.getSourceColumn());
			String spaceName = (String)sourceModel.getValueAt(i, spaceNameRef.getSourceColumn());
			String spaceNumber = (String)sourceModel.getValueAt(i, spaceNumberRef.getSourceColumn());
			Integer requiredCount =
				(Integer)sourceModel.getValueAt(i, requiredCountRef.getSourceColumn());
			Double targetArea = (Double)sourceModel.getValueAt(i, targetAreaRef.getSourceColumn());
			Double tolerance = (Double)sourceModel.getValueAt(i, toleranceRef.getSourceColumn());

			if((spaceClassification != null && spaceClassification.trim().length() != 0)
				|| (spaceType != null && spaceType.trim().length() != 0)
				|| (spaceName != null && spaceName.trim().length() != 0) || spaceNumber != null)
			{
				Vector<Object> row = new Vector<>();
				row.add(SPACECLASSIFICATIONCOLUMN, spaceClassification);
				row.add(SPACETYPECOLUMN, spaceType);
				row.add(SPACENAMECOLUMN, spaceName);
				row.add(SPACENUMBERCOLUMN, spaceNumber);
				row.add(SPACECOUNTCOLUMN, requiredCount);
				row.add(TARGETAREACOLUMN, targetArea);
				row.add(TOLERANCECOLUMN, tolerance);
				targetModel.addRow(row);
			}
		}
	}

	/**
	 * Group-type panel that stays disabled while ignore groups is selected, whatever enabled value
	 * it receives.
	 */
	private class SpaceGroupTypesParameterSettingPanel extends
		TableParameterSettingPanel
	{
		public SpaceGroupTypesParameterSettingPanel(TableParameter parameter)
		{
			super(parameter);
		}

		@SuppressWarnings("unchecked")
		public void setEnabled(boolean enabled)
		{
			// A request to disable is applied as given; a request to enable becomes a disable
			// while ignore groups is selected.
			if(enabled)
			{
				enabled = true;
				if(NumberOfSpacesWithRequiredTypeAndSizeConstraint.this.cpSpaceGroups.getEnumValue()
					.getSelectedItem().equals(SPACE_GROUP_OPTIONS[0]))
					enabled = false;
			}
			super.setEnabled(enabled);
		}

		@SuppressWarnings("unchecked")
		public void addRow()
		{
			// New rows start with the text "*" rather than a SpaceGroupTypes value, so
			// isCheckedSpace handles them through its string comparisons. notifyParameterChange
			// reports the addition.
			String value = "*";
			DefaultTableParameterModel dp =
				NumberOfSpacesWithRequiredTypeAndSizeConstraint.this.cpSpaceGroupTypes
					.getTableModel();
			Vector<Object> newRow = new Vector<>(1);
			newRow.add(value);
			dp.addRow(newRow);
			this.notifyParameterChange();
		}
	}

	protected Class<? extends Entity> getCheckedClass()
	{
		// Declares SSpace as the entity type this rule checks.
		return SSpace.class;
	}

	/**
	 * {@inheritDoc}
	 */
	public boolean accept(Entity entity)
	{
		// Casts without a type test, so an entity that is not an SSpace throws ClassCastException.
		return this.isCheckedSpace((SSpace)entity);
	}

	/**
	 * {@inheritDoc}
	 */
	public EntityFilterInterface getEntityFilter()
	{
		// The rule is its own filter, so accept and isCheckedSpace decide which spaces the filter
		// lets through.
		return this;
	}

	public ConstraintParameter[] getControlParameters()
	{
		// Returns the six parameter fields. readObject can replace several of them, so the array
		// is built from the current fields on every call.
		return new ConstraintParameter[] { this.cpSpaceClassification, this.cpReqAmounts,
										  this.cpIndividualSpaceArea, this.cpCategorization, this.cpSpaceGroups, this.cpSpaceGroupTypes };
	}
}
