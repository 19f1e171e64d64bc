/*
 * Shows report cells with numbers in the given unit format and right-aligned, null as an empty
 * cell, and any other value by its toString.
 */
package com.renlerex.constraints.construction;

import com.renlerex.saf.plugins.unitsettingplugin.UnitFormat;

import javax.swing.table.DefaultTableCellRenderer;

/**
 * Shows the numbers of a report table in the user's unit, right-aligned.
 */
public class FormattedReportTableCellRenderer extends DefaultTableCellRenderer
{
	private static final long serialVersionUID = 1L;
	private final UnitFormat format;

	public FormattedReportTableCellRenderer(UnitFormat format)
	{
		this.format = format;
		setHorizontalAlignment(RIGHT);
	}

	protected void setValue(Object value)
	{
		// Any Number is turned into a double first, so an Integer and a Double of the same value
		// give the same text.
		setText(value instanceof Number ? format.format(((Number)value).doubleValue()) : value == null ? "" : value.toString());
	}
}
