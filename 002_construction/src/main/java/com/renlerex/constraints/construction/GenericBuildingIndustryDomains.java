package com.renlerex.constraints.construction;

import com.renlerex.saf.plugins.modelhandling.BuildingIndustryDomains;

/**
 * The "any discipline" choice that older rule settings hold in their discipline lists; the
 * discipline parameters replace it with BuildingIndustryDomains.ANY when they are updated.
 */
public enum GenericBuildingIndustryDomains
{
	ANY_DOMAIN;

	public String toString()
	{
		return BuildingIndustryDomains.ANY.toString();
	}
}
