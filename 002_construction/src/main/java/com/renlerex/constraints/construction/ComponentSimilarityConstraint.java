package com.renlerex.constraints.construction;

import com.renlerex.sae.greenox.CancelParametersSupport;
import com.renlerex.sae.greenox.ConstraintParameter;
import com.renlerex.sae.greenox.ConstraintSettingsPanel;
import com.renlerex.sae.greenox.DefaultTableParameterModel;
import com.renlerex.sae.greenox.EnumerationParameter;
import com.renlerex.sae.greenox.FilterParameter;
import com.renlerex.sae.greenox.Problem;
import com.renlerex.sae.greenox.ProblemCategory;
import com.renlerex.sae.greenox.TableParameter;
import com.renlerex.sae.greenox.TableParameterSettingPanel;
import com.renlerex.sae.redox.AndFilter;
import com.renlerex.sae.redox.Entity;
import com.renlerex.sae.redox.EntityFilterInterface;
import com.renlerex.sae.redox.IssueSeverity;
import com.renlerex.sae.renlerex.SEntity;
import com.renlerex.sae.renlerex.construction.SBuildingStorey;
import com.renlerex.sae.renlerex.construction.util.ConstructionUtils;
import com.renlerex.saf.plugins.checkingplugin.rule.DefaultRule;
import com.renlerex.saf.plugins.componentviewerplugin.ui.IdentificationType;
import com.renlerex.saf.plugins.filteringplugin.FilteringPlugin;
import com.renlerex.saf.plugins.filteringplugin.PropertyReference;
import com.renlerex.saf.plugins.filteringplugin.properties.DoubleIdentificationPropertyReference;
import com.renlerex.saf.plugins.filteringplugin.properties.DoublePropertyReference;
import com.renlerex.saf.plugins.filteringplugin.properties.IdentificationPropertyReference;
import com.renlerex.saf.plugins.filteringplugin.ui.PropertyComboBoxPanelCellEditor;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectStreamClass;
import java.util.Collection;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Vector;

import javax.swing.JTable;
import javax.swing.table.DefaultTableCellRenderer;

/**
 * This constraint checks that similar components have same properties.
 * 
 * 1. Check that components with same compared property value have same identical property value.
 */
public class ComponentSimilarityConstraint extends DefaultRule
{
    static final long serialVersionUID = 8965409304765550473L;

    /**
     * For upgrading
     */
    private int versionOnStream = 1;

    /**
     * Filter parameter for the components to be checked.
     */
    protected FilterParameter cpFilterParameter;

    /**
     * Pairs of compared property and property that should be identical when the compared property is
     * same.
     */
    protected TableParameter cpComponentComparedIdenticalProperty;
    
    /**
     * Whether similar components are searched in the whole model or in the same building storey.
     */
    protected EnumerationParameter similarIn;

    /**
     * For cancelling.
     */
    private transient CancelParametersSupport cancelSupport = null;

    /**
     * Groups of similar components collected during checking.
     */
    private transient Vector<SimilarValueComponents> similarPropertyValueComponents;

    /**
     * Column indices of cpComponentComparedIdenticalProperty: column 0 holds the compared property
     * and column 1 the property that must then be identical. check() reads these columns by
     * literal index.
     */
    private static final int COMPARED_PROPERTY = 0;
    private static final int IDENTICAL_PROPERTY = 1;

    /**
     * Creates the rule with default parameters.
     */
    public ComponentSimilarityConstraint()
    {
	cpFilterParameter = new FilterParameter(this, "cpFilterParameter");
	cpComponentComparedIdenticalProperty = new TableParameter(this, "cpComponentComparedIdenticalProperty",
		new String[] { "ComparedProperty", "IdenticalProperty" });
	// The values "model" and "bs" are matched as literals in getLocation, postCheck and the
	// settings panel, so all of them must change together.
	similarIn = new EnumerationParameter(this, "similarIn", new Object[] { "model", "bs" });
	similarIn.getEnumValue().setSelectedItem("model");
    }

    /**
     * Custom read method to enable development of the constraint parameters.
     * 
     * @param ois
     *            ObjectInputStream where the data comes from
     * @exception IOException
     *                IO exception
     * @exception ClassNotFoundException
     *                ClassNotFoundException
     */
    private void readObject(ObjectInputStream ois) throws ClassNotFoundException, IOException
    {
	// Fields are read by name so that streams written before a field existed still load. An absent
	// field yields the given default: null for parameters and 0 for versionOnStream.
	ObjectInputStream.GetField gf = ois.readFields();
	ObjectStreamClass osc = gf.getObjectStreamClass();

	similarIn = (EnumerationParameter) gf.get("similarIn", null);
	if (similarIn == null)
	{
	    similarIn = new EnumerationParameter(this, "similarIn", new Object[] { "model", "bs" });
	    similarIn.getEnumValue().setSelectedItem("model");
	}
	versionOnStream = gf.get("versionOnStream", 0);
	cpFilterParameter = (FilterParameter) gf.get("cpFilterParameter", null);
	cpComponentComparedIdenticalProperty = (TableParameter) gf.get("cpComponentComparedIdenticalProperty", null);

	// Convert old upgrade for new version
	if (cpFilterParameter == null)
	{
	    cpFilterParameter = new FilterParameter(this, "cpFilterParameter");
	    if (osc.getField("cpComponentTypesAndDim") != null)
	    {
		// Need to upgrade new parameters.
		TableParameter oldTable = (TableParameter) gf.get("cpComponentTypesAndDim", null);
		DefaultTableParameterModel oldTm = oldTable.getTableModel();
		// This runs before the version-0 conversion, so that conversion works on the table as
		// fixed here.
		ConstraintUtils.fixOldFieldNames(oldTm, 0, 1);
		if (versionOnStream == 0)
		    convertOldTableModel(oldTable.getTableModel());
		// The object is recorded as version 1 once converted. Only a stream with version 0
		// triggers convertOldTableModel.
		this.versionOnStream = 1;
		this.cpFilterParameter.convertFilterValue(null, null, oldTable, 0, -1, -1);

		// The compared/identical table is built from the old table only when the stream had none.
		// A table read from the stream is kept as it is.
		if (this.cpComponentComparedIdenticalProperty == null)
		{
		    cpComponentComparedIdenticalProperty = new TableParameter(this, "cpComponentComparedIdenticalProperty",
			    new String[] { "ComparedProperty", "IdenticalProperty" });

		    DefaultTableParameterModel newTableModel = cpComponentComparedIdenticalProperty.getTableModel();
		    // Without a similarWith field the new table is left with no rows.
		    if (osc.getField("similarWith") != null)
		    {
			EnumerationParameter componentTypeNameOld = (EnumerationParameter) gf.get("similarWith", null);
			Object selectedItem = componentTypeNameOld.getEnumValue().getSelectedItem();
			convertOldTableModelToNew(oldTm, newTableModel, selectedItem);
			this.removeControlParameter(componentTypeNameOld);
		    }
		}
		this.removeControlParameter(oldTable);
	    }
	}
	// Every registered control parameter is dropped and exactly these three are re-added, in this
	// order. After loading, the list never holds the old table or the similarWith parameter.
	for (ConstraintParameter parameter : this.getControlParameters())
	{
	    this.removeControlParameter(parameter);
	}
	this.addControlParameter(cpFilterParameter);
	this.addControlParameter(cpComponentComparedIdenticalProperty);
	this.addControlParameter(similarIn);
    }

    /**
     * Builds one row per distinct old dimension. Column 0 is a single identification reference
     * shared by all rows, and column 1 is the old column-1 value. Example: old rows (Wall, width),
     * (Slab, width), (Wall, height) give two rows, [ref, width] and [ref, height].
     */
    private void convertOldTableModelToNew(DefaultTableParameterModel oldTm,
	    DefaultTableParameterModel newTableModel, Object selectedItem)
    {
	// Only the exact string "type" selects MODEL; any other value, including null, selects TYPE.
	IdentificationType type = "type".equals(selectedItem) ? IdentificationType.MODEL : IdentificationType.TYPE;
	IdentificationPropertyReference reference = new IdentificationPropertyReference(type);
	Vector<Vector<Object>> newRows = new Vector<Vector<Object>>();
	for (int row = 0; row < oldTm.getRowCount(); row++)
	{
	    Object dimension = oldTm.getValueAt(row, 1);
	    Vector<Object> rowVector = new Vector<Object>();
	    rowVector.add(reference);
	    rowVector.add(dimension);
	    // Vector equality compares elements, and column 0 is the same instance in every row, so
	    // only repeated column-1 values are dropped.
	    if (!newRows.contains(rowVector))
	    {
		newRows.add(rowVector);
	    }
	}
	newTableModel.setDataVector(newRows);
    }

    /**
     * Replaces property-name strings in column 1 with property references, looked up among the
     * properties of the class in column 0. Rows that cannot be matched keep their string and are
     * printed to standard output.
     */
    private void convertOldTableModel(DefaultTableParameterModel tm)
    {
	HashMap<String, DoubleIdentificationPropertyReference> propertyToDoublePropertyMap =
		new HashMap<String, DoubleIdentificationPropertyReference>();
	for (int i = 0; i < tm.getRowCount(); i++)
	{
	    @SuppressWarnings("unchecked")
	    Class<? extends Entity> clazz = (Class<? extends Entity>) tm.getValueAt(i, 0);
	    String property = (String) tm.getValueAt(i, 1);
	    PropertyReference[] propertyReferences = FilteringPlugin.getInstance().getPropertiesForClass(clazz);
	    for (int j = 0; j < propertyReferences.length; j++)
	    {
		// Only references whose class is exactly DoublePropertyReference qualify; subclasses are
		// not matched.
		if (propertyReferences[j] != null &&
			propertyReferences[j].getClass().equals(DoublePropertyReference.class))
		{
		    if (((DoublePropertyReference) propertyReferences[j]).getFieldName().equals(property))
		    {
			// We can replace the property!
			tm.setValueAt(propertyReferences[j], i, 1);
			break;
		    }
		}
	    }
	    // A value that is still a String means no double property matched.
	    if (tm.getValueAt(i, 1) instanceof String)
	    {
		// Could not convert to double property
		IdentificationType iType = null;
		if ("bottomElevation".equals(property))
		{
		    iType = IdentificationType.RELATIVE_BOTTOM_ELEVATION;
		}
		else if ("topElevation".equals(property))
		{
		    iType = IdentificationType.RELATIVE_TOP_ELEVATION;
		}
		else
		{
		    System.out.println("cannot convert: " + tm.getValueAt(i, 0) + " " + tm.getValueAt(i, 1));
		}
		if (iType != null)
		{
		    // One reference is created per property name and shared by all rows with that name, so
		    // three topElevation rows hold the same instance.
		    DoubleIdentificationPropertyReference dipr = propertyToDoublePropertyMap.get(property);
		    if (dipr == null)
		    {
			dipr = new DoubleIdentificationPropertyReference(iType, 1);
			propertyToDoublePropertyMap.put(property, dipr);
		    }
		    tm.setValueAt(dipr, i, 1);
		}
	    }
	}
    }

    protected void initUiComponents()
    {
	JTable myTable = cpComponentComparedIdenticalProperty.getTable();
	DefaultTableParameterModel tableModel = (DefaultTableParameterModel) myTable.getModel();
	// Both columns are typed PropertyReference so that the renderer and editor registered for that
	// class below apply to every cell.
	tableModel.setColumnClass(COMPARED_PROPERTY, PropertyReference.class);
	tableModel.setColumnClass(IDENTICAL_PROPERTY, PropertyReference.class);

	// Set new adding action: insert at the selected row or add at the end.
	cpComponentComparedIdenticalProperty.setSettingParameterPanel(new TableParameterSettingPanel(
		cpComponentComparedIdenticalProperty)
	{
	    @Override
	    public void addRow()
	    {
		Vector<Object> newRow = new Vector<Object>(1);
		// A new row defaults to the MODEL identification as compared property and the TYPE
		// identification as identical property.
		newRow.add(new IdentificationPropertyReference(IdentificationType.MODEL));
		newRow.add(new IdentificationPropertyReference(IdentificationType.TYPE));

		int selectedRow = getTable().getSelectedRow();
		DefaultTableParameterModel model = (DefaultTableParameterModel) getTable().getModel();
		// insertRow at the selected index places the new row above the selection. A value of -1
		// means nothing is selected, so the row is appended.
		if (selectedRow != -1)
		{
		    model.insertRow(selectedRow, newRow);
		}
		else
		{
		    model.addRow(newRow);
		}
	    }
	});

	// Set cell renderers and editors.
	myTable.setDefaultRenderer(Class.class, ConstraintUtils.getDefaultClassTableCellRenderer());
	myTable.setDefaultRenderer(PropertyReference.class, new DefaultTableCellRenderer());

	myTable = cpComponentComparedIdenticalProperty.getTable();
	myTable.setDefaultEditor(PropertyReference.class, new PropertyComboBoxPanelCellEditorImpl());
	myTable.setDefaultEditor(PropertyReference.class, new PropertyComboBoxPanelCellEditorImpl());

	initEntityFilter();
    }

    @Override
    protected ConstraintSettingsPanel createSettingsPanel()
    {
	cancelSupport = new CancelParametersSupport(this);
	return new ComponentSimilarityConstraintSettingsPanel(this);
    }

    /**
     * In case the constraint settings have been cancelled, should be called.
     */
    void cancelParameterValues()
    {
	// cancelSupport is created only in createSettingsPanel, so this must not be called before a
	// settings panel exists.
	cancelSupport.cancel();
    }

    public boolean isEvaluationPossible()
    {
	return getIrrelevantComment().length() == 0;
    }

    /**
     * Returns the entity filter, which contains the component classes and additional filters.
     * 
     * @return the entity filter
     */
    public EntityFilterInterface getEntityFilter()
    {
	return cpFilterParameter.getFilter();
    }

    /**
     * Returns a comment if constraint is irrelevant for the current selection, an empty string
     * otherwise. Is used in the settings UI as a warning to user.
     * 
     * @return a comment if constraint is irrelevant, an empty string otherwise
     */
    public String getIrrelevantComment()
    {
	return ConstraintUtils.getCommonIrrelevantComment(cpFilterParameter);
    }

    @Override
    public void preCheck()
    {
	// Groups from the previous run are discarded here. postCheck reads them after every entity has
	// been checked.
	if (similarPropertyValueComponents == null)
	{
	    similarPropertyValueComponents = new Vector<SimilarValueComponents>();
	}
	else
	{
	    similarPropertyValueComponents.clear();
	}
    }

    /**
     * For each table row with a set identical property, finds other entities of the same class and
     * location that share the compared value but differ in the identical value. Those entities are
     * grouped by class, compared value, identical property and location. The checked entity itself
     * is recorded only when one of its counterparts is checked. Example: if two entities have
     * widths 200 and 250, checking the first records the second under "250". Checking the second
     * then records the first under "200", leaving one group with two values.
     */
    public void check(Entity entity)
    {
	DefaultTableParameterModel tm = cpComponentComparedIdenticalProperty.getTableModel();
	final Entity location = getLocation(entity);
	for (int i = 0; i < tm.getRowCount(); i++)
	{
	    if (tm.getValueAt(i, 1) != null)
	    {
		Object property = tm.getValueAt(i, 0);
		final PropertyReference comparedProperty = (PropertyReference) property;
		final PropertyReference identicalProperty = (PropertyReference) tm.getValueAt(i, 1);

		// Creating the compared components filter of this row.
		AndFilter comparedComponentsFilter = new AndFilter();
		comparedComponentsFilter.addFilter(getEntityFilter());
		comparedComponentsFilter.addFilter(new IdenticalPropertyFilter(comparedProperty, entity));
		// Looping through components that should be similar with property value in this component.
		final Enumeration<? extends Entity> similar =
			getTargetModel().getEntities(entity.getClass(), comparedComponentsFilter);
		while (similar.hasMoreElements())
		{
		    Entity similarEntity = similar.nextElement();
		    // skip the entity itself and components in other locations
		    if (similarEntity == entity || location != getLocation(similarEntity))
		    {
			continue;
		    }
		    // check that identical property is same
		    IdenticalPropertyFilter filter = new IdenticalPropertyFilter(identicalProperty, entity);
		    // Entities whose identical property already matches the checked entity are not
		    // recorded.
		    if (filter.accept(similarEntity))
		    {
			continue;
		    }
		    // saving possible problem into the vector.
		    String comparedValue = comparedProperty.getStringValue(entity);
		    boolean found = false;
		    String value = identicalProperty.getStringValue(similarEntity);
		    // A null or empty compared value on the checked entity yields a NO_TYPE issue instead
		    // of a group entry.
		    if (comparedValue != null && !comparedValue.isEmpty())
		    {
			Enumeration<SimilarValueComponents> elements = similarPropertyValueComponents.elements();
			while (elements.hasMoreElements())
			{
			    SimilarValueComponents similarComponent = elements.nextElement();
			    // Groups are searched linearly, and the first match takes the entity.
			    if (similarComponent.isSimilar(similarEntity.getClass(), comparedValue, identicalProperty,
				    location))
			    {
				similarComponent.addComponent(similarEntity, value);
				found = true;
				break;
			    }
			}
			if (!found)
			{
			    // The compared value is stored as the group's type. isSimilar matches it ignoring
			    // case, and postCheck shows it in issue names.
			    SimilarValueComponents newComponents = new SimilarValueComponents(similarEntity.getClass(),
				    comparedValue, identicalProperty, location, value, (SEntity) similarEntity);
			    similarPropertyValueComponents.add(newComponents);
			}
		    }
		    else
		    {
			// Problem is that the compared value is empty. This constraint rule makes no sense
			// unless it is defined.
			Object[] args = { ((SEntity) entity).getLocalizedClassName(),
				comparedProperty.toString() };
			String probKey = args[0] + "NO_TYPE"; // one issue per class
			Problem prob = this.createProblem(probKey, IssueSeverity.NORMAL);
			prob.setName(this.getString("issueNameNoType", args));
			prob.addEntity(entity);
			prob.setGeneratedComment(this.getString("issueCommentNoType", args));
			ProblemCategory probCat = this.getCategory("NO_TYPE");
			probCat.addIssue(prob);
			probCat.setName(this.getString("catNameNoType", args));
		    }

		}
	    }
	}
    }

    /**
     * In "model" mode every entity gets the target model as its location; otherwise it gets its
     * building storey.
     */
    private Entity getLocation(Entity entity)
    {
	Entity location =
		similarIn.getEnumValue().getSelectedItem().equals("model") ? getTargetModel() : ConstructionUtils
			.getStoreyObject((SEntity) entity);
	return location;
    }

    @Override
    public void postCheck()
    {
	// Creating the warning issues.
	Enumeration<SimilarValueComponents> elements = similarPropertyValueComponents.elements();
	while (elements.hasMoreElements())
	{
	    SimilarValueComponents components = elements.nextElement();
	    // A group with fewer than two distinct values holds no disagreement and yields no issue.
	    if (components.getValueCount() < 2)
	    {
		continue;
	    }

	    // Formatting the content of the results from the vector.
	    String clazz = components.getLocalizedClassName();
	    String propertyName = components.getLocalizedPropertyName();

	    String type = components.getType();
	    // A non-empty type gets a ", " separator so it stands apart from what follows in keys and
	    // names.
	    if (!type.equals("")) type = type + ", ";
	    String location = "";
	    // if storey wise selection, then add storey name
	    if (similarIn.getEnumValue().getSelectedItem().equals("bs"))
	    {
		location = components.getLocationName();
	    }

	    // Set the issues with the components.
	    HashMap<String,HashSet<Entity>> valueSet = components.getValueTable();
	    Iterator<String> valueEnu = valueSet.keySet().iterator();
	    while (valueEnu.hasNext())
	    {
		String value = valueEnu.next();
		HashSet<Entity> values = valueSet.get(value);
		// Creates one issue per distinct value in a group. Example: class Wall, type "W1, ", no
		// location, property Width and value 200 give the key "WallW1, Width200". The category key
		// is the same without the value, so all values of one group share a category.
		String probKey = clazz + type + location + propertyName + value;
		Problem prob = this.createProblem(probKey, IssueSeverity.NORMAL);
		for (Entity entity : values)
		{
		    prob.addEntity(entity);
		}
		// The arguments are positional: class, type, location, property name, number of components
		// with this value, and the value.
		Object[] args = { clazz, type, location, propertyName, String.valueOf(values.size()), value };
		prob.setName(this.getString("issueNameWithType", args));
		prob.setGeneratedComment(this.getString("issueCommentTypesIgnored", args));
		ProblemCategory probCat = this.getCategory(clazz + type + location + propertyName);
		probCat.addIssue(prob);
		if (similarIn.getEnumValue().getSelectedItem().equals("bs"))
		{
		    probCat.setName(this.getString("catNameBS", args));
		}
		else
		{
		    probCat.setName(this.getString("catNameModel", args));
		}
	    }
	}
    }

    /**
     * Property combo box panel editor that offers the properties of the filter's component class when
     * exactly one class is selected.
     */
    private class PropertyComboBoxPanelCellEditorImpl extends PropertyComboBoxPanelCellEditor
    {

	private static final long serialVersionUID = 1L;

	/**
	 * @see PropertyComboBoxPanelCellEditor#getEntityClass(JTable, int, int).
	 */
	@SuppressWarnings("unchecked")
	protected Class<? extends Entity> getEntityClass(JTable table, int row, int column)
	{
	    // The classes are put into a set so duplicates count once. With exactly one class, its
	    // properties are offered; otherwise those of Entity are.
	    Collection<Class<? extends Entity>> componentClasses =
		    new HashSet<Class<? extends Entity>>(cpFilterParameter.getComponentClasses());
	    if (componentClasses.size() == 1)
	    {
		return componentClasses.iterator().next();
	    }
	    return Entity.class;
	}
    }

    /**
     * Checks that property identical with reference entity.
     */
    private static class IdenticalPropertyFilter implements EntityFilterInterface
    {
	private static final long serialVersionUID = 1L;
	private final PropertyReference reference;
	private final Entity entity;
	private final Class<? extends Entity> clazz;

	private IdenticalPropertyFilter(PropertyReference reference, Entity entity)
	{
	    this.reference = reference;
	    this.entity = entity;
	    clazz = entity.getClass();
	}

	@Override
	public boolean accept(Entity entity)
	{
	    // Two null values count as equal even across classes. Otherwise the classes must match
	    // exactly and the string values must be equal. For example, an entity of the same class
	    // with 200 is accepted, but one of another class with 200 is not.
	    Object value = reference.getStringValue(this.entity);
	    Object comparedValue = reference.getStringValue(entity);
	    if (value == null && comparedValue == null)
	    {
		return true;
	    }
	    if (clazz.equals(entity.getClass()))
	    {
		if (value == null && comparedValue != null || value != null && comparedValue == null)
		{
		    // If only other property is null, it cannot be compared against anything.
		    return false;
		}
		if (value.equals(comparedValue))
		{
		    return true;
		}
	    }
	    return false;
	}
    }

    /**
     * Holds similar components grouped by their property values.
     */
    private static class SimilarValueComponents
    {

	/**
	 * Compared component class.
	 */
	private final Class<? extends Entity> compClass;

	/**
	 * Type of component.
	 */
	private final String type;

	/** Property of components */
	private final PropertyReference property;
	
	/**
	 * Checked location, model or building storey.
	 */
	private final Entity location;
	
	// Property values mapped to the components having them.
	private final HashMap<String, HashSet<Entity>> valueComponents;

	/**
	 * Sole constructor for SimilarValueComponents.
	 * 
	 * @param clazz
	 *            Class of compared entities.
	 * @param constructionType
	 *            construction type of element
	 * @param property
	 *            property that is compared and should have same value
	 * @param loc
	 *            Location where the compared entities are, model or a building storey.
	 * @param formattedValue
	 *            Formatted property value of the component
	 * @param comp
	 *            component.
	 */
	private SimilarValueComponents(Class<? extends Entity> clazz, String constructionType,
		PropertyReference property, Entity loc, String formattedValue, SEntity comp)
	{
	    this.compClass = clazz;
	    this.type = constructionType;
	    this.property = property;
	    this.location = loc;
	    valueComponents = new HashMap<String, HashSet<Entity>>();
	    addComponent(comp, formattedValue);
	}

	/**
	 * Finds out whether the class, type, property and location are similar.
	 * 
	 * @param clazz
	 *            compared entity class
	 * @param constructionType
	 *            construction type of element
	 * @param property
	 *            compared property
	 * @param loc
	 *            model or building storey
	 * @return true if all are same.
	 */
	public boolean isSimilar(Class<? extends Entity> clazz, String constructionType, PropertyReference property,
		Entity loc)
	{
	    // The stored class must be the given class or a subclass of it. The type is matched
	    // ignoring case, and property and location are matched by equals.
	    return clazz.isAssignableFrom(compClass) && constructionType.equalsIgnoreCase(type) &&
		    this.property.equals(property) && location.equals(loc);
	}

	/**
	 * Adds component into the HashSet.
	 * 
	 * @param ent
	 *            component to be added
	 * @param formattedValue
	 *			  formatted value that this entity has
	 */
	public void addComponent(Entity ent, String formattedValue)
	{
	    // Each value maps to a set, so the same entity added twice under one value is counted
	    // once.
	    HashSet<Entity> compVec = valueComponents.get(formattedValue);
	    if (compVec == null)
	    {
		compVec = new HashSet<Entity>();
		valueComponents.put(formattedValue, compVec);
	    }
	    compVec.add(ent);
	}

	/**
	 * @return number of values
	 */
	public int getValueCount()
	{
	    // Counts distinct values, not components.
	    return valueComponents.size();
	}

	public String getLocalizedPropertyName()
	{
	    return property.toString();
	}

	/**
	 * Return the localized class name of this component.
	 * 
	 * @return class name
	 */
	public String getLocalizedClassName()
	{
	    return SEntity.getLocalizedClassName(compClass);
	}

	/**
	 * @return property values mapped to shared entities 
	 */
	public HashMap<String,HashSet<Entity>> getValueTable()
	{
	    return valueComponents;
	}

	/**
	 * @return type
	 */
	public String getType()
	{
	    return type;
	}

	/**
	 * @return Building storey name or model
	 */
	public String getLocationName()
	{
	    // A storey location gives the storey's display name; any other location gives "MODEL".
	    if (location instanceof SBuildingStorey)
	    {
		return ((SBuildingStorey) location).getDisplayName();
	    }
	    return "MODEL";
	}
    }

    @SuppressWarnings("unchecked")
    protected Class<? extends Entity> getCheckedClass()
    {
	return SEntity.class;
    }
}
