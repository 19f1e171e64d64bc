package com.renlerex.constraints.construction;

import com.renlerex.sae.geometry.Extrusion;
import com.renlerex.sae.geometry.GEntity;
import com.renlerex.sae.geometry.GeomUtils;
import com.renlerex.sae.geometry.Point;
import com.renlerex.sae.greenox.Constraint;
import com.renlerex.sae.greenox.DefaultTableParameterModel;
import com.renlerex.sae.greenox.EnumerationParameter;
import com.renlerex.sae.greenox.FilterParameter;
import com.renlerex.sae.greenox.ProblemCategory;
import com.renlerex.sae.greenox.TableParameter;
import com.renlerex.sae.greenox.TableParameterSettingPanel;
import com.renlerex.sae.redox.Entity;
import com.renlerex.sae.redox.EntityFilterInterface;
import com.renlerex.sae.redox.Model;
import com.renlerex.sae.renlerex.SBoundedBy;
import com.renlerex.sae.renlerex.SContains;
import com.renlerex.sae.renlerex.SContainsReferenced;
import com.renlerex.sae.renlerex.SEntity;
import com.renlerex.sae.renlerex.SProvides;
import com.renlerex.sae.renlerex.SType;
import com.renlerex.sae.renlerex.construction.SBeam;
import com.renlerex.sae.renlerex.construction.SBuilding;
import com.renlerex.sae.renlerex.construction.SBuildingStorey;
import com.renlerex.sae.renlerex.construction.SColumn;
import com.renlerex.sae.renlerex.construction.SDoor;
import com.renlerex.sae.renlerex.construction.SGrossAreaCompartment;
import com.renlerex.sae.renlerex.construction.SModel;
import com.renlerex.sae.renlerex.construction.SProduct;
import com.renlerex.sae.renlerex.construction.SSpace;
import com.renlerex.sae.renlerex.construction.SSpaceBoundary;
import com.renlerex.sae.renlerex.construction.SSpaceType;
import com.renlerex.sae.renlerex.construction.SWall;
import com.renlerex.sae.renlerex.construction.SWindow;
import com.renlerex.sae.renlerex.construction.ui.ItemTreeCellRenderer;
import com.renlerex.sae.renlerex.construction.util.ConstructionUtils;
import com.renlerex.sae.renlerex.construction.util.QtoUtils;
import com.renlerex.sae.ui.AbstractComboBoxPanelModel;
import com.renlerex.sae.ui.ComboBoxPanelCellEditor;
import com.renlerex.sae.ui.Ui;
import com.renlerex.saf.plugins.checkingplugin.rule.Rule;
import com.renlerex.saf.plugins.checkingplugin.rule.ui.SpaceNameListModel;
import com.renlerex.saf.plugins.checkingplugin.rule.ui.SpaceNumberListModel;
import com.renlerex.saf.plugins.checkingplugin.rule.ui.SpaceTypeListModel;
import com.renlerex.saf.plugins.classificationplugin.Classification;
import com.renlerex.saf.plugins.componentviewerplugin.ui.IdentificationType;
import com.renlerex.saf.plugins.filteringplugin.ClassAndPropertyFilter;
import com.renlerex.saf.plugins.filteringplugin.Operators;
import com.renlerex.saf.plugins.modelhandling.BuildingIndustryDomains;
import com.renlerex.saf.plugins.modelhandling.ProductModelHandlingPlugin;
import com.renlerex.saf.plugins.modelhandling.ui.ClassSelectionDialog;
import com.renlerex.saf.plugins.modelhandling.ui.ComboBoxClassDialogPanel;
import com.renlerex.saf.plugins.spacegroupingplugin.SpaceGroupTypes;
import com.renlerex.saf.plugins.unitsettingplugin.UnitFormat;
import com.renlerex.saf.plugins.unitsettingplugin.UnitSettingPlugin;
import com.renlerex.sai.pmi.IComponent;

import java.awt.Color;
import java.awt.Component;
import java.awt.Container;
import java.awt.Font;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.Enumeration;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Locale;
import java.util.ResourceBundle;
import java.util.Vector;

import javax.swing.BorderFactory;
import javax.swing.DefaultCellEditor;
import javax.swing.DefaultComboBoxModel;
import javax.swing.DefaultListCellRenderer;
import javax.swing.JComboBox;
import javax.swing.JFormattedTextField;
import javax.swing.JList;
import javax.swing.JOptionPane;
import javax.swing.JTable;
import javax.swing.ListCellRenderer;
import javax.swing.ListSelectionModel;
import javax.swing.table.DefaultTableCellRenderer;
import javax.swing.table.DefaultTableModel;
import javax.swing.table.TableCellEditor;
import javax.swing.table.TableCellRenderer;
import javax.swing.table.TableModel;
import javax.vecmath.Point3d;

/**
 * Util class for constraints. This class includes also methods for storey operations when an entity
 * is dislocated so it cannot be found from the default storey.
 */
public class ConstraintUtils
{
	/**
	 * Orders by toString(). Identification types and additional strings are therefore sorted by
	 * their raw text, not by the localized labels the renderer shows. A null element would throw.
	 */
	private static final Comparator<Object> PROPERTY_COMPARATOR = new Comparator<Object>()
	{
		@Override
		public int compare(Object o1, Object o2)
		{
			return o1.toString().compareTo(o2.toString());
		}
	};

	static final String IGNORE_GROUPS = "ignore groups"; //$NON-NLS-1$
	static final String CHECK_GROUPS = "check groups"; //$NON-NLS-1$
	static final String ONLY_GROUPS = "only groups"; //$NON-NLS-1$
	
	private static ResourceBundle res;

	static String getString(String key)
	{
		// The bundle is loaded on first use, with this class's loader and the default locale at
		// that moment. Later locale changes do not reload it.
		if (res == null) // Lazy loading of resources 
		{
			res = ResourceBundle.getBundle("com.renlerex.constraints.construction.res.ConstraintUtils", //$NON-NLS-1$
				Locale.getDefault(), ConstraintUtils.class.getClassLoader());
		}
		String string = key;
		// A missing key is logged to stderr and the key itself is returned, so callers still
		// receive a usable string.
		try
		{
			string = res.getString(key);
		}
		catch (Exception e)
		{
			System.err.println("ConstraintUtils can't find resource string for key: " + key); //$NON-NLS-1$
		}
		return string;
	}

	/**
	 * Resolved once at class initialisation, so it keeps the language in effect then.
	 */
	private final static String UNDEFINED_STRING = getString("undefinedType"); //$NON-NLS-1$

	/**
	 * @param obj the object to compare.
	 * @return true if the object is null, an empty string or aster (*) sign.
	 */
	public static boolean isMatchAnyString(Object obj)
	{
		// Because of the trim, whitespace-only input also counts as matching anything.
		obj = obj != null ? obj.toString().trim() : obj;
		return obj == null || "".equals(obj) || "*".equals(obj); //$NON-NLS-1$ //$NON-NLS-2$
	}

	public static Comparator getBuildingStoreyComparator()
	{
		return SBuildingStorey.STOREY_COMPARATOR;
	}

	/**
	 * no construction
	 */
	private ConstraintUtils()
	{}

	/**
	 * @param entity the entity whose storey object is requested
	 * @return The storey object of the entity.
	 */
	public static SEntity getStoreyObject(SEntity entity)
	{
		return ConstructionUtils.getStoreyObject(entity);
	}

	/**
	 * @param ent The product for the storey is requested.
	 * @param mod Not used.
	 * @return The nearest storey of the product.
	 */
	public static SBuildingStorey getEntityStorey(SProduct ent, Model mod)
	{
		return ConstructionUtils.getNearestStorey(ent);
	}

	/**
	 * @return true is the entity is a space group and false otherwise
	 */
	public static boolean isSpaceGroup(Entity entity)
	{
		if (entity instanceof SSpace)
		{
			return ((SSpace)entity).isSpaceGroup();
		}
		return false;
	}

	/**
	 * Removes the SSpaces that are isSpaceGroup()==true from the given collection
	 * 
	 * @param entities Collection of entities. If it is null the method doesn't do anything.
	 */
	public static void removeSpaceGroups(Collection entities)
	{
		if (entities != null)
		{
			// Removes through the iterator, so the collection must support removal.
			Iterator iter = entities.iterator();
			while (iter.hasNext())
			{
				Object entity = iter.next();
				if (entity instanceof SSpace && ((SSpace)entity).isSpaceGroup())
				{
					iter.remove();
				}
			}
		}
	}

	/**
	 * Checks if table parameter model is empty. It is considered to be empty if all the cells are
	 * null.
	 * 
	 * @param tableParameter table parameter to check
	 * @return true if tableParameter is empty, false otherwise
	 */
	public static boolean isEmpty(TableParameter tableParameter)
	{
		// A table with no rows counts as empty, and an empty string counts as content.
		DefaultTableParameterModel tm = tableParameter.getTableModel();
		int rowCount = tm.getRowCount();
		int columnCount = tm.getColumnCount();
		for (int i = 0; i < rowCount; i++)
		{
			for (int j = 0; j < columnCount; j++)
			{
				if (tm.getValueAt(i, j) != null)
				{
					return false;
				}
			}
		}
		return true;
	}

	/**
	 * Returns the type of SSpace.
	 * 
	 * @param aSpace space of which type is requested
	 * @return the type of the space
	 */
	public static String getSpaceType(SSpace aSpace)
	{
		return aSpace.getType(true);
	}

	/**
	 * Checks if storey has external walls or columns
	 * 
	 * @param sto the storey to check
	 * @return true if there are external walls or columns in storey's list of kids, false otherwise
	 */
	public static boolean hasExternalWalls(SBuildingStorey sto)
	{
		// wall check			  		  		  		  
		Iterator ite =
			sto.getRelated(SContains.class, true, SWall.class).iterator();
		while (ite.hasNext())
		{
			SWall aWall = (SWall)ite.next();
			if (aWall.isExternal.getBooleanValue())
			{
				return true;
			}
		}
		// column check			  		  		  		  
		ite = sto.getRelated(SContains.class, true, SColumn.class).iterator();
		while (ite.hasNext())
		{
			SColumn aColumn = (SColumn)ite.next();
			if (aColumn.isExternal.getBooleanValue())
			{
				return true;
			}
		}
		return false;
	}

	public static BuildingIndustryDomains[] getSelectedDisciplines(EnumerationParameter disciplineParameter)
	{
		Vector<Object> items = disciplineParameter.getSelectedItems();
		Vector<BuildingIndustryDomains> disciplines = new Vector<BuildingIndustryDomains>(items.size());
		for (Object object : items)
		{
			// Selections that are not disciplines are dropped.
			if (object instanceof BuildingIndustryDomains)
			{
				disciplines.add((BuildingIndustryDomains) object);
			}
		}
		return disciplines.toArray(new BuildingIndustryDomains[disciplines.size()]);
	}

	/**
	 * Test if at least one of the selected disciplines is found in the model.
	 * 
	 * @param model model to search.
	 * @param disciplineParameter the parameter holding the selected disciplines.
	 * @return true if at least one selected discipline is found at this or sub-model, false otherwise.
	 */
	public static boolean hasDomain(SModel model, EnumerationParameter disciplineParameter)
	{
		boolean hasAtLeastOneDomain = false;
		// An empty selection yields false.
		for (BuildingIndustryDomains discipline : getSelectedDisciplines(disciplineParameter))
		{
			if (hasDomain(model, discipline))
			{
				hasAtLeastOneDomain = true;
				break;
			}
		}
		return hasAtLeastOneDomain;
	}

	/**
	 * Test if BuildingIndustryDomains is found in the model. Always return true if input domain is
	 * ANY, not a BuildingIndustryDomains or if the model is null.
	 * 
	 * @param model model to search.
	 * @param checkDomain the discipline that is searched.
	 * @return true if domain is found at this or sub-model, false otherwise.
	 */
	public static boolean hasDomain(SModel model, Object checkDomain)
	{
		boolean result = true;

		if ((!BuildingIndustryDomains.ANY.equals(checkDomain) && (checkDomain instanceof BuildingIndustryDomains)))
		{
			if (model != null)
			{
				result = false;
				SModel[] subModels = (SModel[])model.findAll(SModel.class);
				for (int i = 0; i < subModels.length && !result; i++)
				{
					// Domains are compared by identity.
					if (subModels[i].getDomain() == checkDomain)
					{
						result = true;
					}
				}
			}
		}
		return result;
	}

	/**
	 * Checks if building has external walls or columns.
	 * 
	 * @param build the building to check
	 * @return true if there are external walls or columns in building's list of kids, false otherwise
	 */
	public static boolean hasExternalWalls(SBuilding build)
	{
		// wall check			  		  		  		  
		Iterator ite =
			build.getRelated(
				SContains.class,
				true,
				SWall.class,
				10).iterator();
		// The wall query passes an extra argument, 10, that the column query below does not.
		while (ite.hasNext())
		{
			SWall aWall = (SWall)ite.next();
			if (aWall.isExternal.getBooleanValue())
			{
				return true;
			}
		}
		// column check			  		  		  		  
		ite = build.getRelated(SContains.class, true, SColumn.class).iterator();
		while (ite.hasNext())
		{
			SColumn aColumn = (SColumn)ite.next();
			if (aColumn.isExternal.getBooleanValue())
			{
				return true;
			}
		}
		return false;
	}

	/**
	 * Creates a string describing SSpace
	 * 
	 * @param type the type
	 * @param name the name
	 * @param number the number
	 * @return the string describing aSpace
	 */
	public static String getPrettySpaceIdentification(
		String type,
		String name,
		String number)
	{
		String ide = ""; //$NON-NLS-1$
		if (type == null)
		{
			type = ""; //$NON-NLS-1$
		}
		if (name == null)
		{
			name = ""; //$NON-NLS-1$
		}
		if (number == null)
		{
			number = ""; //$NON-NLS-1$
		}
		// Blank parts are skipped, but filled parts are appended untrimmed. Type "A", no name and
		// number "12" give the typeIs text, " = A: ", the numberIs text and " = 12". All blank
		// gives "".
		if (!type.trim().equals("")) //$NON-NLS-1$
		{
			ide += getString("typeIs") + " = " + type; //$NON-NLS-2$ //$NON-NLS-1$
		}
		if (!name.trim().equals("")) //$NON-NLS-1$
		{
			if (!ide.equals("")) //$NON-NLS-1$
			{
				ide += ": "; //$NON-NLS-1$
			}
			ide += getString("nameIs") + " = " + name; //$NON-NLS-2$ //$NON-NLS-1$
		}
		if (!number.trim().equals("")) //$NON-NLS-1$
		{
			if (!ide.equals("")) //$NON-NLS-1$
			{
				ide += ": "; //$NON-NLS-1$  
			}
			ide += getString("numberIs") + " = " + number; //$NON-NLS-2$ //$NON-NLS-1$
		}

		return ide;
	}

	/**
	 * @param aSpace The space to have its name.
	 * @return The name of the space, or the undefined type string when the name is empty.
	 */
	public static String getSpaceName(SSpace aSpace)
	{
		String value = ConstraintUtils.getUndefinedType();

		String name = aSpace.name.getStringValue();

		if (name != null && name.trim().length() > 0)
		{
			value = name;
		}
		return value;
	}

	/**
	 * @param aSpace the space to have its number
	 * @return The number of the space. or a void string if space had no number.
	 */
	public static String getSpaceNumber(SSpace aSpace)
	{
		String value = ""; //$NON-NLS-1$

		String number = aSpace.spaceNumber.getStringValue();

		if (number != null && number.trim().length() > 0)
		{
			value = number;
		}
		return value;
	}

	/**
	 * Return the matching row where the space matches the table model.
	 * 
	 * 	   	@return -1 if no match found, else the most matching row.
	 * @param aSpace The checked space.
	 * @param mod parameter name/id/type/number models.
	 * @param typeColumn index of type column.
	 * @param nameColumn index of name column.
	 * @param caseSensitivenss true if letters cases are compared
	 */
	public static int getMatchingRow(
		SSpace aSpace,
		TableModel mod,
		int typeColumn,
		int nameColumn,
		boolean caseSensitivenss)
	{
		// A blank space name becomes the undefined-type string, so a name pattern can match that
		// localized text.
		String name = getSpaceName(aSpace);
		String type = aSpace.getType(true);
		/** loop the whole table model to find a row where both test of type and name are passed */
		ArrayList matchingRows = new ArrayList();
		for (int i = 0; i < mod.getRowCount(); i++)
		{
			String testName = (String)mod.getValueAt(i, nameColumn);
			String testType = (String)mod.getValueAt(i, typeColumn);

			/** skip the row if all test values are empty */
			if (!((testName == null || testName.trim().equals("")) //$NON-NLS-1$
				&& (testType == null || testType.trim().equals("")))) //$NON-NLS-1$
			{
				boolean nameOk = false;
				boolean typeOk = false;
				// A blank cell places no condition on the space; only filled cells are tested.
				if (testName == null || testName.trim().equals("")) //$NON-NLS-1$
				{
					nameOk = true;
				}
				if (!nameOk)
				{
					nameOk = isValueIncluded(testName.trim(), name, caseSensitivenss);
				}

				if (testType == null || testType.trim().equals("")) //$NON-NLS-1$
				{
					typeOk = true;
				}
				if (!typeOk)
				{
					typeOk = isValueIncluded(testType.trim(), type, caseSensitivenss);
				}
				if (nameOk && typeOk)
				{
					matchingRows.add(new Integer(i));
				}
			}
		}
		/** if not even one matching row is found, return -1 */
		if (matchingRows.size() == 0)
		{
			return -1;
		}
		else if (matchingRows.size() == 1)
		{
			return ((Integer)matchingRows.get(0)).intValue();
		}
		/** group matching rows by the number of defined properties */
		ArrayList twoMatchingProperties = new ArrayList();
		ArrayList oneMatchingProperties = new ArrayList();
		// Rows are ranked first by how many cells they fill. A row testing both type and name
		// beats every row testing only one of them, however long that row's patterns are.
		Iterator ite = matchingRows.iterator();
		while (ite.hasNext())
		{
			int i = ((Integer)ite.next()).intValue();
			String testName = (String)mod.getValueAt(i, nameColumn);
			String testType = (String)mod.getValueAt(i, typeColumn);
			int numberOfMatchingProperties = 0;
			if (testName != null && testName.trim().length() > 0)
			{
				numberOfMatchingProperties++;
			}
			if (testType != null && testType.trim().length() > 0)
			{
				numberOfMatchingProperties++;
			}
			if (numberOfMatchingProperties == 2)
			{
				twoMatchingProperties.add(new Integer(i));
			}
			if (numberOfMatchingProperties == 1)
			{
				oneMatchingProperties.add(new Integer(i));
			}
		}
		// Within a rank, the row with the longest total trimmed pattern text wins. Ties keep the
		// earlier row because the comparison is strict. For example, type "Office" with name "A"
		// (7 letters) beats type "Off*" with name "A" (5 letters).
		int mostMatchingRow = -1;
		/** if two matching properties found, return the one matching properties with bigger number*/
		if (twoMatchingProperties.size() == 1)
		{
			return ((Integer)twoMatchingProperties.get(0)).intValue();
		}
		else if (twoMatchingProperties.size() > 1)
		{
			int commonLetters = 0;
			ite = twoMatchingProperties.iterator();
			while (ite.hasNext())
			{
				int i = ((Integer)ite.next()).intValue();
				String typ = (String)mod.getValueAt(i, typeColumn);
				if (typ == null)
					typ = ""; //$NON-NLS-1$
				String nam = (String)mod.getValueAt(i, nameColumn);
				if (nam == null)
					nam = ""; //$NON-NLS-1$
				int commonLettersThis = typ.trim().length() + nam.trim().length();
				if (commonLettersThis > commonLetters)
				{
					commonLetters = commonLettersThis;
					mostMatchingRow = i;
				}
			}
			return mostMatchingRow;
		}
		/** if one matching property found, return that row otherwise return the one where the sum
		 * of common letters is bigger */
		if (oneMatchingProperties.size() == 1)
		{
			return ((Integer)oneMatchingProperties.get(0)).intValue();
		}
		else
		{
			// Every matching row fills at least one cell. So when no row fills two, this list
			// holds at least two rows and mostMatchingRow is always set.
			int commonLetters = 0;
			ite = oneMatchingProperties.iterator();
			while (ite.hasNext())
			{
				int i = ((Integer)ite.next()).intValue();
				String typ = (String)mod.getValueAt(i, typeColumn);
				if (typ == null)
					typ = ""; //$NON-NLS-1$
				String nam = (String)mod.getValueAt(i, nameColumn);
				if (nam == null)
					nam = ""; //$NON-NLS-1$
				int commonLettersThis = typ.trim().length() + nam.trim().length();
				if (commonLettersThis > commonLetters)
				{
					commonLetters = commonLettersThis;
					mostMatchingRow = i;
				}
			}
			return mostMatchingRow;
		}
	}

	/**
	 * Return the matching row where the space matches the table model.
	 * 
	 * 	   	@return -1 if no match found, else the most matching row.
	 * @param usageClassi the usage classification to use
	 * @param aSpace The checked space.
	 * @param mod parameter name/id/type/number models.
	 * @param classificationColumn index of classification column.
	 * @param typeColumn index of type column.
	 * @param nameColumn index of name column.
	 * @param numberColumn index of number column
	 * @param caseSensitivenss true if letters cases are compared
	 */
	public static int getMatchingRow(
		Classification usageClassi,
		SSpace aSpace,
		TableModel mod,
		int classificationColumn,
		int typeColumn,
		int nameColumn,
		int numberColumn,
		boolean caseSensitivenss)
	{
		String classi = null;
		if (usageClassi != null)
		{
			classi = usageClassi.getClassification(aSpace);
		}
		// Without a classification or a result, the literal "Undefined" is used, not the localized
		// text from getUndefinedType().
		if (classi == null)
		{
			classi = "Undefined"; //$NON-NLS-1$
		}
		String name = getSpaceName(aSpace);
		String type = aSpace.getType(true);
		// The number is taken raw and may be null, in which case a filled number cell matches only
		// "*".
		String number = aSpace.spaceNumber.getStringValue();
		/** loop the whole table model to find a row where all tests are passed */
		ArrayList matchingRows = new ArrayList();
		for (int i = 0; i < mod.getRowCount(); i++)
		{
			String testClassi = (String)mod.getValueAt(i, classificationColumn);
			String testName = (String)mod.getValueAt(i, nameColumn);
			String testType = (String)mod.getValueAt(i, typeColumn);
			String testNumber = (String)mod.getValueAt(i, numberColumn);
			/** skip the row if all test values are empty */
			if (!((testClassi == null || testClassi.trim().equals("")) //$NON-NLS-1$
				&& (testType == null || testType.trim().equals("")) //$NON-NLS-1$
				&& (testName == null || testName.trim().equals("")) //$NON-NLS-1$
			&& (testNumber == null || testNumber.trim().equals(
			"")))) //$NON-NLS-1$
			{
				boolean nameOk = false;
				boolean typeOk = false;
				boolean classiOk = false;
				boolean numberOk = false;
				if (testName == null || testName.trim().equals("")) //$NON-NLS-1$
				{
					nameOk = true;
				}
				if (!nameOk)
				{
					nameOk = isValueIncluded(testName.trim(), name, caseSensitivenss);
				}
				if (testType == null || testType.trim().equals("")) //$NON-NLS-1$
				{
					typeOk = true;
				}
				if (!typeOk)
				{
					typeOk = isValueIncluded(testType.trim(), type, caseSensitivenss);
				}
				if (testNumber == null || testNumber.trim().equals("")) //$NON-NLS-1$
				{
					numberOk = true;
				}
				if (!numberOk)
				{
					numberOk = isValueIncluded(testNumber.trim(), number, caseSensitivenss);
				}
				if (testClassi == null || testClassi.trim().equals("")) //$NON-NLS-1$
				{
					classiOk = true;
				}
				if (!classiOk)
				{
					classiOk = isValueIncluded(testClassi.trim(), classi, caseSensitivenss);
				}
				if (nameOk && typeOk && numberOk && classiOk)
				{
					matchingRows.add(new Integer(i));
				}
			}
		}
		/** if not even one matching row is found, return -1 */
		if (matchingRows.size() == 0)
		{
			return -1;
		}
		else if (matchingRows.size() == 1)
		{
			return ((Integer)matchingRows.get(0)).intValue();
		}
		/** group matching rows by the number of defined properties */
		ArrayList fourMatchingProperties = new ArrayList();
		ArrayList threeMatchingProperties = new ArrayList();
		ArrayList twoMatchingProperties = new ArrayList();
		ArrayList oneMatchingProperties = new ArrayList();
		// Same ranking as the two-column overload, extended to four levels. More filled cells
		// always win, then the longest total trimmed text across all four cells, then the earlier
		// row.
		Iterator ite = matchingRows.iterator();
		while (ite.hasNext())
		{
			int i = ((Integer)ite.next()).intValue();
			String testName = (String)mod.getValueAt(i, nameColumn);
			String testType = (String)mod.getValueAt(i, typeColumn);
			String testNumber = (String)mod.getValueAt(i, numberColumn);
			String testClassi = (String)mod.getValueAt(i, classificationColumn);
			int numberOfMatchingProperties = 0;
			if (testName != null && testName.trim().length() > 0)
			{
				numberOfMatchingProperties++;
			}
			if (testType != null && testType.trim().length() > 0)
			{
				numberOfMatchingProperties++;
			}
			if (testNumber != null && testNumber.trim().length() > 0)
			{
				numberOfMatchingProperties++;
			}
			if (testClassi != null && testClassi.trim().length() > 0)
			{
				numberOfMatchingProperties++;
			}
			if (numberOfMatchingProperties == 4)
			{
				fourMatchingProperties.add(new Integer(i));
			}
			if (numberOfMatchingProperties == 3)
			{
				threeMatchingProperties.add(new Integer(i));
			}
			if (numberOfMatchingProperties == 2)
			{
				twoMatchingProperties.add(new Integer(i));
			}
			if (numberOfMatchingProperties == 1)
			{
				oneMatchingProperties.add(new Integer(i));
			}
		}
		int mostMatchingRow = -1;
		/** if four matching properties found, return the one matching properties with bigger number*/
		if (fourMatchingProperties.size() == 1)
		{
			return ((Integer)fourMatchingProperties.get(0)).intValue();
		}
		else if (fourMatchingProperties.size() > 1)
		{
			int commonLetters = 0;
			ite = fourMatchingProperties.iterator();
			while (ite.hasNext())
			{
				int i = ((Integer)ite.next()).intValue();
				String typ = (String)mod.getValueAt(i, typeColumn);
				if (typ == null)
					typ = ""; //$NON-NLS-1$
				String nam = (String)mod.getValueAt(i, nameColumn);
				if (nam == null)
					nam = ""; //$NON-NLS-1$
				String num = (String)mod.getValueAt(i, numberColumn);
				if (num == null)
					num = ""; //$NON-NLS-1$
				String cla = (String)mod.getValueAt(i, classificationColumn);
				if (cla == null)
					cla = ""; //$NON-NLS-1$
				int commonLettersThis =
					typ.trim().length() + nam.trim().length() + num.trim().length() + cla.trim().length();
				if (commonLettersThis > commonLetters)
				{
					commonLetters = commonLettersThis;
					mostMatchingRow = i;
				}
			}
			return mostMatchingRow;
		}
		/** if three matching properties found, return the one matching properties with bigger number*/
		if (threeMatchingProperties.size() == 1)
		{
			return ((Integer)threeMatchingProperties.get(0)).intValue();
		}
		else if (threeMatchingProperties.size() > 1)
		{
			int commonLetters = 0;
			ite = threeMatchingProperties.iterator();
			while (ite.hasNext())
			{
				int i = ((Integer)ite.next()).intValue();
				String typ = (String)mod.getValueAt(i, typeColumn);
				if (typ == null)
					typ = ""; //$NON-NLS-1$
				String nam = (String)mod.getValueAt(i, nameColumn);
				if (nam == null)
					nam = ""; //$NON-NLS-1$
				String num = (String)mod.getValueAt(i, numberColumn);
				if (num == null)
					num = ""; //$NON-NLS-1$
				String cla = (String)mod.getValueAt(i, classificationColumn);
				if (cla == null)
					cla = ""; //$NON-NLS-1$
				int commonLettersThis =
					typ.trim().length() + nam.trim().length() + num.trim().length() + cla.trim().length();
				if (commonLettersThis > commonLetters)
				{
					commonLetters = commonLettersThis;
					mostMatchingRow = i;
				}
			}
			return mostMatchingRow;
		}
		/** if two matching properties found, return the one matching properties with bigger number*/
		if (twoMatchingProperties.size() == 1)
		{
			return ((Integer)twoMatchingProperties.get(0)).intValue();
		}
		else if (twoMatchingProperties.size() > 1)
		{
			int commonLetters = 0;
			ite = twoMatchingProperties.iterator();
			while (ite.hasNext())
			{
				int i = ((Integer)ite.next()).intValue();
				String typ = (String)mod.getValueAt(i, typeColumn);
				if (typ == null)
					typ = ""; //$NON-NLS-1$
				String nam = (String)mod.getValueAt(i, nameColumn);
				if (nam == null)
					nam = ""; //$NON-NLS-1$
				String num = (String)mod.getValueAt(i, numberColumn);
				if (num == null)
					num = ""; //$NON-NLS-1$
				String cla = (String)mod.getValueAt(i, classificationColumn);
				if (cla == null)
					cla = ""; //$NON-NLS-1$
				int commonLettersThis =
					typ.trim().length() + nam.trim().length() + num.trim().length() + cla.trim().length();
				if (commonLettersThis > commonLetters)
				{
					commonLetters = commonLettersThis;
					mostMatchingRow = i;
				}
			}
			return mostMatchingRow;
		}
		/** if one matching property found, return that row otherwise return the one where the sum
		 * of common letters is bigger */
		if (oneMatchingProperties.size() == 1)
		{
			return ((Integer)oneMatchingProperties.get(0)).intValue();
		}
		else
		{
			// As in the other overloads, this branch is reached only with at least two single-cell
			// rows.
			int commonLetters = 0;
			ite = oneMatchingProperties.iterator();
			while (ite.hasNext())
			{
				int i = ((Integer)ite.next()).intValue();
				String typ = (String)mod.getValueAt(i, typeColumn);
				if (typ == null)
					typ = ""; //$NON-NLS-1$
				String nam = (String)mod.getValueAt(i, nameColumn);
				if (nam == null)
					nam = ""; //$NON-NLS-1$
				String num = (String)mod.getValueAt(i, numberColumn);
				if (num == null)
					num = ""; //$NON-NLS-1$
				String cla = (String)mod.getValueAt(i, classificationColumn);
				if (cla == null)
					cla = ""; //$NON-NLS-1$
				int commonLettersThis =
					typ.trim().length() + nam.trim().length() + num.trim().length() + cla.trim().length();
				if (commonLettersThis > commonLetters)
				{
					commonLetters = commonLettersThis;
					mostMatchingRow = i;
				}
			}
			return mostMatchingRow;
		}
	}

	/**
	 * Return the matching row where the space matches the table model.
	 * 
	 * 	   	@return -1 if no match found, else the most matching row.
	 * @param aSpace The checked space.
	 * @param mod parameter name/id/type/number models.
	 * @param typeColumn index of type column.
	 * @param nameColumn index of name column.
	 * @param numberColumn index of number column
	 */
	public static int getMatchingRow(
		SSpace aSpace,
		TableModel mod,
		int typeColumn,
		int nameColumn,
		int numberColumn)
	{
		// Case-insensitive and untrimmed.
		return getMatchingRow(
			aSpace,
			mod,
			typeColumn,
			nameColumn,
			numberColumn,
			false,
			false);
	}

	/**
	 * Return the matching row where the space matches the table model.
	 * 
	 * 	   	@return -1 if no match found, else the most matching row.
	 * @param aSpace The checked space.
	 * @param mod parameter name/id/type/number models.
	 * @param typeColumn index of type column.
	 * @param nameColumn index of name column.
	 * @param numberColumn index of number column
	 * @param caseSensitivenss true if letters cases are compared
	 * @param trim true if values are trimmed before comparison
	 */
	public static int getMatchingRow(
		SSpace aSpace,
		TableModel mod,
		int typeColumn,
		int nameColumn,
		int numberColumn,
		boolean caseSensitivenss,
		boolean trim)
	{
		String name = aSpace.name.getStringValue();
		String type = aSpace.getType(true);
		String number = aSpace.spaceNumber.getStringValue();
		// Trimming happens before the null defaults. With trim on, a name of only spaces stays an
		// empty string instead of becoming the undefined-type string.
		if (trim)
		{
			if (name != null)
			{
				name = name.trim();
			}
			if (type != null)
			{
				type = type.trim();
			}
			if (number != null)
			{
				number = number.trim();
			}
		}

		// A missing name becomes the undefined-type string and a missing number becomes an empty
		// string. A missing type stays null and is matched only by "*".
		if (name == null)
			name = ConstraintUtils.getUndefinedType();
		if (number == null)
			number = ""; //$NON-NLS-1$
		/** loop the whole table model to find a row where all tests are passed */
		ArrayList matchingRows = new ArrayList();
		for (int i = 0; i < mod.getRowCount(); i++)
		{
			String testName = (String)mod.getValueAt(i, nameColumn);
			String testType = (String)mod.getValueAt(i, typeColumn);
			String testNumber = (String)mod.getValueAt(i, numberColumn);
			/** skip the row if all test values are empty */
			if (!((testName == null || testName.trim().equals("")) //$NON-NLS-1$
				&& (testType == null || testType.trim().equals("")) //$NON-NLS-1$
			&& (testNumber == null || testNumber.trim().equals(
			"")))) //$NON-NLS-1$
			{
				boolean nameOk = false;
				boolean typeOk = false;
				boolean numberOk = false;
				if (testName == null || testName.trim().equals("")) //$NON-NLS-1$
				{
					nameOk = true;
				}
				if (!nameOk)
				{
					nameOk = isValueIncluded(testName.trim(), name, caseSensitivenss);
				}
				if (testType == null || testType.trim().equals("")) //$NON-NLS-1$
				{
					typeOk = true;
				}
				if (!typeOk)
				{
					typeOk = isValueIncluded(testType.trim(), type, caseSensitivenss);
				}
				if (testNumber == null || testNumber.trim().equals("")) //$NON-NLS-1$
				{
					numberOk = true;
				}
				if (!numberOk)
				{
					numberOk = isValueIncluded(testNumber.trim(), number, caseSensitivenss);
				}

				if (nameOk && numberOk && typeOk)
				{
					matchingRows.add(new Integer(i));
				}
			}
		}
		/** if not even one matching row is found, return -1 */
		if (matchingRows.size() == 0)
		{
			return -1;
		}
		else if (matchingRows.size() == 1)
		{
			return ((Integer)matchingRows.get(0)).intValue();
		}
		/** group matching rows by the number of defined properties */
		ArrayList threeMatchingProperties = new ArrayList();
		ArrayList twoMatchingProperties = new ArrayList();
		ArrayList oneMatchingProperties = new ArrayList();
		// Same ranking as the other overloads over three cells: more filled cells first, then the
		// longest total trimmed text, then the earlier row.
		Iterator ite = matchingRows.iterator();
		while (ite.hasNext())
		{
			int i = ((Integer)ite.next()).intValue();
			String testName = (String)mod.getValueAt(i, nameColumn);
			String testType = (String)mod.getValueAt(i, typeColumn);
			String testNumber = (String)mod.getValueAt(i, numberColumn);
			int numberOfMatchingProperties = 0;
			if (testName != null && testName.trim().length() > 0)
			{
				numberOfMatchingProperties++;
			}
			if (testType != null && testType.trim().length() > 0)
			{
				numberOfMatchingProperties++;
			}
			if (testNumber != null && testNumber.trim().length() > 0)
			{
				numberOfMatchingProperties++;
			}
			if (numberOfMatchingProperties == 3)
			{
				threeMatchingProperties.add(new Integer(i));
			}
			if (numberOfMatchingProperties == 2)
			{
				twoMatchingProperties.add(new Integer(i));
			}
			if (numberOfMatchingProperties == 1)
			{
				oneMatchingProperties.add(new Integer(i));
			}
		}
		int mostMatchingRow = -1;
		/** if three matching properties found, return the one matching properties with bigger number*/
		if (threeMatchingProperties.size() == 1)
		{
			return ((Integer)threeMatchingProperties.get(0)).intValue();
		}
		else if (threeMatchingProperties.size() > 1)
		{
			int commonLetters = 0;
			ite = threeMatchingProperties.iterator();
			while (ite.hasNext())
			{
				int i = ((Integer)ite.next()).intValue();
				String typ = (String)mod.getValueAt(i, typeColumn);
				if (typ == null)
					typ = ""; //$NON-NLS-1$
				String nam = (String)mod.getValueAt(i, nameColumn);
				if (nam == null)
					nam = ""; //$NON-NLS-1$
				String num = (String)mod.getValueAt(i, numberColumn);
				if (num == null)
					num = ""; //$NON-NLS-1$
				int commonLettersThis = typ.trim().length() + nam.trim().length() + num.trim().length();
				if (commonLettersThis > commonLetters)
				{
					commonLetters = commonLettersThis;
					mostMatchingRow = i;
				}
			}
			return mostMatchingRow;
		}
		/** two matching properties */
		if (twoMatchingProperties.size() == 1)
			return ((Integer)twoMatchingProperties.get(0)).intValue();
		else if (twoMatchingProperties.size() > 1)
		{
			int commonLetters = 0;
			ite = twoMatchingProperties.iterator();
			while (ite.hasNext())
			{
				int i = ((Integer)ite.next()).intValue();
				String typ = (String)mod.getValueAt(i, typeColumn);
				if (typ == null)
					typ = ""; //$NON-NLS-1$
				String nam = (String)mod.getValueAt(i, nameColumn);
				if (nam == null)
					nam = ""; //$NON-NLS-1$
				String num = (String)mod.getValueAt(i, numberColumn);
				if (num == null)
					num = ""; //$NON-NLS-1$
				int commonLettersThis = typ.trim().length() + nam.trim().length() + num.trim().length();
				if (commonLettersThis > commonLetters)
				{
					commonLetters = commonLettersThis;
					mostMatchingRow = i;
				}
			}
			return mostMatchingRow;
		}
		/** if one matching property found, return that row otherwise return the one where the sum
		 * of common letters is bigger */
		if (oneMatchingProperties.size() == 1)
		{
			return ((Integer)oneMatchingProperties.get(0)).intValue();
		}
		else
		{
			int commonLetters = 0;
			ite = oneMatchingProperties.iterator();
			while (ite.hasNext())
			{
				int i = ((Integer)ite.next()).intValue();
				String typ = (String)mod.getValueAt(i, typeColumn);
				if (typ == null)
					typ = ""; //$NON-NLS-1$
				String nam = (String)mod.getValueAt(i, nameColumn);
				if (nam == null)
					nam = ""; //$NON-NLS-1$
				String num = (String)mod.getValueAt(i, numberColumn);
				if (num == null)
					num = ""; //$NON-NLS-1$
				int commonLettersThis = typ.trim().length() + nam.trim().length() + num.trim().length();
				if (commonLettersThis > commonLetters)
				{
					commonLetters = commonLettersThis;
					mostMatchingRow = i;
				}
			}
			return mostMatchingRow;
		}
	}

	/**
	 * Return all the matching definition rows for space.
	 * 
	 * 	   	@return the matching rows, an empty array if no match found.
	 * @param aSpace The checked space.
	 * @param mod table model to test.
	 * @param typeColumn index of type column.
	 * @param nameColumn index of name column.
	 * @param numberColumn index of number column
	 */
	public static int[] getMatchingRows(
		SSpace aSpace,
		TableModel mod,
		int typeColumn,
		int nameColumn,
		int numberColumn)
	{
		// Unlike getMatchingRow, values come from the helper getters: a blank name becomes the
		// undefined-type string and a missing number becomes an empty string.
		String name = getSpaceName(aSpace);
		String type = getSpaceType(aSpace);
		String number = getSpaceNumber(aSpace);

		/** loop the whole table model to find rows where all tests are passed */
		ArrayList matchingRows = new ArrayList();
		for (int i = 0; i < mod.getRowCount(); i++)
		{
			String testName = (String)mod.getValueAt(i, nameColumn);
			String testType = (String)mod.getValueAt(i, typeColumn);
			String testNumber = (String)mod.getValueAt(i, numberColumn);

			/** skip the row if all test values are empty */
			if (!((testName == null || testName.trim().equals("")) //$NON-NLS-1$
				&& (testType == null || testType.trim().equals("")) //$NON-NLS-1$
			&& (testNumber == null || testNumber.trim().equals(
			"")))) //$NON-NLS-1$
			{
				boolean nameOk = false;
				boolean typeOk = false;
				boolean numberOk = false;
				if (testName == null || testName.trim().equals("")) //$NON-NLS-1$
				{
					nameOk = true;
				}
				if (!nameOk)
				{
					// Always case-insensitive; there is no parameter for it here.
					nameOk = isValueIncluded(testName.trim(), name, false);
				}
				if (testType == null || testType.trim().equals("")) //$NON-NLS-1$
				{
					typeOk = true;
				}
				if (!typeOk)
				{
					typeOk = isValueIncluded(testType.trim(), type, false);
				}
				if (testNumber == null || testNumber.trim().equals("")) //$NON-NLS-1$
				{
					numberOk = true;
				}
				if (!numberOk)
				{
					numberOk = isValueIncluded(testNumber.trim(), number, false);
				}

				if (nameOk && numberOk && typeOk)
				{
					matchingRows.add(new Integer(i));
				}
			}
		}

		/** make the array */
		int length = matchingRows.size();
		// Indices are returned in ascending table order with no ranking applied. No match gives an
		// empty array.
		int[] returnArray = new int[length];
		Iterator ite = matchingRows.iterator();
		int i = 0;
		while (ite.hasNext())
		{
			returnArray[i] = ((Integer)ite.next()).intValue();
			i++;
		}

		return returnArray;
	}

	public static ProblemCategory getInadequateInformationCategory(Constraint constraint)
	{
		ProblemCategory category = constraint.getCategory("INADEQUATE_INFORMATION"); //$NON-NLS-1$ 

		// Renames the constraint's category to the localized text on every call.
		category.setName(getString("InadequateInformation")); //$NON-NLS-1$     

		return category;
	}

	/**
	 * @param pattern the String to use in test
	 * @param testedValue the testedValue
	 * @return true if testedValue equals or matches the pattern. A null pattern always matches; a
	 *         null testedValue matches only the pattern "*".
	 */
	public static boolean isValueIncluded(
		String pattern,
		String testedValue,
		boolean caseSensitiveness)
	{
		// A null pattern matches everything. The row-matching methods have already treated blank
		// cells as matches before calling this.
		if (pattern == null)
		{
			return true;
		}
		// A missing value is matched only by the literal pattern "*" and never reaches the pattern
		// matcher.
		if (testedValue == null)
		{
			return ("*").equals(pattern); //$NON-NLS-1$
		}
		if (caseSensitiveness)
		{
			if (pattern.equals(testedValue))
			{
				return true;
			}
		}
		else
		{
			if (pattern.equalsIgnoreCase(testedValue))
			{
				return true;
			}
			// In case-insensitive mode a lone "?" pattern matches only a value that is exactly
			// "?", and never reaches the pattern matcher. In case-sensitive mode "?" does reach
			// the matcher.
			if ("?".equals(pattern)) //$NON-NLS-1$
			{
				return "?".equals(testedValue); //$NON-NLS-1$
			}
		}
		// The operators take the tested value first and the pattern second.
		return (caseSensitiveness) ? Operators.MATCHES_CASE.accept(testedValue, pattern) : Operators.MATCHES.accept(testedValue, pattern);
	}

	/**
	 * Returns list of polylines that are not covered by at least one of given polylines.
	 * 
	 * @param polyLine the polyline to test
	 * @param polyLines polylines (Point arrays) to use in calculation.
	 * @param tolerance tolerance used in calculation
	 * @return the segments of polyLine not covered by polyLines.
	 */
	public static Point[][] findSegmentsNotCoveredBySegments(
		Point[] polyLine,
		Collection polyLines,
		double tolerance)
	{
		Point[][] polyLinesArray =
			(Point[][])polyLines.toArray(new Point[polyLines.size()][]);
		return GeomUtils.findSegmentsNotCoveredBySegments(
			polyLine,
			polyLinesArray,
			tolerance,
			tolerance);
	}

	/**
	 * @param aSpace the space to test
	 * @param directlyConnectedOnly not used
	 * @return the spaces connected to the given space
	 */
	public static SSpace[] getConnectedSpaces(
		SSpace aSpace,
		boolean directlyConnectedOnly)
	{
		HashSet conSpaces = new HashSet();
		ArrayList testedSpaces = new ArrayList();
		SEntity storeyObject = ConstraintUtils.getStoreyObject(aSpace);
		// Inside a storey, every non-group space of that storey is a candidate.
		if (storeyObject instanceof SBuildingStorey)
		{
			Iterator ite =
				storeyObject.getRelated(SContains.class, true, SSpace.class).iterator();
			while (ite.hasNext())
			{
				SSpace otherSpace = (SSpace)ite.next();
				if (!ConstraintUtils.isSpaceGroup(otherSpace))
				{
					testedSpaces.add(otherSpace);
				}
			}
		}
		else
		{
			// Without a storey, candidates are all other non-group spaces whose bottom elevation
			// lies within 500 of this one's. A space at 3000 considers bottoms from 2500 to 3500,
			// inclusive.
			Model mod = aSpace.getModel();
			Enumeration enu = mod.getEntities(SSpace.class);
			double spaceElev = aSpace.bottomElevation.getDoubleValue();
			while (enu.hasMoreElements())
			{
				SSpace otherSpace = (SSpace)enu.nextElement();
				if (!otherSpace.equals(aSpace)
					&& !ConstraintUtils.isSpaceGroup(otherSpace)
					&& otherSpace.bottomElevation.getDoubleValue() >= spaceElev - 500
					&& otherSpace.bottomElevation.getDoubleValue() <= spaceElev + 500)
				{
					testedSpaces.add(otherSpace);
				}
			}
		}
		// The HashSet drops duplicates, so each connected space appears once.
		conSpaces.addAll(LayoutUtils.getReferencedComponents(aSpace, testedSpaces, 50.0));
		return (SSpace[])conSpaces.toArray(new SSpace[conSpaces.size()]);
	}

	/**
	 * @param gent graphical representation of SType
	 * @return the parent SType
	 */
	public static SType getParentType(GEntity gent)
	{
		SEntity parent = (SEntity)gent.getParent();
		return (SType)parent.type.getValue();
	}

	public static String getUndefinedType()
	{
		return UNDEFINED_STRING;
	}

	/**
	 * @param ent Entity of which type is asked. The entity must be able to have SType.
	 * @return The trimmed type code, or the undefined type string (in current locale language) if
	 *         no type code has been defined. <br>
	 * <br>
	 *         If the entity is SSpace without a type and the model has no space types at all, the
	 *         trimmed space name is returned, or the undefined type string if the name is null.
	 */
	public static String getComponentType(SEntity ent)
	{
		// Without space types in the model, the space name is used as the type.
		if (ent instanceof SSpace && ent.type.getValue() == null)
		{
			Model mod = ent.getModel();
			// The model-wide count of space types decides. If any space type exists, an untyped
			// space reports the undefined-type string instead of its name.
			if (mod.getComponentCount(SSpaceType.class, true) == 0)
			{
				String name = ((SSpace)ent).name.getStringValue();
				if (name == null)
				{
					return UNDEFINED_STRING;
				}
				// A name of only spaces returns an empty string here, not the undefined-type
				// string.
				return name.trim();
			}
		}
		if (ent.type.getValue() == null)
		{
			return UNDEFINED_STRING;
		}
		// The type code is trimmed, and blank codes count as undefined.
		String type = ((SType)ent.type.getValue()).code.getStringValue();
		if (type == null)
		{
			return UNDEFINED_STRING;
		}
		if (type.trim().equals("")) //$NON-NLS-1$
		{
			return UNDEFINED_STRING;
		}
		return type.trim();
	}

	/**
	 * @param ent Entity of which type is asked. The entity must be able to have SType.
	 * @param nullIfNoType if true, null is returned when no type is available
	 * @return The trimmed type code. If nullIfNoType is false, see {@link #getComponentType(SEntity)}.
	 */
	public static String getComponentType(SEntity ent, boolean nullIfNoType)
	{
		if (nullIfNoType)
		{
			// Without space types in the model, the space name is used as the type.
			if (ent instanceof SSpace && ent.type.getValue() == null)
			{
				Model mod = ent.getModel();
				if (mod.getComponentCount(SSpaceType.class, true) == 0)
				{
					if (((SSpace)ent).name.getStringValue() == null
						|| ((SSpace)ent).name.getStringValue().trim().equals("")) //$NON-NLS-1$
					{
						// Here a blank name gives null, unlike the one-argument overload.
						return null;
					}
					return ((SSpace)ent).name.getStringValue().trim();
				}
			}
			if (ent.type.getValue() == null)
			{
				return null;
			}
			String type = ((SType)ent.type.getValue()).code.getStringValue();
			if (type == null)
			{
				return null;
			}
			if (type.trim().equals("")) //$NON-NLS-1$
			{
				return null;
			}
			return type.trim();
		}
		else
		{
			return getComponentType(ent);
		}
	}

	public static double getComponentGlobalElevation(SProduct comp, boolean bottom)
	{
		double compValue = comp.topElevation.getDoubleValue();
		if (bottom)
		{
			compValue = comp.bottomElevation.getDoubleValue();
		}
		// Elevations are treated as storey-relative and shifted by the bottom elevation of the
		// first containing storey. Without a storey the value is returned unchanged. For example,
		// top 2800 on a storey whose bottom is at 3600 gives 6400.
		if (comp.getRelated(SContains.class, false, SBuildingStorey.class).size() > 0)
		{
			SBuildingStorey sto =
				(SBuildingStorey)comp.getRelated(SContains.class, false, SBuildingStorey.class)
					.first();
			compValue += sto.bottomElevation.getDoubleValue();
		}
		return compValue;
	}

	/**
	 * Creates the categorization cell editor. In addition to the identification types, the combobox
	 * contains the given additional values.
	 * 
	 * @param additionalValues additional values that can be added to combobox.
	 * @param rule the rule used to localize the string values.
	 * @return the cell editor
	 */
	public static DefaultCellEditor getCategorizationCellEditor(String[] additionalValues, Rule rule)
	{
		// Collect all the possible property names and well as some additional values from the rule.
		ArrayList<Object> identifications = new ArrayList<Object>();
		// additionalValues must not be null, since it is iterated directly.
		Collections.addAll(identifications, IdentificationType.getSortedValues());
		for (String value : additionalValues)
		{
			identifications.add(value);
		}

		// Sort the properties.
		Collections.sort(identifications, PROPERTY_COMPARATOR);

		// Create the combobox.
		JComboBox propertyComboBox = new JComboBox(identifications.toArray());
		// The combo box holds raw values; only their display is localized through the rule.
		propertyComboBox.setRenderer(new LocalizedStringRenderer(rule));

		return new DefaultCellEditor(propertyComboBox);
	}

	/**
	 * Renderer that localizes string values using the given rule.
	 */
	public static final class LocalizedStringRenderer
	implements ListCellRenderer, TableCellRenderer
	{
		private final DefaultTableCellRenderer tableRendererDelegate = new DefaultTableCellRenderer();
		private final DefaultListCellRenderer listRendererDelegate = new DefaultListCellRenderer();
		private final Rule rule;

		public LocalizedStringRenderer(Rule rule)
		{
			this.rule = rule;
		}

		@Override
		public Component getTableCellRendererComponent(
			JTable table,
			Object value,
			boolean isSelected,
			boolean hasFocus,
			int row,
			int column)
			{
				// Only String values are localized; anything else is shown as given.
				if (value instanceof String)
				{
					value = rule.getString((String)value);
				}
				return tableRendererDelegate.getTableCellRendererComponent(
					table,
					value,
					isSelected,
					hasFocus,
					row,
					column);
			}

		@Override
		public Component getListCellRendererComponent(
			JList list,
			Object value,
			int index,
			boolean isSelected,
			boolean cellHasFocus)
			{
				if (value instanceof String)
				{
					value = rule.getString((String)value);
				}
				return listRendererDelegate.getListCellRendererComponent(
					list,
					value,
					index,
					isSelected,
					cellHasFocus);
			}
	}

	/**
	 * @param entity the entity.
	 * @param tableParameter the table parameter.
	 * @return the categories defined by entity using tableParameter.
	 */
	public static String[] getCategories(Entity entity, TableParameter tableParameter)
	{
		return getCategories(entity, tableParameter, null);
	}

	/**
	 * @param entity the entity.
	 * @param tableParameter the table parameter.
	 * @param issueType the issue type used for "IssueType" rows, may be null.
	 * @return the categories defined by entity using tableParameter.
	 */
	public static String[] getCategories(Entity entity, TableParameter tableParameter, String issueType)
	{
		DefaultTableParameterModel tm = tableParameter.getTableModel();
		ArrayList<String> cats = new ArrayList<String>(tm.getRowCount());
		for (int row = 0; row < tm.getRowCount(); row++)
		{
			// Only column 0 is read.
			Object value = tm.getValueAt(row, 0);
			if (value instanceof IdentificationType)
			{
				IdentificationType id = (IdentificationType)value;
				String string = id.getStringValue(entity);
				// Identification values that are null or empty add no category.
				if (string != null && string.length() > 0)
				{
					cats.add(string);
				}
			}
			else if (value instanceof String)
			{
				// A String cell other than "IssueType", or "IssueType" with no issue type given,
				// yields the entity's localized class name instead.
				if (((String)value).compareTo("IssueType") == 0 && issueType != null) //$NON-NLS-1$
				{
					cats.add(issueType);
				}
				else
				{
					cats.add(SEntity.getLocalizedClassName(entity.getClass()));
				}
			}
		}
		// Falls back to the class name, so the result always holds at least one category.
		if (cats.isEmpty())
		{
			cats.add(SEntity.getLocalizedClassName(entity.getClass()));
		}

		return cats.toArray(new String[cats.size()]);
	}

	public static String getCommonIrrelevantComment(BuildingIndustryDomains[] domains)
	{
		// domains must hold at least one element. One domain gives just its name. Two give A,
		// andString, B. Three give A, multipleAndString, B, andString, C.
		String arg = domains[0].toString();
		if (domains.length > 1 && domains.length > 1)
		{
			for (int i = 1; i < domains.length - 1; i++)
			{
				arg += getString("multipleAndString") + domains[i].toString(); //$NON-NLS-1$
			}
			arg +=
				getString("andString") + domains[domains.length - 1].toString(); //$NON-NLS-1$
		}
		return MessageFormat.format(getString("irrelevantNoDomain"), arg); //$NON-NLS-1$
	}

	/**
	 * @param classes comma separated list will be added to comment.
	 * @return the comment
	 */
	public static String getCommonIrrelevantComment(Class<?>[] classes)
	{
		String result;
		if (classes.length == 0)
		{
			result = getString("irrelevantNoComponents2"); //$NON-NLS-1$
		}
		else
		{
			// Same joining as for domains: "A" alone; "A" andString "B"; or "A" multipleAndString
			// "B" andString "C".
			StringBuilder comps = new StringBuilder(SEntity.getLocalizedClassName(classes[0]));
			if (classes.length > 1)
			{
				for (int i = 1; i < classes.length - 1; i++)
				{
					comps.append(getString("multipleAndString")).append(SEntity.getLocalizedClassName(classes[i])); //$NON-NLS-1$
				}
				comps.append(getString("andString")).append(SEntity.getLocalizedClassName(classes[classes.length - 1])); //$NON-NLS-1$
			}
			Object[] args = {
				comps.toString()
			};
			result = MessageFormat.format(getString("irrelevantNoComponents1"), args); //$NON-NLS-1$
		}
		return result;
	}

	/**
	 * @param filterParameter the filter parameter.
	 * @return a comment if the filter has no rows or filters out all entities, otherwise an empty
	 *         string.
	 */
	public static String getCommonIrrelevantComment(FilterParameter filterParameter)
	{
		ArrayList<ClassAndPropertyFilter> filters = new ArrayList<ClassAndPropertyFilter>();
		filterParameter.getFilters(filters);
		String name = filterParameter.getName();
		// Only whether the name is a single word matters here. It picks the singular or plural
		// message, which is the same choice getNoRowsComment makes with contains(" ").
		int nameLength = name.split(" ").length; //$NON-NLS-1$
		if (filters.isEmpty())
		{
			return getNoRowsComment(name);
		}
		else if (((SModel)ProductModelHandlingPlugin.getInstance().getCurrentModel()).find(Entity.class, filterParameter.getFilter()) == null)
		{
			// Reached when no entity of the current model passes the filter.
			if (nameLength == 1)
			{
				return MessageFormat.format(getString("irrelevantAllEntitiesFilteredOutOne"), name); //$NON-NLS-1$
			}
			else
			{
				return MessageFormat.format(getString("irrelevantAllEntitiesFilteredOutMultiple"), name); //$NON-NLS-1$
			}
		}
		else
		{
			return ""; //$NON-NLS-1$
		}
	}

	public static String getCommonIrrelevantComment(TableParameter tableParameter)
	{
		if (ConstraintUtils.isEmpty(tableParameter))
		{
			return getNoRowsComment(tableParameter.getName());
		}
		return ""; //$NON-NLS-1$
	}

	private static String getNoRowsComment(String name)
	{
		if (!name.contains(" ")) //$NON-NLS-1$
		{
			return MessageFormat.format(getString("irrelevantCommentNoRowsOne"), name); //$NON-NLS-1$
		}
		else
		{
			return MessageFormat.format(getString("irrelevantCommentNoRowsMultiple"), name); //$NON-NLS-1$
		}
	}

	public static String getCommonIrrelevantNoParametersComment()
	{
		return getString("irrelevantTurnedOff"); //$NON-NLS-1$
	}

	/**
	 * @return the default font for Parameter inputs. All the constraints must use this same font.
	 */
	public static Font getDefaultParameterUIFont()
	{
		// A new Font is built on each call.
		return new Font("Dialog", Font.PLAIN, 12); //$NON-NLS-1$
	}

	/**
	 * @param space space to have info about doors
	 * @return all doors connected to given space
	 */
	public static SDoor[] getConnectedDoors(SSpace space)
	{
		HashSet openings = new HashSet();
		ConstructionUtils.getSpaceOpenings(space, openings);
		HashSet doors = new HashSet();
		ConstructionUtils.getFillsFromOpenings(openings, SDoor.class, doors);
		return (SDoor[])doors.toArray(new SDoor[doors.size()]);
	}

	/**
	 * @param space space to have info about windows
	 * @return all windows connected to given space
	 */
	public static SWindow[] getConnectedWindows(SSpace space)
	{
		HashSet openings = new HashSet();
		ConstructionUtils.getSpaceOpenings(space, openings);
		HashSet windows = new HashSet();
		ConstructionUtils.getFillsFromOpenings(openings, SWindow.class, windows);
		return (SWindow[])windows.toArray(new SWindow[windows.size()]);
	}

	private static HashSet getSpacesViaSpaceBoundaries(SEntity ent)
	{
		// Follows the boundaries the entity provides, then the spaces bounded by each of them.
		Iterator ite = ent.getRelated(SProvides.class, true, SSpaceBoundary.class).iterator();
		HashSet set = new HashSet();
		while (ite.hasNext())
		{
			SSpaceBoundary bound = (SSpaceBoundary)ite.next();
			set.addAll(bound.getRelated(SBoundedBy.class, false, SSpace.class));
		}
		return set;
	}

	public static SSpace[] getConnectedSpaces(
		SEntity ent,
		boolean useGeometry,
		boolean includeSpaceGroups)
	{
		Collection set = new HashSet();
		// Spaces linked by reference or through space boundaries are always included, whatever
		// useGeometry says.
		set.addAll(ent.getRelated(SContainsReferenced.class, false, SSpace.class));
		set.addAll(getSpacesViaSpaceBoundaries(ent));
		// On this path the entity itself is not removed from the result.
		if (!useGeometry)
		{
			if (!includeSpaceGroups)
			{
				Iterator ite = set.iterator();
				HashSet spaceGroups = new HashSet();
				while (ite.hasNext())
				{
					SSpace aSpace = (SSpace)ite.next();
					if (aSpace.isSpaceGroup())
					{
						spaceGroups.add(aSpace);
					}
				}
				set.removeAll(spaceGroups);
			}
			return (SSpace[])set.toArray(new SSpace[set.size()]);
		}
		// When the entity sits in a storey, the geometric search is left to LayoutUtils. Otherwise
		// the candidates are all spaces whose bottom elevation lies within 2000 of the entity's,
		// e.g. 1000 to 5000 for an entity at 3000. Space groups are kept here and filtered
		// afterwards.
		if (ent.getRelated(SContains.class, false, SBuildingStorey.class).size() > 0)
		{
			set.addAll(
				LayoutUtils.getReferencedComponents(
					ent,
					SSpace.class,
					50));
		}
		else
		{
			Model mod = ent.getModel();
			Enumeration enu = mod.getEntities(SSpace.class);
			Vector testedSpaces = new Vector();
			double entElev = getEntityElevation(ent);
			while (enu.hasMoreElements())
			{
				SSpace aSpace = (SSpace)enu.nextElement();
				if (aSpace.bottomElevation.getDoubleValue() >= entElev - 2000
					&& aSpace.bottomElevation.getDoubleValue() <= entElev + 2000)
				{
					testedSpaces.add(aSpace);
				}
			}
			set.addAll(LayoutUtils.getReferencedComponents(
				ent,
				testedSpaces,
				50));
		}
		if (!includeSpaceGroups)
		{
			Iterator ite = set.iterator();
			HashSet spaceGroups = new HashSet();
			while (ite.hasNext())
			{
				SSpace aSpace = (SSpace)ite.next();
				if (aSpace.isSpaceGroup())
				{
					spaceGroups.add(aSpace);
				}
			}
			set.removeAll(spaceGroups);
		}
		// Removes the entity itself when it is a space, so on this path a space is never reported
		// as connected to itself.
		set.remove(ent);
		return (SSpace[])set.toArray(new SSpace[set.size()]);
	}

	/**
	 * @return The default cell editor for length and type measurements to be used at parameter
	 *         tables.
	 */
	public static TableCellEditor getLengthCellEditor()
	{
		return getFormattedCellEditor((UnitFormat)UnitSettingPlugin.getInstance().getLengthFormat());
	}

	/**
	 * @param format the unit format to use
	 * @return the cell editor
	 */
	public static TableCellEditor getFormattedCellEditor(UnitFormat format)
	{
		return new DefaultCellEditor(
			new JFormattedTextField(format));
	}

	/**
	 * @return the renderer for space grouping constraint
	 */
	public static SpaceGroupCheckComboBoxRenderer getSpaceGroupCheckRenderer()
	{
		return new SpaceGroupCheckComboBoxRenderer();
	}

	/**
	 * @return The default cell renderer for length measurements to be used at parameter
	 *         tables.
	 */
	public static TableCellRenderer getLengthCellRenderer()
	{
		return getFormattedCellRenderer((UnitFormat)UnitSettingPlugin.getInstance().getLengthFormat());
	}

	/**
	 * @param format the unit format to use
	 * @return the cell renderer
	 */
	public static TableCellRenderer getFormattedCellRenderer(final UnitFormat format)
	{
		DefaultTableCellRenderer rend = new DefaultTableCellRenderer()
		{
			private static final long serialVersionUID = 1L;

			@Override
			public Component getTableCellRendererComponent(
				JTable table,
				Object value,
				boolean isSelected,
				boolean hasFocus,
				int row,
				int column)
				{
					// Only Double values are formatted; other numbers are shown with their own
					// toString.
					if (value instanceof Double)
					{
						value = format.format(value);
					}
					return super.getTableCellRendererComponent(
						table,
						value,
						isSelected,
						hasFocus,
						row,
						column);
				}
		};
		return rend;
	}

	private static double getEntityElevation(SEntity ent)
	{
		// Products use their bottom elevation directly; other entities are measured through
		// QtoUtils.
		if (ent instanceof SProduct)
		{
			return ((SProduct)ent).bottomElevation.getDoubleValue();
		}
		else
		{
			return QtoUtils.getBottomElevation(
				ent,
				true);
		}
	}

	/**
	 * One by one, gets each component from list of objects and sets if they are enabled or not
	 * 
	 * @param container the root container
	 * @param enabled enable or disable components
	 */
	public static void setEnabledAll(Container container, boolean enabled)
	{
		// Recurses so every descendant, not only direct children, is switched. The container
		// itself is left unchanged.
		for (int i = 0; i < container.getComponentCount(); i++)
		{
			Component component = container.getComponent(i);
			component.setEnabled(enabled);
			if (component instanceof Container)
			{
				setEnabledAll((Container)component, enabled);
			}
		}
	}

	public static boolean isWallInExternalWallEnclosure(SWall wall)
	{
		return !wall.getRelated(SBoundedBy.class, false, SGrossAreaCompartment.class).isEmpty();
	}

	public static boolean wallIsCurved(SWall aWall)
	{
		Extrusion ext = (Extrusion)aWall.getGeometry(Extrusion.class);
		// A route of more than two points, a profile outline of more than five points, a null
		// baseline, or a baseline of more than two points all count as curved. Only a two-point
		// baseline reports false.
		if (ext != null && (ext.route.getOuterCurve().length > 2 || ext.profile.getOuterCurve().length > 5))
		{
			return true;
		}
		Point3d[] wallBaseLine = aWall.baseline.getOuterCurve();
		if (wallBaseLine == null)
		{
			return true;
		}
		else if (wallBaseLine.length > 2)
		{
			return true;
		}
		return false;
	}

	/**
	 * @param transparent true if the colours should be partly transparent
	 * @return 50 colours in a nice default palette.
	 */
	public static Color[] getColorPalette(boolean transparent)
	{
		// Alpha 153 out of 255 is 60% opacity; 255 is fully opaque.
		int t = transparent ? 153 : 255;
		Color[] colors = new Color[50];
		String[] cols =
		{
			"FFFF00", "00FFFF", "FF00FF", "0000FF", "FF9900", "FF0066", "0099FF", "99FF00", "FF6600", "9900FF", //$NON-NLS-1$ //$NON-NLS-2$
			"990000", "999900", "009900", "009999", "000099", "990099", "FF9977", "FFFF66", "66FF66", "66FFFF", //$NON-NLS-1$ //$NON-NLS-2$
			"6666FF", "FF66FF", "CCCC33", "33CC33", "33CCCC", "3333CC", "CC33CC", "CC3333", "999966", "336600", //$NON-NLS-1$ //$NON-NLS-2$
			"669999", "330066", "996699", "CCFF99", "666666", "999999", "669966", "003333", "666699", "330000", //$NON-NLS-1$ //$NON-NLS-2$
			"996666", "CCFFFF", "CC99FF", "FFBBBB", "333333", "CCCCCC", "CC9933", "CC3399", "3366CC", "33CC99" //$NON-NLS-1$ //$NON-NLS-2$ 
		};

		// cols must hold exactly 50 six-digit hex entries. Each is split into two-digit red, green
		// and blue parts; for example, "1A2B3C" would give 26, 43 and 60. Each call builds a new
		// array.
		for (int i = 0; i < 50; i++)
		{
			int red = Integer.decode("#" + cols[i].substring(0, 2)).intValue(); //$NON-NLS-1$
			int green = Integer.decode("#" + cols[i].substring(2, 4)).intValue(); //$NON-NLS-1$
			int blue = Integer.decode("#" + cols[i].substring(4, 6)).intValue(); //$NON-NLS-1$
			colors[i] = new Color(red, green, blue, t);
		}

		return colors;
	}

	/**
	 * @param className the name of the class
	 * @return the class with the given name
	 */
	public static Class getClassFromString(String className)
	{
		return BuildingIndustryDomains.getClass(className);
	}

	/**
	 * @return the any-domain, if requested, followed by all domains.
	 */
	public static Object[] getDomains(boolean includeAnyDomain)
	{
		Vector result = new Vector();
		if (includeAnyDomain)
		{
			result.add(GenericBuildingIndustryDomains.ANY_DOMAIN);
		}
		BuildingIndustryDomains[] doms = BuildingIndustryDomains.getAllDomains();
		for (int i = 0; i < doms.length; i++)
		{
			result.add(doms[i]);
		}
		return result.toArray();
	}
	
	/**
	 * @return list of all disciplines.
	 */
	public static BuildingIndustryDomains[] getDisciplines(boolean includeAny)
	{		
		// Offset for the copy. With five domains and includeAny, the result has six entries with
		// ANY at index 0.
		int i = includeAny ? 1 : 0;
		BuildingIndustryDomains[] all = BuildingIndustryDomains.getAllDomains(false);
		BuildingIndustryDomains[] result = new BuildingIndustryDomains[all.length + i];
		
		if (includeAny)
		{
			result[0] = BuildingIndustryDomains.ANY;
		}
		System.arraycopy(all, 0, result, i, all.length);
		
		return result;
	}

	/**
	 * Updates property names got from rule parameters so that if the field names have changed old file
	 * can still be properly updated.
	 * 
	 * @param tableModel the custom parameter table model to check.
	 * @param classColumn indicates the column of table with class names. Remember to call this for
	 *        every parameter that has had name changes.
	 * @param propertycolumn the column number of property name.
	 */
	public static void fixOldFieldNames(
		DefaultTableParameterModel tableModel,
		int classColumn,
		int propertycolumn)
	{
		int nrRows = tableModel.getRowCount();
		for (int i = 0; i < nrRows; i++)
		{
			// Every row must hold a non-null Class in classColumn.
			Class clazz = (Class)tableModel.getValueAt(i, classColumn);
			Object property = tableModel.getValueAt(i, propertycolumn);
			Object newProperty = null;
			// The beam renames apply only to SBeam rows; the two renames below apply to any class.
			// No new name is also an old name, so running this again changes nothing.
			if (clazz.equals(SBeam.class))
			{
				if ("height".equals(property)) //$NON-NLS-1$
				{
					newProperty = "profHeight"; //$NON-NLS-1$
				}
				else if ("width".equals(property)) //$NON-NLS-1$
				{
					newProperty = "profWidth"; //$NON-NLS-1$
				}
			}
			if (property instanceof String)
			{
				if (property.equals("comparativeElevation")) //$NON-NLS-1$
				{
					newProperty = "bottomElevation"; //$NON-NLS-1$
				}
				else if (property.equals("areaOfEmptyHoles")) //$NON-NLS-1$
				{
					newProperty = "areaOfOpenings"; //$NON-NLS-1$
				}
			}
			if (newProperty != null)
			{
				tableModel.setValueAt(newProperty, i, propertycolumn);
			}
		}
	}

	/**
	 * @param classes which classes are allowed
	 * @return filter accepting instances of the given classes, except space groups
	 */
	public static EntityFilterInterface getClassFilter(final Class[] classes)
	{
		return new EntityFilterInterface()
		{
			private static final long serialVersionUID = 1L;

			@Override
			public boolean accept(Entity entity)
			{
				boolean result = false;
				for (int i = 0; i < classes.length; i++)
				{
					// The first matching class decides. A space group is rejected even if a later
					// class in the array would also match.
					if (classes[i].isInstance(entity))
					{
						if (entity instanceof SSpace)
						{
							result = !((SSpace)entity).isSpaceGroup();
						}
						else
						{
							result = true;
						}
						break;
					}
				}
				return result;
			}
		};
	}

	/**
	 * Check if there is even one component that matches the input.
	 * 
	 * @param component the component the result is checked for
	 * @param parameter the table parameter
	 * @param componentColumn column id
	 * @param typeColumn column id
	 * @return true if component is included at given parameters
	 */
	public static boolean isComponentIncluded(
		SEntity component,
		TableParameter parameter,
		int componentColumn,
		int typeColumn)
	{
		boolean result = false;
		if (component != null)
		{
			DefaultTableParameterModel tm = parameter.getTableModel();
			int rowCount = tm.getRowCount();
			// Stops at the first row whose class matches and whose type pattern passes.
			for (int i = 0; i < rowCount && !result; i++)
			{
				Object value = tm.getValueAt(i, componentColumn);
				if (value instanceof Class)
				{
					Class clazz = (Class)value;
					if (clazz.isInstance(component))
					{
						// A negative typeColumn means only the class is tested.
						if (typeColumn >= 0 && tm.getColumnCount() >= typeColumn)
						{
							String pattern = (String)tm.getValueAt(i, typeColumn);
							// A null type cell passes. Otherwise the pattern is compared
							// case-insensitively against getType(false), and a component without a
							// type matches only "*".
							result = isValueIncluded(pattern, component.getType(false), false);
						}
						else
						{
							result = true;
						}
					}
				}
			}
		}
		return result;
	}

	/**
	 * @param isAnyEnabled Should "any class" be selectable
	 * @return The default cell editor using ComboBoxClassDialogPanel
	 */
	public static TableCellEditor getDefaultClassTableCellEditor(boolean isAnyEnabled)
	{
		return getDefaultClassTableCellEditor(isAnyEnabled, ClassSelectionDialog.ContainerOption.None);
	}

	/**
	 * @param isAnyEnabled Should "any class" be selectable
	 * @return The default cell editor using ComboBoxClassDialogPanel
	 */
	public static TableCellEditor getDefaultClassTableCellEditor(boolean isAnyEnabled, ClassSelectionDialog.ContainerOption option)
	{
		return new ComboBoxPanelCellEditor(new ComboBoxClassDialogPanel(BuildingIndustryDomains.getAllDomains(), isAnyEnabled, option));
	}

	public static TableCellEditor getDefaultClassTableCellEditor(BuildingIndustryDomains[] domains)
	{
		return new ComboBoxPanelCellEditor(new ComboBoxClassDialogPanel(domains, false, ClassSelectionDialog.ContainerOption.None));
	}

	/**
	 * @param classes The classes to be showed in combo box.
	 * @return the cell editor
	 */
	public static TableCellEditor getDefaultClassTableCellEditor(Class[] classes)
	{
		return new ClassCellEditor(new JComboBox<Class>(classes));
	}

	public static TableCellRenderer getDefaultClassTableCellRenderer()
	{
		return Ui.getClassTableCellRenderer();
	}

	public static ListCellRenderer getDefaultClassListCellRenderer()
	{
		return Ui.getClassListCellRenderer();
	}

	/**
	 * Simple class selection cell editor.
	 */
	private static class ClassCellEditor extends DefaultCellEditor
	{
		private static final long serialVersionUID = 1L;
		private final JComboBox comboBox;

		ClassCellEditor(JComboBox comboBox)
		{
			super(comboBox);
			this.comboBox = comboBox;
			this.comboBox.setRenderer(new ClassComboRenderer());
		}

		@Override
		public Component getTableCellEditorComponent(
			JTable table,
			Object value,
			boolean isSelected,
			int row,
			int column)
			{
				return super.getTableCellEditorComponent(table, value, isSelected, row, column);
			}
	}

	private static class ClassComboRenderer extends DefaultListCellRenderer
	{
		private static final long serialVersionUID = 1L;
		private ItemTreeCellRenderer itemTreeCellRenderer = new ItemTreeCellRenderer();

		@Override
		public Component getListCellRendererComponent(
			JList list,
			Object value,
			int index,
			boolean isSelected,
			boolean cellHasFocus)
			{
				if (value instanceof Class)
				{
					setIcon(itemTreeCellRenderer.getLeafIcon((Class)value));
					value = SEntity.getLocalizedClassName((Class)value);
				}
				else
				{
					// The renderer component is reused across cells, so a stale icon must be
					// cleared.
					setIcon(null);
				}

				return super.getListCellRendererComponent(list, value, index, isSelected, cellHasFocus);
			}
	}

	/**
	 * Domain renderer.
	 */
	static class DomainTableCellRenderer extends DefaultTableCellRenderer
	{
		private static final long serialVersionUID = 1L;

		@Override
		public Component getTableCellRendererComponent(
			JTable table,
			Object value,
			boolean isSelected,
			boolean hasFocus,
			int row,
			int column)
			{
				if (value instanceof BuildingIndustryDomains)
				{
					setIcon(((BuildingIndustryDomains)value).getIcon());
				}
				else
				{
					// Cleared for the same reason: the component is reused for every cell.
					setIcon(null);
				}
				return super.getTableCellRendererComponent(
					table,
					value,
					isSelected,
					hasFocus,
					row,
					column);
			}
	}

	/**
	 * @return cell editor that shows space names as alternatives
	 */
	public static ComboBoxPanelCellEditor getSpaceNameCellEditor()
	{
		SpaceNameListModel listModel = new SpaceNameListModel();
		return new ComboBoxPanelCellEditor(listModel, listModel, true);
	}

	/**
	 * @return cell editor that shows space type as alternatives
	 */
	public static ComboBoxPanelCellEditor getSpaceTypeCellEditor()
	{
		SpaceTypeListModel listModel = new SpaceTypeListModel();
		return new ComboBoxPanelCellEditor(listModel, listModel, true);
	}

	/**
	 * @return cell editor that shows space number as alternatives
	 */
	public static ComboBoxPanelCellEditor getSpaceNumberCellEditor()
	{
		SpaceNumberListModel listModel = new SpaceNumberListModel();
		return new ComboBoxPanelCellEditor(listModel, listModel, true);
	}

	/**
	 * @param tableModel
	 * @param classColumn
	 * @return combo box editor that can be used to show the possible construction types for any
	 *         component class.
	 */
	public static ComboBoxPanelCellEditor getConstructionTypeCellEditor(
		TableModel tableModel,
		int classColumn)
	{
		return new ConstructionTypeEditor(tableModel, classColumn);
	}

	/**
	 * @param tableModel
	 * @param clazz
	 * @return combo box editor that can be used to show the possible construction types for the
	 *         given component class.
	 */
	public static ComboBoxPanelCellEditor getConstructionTypeCellEditor(
		TableModel tableModel,
		Class clazz)
	{
		return new ConstructionTypeEditor(tableModel, clazz);
	}

	/**
	 * Generates simple one line string from given collection of objects   
	 * 
	 * @param collection
	 * @param concatenateDuplicates if true, duplicates are shown once with their count
	 * @return the string containing comma separated list of the objects
	 */
	public static String collectionToString(
		Collection collection,
		boolean concatenateDuplicates)
	{
		String[] strings = new String[collection.size()];
		int i = 0;
		Iterator iter = collection.iterator();
		String addString;
		while (iter.hasNext())
		{
			Object element = iter.next();
			if (element instanceof IComponent)
			{
				addString = ((IComponent)element).getDisplayName();
			}
			else if (element instanceof Class)
			{
				addString = SEntity.getLocalizedClassName((Class)element);
			}
			else
			{
				// Null elements become the undefined-type string, so the sort below never meets a
				// null.
				addString = element != null ? element.toString() : UNDEFINED_STRING;
			}
			strings[i++] = addString;
		}

		Arrays.sort(strings);
		StringBuilder buffer = new StringBuilder();
		for (int j = 0; j < strings.length; j++)
		{
			buffer.append(strings[j]);
			if (concatenateDuplicates)
			{
				int typeCount = 1;
				// The inner loop advances j together with k. After it ends, j points at the last
				// copy of the current string, so the outer loop resumes at the next distinct
				// value. Sorting first is what makes equal strings adjacent. For "a", "b", "b",
				// "c" with concatenation on, the result is "a, b (2)" followed by the LIST_AND
				// text and "c".
				for (int k = j + 1; k < strings.length && strings[k].equals(strings[j]); j++, k++)
				{
					typeCount++;
				}
				if (typeCount > 1)
				{
					buffer.append(" (").append(typeCount).append(")"); //$NON-NLS-1$   //$NON-NLS-2$
				}
			}
			// The separator is chosen by comparing j with the full array length, and "AND" or
			// "LIST_AND" is chosen by the original collection size. So with concatenation on, "a",
			// "a", "b" gives "a (2)" followed by LIST_AND and "b", because the collection size is
			// three.
			if (j < strings.length - 1)
			{
				String and = (collection.size() == 2) ? ConstraintUtils.getString("AND") : ConstraintUtils.getString("LIST_AND"); //$NON-NLS-1$ //$NON-NLS-2$
				buffer.append((j < strings.length - 2) ? ", " : and); //$NON-NLS-1$
			}
		}
		return buffer.toString();
	}

	public static TableCellEditor getDefaultDomainCellEditor(Vector domains)
	{
		JComboBox comboBox = new JComboBox(domains);
		comboBox.setRenderer(Ui.getDomainListCellRenderer());
		return new DefaultCellEditor(comboBox);
	}
	
	/**
	 * Creates cell editor for selecting a domain.
	 */
	public static TableCellEditor getDefaultDomainCellEditor()
	{
		JComboBox comboBox = new JComboBox(BuildingIndustryDomains.getAllDomains());
		comboBox.setRenderer(Ui.getDomainListCellRenderer());
		return new DefaultCellEditor(comboBox);
	}

	/**
	 * Returns all the construction types of the given class as a combo list for a table cell
	 * editor. Only can used with dynamic cell editors.
	 * 
	 * @see ComboBoxPanelCellEditor
	 */
	private static class ConstructionTypeEditor extends ComboBoxPanelCellEditor
	{
		private final static long serialVersionUID = 1L;
		private final ConstructionTypeListModel typeListModel;
		private final TableModel tableModel;
		private final int typeColumn;
		private final Class clazz;

		public ConstructionTypeEditor(TableModel tableModel, int typeColumn)
		{
			this(new ConstructionTypeListModel(), tableModel, typeColumn, null);
		}

		private ConstructionTypeEditor(
			ConstructionTypeListModel listModel,
			TableModel tableModel,
			int classColumn,
			Class clazz)
		{
			super(listModel, listModel, true);
			this.typeListModel = listModel;
			this.tableModel = tableModel;
			this.typeColumn = classColumn;
			this.clazz = clazz;
		}

		public ConstructionTypeEditor(TableModel tableModel, Class clazz)
		{
			this(new ConstructionTypeListModel(), tableModel, -1, clazz);
		}

		@Override
		public Component getTableCellEditorComponent(
			JTable table,
			Object value,
			boolean isSelected,
			int row,
			int column)
			{
				// The class is resolved at every edit: the fixed class if one was given, otherwise
				// the value in this row's class column (held in typeColumn). It must be set on the
				// list model before the superclass builds the editor, so the list offers types of
				// that class.
				Class c = clazz != null ? clazz : (Class)tableModel.getValueAt(row, typeColumn);
				typeListModel.clazz = c;
				return super.getTableCellEditorComponent(table, value, isSelected, row, column);
			}
	}

	/**
	 * List model to show all the construction types for any component class.
	 */
	private static class ConstructionTypeListModel extends AbstractComboBoxPanelModel
	{
		private final static long serialVersionUID = 1L;
		private Class clazz = null;

		/**
		 * Class must be set before reading the list.
		 */
		protected ConstructionTypeListModel()
		{
		}

		@Override
		protected Class getInfoClass()
		{
			return this.clazz;
		}

		@Override
		protected Object getInfoValue(Object object)
		{
			// Without a class, every object reports a null type.
			String type = null;
			if (this.clazz != null && object instanceof SEntity)
			{
				type = ((SEntity)object).getType(true);
			}
			return type;
		}
	}

	public static AbstractComboBoxPanelModel getTypeListModel(Class clazz)
	{
		return new TypeListModel(clazz);
	}

	private static class TypeListModel extends AbstractComboBoxPanelModel
	{
		private final static long serialVersionUID = 1L;
		private final Class typeClass;

		TypeListModel(Class typeClass)
		{
			this.typeClass = typeClass;
		}

		@Override
		protected Class getInfoClass()
		{
			return this.typeClass;
		}

		@Override
		protected Object getInfoValue(Object object)
		{
			// Every object passed in must be an SType.
			return ((SType)object).code.getStringValue();
		}

	}

	/**
	 * Sets a component table settings panel to the parameter.
	 */
	public static ComponentTableParameterSettingsPanel setComponentTableParameterSettingsPanel(
		TableParameter parameter,
		int componentIndex,
		Object[] defaultValues,
		boolean noDuplicates,
		boolean includeAnyClass)
	{
		ComponentTableParameterSettingsPanel pan =
			new ComponentTableParameterSettingsPanel(
				parameter,
				componentIndex,
				defaultValues,
				noDuplicates,
				BuildingIndustryDomains.getAllDomains(),
				includeAnyClass,
				ClassSelectionDialog.ContainerOption.None);
		parameter.setSettingParameterPanel(pan);
		return pan;
	}

	/**
	 * Sets a component table settings panel to the parameter.
	 */
	public static ComponentTableParameterSettingsPanel setComponentTableParameterSettingsPanel(
		TableParameter parameter,
		int componentIndex,
		Object[] defaultValues,
		boolean noDuplicates)
	{
		ComponentTableParameterSettingsPanel pan =
			new ComponentTableParameterSettingsPanel(
				parameter,
				componentIndex,
				defaultValues,
				noDuplicates,
				BuildingIndustryDomains.getAllDomains(),
				false,
				ClassSelectionDialog.ContainerOption.None);
		parameter.setSettingParameterPanel(pan);
		return pan;
	}

	/**
	 * Sets a component table settings panel to the parameter.
	 */
	public static ComponentTableParameterSettingsPanel setComponentTableParameterSettingsPanel(
		TableParameter parameter,
		int componentIndex,
		Object[] defaultValues,
		boolean noDuplicates,
		BuildingIndustryDomains[] domains)
	{
		ComponentTableParameterSettingsPanel pan =
			new ComponentTableParameterSettingsPanel(
				parameter,
				componentIndex,
				defaultValues,
				noDuplicates,
				domains,
				false,
				ClassSelectionDialog.ContainerOption.None);
		parameter.setSettingParameterPanel(pan);
		return pan;
	}

	/**
	 * Sets a component table settings panel to the parameter.
	 */
	public static ComponentTableParameterSettingsPanel setComponentTableParameterSettingsPanel(
		TableParameter parameter,
		int componentIndex,
		Object[] defaultValues,
		boolean noDuplicates,
		boolean includeAnyClass,
		ClassSelectionDialog.ContainerOption option)
	{
		ComponentTableParameterSettingsPanel pan =
			new ComponentTableParameterSettingsPanel(
				parameter,
				componentIndex,
				defaultValues,
				noDuplicates,
				BuildingIndustryDomains.getAllDomains(),
				includeAnyClass,
				option);
		parameter.setSettingParameterPanel(pan);
		return pan;
	}

	/**
	 * Panel for adding new rows to component parameter. Remember that if set for rule, this panel
	 * uses component descriptions in current application locale language, so difference can been
	 * found even if same component is used in multiple languages in table parameter model if new row
	 * is added using this panel.
	 */
	private static class ComponentTableParameterSettingsPanel
	extends
	TableParameterSettingPanel
	{
		private static ClassSelectionDialog defaultClassSelectionDialogWithAnyClass = null;
		private static ClassSelectionDialog defaultClassSelectionDialogWithoutAnyClass = null;
		private ClassSelectionDialog dialog = null;
		private final Object[] defaultValues;
		private final int componentIndex;
		private final boolean noDuplicates;
		private final BuildingIndustryDomains[] domains;
		private final boolean includeAnyClass;
		private final ClassSelectionDialog.ContainerOption containerOption;

		/**
		 * Panel for adding new rows to component parameter. Remember that if set for rule, this
		 * panel uses component descriptions in current application locale language, so difference
		 * can been found even if same component is used in multiple languages in table parameter
		 * model if new row is added using this panel.
		 */
		public ComponentTableParameterSettingsPanel(
			TableParameter parameter,
			int componentIndex,
			Object[] defaultValues,
			boolean noDuplicates,
			BuildingIndustryDomains[] domains,
			boolean includeAnyClass,
			ClassSelectionDialog.ContainerOption option)
		{
			super(parameter);
			this.defaultValues = defaultValues;
			this.componentIndex = componentIndex;
			this.noDuplicates = noDuplicates;
			this.domains = domains;
			this.includeAnyClass = includeAnyClass;
			this.containerOption = option;
		}

		@Override
		public void addRow()
		{
			// When the table is not on screen, no dialog is shown. One row of default values is
			// added, with null wherever defaultValues has no entry, and no change is notified.
			if (this.getTable().isShowing())
			{
				// The dialog is created once per panel and then reused. The two shared static
				// dialogs are used only when no domains were given.
				if (this.dialog == null)
				{
					if (this.domains == null)
					{
						initDefaultDialogs();
						if (this.includeAnyClass)
						{
							this.dialog = defaultClassSelectionDialogWithAnyClass;
						}
						else
						{
							this.dialog = defaultClassSelectionDialogWithoutAnyClass;
						}
					}
					else
					{
						this.dialog =
							new ClassSelectionDialog(this.domains, true, this.includeAnyClass, this.containerOption);
					}
				}
				Container parent = this.getTable().getParent();
				if (parent != null)
				{
					Ui.centerInContainer(this.dialog, this.getTable().getParent());
				}
				this.dialog.setVisible(true);
				// Rows are added only when the dialog reports button 1 and at least one class was
				// chosen.
				if (this.dialog.getButton() == 1)
				{
					Class<? extends Entity>[] selectedClasses = this.dialog.getSelectedClasses();
					if (selectedClasses.length > 0)
					{
						// add row if it doesn't exist in the model
						DefaultTableModel tm = (DefaultTableModel)this.getTable().getModel();
						// Classes already in the component column are dropped. The remainder is
						// re-sorted by class name only when something was dropped; otherwise the
						// dialog's order is kept.
						if (this.noDuplicates)
						{
							HashSet classSet = new HashSet();
							for (int i = 0; i < selectedClasses.length; i++)
							{
								classSet.add(selectedClasses[i]);
							}
							boolean removed = false;
							for (int i = 0; i < tm.getRowCount(); i++)
							{
								removed |= classSet.remove(tm.getValueAt(i, this.componentIndex));
							}
							if (removed)
							{
								selectedClasses = (Class[])classSet.toArray(new Class[classSet.size()]);
								// Sort set items
								Arrays.sort(selectedClasses, SEntity.getClassNameComparor());
							}
						}
						int columnCount = tm.getColumnCount();
						for (int i = 0; i < selectedClasses.length; i++)
						{
							Vector row = new Vector(columnCount);
							for (int j = 0; j < columnCount; j++)
							{
								// Each new row carries the class at componentIndex and
								// defaultValues elsewhere, with null past the end of that array.
								if (j == this.componentIndex)
								{
									row.add(selectedClasses[i]);
								}
								else if (this.defaultValues != null && j < this.defaultValues.length)
								{
									row.add(this.defaultValues[j]);
								}
								else
								{
									row.add(null);
								}
							}
							tm.addRow(row);
						}
					}
				}
				// Notified whether or not any row was added.
				this.notifyParameterChange();
			}
			else
			{
				DefaultTableModel tm = (DefaultTableModel)this.getTable().getModel();
				int columnCount = tm.getColumnCount();
				Vector row = new Vector(columnCount);
				for (int i = 0; i < columnCount; i++)
				{
					if (this.defaultValues != null && i < this.defaultValues.length)
					{
						row.add(this.defaultValues[i]);
					}
					else
					{
						row.add(null);
					}
				}
				tm.addRow(row);
			}
		}

		/**
		 * The shared dialogs are built lazily, once, and reused by every panel.
		 */
		private static void initDefaultDialogs()
		{
			if (defaultClassSelectionDialogWithAnyClass == null)
			{
				defaultClassSelectionDialogWithAnyClass =
					new ClassSelectionDialog(BuildingIndustryDomains.getAllDomains(), true);
			}
			if (defaultClassSelectionDialogWithoutAnyClass == null)
			{
				defaultClassSelectionDialogWithoutAnyClass =
					new ClassSelectionDialog(BuildingIndustryDomains.getAllDomains(), false);
			}
		}
	}

	final static class SpaceGroupingTypeListModel
	extends
	AbstractComboBoxPanelModel
	implements
	Comparator
	{
		private static final long serialVersionUID = 1L;

		protected Class getInfoClass()
		{
			return SSpace.class;
		}

		protected Object getInfoValue(Object object)
		{
			return ((SSpace)object).spaceGroupType.getValue();
		}

		protected void initDefaultValues()
		{
			// Starts with all known space group types, so they are offered even when no space uses
			// them.
			this.values.addAll(SpaceGroupTypes.getAllValues());
			this.valueSet.addAll(this.values);
		}

		protected void sortValues()
		{
			if (this.values.size() > 1)
			{
				Collections.sort(this.values, this);
			}
		}

		@Override
		public int compare(Object o1, Object o2)
		{
			// Nulls sort first; other values are ordered by toString().
			if (o1 == o2)
			{
				return 0;
			}
			if (o1 == null)
			{
				return -1;
			}
			if (o2 == null)
			{
				return 1;
			}
			String s1 = o1.toString();
			String s2 = o2.toString();
			return s1.compareTo(s2);
		}
	}

	public static void initDisciplineTableParameter(
		TableParameter tp,
		BuildingIndustryDomains[] disciplines)
	{
		tp.setSettingParameterPanel(
			new DisciplineTableParameterSettingsPanel(tp, disciplines));
	}

	/**
	 * Table parameter panel for discipline table parameter
	 */
	private final static class DisciplineTableParameterSettingsPanel
	extends
	TableParameterSettingPanel
	{
		private final Vector<BuildingIndustryDomains> disciplines;

		/**
		 * @param parameter
		 * @param domains the selectable disciplines
		 */
		public DisciplineTableParameterSettingsPanel(
			TableParameter parameter,
			BuildingIndustryDomains[] domains)
		{
			super(parameter);
			// Copied into a new Vector, so later changes to the array do not affect the offered
			// disciplines.
			this.disciplines = new Vector<BuildingIndustryDomains>(Arrays.asList(domains));
			JTable table = getTable();
			table.setTableHeader(null);
			table.setDefaultRenderer(Object.class, Ui.getDomainTableCellRenderer());
			table.setDefaultEditor(Object.class, ConstraintUtils.getDefaultDomainCellEditor(this.disciplines));
		}

		/**
		 * Return disciplines that are in model.
		 * 
		 * @return the disciplines of the table model
		 */
		private HashSet<BuildingIndustryDomains> getDisciplines()
		{
			HashSet<BuildingIndustryDomains> set = new HashSet<BuildingIndustryDomains>();
			DefaultTableParameterModel tm =
				((TableParameter)this.getParameter()).getTableModel();
			for (int row = 0; row < tm.getRowCount(); row++)
			{
				// Column 0 of every row must hold a BuildingIndustryDomains or null.
				set.add((BuildingIndustryDomains)tm.getValueAt(row, 0));
			}
			return set;
		}

		/**
		 * @return Disciplines given to this panel that are not in current model.
		 */
		private Vector<BuildingIndustryDomains> getNotUsedDisciplines()
		{
			HashSet<BuildingIndustryDomains> currentDomains = this.getDisciplines();
			Vector<BuildingIndustryDomains> notused = new Vector<BuildingIndustryDomains>(this.disciplines);
			notused.removeAll(currentDomains);
			return notused;
		}

		@Override
		public void addRow()
		{
			// Only disciplines not yet in the table are offered. With none left, the call does
			// nothing.
			Vector<BuildingIndustryDomains> selectable = this.getNotUsedDisciplines();
			if (selectable.isEmpty())
			{
				return;
			}
			JList list = new JList<Object>(selectable);
			list.setSelectionMode(ListSelectionModel.MULTIPLE_INTERVAL_SELECTION);
			list.setCellRenderer(Ui.getDomainListCellRenderer());
			list.setBorder(BorderFactory.createEtchedBorder());
			int option =
				JOptionPane.showConfirmDialog(
					this.getTable(),
					list,
					ConstraintUtils.getString("selectDomains"), JOptionPane.OK_CANCEL_OPTION, JOptionPane.PLAIN_MESSAGE); //$NON-NLS-1$
			if (option == JOptionPane.OK_OPTION)
			{
				Object[] selectedValues = list.getSelectedValues();
				DefaultTableParameterModel tm =
					((TableParameter)this.getParameter()).getTableModel();
				for (int i = 0; i < selectedValues.length; i++)
				{
					// Each selected discipline becomes its own single-cell row.
					tm.addRow(new Object[]
					{
						selectedValues[i]
					});
				}
			}
		}
	}

	/**
	 * Update GreenOX "class and property"-constraints custom parameters domain/discipline list
	 * 
	 * @param includeAny whether the any-discipline is included
	 */
	private static void updateMultiSelectDisciplineParameter(
		EnumerationParameter cpDiscipline,
		boolean includeAny)
	{
		Object[] domains = getDisciplines(includeAny);
		DefaultTableModel model = cpDiscipline.getEnumValues();
		Vector<Object> selectedItems = cpDiscipline.getSelectedItems();
		// Legacy entries (Strings or the generic any-domain) are replaced in place by
		// BuildingIndustryDomains.ANY. Removing and inserting at the same index keeps the loop's
		// indices valid.
		for (int i = 0; i < model.getRowCount(); i++)
		{
			Object element = model.getValueAt(i, 0);
			if (element instanceof String
				|| element instanceof GenericBuildingIndustryDomains)
			{
				// element is ANY_DOMAIN element, that is changed later.
				model.removeRow(i);
				Vector<Object> rowData = new Vector<Object>(1);
				rowData.add(BuildingIndustryDomains.ANY);
				model.insertRow(i, rowData);
			}
		}
		// The list is rebuilt from the current disciplines when its length differs, or when ANY is
		// wanted but is not first.
		if (model.getRowCount() != domains.length)
		{
			model.getDataVector().clear();
			for (int i = 0; i < domains.length; i++)
			{
				Vector<Object> rowData = new Vector<Object>(1);
				rowData.add(domains[i]);
				model.addRow(rowData);
			}
		}
		if (includeAny && model.getValueAt(0, 0) != BuildingIndustryDomains.ANY)
		{
			model.getDataVector().clear();
			for (int i = 0; i < domains.length; i++)
			{
				Vector<Object> rowData = new Vector<Object>(1);
				rowData.add(domains[i]);
				model.addRow(rowData);
			}
		}
		// Selections carry over after legacy any-values are mapped to ANY; null selections are
		// dropped.
		Vector<Object> selections = new Vector<Object>(selectedItems.size());
		for (Object selected : selectedItems)
		{
			if (selected instanceof String
				|| selected instanceof GenericBuildingIndustryDomains)
			{
				// Selected item is ANY_DOMAIN.
				selections.add(BuildingIndustryDomains.ANY);
			}
			else if (selected != null)
			{
				selections.add(selected);
			}
		}
		// With nothing selected, the first discipline is chosen, so the discipline list must not
		// be empty. With includeAny that choice is ANY.
		if (selections.isEmpty())
		{
			selections.add(domains[0]);
		}
		cpDiscipline.setSelectedItems(selections);
	}

	/**
	 * Update GreenOX "class and property"-constraints custom parameters domains list
	 * 
	 * @param includeAny whether the any-discipline is included
	 */
	private static void updateSingleSelectDisciplineParameter(
		EnumerationParameter cpDiscipline,
		boolean includeAny)
	{
		Object[] domains = getDisciplines(includeAny);
		DefaultComboBoxModel model = cpDiscipline.getEnumValue();
		// The selection is read before the list is rebuilt, because removeAllElements clears it.
		Object selected = model.getSelectedItem();
		for (int i = 0; i < model.getSize(); i++)
		{
			Object element = model.getElementAt(i);
			if (element instanceof String
				|| element instanceof GenericBuildingIndustryDomains)
			{
				// element is ANY_DOMAIN element, that is changed later.
				model.removeElementAt(i);
				model.insertElementAt(BuildingIndustryDomains.ANY, i);
			}
		}
		if (model.getSize() != domains.length)
		{
			model.removeAllElements();
			for (int i = 0; i < domains.length; i++)
			{
				model.addElement(domains[i]);
			}
		}
		if (includeAny && cpDiscipline.getEnumValue().getElementAt(0) != BuildingIndustryDomains.ANY)
		{
			model.removeAllElements();
			for (int i = 0; i < domains.length; i++)
			{
				model.addElement(domains[i]);
			}
		}
		// A legacy any-value selection is carried over as ANY.
		if (selected instanceof String
			|| selected instanceof GenericBuildingIndustryDomains)
		{
			// selected is ANY_DOMAIN
			selected = BuildingIndustryDomains.ANY;
		}
		// Falls back to the first discipline when nothing was selected.
		model.setSelectedItem(selected != null ? selected : domains[0]);
	}

	public static void updateDisciplineParameter(
		EnumerationParameter cpDiscipline,
		boolean includeAny)
	{
		// Multi-select parameters keep their values in a table model, single-select ones in a
		// combo box model, so each needs its own update.
		if (cpDiscipline.isMultiSelectEnabled())
		{
			updateMultiSelectDisciplineParameter(cpDiscipline, includeAny);
		}
		else
		{
			updateSingleSelectDisciplineParameter(cpDiscipline, includeAny);
		}
	}
	
	/**
	 * Update GreenOX "class and property"-constraints custom parameters
	 * 
	 * @param includeAny passed to getDomains
	 */
	public static void updateDomainParameter(
		EnumerationParameter cpDomain,
		boolean includeAny)
	{
		Object[] domains = getDomains(includeAny);
		DefaultComboBoxModel model = cpDomain.getEnumValue();
		// Acts only when the count differs. A list of the same length keeps its entries and
		// selection untouched.
		if (model.getSize() != domains.length)
		{
			// Saved before clearing, since removing all elements drops the selection.
			Object selected = model.getSelectedItem();
			model.removeAllElements();

			for (int i = 0; i < domains.length; i++)
			{
				model.addElement(domains[i]);
			}
			// A String selection is carried over as ANY_DOMAIN.
			if (selected instanceof String)
			{
				// selected is ANY_DOMAIN
				selected = GenericBuildingIndustryDomains.ANY_DOMAIN;
			}
			if (selected != null)
			{
				model.setSelectedItem(selected);
			}
			else
			{
				model.setSelectedItem(domains[0]);
			}
		}
	}

	/**
	 * @return a new domain renderer
	 */
	public static DomainTableCellRenderer getDomainRenderer()
	{
		return new DomainTableCellRenderer();
	}

	/**
	 * @param elements array of entities, the elements are modified.
	 * @return String presentation for array of entities. Useful as key.
	 */
	protected static String createKeyFromCollection(Entity[] elements)
	{
		// Sorts the caller's array in place, so the same entities give the same key whatever their
		// input order. The key is their ids joined by ';' with no trailing separator; an empty
		// array gives an empty string.
		Arrays.sort(elements);
		StringBuilder buffer = new StringBuilder(elements.length * 3);
		for (int i = 0; i < elements.length; i++)
		{
			buffer.append(elements[i].getId());
			if ((i < elements.length - 1))
			{
				buffer.append(';');
			}
		}
		return buffer.toString();
	}	
}
