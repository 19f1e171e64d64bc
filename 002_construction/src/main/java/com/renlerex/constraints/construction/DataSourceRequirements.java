package com.renlerex.constraints.construction;

/**
 * The kinds of external data that the rules' tables can be filled from. A table parameter names
 * its kind with setDataSourceRequirement, and the host offers the data sources of that kind.
 */
public enum DataSourceRequirements
{
	FIRE_RESISTING_COMPONENT_TYPES,
	REQUIRED_COMPONENTS_IN_SPACE,
	LIGHT_OPENING_AREAS,
	IGNORED_SPACES,
	ESCPAPE_ROUTE_GENERAL_REQUIREMENTS,
	ESCAPE_ROUTE_MINIMUM_WIDTHS,
	SPACE_REQUIREMENT,
	SPACETYPES_IN_GROUP
}
