/*
 * Serves as the default, English resource bundle for the construction constraints. Public key
 * constants map, through `getContents`, to patterns with `{n}` placeholders that are filled in
 * with `MessageFormat`. The static `res` field is loaded when the class initializes and can be
 * loaded again with `reloadResourceBundle`. `CCRes_fi` supplies Finnish patterns under the same
 * keys. `main` is a standalone check that prints each row whose message text repeats an earlier
 * row.
 */
package com.renlerex.constraints.construction;

import java.util.ArrayList;
import java.util.ListResourceBundle;
import java.util.ResourceBundle;

/**
 * Resource class
 */
public class CCRes extends ListResourceBundle {

	/**
	 * Refresh resource bundle
	 */
	public static void reloadResourceBundle() {
		// `getBundle` resolves against the current default locale, so calling this after the
		// default locale changes can point `res` at a matching variant such as `CCRes_fi`.
		res = ResourceBundle.getBundle("com.renlerex.constraints.construction.CCRes");
	}
	
	/**
	 * Runs during class initialization and loads a bundle for this same class, so `res` is ready
	 * before any caller reads a message through it.
	 */
	public static ResourceBundle res = ResourceBundle.getBundle("com.renlerex.constraints.construction.CCRes");	

/**
 * These constants are lookup keys, not user text; both bundles index their rows by them, so
 * renaming a value here changes the key in both at once.
 */
public static final String
RATIOOFWINDOWSPACEAREADES = "Ratio_of_space/window_area_must_meet_regulations_des",
MODELDOESNOTCONTAINANYX = "Model_does_not_contain_any_components_of_type_X",
RATIOISXWHENITSHOULDBEX = "Ratio_is_X_it_should_be_X",
SPACEAREACANNOTCALCULATE = "Cannot_calculate_space_area",
SPACEAREAISZERO = "Space_area_is_zero",
COMPONENTMUSTMEETSLABDES = "Component_must_meet_slab_des",
TOPSLAB = "Top_slab",
BOTTOMSLAB = "Bottom_slab",
MODELDOESNOTCONTAINANYSPACENUMBERS = "Model_does_not_contain_any_spacenumbers",
INTERSECTIONHEIGHTOFCOMPONENTS = "Intersection_height_of_components_X_and_X_is_X_mm",
BUILDINGSTOREYHASEXTERNALWALLSDES = "Building_storey_has_external_walls_des",
COMPONENTTHICKNESSISXANDTYPETHICKNESSISX = "Component_thickness_is_X_and_type_thickness_is_X",
COLUMNXISCIRCLEITSDIAMETERISXTYPEDIAMETERISX = "Column_X__is_circle_its_dia_is_X_type_dia_is_X",
COMPONENTXISXANDTYPEXXISX = "Component_X_is_X_and_type_X_X_is_X",
COMPONENTXXDOESNOTMEETSLAB = "Component_X_does_not_meet_slab",
TOP = "top",
BOTTOM = "bottom",
WALLISINCLUDEDINEXTERNALWALLSOGBSXBUTITSTYPEISNOTEXTERNAL = "Wall_is_inncluded_in_external_walls_of_bs_X_but_type_is_not_ext",
WALLTYPEISEXTERNALBUTITISNOTINEAXTERNALWALLSOFBS = "Wall_type_is_external_but_it_is_not_in_externalWalls_of_bs_X",
WINDOWHEADER = "Window_header",
WINDOWSILL = "Window_sill",
NOWALLFORWINDOW = "No_wall_for_window",
DISTANCEBETWEENBOTTOMEDGEOFWALLANDWINDOWSILLISX = "Distance_between_edge_border_of_wall_and_window_sill_is_X",
DISTANCEBETWEENTOPEDGEOFWALLANDWINDOWHEADERISX = "Distance_between_top_edge_of_wall_and_window_header_is_X",
SPACEHASNOGEOMETRY = "Space_has_no_geometry",
SPACEISRELATEDTOXWALLSBUTITHASXSIDES = "Space_is_related_to_X_walls_but_it__as_X_sides";

	/**
	 * `ListResourceBundle` requires `Object[][]`, and a `String[][]` satisfies that. Each row is
	 * `{key, pattern}`. For example, `RATIOISXWHENITSHOULDBEX` formatted with 12 and 20 gives
	 * "Ratio is only 12%, it should be at least 20%". `COMPONENTXISXANDTYPEXXISX` uses `{0}`
	 * twice, so one argument fills both places.
	 */
	static final Object[][] contents = new String[][] 
	{
{ MODELDOESNOTCONTAINANYX, "Model does not contain any components of type {0}" },
{ RATIOISXWHENITSHOULDBEX, "Ratio is only {0}%, it should be at least {1}%" },
{ SPACEAREACANNOTCALCULATE, "Space are cannot been calculated" },
{ SPACEAREAISZERO, "Space area is zero" },
{ TOPSLAB, "Slab above the component" },
{ BOTTOMSLAB, "Slab below the component" },
{ MODELDOESNOTCONTAINANYSPACENUMBERS, "Model does not contain any space numbers" },
{ INTERSECTIONHEIGHTOFCOMPONENTS, "Intersection height of components {0} and {1} is {2} mm" },
{ COMPONENTTHICKNESSISXANDTYPETHICKNESSISX, "Thickness of the component is {0} mm and thickness of the structure type {1} is {2} mm" },
{ COLUMNXISCIRCLEITSDIAMETERISXTYPEDIAMETERISX, "Diameter of the component is {0} mm and diamter of the structure type {1} is {2} mm" },
{ COMPONENTXISXANDTYPEXXISX, "Component {0} is {1} mm and {0} of the structure type {2} is {3} mm." },
{ COMPONENTXXDOESNOTMEETSLAB, "{0} of component {1} does not meet slab." },
{ TOP, "Top" },
{ BOTTOM, "Bottom" },
{ WALLISINCLUDEDINEXTERNALWALLSOGBSXBUTITSTYPEISNOTEXTERNAL, "Wall is included in external walls of floor {0}, but its type is not external." },
{ WALLTYPEISEXTERNALBUTITISNOTINEAXTERNALWALLSOFBS, "Type of a wall is external, but the wall is not included in external walls" },
{ WINDOWHEADER, "Header" },
{ WINDOWSILL, "Sill" },
{ NOWALLFORWINDOW, "No wall for window" },
{ DISTANCEBETWEENBOTTOMEDGEOFWALLANDWINDOWSILLISX, "Distance between bottom edge of wall and window sill is {0} mm" },
{ DISTANCEBETWEENTOPEDGEOFWALLANDWINDOWHEADERISX, "Distance between top edge of wall and window header is {0} mm" },
{ SPACEHASNOGEOMETRY, "Space has no geometry" },
{ SPACEISRELATEDTOXWALLSBUTITHASXSIDES, "Space is related to {0} walls but it has {1} edges" },
	};

	/**
	 * Returns the shared static array itself; `ListResourceBundle` reads it when it builds its
	 * lookup table.
	 */
	public Object[][] getContents()	{
		return contents;
	}
	
	/**
	 * Compares message texts only, not keys, so two different keys that map to the same English
	 * text are reported.
	 */
	public static void main(String[] args) {
		/*
		 * Print entries whose message duplicates an earlier one
		 */
		ArrayList values = new ArrayList();
		for (int i = 0; i < contents.length; i++) {
			// `contains` compares with `equals`, so the first occurrence of a text is kept and
			// each later repeat is printed as "key ,message".
			if (!values.contains(contents[i][1])) {
				values.add(contents[i][1]);
			} else {
				System.out.println(contents[i][0] + " ," + contents[i][1]);
			}
		}
	}
}
