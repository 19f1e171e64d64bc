/*
 * Checks each building storey for walls and gross area compartments, and builds a per-storey
 * complexity table from the compartments' footprints and the external walls. The entity class is
 * set to storeys, so check receives one storey at a time and files a "no walls" or "rings not
 * closed" issue under a category key. Once checking has run, getReportParameters sorts the storeys
 * by elevation and fills one row per storey plus a totals row: gross area, external wall area and
 * length, corner counts, and their ratios. ringsClosed and allExternalWalls generate gross area
 * compartments on demand, and the footprint helpers read them afterwards, so getGrossArea must run
 * before getNumberOfCorners. External wall candidates set through the tools panel sit in a static
 * map shared by every instance and take precedence over compartment-bounding walls.
 */
package com.renlerex.constraints.construction;

import com.renlerex.sae.Res;
import com.renlerex.sae.geometry.GeomUtils;
import com.renlerex.sae.geometry.Point;
import com.renlerex.sae.geometry.Polyline;
import com.renlerex.sae.greenox.ConstraintParameter;
import com.renlerex.sae.greenox.ConstraintToolsPanel;
import com.renlerex.sae.greenox.DecisionState;
import com.renlerex.sae.greenox.DefaultConstraint;
import com.renlerex.sae.greenox.DefaultTableParameterModel;
import com.renlerex.sae.greenox.LengthMeasureParameter;
import com.renlerex.sae.greenox.Problem;
import com.renlerex.sae.greenox.ProblemCategory;
import com.renlerex.sae.greenox.TableParameter;
import com.renlerex.sae.redox.Entity;
import com.renlerex.sae.redox.Model;
import com.renlerex.sae.renlerex.SBoundedBy;
import com.renlerex.sae.renlerex.SContains;
import com.renlerex.sae.renlerex.construction.SBuildingStorey;
import com.renlerex.sae.renlerex.construction.SGrossAreaCompartment;
import com.renlerex.sae.renlerex.construction.SWall;
import com.renlerex.sae.renlerex.construction.util.SBuildingStoreyByElevationComparator;
import com.renlerex.sae.util.LocalizedString;
import com.renlerex.saf.plugins.compartmentationplugin.CompartmentationPlugin;
import com.renlerex.saf.plugins.modelhandling.ProductModelHandlingPlugin;
import com.renlerex.saf.plugins.unitsettingplugin.AreaFormat;
import com.renlerex.saf.plugins.unitsettingplugin.AreaUnitType;
import com.renlerex.saf.plugins.unitsettingplugin.LengthFormat;
import com.renlerex.saf.plugins.unitsettingplugin.LengthUnitType;
import com.renlerex.saf.plugins.unitsettingplugin.PercentFormat;
import com.renlerex.saf.plugins.unitsettingplugin.UnitSettingPlugin;

import java.text.MessageFormat;
import java.util.Arrays;
import java.util.Collection;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Set;
import java.util.SortedSet;
import java.util.Vector;

/**
 * <p>
 * The <i>degree of complexity report constraint</i>
 * </p>
 * See <code>constraintDescription</code> for info.
 *
 */
public class DegreeOfComplexityReportConstraint extends DefaultConstraint {

	static final long serialVersionUID = 3395115936404006768L;

	private static LocalizedString constraintName =
			new LocalizedString("en", "Degree of complexity report");
	private static LocalizedString constraintDescription = new LocalizedString("en", "This rule reports about the complexity of the building. " +
					"The report includes ratios between external wall areas and gross area of the floors, number of corners in external wall ring, etc.");

	private static LocalizedString irrelevantCommentNoWalls =   
			new LocalizedString("en", "The model does not contain any wall components");
	private static LocalizedString irrelevantCommentNoStories =  
			new LocalizedString("en", "The model does not contain any floors");

	/**
	 * {0} is replaced by the storey's display name through MessageFormat in check, for example
	 * "Floor 1 : No walls".
	 */
	private static LocalizedString noWallIssueName =   
			new LocalizedString("en", "{0} : No walls");  // 0 = <floor>
	private static LocalizedString noWallIssueComment =  
			new LocalizedString("en", "The floor has no walls.");
	private static LocalizedString noClosedExtWallRingIssueName =   
			new LocalizedString("en", "{0} : External wall rings are not closed");  // 0 = <floor>
	private static LocalizedString noClosedExtWallRingIssueComment =  
			new LocalizedString("en", "External wall ring(s) are not closed.");

	private static LocalizedString noWallCategoryName =
			new LocalizedString("en", "No walls");
	private static LocalizedString noClosedExtWallRingCategoryName =
			new LocalizedString("en", "External wall rings are not closed");

	private static LocalizedString cpToleranceName =
			new LocalizedString("en", "Tolerance");
	private static LocalizedString cpToleranceDescription =
			new LocalizedString("en", "Tolerance for searching external wall rings");

	private static LocalizedString rpReportName =
			new LocalizedString("en", "Report");
	private static LocalizedString rpColumnStorey =
			new LocalizedString("en", "Floor");
	private static LocalizedString rpColumnGrossArea =
			new LocalizedString("en", "Gross area");
	private static LocalizedString rpColumnExtWallsArea =
			new LocalizedString("en", "Ext walls area");
	private static LocalizedString rpColumnExtWallsAreaGrossArea =
			new LocalizedString("en", "Ext walls area / Gross area");
	private static LocalizedString rpColumnExtWallsLength =
			new LocalizedString("en", "Ext walls length");
	private static LocalizedString rpColumnExtWallsLengthGrossArea =
			new LocalizedString("en", "Ext walls length / Gross area");
	private static LocalizedString rpColumnCornerNumber =
			new LocalizedString("en", "Number of Corners");
	private static LocalizedString rpColumnCornerNumberExtWallsLength =
			new LocalizedString("en", "Number of Corners / Ext Walls Length");

	/**
	 * Search tolerance for external wall rings, exposed as a control parameter by the constructor,
	 * with a default of 500.0.
	 */
	LengthMeasureParameter cpTolerance =
			new LengthMeasureParameter("tolerance",
									   cpToleranceName,
									   cpToleranceDescription,
									   new Double(500.0));

	/**
	 * Created lazily by getToolsPanel. Being transient, it is not serialized with the constraint,
	 * so it is null again after deserialization and is rebuilt on the next request.
	 */
	public transient DegreeOfComplexityReportToolsPanel toolsPane = null;

	static {
		//--------------------------------------------------
		// Constraint

		// suomi
		constraintName
				.addValue("fi",
						  "Suunnitelman monimutkaisuus - raportti");
		// Each localized string gets a Finnish ("fi") value next to its English one when the class
		// loads, before any instance exists; getValue() later picks the text returned.
		constraintDescription
				.addValue("fi",
						  "Tämä sääntö raportoi suunnitelman monimutkaisuudesta. " +
							  "Raportti sisältää erilaisia tunnuslukuja kuten ulkoseinäpiiri suhde bruttoalaan, kulmien lukumäärä ulkoseinäpiirissä, etc.)");

		// suomi
		irrelevantCommentNoWalls
				.addValue("fi", "Mallissa ei ole yhtään seinä komponenttia");
	    irrelevantCommentNoStories
	    	.addValue("fi", "Mallissa ei ole yhtään kerrosta");

		// suomi
		noWallIssueName
				.addValue("fi", "{0} : ei ulkoseinäpiiriä");
		// suomi
		noWallIssueComment
				.addValue("fi", "Kerroksessa ei ole seiniä.");

		// suomi
		noClosedExtWallRingIssueName
				.addValue("fi", "{0} : ulkoseinäpiiri(t) eivät ole suljettuja");
		// suomi
		noClosedExtWallRingIssueComment
				.addValue("fi", "Ulkoseinäpiiri eivät ole suljettuja.");

		// suomi
		noWallCategoryName
				.addValue("fi", "Ei seiniä");
		// suomi
		noClosedExtWallRingCategoryName
				.addValue("fi", "Ei suljettuja ulkoseinäpiirejä");

		// suomi
		cpToleranceName
				.addValue("fi", "Toleranssi");
		cpToleranceDescription
				.addValue("fi", "Ulkoseinäpiirien hakutoleranssi");

		// suomi
		rpReportName
				.addValue("fi", "Raportti");
		rpColumnStorey
				.addValue("fi", "Kerros");
		rpColumnGrossArea
				.addValue("fi", "Bruttoala");
		rpColumnExtWallsArea
				.addValue("fi", "Ulkoseinien pinta-ala");
		rpColumnExtWallsAreaGrossArea
				.addValue("fi", "Ulkoseinien pinta-ala / bruttoala");
		rpColumnExtWallsLength
				.addValue("fi", "Ulkoseinien pituus");
		rpColumnExtWallsLengthGrossArea
				.addValue("fi", "Ulkoseinien pituus / bruttoala");
		rpColumnCornerNumber
				.addValue("fi", "Kulmien lukumäärä");
		rpColumnCornerNumberExtWallsLength
				.addValue("fi", "Kulmien lukumäärä / Ulkoseinien pituus");
	}

	/**
	 * <i>DegreeOfComplexityReportConstraint</i> constructor
	 */
	public DegreeOfComplexityReportConstraint()
	{
		setName(constraintName);
		setExplanation(constraintDescription);
		// Makes the framework pass SBuildingStorey entities to check, which the cast there depends
		// on.
		setEntityClass(SBuildingStorey.class);
		
		// Registering the tolerance makes it an adjustable parameter of this constraint instance.
		addControlParameter(cpTolerance);
	}

	public String getVersion() { return "2.0.0"; }              // the current version of the rule
	public String getReleaseDate() { return "03.09.2002"; }     // when this version was released
	public String getAuthorTag() { return "SOL"; }              // a string identifying the author(s)

	public String getConstraintUID() { return "50"; }


	/**
	 * Implements <code>Constraint</code> rule template method
	 * <code>preCheck</code>. Does nothing, simply returns.
	 */
	public void preCheck() {
	}

	/**
	 * Implements <code>Constraint</code> rule template method
	 * <code>check</code>.
	 */
	public void check(Entity entity)
	{
		// Safe only because the constructor declared SBuildingStorey as the entity class.
		SBuildingStorey sto = (SBuildingStorey)entity;
		// The "no walls" decision uses the walls contained in the storey. The report figures come
		// from allExternalWalls instead, which may differ when tools panel candidates or
		// compartment boundaries are used.
		Set allExternalWalls = externalWallsOfStorey(sto);

		// Check that there are walls
		if (allExternalWalls == null || allExternalWalls.size() == 0)
		{
			// report configuration for the present storey

			String[] args = new String[] { sto.getDisplayName() };
			Object probKey = sto; // product key
			Problem prob = createProblem(probKey);

			String probName = MessageFormat.format(noWallIssueName.getValue(), args);
			prob.setName(probName);
			prob.addEntity(sto);

			String comment = noWallIssueComment.getValue();
			prob.setGeneratedComment(comment);

			//Optional, free-key issue categories
			String catKey = "noExtWalls";  // "no external walls" category
			// Issues filed with the same key string share one category. Its localized name is set
			// after each addition, so the category carries a label however many storeys it
			// collects.
			ProblemCategory probCat = getCategory(catKey);
			probCat.addIssue(prob);

			String catName = noWallCategoryName.getValue();
			probCat.setName(catName);
		}
		else if (!ringsClosed(sto))
		{
			// report configuration for the present storey
			String[] args = new String[] { sto.getDisplayName() };
			// Reached when the storey has walls but ringsClosed finds no gross area compartment,
			// even after trying to generate them, or when there is no current model.
			Object probKey = sto; // product key
			Problem prob = createProblem(probKey);

			String probName = MessageFormat.format(noClosedExtWallRingIssueName.getValue(), args);
			prob.setName(probName);
			prob.addEntity(sto);

			// Every contained wall is attached with an information decision state, so the issue
			// shows which walls the unclosed rings involve.
			Set walls = externalWallsOfStorey(sto);

			Iterator ite = walls.iterator();
			while (ite.hasNext())
			{
				SWall aWall = (SWall)ite.next();
				prob.addEntity(aWall);
				prob.assignDecisionState(aWall, DecisionState.INFORMATION);
			}

			String comment = noClosedExtWallRingIssueComment.getValue();
			prob.setGeneratedComment(comment);

			//Optional, free-key issue categories
			String catKey = "noClosedRings";  // "no closed rings" category
			ProblemCategory probCat = getCategory(catKey);
			probCat.addIssue(prob);

			String catName = noClosedExtWallRingCategoryName.getValue();
			probCat.setName(catName);
		}
	}

	/**
	 * Returns the external walls of a storey.
	 */
	protected Set externalWallsOfStorey(SBuildingStorey sto) {
		getTargetModel();
		Set wallList = sto.getRelated(SContains.class,
									   true,
									   SWall.class);
		return wallList;
	}

	/**
	 * Whether the evaluation is possible for the current model.
	 */
	public boolean isEvaluationPossible()
	{
		Model model = getTargetModel();
		int count = model.getComponentCount(SWall.class, true);
		// Evaluation needs both walls and storeys. Either count being zero makes it impossible,
		// and getIrrelevantComment then tells which one is missing.
		if (count == 0) {
			return false;
		}
		count = model.getComponentCount(SBuildingStorey.class, true);
		if (count == 0) {
			return false;
		}
		
		return true;
	}

	/**
	 * Returns comment why evaluation was not possible for the current model.
	 */
	public String getIrrelevantComment()
	{
		Model model = getTargetModel();
		// Only meaningful after isEvaluationPossible returned false: if walls exist, the missing
		// part must be the storeys.
		int count = model.getComponentCount(SWall.class, true);
		if (count == 0) {
			return irrelevantCommentNoWalls.getValue();
		} else {
			return irrelevantCommentNoStories.getValue();
		}
	}

	/**
	 * Implements <code>ParameterControlledConstraint</code>
	 * template method.
	 */
	public ConstraintParameter[] getReportParameters() {
		// No table before a check has run or without a target model; callers receive null, not an
		// empty array.
		if (!isChecked()) { return null; }

		Model mod = getTargetModel();
		if (mod == null) { return null; }

		LocalizedString[] tableHeaderNames =
			{
				rpColumnStorey,
				rpColumnGrossArea,
				rpColumnExtWallsArea,
				rpColumnExtWallsAreaGrossArea,
				rpColumnExtWallsLength,
				rpColumnExtWallsLengthGrossArea,
				rpColumnCornerNumber,
				rpColumnCornerNumberExtWallsLength
			};

		SBuildingStorey storeys[] = (SBuildingStorey[]) mod.findAll(SBuildingStorey.class);
		// Rows run in elevation order; the totals row is appended after the last storey.
		Arrays.sort(storeys, new SBuildingStoreyByElevationComparator());

		// One row per storey plus a totals row; the 8 columns follow tableHeaderNames in order.
		Object report[][] = new Object[storeys.length+1][8];

		double totalGrossArea              = 0.0;
		double totalExtWallsArea           = 0.0;
		double totalExtWallsLength         = 0.0;
		int    totalNumberOfCorners        = 0;
		
		LengthFormat lengthFormat = UnitSettingPlugin.getInstance().getLengthFormat();
		AreaFormat areaFormat = UnitSettingPlugin.getInstance().getAreaFormat();
		PercentFormat percentFormat = UnitSettingPlugin.getInstance().getPercentFormat();

		for (int i = 0; i < storeys.length; i++)
		{
			// getGrossArea calls ringsClosed, which may generate the compartments that
			// getNumberOfCorners reads further down, so this call must stay ahead of it.
			double grossArea = getGrossArea(storeys[i]);
			totalGrossArea += grossArea;

			double extWallsArea = getExtWallsArea(storeys[i]);
			totalExtWallsArea += extWallsArea;

			double extWallsLength = getExtWallsLength(storeys[i]);
			totalExtWallsLength += extWallsLength;

			int numberOfCorners = getNumberOfCorners(storeys[i]);
			totalNumberOfCorners += numberOfCorners;

			report[i][0] = storeys[i].getDisplayName();

			// A zero gross area, whether from missing compartments or a failed calculation, shows
			// as "-" and also suppresses the two ratios divided by it.
			if (grossArea == 0.0) {
				report[i][1] = "-";
			} else {
				report[i][1] = areaFormat.format(grossArea);
			}

			report[i][2] = areaFormat.format(extWallsArea);

			if (grossArea == 0.0) {
				report[i][3] = "-";
			} else {
				// With 150 of wall area over 200 of gross area, the cell is percentFormat applied
				// to 0.75.
				report[i][3] = percentFormat.format(extWallsArea / grossArea);
			}

			report[i][4] = lengthFormat.format(extWallsLength);

			if (grossArea == 0.0) {
				report[i][5] = "-";
			} else {
				// The length is converted with LengthUnitType.METER and the area with
				// AreaUnitType.SQUARE_METER before dividing.
				report[i][5] =
						percentFormat.format(LengthUnitType.METER.getExternalValue(extWallsLength)
											 / AreaUnitType.SQUARE_METER.getExternalValue(grossArea));
			}

			// Storey rows show "-" for zero corners, while the totals row prints 0.
			if (numberOfCorners == 0) {
				report[i][6] = "-";
			} else {
				report[i][6] = Integer.toString(numberOfCorners);
			}

			// Corners per metre of wall: 12 corners over 60 m give 0.2, which is passed to
			// percentFormat. A zero length or zero corners leaves "-".
			if (extWallsLength == 0.0) {
				report[i][7] = "-";
			} else if (numberOfCorners == 0) {
				report[i][7] = "-";
			} else {
				report[i][7] = percentFormat.format(numberOfCorners / LengthUnitType.METER.getExternalValue(extWallsLength));
			}
		}

		// total
		report[storeys.length][0] = Res.res.getString("Total");

		// Totals are sums of the storey values, so total ratios come from the sums, not from
		// averaging rows. For example, 80/100 and 120/300 give 200/400 = 0.5, not the mean 0.6.
		if (totalGrossArea == 0.0) {
			report[storeys.length][1] = "-";
		} else {
			report[storeys.length][1] = areaFormat.format(totalGrossArea);
		}

		report[storeys.length][2] = areaFormat.format(totalExtWallsArea);

		if (totalGrossArea == 0.0) {
			report[storeys.length][3] = "-";
		} else {
			report[storeys.length][3] = percentFormat.format(totalExtWallsArea / totalGrossArea);
		}

		report[storeys.length][4] = lengthFormat.format(totalExtWallsLength);

		if (totalGrossArea == 0.0) {
			report[storeys.length][5] = "-";
		} else {
			report[storeys.length][5] =
					percentFormat.format(LengthUnitType.METER.getExternalValue(totalExtWallsLength)
										 / AreaUnitType.SQUARE_METER.getExternalValue(totalGrossArea));
		}

		report[storeys.length][6] = Integer.toString(totalNumberOfCorners);

		// Unlike the storey rows, only the length is tested here, so zero corners with some wall
		// length gives a formatted zero.
		if (totalExtWallsLength == 0.0) {
			report[storeys.length][7] = "-";
		} else {
			report[storeys.length][7] = percentFormat.format(totalNumberOfCorners / LengthUnitType.METER.getExternalValue(totalExtWallsLength));
		}

		// The table model is sized to the same row count as report before setDataVector fills in
		// the cells and headers.
		DefaultTableParameterModel mod2 = new DefaultTableParameterModel(tableHeaderNames, storeys.length+1);
		mod2.setDataVector(report, tableHeaderNames);

		// The single table parameter holds the whole report; its name and description both use the
		// report title.
		TableParameter par = new TableParameter(" ", rpReportName, rpReportName, mod2);

		ConstraintParameter conPar[] = new ConstraintParameter[1];
		conPar[0] = par;
		return conPar;
	}

	private double getGrossArea(SBuildingStorey sto)
	{
		// Without compartments there are no footprints to measure, so this storey gets zero gross
		// area, shown as "-".
		if (!ringsClosed(sto)) {
			return 0.0;
		}

		double area;
		double negativeArea;

		try {
			// Reads the compartments that ringsClosed has just ensured exist.
			Vector externalWallsPolygons = getExternalWallsPolygons(sto);

			Enumeration enu = externalWallsPolygons.elements();

			area = 0.0;
			negativeArea = 0.0;

			int i=0;
			while (enu.hasMoreElements())
			{
				Vector polygon = (Vector)enu.nextElement();
				Point ipnts[] = (Point[])(polygon.toArray(new Point[polygon.size()]));
				area += GeomUtils.polygonArea(ipnts);

				// For each polygon, getNegativeArea sums its intersections with all the other
				// polygons, and these sums are subtracted from the total footprint area.
				negativeArea += getNegativeArea(externalWallsPolygons, i);
				i++;
			}
		} catch (Exception e) {
			System.out.println("Problems in calculation of gross area");
			e.printStackTrace();
			// Any geometry failure is logged and treated as zero area, so the row shows "-" and
			// the report is still built.
			return 0.0;
		}

		// The net area is scaled by 1e-6 before it is returned: a net 2.0e8 gives 200.0.
		return (area-negativeArea)*1e-6;
	}

	private double getNegativeArea(Vector polygons, int myIndex)
	{
		double area = 0.0;

		// The polygon at myIndex is intersected with each of the others, never with itself.
		Vector intesectionVector = (Vector)polygons.elementAt(myIndex);
		Point intersectionPoints[] = (Point[])(intesectionVector.toArray(new Point[intesectionVector.size()]));

		for (int i=0; i<polygons.size(); i++)
		{
			if (i!=myIndex)
			{
				Vector polygon = (Vector)polygons.elementAt(i);
				Point ipnts[] = (Point[])(polygon.toArray(new Point[polygon.size()]));

				// Polyline.intersect may return several pieces for one pair of polygons, and all
				// their areas count.
				Point intPoints[][] = Polyline.intersect(intersectionPoints, ipnts);

				for (int k=0; k<intPoints.length; k++) {
					area += GeomUtils.polygonArea(intPoints[k]);
				}
			}
		}

		return area;
	}

	private double getExtWallsArea(SBuildingStorey sto){
		double area = 0.0;
		
		// Uses allExternalWalls, so tools panel candidates replace the compartment walls when they
		// are set for this storey.
		Enumeration enu = allExternalWalls(sto).elements();
		while (enu.hasMoreElements()) {
			// Sums each wall's area attribute; an empty wall list gives 0.0.
			area += ((SWall)enu.nextElement()).area.getDoubleValue();
		}

		return area;
	}

	private double getExtWallsLength(SBuildingStorey sto) {
		double length = 0.0;
		
		Enumeration enu = allExternalWalls(sto).elements();
		while (enu.hasMoreElements())
		{
			// Sums each wall's length attribute in the same wall set as getExtWallsArea; no walls
			// gives 0.0.
			length += ((SWall)enu.nextElement()).length.getDoubleValue();
		}

		return length;
	}

	private int getNumberOfCorners(SBuildingStorey sto) {
		int number = 0;

		try {
			// getNumberOfCornerPoints reads compartments but never creates them, so it depends on
			// getGrossArea having run ringsClosed for this storey first.
			Enumeration enu = getNumberOfCornerPoints(sto).elements();
			while (enu.hasMoreElements()) {
				number += ((Integer)enu.nextElement()).intValue();
			}
		} catch (Exception e) {
			System.out.println("Problems to calculate number of corner points in "+sto.getDisplayName());
			// On failure, the count summed so far is returned: 0 if the polygon lookup itself
			// failed.
			e.printStackTrace();
		}

		return number;
	}

	// Implements <code>Constraint</code> rule template method
	// <code>hasToolsPanel</code>.
	public boolean hasToolsPanel() {
	return true;
	}

	// Implements <code>Constraint</code> method
	// <code>getToolsPanel</code>.
	public ConstraintToolsPanel getToolsPanel() {
	// One panel per constraint instance, reused on every later call.
	if (toolsPane == null) {
		toolsPane = new DegreeOfComplexityReportToolsPanel(this);
	}
	return toolsPane;
	}

	//-------------------------------------------------------
	// implementations of some static functions

	static Vector allExternalWalls(SBuildingStorey sto)
	{
		Vector walls = new Vector();
		Model model = (Model)(Object)ProductModelHandlingPlugin.getInstance().getCurrentModel();
		
		// The candidates the user chose in the tools panel stand for the storey's external walls.
		if (externalWallsCandidates.containsKey(sto))
		{
			// The stored candidates are copied into a fresh Vector, so a caller modifying the
			// returned Vector leaves the map unchanged.
			walls.addAll((Collection)externalWallsCandidates.get(sto));
		}
		else if (model != null)
		{
			Object[] existingCompartments = sto.getRelated(SContains.class, true, SGrossAreaCompartment.class).toArray();

			if (existingCompartments.length == 0)
			{
				// Side effect: if the storey has no gross area compartments yet, they are generated
				// here and the lookup is repeated. Later calls then find them and skip the
				// generation.
				CompartmentationPlugin.getInstance().createCompartments(SGrossAreaCompartment.class,4);
				existingCompartments = sto.getRelated(SContains.class, true, SGrossAreaCompartment.class).toArray();
			}

			// Walls are collected from every gross area compartment of the storey, in
			// compartment order. The result is empty, never null, when there is no current model.
			for (int i = 0; i < existingCompartments.length; ++i)
			{
				SGrossAreaCompartment compartment = (SGrossAreaCompartment)(Object)existingCompartments[i];
				// Walls bounding each compartment are appended compartment by compartment.
				walls.addAll(compartment.getRelated(SBoundedBy.class, true, SWall.class));
			}
		}

		return walls;
	}

	static boolean ringsClosed(SBuildingStorey sto)
	{
		// Wall geometry is not inspected: the result is true exactly when a current model exists
		// and the storey contains at least one gross area compartment.
		Model model = (Model)(Object)ProductModelHandlingPlugin.getInstance().getCurrentModel();
		
		if (model != null)
		{
			SortedSet compartments = sto.getRelated(SContains.class, true, SGrossAreaCompartment.class);

			if (compartments.isEmpty()) {
				// Generation is attempted at most once per call; if the storey still has no
				// compartments, it counts as not closed.
				CompartmentationPlugin.getInstance().createCompartments(SGrossAreaCompartment.class,4);
				compartments = sto.getRelated(SContains.class, true, SGrossAreaCompartment.class);
			}

			if (!compartments.isEmpty()) {
				return true;
			}
		}
		return false;
	}

	/**
	 * The external wall candidates chosen in the tools panel, by storey.
	 */
	private static HashMap externalWallsCandidates = new HashMap();

	static void setExternalWallsCandidate(SBuildingStorey sto, Collection walls)
	{
		// Copies the collection, so later changes by the caller do not affect the stored
		// candidates. A second call for the same storey replaces the earlier entry.
		externalWallsCandidates.put(sto, new Vector(walls));
	}

	/**
	 * Returns the number of corners of each external wall ring polygon of the storey: the points
	 * where its outline turns.
	 */
	static Vector getNumberOfCornerPoints(SBuildingStorey sto) {
		Vector numbers = new Vector();
		Enumeration enu = getExternalWallsPolygons(sto).elements();
		while (enu.hasMoreElements())
		{
			Vector polygon = (Vector)enu.nextElement();
			int corners = 0;
			// Each vertex b is tested against its neighbours a and c, with the indices wrapping so
			// the first and last vertices close the ring. An empty polygon gives 0 corners.
			for (int i = 0; i < polygon.size(); i++)
			{
				Point a = (Point)polygon.get((i + polygon.size() - 1) % polygon.size());
				Point b = (Point)polygon.get(i);
				Point c = (Point)polygon.get((i + 1) % polygon.size());
				// 2D cross product of edges a→b and b→c. For (0,0), (1000,0), (1000,1000) it is
				// 1000·1000 = 1e6; for a point midway on a straight edge it is 0.
				double cross = (b.x - a.x) * (c.y - b.y) - (b.y - a.y) * (c.x - b.x);
				// The threshold scales with the two edge lengths, so the test depends on the turn
				// angle, not the drawing size: 1e6 beats 1e-6·1000·1000 = 1. A repeated point
				// gives a zero threshold and a zero cross product, so it is not counted.
				if (Math.abs(cross) > 1e-6 * a.distance(b) * b.distance(c)) {
					corners++;
				}
			}
			// One count per polygon, in the order produced by getExternalWallsPolygons.
			numbers.add(new Integer(corners));
		}
		return numbers;
	}

	/**
	 * Returns the plan polygons of the storey's external wall rings, each a Vector of Points: the
	 * footprints of its gross area compartments.
	 */
	static Vector getExternalWallsPolygons(SBuildingStorey sto) {
		Vector polygons = new Vector();
		// Only reads existing compartments, in the sorted set's order; a storey without any yields
		// an empty Vector.
		Iterator ite = sto.getRelated(SContains.class, true, SGrossAreaCompartment.class).iterator();
		while (ite.hasNext())
		{
			Point[] footprint = ((SGrossAreaCompartment)ite.next()).getFootprint();
			// Compartments without a footprint are skipped, so there can be fewer polygons than
			// compartments.
			if (footprint != null) {
				polygons.add(new Vector(Arrays.asList(footprint)));
			}
		}
		return polygons;
	}
}
