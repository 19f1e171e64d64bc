package com.renlerex.constraints.construction;

import com.renlerex.sae.renlerex.SEntity;

/**
 * Counts the components of one class that have one construction type, for the report of
 * ComponentMustHaveTypeConstraint.
 */
class TypeClassCollector
{
	private final Class componentClass;
	private final String type;
	private int count = 0;

	TypeClassCollector(Class componentClass, String type)
	{
		this.componentClass = componentClass;
		this.type = type;
	}

	void addOne()
	{
		count++;
	}

	Class getComponentClass()
	{
		return componentClass;
	}

	String getType()
	{
		return type;
	}

	int getCount()
	{
		return count;
	}

	/** The class's localized name, as the report's first column shows it. */
	Object getLocalizedClass()
	{
		return SEntity.getLocalizedClassName(componentClass);
	}
}
