package com.renlerex.constraints.construction;

import com.renlerex.sae.cad.IntersectionInformation;
import com.renlerex.sae.cad.Java3dInterface;
import com.renlerex.sae.cad.java3d.J3dInterferenceDetector;
import com.renlerex.sae.geometry.BoundaryRepresentation;
import com.renlerex.sae.geometry.GEntity;
import com.renlerex.sae.geometry.GeomUtils;
import com.renlerex.sae.geometry.IsMappedBy;
import com.renlerex.sae.geometry.MappedGeometry;
import com.renlerex.sae.geometry.MaterialInfo;
import com.renlerex.sae.greenox.BooleanParameter;
import com.renlerex.sae.greenox.Constraint;
import com.renlerex.sae.greenox.ConstraintParameter;
import com.renlerex.sae.greenox.ConstraintSettingsPanel;
import com.renlerex.sae.greenox.DefaultTableParameterModel;
import com.renlerex.sae.greenox.FilterParameter;
import com.renlerex.sae.greenox.IntegerParameter;
import com.renlerex.sae.greenox.IntegerParameterSettingPanel;
import com.renlerex.sae.greenox.MaterialParameter;
import com.renlerex.sae.greenox.Problem;
import com.renlerex.sae.greenox.ProblemCategory;
import com.renlerex.sae.greenox.TableParameter;
import com.renlerex.sae.greenox.TableParameterSettingPanel;
import com.renlerex.sae.redox.DoubleProperty;
import com.renlerex.sae.redox.Entity;
import com.renlerex.sae.redox.EntityFilterInterface;
import com.renlerex.sae.redox.IssueSeverity;
import com.renlerex.sae.redox.Item;
import com.renlerex.sae.redox.Model;
import com.renlerex.sae.redox.Property;
import com.renlerex.sae.redox.PropertySet;
import com.renlerex.sae.redox.TimeConsumingCalculator;
import com.renlerex.sae.renlerex.SEntity;
import com.renlerex.sae.renlerex.SFills;
import com.renlerex.sae.renlerex.SVoids;
import com.renlerex.sae.renlerex.construction.SBuildingStorey;
import com.renlerex.sae.renlerex.construction.SDoor;
import com.renlerex.sae.renlerex.construction.SElement;
import com.renlerex.sae.renlerex.construction.SModel;
import com.renlerex.sae.renlerex.construction.SOpening;
import com.renlerex.sae.renlerex.construction.SSpace;
import com.renlerex.sae.renlerex.construction.SWindow;
import com.renlerex.sae.renlerex.construction.util.ConstructionUtils;
import com.renlerex.sae.renlerex.construction.util.QtoUtils;
import com.renlerex.sae.util.MultiHashMap;
import com.renlerex.sae.util.Utils;
import com.renlerex.saf.core.PluginTask;
import com.renlerex.saf.plugins.checkingplugin.rule.DefaultRule;
import com.renlerex.saf.plugins.componentviewerplugin.ComponentViewFactory;
import com.renlerex.saf.plugins.componentviewerplugin.ComponentViewerPlugin;
import com.renlerex.saf.plugins.componentviewerplugin.ComponentViewerUtils;
import com.renlerex.saf.plugins.componentviewerplugin.ui.IdentificationType;
import com.renlerex.saf.plugins.filteringplugin.ClassAndPropertyFilter;
import com.renlerex.saf.plugins.filteringplugin.FilteringPlugin;
import com.renlerex.saf.plugins.filteringplugin.OperatorInterface;
import com.renlerex.saf.plugins.filteringplugin.Operators;
import com.renlerex.saf.plugins.filteringplugin.PropertyReference;
import com.renlerex.saf.plugins.filteringplugin.properties.DoublePropertyReference;
import com.renlerex.saf.plugins.java3dplugin.Java3dPlugin;
import com.renlerex.saf.plugins.java3dplugin.SceneModel;
import com.renlerex.saf.plugins.modelfactory.ProductModelFactory;
import com.renlerex.saf.plugins.modelhandling.BuildingIndustryDomains;
import com.renlerex.saf.plugins.modelhandling.DisciplinePluginTask;
import com.renlerex.saf.plugins.modelsearchtreeplugin.ModelSearchTreePlugin;
import com.renlerex.saf.plugins.unitsettingplugin.AreaFormat;
import com.renlerex.saf.plugins.unitsettingplugin.AreaUnitType;
import com.renlerex.saf.plugins.unitsettingplugin.LengthFormat;
import com.renlerex.saf.plugins.unitsettingplugin.LengthUnitType;
import com.renlerex.saf.plugins.unitsettingplugin.PercentFormat;
import com.renlerex.saf.plugins.unitsettingplugin.UnitFormat;
import com.renlerex.saf.plugins.unitsettingplugin.UnitSettingPlugin;
import com.renlerex.saf.plugins.unitsettingplugin.UnitType;
import com.renlerex.saf.plugins.unitsettingplugin.VolumeFormat;
import com.renlerex.saf.plugins.unitsettingplugin.VolumeUnitType;
import com.renlerex.saf.plugins.visualizationplugin.VisualizationInterface;
import com.renlerex.saf.plugins.visualizationplugin.VisualizationTask;
import com.renlerex.saf.plugins.visualizationplugin.VisualizerInterface;
import com.renlerex.sai.pmi.IComponent;

import java.awt.Component;
import java.awt.event.HierarchyEvent;
import java.awt.event.HierarchyListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectStreamClass;
import java.io.ObjectStreamException;
import java.io.Serializable;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.ListIterator;
import java.util.Set;
import java.util.SortedSet;
import java.util.TreeSet;
import java.util.Vector;

import javax.media.j3d.Transform3D;
import javax.swing.DefaultCellEditor;
import javax.swing.DefaultComboBoxModel;
import javax.swing.DefaultListCellRenderer;
import javax.swing.JComboBox;
import javax.swing.JList;
import javax.swing.JTable;
import javax.swing.table.DefaultTableCellRenderer;
import javax.swing.table.TableCellEditor;
import javax.vecmath.Color3f;
import javax.vecmath.Matrix3d;
import javax.vecmath.Vector3d;

import org.jdesktop.swingx.autocomplete.AutoCompleteDecorator;
import org.jdesktop.swingx.autocomplete.ComboBoxCellEditor;

/**
 * Serves as both the constraint and its own entity filter: getEntityFilter returns this object, so
 * accept decides which entities are passed to check.
 */
public final class ModelComparisonRule
        extends DefaultRule
        implements EntityFilterInterface
{
    /**
     * Column ids of the cpPropertySets table. The field initializer and readObject both use this
     * array, so a table built after deserialization has the same columns as a new one; the order
     * matches PROPERTY_SET_COLUMN and PROPERTY_COLUMN.
     */
    private static final String[] PROPERTY_SET_TABLE_COLUMN_IDS = { "PropertySet", "Property" };
    
    /**
     * Java serialization compares this value with the one in a saved stream, so changing it makes
     * rules saved earlier unreadable even though readObject can handle streams with missing
     * fields.
     */
    private static final long serialVersionUID = -1361023481116016257L;

    /** index of parameter for display: component class selection */
    private static final int CLASSCOLUMN = 0;
    
    /** index of parameter for display: property selection */
    private static final int PROPERTYCOLUMN = 1;

    /**
     * Index of the property set name pattern in each cpPropertySets row, read by the property
     * editor and both isComparablePset overloads.
     */
    static final int PROPERTY_SET_COLUMN = 0;

    /**
     * Index of the property name pattern in each cpPropertySets row; only the two-argument
     * isComparablePset reads it.
     */
    static final int PROPERTY_COLUMN = 1;

    /** a tolerance value for location comparison */
    private final static double LOCATION_TOLERANCE = 10.0;
    
    /** a tolerance value for rotation comparison */
    private final static double ROTATION_TOLERANCE = 0.001;

    /** a tolerance value for intersection volume comparison */
    private final static double INTERSECTION_TOLERANCE = 0.4;

    /**
     * Default for cpModelMaterial1; visualize passes the parameter's material on to color
     * components of the first model.
     */
    private static final MaterialInfo DEFAULT_VISUALIZATION_MATERIAL1 = 
        new MaterialInfo(1, 0, 0, 0.6f, 0);
    /**
     * Default for cpModelMaterial2, used for components that do not belong to the first model when
     * a problem is visualized.
     */
    private static final MaterialInfo DEFAULT_VISUALIZATION_MATERIAL2 = 
        new MaterialInfo(0, 0, 1, 0.6f, 0);
    
    /** a set of identification types to be ignored during model comparison */
    private static final HashSet<IdentificationType> IQNORED_IDENTIFICATION_TYPES =
            new HashSet<IdentificationType>();
    
    /** a cache for property names of all property sets */
    private final static HashMap<String, TreeSet<String>> propertyNamesMap = new HashMap<String, TreeSet<String>>(101);

    /** a parameter for specifying index for first model to compare */
    IntegerParameter cpModelIndex1 = new IntegerParameter(this, "cpModelIndex1");

    /** a parameter for specifying index for second model to compare */
    IntegerParameter cpModelIndex2 = new IntegerParameter(this, "cpModelIndex2");

    /** a parameter for specifying visualization material for first model */
    MaterialParameter cpModelMaterial1 = 
        new MaterialParameter(this, "cpModelMaterial1", DEFAULT_VISUALIZATION_MATERIAL1); 

    /** a parameter for specifying visualization material for second model */
    MaterialParameter cpModelMaterial2 = 
        new MaterialParameter(this, "cpModelMaterial2", DEFAULT_VISUALIZATION_MATERIAL2); 

    /** a table parameter specifying classes and properties to report */
    TableParameter cpComponents = new TableParameter(this, "cpComponents", 
            new String[] { "first", "second" });
    
    /**
     * When true, check calls compareGeometries for each matched pair.
     */
    BooleanParameter cpCompareGeometries = new BooleanParameter(this, "cpCompareGeometries");

    /**
     * When true, check calls compareLocations, which compares elevations and the other location
     * identification types.
     */
    BooleanParameter cpCompareLocations = new BooleanParameter(this, "cpCompareLocations");

    /**
     * When true, check compares every identification type of the component that is not listed in
     * IQNORED_IDENTIFICATION_TYPES.
     */
    BooleanParameter cpCompareProperties = new BooleanParameter(this, "cpCompareProperties");

    /**
     * When true, check compares the quantity properties that the component viewer's view factory
     * supplies.
     */
    BooleanParameter cpCompareQuantities = new BooleanParameter(this, "cpCompareQuantities");

    /**
     * When true, check compares the property sets selected by cpPropertySets; readObject also uses
     * it to decide whether a rebuilt cpPropertySets table gets its default row.
     */
    BooleanParameter cpComparePsets = new BooleanParameter(this, "cpComparePsets");

    /**
     * Each row is (Boolean enabled, ReportColumnEnumeration). The enabled rows, in table order,
     * become the leading report columns, set how components are grouped and give the sort
     * priority.
     */
    TableParameter cpReportColumns = new TableParameter(this, "cpReportColumns", 
            new String[] { "first", "second" });

    /**
     * Each row holds a property set name pattern and a property name pattern, both matched with
     * Operators.MATCHES_CASE; a set or property is compared only if some row accepts it.
     */
    TableParameter cpPropertySets = new TableParameter(this, "cpPropertySets",
            PROPERTY_SET_TABLE_COLUMN_IDS);

    /** parameter to filter components */
    FilterParameter cpComponentFilter;

    /**
     * Seeds the default parameter values. The order of the report column rows sets the default
     * column order and sort priority: component type, then construction type, then location, with
     * name present but disabled.
     */
    public ModelComparisonRule()
    {
        // The rows created here are editable by the user
        cpComponents.getTableModel().addRow(new Object[] { Entity.class });
        cpReportColumns.getTableModel().addRow(new Object[]{ Boolean.TRUE, ReportColumnEnumeration.COMPONENT_TYPE});
        cpReportColumns.getTableModel().addRow(new Object[]{ Boolean.TRUE, ReportColumnEnumeration.CONSTRUCTION_TYPE});
        cpReportColumns.getTableModel().addRow(new Object[]{ Boolean.TRUE, ReportColumnEnumeration.LOCATION});
        // This row starts unchecked, so getConfigurableColumns leaves the name column out and
        // names play no part in grouping until the user enables it.
        cpReportColumns.getTableModel().addRow(new Object[]{ Boolean.FALSE, ReportColumnEnumeration.NAME});
        
        // Creates and seeds the component filter. readObject calls the same method, so a
        // deserialized rule gets the same two default filters when its stream holds no filter or
        // an empty one.
        initComponentFilter();
        
        // Fills cpPropertySets with a single "*" / "*" row. How "*" matches names is decided by
        // Operators.MATCHES_CASE in isComparablePset.
        addDefaultValueToPropertySetTable();
    }
    
    /**
     * Safe to call repeatedly: the parameter is created only when missing, and the defaults are
     * added only when it holds no filters, so user-defined filters are never replaced.
     */
    private void initComponentFilter()
    {
        if (cpComponentFilter == null)
            cpComponentFilter = new FilterParameter(this, "cpComponentFilter");
        
        // The default filter should include ALL derived subclasses of Entity
        Collection<ClassAndPropertyFilter> filters = new Vector<ClassAndPropertyFilter>();
        // Collects the parameter's current filters into the empty vector; an empty result means
        // nothing has been configured yet.
        cpComponentFilter.getFilters(filters);
        if (filters.isEmpty())
        {
            // A class-only filter: with no property reference and no operator it is meant to
            // select components by class alone, starting with Entity.
            ClassAndPropertyFilter capfAny = new ClassAndPropertyFilter();
            capfAny.setClazz(Entity.class);
            capfAny.setPropertyReference(null);
            capfAny.setOperator(null);
            filters.add(capfAny);
            
            // A second class-only filter, for building storeys, so the default filter also selects
            // storeys, which isComparable accepts.
            ClassAndPropertyFilter capfFloor = new ClassAndPropertyFilter();
            capfFloor.setClazz(SBuildingStorey.class);
            capfFloor.setPropertyReference(null);
            capfFloor.setOperator(null);
            filters.add(capfFloor);

            cpComponentFilter.setValue(filters);
        }
    }
    
    /** 
    * The class of the checked components.
    */
    protected Class<? extends Entity> getCheckedClass ()
    {
        // SEntity is reported as the checked class; accept and check cast every entity they
        // receive to SEntity and would throw for anything else.
        return SEntity.class;
    }

    /**
     * Accepts comparable components that pass the component filter.
     * @see com.renlerex.sae.redox.EntityFilterInterface#accept(com.renlerex.sae.redox.Entity)
     */
    public boolean accept(Entity entity)
    {
        // isComparable runs first and && short-circuits, so the configured component filter is
        // consulted only for elements, spaces, storeys and unfilled openings.
        return isComparable((SEntity)entity) &&
                cpComponentFilter.getFilter().accept(entity);
    }

    /** 
    * Tells the constraint engine which filter to use for checked components. 
    * @see com.renlerex.sae.greenox.Constraint#getEntityFilter()
    */
    public EntityFilterInterface getEntityFilter()
    {
        // Returning the rule itself routes every candidate entity through accept above.
        return this;
    }

    /**
     * Init dialog panel.
     */
    protected void initUiComponents()
    {
        // The first model selector has no reference parameter, so it lists every model allowed by
        // the domain filter and labels id 0 as "first model".
        cpModelIndex1.setSettingParameterPanel(new ModelIndexParameterSettingPanel(cpModelIndex1, null, 0));
        // The second selector references cpModelIndex1: getModelIds then limits its list to models
        // of the first model's domain, and its renderer labels id 0 as "second model".
        cpModelIndex2.setSettingParameterPanel(new ModelIndexParameterSettingPanel(cpModelIndex2, cpModelIndex1, 1));

        TableParameterSettingPanel componentPanel = 
            ConstraintUtils.setComponentTableParameterSettingsPanel(cpComponents, CLASSCOLUMN, null, false, true);
        JTable componentTable = componentPanel.getTable();
        DefaultTableParameterModel reportTm = (DefaultTableParameterModel) componentTable.getModel();
        // The column classes let the JTable choose editors and renderers by class: the class
        // column gets the class editor and the property column gets PROPERTY_CELL_EDITOR, which
        // only offers numeric properties and the count.
        reportTm.setColumnClass(CLASSCOLUMN, Class.class);
        reportTm.setColumnClass(PROPERTYCOLUMN, PropertyReference.class);
        componentTable.setDefaultEditor(Class.class, ConstraintUtils.getDefaultClassTableCellEditor(true));
        componentTable.setDefaultEditor(PropertyReference.class, PROPERTY_CELL_EDITOR);
        componentTable.setDefaultRenderer(Class.class, ConstraintUtils.getDefaultClassTableCellRenderer());
        // A plain renderer shows a property reference through its toString, for example the
        // localized count label of CountPropertyReference.
        componentTable.setDefaultRenderer(PropertyReference.class, new DefaultTableCellRenderer());
        
        // A Boolean column class makes JTable show a check box for the enabled flag; the
        // enumeration column displays through ReportColumnEnumeration.toString.
        cpReportColumns.getTableModel().setColumnClass(0, Boolean.class);
        cpReportColumns.getTableModel().setColumnClass(1, ReportColumnEnumeration.class);

        // The two marker classes give the two String columns different column classes, which is
        // the only way setDefaultEditor below can attach a different editor to each column.
        cpPropertySets.getTableModel().setColumnClass(PROPERTY_SET_COLUMN, PropertySetString.class);
        cpPropertySets.getTableModel().setColumnClass(PROPERTY_COLUMN, PropertyString.class);

        // Overrides addRow so the user gets a catch-all "*" / "*" row when the table is empty or
        // no row is selected; with a selection the panel's own addRow is used.
        cpPropertySets.setSettingParameterPanel(new TableParameterSettingPanel(cpPropertySets)
        {
            public void addRow()
            {
                DefaultTableParameterModel model = (DefaultTableParameterModel) getTable().getModel();
                if (model.getRowCount() == 0 || getTable().getSelectedRow() == -1)
                {
                    Vector<String> row = new Vector<String>(1);
                    row.add("*");
                    row.add("*");
                    model.addRow(row);
                }
                else
                {
                    super.addRow();
                }
            }
        });

        // The editors are looked up by column class, so they only work together with the
        // setColumnClass calls above.
        JTable propertySetTable = cpPropertySets.getTable();
        propertySetTable.setDefaultEditor(PropertySetString.class, new PropertySetEditor());
        propertySetTable.setDefaultEditor(PropertyString.class, new PropertyEditor());
    }
    
    /**
     * Empty marker type used only as the column class of the property set column, so the
     * PropertySetEditor is chosen for it.
     */
    private class PropertySetString
    {}

    /**
     * Empty marker type used only as the column class of the property column, so the
     * PropertyEditor is chosen for it.
     */
    private class PropertyString
    {}

    /**
     * The auto-completing combo-box editor with the getComponent of a DefaultCellEditor, which the
     * editors below read their combo box through.
     */
    private static class AutoCompleteCellEditor extends ComboBoxCellEditor
    {
        private static final long serialVersionUID = 1L;
        /**
         * The same combo box handed to ComboBoxCellEditor; kept so getComponent can return it and
         * the subclasses can swap its model before each edit.
         */
        private final JComboBox comboBox;

        AutoCompleteCellEditor(JComboBox comboBox)
        {
            super(comboBox);
            this.comboBox = comboBox;
        }

        /**
         * The subclasses cast the result to JComboBox and replace its model every time editing
         * starts.
         */
        public Component getComponent()
        {
            return comboBox;
        }
    }

    /**
     * Offers the names of every property set found in the current model, sorted, as choices for
     * the property set pattern column.
     */
    private final class PropertySetEditor extends AutoCompleteCellEditor
    {
        private static final long serialVersionUID = 1L;

        public PropertySetEditor()
        {
            super(createComboBox());
        }

        public Component getTableCellEditorComponent(JTable table, Object value, boolean isSelected, int row,
                int column)
        {
            JComboBox cb = (JComboBox) getComponent();
            // Merges the current model's property set names into the static cache. The cache is
            // never cleared here, so names from models loaded earlier stay on offer.
            initPropertyNames();
            // The keys are copied and sorted because HashMap iteration order is undefined, which
            // keeps the choices in alphabetical order.
            Vector<String> keySet = new Vector<String>(propertyNamesMap.keySet());
            Collections.sort(keySet);
            // A fresh model on every edit, so the list reflects the cache as it is at this moment.
            cb.setModel(new DefaultComboBoxModel<Object>(keySet.toArray()));
            return super.getTableCellEditorComponent(table, value, isSelected, row, column);
        }
    }

    /**
     * Offers property names for the property column, limited to property sets whose names match
     * the pattern in the same row's set column.
     */
    private final class PropertyEditor extends AutoCompleteCellEditor
    {
        private static final long serialVersionUID = 1L;

        public PropertyEditor()
        {
            super(createComboBox());
        }

        public Component getTableCellEditorComponent(JTable table, Object value, boolean isSelected, int row,
                int column)
        {
            JComboBox cb = (JComboBox) getComponent();
            // The set pattern comes from the edited row itself, so editing the set cell changes
            // the choices offered here.
            String pset = (String) table.getValueAt(row, PROPERTY_SET_COLUMN);
            initPropertyNames();
            // Property names of every cached set whose name the pattern accepts, merged into one
            // sorted set.
            TreeSet<String> items = getMatchingProperties(pset);
            if (items != null)
                cb.setModel(new DefaultComboBoxModel<Object>(items.toArray()));
            else
                cb.setModel(new DefaultComboBoxModel<Object>(getMatchingProperties(pset).toArray()));
            return super.getTableCellEditorComponent(table, value, isSelected, row, column);
        }

        /**
         * Builds a new sorted union on each call. For example, with the cache holding set P with
         * properties {a, b} and set Q with {c}, and a pattern that accepts only P, the result is
         * {a, b}; a pattern accepting both gives {a, b, c}.
         */
        protected TreeSet<String> getMatchingProperties(Object psetName)
        {
            TreeSet<String> properties = new TreeSet<String>();
            for (String key : propertyNamesMap.keySet())
            {
                // The actual set name is passed first and the pattern second, the same argument
                // order that isComparablePset uses.
                if (Operators.MATCHES_CASE.accept(key, psetName))
                    properties.addAll(propertyNamesMap.get(key));
            }
            return properties;
        }
    }

    /**
     * Editable, so the user can type a pattern such as "*" that is not in the list; the decorator
     * adds auto-completion against the current items.
     */
    private static JComboBox createComboBox()
    {
        JComboBox comboBox = new JComboBox();
        comboBox.setEditable(true);
        AutoCompleteDecorator.decorate(comboBox);
        return comboBox;
    }

    /**
     * Walks every SEntity of the factory's current model and, for each property set, adds its
     * direct property names under the set's name in propertyNamesMap. Nothing happens when no
     * model is loaded.
     */
    private void initPropertyNames()
    {
        Model model = (Model) ProductModelFactory.getInstance().getModel();
        if (model != null)
        {
            // getEntities returns an enumeration, so the loop reads it once from start to end.
            Enumeration<?> enu = model.getEntities(SEntity.class);
            while (enu.hasMoreElements())
            {
                Entity entity = (Entity) enu.nextElement();
                Iterator<Property<?>> iter = entity.getExtensionProperties();
                while (iter.hasNext())
                {
                    Property<?> property = (Property<?>) iter.next();
                    if (property instanceof PropertySet)
                    {
                        PropertySet pset = (PropertySet) property;
                        String name = pset.getName();
                        // Sets with this name are kept out of the editor's choices.
                        if ("SMC_CLASSIFICATION".equals(name))
                            continue;
                        TreeSet<String> names = getPropertyNames(pset);
                        // Entities sharing a set name add their property names to one entry, so
                        // the editor offers the union over all components.
                        TreeSet<String> current = propertyNamesMap.get(name);
                        if (current != null)
                            current.addAll(names);
                        else
                            propertyNamesMap.put(name, names);
                    }
                }
            }
        }
    }

    /**
     * Only direct members are collected; a nested PropertySet contributes its own name, not the
     * names inside it.
     */
    private TreeSet<String> getPropertyNames(final PropertySet pset)
    {
        TreeSet<String> names = new TreeSet<String>();
        Iterator<Property<?>> iter = pset.getProperties();
        while (iter.hasNext())
        {
            Property<?> property = iter.next();
            names.add(property.getName());
        }
        return names;
    }
    
    /**
     * Support reading older serialized ModelComparisonRule versions.
     * Creates the property set table when it is missing and converts
     * the former "cpReportedProperties" table into rows of the component table.
     */
    private void readObject(ObjectInputStream ois) throws ClassNotFoundException,
            IOException
    {
        // read the fields using the new ObjectInputStream GetField API
        ObjectInputStream.GetField gf = ois.readFields();
        // the stream class descriptor used for serialization of this object,
        ObjectStreamClass osc = gf.getObjectStreamClass();
        
        // GetField.get returns the given default of null for a field the stream does not contain,
        // so each parameter that older streams lack arrives as null.
        cpModelIndex1 = (IntegerParameter) gf.get("cpModelIndex1", null);
        cpModelIndex2 = (IntegerParameter) gf.get("cpModelIndex2", null);
        cpModelMaterial1 = (MaterialParameter) gf.get("cpModelMaterial1", null);
        cpModelMaterial2 = (MaterialParameter) gf.get("cpModelMaterial2", null);
        cpComponents = (TableParameter) gf.get("cpComponents", null);
        cpCompareGeometries = (BooleanParameter) gf.get("cpCompareGeometries", null);
        cpCompareLocations = (BooleanParameter) gf.get("cpCompareLocations", null);
        cpCompareProperties = (BooleanParameter) gf.get("cpCompareProperties", null);
        cpComparePsets = (BooleanParameter) gf.get("cpComparePsets", null);
        cpCompareQuantities = (BooleanParameter) gf.get("cpCompareQuantities", null);
        cpReportColumns = (TableParameter) gf.get("cpReportColumns", null);
        // May be null when the stream has no filter field; initComponentFilter below creates it in
        // that case.
        cpComponentFilter = (FilterParameter) gf.get("cpComponentFilter", null);

        // Must run before any code that reads cpComponentFilter, because accept and
        // getIrrelevantComment dereference it.
        initComponentFilter();

        // osc describes the class as it was written, so a null field here means the stream
        // predates cpPropertySets.
        if (osc.getField("cpPropertySets") == null)
        {
            // A new table with the same column ids as a freshly built rule.
            cpPropertySets = new TableParameter(this, "cpPropertySets",
                        PROPERTY_SET_TABLE_COLUMN_IDS);
            // The default catch-all row is added only when set comparison was switched on;
            // otherwise the table stays empty, so isComparablePset accepts no set and comparePsets
            // finds nothing to report.
            if (cpComparePsets.getBooleanValue())
                addDefaultValueToPropertySetTable();
        }
        else
            cpPropertySets = (TableParameter) gf.get("cpPropertySets", null);

        // cpReportedProperties is not a field of this class; it is read only from streams that
        // contain it, and its rows are merged into cpComponents.
        if (osc.getField("cpReportedProperties") != null)
        {
            DefaultTableParameterModel newTableModel = cpComponents.getTableModel();
            // Widens the component table to (class, property) so it can take the old two-column
            // rows.
            newTableModel.setColumnCount(2);
            TableParameter param = (TableParameter) gf.get("cpReportedProperties", null);
            DefaultTableParameterModel oldTableModel = param.getTableModel();
            Vector dataVector = oldTableModel.getDataVector();
            Iterator iter = dataVector.iterator();
            while (iter.hasNext())
            {
                // Each old row holds a class and a property reference.
                Vector row = (Vector) iter.next();

                // Remove first the rows that have no PropertyReference defined
                for (int i = 0; i < newTableModel.getRowCount(); ++i)
                {
                    // Before appending an old row, removes the first class-only row for the same
                    // class. Example: the default row [Entity] and an old row [Entity, Count] give
                    // [Entity, Count]. A second old row for Entity finds no class-only row left
                    // and is simply appended.
                    Object property = newTableModel.getValueAt(i, 1);
                    Object component = newTableModel.getValueAt(i, 0);
                    if (property == null && component != null && component.equals(row.get(0)))
                    {
                        newTableModel.removeRow(i);
                        // Stops after one removal, so each old row replaces at most one class-only
                        // row.
                        break;
                    }
                }

                newTableModel.addRow(row);
            }
        }
    }
    
    /**
     * Sets the table's value to one row with "*" in both columns, the same row addRow in the
     * settings panel inserts into an empty table.
     */
    private void addDefaultValueToPropertySetTable()
    {
        Vector<Vector<String>> rows = new Vector<Vector<String>>(1);
        Vector<String> row = new Vector<String>(1);
        row.add("*");
        row.add("*");
        rows.add(row);
        cpPropertySets.setValue(rows);
    }

    /** 
     * The plugin tasks required. Uses the building industry domains of the
     * component filter, if any are defined.
     * @param newTasks Collection of PluginTask objects
     */
    public void getDefaultPluginTasks(Collection<PluginTask> newTasks)
    {
        // When no domains are selected, the task is built without a domain list; otherwise the
        // selected domains are passed as an array.
        Collection<BuildingIndustryDomains> domains = cpComponentFilter.getDomains();
        
        if (domains.isEmpty())
            newTasks.add(  new DisciplinePluginTask(2));
        else
            newTasks.add(  new DisciplinePluginTask(
                domains.toArray(new BuildingIndustryDomains[domains.size()]),
                2));
   }
   
	/**
	 * Creates the settings panel for this rule. The panel is visible in the GUI.
	 * @return The constraint settings panel
     * @see com.renlerex.sae.greenox.Constraint#createSettingsPanel()
	 */
	protected ConstraintSettingsPanel createSettingsPanel()
    {
        return new ModelComparisonRuleSettingsPanel(this);
    }

    /**
     * @see com.renlerex.sae.greenox.Constraint#isEvaluationPossible()
     */
    public boolean isEvaluationPossible()
    {
        // Evaluation is possible exactly when getIrrelevantComment has nothing to say.
        return getIrrelevantComment().length() == 0;
    }

    /**
     * @see com.renlerex.sae.greenox.Constraint#getIrrelevantComment()
     */
    public String getIrrelevantComment()
    {
        // The cached models are cleared first so they are resolved again from the current model
        // and parameters. This call therefore has a side effect: model1 and model2 are refilled by
        // the getters below.
        String comment = ""; //$NON-NLS-1$
        model1 = null;
        model2 = null;
        // getModel2 returns null when getModel1 does, so a missing first model also leads to the
        // models comment.
        if (getModel1() == null || getModel2() == null)
        {
            // An identity check works here because getDomainFilter returns the shared
            // ACCEPT_ALL_FILTER instance when domains are empty or include ANY; the message then
            // does not list domains.
            if (getDomainFilter() == Utils.ACCEPT_ALL_FILTER)
                comment = getString("irrelevantCommentModelsAny"); //$NON-NLS-1$
            else
                comment = getString("irrelevantCommentModels",  //$NON-NLS-1$
                    new Object[] { cpComponentFilter.getDomains() });
        }
        // The common filter comment is consulted only when both models were found.
        if (comment.isEmpty())
            comment = ConstraintUtils.getCommonIrrelevantComment(cpComponentFilter);
        return comment;
    }
    
    /**
     * Returns ACCEPT_ALL_FILTER when no domain restriction applies, or else a filter that accepts
     * SModels whose domain is in the selected collection.
     */
    private EntityFilterInterface getDomainFilter()
    {
        Collection<BuildingIndustryDomains> domains = cpComponentFilter.getDomains();
        EntityFilterInterface filter = Utils.ACCEPT_ALL_FILTER;
        // ANY anywhere in the selection disables the restriction, even when other domains are also
        // selected.
        if (!domains.isEmpty() && !domains.contains(BuildingIndustryDomains.ANY))
        {
            filter = new EntityFilterInterface()
            {
                private static final long serialVersionUID = 1L;
                
                @Override
                public boolean accept(Entity entity)
                {
                    // Casts to SModel, so the filter is only meant for searches over SModel, as in
                    // getModel.
                    return domains.contains(((SModel) entity).getDomain());                    
                }
            };
        }
        return filter;
    }

    /////////////////////////////////////////////////////////////////////////
    // constraint rule implementation
    /////////////////////////////////////////////////////////////////////////
    
    private transient SModel model1 = null;
    /**
     * Both cached models are transient, so a deserialized rule starts without them; getModel1 and
     * getModel2 fill them on first use.
     */
    private transient SModel model2 = null;
    /**
     * Built lazily from the storey names of both models, so it must be dropped whenever the models
     * change; preCheck does that.
     */
    private transient StoreyComparator storeyComparator;
    /**
     * Scratch set for one compareLocations call: filled from the first entity's location types,
     * reduced while comparing, then cleared. Being static, it is shared by all instances.
     */
    private final static HashSet LOCATION_TYPES = new HashSet();
    /**
     * Sorted property set names of the first entity, filled by collectPsetData and cleared at the
     * end of comparePsets; psetNameList2 does the same for the peer.
     */
    private final static ArrayList psetNameList1 = new ArrayList();
    private final static ArrayList psetNameList2 = new ArrayList();
    /**
     * Maps a set name to the list of sets of that name on the first entity, since one component
     * can carry several sets with the same name; psetMap2 holds the peer's.
     */
    private final static MultiHashMap psetMap1 = new MultiHashMap(101, 3, true);
    private final static MultiHashMap psetMap2 = new MultiHashMap(101, 3, true);
    /**
     * Scratch set of geometries sharing a mapping source, cleared at the end of
     * findPeerEntityUsingMappedGeometry whether or not a peer was found.
     */
    private final static HashSet GEOMETRY_SET = new HashSet();
    /**
     * LOCATION and ROTATION receive the checked entity's translation and rotation from
     * Transform3D.get; every call overwrites them before reading them.
     */
    private final static Vector3d LOCATION = new Vector3d();
    private final static Matrix3d ROTATION = new Matrix3d();
    /**
     * OTHER_LOCATION and OTHER_ROTATION receive the candidate's transform and are compared with
     * LOCATION and ROTATION using the tolerances above.
     */
    private final static Vector3d OTHER_LOCATION = new Vector3d();
    private final static Matrix3d OTHER_ROTATION = new Matrix3d();
    /**
     * Results of the spatial search in findPeerEntityUsingLocation, cleared after each search so
     * entity references are not kept.
     */
    private final static HashSet NEAR_COMPONENTS = new HashSet();
    /**
     * Used twice within one findPeerEntityUsingOpenings call and emptied after each use, before
     * the nested peer search, which would otherwise see stale items.
     */
    private final static HashSet OPENINGS_OR_FILLS = new HashSet();

	/**
	 * Identification types left out of both compareProperties and compareLocations.
	 */
	static
	{
	    IQNORED_IDENTIFICATION_TYPES.add(IdentificationType.MODEL);
        IQNORED_IDENTIFICATION_TYPES.add(IdentificationType.GUID);
        IQNORED_IDENTIFICATION_TYPES.add(IdentificationType.BAT_ID);
        IQNORED_IDENTIFICATION_TYPES.add(IdentificationType.SPACE_GROUP_TYPE);
        IQNORED_IDENTIFICATION_TYPES.add(IdentificationType.ELEVATION_DIFF_TO_NEXT_STOREY);
	}
	
	/**
	 * The cell editor for property editing
	 */
	private static final TableCellEditor PROPERTY_CELL_EDITOR = new DefaultCellEditor(new JComboBox())
	{
        private static final long serialVersionUID = 1L;
		// Reused on every edit: cleared, then refilled with the count entry and the numeric
		// properties of the row's class.
		private Vector numericProperties = new Vector();
		// Remembered so stopCellEditing can repaint the table that was edited.
		private JTable table;

        /**
         * @see javax.swing.DefaultCellEditor#getTableCellEditorComponent(javax.swing.JTable,
         *      java.lang.Object, boolean, int, int)
         */
        public Component getTableCellEditorComponent(JTable table, Object value,
                boolean isSelected, int row, int column)
        {
            this.table = table;
		    JComboBox cb = (JComboBox)getComponent();
		    numericProperties.clear();
            // The count property is always valid
		    numericProperties.add(CountPropertyReference.INSTANCE);
            // The candidates depend on the class chosen in the same row; when it is null only
            // Count is offered.
            Class clazz = (Class)table.getValueAt(row, CLASSCOLUMN);
            if (clazz != null)
            {
                // Only DoublePropertyReference entries are kept, so every reported value can be
                // summed in Reporter.
                PropertyReference[] properties = 
                    FilteringPlugin.getInstance().getPropertiesForClass(clazz);
                for (int i = 0; i < properties.length; ++i)
                    if (properties[i] instanceof DoublePropertyReference)
                        numericProperties.add(properties[i]);
            }
    		cb.setModel(new DefaultComboBoxModel(numericProperties));
            return super.getTableCellEditorComponent(table, value, isSelected, row, column);
        }

        /**
         * @see javax.swing.DefaultCellEditor#stopCellEditing()
         */
        public boolean stopCellEditing()
        {
            // Repaints after the value is committed so the cell immediately shows the new property
            // through the renderer.
            boolean returnValue = super.stopCellEditing();
            if (table != null)
                table.repaint();
            return returnValue;
		 }
	};

    /**
     * Shared filter objects whose fields are set immediately before each search, so each search
     * has to finish before the next one sets them.
     */
    private static final SameClassFilter CLASS_FILTER = new SameClassFilter();
    private static final UniqueIdFilter UNIQUEID_FILTER = new UniqueIdFilter();

    /**
     * Resolves once per cache cycle, using the id in cpModelIndex1 and falling back to position 0
     * among the non-empty models.
     */
    private SModel getModel1()
    {
        if (model1 == null)
        {
            Integer id = (Integer) cpModelIndex1.getValue();
            // An id of 0 selects by position instead of by id (see getModel).
            model1 = getModel(id.intValue(), 0);
        }
        return model1;
    }

    /**
     * Needs the first model and restricts the search to the first model's domain, so both compared
     * models always share a domain.
     */
    private SModel getModel2()
    {
        if (model2 == null)
        {
            SModel reference = getModel1();
            if (reference != null)
            {
                Integer id = (Integer) cpModelIndex2.getValue();
                // The first model's domain object is passed as the entity filter, so only
                // sub-models accepted by it are candidates.
                model2 = getModel(id.intValue(), 1, reference.getDomain());
            }
        }
        return model2;
    }

    private SModel getModel(int id, int preferred)
    {
        return getModel(id, preferred, getDomainFilter());
    }
    
    /**
     * Lists the root model's sub-models that pass the filter, moves the non-empty ones to the
     * front and needs at least two of them. Example: non-empty models with ids 5, 7 and 9 in that
     * order; with both indexes 0 the first model is 5 and the second is 7; with cpModelIndex1 = 7
     * and cpModelIndex2 = 0 the first is 7, and the second would be position 1 (also 7), so it
     * falls back to 5.
     */
    private SModel getModel(int id, int preferred, EntityFilterInterface filter)
    {
        SModel result = null;
        SModel model = (SModel) ProductModelFactory.getInstance().getModel();
        if (model != null)
        {
            // findAll returns an array the loop below reorders in place.
            SModel[] subModels = (SModel[])model.findAll(SModel.class, filter);
            // Get rid of any empty models
            int nValidModels = 0;
            // Compacts non-empty models to the front; entries at or beyond nValidModels are
            // leftovers and are never read.
            for (int i = 0; i < subModels.length; ++i)
            {
                SModel subModel = subModels[i];
                if (subModel.getComponentCount() > 0)
                    subModels[nValidModels++] = subModel;
            }
            // With fewer than two non-empty models the result stays null, which
            // getIrrelevantComment reports.
            if (nValidModels > 1)
            {
                if (id > 0)
                {
                    for (int i = 0; i < nValidModels; ++i)
                    {
                        SModel subModel = subModels[i];
                        if (subModel.getId() == id)
                        {
                            result = subModels[i];
                            break;
                        }
                    }
                }
                // An id of 0 or an id matching no non-empty model falls back to the preferred
                // position: 0 for the first model, 1 for the second. The second model falls back
                // to position 0 when position 1 holds the first model.
                if (result == null)
                {
                    result = subModels[preferred];
                    // getModel1 is only called for preferred position 1, so resolving the first
                    // model never recurses into itself.
                    if (preferred == 1 && result == getModel1())
                        result = subModels[0];
                }
            }
        }
        return result;
    }

    /**
     * Created on first use; it reads storey names from both models when constructed.
     */
    private StoreyComparator getStoreyComparator()
    {
        if (this.storeyComparator == null)
            storeyComparator = new StoreyComparator();
        return storeyComparator;
    }
    
    private final SModel getPeerModel(SModel model)
    {
        // Any model other than the first maps to the first, so the second model's peer is the
        // first.
        return model == getModel1()? getModel2(): getModel1();
    }
    
    /**
     * For a mapped geometry returns its source, so two components that instance the same source
     * geometry get the same object and compareGeometries treats them as unchanged.
     */
    private final GEntity getSourceGeometry(SEntity entity)
    {
        GEntity geometry = (GEntity)entity.getGeometry();
        if (geometry instanceof MappedGeometry)
        {
            MappedGeometry mapped = (MappedGeometry) geometry;
            geometry = mapped.getSource();
        }
        return geometry;
    }

    /**
     * Figures out whether the component can be compared between the two models.
     * Elements, spaces and building storeys are comparable; openings that are
     * filled by another component are not.
     * @param entity
     * @return boolean
     */
    private boolean isComparable(SEntity entity)
    {
        // Only elements, spaces and building storeys can be compared; openings are elements too
        // but get the extra check below.
        boolean result = false;
        if (entity instanceof SElement || entity instanceof SSpace)
        {
            if (entity instanceof SOpening)
            {
                // An opening that is filled by another component is excluded at once.
                if (!(entity.getRelated(SFills.class, false)).isEmpty())
                    return false;

                SortedSet voided = entity.getRelated(SVoids.class, true);
                if (!voided.isEmpty())
                    entity = (SEntity) voided.first();
            }
            result = true;
        }
        else if (entity instanceof SBuildingStorey)
            result = true;
        return result;
    }

    private void compareLayers()
    {}

    private void compareSystems()
    {}
    
    /**
     * Takes place once in the beginning. Resets the cached models and
     * checks which model is newer.
     */
    public void preCheck()
    {
        // Resets every cached value that depends on which models are compared, so a new run cannot
        // reuse models or storey names from a previous one.
        model1 = null;
        model2 = null;
        storeyComparator = null;
        
        /**
         * Compare layers
         */
        compareLayers();
        
        /**
         * Compare systems
         */
        compareSystems();
        
        /**
         * Check which model is newer and warn the end-user
         */
        String ifcFileName = "IFC_FILE_NAME";
        String timeStamp = "TIME_STAMP";
        // Both stamps are read from the same property set and property name of each model; either
        // may be null.
        String timeStamp1 = (String)getModel1().getPropertyValue(ifcFileName, timeStamp);
        String timeStamp2 = (String)getModel2().getPropertyValue(ifcFileName, timeStamp);
        // A plain String comparison, character by character: "9" sorts after "10", so the warning
        // only reflects time order when both stamps use a format whose text order matches time
        // order. Nothing is reported when either stamp is missing.
        if (timeStamp1 != null &&
            timeStamp2 != null &&
            timeStamp1.compareTo(timeStamp2) > 0)
        {
            createTimeStampProblem(timeStamp1, timeStamp2);
        }
    }

    /**
     * Takes place for the component(s)
     */
    public void check(Entity entity)
    {
        // The casts rely on accept having let through only SEntity components of SModel
        // sub-models.
        SEntity sentity = (SEntity) entity;
        SModel model = (SModel) entity.getModel();
        // Runs the full matching chain, which may include spatial and intersection searches.
        SEntity peerEntity = findPeerEntity(sentity);

        // Without a peer, a first-model component counts as removed and a second-model component
        // as added; components of any other model are ignored.
        if (peerEntity == null)
        {
            if (model == getModel1())
                createRemovedComponentProblem(sentity);
            else if (model == getModel2())
                createAddedComponentProblem(sentity);
        }
        else if (model == getModel1())
        {
        	/**
        	 * Make a list to use as a sorting key
        	 */
        	SorterList sorterList = new SorterList();
            // Each comparison returns null when it finds no difference, and a disabled comparison
            // leaves its value null.
            String geoDesc = null;
            String locDesc = null;
            String proDesc = null;
            String psetDesc = null;
            String quaDesc = null;
            if (cpCompareGeometries.getBooleanValue())
            	geoDesc = compareGeometries(sentity, peerEntity, sorterList);
            if (cpCompareLocations.getBooleanValue())
            	locDesc = compareLocations(sentity, peerEntity, sorterList);
            if (cpCompareProperties.getBooleanValue())
            	proDesc = compareProperties(sentity, peerEntity, sorterList);
            if (cpComparePsets.getBooleanValue())
                psetDesc = comparePsets(sentity, peerEntity, sorterList);
            if (cpCompareQuantities.getBooleanValue())
            	quaDesc = compareQuantities(sentity, peerEntity, sorterList);

            // A modified problem is created only from the first model's side, so a matched pair is
            // reported once; second-model components with a peer produce nothing.
            if (geoDesc != null || 
            	locDesc != null || 
            	proDesc != null || 
            	quaDesc != null ||
                psetDesc != null)
            {
                // The arguments follow the parameter order (property before quantity), which
                // differs from the order in which the comments are appended to the problem text.
                createModifiedComponentProblem(sentity, peerEntity, geoDesc, locDesc, proDesc, quaDesc, psetDesc, sorterList);
            }
        }
    }

    /**
     * Takes place at the end
     */
    public void postCheck()
    {
        // The storey comparator is kept until the next preCheck; only the models are dropped.
        model1 = null;
        model2 = null;
    }

    /**
     * Tries matching strategies from the most reliable to the most approximate, and the first
     * non-null result wins: unique id, shared mapped geometry, storey name and elevation, nearby
     * location, the filled opening for windows and doors, and finally overlapping volume.
     */
    private SEntity findPeerEntity(SEntity sentity)
    {
        /**
         * First we trust the unique id.
         */
        SEntity peerEntity = findPeerEntityUsingUniqueId(sentity);

        /*
         * If no peer has a matching unique id, try to use other information.
         */
        
        if (peerEntity == null)
            peerEntity = findPeerEntityUsingMappedGeometry(sentity);

        /*
         * Building storeys are matched by name and elevation
         */
        if (peerEntity == null && sentity instanceof SBuildingStorey)
            peerEntity = findPeerBuildingStorey((SBuildingStorey) sentity);

        // Tried only after the cheaper identity-based strategies have failed, since it runs a
        // spatial search.
        if (peerEntity == null)
            peerEntity = findPeerEntityUsingLocation(sentity);

        // Recurses into findPeerEntity for the filled opening; since openings are not windows or
        // doors, this step stops the recursion after one level.
        if (peerEntity == null)
            peerEntity = findPeerEntityUsingOpenings(sentity);
        
        // The last resort, comparing intersection volumes with the other model's components.
        if (peerEntity == null)
            peerEntity = findPeerEntityUsingIntersections(sentity);
        
        return peerEntity;
     }
    
    private String compareGeometries(SEntity entity1, SEntity entity2, SorterList sorters)
    {
        String comment = null;
        GEntity geometry = getSourceGeometry(entity1);
        GEntity peerGeometry = getSourceGeometry(entity2);
        // Identical geometry objects (the same source after unmapping) need no comparison and give
        // no comment.
        if (geometry != peerGeometry)
        {
            double volume1 = getVolume(entity1);
            double volume2 = getVolume(entity2);
            // Absolute volume difference. It is then rounded to the precision of the user's volume
            // unit, so changes too small to show in that unit round to 0.
            double diff = Math.abs(volume1 - volume2);
            // Round difference according to given unit precision            
            diff = UnitSettingPlugin.getInstance().getVolumeFormat().getUnitType().getRoundedInternalValue(diff);
            /*
             * Equal volumes do not mean equal shapes. If the geometry hash values differ and
             * the components are not volumetrically equal, the geometry counts as modified.
             */
            if (diff == 0)
            {
                long hash1 = GeomUtils.calculateGeometryHashValue(entity1);
                long hash2 = GeomUtils.calculateGeometryHashValue(entity2);
                // A rounded difference of 0 can still hide a changed shape. Differing hash values
                // alone do not count; the components must also fail the volumetric equality test,
                // and only then is diff set to 1 to mark the geometry as modified.
                if (hash1 != hash2 && !GeomUtils.checkComponentsVolumetricEquality(entity1, entity2))
                    diff = 1;
            }
            if (diff > 0)
            {
                comment = getString("issueModifiedGeometryComment"); //$NON-NLS-1$
                // The volume difference becomes a sorter, so larger geometry changes sort ahead of
                // smaller ones.
                sorters.addSorter(new VolumeDiffSorter(diff));
            }
        }
        return comment;
    }
    
    /**
     * Compares the first entity's location identification types, except the ignored ones. Top and
     * bottom elevations go first: when the relative elevation is unchanged, the matching global
     * elevation is skipped; when it differs, both are reported. The other types are then compared
     * in array order.
     */
    private String compareLocations(SEntity entity1, SEntity entity2, SorterList sorterList)
    {
        StringBuffer commentBuffer = null;
        // The types come from the first entity only, so a type the peer lacks is still compared,
        // and its missing value is shown as undefined.
        IdentificationType[] types = IdentificationType.getLocationTypes(entity1);
        for (int i = 0; i < types.length; ++i)
            LOCATION_TYPES.add(types[i]);
        LOCATION_TYPES.removeAll(IQNORED_IDENTIFICATION_TYPES);
        // This call removes RELATIVE_TOP_ELEVATION from the set, and also GLOBAL_TOP_ELEVATION
        // when the relative values match, so the loop below does not compare them again.
        String topComment = compareLocations(entity1, entity2,
            IdentificationType.RELATIVE_TOP_ELEVATION, IdentificationType.GLOBAL_TOP_ELEVATION, sorterList);
        commentBuffer = addComment(topComment, commentBuffer);
        String bottomComment = compareLocations(entity1, entity2,
            IdentificationType.RELATIVE_BOTTOM_ELEVATION, IdentificationType.GLOBAL_BOTTOM_ELEVATION, sorterList);
        commentBuffer = addComment(bottomComment, commentBuffer);
        // Only types still in the set are compared, so elevations already handled or dropped above
        // are skipped.
        for (int i = 0; i < types.length; ++i)
        {
            IdentificationType type = types[i];
            if (LOCATION_TYPES.contains(type))
            {
                String comment = compareIdentification(entity1, entity2,
                        getString("issueModifiedLocationComment"),  //$NON-NLS-1$
                        types[i], sorterList);
                commentBuffer = addComment(comment, commentBuffer);
            }
        }
        // Cleared because the set is static and the next call must start empty.
        LOCATION_TYPES.clear();
        return commentBuffer != null? commentBuffer.toString(): null;
    }
    
    /**
     * Does nothing and leaves both types in the set when type1 is not a location type of the
     * entity. Example: relative top elevations equal and global top elevations different gives no
     * comment, since the global one is removed without being compared.
     */
    private String compareLocations(SEntity entity1, SEntity entity2,
            IdentificationType type1, IdentificationType type2, SorterList sorterList)
    {
        String comment = null;
        if (LOCATION_TYPES.contains(type1))
        {
            comment = compareIdentification(entity1, entity2,
                getString("issueModifiedLocationComment"), type1, sorterList); //$NON-NLS-1$
            if (comment == null)
                LOCATION_TYPES.remove(type2);
            LOCATION_TYPES.remove(type1);
        }
        return comment;
    }
    
    /**
     * Creates the buffer on the first non-null comment and separates later ones with newlines.
     * Example: adding "a" to null gives "a", then adding "b" gives "a\nb"; a null comment returns
     * the buffer unchanged, which may be null.
     */
    private static StringBuffer addComment(String comment, StringBuffer buffer)
    {
        if (comment != null)
        {
            if (buffer == null)
                buffer = new StringBuffer();
            else
                buffer.append("\n"); //$NON-NLS-1$
            buffer.append(comment);
        }
        return buffer;
    }
    
    /**
     * Groups the entity's selected property sets by name, allowing several sets per name, and
     * appends the sorted names to the list. The list is appended to rather than replaced, so
     * callers must clear it between uses, as comparePsets does.
     */
    private void collectPsetData(SEntity entity, ArrayList psetNameList, 
                                 MultiHashMap psetMap)
    {
        Iterator iter = entity.getExtensionProperties();
        while (iter.hasNext())
        {
            Object property = iter.next();
            if (!(property instanceof PropertySet))
                continue;
            PropertySet pset = (PropertySet) property;
            String name = pset.getName();
            // Sets are selected here by getName, whereas their individual properties are later
            // filtered by display name.
            if (isComparablePset(name))
                psetMap.put(name, pset);
        }
        // Sorting makes the removed/added messages appear in alphabetical order of set names.
        psetNameList.addAll(psetMap.keySet());
        Collections.sort(psetNameList);
    }
    
    /**
     * Reports sets that exist only on the first entity as removed, compares same-named sets with
     * comparePsetsLists, then reports sets that exist only on the peer as added. The static
     * scratch collections are cleared before returning.
     */
    private String comparePsets(SEntity entity1, SEntity entity2, SorterList sorterList)
    {
        StringBuffer commentBuffer = null;
        
        collectPsetData(entity1, psetNameList1, psetMap1);
        collectPsetData(entity2, psetNameList2, psetMap2);

        // Process pset name list 1
        Iterator iter = psetNameList1.iterator();
        while (iter.hasNext())
        {
            String name = (String) iter.next();
            List psets1 = psetMap1.getList(name);
            List psets2 = psetMap2.getList(name);
            // No set of this name on the peer: one removed message for the name, whatever number
            // of sets it has on the first entity.
            if (psets2 == null)
            {
                Object[] args = new Object[] { name };
                String comment = getString("issueRemovedPsetIdentificationComment", args); //$NON-NLS-1$
                commentBuffer = addComment(comment, commentBuffer);
                continue;
            }
            
            // The lists are the map's own lists, and comparePsetsLists removes matched sets from
            // them.
            String comment = comparePsetsLists(name, psets1, psets2, sorterList);

            commentBuffer = addComment(comment, commentBuffer);
        }
        
        // Process pset name list 2
        Iterator psetNameIter2 = psetNameList2.iterator();
        while (psetNameIter2.hasNext())
        {
            String name = (String) psetNameIter2.next();
            List psets1 = psetMap1.getList(name);
            List psets2 = psetMap2.getList(name);
            // Names present on both sides were already handled in the first loop, so only names
            // absent from the first entity give an added message here.
            if (psets1 == null)
                if (psets2 != null && !psets2.isEmpty())
                {
                    Object[] args = new Object[] { name };
                    String comment = getString("issueAddedPsetIdentificationComment", args); //$NON-NLS-1$
                    commentBuffer = addComment(comment, commentBuffer);
                }
        }
        
        // Static scratch data, so it must be emptied before the next pair is compared.
        psetMap1.clear();
        psetMap2.clear();
        psetNameList1.clear();
        psetNameList2.clear();
        
        return commentBuffer == null? null: commentBuffer.toString();
    }
    
    /**
     * True when some table row's set pattern accepts the set's display name and its property
     * pattern accepts the property's display name.
     */
    private boolean isComparablePset(PropertySet pset, Property<?> property)
    {
        String psetName = pset.getDisplayName();
        String pName = property.getDisplayName();

        for (int i = 0; i < cpPropertySets.getTableModel().getRowCount(); i++)
        {
            String propertySetName = (String) cpPropertySets.getValueAt(i, PROPERTY_SET_COLUMN);
            // The first argument is the actual name and the second the pattern from the table.
            if (Operators.MATCHES_CASE.accept(psetName, propertySetName))
            {
                String propertyName = (String) cpPropertySets.getValueAt(i, PROPERTY_COLUMN);
                if (Operators.MATCHES_CASE.accept(pName, propertyName))
                    return true;
            }
        }

        return false;
    }

    /**
     * Only the set pattern is consulted, so a set is selected if any row names it, whatever that
     * row's property pattern is.
     */
    private boolean isComparablePset(String psetName)
    {
        for (int i = 0; i < cpPropertySets.getTableModel().getRowCount(); i++)
        {
            String propertySetName = (String) cpPropertySets.getValueAt(i, PROPERTY_SET_COLUMN);
            if (Operators.MATCHES_CASE.accept(psetName, propertySetName))
                return true;
        }
        return false;
    }

    /**
     * First pairs off sets that compare as identical and removes them from both lists; then
     * compares the leftover counts. Example: [A, B] and [A', C] with A equal to A' leaves [B] and
     * [C], equal sizes, so B is compared with C. [A, B] against [A'] leaves [B] and [], reported
     * as removed.
     */
    private String comparePsetsLists(String name, List psets1, List psets2, SorterList sorterList)
    {
        ListIterator iter1 = psets1.listIterator();
        // Each first-list set is matched against the second list from its start, since earlier
        // matches have already been removed.
        while (iter1.hasNext())
        {
            PropertySet pset1 = (PropertySet) iter1.next();
            ListIterator iter2 = psets2.listIterator();
            while (iter2.hasNext())
            {
                PropertySet pset2 = (PropertySet) iter2.next();
                // A scratch sorter list is used so only the second pass adds sorters.
                String comment = comparePsets(pset1, pset2, new SorterList());
                // A null comment means the two sets hold the same selected properties and values.
                if (comment == null)
                {
                    // Removing both through their iterators keeps the iteration valid, and the
                    // break pairs each first-list set with at most one second-list set.
                    iter1.remove();
                    iter2.remove();
                    break;
                }
            }
        }
        StringBuffer commentBuffer = null;
        
        // Unequal leftover counts are reported only as one added or removed message for the whole
        // name; individual properties are not compared in that case.
        if (psets1.size() < psets2.size())
        {
            Object[] args = new Object[] { name };
            String comment = getString("issueAddedPsetIdentificationComment", args); //$NON-NLS-1$
            commentBuffer = addComment(comment, commentBuffer);
        }
        else if (psets1.size() > psets2.size())
        {
            Object[] args = new Object[] { name };
            String comment = getString("issueRemovedPsetIdentificationComment", args); //$NON-NLS-1$
            commentBuffer = addComment(comment, commentBuffer);
        }
        else if (psets1.size() > 0)
        {
            // Equal leftover counts: sets are paired by list position, and these comparisons do
            // add sorters.
            ListIterator psets1Iter = psets1.listIterator();
            ListIterator psets2Iter = psets2.listIterator();
            while (psets1Iter.hasNext() && psets2Iter.hasNext())
            {
                PropertySet pset1 = (PropertySet) psets1Iter.next();
                PropertySet pset2 = (PropertySet) psets2Iter.next();
                String comment = comparePsets(pset1, pset2, sorterList);
                if (comment != null)
                    commentBuffer = addComment(comment, commentBuffer);
            }
        }
        return commentBuffer == null? null: commentBuffer.toString();
    }
    
    /**
     * Compares the selected properties of two sets by name. Properties missing on the peer are
     * reported as removed, nested sets are compared recursively, and plain values are compared in
     * display-name order; properties only on the peer are reported as added.
     */
    private String comparePsets(PropertySet pset1, PropertySet pset2, SorterList sorterList)
    {
        StringBuffer commentBuffer = null;
        // Per-call collections, so a nested set compared below does not disturb this call's data.
        HashMap propertyMap1 = new HashMap();
        HashMap propertyMap2 = new HashMap();
        ArrayList propertyList1 = new ArrayList();
        ArrayList propertyList2 = new ArrayList();

        // Both maps are keyed by getName, while the selection uses display names through
        // isComparablePset.
        Iterator iter = pset1.getProperties();
        while (iter.hasNext())
        {
            Property p = (Property) iter.next();
            if (isComparablePset(pset1, p))
            {
                propertyMap1.put(p.getName(), p);
                propertyList1.add(p);
            }
        }
        iter = pset2.getProperties();
        while (iter.hasNext())
        {
            Property p = (Property) iter.next();
            if (isComparablePset(pset2, p))
            {
                propertyMap2.put(p.getName(), p);
                propertyList2.add(p);
            }
        }

        // Sorting by display name fixes the order of the generated messages.
        Collections.sort(propertyList1, Item.DISPLAY_NAME_COMPARATOR);
        Collections.sort(propertyList2, Item.DISPLAY_NAME_COMPARATOR);
        
        Iterator list1Iter = propertyList1.iterator();
        while (list1Iter.hasNext())
        {
            Property p1 = (Property) list1Iter.next();
            String name = p1.getName();
            Property p2 = (Property) propertyMap2.get(name);
            // Missing on the peer side: reported as removed under "setName.propertyName".
            if (p2 == null)
            {
                Object[] args = new Object[] { pset1.getName() + '.' + name };
                String comment = getString("issueRemovedIdentificationComment", args); //$NON-NLS-1$
                commentBuffer = addComment(comment, commentBuffer);
                continue;
            }
            
            // Nested sets recurse, with the nested set's own name used in its messages and in
            // isComparablePset.
            if (p1 instanceof PropertySet && p2 instanceof PropertySet)
            {
                String comment = comparePsets((PropertySet) p1, (PropertySet) p2, sorterList);
                commentBuffer = addComment(comment, commentBuffer);
                continue;
            }
            
            // A pair where only one side is a PropertySet gives no comment. A property whose
            // calculator is a TimeConsumingCalculator is compared only when its getStatus() is at
            // least 3.
            if (!(p1 instanceof PropertySet || p2 instanceof PropertySet) &&
                p1 != null && 
                p2 != null && 
                (!(p1.getCalculator() instanceof TimeConsumingCalculator) || 
                p1.getStatus() >= 3) &&
                (!(p2.getCalculator() instanceof TimeConsumingCalculator) ||
                p2.getStatus() >= 3))                 
            {   
                // The values are compared in the form ComponentViewerUtils.formatPropertyValue
                // gives them, not as raw values.
                Object value1 = ComponentViewerUtils.formatPropertyValue(p1, p1.getValue());
                Object value2 = ComponentViewerUtils.formatPropertyValue(p2, p2.getValue());
                // The qualified name serves both as the message argument and as the
                // PropertyDiffSorter id, so only sorters of the same set and property are ranked
                // against each other.
                String nameTmp = pset1.getName() + '.' + name;
                String compareComment = compareValues(nameTmp, value1, value2,
                    getString("issueModifiedIdentificationComment"), sorterList); //$NON-NLS-1$
                commentBuffer = addComment(compareComment, commentBuffer);
            }
        }
        // Second pass over the peer's properties, looking only for names the first set lacks.
        iter = propertyList2.iterator();
        while (iter.hasNext())
        {
            Property p2 = (Property) iter.next();
            String name = p2.getName();
            Property p1 = (Property) propertyMap1.get(name);
            if (p1 == null)
            {
                Object[] args = new Object[] { pset2.getName() + '.' + name };
                String comment = getString("issueAddedIdentificationComment", args); //$NON-NLS-1$
                commentBuffer = addComment(comment, commentBuffer);
            }
        }
        return commentBuffer != null? commentBuffer.toString(): null;
    }

    /**
     * Compares every identification type of the first entity except the ignored ones, using their
     * string values.
     */
    private String compareProperties(SEntity entity1, SEntity entity2, SorterList sorterList)
    {
        StringBuffer commentBuffer = null;
        // The types come from the first entity, so types the peer lacks show as undefined on its
        // side.
        IdentificationType[] types = IdentificationType.getTypes(entity1);
        for (int i = 0; i < types.length; ++i)
        {
            IdentificationType type = types[i];
            if (!IQNORED_IDENTIFICATION_TYPES.contains(type))
            {
                String comment = compareIdentification(entity1, entity2,
                        getString("issueModifiedIdentificationComment"),  //$NON-NLS-1$
                        types[i], sorterList);
                commentBuffer = addComment(comment, commentBuffer);
            }
        }
        return commentBuffer != null? commentBuffer.toString(): null;
    }

    /**
     * Compares the quantity properties of both entities position by position, as the view factory
     * returns them.
     */
    private String compareQuantities(SEntity entity1, SEntity entity2, SorterList sorterList)
    {
        StringBuffer commentBuffer = null;
        ComponentViewFactory viewFactory = ComponentViewerPlugin.getInstance().getViewFactory();
        Property[] properties1 = viewFactory.getQuantityProperties(entity1);
        Property[] properties2 = viewFactory.getQuantityProperties(entity2);
        // These arrays should have the same length and the properties should be ordered!
        for (int i = 0; i < properties1.length; ++i)
        {
            // The localized name of the first entity's property labels the message and the sorter.
            String compareComment = compareProperties(properties1[i], properties2[i],
                    getString("issueModifiedQuantityComment"), sorterList); //$NON-NLS-1$
            commentBuffer = addComment(compareComment, commentBuffer);
        }
        return commentBuffer != null? commentBuffer.toString(): null;
    }

    /**
     * Both values are read as strings through the identification type, then compared by
     * compareValues.
     */
    private String compareIdentification(SEntity entity1, SEntity entity2, String pattern,
            IdentificationType type, SorterList sorterList)
    {
        String name = type.getName();
        Object value1 = type.getStringValue(entity1);
        Object value2 = type.getStringValue(entity2);
        return compareValues(name, value1, value2, pattern, sorterList);
    }
    
    /**
     * Length, area and volume values are first formatted with the user's unit formats, so two
     * numbers that format to the same text count as equal.
     */
    private String compareProperties(Property property1, Property property2,
            String pattern, SorterList sorterList)
    {
        Object value1 = getComparableValue(property1);
        Object value2 = getComparableValue(property2);
        String name = ConstructionUtils.getPropertyLocalizedName(property1.getName());
        return compareValues(name, value1, value2, pattern, sorterList);
    }
    
    /**
     * Returns null for equal values (same reference, or equals() true). Otherwise it replaces null
     * or blank values with the localized "undefined" text, records a sorter and fills the pattern
     * with {0} = name, {1} = first value, {2} = second value.
     */
    private String compareValues(String name, Object value1, Object value2, String pattern,
            SorterList sorterList)
    {
        String comment = null;
        // Two null values count as equal through the identity test.
        if (!(value1 == value2 || value1 != null && value2 != null && value1.equals(value2)))
        {
            // After this substitution a missing value is a String, so a null compared with text
            // gives a String/String difference below.
            if (value1 == null || value1 instanceof String && ((String)value1).trim().length() == 0)
                value1 = getString("undefined"); //$NON-NLS-1$
            if (value2 == null || value2 instanceof String && ((String)value2).trim().length() == 0)
                value2 = getString("undefined"); //$NON-NLS-1$
            
            // Doubles give their numeric difference (3.0 against 2.5 gives 0.5), strings their
            // compareTo result ("abc" against "abd" gives -1), and mixed types 0.
            double diff = 0;
            if (value1 instanceof Double && value2 instanceof Double)
                diff = ((Double) value1).doubleValue() - ((Double) value2).doubleValue();
            else if (value1 instanceof String && value2 instanceof String)
                diff = value1.toString().compareTo(value2.toString());
            
            // Every reported difference adds a sorter, so the number of differences also affects
            // problem order through SorterList.
            PropertyDiffSorter sorter = new PropertyDiffSorter(name, diff);
            sorterList.addSorter(sorter);

            Object[] args = new Object[] { name, value1, value2 };
            comment = MessageFormat.format(pattern, args);
        }
        return comment;
    }
    
    /**
     * Returns the formatted String for a DoubleProperty with a known quantity type and a Number
     * value, and the raw value otherwise.
     */
    private static Object getComparableValue(Property property)
    {
        Object value = property.getValue();
        if (property instanceof DoubleProperty)
        {
            DoubleProperty doubleProperty = (DoubleProperty) property;
            UnitType unitType = getUnitType(doubleProperty);
            if (unitType != null && value instanceof Number)
            {
                Number number = (Number) value;
                value = unitType.getFormat().format(number.doubleValue());
            }
        }
        return value;
    }
    
    /**
     * Quantity types 1 to 3 map to the user's length, area and volume unit types; any other type
     * returns null, so the raw value is compared.
     */
    private static UnitType getUnitType(DoubleProperty property)
    {
        UnitType result = null;
        UnitSettingPlugin p = UnitSettingPlugin.getInstance();
        switch (property.getQuantityType())
        {
            case 1: // length
                result = p.getLengthFormat().getUnitType();
                break;
            case 2: // area
                result = p.getAreaFormat().getUnitType();
                break;
            case 3: // volume
                result = p.getVolumeFormat().getUnitType();
                break;
            default:
                break;
        }
        return result;
    }

    /**
     * Elements and spaces give their volume property; any other entity gives 0, which
     * findPeerEntityUsingIntersections treats as having no volume.
     */
    private double getVolume(SEntity sentity)
    {
        double volume = 0;
        if (sentity instanceof SElement)
        {
            SElement element = (SElement) sentity;
            volume = element.volume.getDoubleValue();
        }
        else if (sentity instanceof SSpace)
        {
            SSpace space = (SSpace) sentity;
            volume = space.volume.getDoubleValue();
        }
        return volume;
    }
    
    /**
     * Looks up the entity's unique id in the other model; a null or empty id gives no match.
     */
    private SEntity findPeerEntityUsingUniqueId(SEntity entity)
    {
        SEntity peerEntity = null;
        String uniqueId = entity.getUniqueId();
        if(uniqueId != null && uniqueId.length() > 0)
        {
            SModel model = (SModel) entity.getModel();
            SModel peerModel = getPeerModel(model);
            // The shared filter is set just before the search that reads it.
            UNIQUEID_FILTER.uniqueId = uniqueId;
            // Searches by the entity's own class together with the id filter.
            peerEntity = (SEntity) peerModel.find(entity.getClass(), UNIQUEID_FILTER);
        }
        return peerEntity;
    }

    /**
     * Returns the first storey of the other model that the storey comparator calls equal (same
     * unique id, or matching name and elevation as the comparator decides), or null.
     */
    SEntity findPeerBuildingStorey(SBuildingStorey storey)
    {
        SModel peerModel = getPeerModel((SModel) storey.getModel());
        Enumeration storeys = peerModel.getEntities(SBuildingStorey.class);
        while (storeys.hasMoreElements())
        {
            SBuildingStorey peerCandidate = (SBuildingStorey) storeys.nextElement();
            if (getStoreyComparator().compare(storey, peerCandidate) == 0)
                return peerCandidate;
        }
        return null;
    }

    /**
     * Collects the geometries that share a mapping source with this entity's geometry, then
     * accepts as peer the first parent entity of exactly the same class, in another model, whose
     * placement is within tolerance.
     */
    private SEntity findPeerEntityUsingMappedGeometry(SEntity entity)
    {
        SEntity peerEntity = null;
        GEntity geometry = (GEntity) entity.getGeometry();
        // For a mapped geometry, every other mapping of the same source plus the source itself are
        // candidates; for a plain geometry, every mapping of it.
        if(geometry instanceof MappedGeometry)
        {
            MappedGeometry mapped = (MappedGeometry) geometry;
            GEntity source = mapped.getSource();
            // Get all geometries mapped from this (source) geometry
            source.getRelated(IsMappedBy.class, 
                    true, 
                    MappedGeometry.class, 
                    1, 
                    GEOMETRY_SET);
            // Remove the mapped geometry that we're currently analyzing
            GEOMETRY_SET.remove(mapped);
            // Add the source geometry
            GEOMETRY_SET.add(source);
        }
        else if (geometry != null) // NOTE: Empty geometry can generate NPE
            geometry.getRelated(IsMappedBy.class, 
                    true, 
                    MappedGeometry.class, 
                    1, 
                    GEOMETRY_SET);
        // With no related geometries the transforms are never read.
        if(!GEOMETRY_SET.isEmpty())
        {
            Model model = entity.getModel();
            SceneModel sm = (SceneModel) Java3dPlugin.getInstance().getSceneModel();
            Transform3D transform = sm.getTransform(entity);
            // Transform3D.get puts the normalized rotation into the matrix and the translation
            // into the vector.
            transform.get(ROTATION, LOCATION);
            Iterator iter = GEOMETRY_SET.iterator();
            // HashSet order is undefined, so when several candidates fit, which one is chosen is
            // not fixed.
            while (iter.hasNext() && peerEntity == null)
            {
                GEntity otherGentity = (GEntity) iter.next();
                Item parent = otherGentity.getParent();
                if (parent instanceof SEntity)
                {
                    SEntity other = (SEntity) parent;
                    // Requires the exact same class, not just a subclass.
                    if (other != null && other.getClass() == entity.getClass())
                    {
                        Model peerModel = other.getModel();
                        // Candidates in the same model are skipped; they are other instances, not
                        // peers.
                        if (peerModel != model)
                        {
                            Transform3D otherTransform = sm.getTransform(other);
                            otherTransform.get(OTHER_ROTATION, OTHER_LOCATION);
                            // epsilonEquals checks each component separately: with a tolerance of
                            // 10, translations (0, 0, 0) and (5, -8, 3) match but (0, 0, 12) does
                            // not. Rotation entries may differ by at most 0.001.
                            if (LOCATION.epsilonEquals(OTHER_LOCATION, LOCATION_TOLERANCE) &&
                                ROTATION.epsilonEquals(OTHER_ROTATION, ROTATION_TOLERANCE))
                            {
                                peerEntity = other;
                            }
                        }
                    }
                }
            }
        }
        // Cleared on every path so the next call starts with an empty set.
        GEOMETRY_SET.clear();
        return peerEntity;
    }
    
    /**
     * Only for components whose source geometry is a BoundaryRepresentation. It searches spatially
     * near the component for same-class components of another model and applies the same placement
     * tolerances as the mapped-geometry search.
     */
    private SEntity findPeerEntityUsingLocation(SEntity sentity)
    {
        SEntity peerEntity = null;
        GEntity geometry = getSourceGeometry(sentity);

        /**
         * Check if the entity has a sole geometry
         */
        if (geometry instanceof BoundaryRepresentation)
        {
            SceneModel sm = (SceneModel) Java3dPlugin.getInstance().getSceneModel();
            Transform3D transform = sm.getTransform(sentity);
            transform.get(ROTATION, LOCATION);
            
            int modelId = ((SModel)sentity.getModel()).getId();
            // CLASS_FILTER accepts only the exact same class from a model with a different id.
            CLASS_FILTER.clazz = sentity.getClass();
            CLASS_FILTER.modelId = modelId;
            // Candidates are collected into NEAR_COMPONENTS.
            ModelSearchTreePlugin.getInstance().search(sentity, CLASS_FILTER,
                                                       0.0, 
                                                       0.0,
                                                       NEAR_COMPONENTS);
            
            Iterator iter = NEAR_COMPONENTS.iterator();
            while (iter.hasNext() && peerEntity == null)
            {
                SEntity other = (SEntity) iter.next();
                GEntity peerGeometry = getSourceGeometry(other);
                // Candidates must also have a BoundaryRepresentation source geometry before their
                // placements are compared.
                if (peerGeometry instanceof BoundaryRepresentation)
                {
                    Transform3D otherTransform = sm.getTransform(other);
                    otherTransform.get(OTHER_ROTATION, OTHER_LOCATION);
                    if (LOCATION.epsilonEquals(OTHER_LOCATION, LOCATION_TOLERANCE) &&
                        ROTATION.epsilonEquals(OTHER_ROTATION, ROTATION_TOLERANCE))
                    {
                        peerEntity = other;
                    }
                }
            }
            /* Release the entity references */
            NEAR_COMPONENTS.clear();
        }
                
        return peerEntity;
    }

    /**
     * For a window or door: finds the opening it fills, finds that opening's peer with the full
     * matching chain, then takes the component of the same class filling the peer opening.
     */
    private SEntity findPeerEntityUsingOpenings(SEntity sentity)
    {
        SEntity peerEntity = null;
        if (sentity instanceof SWindow || sentity instanceof SDoor)
        {
            // Collects related openings into the shared set; only the first one found is used.
            sentity.getRelated(SFills.class,
                    true,
                    SOpening.class,
                    1,
                    OPENINGS_OR_FILLS);
            if (!OPENINGS_OR_FILLS.isEmpty())
            {
                SOpening opening = (SOpening) OPENINGS_OR_FILLS.iterator().next();
                // Cleared before the recursive findPeerEntity call so that call starts with an
                // empty set.
                OPENINGS_OR_FILLS.clear();
                SEntity peerOpening = findPeerEntity(opening);
                if (peerOpening != null)
                {
                    // Collects fills of the peer opening that have the same class as the checked
                    // window or door.
                    peerOpening.getRelated(SFills.class,
                        false,
                        sentity.getClass(),
                        1,
                        OPENINGS_OR_FILLS);
                    if (!OPENINGS_OR_FILLS.isEmpty())
                    {
                        peerEntity = (SEntity) OPENINGS_OR_FILLS.iterator().next();
                        OPENINGS_OR_FILLS.clear();
                    }
                }
            }
        }
        return peerEntity;
    }

    /**
     * Accepts an overlapping component of the same class from another model when the overlap
     * volume is within 40% of both components' volumes and the candidate has no unique-id match of
     * its own. Example: volume 10, candidate volume 12, overlap 8 gives |1 - 0.8| = 0.2 and |1 -
     * 8/12| ≈ 0.33, both below 0.4, so it is accepted; a candidate volume of 20 gives 0.6 and is
     * rejected.
     */
    private SEntity findPeerEntityUsingIntersections(SEntity sentity)
    {
        SEntity peerEntity = null;
        double volume = getVolume(sentity);
        // Components without volume (anything other than elements and spaces, or a zero volume)
        // are never matched this way.
        if (volume > 0)
        {
            J3dInterferenceDetector detector = 
                (J3dInterferenceDetector)Java3dInterface.getInstance().getInterferenceDetector();
            // Local collection, so it does not depend on shared state between calls.
            HashSet<IntersectionInformation> candidates = new HashSet<IntersectionInformation>();

            int modelId = ((SModel)sentity.getModel()).getId();
            CLASS_FILTER.clazz = sentity.getClass();
            CLASS_FILTER.modelId = modelId;
            
            // The detector reports intersections of the entity with geometries that CLASS_FILTER
            // accepts; the filter maps a geometry to its parent entity before checking class and
            // model.
            detector.getIntersections(sentity,
                CLASS_FILTER, candidates);
                
            Iterator iter = candidates.iterator();
            while (iter.hasNext() && peerEntity == null)
            {
                IntersectionInformation ii = (IntersectionInformation) iter.next();
                double iiVolume = ii.getVolume(2);
                // The geometries the entity intersects in this record; each parent entity is a
                // candidate.
                GEntity[] intersected = ii.getIntersected(sentity);
                for (int index = 0; index < intersected.length && peerEntity == null; ++index)
                {
                    SEntity peerCandidate = (SEntity) intersected[index].getParent();
                    // A candidate volume of 0 makes the second ratio infinite, or NaN when the
                    // overlap is also 0, and either way the test fails.
                    double intersectedVolume = getVolume(peerCandidate);
                    // Peers must be similar in size and have similar intersection volume
                    if (Math.abs(1.0 - iiVolume / volume) < INTERSECTION_TOLERANCE &&
                        Math.abs(1.0 - iiVolume / intersectedVolume) < INTERSECTION_TOLERANCE &&
                        findPeerEntityUsingUniqueId(peerCandidate) == null)
                    {
                        // The unique-id test keeps a candidate that already has an exact partner
                        // in this entity's model from being claimed here.
                        peerEntity = peerCandidate;
                    }
                }
            }            
        }
        return peerEntity;
    }

    /**
     * Builds the problem hierarchy MODIFIED / class plus change kinds / construction type /
     * component. The subcategory key joins "MODIFIED", the localized class name and the flags GEO,
     * LOC, QUA, PRO, PSET in that fixed order, so components of one class with the same mix of
     * changes share a subcategory.
     */
    private void createModifiedComponentProblem(SEntity entity1, SEntity entity2, String geometryComment,
            String locationComment, String propertyComment, String quantityComment, String psetComment, SorterList sorterList)
    {
        String catKey = "MODIFIED"; //$NON-NLS-1$
        String localizedClassName = entity1.getLocalizedClassName(); 
        String type1 = entity1.getType(true);
        String type2 = entity2.getType(true);
        // An unchanged type shows once; a changed type shows as "old -> new".
        String type = type1.equals(type2)? type1: type1 + " -> " + type2; //$NON-NLS-1$
        Object[] args = new Object[] { entity1.getDisplayName(), entity2.getDisplayName() };
        // For example, class name X with geometry and property changes gives the key
        // "MODIFIEDXGEOPRO" and the name "X: " followed by the two localized category names
        // separated by ", ".
        StringBuilder subCatKeyBuffer = new StringBuilder(catKey).append(localizedClassName);
        StringBuilder subCatNameBuffer = new StringBuilder(localizedClassName).append(':');
        StringBuilder problemCommentBuffer = new StringBuilder(getString("issueModifiedComment", args)); //$NON-NLS-1$
        boolean first = true;
        // first decides the separator: a space before the first category name and ", " before
        // later ones.
        if (geometryComment != null)
        {
            problemCommentBuffer.append("\n").append(geometryComment); //$NON-NLS-1$
            subCatKeyBuffer.append("GEO"); //$NON-NLS-1$
            subCatNameBuffer.append(first? " ": ", ").append(getString("geometryCatName")); //$NON-NLS-1$ //$NON-NLS-2$
            first = false;
        }
        if (locationComment != null)
        {
            problemCommentBuffer.append("\n").append(locationComment); //$NON-NLS-1$
            subCatKeyBuffer.append("LOC"); //$NON-NLS-1$
            subCatNameBuffer.append(first? " ": ", ").append(getString("locationCatName"));  //$NON-NLS-1$//$NON-NLS-2$
            first = false;
        }
        if (quantityComment != null)
        {
            problemCommentBuffer.append("\n").append(quantityComment); //$NON-NLS-1$
            subCatKeyBuffer.append("QUA"); //$NON-NLS-1$ 
            subCatNameBuffer.append(first? " ": ", ").append(getString("quantityCatName")); //$NON-NLS-1$ //$NON-NLS-2$
            first = false;
        }
        if (propertyComment != null)
        {
            problemCommentBuffer.append("\n").append(propertyComment); //$NON-NLS-1$
            subCatKeyBuffer.append("PRO"); //$NON-NLS-1$ 
            subCatNameBuffer.append(first? " ": ", ").append(getString("propertyCatName")); //$NON-NLS-1$ //$NON-NLS-2$
            first = false;
        }
        if (psetComment != null)
        {
            problemCommentBuffer.append("\n").append(psetComment); //$NON-NLS-1$ 
            subCatKeyBuffer.append("PSET"); //$NON-NLS-1$ 
            subCatNameBuffer.append(first? " ": ", ").append(getString("psetCatName")); //$NON-NLS-1$ //$NON-NLS-2$
            first = false;
        }
        ProblemCategory mainCat = getCategory(catKey);
        // Sorter key 1 puts modified components ahead of removed (2) and added (3).
        mainCat.setSorterKey(new Integer(1));
        mainCat.setName(getString("modifiedCatName")); //$NON-NLS-1$
        String subCatKey = subCatKeyBuffer.toString();
        ProblemCategory subCat = getSubCategory(subCatKey, mainCat);
        subCat.setName(subCatNameBuffer.toString());
        ProblemCategory subSubCat = subCat;
        String subSubCatKey = subCatKey;
        // Storeys skip the construction-type level and are added straight to the change
        // subcategory.
        if (!(entity1 instanceof SBuildingStorey))
        {
            subSubCatKey += type;
            subSubCat = getSubCategory(subSubCatKey, subCat);
            subSubCat.setName(type);
        }
        // The entity id in the key gives every modified component its own problem.
        String probKey = subSubCatKey + entity1.getId();
        Problem prob = createProblem(probKey, IssueSeverity.NORMAL);
        // The SorterList from the comparisons orders problems within their category.
        prob.setSorterKey(sorterList);
        prob.setName(entity1.getDisplayName() + " - " + entity2.getDisplayName());  //$NON-NLS-1$
        prob.setGeneratedComment(problemCommentBuffer.toString());
        // Both entities are attached so visualize can color them by model.
        prob.addEntity(entity1);
        prob.addEntity(entity2);
        subSubCat.addIssue(prob);
    }

    /**
     * Adds the removed component to a problem keyed by class and type without an entity id, so all
     * removed components of one class and type share a key. The count in the name is the number of
     * entities the returned problem holds after this one is added.
     */
    private void createRemovedComponentProblem(SEntity sentity)
    {
        /**
         *  First add the component to the report model
         */
        String catKey = "REMOVED"; //$NON-NLS-1$
        ProblemCategory mainCat = getCategory(catKey);
        // Sorter key 2 places removed components after modified ones.
        mainCat.setSorterKey(new Integer(2));
        mainCat.setName(getString("removedCatName")); //$NON-NLS-1$
        String localizedClassName = sentity.getLocalizedClassName(); 
        String subCatKey = catKey + localizedClassName;
        ProblemCategory subCat = getSubCategory(subCatKey, mainCat);
        subCat.setName(localizedClassName);
        // Storeys use their class name as the type, since the construction type level is not used
        // for them.
        String type = (sentity instanceof SBuildingStorey)? localizedClassName: sentity.getType(true);
        String probKey = subCatKey + type;
        Problem prob = createProblem(probKey, IssueSeverity.NORMAL);
        prob.addEntity(sentity);
        // The entity count is also the sorter key.
        Integer nEnts = new Integer(prob.getInvolvedEntities().size());
        Object[] args = new Object[] { nEnts, localizedClassName, type }; 
        prob.setSorterKey(nEnts);
        prob.setName(type + " [" + nEnts + "]");  //$NON-NLS-1$
        // Storeys and typed components use different message keys, both filled with {0} = count,
        // {1} = class name, {2} = type.
        String comment = (sentity instanceof SBuildingStorey)?
                getString("issueRemovedComment", args): //$NON-NLS-1$
                getString("issueRemovedTypeComment", args); //$NON-NLS-1$
        prob.setGeneratedComment(comment);
        subCat.addIssue(prob);
    }

    /**
     * The same grouping as createRemovedComponentProblem, under the ADDED category, for components
     * found only in the second model.
     */
    private void createAddedComponentProblem(SEntity sentity)
    {
        /**
         *  First add the component to the report model
         */
        String catKey = "ADDED"; //$NON-NLS-1$
        ProblemCategory mainCat = getCategory(catKey);
        // Sorter key 3 places added components last among the change categories.
        mainCat.setSorterKey(new Integer(3));
        mainCat.setName(getString("addedCatName")); //$NON-NLS-1$
        String localizedClassName = sentity.getLocalizedClassName(); 
        String subCatKey = catKey + localizedClassName;
        ProblemCategory subCat = getSubCategory(subCatKey, mainCat);
        subCat.setName(localizedClassName);
        String type = (sentity instanceof SBuildingStorey)? localizedClassName: sentity.getType(true);
        String probKey = subCatKey + type;
        Problem prob = createProblem(probKey, IssueSeverity.NORMAL);
        prob.addEntity(sentity);
        Integer nEnts = new Integer(prob.getInvolvedEntities().size());
        Object[] args = new Object[] { nEnts, localizedClassName, type }; 
        prob.setSorterKey(nEnts);
        prob.setName(type + " [" + nEnts + "]");  //$NON-NLS-1$
        String comment = (sentity instanceof SBuildingStorey)?
            getString("issueAddedComment", args): //$NON-NLS-1$
            getString("issueAddedTypeComment", args); //$NON-NLS-1$
        prob.setGeneratedComment(comment);
        subCat.addIssue(prob);
    }

    /**
     * Reports a first model whose time stamp sorts after the second's, attaching both model
     * entities.
     */
    private void createTimeStampProblem(String timeStamp1, String timeStamp2)
    {
        String catKey = "TIMESTAMP"; //$NON-NLS-1$
        ProblemCategory mainCat = getCategory(catKey);
        // Uses the same sorter key, 3, as the added category.
        mainCat.setSorterKey(new Integer(3));
        mainCat.setName(getString("incorrectTimestamp")); //$NON-NLS-1$
        String probKey = "TIMESTAMP_PROBLEM"; //$NON-NLS-1$
        // The only problem this rule raises with MAJOR severity.
        Problem prob = createProblem(probKey, IssueSeverity.MAJOR);
        prob.addEntity(getModel1());
        prob.addEntity(getModel2());
        prob.setName(getString("issueTimestampName", new Object[] {timeStamp1, timeStamp2}));  //$NON-NLS-1$
        prob.setGeneratedComment(getString("issueTimestampComment")); //$NON-NLS-1$
        mainCat.addIssue(prob);
    }

	/**
	 * A pseudo property worth 1 for any entity, so summing it over a group counts the group's
	 * components, and the report's difference becomes "components in the second model minus
	 * components in the first".
	 */
	private static class CountPropertyReference implements PropertyReference
	{
        private static final long serialVersionUID = -3368543607366296335L;
		
		/**
		 * The single shared instance; Reporter checks for it by identity, which readResolve keeps
		 * valid after deserialization.
		 */
		private final static CountPropertyReference INSTANCE = new CountPropertyReference();
		
		private static final Double ONE = new Double(1);
        
        /**
         * @see com.renlerex.saf.plugins.filteringplugin.PropertyReference#deserializeValue(java.lang.Object)
         */
        public Object deserializeValue(Object value)
        {
            return value;
        }


        /**
         * @see com.renlerex.saf.plugins.filteringplugin.PropertyReference#getOperators()
         */
        public OperatorInterface[] getOperators()
        {
            // No operators, so the reference offers nothing to compare against in a filter.
            return null;
        }

        
        public TableCellEditor getTableCellEditor(Class<?> clazz, OperatorInterface operator)
        {
            return null;
        }


        /**
         * @see com.renlerex.saf.plugins.filteringplugin.PropertyReference#getValue(com.renlerex.sae.redox.Entity)
         */
        public Object getValue(Entity entity)
        {
            // The same constant for any entity, including null.
            return ONE;
        }


        /**
         * @see com.renlerex.saf.plugins.filteringplugin.PropertyReference#serializeValue(java.lang.Object)
         */
        public Object serializeValue(Object value)
        {
            return value;
        }


        public Component getTableCellRendererComponent(JTable table, Object value,
                boolean isSelected, boolean hasFocus, int row, int column)
        {
            return null;
        }


        /**
         * The localized name of the count property.
         */
        public String toString()
        {
            // The localized label shown in the property editor and used as the report value column
            // name.
            return Constraint.getString(ModelComparisonRule.class, "CountPropertyReference.Count"); //$NON-NLS-1$
        }
        
        /**
         * To be sure after deserialization the object is the same
         */
        Object readResolve() throws ObjectStreamException
        {
            // Replaces a deserialized copy with INSTANCE so the identity test in
            // getPropertyDiffValue still recognizes it.
            return INSTANCE;
        }

        /**
         * @see com.renlerex.saf.plugins.filteringplugin.PropertyReference#getStringValue(java.lang.Object)
         */
        public String getStringValue(Object value)
        {
            return value != null? value.toString(): ""; //$NON-NLS-1$
        }


        /**
         * @see com.renlerex.saf.plugins.filteringplugin.PropertyReference#getQuantityType()
         */
        public Class<?> getQuantityType()
        {
            // Declared Double, though the report column for the count uses Integer (see
            // getPropertyUnitClass).
            return Double.class;
        }       
	}

    /**
     * A new Reporter on each call, so the report is computed again from the current models and
     * tables.
     */
    public ConstraintParameter[] getReportParameters()
    {
        Reporter reporter = new Reporter();
        return reporter.getReportParameters();
    }

    /**
     * Colors the problem's entities by model with the two configured materials; a problem without
     * entities is not visualized.
     */
    public void visualize(Problem problem, VisualizerInterface visualizer)
    {
        Set components = problem.getInvolvedEntities();
        if (!components.isEmpty())
        {
            MaterialInfo material1 = cpModelMaterial1.getMaterialValue();
            MaterialInfo material2 = cpModelMaterial2.getMaterialValue();
            visualizer.visualize(new MaterialVisualizationTask(getModel1(), 
                    components, material1, material2));
        }
    }

    /**
     * Colors each element or space of a problem with the first material when it belongs to the
     * first model and with the second material otherwise.
     */
    private static class MaterialVisualizationTask
        extends VisualizationTask
    {
        private final Collection components;
        /**
         * Fallback colors, overwritten by the materials' own colors in the constructor when
         * materials are given.
         */
        private final Color3f color1 = new Color3f(1, 0, 0);
        private final Color3f color2 = new Color3f(0, 0, 1);
        private final float transparency1;
        private final float transparency2;
        private final SModel model1;

        private MaterialVisualizationTask(SModel model1, Collection components, MaterialInfo material1,
                MaterialInfo material2)
        {
            this.model1 = model1;
            this.components = components;
            // A missing material keeps the fallback color with transparency 0.
            if (material1 != null)
            {
                material1.getColor(color1);
                transparency1 = material1.transparency;
            }
            else
                transparency1 = 0;
            if (material2 != null)
            {
                material2.getColor(color2);
                transparency2 = material2.transparency;
            }
            else
                transparency2 = 0;
        }

        public void visualize(VisualizationInterface visualization)
        {
            Iterator iter = components.iterator();
            while (iter.hasNext())
            {
                IComponent component = (IComponent) iter.next();

                // Only elements and spaces are colored, by the model they belong to
                if(component instanceof SElement || component instanceof SSpace)
                {
                    // Any component outside the first model, not only those of the second, gets
                    // the second material.
                    if (component.getIModel() == model1)
                        visualization.setColor(component, color1, transparency1);
                    else
                        visualization.setColor(component, color2, transparency2);
                }
            }
        }
    }

    /**
     * Groups the components of the reported classes from both models by the enabled report columns
     * and builds one table row per group with the summed property differences, second model minus
     * first.
     */
    private class Reporter
    {
        /**
         * One report group: components of one exact class sharing storey, construction type code
         * and name, drawn from both models.
         */
        class ComponentInfo
        {
            final Class componentClass;
            final SBuildingStorey storey;
            final String componentType;
            /**
             * Holds components from both models; getPropertyDiffValue tells them apart by model.
             */
            final HashSet components = new HashSet();
            final String name;
            
            ComponentInfo(Class compClass, SBuildingStorey sto, String componentTypeCode,
                    String componentName, SEntity component)
            {
                this.componentClass = compClass;
                this.storey = sto;
                this.componentType = componentTypeCode;
                this.components.add(component);
                this.name = componentName;
            }
            
            void addComponent(SEntity comp)
            {
                components.add(comp);
            }
            
            String getLocation()
            {
                // Groups without a storey, including all groups when the location column is off,
                // show the undefined label.
                return storey != null ? storey.storeyName() : ConstraintUtils.getUndefinedType();
            }
            
            /**
             * Sum of the property values in the second model minus those in the first model.
             */
            double getPropertyDiffValue(PropertyReference propOb)
            {
                // Subtracts values of first-model components and adds values of second-model
                // components. Example with the count reference: 3 components in the first model
                // and 5 in the second give 2; a null value counts as 0.
                double sum = 0;
                
                Iterator ite = components.iterator();
                while (ite.hasNext())
                {
                    SEntity ent = (SEntity) ite.next();
                    boolean add = false;
                    Model model = ent.getModel();
                    if (model == getModel1())
                        add = false;
                    else if (model == getModel2())
                        add = true;
                    else
                        continue;
                    // The reference must yield a Number or null for these components; the property
                    // editor only offers numeric references and the count.
                    Number number = (Number) propOb.getValue(ent);
                    double inc = number != null? number.doubleValue(): 0;
                    if (add)
                        sum += inc;
                    else
                        sum -= inc;
                }
                return sum;
            }
            
            /**
             * A component joins a group when the class is identical, the code and name match and
             * the storey comparator calls the storeys equal.
             */
            private boolean matches(Class clazz, SBuildingStorey storey, String code, String name)
            {
                // The identity checks against "" pick up the literal the caller passes when a
                // column is off, in which case that attribute is not compared.
                return this.componentClass == clazz &&
                    (code == "" || this.componentType.equals(code)) && //$NON-NLS-1$
                    (name == "" || this.name.equals(name)) && //$NON-NLS-1$
                    getStoreyComparator().compare(storey, this.storey) == 0;
            }
        }
        
        /**
         * Sorts groups by the enabled columns in their configured order; the first column with a
         * non-zero result decides.
         */
        class ComponentInfoComparator implements Comparator
        {
            private final ReportColumnEnumeration[] reportColumns;
            
            public ComponentInfoComparator(ReportColumnEnumeration[] reportColumns)
            {
                this.reportColumns = reportColumns;
            }

            /**
             * Compares localized class names, so the order follows the displayed names.
             */
            private int compareByComponentType(ComponentInfo inf1, ComponentInfo inf2)
            {
                String class1 = SEntity.getLocalizedClassName(inf1.componentClass);
                String class2 = SEntity.getLocalizedClassName(inf2.componentClass);
                return class1.compareTo(class2);
            }
            
            /**
             * Delegates to the storey comparator, which orders null storeys first.
             */
            private int compareByLocation(ComponentInfo inf1, ComponentInfo inf2)
            {
                SBuildingStorey sto1 = inf1.storey;
                SBuildingStorey sto2 = inf2.storey;
                return getStoreyComparator().compare(sto1, sto2);

            }

            private int compareByConstructionType(ComponentInfo inf1, ComponentInfo inf2)
            {
                return inf1.componentType.compareTo(inf2.componentType);
            }
            
            private int compareByName(ComponentInfo inf1, ComponentInfo inf2)
            {
                return inf1.name.compareTo(inf2.name);
            }
            
            /**
             * Anything other than two ComponentInfo objects, and any group pair when no column is
             * enabled, compares as equal.
             */
            public int compare(Object first, Object second)
            {
                if (first instanceof ComponentInfo && second instanceof ComponentInfo)
                {
                    ComponentInfo inf1 = (ComponentInfo) first;
                    ComponentInfo inf2 = (ComponentInfo) second;
                    
                    if (reportColumns.length == 0)
                        return 0;
                    
                    for (int i = 0; i < reportColumns.length; ++i)
                    {
                        int diff;
                        
                        if (reportColumns[i] == ReportColumnEnumeration.COMPONENT_TYPE)
                            diff = compareByComponentType(inf1, inf2);
                        else if (reportColumns[i] == ReportColumnEnumeration.LOCATION)
                            diff = compareByLocation(inf1, inf2);
                        else if (reportColumns[i] == ReportColumnEnumeration.CONSTRUCTION_TYPE)
                            diff = compareByConstructionType(inf1, inf2);
                        else if (reportColumns[i] == ReportColumnEnumeration.NAME)
                            diff =  compareByName(inf1, inf2);
                        else
                            diff = 0;
                        
                        if (diff != 0)
                            return diff;
                    }
                }
                return 0;
            }
        }

        /**
         * Distinct property labels in component table order; each becomes one value column of the
         * report.
         */
        private String[] getValueNames()
        {
            ArrayList names = new ArrayList();
            DefaultTableParameterModel mod = cpComponents.getTableModel();
            for (int i = 0; i < mod.getRowCount(); ++i)
            {
                if (mod.getValueAt(i, PROPERTYCOLUMN) instanceof PropertyReference)
                {
                    String name = ((PropertyReference) mod.getValueAt(i, PROPERTYCOLUMN)).toString();
                    // Rows using the same property label share one column.
                    if (!names.contains(name))
                        names.add(name);
                }
            }
            return (String[]) names.toArray(new String [names.size()]);
        }
        
        /**
         * Classes that have a property assigned, without duplicates; class-only rows are not
         * reported.
         */
        private Class[] getReportedClasses()
        {
            ArrayList classes = new ArrayList();
            DefaultTableParameterModel mod = cpComponents.getTableModel();
            for (int i = 0; i < mod.getRowCount(); ++i)
            {
                Object obj = mod.getValueAt(i, CLASSCOLUMN);
                // Rows whose property cell is null are skipped.
                if (obj instanceof Class && mod.getValueAt(i,PROPERTYCOLUMN) != null
                        && !classes.contains(obj))
                    classes.add(obj);
            }
            return (Class []) classes.toArray(new Class [classes.size()]);
        }
        
        /**
         * Appends every entity of each reported class in the model, keeping those FilteringPlugin
         * supports.
         */
        private void getComponents(SModel model, Vector components)
        {
            Class[] reportedClasses = getReportedClasses();
            for (int i = 0; i < reportedClasses.length; ++i)
            {
                Enumeration enu = model.getEntities(reportedClasses[i]);
                while (enu.hasMoreElements())
                {
                    Object nextElement = enu.nextElement();
                    if (FilteringPlugin.isSupportedClass(nextElement.getClass()))
                        components.add(nextElement);
                }
            }
        }
        
        /**
         * Finds, for each value column, a table row whose class is the group's class or a
         * superclass and whose property label equals the column name, and stores that property's
         * difference. Columns without such a row get 0.
         */
        private Number[] getPropertySumValues(ComponentInfo info, String[] names)
        {
            Number[] returnedValues = new Number[names.length];
            DefaultTableParameterModel mod = cpComponents.getTableModel();
            for (int i = 0; i < mod.getRowCount(); i++)
            {
                // isAssignableFrom lets a row for a superclass apply to groups of its subclasses.
                if ((mod.getValueAt(i, CLASSCOLUMN) instanceof Class)
                        && (mod.getValueAt(i, PROPERTYCOLUMN) instanceof PropertyReference)
                        && (((Class) mod.getValueAt(i, CLASSCOLUMN)).isAssignableFrom(info.componentClass)))
                {
                    PropertyReference propOb = (PropertyReference) mod.getValueAt(i,PROPERTYCOLUMN);
                    int index = -1;
                    for (int j = 0; j < names.length; j++)
                    {
                        if (propOb.toString().equals(names[j]))
                        {
                            index = j;
                            break;
                        }
                    }
                    // When several rows fit the same column, the last one overwrites earlier
                    // values.
                    if (index != -1)
                    {
                        Number value = getPropertyDiffValue(info, propOb);
                        returnedValues[index] = value;
                    }
                }
            }
            // Missing values become 0, which the row builder blanks out.
            for (int i = 0; i < returnedValues.length; i++)
            {
                if (returnedValues[i] == null)
                {
                    returnedValues[i] = new Double(0);
                }
            }
            return returnedValues;
        }

        /**
         * The property difference of the components, rounded by the quantity type.
         */
        private Number getPropertyDiffValue(ComponentInfo info, PropertyReference propOb)
        {
            // Counts are returned as Integer. Numeric sums are rounded with the fixed MILLIMETER,
            // SQUARE_METER and CUBIC_METER unit types according to the reference's quantity type;
            // other types are returned unrounded.
            double sum = info.getPropertyDiffValue(propOb);
            
            if (CountPropertyReference.INSTANCE == propOb)
                return new Integer((int)sum);
            
            Class<?> type = Double.class;
            if (propOb instanceof DoublePropertyReference)
                type = ((DoublePropertyReference)propOb).getQuantityType();

            double retVal = sum;
            
            if (type == LengthFormat.class)
                retVal = LengthUnitType.MILLIMETER.getRoundedInternalValue(sum);
            else if (type == AreaFormat.class)
                retVal = AreaUnitType.SQUARE_METER.getRoundedInternalValue(sum);
            else if (type == VolumeFormat.class)
                retVal = VolumeUnitType.CUBIC_METER.getRoundedInternalValue(sum);
        
            return new Double(retVal);
        }
        
        /**
         * The column class chooses the renderer registered on the report table: Integer for
         * counts, the reference's quantity format class for numeric properties, UnitFormat
         * otherwise.
         */
        private Class getPropertyUnitClass(ComponentInfo info, PropertyReference propOb)
        {
            if (propOb instanceof CountPropertyReference)
                return Integer.class;
            if (propOb instanceof DoublePropertyReference)
                return ((DoublePropertyReference)propOb).getQuantityType();
            return UnitFormat.class;
        }
        
        /**
         * One class per value column, taken from the first suitable row as described inside; the
         * result feeds setColumnClass.
         */
        private Class[] getPropertyUnitClasses(ComponentInfo[] compInfoArray, String[] columnNames)
        {
            Class[] returnedValues = new Class[columnNames.length];
            DefaultTableParameterModel mod = cpComponents.getTableModel();
            for (int i = 0; i < columnNames.length; i++)
            {
                boolean status = false;
                for (int j = 0; j < mod.getRowCount(); j++)
                {
                    // The column class comes from the first row with this column name whose class
                    // is a group's class or a superclass of it. If there is no such row, the entry
                    // stays null.
                    if ((mod.getValueAt(j, CLASSCOLUMN) instanceof Class)
                            && (mod.getValueAt(j, PROPERTYCOLUMN) instanceof PropertyReference))
                    {
                        PropertyReference propOb = (PropertyReference)mod.getValueAt(j, PROPERTYCOLUMN);
                        if (propOb.toString().equals(columnNames[i]))
                        {
                            Class compClass = (Class) mod.getValueAt(j, CLASSCOLUMN);
                            for (int k = 0; k < compInfoArray.length; k++)
                            {
                                if (compClass.isAssignableFrom(compInfoArray[k].componentClass))
                                {
                                    returnedValues[i] = getPropertyUnitClass(compInfoArray[k], propOb);
                                    status = true;
                                    break;
                                }
                            }
                        }
                        if (status)
                            break;
                    }
                }    
            }
            return returnedValues;
        }
        
        /**
         * Enabled report columns in table order; this order drives grouping, sorting and column
         * layout.
         */
        private ReportColumnEnumeration[] getConfigurableColumns()
        {
            DefaultTableParameterModel columnsTM = cpReportColumns.getTableModel();
            int rowCount = columnsTM.getRowCount();
            ArrayList columns = new ArrayList(rowCount);
            
            for (int i = 0; i < rowCount; ++i)
                if (Boolean.TRUE.equals(columnsTM.getValueAt(i, 0)))
                    columns.add(columnsTM.getValueAt(i, 1));
            return (ReportColumnEnumeration[]) 
                columns.toArray(new ReportColumnEnumeration[columns.size()]);
        }
        
        /**
         * Tests by identity, which works because ReportColumnEnumeration keeps a single instance
         * per value.
         */
        private boolean contains(Object[] array, Object object)
        {
            for (int i = 0; i < array.length; ++i)
                if (array[i] == object)
                    return true;
            return false;
        }

        /**
         * Builds the report table parameter, or returns an empty array when the two models are not
         * available.
         */
        public ConstraintParameter[] getReportParameters()
        {
            ArrayList compInfos = new ArrayList();
            Vector reportedComps = new Vector(); 
        
            // There can be components in both of the two models
            if (getModel1() != null && getModel2() != null)
            {
                // Get a mapping between classes and assigned properties.
                // Each component is represented by its class and (construction) type name.

                // First collect all objects from both models
                getComponents(getModel1(), reportedComps);
                // Components from both models go into one list, so groups can hold both sides.
                getComponents(getModel2(), reportedComps);

                ReportColumnEnumeration[] configurableColumns = getConfigurableColumns();
                int numberOfConfigurableColumns = configurableColumns.length;
                
                // Disabled columns do not split groups: their values are replaced with "" or null
                // below.
                boolean consTypeColumnOn = contains(configurableColumns, ReportColumnEnumeration.CONSTRUCTION_TYPE);
                boolean nameColumnOn = contains(configurableColumns, ReportColumnEnumeration.NAME);
                boolean locationColumnOn = contains(configurableColumns, ReportColumnEnumeration.LOCATION);

                Iterator ite = reportedComps.iterator();
                while (ite.hasNext())
                {
                    SEntity ent = (SEntity) ite.next();
                    // When the construction-type column is off, every component gets the literal
                    // "", so types do not separate groups.
                    String code = consTypeColumnOn ? ent.getType(true) : ""; //$NON-NLS-1$
                    String name = nameColumnOn ? IdentificationType.NAME.getStringValue(ent) : ""; //$NON-NLS-1$
                    // A missing name becomes the literal "", the same value used when the column
                    // is off.
                    if(name == null)
                        name = ""; //$NON-NLS-1$

                    SEntity storeyObject = ConstructionUtils.getStoreyObject(ent);
                    SBuildingStorey storey = null;
                    // The storey is kept only with the location column on; otherwise it is null,
                    // and null storeys always compare equal.
                    if (storeyObject instanceof SBuildingStorey && locationColumnOn )
                        storey = (SBuildingStorey) storeyObject;

                    ComponentInfo info = null;
                    Iterator currentInfos = compInfos.iterator();
                    // Linear search over the existing groups; the first matching group takes the
                    // component.
                    while (currentInfos.hasNext())
                    {
                        ComponentInfo testInfo = (ComponentInfo) currentInfos.next();
                        if (testInfo.matches(ent.getClass(), storey, code,name))
                        {
                            info = testInfo;
                            info.addComponent(ent);
                            break;
                        }
                    }
                    if (info == null)
                    {
                        info = new ComponentInfo(ent.getClass(), storey, code, name, ent);
                        compInfos.add(info);
                    }
                }

                ComponentInfo[] compInfoArray = (ComponentInfo[])
                        compInfos.toArray(new ComponentInfo[compInfos.size()]);
                ComponentInfoComparator componentInfoComparator = new ComponentInfoComparator(configurableColumns);
                // Sorting makes groups with equal leading values adjacent, which the blanking of
                // repeated cells below relies on.
                Arrays.sort(compInfoArray, componentInfoComparator);
                // Get the names of the columns that the PropertyReferences with defined
                // components will represent
                String[] valueColumnNames = getValueNames();
                int numberOfValueColumns = valueColumnNames.length;
                // Report columns come first, value columns after them, in the same order as
                // valueColumnNames.
                String [] columns = new String[numberOfConfigurableColumns + numberOfValueColumns];
                String [] columnTooltips = new String[numberOfConfigurableColumns + numberOfValueColumns];

                for (int i = 0; i < numberOfConfigurableColumns; ++i)
                {
                    columns[i] = configurableColumns[i].getName();
                    columnTooltips[i] = configurableColumns[i].getToolTip();
                }
                
                //  Create column names
                MessageFormat columnNameFormat = 
                    new MessageFormat(getString("rpDifferenceColumnName")); //$NON-NLS-1$
                int j = 0;
                // Each value column name is the localized difference pattern filled with the
                // property label.
                for (int i = numberOfConfigurableColumns; i < numberOfConfigurableColumns + numberOfValueColumns; i++)
                {
                    String st = columnNameFormat.format(new Object[]{ valueColumnNames[j++] });
                    columns[i] = st;
                    columnTooltips[i] = st;
                }
               
                // Create initial data
                Vector data = new Vector(compInfoArray.length);
                // Values of the last emitted row; a cell repeating them is left empty so the table
                // reads as an outline.
                String currentCompType = ""; //$NON-NLS-1$
                String currentStoreyName = ""; //$NON-NLS-1$
                String currentCode = ""; //$NON-NLS-1$
                String currentName = ""; //$NON-NLS-1$
                // Compared with the comparator as well as by name, so equal names are not enough
                // to blank a storey cell.
                SEntity currentStorey = null; 
                
                for (int i = 0; i < compInfoArray.length; i++)
                {
                    Object[] rowData = new Object[numberOfConfigurableColumns + numberOfValueColumns];
                    String newCompType = SEntity.getLocalizedClassName(compInfoArray[i].componentClass);
                    String newStoreyName = compInfoArray[i].getLocation();
                    SEntity newStorey = compInfoArray[i].storey;

                    String newCode = compInfoArray[i].componentType;
                    String newName = compInfoArray[i].name;

                    // A cell is filled when its value differs from the previous emitted row, or
                    // when the cell to its left is filled. Example: rows (A, S1), (A, S2), (B, S2)
                    // show as (A, S1), ("", S2), (B, S2): in the last row B differs, so S2 is
                    // repeated as well.
                    for (int column = 0; column < numberOfConfigurableColumns; ++column)
                    {
                        Object currentDatum = "";  //$NON-NLS-1$
                        boolean newData = false;
                        
                        if (configurableColumns[column] == ReportColumnEnumeration.COMPONENT_TYPE)
                        {
                            newData = !newCompType.equals(currentCompType);
                            currentDatum = newCompType;
                        }
                        else if (configurableColumns[column] == ReportColumnEnumeration.LOCATION)
                        {
                            // The location counts as new only when both the storey name and the
                            // storey comparison differ.
                            newData = !newStoreyName.equals(currentStoreyName) &&
                                getStoreyComparator().compare(newStorey, currentStorey) != 0;
                            currentDatum = newStoreyName;
                        }
                        else if (configurableColumns[column] == ReportColumnEnumeration.CONSTRUCTION_TYPE)
                        {
                            newData = !newCode.equals(currentCode);
                            currentDatum = newCode;
                        }
                        else if (configurableColumns[column] == ReportColumnEnumeration.NAME)
                        {
                            newData = !newName.equals(currentName);
                            currentDatum = newName;
                        }
                        if (newData || column > 0 && rowData[column - 1] != null && !"".equals(rowData[column -1])) //$NON-NLS-1$
                            rowData[column] = currentDatum;
                    }    

                    // Differences for this group, one per value column.
                    Number[] valueStrings = getPropertySumValues(compInfoArray[i], valueColumnNames);
                    boolean nonZero = false;
                    for (int valueColumn = numberOfConfigurableColumns;
                          valueColumn < numberOfConfigurableColumns + numberOfValueColumns;
                          ++valueColumn)
                    {
                        Number value = valueStrings[valueColumn - numberOfConfigurableColumns];
                        // Zero differences show as empty cells.
                        if (value.doubleValue() == 0)
                            rowData[valueColumn] = ""; //$NON-NLS-1$
                        else
                        {
                            rowData[valueColumn] = value;
                            nonZero = true;
                        }
                    }
                    // Groups with no non-zero difference are left out and do not change the
                    // last-emitted values, so blanking continues from the last row actually shown.
                    if (nonZero)
                    {
                        data.add(new Vector(Arrays.asList(rowData)));
                        currentCompType = newCompType;
                        currentStoreyName = newStoreyName;
                        currentCode = newCode;
                        currentName = newName;
                        currentStorey = newStorey;
                    }
                }

                // Create a table contstraint model
                DefaultTableParameterModel mod = new DefaultTableParameterModel(data, 
                        new Vector(Arrays.asList(columns)));

                // Built on the rule so it has a settings panel whose table gets the renderers
                // below.
                TableParameter par = new TableParameter(ModelComparisonRule.this, "rpReport", new String[]{});  //$NON-NLS-1$
                par.setTableModel(mod);

                // The report table is removed from the rule's control parameters; it only exists
                // in the returned array.
                removeControlParameter(par);
    
                for (int column = 0; column < numberOfConfigurableColumns; ++column)
                    mod.setColumnClass(column, String.class);
                
                // Some entries can be null when no row fits, leaving that column without a
                // specific class.
                Class[] columnClasses = getPropertyUnitClasses(compInfoArray, valueColumnNames);
                for (int valueColumn = numberOfConfigurableColumns;
                          valueColumn < numberOfConfigurableColumns + numberOfValueColumns;
                          ++valueColumn)
                {
                    mod.setColumnClass(valueColumn, columnClasses[valueColumn - numberOfConfigurableColumns]);
                }
                JTable table = 
                    ((TableParameterSettingPanel) par.getSettingParameterPanel()).getTable();

                // Render the value columns with the current unit formats
                table.setDefaultRenderer(
                    LengthFormat.class, 
                    new FormattedReportTableCellRenderer((UnitFormat)UnitSettingPlugin.getInstance().getLengthFormat()));
                table.setDefaultRenderer(
                        AreaFormat.class, 
                        new FormattedReportTableCellRenderer((UnitFormat)UnitSettingPlugin.getInstance().getAreaFormat()));
                table.setDefaultRenderer(
                        VolumeFormat.class, 
                        new FormattedReportTableCellRenderer((UnitFormat)UnitSettingPlugin.getInstance().getVolumeFormat()));
                table.setDefaultRenderer(
                        PercentFormat.class, 
                        new FormattedReportTableCellRenderer(UnitSettingPlugin.getInstance().getPercentFormat()));

                // The only report parameter.
                ConstraintParameter[] conPar = new ConstraintParameter[1];
                conPar[0] = par;
                return conPar;
            }
            // Without two models there is no report.
            return new ConstraintParameter[0];
        }    
    }
    
    /**
     * Replaces the integer field with a combo box of model ids in which 0 means "use the default
     * position". The list is refreshed from the current models whenever the mouse enters the
     * panel's parent.
     */
    private class ModelIndexParameterSettingPanel extends IntegerParameterSettingPanel
            implements ItemListener, HierarchyListener
    {
        /**
         * At construction it holds only 0; the real ids are loaded by updateCBValues.
         */
        private JComboBox modelCB = new JComboBox();
        /**
         * The id meaning "default position"; getModel falls back to position 0 or 1 for it.
         */
        private final Integer ZERO = new Integer(0);
        /**
         * Null for the first selector; for the second it is the first selector's parameter, whose
         * model sets the domain offered.
         */
        private IntegerParameter referenceParameter;

        public ModelIndexParameterSettingPanel(IntegerParameter parameter,
                IntegerParameter referenceParameter, final int prefrerred)
        {
            super(parameter);
            this.referenceParameter = referenceParameter;
            // The combo is still empty here, so selecting the parameter's value cannot take effect
            // yet.
            setIntegerValue(((Integer)parameter.getValue()).intValue());
            // 0 is added and selected so the combo is never empty when first shown.
            modelCB.addItem(ZERO);
            modelCB.setSelectedIndex(0);
            modelCB.setRenderer(new ModelIndexRenderer(prefrerred));
            modelCB.addHierarchyListener(this);
            modelCB.addItemListener(this);
        }

        /**
         * The combo replaces the plain integer field of the base panel.
         */
        protected Component createValueComponent()
        {
            return modelCB;
        }
        
        /**
         * Returns 0 followed by the ids of the target model's sub-models passing the filter. For
         * the second selector the filter is the domain of the model the first selector resolves
         * to, otherwise the rule's domain filter.
         */
        private Integer[] getModelIds()
        {
            Model root = (ModelComparisonRule.this.getModel() != null)
                    ? ModelComparisonRule.this.getModel().getRootModel(): null;
            Integer[] result;
            // Without a loaded root model only 0 is offered.
            if (root != null && root.getModel() != null)
            {
                SModel model = (SModel)ModelComparisonRule.this.getTargetModel();
                EntityFilterInterface filter = null;
                if (referenceParameter != null)
                {
                    int id = referenceParameter.getIntValue();
                    SModel m = ModelComparisonRule.this.getModel(id, 0);
                    if (m != null)
                        filter = m.getDomain(); 
                }
                // Falls back to the domain filter when there is no reference or its model cannot
                // be resolved.
                if (filter == null)
                    filter = ModelComparisonRule.this.getDomainFilter();
                SModel[] subModels = (SModel[])model.findAll(SModel.class, filter);
                // Empty sub-models are listed here too, unlike in getModel.
                result = new Integer[subModels.length + 1];
                result[0] = ZERO;
                for (int i = 0; i < subModels.length; ++i)
                {
                    SModel subModel = subModels[i];
                    result[i + 1] = new Integer(subModel.getId());
                }
            }
            else
                result = new Integer[] { ZERO };
            return result;
        }

        /**
         * Rebuilds the items only when the id list changed, and selects the given value if it is
         * among them; otherwise it only corrects the selection.
         */
        private void updateCBValues(Object selected)
        {
            Integer[] modelIds = getModelIds();
            int itemCount = modelCB.getItemCount();
            Object selectedItem = modelCB.getSelectedItem();
            boolean modified = true;
            // Compares item by item; the lists only count as unchanged when lengths and every id
            // match.
            if (itemCount == modelIds.length)
            {
                modified = false;
                for (int i = 0; i < itemCount && !modified; ++i)
                    if (!modelIds[i].equals(modelCB.getItemAt(i)))
                        modified = true;
            }
            // removeAllItems and addItem fire item events, which itemStateChanged may turn into
            // parameter updates.
            if (modified)
            {
                boolean selectedOK = false;
                modelCB.removeAllItems();
                for (int i = 0; i < modelIds.length; ++i)
                {
                    modelCB.addItem(modelIds[i]);
                    selectedOK |= modelIds[i].equals(selected);
                }
                if (selectedOK)
                    modelCB.setSelectedItem(selected);
            }
            else if (!selectedItem.equals(selected))
                modelCB.setSelectedItem(selected);
        }
        
        /**
         * Restores the selection to the parameter's stored value.
         */
        public void cancel()
        {
            modelCB.setSelectedItem(((IntegerParameter)parameter).getValue());
        }
        
        public void setIntegerValue(int intValue)
        {
            Integer value = new Integer(intValue);
            // The null check guards calls made before this class's field initializers have run, as
            // happens when a superclass constructor calls this method.
            if (modelCB != null)
                modelCB.setSelectedItem(value);
        }

        public int getIntegerValue()
        {
            return ((Integer) modelCB.getSelectedItem()).intValue();
        }
        
        /**
         * Writes a newly selected id into the parameter and notifies listeners only when it
         * differs from the stored value.
         */
        public void itemStateChanged(ItemEvent e)
        {
            if (e.getStateChange() == ItemEvent.SELECTED)
            {
                Integer value = (Integer) ((IntegerParameter)parameter).getValue();
                Object newValue = modelCB.getSelectedItem();
                if (newValue != null && !newValue.equals(value))
                {
                    ((IntegerParameter)parameter).setValue(newValue);
                    notifyParameterChange();
                }
            }            
        }

        /**
         * Refreshes the model list each time the mouse enters the combo's parent, so newly loaded
         * models appear without reopening the dialog.
         */
        private final MouseAdapter MOUSE_ADAPTER = new MouseAdapter()
        {
            public void mouseEntered(MouseEvent e)
            {
                updateCBValues(((IntegerParameter)parameter).getValue());
            }
        };
        
        public void hierarchyChanged(HierarchyEvent e)
        {
            // Once the combo has a parent, the mouse adapter is attached to it; each later parent
            // change attaches it to the new parent as well.
            if ((e.getChangeFlags() & HierarchyEvent.PARENT_CHANGED) > 0
                    && modelCB.getParent() != null)
                modelCB.getParent().addMouseListener(MOUSE_ADAPTER);
        }
    }

    /**
     * Shows model display names in the model selector; 0 is shown as the "first model" or "second
     * model" label.
     */
    private class ModelIndexRenderer extends DefaultListCellRenderer
    {
        private static final long serialVersionUID = 1L;
        /**
         * 0 for the first selector and 1 for the second; it picks the label and the fallback
         * position.
         */
        private final int prefredded;

        private ModelIndexRenderer(int prefredded)
        {
            this.prefredded = prefredded;
        }

        /**
         * Shows the display name of the model with the given id, or a default label.
         * 
         * @see javax.swing.DefaultListCellRenderer#getListCellRendererComponent(javax.swing.JList,
         *      java.lang.Object, int, boolean, boolean)
         */
        public Component getListCellRendererComponent(JList list, Object value, int index,
                boolean isSelected, boolean cellHasFocus)
        {
            // A null value is treated as 0.
            int id = value != null? ((Integer) value).intValue(): 0;
            value = (prefredded == 0)? Constraint.getString(ModelComparisonRule.class, "firstModel"): //$NON-NLS-1$
                Constraint.getString(ModelComparisonRule.class, "secondModel"); //$NON-NLS-1$
            if (id > 0)
            {
                // getModel falls back to the preferred position when the id matches no non-empty
                // model, so with two or more non-empty models a non-zero id always shows some
                // model's name.
                SModel model = getModel(id, prefredded);
                if (model != null)
                    value = model.getDisplayName();
            }
            return super.getListCellRendererComponent(list, value, index, isSelected,
                    cellHasFocus);
        }
    }
    
    /**
     * Building storey comparator. Storeys with the same unique id are equal.
     * Storey names are only used if the two models share at least one storey
     * name and both storeys have a name; if both the names and the elevations
     * differ, the elevation decides.
     */
    class StoreyComparator implements Comparator
    {
        /**
         * Decided once per comparator, so storey names count only when both models share a storey
         * name.
         */
        private final boolean useStoreyNames;
        
        StoreyComparator()
        {
            HashSet storeyNames1 = getStoreyNames(getModel1());
            HashSet storeyNames2 = getStoreyNames(getModel2());
            boolean useStoreyNames = false;
            // Storey names are used only when each model has at least one named storey and the two
            // sets of names overlap.
            if (storeyNames1.size() > 0 && storeyNames2.size() > 0)
            {
                storeyNames1.retainAll(storeyNames2);
                useStoreyNames = storeyNames1.size() > 0;
            }
            this.useStoreyNames = useStoreyNames;
        }
        
        private HashSet getStoreyNames(SModel model)
        {
            HashSet storeyNames = new HashSet();
            Enumeration storeys = model.getEntities(SBuildingStorey.class);
            while (storeys.hasMoreElements())
            {
                SBuildingStorey storey = (SBuildingStorey) storeys.nextElement();
                Object name = storey.name.getValue();
                // Null and blank names are ignored.
                if (name != null && name.toString().trim().length() > 0)
                    storeyNames.add(name);
            }
            return storeyNames;
        }
        
        /**
         * Equal storeys give 0. Different names with different elevations are ordered by
         * elevation, different names at the same elevation by name, and equal or unused names by
         * elevation. Example: elevations 3000.7 and 3000.2 differ by 0.5, which truncates to 0, so
         * storeys with matching names compare equal.
         */
        private int compare(SBuildingStorey sto1, SBuildingStorey sto2)
        {
            if (sto1 == sto2)
                return 0;
            if (sto1 == null)
                return -1;
            if (sto2 == null)
                return 1;
            
            // A shared unique id makes storeys equal whatever their names and elevations.
            if (sto1.getUniqueId() != null && sto1.getUniqueId().equals(sto2.getUniqueId()))
                return 0;

            int nameDiff = 0;
            // Names are compared only when names are in use for this comparator and both storeys
            // have a name value.
            if (useStoreyNames && sto1.name.isValue() && sto2.name.isValue())
                nameDiff = sto1.name.getStringValue().compareTo(sto2.name.getStringValue());
            
            double ele1 = QtoUtils.getBottomElevation(sto1, false);
            double ele2 = QtoUtils.getBottomElevation(sto2, false);
            // Truncated to int, so any difference smaller than 1 in magnitude counts as equal
            // elevation.
            int elevationDiff = (int)(ele1 - ele2);
            
            if (nameDiff != 0 && elevationDiff != 0)
                return elevationDiff;
            else if (nameDiff != 0)
                return nameDiff;
            else
                return elevationDiff;
        }
        
        /**
         * Nulls sort before storeys; any other pair of objects compares as equal.
         */
        public int compare(Object first, Object second)
        {
            if (first instanceof SBuildingStorey && second instanceof SBuildingStorey)
                return compare((SBuildingStorey)first, (SBuildingStorey)second);
            else if (first instanceof SBuildingStorey && second == null)
                return 1;
            else if (first == null && second instanceof SBuildingStorey)
                return -1;
            return 0;
        }
    }
    
    /**
     * A class for differentiating properties in the sorting key.
     * Only sorters of the same property are compared, by decreasing difference.
     */
    private static class PropertyDiffSorter
        implements Comparable, Serializable
    {
        private static final long serialVersionUID = -7396236198997530825L;
        /**
         * Only sorters with equal property ids are compared with each other; all other pairs give
         * 0.
         */
        private final Object propertyId;
        private final double diff;
        
        private PropertyDiffSorter(Object propertyId, double diff)
        {
            this.propertyId = propertyId;
            this.diff = diff;
        }
        
        /**
         * Larger differences come first: 5 against 2 gives -1, so the 5 sorts ahead.
         */
        public int compareTo(Object object)
        {
            if (object instanceof PropertyDiffSorter)
            {
                PropertyDiffSorter other = (PropertyDiffSorter) object;
                if (other.propertyId.equals(propertyId))
                    return -Double.compare(diff, other.diff);
            }
            return 0;
        }
    }

    /**
     * A class for differentiating component geometry changes in the sorting key, sort on
     * volume difference.
     */
    private static class VolumeDiffSorter
        implements Comparable, Serializable
    {
        /**
         * The rounded volume difference, or 1 when equal volumes hide a changed shape.
         */
        private final double volumeDiff;
        private static final long serialVersionUID = -1243974756688126631L;

        VolumeDiffSorter(double diff)
        {
            this.volumeDiff = diff;
        }
        
        /**
         * Larger volume changes come first; any other sorter type compares as 0.
         */
        public int compareTo(Object object)
        {
            if (object instanceof VolumeDiffSorter)
            {
                return -Double.compare(this.volumeDiff, ((VolumeDiffSorter) object).volumeDiff);
            }
            return 0;
        }
    }
    
    /**
     * A list of sorters
     */
    private static class SorterList
        implements Comparable, Serializable
    {
        private static final long serialVersionUID = -7971917650296839756L;

        /**
         * Sorters in the order the comparisons added them.
         */
        private final ArrayList sorters = new ArrayList();

        /**
         * Append a sorting criterion.
         */
        private void addSorter(Comparable sorter)
        {
            sorters.add(sorter);
        }

        /**
         * Sort the list according to decreasing number of sorters first: lists with
         * more sorters end up first. If the list sizes are equal, the sorter
         * comparison with the largest magnitude decides.
         */
        public int compareTo(Object object)
        {
            // A list with more sorters sorts first: 3 sorters against 2 gives -1. With equal
            // sizes, every pair of sorters is compared and the result with the largest magnitude
            // wins, the earliest one on ties; 0 means no sorter pair differs.
            if (object instanceof SorterList)
            {
                SorterList other = (SorterList) object;
                int diff = -(sorters.size() - other.sorters.size());
                
                // Probably the same type of list, so go trough the sorters to
                // find differences.
                if (diff == 0)
                {
                    // diff stays 0 if sorters have all 0 results.
                    Iterator iter = sorters.iterator();
                    while (iter.hasNext())
                    {
                        Comparable comp1 = (Comparable) iter.next();
                        Iterator iterator = other.sorters.iterator();
                        while (iterator.hasNext())
                        {
                            Comparable comp2 = (Comparable) iterator.next();
                            int comparison = comp1.compareTo(comp2);
                            // Most sorters return -1, 0 or 1, so the first non-zero comparison
                            // usually decides.
                            if (Math.abs(comparison) > Math.abs(diff))
                                diff = comparison;
                        }
                    }
                }

                return diff;
            }
            return 0;
        }
    }

    /**
     * A filter that only accepts one, unique component from the model.
     */
    private static class UniqueIdFilter
            implements EntityFilterInterface
    {
        private static final long serialVersionUID = 1L;
        /**
         * Set by findPeerEntityUsingUniqueId just before each search.
         */
        private String uniqueId = null;

        /**
         * @see com.renlerex.sae.redox.EntityFilterInterface#accept(com.renlerex.sae.redox.Entity)
         */
        public boolean accept(Entity entity)
        {
            // Entities with a null id never match, and non-SEntity entities are rejected.
            if (entity instanceof SEntity)
            {
                SEntity sentity = (SEntity) entity;
                String uId = sentity.getUniqueId();
                return uId != null && uId.equals(uniqueId);
            }
            return false;
        }
    }

    /**
     * A filter that only accepts components of the same object type and not
     * from the same model.
     */
    private static class SameClassFilter
            implements EntityFilterInterface
    {
        private static final long serialVersionUID = 1L;
        /**
         * Both fields are set just before each search that uses this filter.
         */
        private Class clazz = null;
        private int modelId = 0;

        /** Filters by class and different parent model. */
        public boolean accept(Entity entity)
        {
            // Geometries are replaced by their parent entity, so this filter works for
            // intersection results as well as entity searches.
            if (entity instanceof GEntity)
            {
                GEntity gentity = (GEntity) entity;
                entity = (Entity) gentity.getParent();
            }

            SModel model = (SModel) entity.getModel();
            int mId = model.getId();
            // Accepts only the exact class (not subclasses) and only entities of a model with a
            // different id. Example: clazz set to the entity's class and modelId to 3 rejects
            // everything from model 3.
            return modelId != mId && entity.getClass() == clazz;
        }
    }

    /**
     * A fixed set of report column values with identity semantics; readResolve keeps one instance
     * per value so the == tests in Reporter work after deserialization.
     */
    private static class ReportColumnEnumeration implements Serializable
    {
        private static final long serialVersionUID = -3267038418663386332L;
        /**
         * Transient, so only the ordinal is serialized; the localized texts come from the shared
         * instance readResolve returns.
         */
        private final transient String localizedName;
        private final transient String localizedToolTip;
        private static int nextOrdinal = 0;
        /**
         * Assigned from a static counter in declaration order: LOCATION 0, COMPONENT_TYPE 1,
         * CONSTRUCTION_TYPE 2, NAME 3. VALS must list the instances in that order.
         */
        private final int ordinal = nextOrdinal++;

        private static final ReportColumnEnumeration LOCATION =
            new ReportColumnEnumeration(Constraint.getString(ModelComparisonRule.class, "rpLocationColumnName"), //$NON-NLS-1$
                    Constraint.getString(ModelComparisonRule.class, "rpLocationColumnTooltip")); //$NON-NLS-1$
        
        private static final ReportColumnEnumeration COMPONENT_TYPE =
            new ReportColumnEnumeration(Constraint.getString(ModelComparisonRule.class, "rpComponentTypeColumnName"), //$NON-NLS-1$
                    Constraint.getString(ModelComparisonRule.class, "rpComponentTypeColumnTooltip")); //$NON-NLS-1$
        
        private static final ReportColumnEnumeration CONSTRUCTION_TYPE =
            new ReportColumnEnumeration(Constraint.getString(ModelComparisonRule.class, "rpConstructionTypeColumnName"), //$NON-NLS-1$
                    Constraint.getString(ModelComparisonRule.class, "rpConstructionTypeColumnTooltip")); //$NON-NLS-1$
        
        private static final ReportColumnEnumeration NAME =
            new ReportColumnEnumeration(Constraint.getString(ModelComparisonRule.class, "rpNameTypeColumnName"), //$NON-NLS-1$
                    Constraint.getString(ModelComparisonRule.class, "rpNameTypeColumnTooltip")); //$NON-NLS-1$
        
        // keep this in the same order that the ReportColumnEnumeration objects are defined above. 
        private static ReportColumnEnumeration[] VALS = 
            { LOCATION, COMPONENT_TYPE, CONSTRUCTION_TYPE, NAME }; 
        
        /**
         * Private, so the four constants are the only instances.
         */
        private ReportColumnEnumeration(String localizedName, String localizedToolTip)
        {
            this.localizedName = localizedName;
            this.localizedToolTip = localizedToolTip;
        }
        
        private String getName()
        {
            return localizedName;
        }
        
        private String getToolTip()
        {
            return localizedToolTip;
        }
        
        public String toString()
        {
            return getName();
        }
        
        // resolves the deserialized object to the shared instance
        Object readResolve() throws ObjectStreamException
        {
            // Maps a stored ordinal to the shared instance with that position in VALS; an ordinal
            // outside VALS resolves to COMPONENT_TYPE.
            return ordinal < VALS.length ? VALS[ordinal] : COMPONENT_TYPE;
        }
    }
}
