/*
 * Supplies the Finnish variant of `CCRes`, which `getBundle` picks when the locale language is
 * Finnish. Every key refers to a `CCRes` constant, so the two bundles cannot drift apart in key
 * spelling. A key missing here is looked up in the parent `CCRes` bundle.
 */
package com.renlerex.constraints.construction;

import java.util.ListResourceBundle;

public class CCRes_fi extends ListResourceBundle {

	/**
	 * Placeholder indexes follow the English patterns even where Finnish word order differs.
	 * `COMPONENTXXDOESNOTMEETSLAB` places `{1}` before `{0}`, and `MessageFormat` substitutes by
	 * index, so callers pass the same argument order for both languages.
	 */
	static final Object[][] contents = new String[][] 
	{
{ CCRes.MODELDOESNOTCONTAINANYX, "Mallissa ei ole yhtään tyypin {0} komponenttia" },
{ CCRes.RATIOISXWHENITSHOULDBEX, "Suhde on vain {0}%, kun sen tulisi olla vähintään {1}%" },
{ CCRes.SPACEAREACANNOTCALCULATE, "Tilan ala ei pystytä laskemaan" },
{ CCRes.SPACEAREAISZERO, "Tilan ala on nolla" },
{ CCRes.TOPSLAB, "Yläpuolinen laatta" },
{ CCRes.BOTTOMSLAB, "Alapuolinen laatta" },
{ CCRes.MODELDOESNOTCONTAINANYSPACENUMBERS, "Mallissa ei ole tilanumeroita" },
{ CCRes.INTERSECTIONHEIGHTOFCOMPONENTS, "Komponenttien {0} ja {1} leikkauksen korkeus on {2} mm" },
{ CCRes.COMPONENTTHICKNESSISXANDTYPETHICKNESSISX, "Komponentin paksuus on {0} mm ja rakennetyypin {1} paksuus {2} mm" },
{ CCRes.COLUMNXISCIRCLEITSDIAMETERISXTYPEDIAMETERISX, "Komponentin halkaisija on {0} mm ja sen rakennetyypin {1} halkaisija on {2} mm" },
{ CCRes.COMPONENTXISXANDTYPEXXISX, "Komponentin {0} on {1} mm ja rakennetyypin {2} {0} on {3} mm." },
{ CCRes.COMPONENTXXDOESNOTMEETSLAB, "Komponentin {1} {0} ei kohtaa laattaa." },
{ CCRes.TOP, "Yläpuoli" },
{ CCRes.BOTTOM, "Pohja" },
{ CCRes.WALLISINCLUDEDINEXTERNALWALLSOGBSXBUTITSTYPEISNOTEXTERNAL, "Seinä kuuluu kerroksen {0} ulkoseinäpiiriin, mutta se ei ole ulkoseinätyyppinen." },
{ CCRes.WALLTYPEISEXTERNALBUTITISNOTINEAXTERNALWALLSOFBS, "Seinä on ulkoseinä, mutta se ei kuulu ulkoseinäpiiriin." },
{ CCRes.WINDOWHEADER, "Yläreuna" },
{ CCRes.WINDOWSILL, "Alareuna" },
{ CCRes.NOWALLFORWINDOW, "Ikkunalla ei ole seinää" },
{ CCRes.DISTANCEBETWEENBOTTOMEDGEOFWALLANDWINDOWSILLISX, "Seinän ja ikkunan alareunojen välinen etäisyys on {0} mm" },
{ CCRes.DISTANCEBETWEENTOPEDGEOFWALLANDWINDOWHEADERISX, "Seinän ja ikkunan yläreunojen välinen etäisyys on {0} mm" },
{ CCRes.SPACEHASNOGEOMETRY, "Tilalla ei ole geometriaa" },
{ CCRes.SPACEISRELATEDTOXWALLSBUTITHASXSIDES, "Tilaan liittyy {0} seinää mutta sillä on {1} sivua" },

	};

	/**
	 * Returns the shared static array, as the English bundle does.
	 */
	public Object[][] getContents()	{
		return contents;
	}
}
