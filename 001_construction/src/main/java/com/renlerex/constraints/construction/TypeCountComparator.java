package com.renlerex.constraints.construction;

import java.util.Comparator;

/**
 * Orders the report rows {class, type, count} of ComponentMustHaveTypeConstraint by class, then
 * by type, then by count.
 */
class TypeCountComparator implements Comparator
{
	public int compare(Object o1, Object o2)
	{
		Object[] row1 = (Object[])o1;
		Object[] row2 = (Object[])o2;
		int result = String.valueOf(row1[0]).compareTo(String.valueOf(row2[0]));
		if (result == 0)
		{
			result = String.valueOf(row1[1]).compareTo(String.valueOf(row2[1]));
		}
		if (result == 0)
		{
			result = ((Integer)row1[2]).compareTo((Integer)row2[2]);
		}
		return result;
	}
}
