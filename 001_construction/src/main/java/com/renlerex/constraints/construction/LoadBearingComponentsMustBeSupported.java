package com.renlerex.constraints.construction;

import com.renlerex.sae.geometry.GeomUtils2D;
import com.renlerex.sae.geometry.Point;
import com.renlerex.sae.greenox.DecisionState;
import com.renlerex.sae.greenox.DefaultConstraint;
import com.renlerex.sae.greenox.DefaultTableParameterModel;
import com.renlerex.sae.greenox.EnumerationParameter;
import com.renlerex.sae.greenox.LengthMeasureParameter;
import com.renlerex.sae.greenox.Problem;
import com.renlerex.sae.greenox.ProblemCategory;
import com.renlerex.sae.greenox.TableParameter;
import com.renlerex.sae.greenox.TableParameterSettingPanel;
import com.renlerex.sae.redox.Entity;
import com.renlerex.sae.redox.IssueSeverity;
import com.renlerex.sae.renlerex.SEntity;
import com.renlerex.sae.renlerex.construction.SBeam;
import com.renlerex.sae.renlerex.construction.SColumn;
import com.renlerex.sae.renlerex.construction.SElement;
import com.renlerex.sae.renlerex.construction.SModel;
import com.renlerex.sae.renlerex.construction.SObject;
import com.renlerex.sae.renlerex.construction.SSlab;
import com.renlerex.sae.renlerex.construction.SWall;
import com.renlerex.sae.ui.Ui;
import com.renlerex.sae.util.LocalizedString;
import com.renlerex.saf.plugins.layoutplugin.LayoutPlugin;
import com.renlerex.saf.plugins.modelhandling.BuildingIndustryDomains;
import com.renlerex.saf.plugins.modelsearchtreeplugin.ModelSearchTreePlugin;
import com.renlerex.saf.plugins.unitsettingplugin.LengthFormat;
import com.renlerex.saf.plugins.unitsettingplugin.PercentFormat;
import com.renlerex.saf.plugins.unitsettingplugin.UnitSettingPlugin;
import com.renlerex.saf.plugins.visualizationplugin.VisualizationInterface;
import com.renlerex.saf.plugins.visualizationplugin.VisualizationTask;
import com.renlerex.saf.plugins.visualizationplugin.VisualizerInterface;
import com.renlerex.sai.pmi.IComponent;

import java.awt.geom.Area;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;
import java.util.TreeSet;
import java.util.Vector;

import javax.swing.JTable;
import javax.swing.table.TableModel;

/**
 * A checking rule class implementing the rule which tests that all load
 * bearing components are supported by load bearing components.
 */
public class LoadBearingComponentsMustBeSupported extends DefaultConstraint
{

    /**
     * Keep this fixed so rules saved earlier still deserialize.
     */
    private static final long serialVersionUID = -7452976032521119356L;

    //Constants
    final private static double COLUMN_SUPPORT_RATIO = 0.97;
    
    final private static double DEFAULT_SUPPORT_RATIO = 0.8;
    
    /**
     * Vertical half-height of the search window around an element's bottom (for supports) or top
     * (for supported components), in model length units.
     */
    final private static double SEARCH_DISTANCE = 500.0;

    //The constraint name
    private static final LocalizedString constraintName = new LocalizedString(
            "en", "Load Bearing Components Must Be Supported");

    //The constraint description
    private static final LocalizedString constraintDescription = new LocalizedString(
            "en",
            "This rule checks that all load bearing components are supported by load bearing components.");

    //The name of the "only check selected models" parameter
    private static final LocalizedString checkedModelsName = new LocalizedString(
            "en", "Checked Discipline");

    //The description of the "only check selected models" parameter
    private static final LocalizedString checkedModelsDesc = new LocalizedString(
            "en",
            "Components in models with selected discipline are taken into account.");

    //The name of the load bearing components parameter
    private static final LocalizedString loadBearingTypesName = new LocalizedString(
            "en", "Load Bearing Components");

    //The description of the load bearing components parameter
    private static final LocalizedString loadBearingTypesDesc = new LocalizedString(
            "en", "This table includes all load bearing construction types.");

    //The column headers of the load bearing components parameter
    private static final LocalizedString columnCompTypeName = new LocalizedString(
            "en", "Component");
    private static final LocalizedString columnConstructionTypeName = new LocalizedString(
            "en", "Construction Type");
    private static final LocalizedString columnIsFootingName = new LocalizedString(
            "en", "Is Footing");

    //The tool tips of the column headers of the load bearing components parameter
    private static final LocalizedString columnCompTypeDesc = new LocalizedString(
            "en", "Load bearing component");
    private static final LocalizedString columnConstructionTypeDesc = new LocalizedString(
            "en", "Load bearing construction type");
    private static final LocalizedString columnIsFootingDesc = new LocalizedString(
            "en",
            "If the type can be used as a footing, this value should be selected.");

    // The name of the tolerance parameter
    private static final LocalizedString toleranceName = new LocalizedString(
            "en", "Tolerance");

    // The description of the tolerance parameter
    private static final LocalizedString toleranceDesc = new LocalizedString(
            "en",
            "Accepted gap or intersection height between supported and supporting components.");

    // String for domain check
    private static final LocalizedString allDomains = new LocalizedString("en",
            "All");

    // The issue name for case: not supported elements
    private static final LocalizedString issueCompConstTypes = new LocalizedString(
            "en", "{0}, {1}");

    private static final LocalizedString issueNoSupportDesc = new LocalizedString(
            "en",
            "{0} components, whose type is {1} are not supported by any load bearing component.");

    private static final LocalizedString issueCompName = new LocalizedString(
            "en", "{2}");

    // The issue descriptions for case: supporting components are too far
    // away/intersecting

    private static final LocalizedString issueTooFarDesc = new LocalizedString(
            "en",
            "Supporting components of {2} are located too far under the component. The allowed gap between components is {3}, but the gap is {4}.");

    private static final LocalizedString issueIntersectingDesc = new LocalizedString(
            "en",
            "Supporting components of {2} are intersecting with the component. " +
            "The allowed intersection is {3}, but the intersection is {4}.");

    // The issue description for case: supporting components are tilting
    private static final LocalizedString issueTiltingCompDesc = new LocalizedString(
            "en",
            "Supporting components of {2} are located so, that the component is tilting.");
    
    private static final LocalizedString issueWrongLocationDesc = new LocalizedString(
            "en",
            "{2} is located so, that only {3} is used to support.");

    // Descriptions for 'no data found'
    private static final LocalizedString issueNoDataName = new LocalizedString(
            "en", "No Data");

    private static final LocalizedString issueNoDataDesc = new LocalizedString(
            "en", "Load Bearing Component Types table has no rows.");

    private static final LocalizedString issueInadequateDataName = new LocalizedString(
            "en", "{0} value is missing in row {1}");

    private static final LocalizedString issueInadequateDataDesc = new LocalizedString(
            "en",
            "There are no value in {0} column in row {1}, where {2} is {3}.");

    private static final LocalizedString issueNoDomainName = new LocalizedString(
            "en", "No Model with Required Discipline");

    private static final LocalizedString issueNoDomainDesc = new LocalizedString(
            "en", "There is no model with required discipline ({0}).");

    //The name of the problem category for no supporting components
    private static final LocalizedString catNoSupportingComps = new LocalizedString(
            "en", "No Supporting Components");

    //The name of the problem category for supporting components too far away
    private static final LocalizedString catSupportingCompsTooFar = new LocalizedString(
            "en", "Supporting Components Are Too Far");

    // The name of the problem category for supporting components intersecting
    // with the component
    private static final LocalizedString catSupportingCompsIntersecting = new LocalizedString(
            "en", "Supporting Components Are Intersecting");

    // The name of the problem category for supported components tilting
    private static final LocalizedString catTiltingSupportedComps = new LocalizedString(
            "en", "Supported Components Are Tilting");

    private static final LocalizedString catWrongLocation = new LocalizedString(
            "en", "Wrong Location");

    // The name of the problem category for inadequate information
    private static final LocalizedString catInadequateInfo = new LocalizedString(
            "en", "Inadequate Information");

    // The name of the sub category for component and construction type
    private static final LocalizedString catCompConstTypes = new LocalizedString(
            "en", "{0}, {1}");

    // The name of the problem category for missing discipline
    private static final LocalizedString catNoDomainName = new LocalizedString(
            "en", "No Discipline");

    //Constant for names of the control parameter's table's columns
    LocalizedString[] columnNames = { columnCompTypeName,
            columnConstructionTypeName, columnIsFootingName };

    //Constant for the control parameter's table's tooltips 
    LocalizedString[] columnToolTips = { columnCompTypeDesc,
            columnConstructionTypeDesc, columnIsFootingDesc };

    //The control parameter for load bearing ccomponent types.
    private TableParameter cpLoadBearingTypes = new TableParameter(
            "loadBearingTypes", loadBearingTypesName, loadBearingTypesDesc,
            columnNames, columnToolTips);

    //The control parameter for tolerance.
    private LengthMeasureParameter cpTolerance = new LengthMeasureParameter(
            "tolerance", toleranceName, toleranceDesc, new Double(20));

    //Vector for control parameter for discipline related check.   
    Vector domains = new Vector();

    //The control parameter for discipline related check.
    private EnumerationParameter cpCheckedDomains = new EnumerationParameter(
            "checkedDomains", checkedModelsName, checkedModelsDesc, domains);

    /**
     * Indexes into the rows of cpLoadBearingTypes. They must match the order of columnNames and
     * columnToolTips.
     */
    private static final int COMPONENTTYPECOLUMN = 0;
    private static final int CONSTRUCTIONTYPECOLUMN = 1;
    private static final int ISFOOTINGCOLUMN = 2;

    // For discipline related check. Boolean-variable is initialized in preCheck-method.
    // If true, check the constraint. transient is used, so that variable is not serialized.
    transient boolean isCheckeable = false;

    /**
     * The classes of the entities that are checked
     */
    private final static Class[] CHECKED_CLASSES = new Class[] { SWall.class,
            SSlab.class, SColumn.class, SBeam.class, SObject.class };

    /**
     * Constructor
     */
    public LoadBearingComponentsMustBeSupported()
    {
        // All parameters are registered before initUiComponents, which builds the table's settings
        // panel from cpLoadBearingTypes.
        addControlParameter(cpCheckedDomains);
        addControlParameter(cpLoadBearingTypes);
        addControlParameter(cpTolerance);        
        // Every SElement reaches check; the load-bearing table and discipline then filter which
        // ones are actually checked.
        setEntityClass(SElement.class);
        setName(constraintName);
        setExplanation(constraintDescription);
        setAuthor("Renlerex, Inc");
        // For control parameter, populate domains vector      
        domains.add("All");
        BuildingIndustryDomains[] doms = BuildingIndustryDomains.getAllDomains();
        for (int i=0; i<doms.length; i++)
            domains.add(doms[i]);
        //default value
        cpCheckedDomains.getEnumValue().setSelectedItem(BuildingIndustryDomains.STRUCTURAL_ELEMENTS);
        initUiComponents();       
    }

    /**
     *
     * Version string
     *
     */
    public String getVersion()
    {
        return "1.0.1";
    }

    /**
     * 
     * Release date
     * 
     */
    public String getReleaseDate()
    {
        return "08.06.2006";
    }

    /**
     * 
     * Author's tag
     * 
     */
    public String getAuthorTag()
    {
        return "SOL";
    }

    /**
     * 
     * Constraint UID
     * 
     */
    public String getConstraintUID()
    {
        return "201";
    }
    

    /**
     * Deserializes the object and initialzes the transient variables.
     * 
     * @param ois
     *            Object input stream.
     * @exception ClassNotFoundException
     *                Thrown when deserialization fails.
     * @exception IOException
     *                Thrown when deserialization fails.
     */
    private void readObject(ObjectInputStream ois) throws ClassNotFoundException, IOException
    {
        ois.defaultReadObject();

        // When the stream has no value for this field, a parameter with the full choice list is
        // created and "All" is selected, so every discipline is checked as before.
        if (cpCheckedDomains == null) {
            Vector domains = new Vector();
            domains.add("All");
            BuildingIndustryDomains[] doms = BuildingIndustryDomains.getAllDomains();
            for (int i=0; i<doms.length; i++)
                domains.add(doms[i]);
            this.cpCheckedDomains = new EnumerationParameter("checkedDomains", checkedModelsName, checkedModelsDesc, domains);
            cpCheckedDomains.getEnumValue().setSelectedItem("All");
    
        }
          
        
        // The settings panel, column classes, editors and renderers are set up again after
        // deserialization, as in the constructor.
        initUiComponents();
    }

    

    /**
     * Initializes the settings panels.
     */
    private void initUiComponents()
    {

        // create settings panels

        BuildingIndustryDomains[] domains = { BuildingIndustryDomains.ARCHITECTURE, BuildingIndustryDomains.STRUCTURAL_ELEMENTS };
        // A newly added table row defaults to walls of any construction type ("*"), not footing.
        Object[] defaultValues = new Object[] { SWall.class, "*", Boolean.FALSE };
        
        TableParameterSettingPanel pan = ConstraintUtils.setComponentTableParameterSettingsPanel(
                cpLoadBearingTypes, COMPONENTTYPECOLUMN, defaultValues, false, domains);

        JTable myTable = pan.getTable();
        DefaultTableParameterModel tableModel = (DefaultTableParameterModel)myTable.getModel();
        // The column classes decide which of the default editors and renderers set below each
        // column gets. These must match the Class, String and Boolean values read in
        // isBearingElement, isFooting and preCheck.
        tableModel.setColumnClass(COMPONENTTYPECOLUMN, Class.class);
        tableModel.setColumnClass(CONSTRUCTIONTYPECOLUMN, String.class);
        tableModel.setColumnClass(ISFOOTINGCOLUMN, Boolean.class);
        myTable.setDefaultEditor(Class.class, ConstraintUtils.getDefaultClassTableCellEditor(domains));
        // The construction type editor reads the component column of the same row, so it depends
        // on COMPONENTTYPECOLUMN.
        myTable.setDefaultEditor(String.class, ConstraintUtils.getConstructionTypeCellEditor(tableModel, COMPONENTTYPECOLUMN));
        myTable.setDefaultRenderer(Class.class, ConstraintUtils.getDefaultClassTableCellRenderer());

        // Renderer for control parameter with discipline related check
        cpCheckedDomains.setRenderer(Ui.getDomainListCellRenderer());
               
    }
    
    private boolean isInCheckedDomain(SElement ent) {
        
    	// "All" selected: components of every discipline are checked
    	if (cpCheckedDomains.getEnumValue().getSelectedItem().equals("All"))
    		return true;
        
    	// Check the domain the entity belongs to 
        BuildingIndustryDomains dom = ((SModel) ent.getModel()).getDomain();  
        return (cpCheckedDomains.getEnumValue().getSelectedItem().equals(dom));  
   }
    
    
    // bearing elements of all elements once tested
    private boolean isBearingElement(SElement ent)
    {
        // Results are cached per entity for the length of one run. The maps are transient, so
        // after deserialization they are null until preCheck assigns new ones. preCheck must
        // therefore run before this is called.
        Boolean result = (Boolean)bearingElements.get(ent);
        if(result == null)
        {
        	result = Boolean.FALSE;
            // Check if entity belongs to checked domain
        	if (!isInCheckedDomain(ent))
        		result = Boolean.FALSE;
        	else {
	            TableModel tm = cpLoadBearingTypes.getTableModel();
	            String myType = ent.getType(true);
	            for(int i=0;i<tm.getRowCount();i++)
	            {
	                Class clazz = (Class)tm.getValueAt(i,
	                        COMPONENTTYPECOLUMN);
	                // The first row whose class matches and whose construction type pattern
	                // includes the entity's type makes it bearing. Rows with a blank type are
	                // skipped.
	                if(clazz != null && clazz.isInstance(ent))
	                {
	                    String typ = (String)tm.getValueAt(i,
                                CONSTRUCTIONTYPECOLUMN);
	                    if(typ != null && !typ.trim().equals(""))
	                        if(ConstraintUtils.isValueIncluded(typ, myType, false))
	                        {
	                            result = Boolean.TRUE;
	                            break;
	                        }
	                }
	            }
        }
         	
            bearingElements.put(ent, result);
        }
        
        return result.booleanValue();
    }

    // footing elements of all elements once tested
    private boolean isFooting(SElement ent)
    {
        Boolean result = (Boolean)footingElements.get(ent);
        if(result == null)
        {
            result = Boolean.FALSE;
            // Check if entity belongs to checked domain
            if (!isInCheckedDomain(ent))
        		result = Boolean.FALSE;
        	else {
	        
        	TableModel tm = cpLoadBearingTypes.getTableModel();
            String myType = ent.getType(true);
            for(int i = 0; i < tm.getRowCount(); i++) {
                Class clazz = (Class)tm.getValueAt(i,
                        COMPONENTTYPECOLUMN);
                if(clazz != null && clazz.isInstance(ent))
                {
                    String typ = (String)tm.getValueAt(i,
                            CONSTRUCTIONTYPECOLUMN);
                    if(typ != null && !typ.trim().equals(""))
                        if(ConstraintUtils.isValueIncluded(typ, myType, false))
                        {
                            Object value = tm.getValueAt(i, ISFOOTINGCOLUMN);                                
                            if (value instanceof Boolean)                                   
                                result = (Boolean)value;                               
                            break;
                        }
                }
            }
        }

            footingElements.put(ent, result);
        }
        return result.booleanValue();
    }

    /**
     * Returns whether the rule has the needed components in the model for the rule to check anything
     */
    public boolean isEvaluationPossible()
    {
        // Evaluation is possible when any component of a checked class exists, regardless of the
        // table or the discipline setting.
        for (int i = 0; i < CHECKED_CLASSES.length; i++) {
            if (getTargetModel().getComponentCount(CHECKED_CLASSES[i], true) > 0) {
                return true;
            }
        }
        
        return false;
    }

    /**
     * Returns the comment shown when the rule is irrelevant for the model.
     */
    public String getIrrelevantComment()
    {
        return ConstraintUtils.getCommonIrrelevantComment(CHECKED_CLASSES);
    }

    /**
     * Tells whether the settings panel is shown
     */
    public boolean hasSettingsPanel()
    {
        return true;
    }

    transient private HashMap bearingElements = new HashMap();

    transient private HashMap footingElements = new HashMap();
    
    // Method canBeChecked checks, if there is model in the model tree with selected discipline. 
    // Returns true, if true.
    private boolean canBeChecked() {
    	isCheckeable = false;
    	// If in "control parameter" there is selected "All", every entities are checked    	
    	if (!cpCheckedDomains.getEnumValue().getSelectedItem().equals("All")) {
    		BuildingIndustryDomains dom = (BuildingIndustryDomains) cpCheckedDomains.getEnumValue().getSelectedItem();   
    		SModel mod = (SModel) getTargetModel();
            SModel[] allMods = (SModel[]) mod.findAll(SModel.class);       
            for(int i = 0; i < allMods.length; i++) {
            	if (allMods[i].getDomain().equals(dom)) {
            		isCheckeable = true;
            		break;
            	}
            }
    	}
    	else isCheckeable = true;
            	
    	return isCheckeable;         	
    }
    
    /**
     * Invoked before the main loop of the checker to perform necessary
     * initializations and check that the load bearing types table has
     * complete rows. If any problems are found, an issue is created for each
     * problem.
     */
    public void preCheck()
    {
        // Fresh caches for each run, so table or discipline changes since the last run take
        // effect.
        bearingElements = new HashMap();
        footingElements = new HashMap();

        // Issue, if there is no model with required disciplie
        if (!canBeChecked()) {
        	createNonExistingDomainIssue();      	
        	return;
        }
                
        TableModel tm = cpLoadBearingTypes.getTableModel();

        boolean hasValues = false;

        for(int i = 0; i < tm.getRowCount(); i++)
        {
            Class clazz = (Class)tm
                    .getValueAt(i, COMPONENTTYPECOLUMN);
            String type = (String)tm
                    .getValueAt(i, CONSTRUCTIONTYPECOLUMN);
            // A type of only whitespace is treated as missing.
            if(type != null && type.trim().equals(""))
                type = null;
            if(clazz != null && type != null)
                hasValues = true;

            // A row with exactly one of class and type filled gets its own issue. That also sets
            // hasValues, so the No Data issue only appears when every row is completely empty or
            // there are no rows.
            if((clazz != null || type != null)
                    && (clazz == null || type == null))
            {
                createNoValueInRowIssue(i, clazz, type);
                hasValues = true;
            }
        }

        if(!hasValues)
        {
            createNoDataIssue();
        }
    }

    /**
     * Invoked for every component to be checked in the model. Load bearing
     * components that are not footings are checked for their supporting
     * components. Load bearing walls and columns are also checked for how
     * much of their area supports the components above them.
     * 
     * @param ent
     *            The component that is to be checked
     */
    public void check(Entity ent)
    {
    	// isCheckeable is transient and starts false, so nothing is checked until preCheck has run
    	// canBeChecked.
    	if (!isCheckeable)
    		return;
    	
    	SElement supported = (SElement)ent;
        if (!isBearingElement(supported)) {
            return;
        }
        else if (!isFooting(supported)) {
            Set bearingEles = getBearingElements(supported);
            if (bearingEles.isEmpty())
                createNoSupportElementsIssue(supported);
            else {
            	// Tilting and distance issues are independent: one supported component can get a
            	// tilting issue and several too-far or intersecting issues in the same pass.
            	if (isTilting(supported, bearingEles))
            		createTiltingComponentIssues(supported, bearingEles);
            	ArrayList tooFar = new ArrayList();
                ArrayList tooClose = new ArrayList();
                getWrongDistanceElements(supported, bearingEles, tooClose,
                		tooFar, cpTolerance.getDoubleValue());
                Iterator iter = tooFar.iterator();
                while (iter.hasNext()) {
                	DistanceElement ele = (DistanceElement)iter.next();
                	createTooFarAwayIssue(supported, ele.element, ele.absDistance);
                }
                Iterator closeIter = tooClose.iterator();
                while (closeIter.hasNext()) {
                	DistanceElement ele = (DistanceElement)closeIter.next();
                	createIntersectingIssue(supported, ele.element, ele.absDistance);
                }
            }
        }
        // supporting element must be wall or column
        if(supported instanceof SColumn || supported instanceof SWall) {
	        Set supportedEles = getSupportedElements(supported);
	        if (!supportedEles.isEmpty()) {
	        	// Columns must cover a larger share than walls (COLUMN_SUPPORT_RATIO against
	        	// DEFAULT_SUPPORT_RATIO). The ratio is compared after it has been rounded to two
	        	// decimals.
	        	double minRatio = (supported instanceof SColumn) ?
	        		COLUMN_SUPPORT_RATIO : DEFAULT_SUPPORT_RATIO;
	        	double supportAreaRatio = getSupportedAreaRatio(supported, supportedEles);
	        	if (supportAreaRatio < minRatio)
	        		createWrongLocationIssue(supported, supportedEles, supportAreaRatio);
	        }        
        }

    }

    /**
     * Invoked after the main loop of the checker. This method clears the
     * cached bearing and footing results of the components.
     */
    public void postCheck()
    {
        // The caches are cleared after the run so entity references are not kept between runs.
        bearingElements.clear();
        footingElements.clear();
    }

    /**
     * Returns true, meaning tilting, when no supporting area overlaps the element's plan area at
     * all. Otherwise the element tilts when its footprint centroid lies outside the convex hull of
     * the overlap.
     */
    private boolean isTilting(SElement element, Set bearingEles) {
    	boolean result = true;
        Point[] footprint = LayoutPlugin.getFootprint(element);    
        Point centroid = new Point();
    	GeomUtils2D.polygonCentroid(footprint, centroid);
    	Area area = new Area();
    	Iterator iter = bearingEles.iterator();
    	while (iter.hasNext()) {
    		Area bearingArea = LayoutPlugin.getArea((SElement)iter.next());
    		area.add(bearingArea);
    	}
    	// Only the part of the supports under the element counts. A wide slab below cannot move
    	// the hull beyond the element's own outline.
    	area.intersect(LayoutPlugin.getArea(element));
    	if (!area.isEmpty()) {
    		Point[] convexHull = LayoutPlugin.areaToConvexHull(area);
    		// is centroid of element inside bearing polygon
    		result = !GeomUtils2D.pointInPolygon(centroid, convexHull);
    	}
    
    	return result;
    }
    
    private void getWrongDistanceElements(SElement element,
    		Set candidates, ArrayList tooClose, 
			ArrayList tooFar, double tolerance)
    {
    	Point elementLower = new Point(); 
    	Point elementUpper = new Point(); 
    	Point candidateUpper = new Point();
    	Point candidateLower = new Point();
    	ArrayList wrongElements = new ArrayList();     

        ModelSearchTreePlugin mst = ModelSearchTreePlugin.getInstance();
        // Only a component with bounds is examined; without them, both lists stay empty. A
        // candidate whose top lies within the tolerance of the element's bottom is accepted as
        // support, and its plan area is removed from elementArea. Every other candidate is kept as
        // a wrong-distance candidate. Example with tolerance 20: element bottom at 3000 and
        // candidate top at 2970 gives zDistance 30, a gap. Candidate top at 3010 gives -10; since
        // |-10| < 20, it counts as support.
        if (mst.getBounds(element, elementLower, elementUpper)) {
        	Area elementArea = LayoutPlugin.getAreaCopy(element); 
        	Iterator iter = candidates.iterator();
        	while (iter.hasNext()) {
        		SElement candidate = (SElement)iter.next();
        		if (mst.getBounds(candidate, candidateLower, candidateUpper)) {
        			// element bottom - candidate top
        			double zDistance = elementLower.z - candidateUpper.z;
        			// element top - candidate bottom
        			if (elementUpper.z - candidateLower.z > tolerance) {
        				if (Math.abs(zDistance) >= tolerance) 
        					wrongElements.add(new DistanceElement(candidate, zDistance));
        				else // candidate is under the element
        					elementArea.subtract(LayoutPlugin.getArea(candidate));
        			}
        		}
        	}
        	// If accepted supports already cover the whole footprint, nothing is reported, even
        	// when other candidates are badly placed.
        	if (!wrongElements.isEmpty() && !elementArea.isEmpty()) {
        		// Sorted by absolute distance, nearest first. Each wrong candidate then claims
        		// only the footprint not yet claimed by accepted supports or nearer wrong
        		// candidates. A far candidate hidden entirely behind a nearer one produces no
        		// issue.
        		Collections.sort(wrongElements);
        		// for intersecting area
        		Area tmp = new Area();
        		Iterator wrongIter = wrongElements.iterator();
        		while (wrongIter.hasNext()) {
        			DistanceElement wrong = (DistanceElement)wrongIter.next();
        			tmp.reset();
        			tmp.add(LayoutPlugin.getArea(wrong.element));
        			tmp.intersect(elementArea);
        			double tmpArea = LayoutPlugin.getArea(tmp);
        			// Overlaps of 0.0001 or less in plan area are treated as none, so edge contact
        			// alone does not report a candidate.
        			if (tmpArea > 0.0001) {
        				elementArea.subtract(tmp);
        				// A positive distance means the candidate's top is below the element's
        				// bottom, a gap. Zero or negative means they overlap in height.
        				if (wrong.distance > 0d)
        					tooFar.add(wrong);
        				else tooClose.add(wrong);
        			}
        		}
        	}
        }
      
    }
 
    /**
     * One wrong-distance candidate. distance keeps the sign (positive gap, negative overlap) used
     * to pick the issue type; absDistance is the value shown and sorted on.
     */
    private class DistanceElement implements Comparable
	{
		private final SElement element;
		
		private final double distance;

		private final double absDistance;

		private DistanceElement(SElement element, double distance)
		{
			this.element = element;
			this.distance = distance;
			absDistance = Math.abs(distance);
		}
		
		public int compareTo(Object other)
		{
			// Orders by ascending absDistance. It never returns 0, so candidates at equal distance
			// keep no fixed order relative to each other.
			return  ((DistanceElement)other).absDistance > absDistance ? -1 : 1;
		}		
	}
    
    private double getSupportedAreaRatio(SElement bearingElement,
    		Set supportedElements) {
    	double result = 1d;
    	Area bearingArea = LayoutPlugin.getArea(bearingElement);
    	Area area = new Area();
    	Iterator iter = supportedElements.iterator();
    	while (iter.hasNext())
    		area.add(LayoutPlugin.getArea((SElement)iter.next()));
    	// Only the part of the supported components above this wall or column counts; whatever
    	// lies beyond its outline is cut away.
    	area.intersect(bearingArea);
    	double bearingAreaValue = LayoutPlugin.getArea(bearingArea);
    	double supportedAreaValue = LayoutPlugin.getArea(area);
    	// Returns 1 when the bearing area is not larger than the overlap, including a zero bearing
    	// area, so no wrong-location issue follows. Otherwise the ratio is rounded to two
    	// decimals. Example: bearing area 2.0, overlap 1.234 gives round(61.7) = 62, then 0.62.
    	if (bearingAreaValue > supportedAreaValue) {
    		// ratio is rounded to two decimals
    		result = Math.round(supportedAreaValue / bearingAreaValue  * 100d) / 100d;
    	}
    	return result;
    }
    
    private Set getBearingElements(SElement element)
    {
    	HashSet result = new HashSet();
    	Point searchLower = new Point();
    	Point searchUpper = new Point();
    	
		ModelSearchTreePlugin mst = ModelSearchTreePlugin.getInstance();
		// The search window is the element's plan bounds, with z narrowed to SEARCH_DISTANCE
		// either side of the element's bottom. Example: bottom at 3000 searches for candidate tops
		// between 2500 and 3500. An element without bounds gets an empty set, which check reports
		// as unsupported.
		if (mst.getBounds(element, searchLower, searchUpper)) {

			double bottom = searchLower.z;

			searchLower.z = bottom - SEARCH_DISTANCE;
			searchUpper.z = bottom + SEARCH_DISTANCE;

			// The query is limited to CHECKED_CLASSES. Any other element class is never found as
			// support.
			IComponent[] candidates = mst.search(searchLower, searchUpper,
					CHECKED_CLASSES, 0d);

			Point candidateUpper = new Point();
			Area entArea = LayoutPlugin.getArea(element);

			for (int i = 0; i < candidates.length; i++) {

				// The element's own bounds fall in the window, so it is skipped by identity.
				if (candidates[i] == element)
					continue;

				// Only components that are themselves load bearing in the checked discipline can
				// support. The same cache as the outer check is used, so each candidate is
				// classified once per run.
				if (isBearingElement((SElement) candidates[i])) {
					if (mst.getBounds(candidates[i], null, candidateUpper)
							&& candidateUpper.z >= searchLower.z
							&& candidateUpper.z <= searchUpper.z) {

						Area candidateArea = LayoutPlugin
								.getAreaCopy(candidates[i]);
						// Area.intersect modifies its receiver, so the intersection is done on the
						// area from getAreaCopy and entArea stays unchanged for the next
						// candidate.
						candidateArea.intersect(entArea);
						if (!candidateArea.isEmpty())
							result.add(candidates[i]);
					}
				}
			}
		}
		return result;
    }
    
    private Set getSupportedElements(SElement element)
    {
    	HashSet result = new HashSet();
    	Point searchLower = new Point();
    	Point searchUpper = new Point();
    	
		ModelSearchTreePlugin mst = ModelSearchTreePlugin.getInstance();
		// This is the mirror of getBearingElements: candidates whose bottom lies within
		// SEARCH_DISTANCE of this element's top and whose plan area overlaps it. Candidates here
		// are not filtered by isBearingElement, so any checked class resting on the element
		// counts.
		if (mst.getBounds(element, searchLower, searchUpper)) {

			double top = searchUpper.z;

			searchLower.z = top - SEARCH_DISTANCE;
			searchUpper.z = top + SEARCH_DISTANCE;

			IComponent[] candidates = mst.search(searchLower, searchUpper,
					CHECKED_CLASSES, 0d);

			Point candidatelower = new Point();
			Area entArea = LayoutPlugin.getArea(element);

			for (int i = 0; i < candidates.length; i++) {

				if (candidates[i] == element)
					continue;
				
				// A null upper point asks only for the lower bound; the candidate must still have
				// bounds to be considered.
				if (mst.getBounds(candidates[i], candidatelower, null)
						&& candidatelower.z >= searchLower.z
						&& candidatelower.z <= searchUpper.z) {

					Area candidateArea = LayoutPlugin.getAreaCopy(candidates[i]);
					candidateArea.intersect(entArea);
					if (!candidateArea.isEmpty())
						result.add(candidates[i]);
				}		
			}
		}
		return result;
    }
    
    /**
     * Creates an issue for a value missing in the component or construction
     * type column.
     * 
     * @param row
     *            The number of the row where data is missing.
     * @param clazz
     *            The class of the item in the row
     * @param type
     *            The type of the item in the row
     */
    private void createNoValueInRowIssue(int row, Class clazz, String type)
    {
        String missingData = columnCompTypeName.getValue();
        String existData = columnConstructionTypeName.getValue();
        String data;

        // With no class, the type text is shown as the existing value. Otherwise the localized
        // class name is shown and the construction type is reported as missing.
        if(clazz == null)
        {
            data = type;
        } else
        {
            missingData = columnConstructionTypeName.getValue();
            existData = columnCompTypeName.getValue();
            data = SEntity.getLocalizedClassName(clazz);
        }
        // Argument order follows the templates. The name uses {0} missing column and {1} row; the
        // description also uses {2} filled column and {3} its value.
        String[] args = new String[] { missingData, String.valueOf((row + 1)),
                existData, data };

        // The key carries the 1-based row number, so each incomplete row has its own key. The
        // sorter key keeps the 0-based row index.
        String probKey = "NoDataInRow" + args[1];
        Problem prob = createProblem(probKey, IssueSeverity.NORMAL);
        prob.setSorterKey(new Integer(row));
        prob.setName(MessageFormat.format(issueInadequateDataName.getValue(),
                args));

        prob.setGeneratedComment(MessageFormat.format(
                issueInadequateDataDesc.getValue(), args));

        ProblemCategory probCat = getCategory("InadequateInformation");

        probCat.addIssue(prob);
        probCat.setName(catInadequateInfo.getValue());
    }

    /**
     * Creates an issue for a table without data.
     */
    private void createNoDataIssue()
    {
        String probKey = "NoData";
        Problem prob = createProblem(probKey, IssueSeverity.NORMAL);
        prob.setName(issueNoDataName.getValue());
        prob.setGeneratedComment(issueNoDataDesc.getValue());

        ProblemCategory probCat = getCategory("InadequateInformation");

        probCat.addIssue(prob);
        probCat.setName(catInadequateInfo.getValue());
    }

    /**
     * Creates an issue for a component with no supporting components with
     * required type
     * 
     * @param ent
     *            The component that has no required supporting components.
     */
    private void createNoSupportElementsIssue(SElement ent)
    {
        String[] args = new String[] {
                SEntity.getLocalizedClassName(ent.getClass()),
                ent.getType(true) };

        // The key depends only on class and construction type, not on the component. Components
        // sharing both get the same key.
        String probKey = "NoSupportEle" + args[0] + args[1];
        Problem prob = createProblem(probKey, IssueSeverity.MAJOR);
        prob.setName(MessageFormat.format(issueCompConstTypes.getValue(), args));
        prob.addEntity(ent);
        prob.setGeneratedComment(MessageFormat.format(issueNoSupportDesc
                .getValue(), args));

        ProblemCategory probCat = getCategory("NoSupportComponents");

        probCat.addIssue(prob);
        probCat.setName(catNoSupportingComps.getValue());
    }

    private void createTiltingComponentIssues(SElement ent, Set supportEles) {
    	String[] args = new String[] {
                SEntity.getLocalizedClassName(ent.getClass()),
                ent.getType(true), ent.getDisplayName()};
    	
    	// The key includes the entity's string form, giving one tilting key per component.
    	String probKey = "Tilting" + ent.toString();
    	Problem prob = createProblem(probKey, IssueSeverity.MAJOR);
    	prob.setName(MessageFormat.format(issueCompName.getValue(), args));
    	prob.addEntity(ent);
    	prob.addInvolvedEntities(supportEles, DecisionState.INFORMATION);
    	prob.setGeneratedComment(MessageFormat.format(issueTiltingCompDesc
    			.getValue(), args));
    	
        String mainCatKey = "TiltingComponent";
        String subCatKey = "TiltingComponent" + args[0] + args[1];
        ProblemCategory mainCategory = getCategory(mainCatKey);
        ProblemCategory subCategory = getSubCategory(subCatKey, mainCategory);
        subCategory.addIssue(prob);
        subCategory.setName(MessageFormat.format(catCompConstTypes.getValue(), args));
        mainCategory.setName(catTiltingSupportedComps.getValue());
    }
    
    /**
     * Creates an issue for component having supporting components intersecting
     * with it.
     * 
     * @param ent      The component whose supporting components intersect it
     * @param supportEle   The supporting component intersecting 
     * @param intrHeight intersection height      
     */
    private void createIntersectingIssue(SElement ent, SElement supportEle, double intrHeight)
            {
        LengthFormat lf = UnitSettingPlugin.getInstance().getLengthFormat();

        String[] args = new String[] {
                SEntity.getLocalizedClassName(ent.getClass()),
                ent.getType(true), ent.getDisplayName(),
                lf.format(cpTolerance.getDoubleValue()), lf.format(intrHeight) };

        String probKey = "Intersecting" + ent.toString();
        Problem prob = createProblem(probKey, IssueSeverity.MINOR);
        prob.setSorterKey(new Double(intrHeight));
        // Severity grows with how far the intersection height exceeds the tolerance. Example with
        // tolerance 20: 30 stays MINOR, 50 (> 40) becomes NORMAL, 120 (> 100) becomes MAJOR.
        if (intrHeight > 5 * cpTolerance.getDoubleValue())
        	prob.setSeverity(IssueSeverity.MAJOR);
        else if (intrHeight > 2 * cpTolerance.getDoubleValue())
        	prob.setSeverity(IssueSeverity.NORMAL);
        
        prob.setName(MessageFormat.format(issueCompName.getValue(), args));
        prob.addEntity(ent);
        prob.addEntity(supportEle);
        // The supporting component is marked for information, so visualization shows it as an
        // outline, unlike the checked component.
        prob.assignDecisionState(supportEle, DecisionState.INFORMATION);
        prob.setGeneratedComment(MessageFormat.format(
                issueIntersectingDesc.getValue(), args));

        String mainCatKey = "IntersectingComponent";
        String subCatKey = "IntersectingComponent" + args[0] + args[1];
        ProblemCategory mainCategory = getCategory(mainCatKey);
        ProblemCategory subCategory = getSubCategory(subCatKey , mainCategory);
        subCategory.addIssue(prob);
        subCategory.setName(MessageFormat.format(catCompConstTypes.
                getValue(), args));
        mainCategory.setName(catSupportingCompsIntersecting.getValue());
    }

    /**
     * Creates an issue for component having supporting components too far away.
     * 
     * @param ent
     *            The component whose supporting components are too far away
     * @param supportEle 
     *            The supporting component being too far
     * @param gap gap between component and supporting component   
     */
    private void createTooFarAwayIssue(SElement ent, SElement supportEle, double gap)
    {
        LengthFormat lf = UnitSettingPlugin.getInstance().getLengthFormat();

        String[] args = new String[] {
                SEntity.getLocalizedClassName(ent.getClass()),
                ent.getType(true), ent.getDisplayName(),
                lf.format(cpTolerance.getDoubleValue()), lf.format(gap) };

        String probKey = "TooFar" + ent.toString();
        Problem prob = createProblem(probKey, IssueSeverity.MINOR);
        prob.setSorterKey(new Double(gap));
        // Same scale as for intersections. With tolerance 20, a gap of 45 is NORMAL and 101 is
        // MAJOR.
        if (gap > 5 * cpTolerance.getDoubleValue())
        	prob.setSeverity(IssueSeverity.MAJOR);
        else if (gap > 2 * cpTolerance.getDoubleValue())
        	prob.setSeverity(IssueSeverity.NORMAL);
        
        prob.setName(MessageFormat.format(issueCompName.getValue(), args));
        prob.addEntity(ent);
        prob.addEntity(supportEle);
        prob.assignDecisionState(supportEle, DecisionState.INFORMATION);
        prob.setGeneratedComment(MessageFormat.format(
                issueTooFarDesc.getValue(), args));

        String mainCatKey = "TooFarComponent";
        String subCatKey = "TooFarComponent" + args[0] + args[1];
        ProblemCategory mainCategory = getCategory(mainCatKey);
        ProblemCategory subCategory = getSubCategory(subCatKey , mainCategory);
        subCategory.addIssue(prob);
        subCategory.setName(MessageFormat.format(catCompConstTypes.
                getValue(), args));
        mainCategory.setName(catSupportingCompsTooFar.getValue());
    }
    
    /**
     * 
     * Creates a problem, when there is no model with required discipline.
     */
    private void createNonExistingDomainIssue() 
    {
        String probKey = "NO_DOMAIN";
        Problem prob = createProblem(probKey, IssueSeverity.NORMAL);
        prob.setName(issueNoDomainName.getValue());
        // add all models as involved
        SModel mod = (SModel) getTargetModel();
        SModel[] allMods = (SModel[]) mod.findAll(SModel.class);
        for (int i=0; i<allMods.length; i++)
        	prob.addEntity(allMods[i]);
        // The selection may be the "All" string or a domain value; toString covers both.
        String[] args = new String[] {cpCheckedDomains.getEnumValue().getSelectedItem().toString()};
        prob.setGeneratedComment(MessageFormat.format(issueNoDomainDesc
                .getValue(), args));

        String catKey = "NO_DOMAIN";
        
        ProblemCategory cat = getCategory(catKey);
        cat.addIssue(prob);
        cat.setName(catNoDomainName.getValue());
    }
    
    private void createWrongLocationIssue(SElement ent,
    		Set supportedEles, double supportRatio)
    {
        PercentFormat pf = UnitSettingPlugin.getInstance().getPercentFormat();

        String[] args = new String[] {
                SEntity.getLocalizedClassName(ent.getClass()),
                ent.getType(true), ent.getDisplayName(),
                pf.format(supportRatio)};
        
        String probKey = "WrongLocation" + ent.toString();
        Problem prob = createProblem(probKey, IssueSeverity.MINOR);
        // The key is negated, so key order is the reverse of ratio order.
        prob.setSorterKey(new Double(-supportRatio));
        // Lower supported ratios are more severe. 0.25 is MAJOR, 0.45 is NORMAL, 0.6 stays MINOR.
        if (supportRatio < 0.3)
        	prob.setSeverity(IssueSeverity.MAJOR);
        else if (supportRatio < 0.5)
        	prob.setSeverity(IssueSeverity.NORMAL);
            
        prob.setName(MessageFormat.format(issueCompName.getValue(), args));
        prob.addEntity(ent);
        prob.addInvolvedEntities(supportedEles, DecisionState.INFORMATION);
        prob.setGeneratedComment(MessageFormat.format(
                issueWrongLocationDesc.getValue(), args));

        String mainCatKey = "WrongLocation";
        String subCatKey = "WrongLocation" + args[0] + args[1];
        ProblemCategory mainCategory = getCategory(mainCatKey);
        ProblemCategory subCategory = getSubCategory(subCatKey , mainCategory);
        subCategory.addIssue(prob);
        subCategory.setName(MessageFormat.format(catCompConstTypes.
                getValue(), args));
        mainCategory.setName(catWrongLocation.getValue());
     	
    }

    private transient MyVisualizationTask problemVisualizationTask = null;

    // Finnish translations
    static
    {
        constraintName.addValue("fi", "Kantavat rakenteet tulee olla tuettuja");
        constraintDescription.addValue("fi",
                "T\u00e4m\u00e4 s\u00e4\u00e4nt\u00f6 tarkastaa, ett\u00e4 kaikki kantavat rakenteet ovat kantavien rakenteiden tukemia.");
        checkedModelsName.addValue("fi", "Tarkastettava suunnitteluala");
        checkedModelsDesc.addValue("fi", "Vain valitun suunnittelualan mallin komponentit huomioidaan.");
        loadBearingTypesName.addValue("fi", "Kantavat rakenteet");
        loadBearingTypesDesc.addValue("fi",
                "T\u00e4ss\u00e4 taulukossa on kaikki kantavavien rakenteiden rakennetyypit");
        columnCompTypeName.addValue("fi", "Komponentti");
        columnConstructionTypeName.addValue("fi", "Rakennetyyppi");
        columnIsFootingName.addValue("fi", "On antura");
        columnCompTypeDesc.addValue("fi", "Kantavat komponentit");
        columnConstructionTypeDesc.addValue("fi", "Kantavan rakenteen rakennetyyppi");
        columnIsFootingDesc.addValue("fi",
                "Mik\u00e4li voidaan k\u00e4ytt\u00e4\u00e4 anturana, t\u00e4m\u00e4 pit\u00e4\u00e4 olla valittuna.");
        toleranceName.addValue("fi", "Toleranssi");
        toleranceDesc.addValue("fi",
                "Hyv\u00e4ksytty rako tai leikkaus kantavan ja kannatettavan rakenteen v\u00e4lill\u00e4.");
        allDomains.addValue("fi", "Kaikki");
        issueCompConstTypes.addValue("fi", "{0}, {1}");
        issueNoSupportDesc.addValue("fi",
                "{0}komponentteja, joiden tyyppi on {1}, ei tue mik\u00e4\u00e4n kantava rakenne.");
        issueCompName.addValue("fi", "{2}");
        issueTooFarDesc.addValue("fi",
                "Tukikomponentit sijaitsevat liian kaukana komponentin {2} alapuolella. Sallittu rako on {3}, mutta rako on {4}.");
        issueIntersectingDesc.addValue("fi",
                "Tukikomponentit leikkaavat komponenttia {2}. Sallittu leikkaus on {3}, mutta leikkaus on {4}.");
        issueTiltingCompDesc.addValue("fi", "Komponenttia {2} kantavat rakenteet on sijoitettu toispuoleisesti.");
        issueWrongLocationDesc.addValue("fi",
                "{2} on sijoitettu siten, ett\u00e4 vain {3} sen tukipinnasta on k\u00e4yt\u00f6ss\u00e4.");
        issueNoDataName.addValue("fi", "Ei informaatiota");
        issueNoDataDesc.addValue("fi", "Kantavat rakenteet -taulukossa ei ole yht\u00e4\u00e4n rivi\u00e4.");
        issueInadequateDataName.addValue("fi", "Sarakkeen {0} arvo puuttuu rivilt\u00e4 {1}");
        issueInadequateDataDesc.addValue("fi",
                "Sarakkeen {0} arvo puuttuu rivilt\u00e4 {1}, jossa sarakkeen {2} arvo on {3}.");
        issueNoDomainName.addValue("fi", "Ei vaaditun suunnittelualan mallia");
        issueNoDomainDesc.addValue("fi", "Ei yht\u00e4\u00e4n mallia, jonka suunnitteluala olisi vaadittava ({0}).");
        catNoSupportingComps.addValue("fi", "Ei kantavaa rakennetta");
        catSupportingCompsTooFar.addValue("fi", "Kantava rakenne liian kaukana");
        catSupportingCompsIntersecting.addValue("fi", "Kantava rakenne leikkaa");
        catTiltingSupportedComps.addValue("fi", "Kannatettava rakenne tuettu toispuoleisesti");
        catWrongLocation.addValue("fi", "Virheellinen sijainti");
        catInadequateInfo.addValue("fi", "Puutteellinen informaatio");
        catCompConstTypes.addValue("fi", "{0}, {1}");
        catNoDomainName.addValue("fi", "Ei suunnittelualaa");
    }

    /**
     * Redefines the visualize method to distinguish real reference entities and
     * for information entities. Real reference entities are colored as normal
     * references but for information entities only the outline is drawn.
     * 
     * @param problem
     *            The problem to be visualized.
     * @param visualizer
     *            The visualizer thta will visualize the problem.
     */
    public void visualize(Problem problem, VisualizerInterface visualizer)
    {
        super.visualize(problem, visualizer);
        // The task is transient and created lazily, so after deserialization it is rebuilt on
        // first use.
        if (problemVisualizationTask == null) {
            problemVisualizationTask = new MyVisualizationTask();
        }
        // The single task is given the current problem each time before it is handed to the
        // visualizer.
        problemVisualizationTask.problem = problem;
        visualizer.visualize(problemVisualizationTask);
    }
    

    private class MyVisualizationTask extends VisualizationTask
    {
        private Problem problem = null;

        public void visualize(VisualizationInterface v)
        {
            // Entities marked for information are drawn transparent. All other involved entities
            // get normal reference colors.
            TreeSet realREnts = new TreeSet(problem.getInvolvedEntities());
            TreeSet infoEnts = new TreeSet(problem
                    .getForInformationEntities());
            realREnts.removeAll(infoEnts);
            v.setTransparent(infoEnts);
            v.resetColors(realREnts);
            // The task object is reused across problems; clearing the field means a finished
            // visualization does not keep the problem reachable.
            problem = null; // release the problem reference
        }
    }
}
