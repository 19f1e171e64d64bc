/*
 * Orders `ComponentReportInfo` entries by type ascending, then height descending, then width
 * descending, then storey number ascending. Any pair where either object is not a
 * `ComponentReportInfo` compares as equal.
 */
package com.renlerex.constraints.construction;

class ComponentInfoComparator implements java.util.Comparator {

	/* (non-Javadoc)
	 * @see java.util.Comparator#compare(java.lang.Object, java.lang.Object)
	 */
	public int compare(Object o1, Object o2) {
		if ((o1 instanceof ComponentReportInfo)&&(o2 instanceof ComponentReportInfo)) {
			ComponentReportInfo inf1 = (ComponentReportInfo)o1;
			ComponentReportInfo inf2 = (ComponentReportInfo)o2;
			
			if (inf1.getType().equals(inf2.getType())) {
				
				double value1 = inf1.getHeight();
				double value2 = inf2.getHeight();
				
				// `getHeight` returns a `Double`, but it was unboxed into a primitive `double`, so
				// `==` compares values rather than object identity.
				if (value2 == value1) {
					value1 = inf1.getWidth();
					value2 = inf2.getWidth();
					
					if (value1 == value2) {
						int num1 = inf1.getStoreyNumber();
						int num2 = inf2.getStoreyNumber();
						return num1-num2;
					}
					else {
						// Widths are compared directly, so any difference, however small,
						// decides the order.
						return Double.compare(value2, value1);
					}
				}
				else {
					// Passing the arguments in reversed order puts larger values first: a height
					// of 2400 sorts before 2100.
					return Double.compare(value2, value1);
				}
			}
			else {
				return inf1.getType().compareTo(inf2.getType());
			}
		}
		return 0;
	}
}
