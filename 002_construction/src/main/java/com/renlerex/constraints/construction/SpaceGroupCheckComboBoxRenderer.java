package com.renlerex.constraints.construction;

import com.renlerex.sae.util.LocalizedString;

import java.awt.Component;

import javax.swing.JList;
import javax.swing.plaf.basic.BasicComboBoxRenderer;

/**
 * Shows the space group choices of ConstraintUtils (ignore, check or only space groups) by their
 * localized names.
 */
public class SpaceGroupCheckComboBoxRenderer extends BasicComboBoxRenderer
{
	private static final long serialVersionUID = 1L;

	private static LocalizedString ignoreGroups = new LocalizedString("en", "Ignore space groups");
	private static LocalizedString checkGroups = new LocalizedString("en", "Check space groups too");
	private static LocalizedString onlyGroups = new LocalizedString("en", "Check only space groups");

	static
	{
		ignoreGroups.addValue("fi", "Ohita tilaryhmät");
		checkGroups.addValue("fi", "Tarkasta myös tilaryhmät");
		onlyGroups.addValue("fi", "Tarkasta vain tilaryhmät");
	}

	/**
	 * The three choice strings are replaced by their names; other values are shown unchanged.
	 */
	public Component getListCellRendererComponent(JList list, Object value, int index,
		boolean isSelected, boolean cellHasFocus)
	{
		if (ConstraintUtils.IGNORE_GROUPS.equals(value))
		{
			value = ignoreGroups.getValue();
		}
		else if (ConstraintUtils.CHECK_GROUPS.equals(value))
		{
			value = checkGroups.getValue();
		}
		else if (ConstraintUtils.ONLY_GROUPS.equals(value))
		{
			value = onlyGroups.getValue();
		}
		return super.getListCellRendererComponent(list, value, index, isSelected,
			cellHasFocus);
	}
}
