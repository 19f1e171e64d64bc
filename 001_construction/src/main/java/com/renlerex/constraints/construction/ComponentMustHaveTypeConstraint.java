/*
 * Checks building model components of selected kinds for a missing construction type and reports
 * them as problems, and builds a report table that counts components per kind and type. Thirteen
 * boolean control parameters choose the kinds; the first eight default to on and the last five to
 * off. preCheck must run before check: it creates and fills the set of kinds that have components
 * but no type entities at all. For each such kind it raises one combined issue, and check then
 * skips that kind, so the kind is not also flagged entity by entity. readObject rebuilds the flags
 * from saved state, including older state that held a single component selection.
 */
package com.renlerex.constraints.construction;

import com.renlerex.sae.greenox.BooleanParameter;
import com.renlerex.sae.greenox.CancelParametersSupport;
import com.renlerex.sae.greenox.ConstraintParameter;
import com.renlerex.sae.greenox.ConstraintSettingsPanel;
import com.renlerex.sae.greenox.DefaultConstraint;
import com.renlerex.sae.greenox.DefaultTableParameterModel;
import com.renlerex.sae.greenox.Problem;
import com.renlerex.sae.greenox.ProblemCategory;
import com.renlerex.sae.greenox.TableParameter;
import com.renlerex.sae.greenox.TableParameterSettingPanel;
import com.renlerex.sae.redox.Entity;
import com.renlerex.sae.redox.IssueSeverity;
import com.renlerex.sae.redox.Model;
import com.renlerex.sae.renlerex.SEntity;
import com.renlerex.sae.renlerex.construction.SBeam;
import com.renlerex.sae.renlerex.construction.SBeamType;
import com.renlerex.sae.renlerex.construction.SBuilding;
import com.renlerex.sae.renlerex.construction.SColumn;
import com.renlerex.sae.renlerex.construction.SColumnType;
import com.renlerex.sae.renlerex.construction.SDoor;
import com.renlerex.sae.renlerex.construction.SDoorType;
import com.renlerex.sae.renlerex.construction.SFurniture;
import com.renlerex.sae.renlerex.construction.SFurnitureType;
import com.renlerex.sae.renlerex.construction.SLightFixture;
import com.renlerex.sae.renlerex.construction.SLightFixtureType;
import com.renlerex.sae.renlerex.construction.SObject;
import com.renlerex.sae.renlerex.construction.SObjectType;
import com.renlerex.sae.renlerex.construction.SRailing;
import com.renlerex.sae.renlerex.construction.SRailingType;
import com.renlerex.sae.renlerex.construction.SRoof;
import com.renlerex.sae.renlerex.construction.SRoofType;
import com.renlerex.sae.renlerex.construction.SSlab;
import com.renlerex.sae.renlerex.construction.SSlabType;
import com.renlerex.sae.renlerex.construction.SSpace;
import com.renlerex.sae.renlerex.construction.SSpaceType;
import com.renlerex.sae.renlerex.construction.SStair;
import com.renlerex.sae.renlerex.construction.SStairType;
import com.renlerex.sae.renlerex.construction.SWall;
import com.renlerex.sae.renlerex.construction.SWallType;
import com.renlerex.sae.renlerex.construction.SWindow;
import com.renlerex.sae.renlerex.construction.SWindowType;
import com.renlerex.sae.renlerex.construction.ui.ComponentParameter;
import com.renlerex.sae.renlerex.construction.util.ConstructionUtils;
import com.renlerex.sae.util.LocalizedString;
import com.renlerex.saf.plugins.modelfactory.ProductModelFactory;
import com.renlerex.saf.plugins.unitsettingplugin.AreaFormat;
import com.renlerex.saf.plugins.unitsettingplugin.UnitSettingPlugin;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Enumeration;
import java.util.Vector;

import javax.swing.JTable;

/**
 * Only the thirteen flags are saved configuration. The two transient fields are rebuilt at run
 * time: noTypesAtAllClasses by preCheck and cancelSupport by getSettingsPanel.
 */
public class ComponentMustHaveTypeConstraint extends DefaultConstraint {
	/**
	 * Keep this value unchanged so that streams written earlier still match this class and reach
	 * the custom readObject below instead of failing the version check.
	 */
	static final long serialVersionUID = -3815594445097704854L;

	//
	//Constraint naming
	//
	private static LocalizedString constraintName = new LocalizedString(
			"en",
			"Construction Type Is Required");
	/**
	 * The English text is the default. The static block right below adds the Finnish ("fi") value
	 * for both the name and the description.
	 */
	private static LocalizedString constraintDescription = new LocalizedString(
			"en",
			"This rule checks that all components of a selected types have a construction type.");

	
	static {
		constraintName.addValue(
			"fi",
			"Pitää olla rakennetyyppi");
	
		constraintDescription.addValue(
			"fi",
			"Tämä sääntö tarkastaa, että komponenteilla on rakennetyyppi.");
	}

		
	//
	//Language Dependent Strings for Names and Descriptions
	//
	//Control parameters
	private static LocalizedString wallsName = new LocalizedString(
			"en",
			"Walls");
	/**
	 * Each name and description pair labels one of the boolean control parameters declared further
	 * down. The Finnish values are added in the second static block.
	 */
	private static LocalizedString wallsDesc = new LocalizedString(
			"en",
			"Walls must have construction type.");

	private static LocalizedString slabsName = new LocalizedString(
			"en",
			"Slabs");
	private static LocalizedString slabsDesc = new LocalizedString(
			"en",
			"Slabs must have construction type.");

	private static LocalizedString roofsName = new LocalizedString(
			"en",
			"Roofs");
	private static LocalizedString roofsDesc = new LocalizedString(
			"en",
			"Roofs must have construction type.");
	
	private static LocalizedString columnsName = new LocalizedString(
			"en",
			"Columns");
	private static LocalizedString columnsDesc = new LocalizedString(
			"en",
			"Columns must have construction type.");

	private static LocalizedString beamsName = new LocalizedString(
			"en",
			"Beams");
	private static LocalizedString beamsDesc = new LocalizedString(
			"en",
			"Beams must have construction type.");

	private static LocalizedString doorsName = new LocalizedString(
			"en",
			"Doors");
	private static LocalizedString doorsDesc = new LocalizedString(
			"en",
			"Doors must have type.");

	private static LocalizedString windowsName = new LocalizedString(
			"en",
			"Windows");
	private static LocalizedString windowsDesc = new LocalizedString(
			"en",
			"Windows must have type.");

	private static LocalizedString spacesName = new LocalizedString(
			"en",
			"Spaces");
	private static LocalizedString spacesDesc = new LocalizedString(
			"en",
			"Spaces  must have type.");

	private static LocalizedString objectsName = new LocalizedString(
			"en",
			"Objects");
	private static LocalizedString objectsDesc = new LocalizedString(
			"en",
			"Objects must have type.");
	
	private static LocalizedString furnituresName = new LocalizedString(
			"en",
			"Furnitures");
	private static LocalizedString furnituresDesc = new LocalizedString(
			"en",
			"Furnitures must have type.");
	
	private static LocalizedString stairsName = new LocalizedString(
			"en",
			"Stairs");
	private static LocalizedString stairsDesc = new LocalizedString(
			"en",
			"Stairs must have type.");
	
	private static LocalizedString lightFixtureName = new LocalizedString(
			"en",
			"Light Fixtures");
	private static LocalizedString lightFixtureDesc = new LocalizedString(
			"en",
			"Light Fixtures must have type.");
	
	private static LocalizedString railingName = new LocalizedString(
			"en",
			"Railings");
	private static LocalizedString railingDesc = new LocalizedString(
			"en",
			"Railings must have type.");
	
	//Report columns
	private static LocalizedString reportTableDisplayName = new LocalizedString(
			"en",
			"Number of Components");
	/**
	 * Display name and description of the single table parameter returned by getReportParameters.
	 */
	private static LocalizedString reportTableDescription = new LocalizedString(
			"en",
			"Number of components by construction types.");
	/**
	 * The three headers and their tooltips must stay in the order component, type, count, because
	 * each row built in getReportParameters puts those values at indexes 0, 1 and 2.
	 */
	private static LocalizedString columnNameComponent = new LocalizedString("en", "Component");
	private static LocalizedString columnNameType = new LocalizedString("en", "Type");
	private static LocalizedString columnNameCount = new LocalizedString("en", "Count");
	private static LocalizedString columnTooltipComponent = new LocalizedString("en", "Component");
	private static LocalizedString columnTooltipType = new LocalizedString("en", "Construction type");
	private static LocalizedString columnTooltipCount = new LocalizedString("en", "Number of components of specified component and construction type.");

	//Info for irrelevance reasons of constraint use
	private static LocalizedString irrelevantComment = new LocalizedString("en", "Checking has been turned off in rule parameters."
		);

	//Problem texts
	private static LocalizedString issueNoTypeAtAllName = new LocalizedString(
			"en",
			"No Construction Types at All");
	/**
	 * The doubled apostrophe is needed because MessageFormat treats a single quote as the start of
	 * a quoted literal. When formatted, the text shows one apostrophe and {0} is still replaced.
	 */
	private static LocalizedString issueNoTypeAtAllDesc = new LocalizedString(
			"en",
			"The model doesn''t have {0} types at all.");
	/**
	 * In these problem texts {0} is the localized component class name and {1} is the storey
	 * display name, as supplied by createProblemToEntity. The name texts use only {1}.
	 */
	private static LocalizedString issueNoTypeName = new LocalizedString(
			"en",
			"No Types in {1}");	
	private static LocalizedString issueNoTypeComment = new LocalizedString(
			"en",
			"{0} components without type in {1}.");
	private static LocalizedString issueUndefinedTypeName = new LocalizedString(
 			"en",
 			"Undefined types in {1}");	
	private static LocalizedString issueUndefinedTypeComment = new LocalizedString(
			"en",
 			"{0} components whose type is undefined in {1}.");
	/**
	 * Uses only {0}. Both createProblemToEntity and createNotAtAllIssue put the class name first
	 * in their argument arrays, so this text resolves the same way from either caller.
	 */
	private static LocalizedString categoryNoTypeName = new LocalizedString(
			"en",
			"{0} Components without Construction Type.");

	/**
	 * The Finnish counterparts must keep the same placeholder indexes as the English texts,
	 * because one argument array is formatted against whichever value getValue returns.
	 */
	static
	{
		wallsName.addValue(
				"fi",
				"Seinä");	
		wallsDesc.addValue(
				"fi",
				"Seinillä pitää olla rakennetyyppi.");
		
		slabsName.addValue(
				"fi",
				"Laatta");	
		slabsDesc.addValue(
				"fi",
				"Laatoilla pitää olla rakennetyyppi.");
		
		roofsName.addValue(
				"fi",
				"Katto");	
		roofsDesc.addValue(
				"fi",
				"Katoilla pitää olla rakennetyyppi.");
		
		columnsName.addValue(
				"fi",
				"Pilari");	
		columnsDesc.addValue(
				"fi",
				"Pilareilla pitää olla rakennetyyppi.");
		
		beamsName.addValue(
				"fi",
				"Palkki");	
		beamsDesc.addValue(
				"fi",
				"Palkeilla pitää olla rakennetyyppi.");
		
		doorsName.addValue(
				"fi",
				"Ovi");	
		doorsDesc.addValue(
				"fi",
				"Ovilla pitää olla rakennetyyppi.");
		
		windowsName.addValue(
				"fi",
				"Ikkuna");	
		windowsDesc.addValue(
				"fi",
				"Ikkunoilla pitää olla rakennetyyppi.");
		
		spacesName.addValue(
				"fi",
				"Tila");	
		spacesDesc.addValue(
				"fi",
				"Tiloilla pitää olla tyyppi");
		
		objectsName.addValue(
				"fi",
				"Objekti");	
		objectsDesc.addValue(
				"fi",
				"Objekteilla pitää olla tyyppi.");
		
		furnituresName.addValue(
				"fi",
				"Kaluste");	
		furnituresDesc.addValue(
				"fi",
				"Kalusteilla pitää olla rakennetyyppi.");
		
		stairsName.addValue(
				"fi",
				"Porras");	
		stairsDesc.addValue(
				"fi",
				"Portailla pitää olla rakennetyyppi.");
		
		lightFixtureName.addValue(
				"fi",
				"Valaisin");	
		lightFixtureDesc.addValue(
				"fi",
				"Valaisimilla pitää olla rakennetyyppi.");
		
		railingName.addValue(
				"fi",
				"Kaide");	
		railingDesc.addValue(
				"fi",
				"Kaiteilla pitää olla rakennetyyppi.");
		
		reportTableDisplayName.addValue(
				"fi",
				"Komponenttien lukumäärä");
		reportTableDescription.addValue(
				"fi",
				"Komponenttien lukumäärä rakennetyypettäin");
		columnNameComponent.addValue("fi", "Komponentti");
		columnNameType.addValue("fi", "Tyyppi");
		columnNameCount.addValue("fi", "Lukumäärä");
		columnTooltipComponent.addValue("fi", "Komponenttityyppi");
		columnTooltipType.addValue("fi", "Rakennetyyppi");
		columnTooltipCount.addValue("fi", "Määritellyn komponentti- ja rakennetyypin omaavien komponenttien lukumäärä.");
		
		irrelevantComment.addValue("fi", "Tarkastus on kytketty pois päältä säännön parametreistä.");
				
		//Problem texts
		issueNoTypeAtAllName.addValue(
				"fi",
				"Ei lainkaan rakennetyyppejä");
		issueNoTypeAtAllDesc.addValue(
				"fi",
				"Mallissa ei ole lainkaan rakennetyyppejä {0}komponenteille.");
		issueNoTypeName.addValue(
				"fi",
				"Ei rakennetyyppejä kerroksessa {1}");	
		issueNoTypeComment.addValue(
				"fi",
				"{0}komponentteja ilman rakennetyyppiä kerroksessa {1}");
		issueUndefinedTypeName.addValue(
				"fi",
				"Määrittelemättömiä rakennetyyppejä kerroksessa {1}");	
		issueUndefinedTypeComment.addValue(
				"fi",
				"{0}komponentteja kerroksessa {1}, joilla on määrittelemätön rakennetyyppi.");
		categoryNoTypeName.addValue(
				"fi",
				"{0}komponentteja ilman rakennetyyppiä");
	}


	//
	//Control Parameters
	//
	//Walls
	BooleanParameter cpWalls = new BooleanParameter("walls", 
			wallsName,
			wallsDesc,
			new Boolean(true));
	//Slabs
	BooleanParameter cpSlabs = new BooleanParameter("slabs", 
			slabsName,
			slabsDesc,
			new Boolean(true));
	//Roofs
	BooleanParameter cpRoofs = new BooleanParameter("roofs", 
			roofsName,
			roofsDesc,
			new Boolean(true));
	//Columns
	BooleanParameter cpColumns = new BooleanParameter("columns", 
			columnsName,
			columnsDesc,
			new Boolean(true));
	//Beams
	BooleanParameter cpBeams = new BooleanParameter("beams", 
			beamsName,
			beamsDesc,
			new Boolean(true));
	//Doors
	BooleanParameter cpDoors = new BooleanParameter("doors", 
			doorsName,
			doorsDesc,
			new Boolean(true));
	//Windows
	BooleanParameter cpWindows = new BooleanParameter("windows", 
			windowsName,
			windowsDesc,
			new Boolean(true));
	//Spaces
	BooleanParameter cpSpaces = new BooleanParameter("spaces", 
			spacesName,
			spacesDesc,
			new Boolean(true));
	//Objects
	BooleanParameter cpObjects = new BooleanParameter("objects", 
			objectsName,
			objectsDesc,
			new Boolean(false));
	//Furniture
	BooleanParameter cpFurnitures = new BooleanParameter("furnitures", 
			furnituresName,
			furnituresDesc,
			new Boolean(false));
	//Stairs
	BooleanParameter cpStairs = new BooleanParameter("stairs", 
			stairsName,
			stairsDesc,
			new Boolean(false));
	//Light fixtures
	BooleanParameter cpLightFixtures = new BooleanParameter("lightFixtures", 
			lightFixtureName,
			lightFixtureDesc,
			new Boolean(false));
	//Railings
	BooleanParameter cpRailings = new BooleanParameter("railings", 
			railingName,
			railingDesc,
			new Boolean(false));

	/**
	 * Created anew in getSettingsPanel and used only by cancelParameterValues, so a cancel must
	 * follow a getSettingsPanel call. Because the field is transient, it is null after
	 * construction and after deserialization.
	 */
	private transient CancelParametersSupport cancelSupport = null;
	/**
	 * Holds the component classes that have instances but no type entities at all. preCheck clears
	 * it and fills it through createNotAtAllIssue, and check reads it. Lookups use exact Class
	 * equality, so an instance of a subclass does not match its parent's entry. Because the field
	 * is transient, it stays null until preCheck runs, including after deserialization.
	 */
	private transient Vector noTypesAtAllClasses;
	
	
  /**
   * Registers all thirteen flags, then sets the entity class to the common base SEntity rather
   * than to one component kind, because check itself picks the kind with instanceof tests. Finally
   * it sets the name, explanation and author.
   */
  public ComponentMustHaveTypeConstraint() 
  {
    addControlParameter(cpWalls);
    addControlParameter(cpSlabs);
    addControlParameter(cpRoofs);
    addControlParameter(cpColumns);
    addControlParameter(cpBeams);
    addControlParameter(cpDoors);
    addControlParameter(cpWindows);
    addControlParameter(cpSpaces);
    addControlParameter(cpObjects);
    addControlParameter(cpFurnitures);
    addControlParameter(cpStairs);
    addControlParameter(cpLightFixtures);
    addControlParameter(cpRailings);
  	
    setEntityClass(SEntity.class);
    
    setName(constraintName);
    setExplanation(constraintDescription);
	setAuthor("Example Software, Inc");
	// jbInit is empty here. Any exception it threw would only be printed, and construction would
	// continue.
	try {
	  jbInit();
	}
	catch(Exception ex) {
	  ex.printStackTrace();
	}
  }

	public String getVersion() {
		return "1.3.5";
	}

	public String getReleaseDate() {
		return "14.11.2005";
	}

	public String getAuthorTag() {
		return "SOL";
	}
  
	public String getConstraintUID() {
		return "5";
	}

  
  /**
   * A type counts as missing when it is null or only whitespace. Each if branch tests one kind
   * together with that kind's flag, so a disabled kind produces nothing and an entity of an
   * unlisted kind is ignored. Example: a wall with type "  " and the walls flag on gets a problem,
   * and "  " is passed along. The same wall with a type of "W1" gets nothing.
   */
  public void check(Entity ent)
  {
  	//Don't bother issuing hundreds of issues if the component type is not used/not existing at all
  	if(noTypesAtAllClasses.contains(ent.getClass()))
  		return;
  	
  	SEntity sEnt = (SEntity)ent;
  	// The raw type is passed on unchanged so that createProblemToEntity can tell a null type apart
  	// from a blank one.
  	String type = sEnt.getType(false);
  	if(type == null || type.trim().equals(""))	{
		if(ent instanceof SWall && cpWalls.getBooleanValue())
		    createProblemToEntity((SEntity) ent, type);
		else if(ent instanceof SSlab && cpSlabs.getBooleanValue())
		    createProblemToEntity((SEntity) ent, type);
		else if(ent instanceof SRoof && cpRoofs.getBooleanValue())
		    createProblemToEntity((SEntity) ent, type);
		else if(ent instanceof SColumn && cpColumns.getBooleanValue())
		    createProblemToEntity((SEntity) ent, type);
		else if(ent instanceof SBeam && cpBeams.getBooleanValue())
		    createProblemToEntity((SEntity) ent, type);
		else if(ent instanceof SDoor && cpDoors.getBooleanValue())
		    createProblemToEntity((SEntity) ent, type);
		else if(ent instanceof SWindow && cpWindows.getBooleanValue())
		    createProblemToEntity((SEntity) ent, type);
		else if(ent instanceof SSpace && cpSpaces.getBooleanValue())
		    createProblemToEntity((SEntity) ent, type);
		else if(ent instanceof SObject && cpObjects.getBooleanValue())
		    createProblemToEntity((SEntity) ent, type);
		else if(ent instanceof SFurniture && cpFurnitures.getBooleanValue())
		    createProblemToEntity((SEntity) ent, type);
		else if(ent instanceof SStair && cpStairs.getBooleanValue())
		    createProblemToEntity((SEntity) ent, type);
		else if(ent instanceof SLightFixture && cpLightFixtures.getBooleanValue())
		    createProblemToEntity((SEntity) ent, type);
		else if(ent instanceof SRailing && cpRailings.getBooleanValue())
		    createProblemToEntity((SEntity) ent, type);
	}
  }
  
  
  /**
   * Builds the issue for one untyped entity and files it under its storey and kind. The problem
   * name and comment use the "no type" wording when the type is null, and the "undefined type"
   * wording when it is non-null, which from check means blank or whitespace.
   */
  private void createProblemToEntity(SEntity ent, String type) {
	SEntity myStorey = ConstructionUtils.getStoreyObject(ent);
	// Index 0 is the localized class name and index 1 is the storey display name, matching the {0}
	// and {1} slots in the problem texts.
	Object[] args = {SEntity.getLocalizedClassName(ent.getClass()), myStorey.getDisplayName()};
	
	// The key joins the class string, the storey string and the type. String concatenation turns a
	// null type into "null", so on the same storey a null-type wall and an empty-type wall get
	// different keys, for example "...SWall_<storey>null" versus "...SWall_<storey>".
	String probKey = ent.getClass().toString() + "_" + myStorey.toString() + type;
	Problem prob = createProblem(probKey, IssueSeverity.NORMAL);

	// The no-type name is formatted first and is replaced only when type is non-null. The comment
	// below follows the same two-step pattern.
	String probName = MessageFormat.format(issueNoTypeName.getValue(),args);
	if(type != null){
		probName = MessageFormat.format(issueUndefinedTypeName.getValue(),args);
	}
	prob.setName(probName);

	prob.addEntity(ent);
	
	prob.setGeneratedComment(MessageFormat.format(issueNoTypeComment.getValue(),args));
	if(type != null){
		prob.setGeneratedComment(MessageFormat.format(issueUndefinedTypeComment.getValue(),args));
	}

	// The category key is the class string alone, so every storey and type variant of one kind
	// lands in the same category. The category name is reset on each call, but always to the same
	// text for that kind.
	String catKey = ent.getClass().toString();
	ProblemCategory probCat = getCategory(catKey);
	probCat.addIssue(prob);
	probCat.setName(MessageFormat.format(categoryNoTypeName.getValue(),args));
  }
  
  
  /**
   * Raises the single combined issue for a kind whose model has no type entities. The class is
   * added to noTypesAtAllClasses first so that check later skips every entity of that kind.
   */
  private void createNotAtAllIssue(Class componentClass) {
	noTypesAtAllClasses.add(componentClass);
	
	Object[] args = {SEntity.getLocalizedClassName(componentClass)};
	
	// The "_noTypesAtAll" suffix keeps this key apart from the storey-based keys built in
	// createProblemToEntity for the same class.
	String probKey = componentClass.toString() + "_noTypesAtAll";
	Problem prob = createProblem(probKey, IssueSeverity.NORMAL);
	
	//For spaces the issue is only minor if any space has a name
	if(SSpace.class.isAssignableFrom(componentClass)){
		Enumeration elements = getTargetModel().getEntities(SSpace.class);
		boolean status = false;
		while(elements.hasMoreElements()){
			SSpace space = (SSpace)elements.nextElement();
			String name = space.name.getStringValue();
			if(name != null && !name.trim().equals("")){
				status = true;
				break;
			}
		}
		if(status)
			prob.setSeverity(IssueSeverity.MINOR);
	}
	
	String probName = MessageFormat.format(issueNoTypeAtAllName.getValue(),args);
	prob.setName(probName);
	
	// The building is attached first, but only when the model has one. Then every entity of the
	// class is added, so this one issue lists all affected components.
	SBuilding build = (SBuilding)getTargetModel().find(SBuilding.class);
	if(build != null)
		prob.addEntity(build);
	
	Enumeration elements = getTargetModel().getEntities(componentClass);
	while(elements.hasMoreElements()){
		SEntity ent = (SEntity)elements.nextElement();
		prob.addEntity(ent);
	}
		
	// The generated comment uses only {0}, the localized class name.
	prob.setGeneratedComment(MessageFormat.format(issueNoTypeAtAllDesc.getValue(),args));
	
	String catKey = componentClass.toString();
	ProblemCategory probCat = getCategory(catKey);
	probCat.addIssue(prob);
	probCat.setName(MessageFormat.format(categoryNoTypeName.getValue(),args));
  }
  
  
  /**
   * Counts the entities of one class by type and adds the counts to the shared collector vector.
   * For each entity it searches linearly for a collector with the same class and type and
   * increments it; otherwise it appends a new collector with a count of 1. The type is read with
   * getType(true), whereas check uses getType(false). Example: walls typed A, A, B produce (SWall,
   * A, 2) and (SWall, B, 1). The same vector it was given is returned.
   */
  private Vector addComponentsToTable(Class componentClass, Vector types){
	Enumeration elements = getTargetModel().getEntities(componentClass);
	while(elements.hasMoreElements()){
		SEntity item = (SEntity)elements.nextElement();
		String type = item.getType(true);
		Enumeration typeElements = types.elements();
		TypeClassCollector collect = null;
		while(typeElements.hasMoreElements()){
			TypeClassCollector test = (TypeClassCollector)typeElements.nextElement();
			if(test.getComponentClass().equals(componentClass)
					&& test.getType().equals(type)){
				collect = test;
				collect.addOne();
				break;
			}
		}
		if(collect == null){
			collect = new TypeClassCollector(componentClass, type);
			collect.addOne();
			types.add(collect);
		}
	}
	return types;
  }
  
  
  /**
   * Returns null when the constraint is not checked or no model is loaded. Otherwise it collects
   * counts for each enabled kind in a fixed order and turns each collector into a row. It then
   * sorts the rows with TypeCountComparator and wraps them in one table parameter, returned as a
   * one-element array.
   */
  public ConstraintParameter[] getReportParameters() {
    if (!isChecked())
      return null;
	if(ProductModelFactory.getInstance().getModel() == null)
		return null;
    
    Vector typesAndEnts = new Vector();
    if(cpWalls.getBooleanValue()){
    	typesAndEnts = addComponentsToTable(SWall.class, typesAndEnts);
    }
    if(cpSlabs.getBooleanValue()){
    	typesAndEnts = addComponentsToTable(SSlab.class, typesAndEnts);
    }
    if(cpRoofs.getBooleanValue()){
    	typesAndEnts = addComponentsToTable(SRoof.class, typesAndEnts);
    }
    if(cpColumns.getBooleanValue()){
    	typesAndEnts = addComponentsToTable(SColumn.class, typesAndEnts);
    }
    if(cpBeams.getBooleanValue()){
    	typesAndEnts = addComponentsToTable(SBeam.class, typesAndEnts);
    }
    if(cpDoors.getBooleanValue()){
    	typesAndEnts = addComponentsToTable(SDoor.class, typesAndEnts);
    }
    if(cpWindows.getBooleanValue()){
    	typesAndEnts = addComponentsToTable(SWindow.class, typesAndEnts);
    }
    if(cpSpaces.getBooleanValue()){
    	typesAndEnts = addComponentsToTable(SSpace.class, typesAndEnts);
    }
    if(cpObjects.getBooleanValue()){
    	typesAndEnts = addComponentsToTable(SObject.class, typesAndEnts);
    }
    if(cpFurnitures.getBooleanValue()){
    	typesAndEnts = addComponentsToTable(SFurniture.class, typesAndEnts);
    }
    if(cpStairs.getBooleanValue()){
    	typesAndEnts = addComponentsToTable(SStair.class, typesAndEnts);
    }    
    if(cpLightFixtures.getBooleanValue()){
    	typesAndEnts = addComponentsToTable(SLightFixture.class, typesAndEnts);
    }    
    if(cpRailings.getBooleanValue()){
    	typesAndEnts = addComponentsToTable(SRailing.class, typesAndEnts);
    }

    
    // Each row is an Object[3] holding the localized class, the type string and an Integer count,
    // in the same order as the header arrays below.
    Enumeration elements = typesAndEnts.elements();
    Vector rows = new Vector();
    //Process and move data
    while(elements.hasMoreElements()){
    	TypeClassCollector collect = (TypeClassCollector)elements.nextElement();
    	String type = collect.getType();
    	Integer count = new Integer(collect.getCount());
    	Object[] rowValues = new Object[3];
    	rowValues[0] = collect.getLocalizedClass();
    	rowValues[1] = type;
    	rowValues[2] = count;
    	rows.add(rowValues);
    }

 	LocalizedString[] tableHeaderNames =
 		new LocalizedString[] {columnNameComponent, columnNameType, columnNameCount};
 	LocalizedString[] tableHeaderToolTips =
 		new LocalizedString[] {columnTooltipComponent, columnTooltipType, columnTooltipCount};
    
    //Sort data
	//convert the vector to an array
	Object[] sortedRows = rows.toArray(new Object[rows.size()]);
	//sort the rows
	Arrays.sort(sortedRows, new TypeCountComparator());

	// The array is sized rows.size() by 3. Every row has exactly three values, so the inner copy
	// fills each row completely.
	Object[][] data = new Object[rows.size()][3];
	for (int i = 0; i < sortedRows.length; i++) {
		Object[] rowValues = (Object[]) sortedRows[i];
		for (int j = 0; j < rowValues.length; j++) {
			data[i][j] = rowValues[j];
		}
	}    

    DefaultTableParameterModel tableModel =
		new DefaultTableParameterModel(tableHeaderNames, rows.size());
    // Declares column 2, the count, as Integer, so the table model reports that class for the
    // count cells instead of a generic object type.
    tableModel.setColumnClass(2, java.lang.Integer.class);
    tableModel.setDataVector(data, tableHeaderNames);
    
    TableParameter tableParameter =
      new TableParameter(
      " ",
      reportTableDisplayName,
      reportTableDescription,
      tableHeaderNames,
      tableHeaderToolTips,
      tableModel);

    // The cast depends on the table parameter's setting panel being a TableParameterSettingPanel.
    // A renderer is then registered on its JTable for AreaFormat cells, using the area format from
    // UnitSettingPlugin.
    JTable table =
      ((TableParameterSettingPanel) tableParameter.getSettingParameterPanel()).getTable();

    table.setDefaultRenderer(
      AreaFormat.class,
      new FormattedReportTableCellRenderer(UnitSettingPlugin.getInstance().getAreaFormat()));

    ConstraintParameter[] result = new ConstraintParameter[1];
    result[0] = tableParameter;

    return result;
  }
  
	/**
	 * A new CancelParametersSupport bound to this constraint is created each time the settings
	 * panel is requested, before the panel itself is built. A later cancelParameterValues call
	 * therefore uses the support from the most recent request.
	 */
	public ConstraintSettingsPanel getSettingsPanel()
	{
		cancelSupport = new CancelParametersSupport(this);
		return new ComponentMustHaveTypeSettingsPanel(this);
	}    
  
	/**
	 * Package-private. It depends on cancelSupport, which is set only by getSettingsPanel.
	 */
	void cancelParameterValues()
	{
		cancelSupport.cancel();
	}

	/**
	 * Reads fields by name through GetField instead of the default mechanism. This lets older
	 * streams be handled: some hold a single componentType parameter, and some lack some of the
	 * boolean flags.
	 */
	private void readObject(ObjectInputStream stream) throws ClassNotFoundException, IOException
	{
	  ObjectInputStream.GetField fields = stream.readFields();
	  
	  //Converts the old single component type selection to the boolean parameters
	  Class selectedClass = null;
	  // When the stream class has a componentType field, its selected class is remembered, the old
	  // parameter is removed from the control parameters and the entity class is reset to SEntity.
	  // That class is applied to the flags at the end, after every flag exists.
	  if(fields.getObjectStreamClass().getField("componentType") != null){ 
	  	if (fields.getObjectStreamClass().getField("componentType") != null){
		  	ComponentParameter componentType = (ComponentParameter) fields.get("componentType", null);
		    if (componentType != null) {
		      selectedClass = (Class) componentType.getEnumValue().getSelectedItem();
		      removeControlParameter(componentType);
		      setEntityClass(SEntity.class);
		    }
		}
	  }

	  //Walls
	  cpWalls = (BooleanParameter) fields.get("cpWalls", null);
	  if(cpWalls == null){
	  	cpWalls = new BooleanParameter("cpWalls", 
			wallsName,
			wallsDesc,
			new Boolean(true));  	
	  	addControlParameter(cpWalls);
	  }
	  //Slabs
	  cpSlabs = (BooleanParameter) fields.get("cpSlabs", null);
	  if(cpSlabs == null){
	  	cpSlabs = new BooleanParameter("cpSlabs", 
			slabsName,
			slabsDesc,
			new Boolean(true));  	
	  	addControlParameter(cpSlabs);
	  }
	  //Roofs
	  cpRoofs = (BooleanParameter) fields.get("cpRoofs", null);
	  if(cpRoofs == null){
	  	cpRoofs = new BooleanParameter("cpRoofs", 
			roofsName,
			roofsDesc,
			new Boolean(true));  	
	  	addControlParameter(cpRoofs);
	  }
	  //Columns
	  cpColumns = (BooleanParameter) fields.get("cpColumns", null);
	  if(cpColumns == null){
	  	cpColumns = new BooleanParameter("cpColumns", 
			columnsName,
			columnsDesc,
			new Boolean(true));  	
	  	addControlParameter(cpColumns);
	  }
	  //Beams
	  cpBeams = (BooleanParameter) fields.get("cpBeams", null);
	  if(cpBeams == null){
	  	cpBeams = new BooleanParameter("cpBeams", 
			beamsName,
			beamsDesc,
			new Boolean(true));  	
	  	addControlParameter(cpBeams);
	  }
	  //Doors
	  cpDoors = (BooleanParameter) fields.get("cpDoors", null);
	  if(cpDoors == null){
	  	cpDoors = new BooleanParameter("cpDoors", 
			doorsName,
			doorsDesc,
			new Boolean(true));  	
	  	addControlParameter(cpDoors);
	  }
	  //Windows
	  cpWindows = (BooleanParameter) fields.get("cpWindows", null);
	  if(cpWindows == null){
	  	cpWindows = new BooleanParameter("cpWindows", 
			windowsName,
			windowsDesc,
			new Boolean(true));  	
	  	addControlParameter(cpWindows);
	  }
	  //Spaces
	  cpSpaces = (BooleanParameter) fields.get("cpSpaces", null);
	  if(cpSpaces == null){
	  	cpSpaces = new BooleanParameter("cpSpaces", 
			spacesName,
			spacesDesc,
			new Boolean(true));  	
	  	addControlParameter(cpSpaces);
	  }
	  //objects
	  cpObjects = (BooleanParameter) fields.get("cpObjects", null);
	  if(cpObjects == null){
	  	cpObjects = new BooleanParameter("cpObjects", 
			objectsName,
			objectsDesc,
			new Boolean(false));  	
	  	addControlParameter(cpObjects);
	  }
	  //furnitures
	  cpFurnitures = (BooleanParameter) fields.get("cpFurnitures", null);
	  if(cpFurnitures == null){
	  	cpFurnitures = new BooleanParameter("cpFurnitures", 
			furnituresName,
			furnituresDesc,
			new Boolean(false));  	
	  	addControlParameter(cpFurnitures);
	  } 	
	  //Stairs
	  cpStairs = (BooleanParameter) fields.get("cpStairs", null);
	  if(cpStairs == null){
	  	cpStairs = new BooleanParameter("cpStairs", 
			stairsName,
			stairsDesc,
			new Boolean(false));  	
	  	addControlParameter(cpStairs);
	  }
	  //LightFixtures
	  cpLightFixtures = (BooleanParameter) fields.get("cpLightFixtures", null);
	  if(cpLightFixtures == null){
	  	cpLightFixtures = new BooleanParameter("lightFixtures", 
			lightFixtureName,
			lightFixtureDesc,
			new Boolean(false));  	
	  	addControlParameter(cpLightFixtures);
	  }
	  //Railings
	  cpRailings = (BooleanParameter) fields.get("cpRailings", null);
	  if(cpRailings == null){
	  	cpRailings = new BooleanParameter("railings", 
			railingName,
			railingDesc,
			new Boolean(false));  	
	  	addControlParameter(cpRailings);
	  }
	  		      
	  //Set value from old parameter value to the respective boolean parameters
	  if(selectedClass != null){
	  	if(selectedClass.equals(SWall.class))
	  		cpWalls.setValue(new Boolean(true));
	  	else
	  		cpWalls.setValue(new Boolean(false));
	  	if(selectedClass.equals(SSlab.class))
	  		cpSlabs.setValue(new Boolean(true));
	  	else
	  		cpSlabs.setValue(new Boolean(false));
	  	if(selectedClass.equals(SRoof.class))
	  		cpRoofs.setValue(new Boolean(true));
	  	else
	  		cpRoofs.setValue(new Boolean(false));
	  	if(selectedClass.equals(SColumn.class))
	  		cpColumns.setValue(new Boolean(true));
	  	else
	  		cpColumns.setValue(new Boolean(false));
	  	if(selectedClass.equals(SBeam.class))
	  		cpBeams.setValue(new Boolean(true));
	  	else
	  		cpBeams.setValue(new Boolean(false));
	  	if(selectedClass.equals(SDoor.class))
	  		cpDoors.setValue(new Boolean(true));
	  	else
	  		cpDoors.setValue(new Boolean(false));
	  	if(selectedClass.equals(SWindow.class))
	  		cpWindows.setValue(new Boolean(true));
	  	else
	  		cpWindows.setValue(new Boolean(false));
	  	if(selectedClass.equals(SSpace.class))
	  		cpSpaces.setValue(new Boolean(true));
	  	else
	  		cpSpaces.setValue(new Boolean(false));
	  }
	}


  	/**
  	 * Resets the set of kinds with no types, creating it on the first run and clearing it on later
  	 * runs. Then, for each enabled kind whose model has zero type entities and at least one
  	 * component, it raises the combined issue. Example: 12 slabs and no slab types give one slab
  	 * issue listing all 12, and check then skips those slabs. A kind with no components at all
  	 * raises nothing here.
  	 */
  	public void preCheck() {
	Model targetModel = getTargetModel();
	
	if(noTypesAtAllClasses == null)
		noTypesAtAllClasses = new Vector();
	else
		noTypesAtAllClasses.clear();
  	
  	//Check if there are any types in the model at all
  	if(cpWalls.getBooleanValue()
  			&& targetModel.getComponentCount(SWallType.class, true) == 0
  			&& targetModel.getComponentCount(SWall.class, true) > 0
  		)
  		createNotAtAllIssue(SWall.class);
	if(cpSlabs.getBooleanValue()
			&& targetModel.getComponentCount(SSlabType.class, true) == 0
			&& targetModel.getComponentCount(SSlab.class, true) > 0
		)
		createNotAtAllIssue(SSlab.class);
	if(cpRoofs.getBooleanValue()
			&& targetModel.getComponentCount(SRoofType.class, true) == 0
			&& targetModel.getComponentCount(SRoof.class, true) > 0
		)
		createNotAtAllIssue(SRoof.class);
	if(cpColumns.getBooleanValue()
			&& targetModel.getComponentCount(SColumnType.class, true) == 0
			&& targetModel.getComponentCount(SColumn.class, true) > 0
		)
		createNotAtAllIssue(SColumn.class);
	if(cpBeams.getBooleanValue()
			&& targetModel.getComponentCount(SBeamType.class, true) == 0
			&& targetModel.getComponentCount(SBeam.class, true) > 0
		)
		createNotAtAllIssue(SBeam.class);
	if(cpWindows.getBooleanValue()
			&& targetModel.getComponentCount(SWindowType.class, true) == 0
			&& targetModel.getComponentCount(SWindow.class, true) > 0
		)
		createNotAtAllIssue(SWindow.class);
	if(cpDoors.getBooleanValue()
			&& targetModel.getComponentCount(SDoorType.class, true) == 0
			&& targetModel.getComponentCount(SDoor.class, true) > 0
		)
		createNotAtAllIssue(SDoor.class);
	if(cpSpaces.getBooleanValue()
			&& targetModel.getComponentCount(SSpaceType.class, true) == 0
			&& targetModel.getComponentCount(SSpace.class, true) > 0
		)
		createNotAtAllIssue(SSpace.class);
	if(cpStairs.getBooleanValue()
			&& targetModel.getComponentCount(SStairType.class, true) == 0
			&& targetModel.getComponentCount(SStair.class, true) > 0
		)
		createNotAtAllIssue(SStair.class);
	if(cpFurnitures.getBooleanValue()
			&& targetModel.getComponentCount(SFurnitureType.class, true) == 0
			&& targetModel.getComponentCount(SFurniture.class, true) > 0
		)
		createNotAtAllIssue(SFurniture.class);
	if(cpObjects.getBooleanValue()
			&& targetModel.getComponentCount(SObjectType.class, true) == 0
			&& targetModel.getComponentCount(SObject.class, true) > 0
		)
		createNotAtAllIssue(SObject.class);
	if(cpLightFixtures.getBooleanValue()
			&& targetModel.getComponentCount(SLightFixtureType.class, true) == 0
			&& targetModel.getComponentCount(SLightFixture.class, true) > 0
		)
		createNotAtAllIssue(SLightFixture.class);
	if(cpRailings.getBooleanValue()
			&& targetModel.getComponentCount(SRailingType.class, true) == 0
			&& targetModel.getComponentCount(SRailing.class, true) > 0
		)
		createNotAtAllIssue(SRailing.class);
  }
  	
  	//Check if parameters are of relevance
	public boolean isEvaluationPossible()
	{
		//Check is there any models or components from any of the needed classes
		Model model = (Model) ProductModelFactory.getInstance().getModel();
		// Adds up the component counts of the enabled kinds, using the model from
		// ProductModelFactory rather than the target model. Example: walls on with 0 walls and
		// doors on with 3 doors gives 3, so evaluation can continue.
		int number = 0;
		if(cpWalls.getBooleanValue())
	  		number = number + model.getComponentCount(SWall.class, true);
    	if(cpSlabs.getBooleanValue())
    		number = number + model.getComponentCount(SSlab.class, true);
    	if(cpRoofs.getBooleanValue())
    		number = number + model.getComponentCount(SRoof.class, true);
    	if(cpColumns.getBooleanValue())
    		number = number + model.getComponentCount(SColumn.class, true);
    	if(cpBeams.getBooleanValue())
    		number = number + model.getComponentCount(SBeam.class, true);
    	if(cpDoors.getBooleanValue())
    		number = number + model.getComponentCount(SDoor.class, true);
    	if(cpWindows.getBooleanValue())
    		number = number + model.getComponentCount(SWindow.class, true);
    	if(cpSpaces.getBooleanValue())
    		number = number + model.getComponentCount(SSpace.class, true);
    	if(cpObjects.getBooleanValue())
    		number = number + model.getComponentCount(SObject.class, true);
    	if(cpFurnitures.getBooleanValue())
    		number = number + model.getComponentCount(SFurniture.class, true);
    	if(cpStairs.getBooleanValue())
    		number = number + model.getComponentCount(SStair.class, true);
    	if(cpLightFixtures.getBooleanValue())
    		number = number + model.getComponentCount(SLightFixture.class, true);
    	if(cpRailings.getBooleanValue())
    		number = number + model.getComponentCount(SRailing.class, true);
   		// A total of zero means there is nothing to check, which also covers the case where every
   		// flag is off.
   		if(number == 0)
   			return false;
   		
  		//Check that there is components to be needed
  		if((!cpWalls.getBooleanValue())
  			&& (!cpSlabs.getBooleanValue())
			&& (!cpRoofs.getBooleanValue())
			&& (!cpBeams.getBooleanValue())
			&& (!cpColumns.getBooleanValue())
			&& (!cpWindows.getBooleanValue())
			&& (!cpDoors.getBooleanValue())
			&& (!cpSpaces.getBooleanValue())
			&& (!cpStairs.getBooleanValue())
			&& (!cpFurnitures.getBooleanValue())
			&& (!cpObjects.getBooleanValue())
			&& (!cpLightFixtures.getBooleanValue())
			&& (!cpRailings.getBooleanValue())
		)
  			return false;
  		
		return true;
	}

	/**
	 * When every flag is off, returns the "turned off" text. Otherwise it gathers the enabled
	 * classes in this method's own order and lets ConstraintUtils.getCommonIrrelevantComment build
	 * the text from them.
	 */
	public String getIrrelevantComment(){
		//Check that there is components to be needed
  		if((!cpWalls.getBooleanValue())
  			&& (!cpSlabs.getBooleanValue())
			&& (!cpRoofs.getBooleanValue())
			&& (!cpBeams.getBooleanValue())
			&& (!cpColumns.getBooleanValue())
			&& (!cpWindows.getBooleanValue())
			&& (!cpDoors.getBooleanValue())
			&& (!cpSpaces.getBooleanValue())
			&& (!cpStairs.getBooleanValue())
			&& (!cpFurnitures.getBooleanValue())
			&& (!cpObjects.getBooleanValue())
			&& (!cpLightFixtures.getBooleanValue())
			&& (!cpRailings.getBooleanValue())
		)
  			return irrelevantComment.getValue();

  		// The list order here differs from the constructor's: beams come before columns and
  		// windows before doors. The array passed on follows this order.
  		ArrayList classes = new ArrayList();
  		if(cpWalls.getBooleanValue())
  			classes.add(SWall.class);
	  	if(cpSlabs.getBooleanValue())
  			classes.add(SSlab.class);
	  	if(cpRoofs.getBooleanValue())
  			classes.add(SRoof.class);
	  	if(cpBeams.getBooleanValue())
  			classes.add(SBeam.class);
	  	if(cpColumns.getBooleanValue())
  			classes.add(SColumn.class);
	  	if(cpWindows.getBooleanValue())
  			classes.add(SWindow.class);
	  	if(cpDoors.getBooleanValue())
  			classes.add(SDoor.class);
	  	if(cpSpaces.getBooleanValue())
  			classes.add(SSpace.class);
	   	if(cpObjects.getBooleanValue())
	   		classes.add(SObject.class);
	   	if(cpStairs.getBooleanValue())
	   		classes.add(SStair.class);
	   	if(cpFurnitures.getBooleanValue())
	   		classes.add(SFurniture.class);
	   	if(cpLightFixtures.getBooleanValue())
	   		classes.add(SLightFixture.class);
	   	if(cpRailings.getBooleanValue())
	   		classes.add(SRailing.class);
	   	
  		return ConstraintUtils.getCommonIrrelevantComment((Class[])
  				classes.toArray(new Class[classes.size()]));
  	}

	/**
	 * Has an empty body. The constructor calls it inside a try block that prints any exception.
	 */
	public void jbInit() throws Exception {
	}
}
