/*
 * Flags doors or windows whose construction type is shared by components of differing width or
 * height, and builds a report table of component counts per type, dimensions and floor. preCheck
 * picks the type class and calls setTables, which records in widthTable and heightTable only those
 * types whose components have more than one distinct rounded value. check then reads those tables
 * and files a problem for each component of such a type, under a category per type. postCheck
 * appends each problem's component count to its comment and clears the tables, so preCheck must
 * run before check in each evaluation. getReportParameters does not use the tables and needs the
 * constraint checked and a target model.
 */
package com.renlerex.constraints.construction;

import com.renlerex.sae.Res;
import com.renlerex.sae.greenox.BooleanParameter;
import com.renlerex.sae.greenox.ConstraintParameter;
import com.renlerex.sae.greenox.DefaultConstraint;
import com.renlerex.sae.greenox.DefaultTableParameterModel;
import com.renlerex.sae.greenox.Problem;
import com.renlerex.sae.greenox.ProblemCategory;
import com.renlerex.sae.greenox.TableParameter;
import com.renlerex.sae.redox.Category;
import com.renlerex.sae.redox.Entity;
import com.renlerex.sae.redox.IssueSeverity;
import com.renlerex.sae.redox.Model;
import com.renlerex.sae.redox.PropertyValueEqualsFilter;
import com.renlerex.sae.renlerex.SContains;
import com.renlerex.sae.renlerex.SEntity;
import com.renlerex.sae.renlerex.SType;
import com.renlerex.sae.renlerex.RenlerexRes;
import com.renlerex.sae.renlerex.construction.SBuildingStorey;
import com.renlerex.sae.renlerex.construction.SDoor;
import com.renlerex.sae.renlerex.construction.SDoorType;
import com.renlerex.sae.renlerex.construction.SWindow;
import com.renlerex.sae.renlerex.construction.SWindowType;
import com.renlerex.sae.renlerex.construction.ui.ComponentParameter;
import com.renlerex.sae.util.LocalizedString;
import com.renlerex.saf.plugins.unitsettingplugin.LengthFormat;
import com.renlerex.saf.plugins.unitsettingplugin.UnitSettingPlugin;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectStreamClass;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Enumeration;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Vector;

/**
 * A constraint that checks that all windows and doors with same construction type also have the same dimensions.
 */
public class SameTypeSameDimensionsConstraint extends DefaultConstraint
{
    /**
     * Fixed so stored instances keep deserializing; readObject below reads the stream field by
     * field.
     */
    static final long serialVersionUID = -4293507135329922471L;

    /**
     * Every user-visible string holds an English value here; the static block adds the Finnish
     * value for each.
     */
    private static LocalizedString constraintName = new LocalizedString("en", "Component dimensions must be consistent");
	private static LocalizedString constraintDescription = new LocalizedString("en", "This rule checks that components "
            + "that have the same construction type also have the same dimensions. Applies for doors and windows.");

	private static LocalizedString cpComponentTypeDisplayName 	= new LocalizedString("en", "Component");		 								
	private static LocalizedString cpComponentTypeDescription 	= new LocalizedString("en", "The component type to check");
	private static LocalizedString cpCheckWidthDisplayName = new LocalizedString("en", "Check Width");
    private static LocalizedString cpCheckWidthDescription = new LocalizedString("en", "Does the width have to be consistent in all "
            + "components with the same construction type?");
    private static LocalizedString cpCheckHeightDisplayName = new LocalizedString("en", "Check Height");
    private static LocalizedString cpCheckHeightDescription = new LocalizedString("en", "Does the height have to be consistent in all "
            + "components with the same construction type?");

    private static LocalizedString irrelevantComment = new LocalizedString("en", "The model does not contain any {0} components");
    private static LocalizedString irrelevantCommentNoType = new LocalizedString("en", "The model does not contain any "
            + "construction type for {0} components");

	/**
	 * In check, {0} is the component's localized class name, {1} the type code and {2} the
	 * dimension text; the same argument array also fills issueComment and categoryName.
	 */
	private static LocalizedString issueName = new LocalizedString("en", "{0} [{1}], {2}");
	private static LocalizedString issueComment = new LocalizedString("en", "These {0} components with the construction type [{1}] have the following "
            + "dimensions: {2}.");
	/**
	 * Applied in postCheck: {0} is the comment check already generated and {1} is the number of
	 * involved entities.
	 */
	private static LocalizedString issueComment2 = new LocalizedString("en", "{0} The number of components is {1}");

	private static LocalizedString categoryName= new LocalizedString("en", "{0} [{1}]");
	
	private static LocalizedString rpReportName = new LocalizedString("en", "Report");
    private static LocalizedString columnType = new LocalizedString("en", "Type");
    private static LocalizedString columnStorey = new LocalizedString("en", "Floor");
    private static LocalizedString columnHeight = new LocalizedString("en", "Height");
    private static LocalizedString columnWidth = new LocalizedString("en", "Width");
    private static LocalizedString columnCount = new LocalizedString("en", "Count");
	
	/**
	 * The classes offered by componentType; the constructor fills it with SWindow and SDoor.
	 */
	Vector componentTypes = new Vector();
	/**
	 * The selected class becomes the entity class through setClass at the start of each check
	 * call.
	 */
	ComponentParameter componentType = new ComponentParameter("Component", cpComponentTypeDisplayName, cpComponentTypeDescription, componentTypes, this);
	/**
	 * width and heigth both default to true; together they decide which dimensions are collected
	 * in setTables, compared in check and shown as report columns.
	 */
	BooleanParameter width = new BooleanParameter("booleanParameter1", cpCheckWidthDisplayName, cpCheckWidthDescription, new Boolean(true));
	BooleanParameter heigth = new BooleanParameter("booleanParameter2", cpCheckHeightDisplayName, cpCheckHeightDescription, new Boolean(true));
	/**
	 * Transient, so they are null after deserialization; setTables creates them on demand. Each
	 * table maps an SType to the HashSet of Double values seen for it.
	 */
	transient Vector classVector;
    transient Hashtable heightTable;
    transient Hashtable widthTable;
	
	static {
		constraintName.addValue("fi", "Komponenttien mittojen pitää olla yhtenevät");
		constraintDescription.addValue("fi", "Tämä sääntö tarkastaa että komponenteilla, joilla on sama rakennetyyppi, on myös samat mitat. " + 
																					"Voidaan käyttää ovien ja ikkunoiden kanssa.");
			
		cpComponentTypeDisplayName.addValue("fi", "Komponenttityyppi");
		cpComponentTypeDescription.addValue("fi", "Tarkastettava komponenttityyppi");
		cpCheckWidthDisplayName.addValue("fi", "Tarkasta leveys");
		cpCheckWidthDescription.addValue("fi", "Pitääkö kaikkien samaa rakennetyyppiä olevien komponenttien leveyden olla sama?");
		
		cpCheckHeightDisplayName.addValue("fi", "Tarkasta korkeus");
		cpCheckHeightDescription.addValue("fi", "Pitääkö kaikkien samaa rakennetyyppiä olevien komponenttien korkeuden olla sama?");
		
		rpReportName.addValue("fi", "Raportti");
        columnType.addValue("fi", "Tyyppi");
        columnStorey.addValue("fi", "Kerros");
        columnHeight.addValue("fi", "Korkeus");
        columnWidth.addValue("fi", "Leveys");
        columnCount.addValue("fi", "Lukumäärä");
		
		irrelevantComment.addValue("fi", "Mallissa ei ole yhtään {0} komponenttia");
		irrelevantCommentNoType.addValue("fi", "Mallissa ei ole rakennetyyppejä yhdellekään {0} komponentille.");
		
		issueName.addValue("fi", "{0} [{1}], {2}");
		issueComment.addValue("fi", "Näillä {0}komponenteilla, joiden rakennetyyppi on [{1}], on seuraavat mitat: {2}.");
		issueComment2.addValue("fi", "{0} Komponenttien lukumäärä on {1}");
	
		categoryName.addValue("fi", "{0} [{1}]");
	}

	/**
	 * Registers the three control parameters and starts with windows, matching the initial
	 * typeClass value.
	 */
	public SameTypeSameDimensionsConstraint() {
		addControlParameter(componentType);
		addControlParameter(width);
		addControlParameter(heigth);
		
		setEntityClass(SWindow.class);
		setName(constraintName);
		setExplanation(constraintDescription);
		setAuthor("Example Software Ltd");
		
		componentTypes.add(SWindow.class);
		componentTypes.add(SDoor.class);
	
		componentType.getEnumValue().setSelectedItem(SWindow.class);	
	}
	
	/**
	 * Only changes the parameter; the entity class and typeClass follow at the next check call.
	 */
	public void setSelectedClass(Object obj){
		componentType.getEnumValue().setSelectedItem(obj);
	}	
	
	public void setCheckWidth(boolean val) {
		width.setValue(new Boolean(val));
	}

	public void setCheckHeigth(boolean val) {
		heigth.setValue(new Boolean(val));
	}

	/**
	 * The type entity class that setTables enumerates; kept in step with the entity class by
	 * preCheck and setClass.
	 */
	Class typeClass = SWindowType.class; 
    
    public String getVersion() {
        return "1.3.2";
    }
    
    public String getReleaseDate() {
        return "02.04.2004";
    }
	
    public String getAuthorTag()
    {
        return "SOL";
    }
    
    public String getConstraintUID()
    {
        return "8";
    }

	/**
	 * Restores the three parameters by name. Streams that still carry a thickness field have that
	 * parameter removed from the control parameters, so it does not appear in the constraint.
	 */
	private void readObject(ObjectInputStream ois) 
		throws ClassNotFoundException, IOException {
		ObjectInputStream.GetField gf = ois.readFields();
		componentType = (ComponentParameter)gf.get("componentType",null);
		width = (BooleanParameter)gf.get("width",null);
		heigth = (BooleanParameter)gf.get("heigth",null);
		ObjectStreamClass osc = gf.getObjectStreamClass();
		if (osc.getField("thickness")!=null){
			Object test = gf.get("thickness",null);
			removeControlParameter((BooleanParameter)test);
		}		
	}	

	
	
	/**
	 * For each type, collects the distinct rounded dimensions of its components and keeps only
	 * those types with at least two.
	 */
	private void setTables(){
		if (widthTable == null)
			widthTable = new Hashtable();
		if (heightTable == null)
			heightTable = new Hashtable();	
		
		// Clearing matters because the tables persist between runs when postCheck has not cleared
		// them.
		widthTable.clear();
		heightTable.clear();
	
		Model myModel = getTargetModel();
		Enumeration typeEnum;
		typeEnum = myModel.getEntities(typeClass);
		// One filter is reused for every type; setValue switches it to match components whose type
		// property is the current type.
		PropertyValueEqualsFilter filter = new PropertyValueEqualsFilter("type",null,false);
		while (typeEnum.hasMoreElements()) {		
			SType aType = (SType)typeEnum.nextElement();
			filter.setValue(aType);		
			HashSet widths = new HashSet(); 
			HashSet heights = new HashSet();
            double value = -1.0;
			Class entityClass = getEntityClass();		
			Enumeration componentEnum = myModel.getEntities(entityClass, filter);
			while (componentEnum.hasMoreElements()) {
				SEntity ent = (SEntity)componentEnum.nextElement();
				// Example: three windows of type A with widths 1.2, 1.2 and 0.9 give widths {1.2,
				// 0.9}, size 2, so A enters widthTable. If all three are 1.2 the set has size 1
				// and A is not recorded. A type with no components leaves both sets empty.
				if (width.getBooleanValue()) {                   
			        value = getComponentWidth(ent);
					widths.add(new Double(value));	                
				}
				if (heigth.getBooleanValue()) { 
                    value = getComponentHeight(ent);
					heights.add(new Double(value));
				}                    
			}
			if (widths.size() > 1) {
				widthTable.put(aType, widths);
			}		
			if (heights.size() > 1) {
				heightTable.put(aType, heights);
			}		
		}	
	}
	
	/**
 	* Selects the type class and collects the types whose components have inconsistent dimensions.
 	*/
	public void preCheck() {	 		
		// Relies on the entity class already set by the constructor or an earlier setClass; the
		// entity class itself is not changed here.
		if (getEntityClass().equals(SDoor.class))
			typeClass = SDoorType.class; 
		if (getEntityClass().equals(SWindow.class))
			typeClass = SWindowType.class; 
		setTables();    
	} 

	/**
	 * Each problem's comment gets the count of entities the problem holds, taken after all check
	 * calls have added their entities.
	 */
	public void postCheck() {
		//Add to the problem comment the number of components causing this problem
		Iterator categories = getCategories().iterator();
		Object[] args = new Object[2];
		while (categories.hasNext()) {
			Category category = (Category)categories.next();
			Iterator issues = category.getIssues().iterator();
			while (issues.hasNext()){
				Problem problem = (Problem)issues.next();
				int nr_components = problem.getAllInvolvedEntities().size();
				String current_comment = problem.getGeneratedComment();
				args[0] = current_comment;
				args[1] = Integer.toString(nr_components);
				problem.setGeneratedComment(MessageFormat.format(issueComment2.getValue(), args));
			}
		}	
		// Clearing here and in setTables keeps one evaluation's results out of the next.
		widthTable.clear();
		heightTable.clear();
	}
	
	/**
	 * For a component of the selected class, raises a problem when its type is recorded in a table
	 * for a checked dimension.
	 */
	public void check(Entity entity) {
 		LengthFormat form = (LengthFormat)UnitSettingPlugin.getInstance().getLengthFormat();
 		// Runs on every call so that a changed componentType selection takes effect, updating both
 		// the entity class and typeClass.
 		setClass((Class)componentType.getEnumValue().getSelectedItem());
		Class expectedClass = getEntityClass();

		if (expectedClass.isInstance(entity)) {
			//Check if ent's type and props are in the tables
			SType myType = (SType)((SEntity)entity).type.getValue();
            String typeCode = null;
            
            // A component without a type never reaches the problem code, because both conditions
            // below require myType.
            if (myType != null)
            {
                typeCode = myType.code.getStringValue();
            }
            
            boolean status = true;	
            
  			// Type codes "None", "" and "Default", compared ignoring case, never produce problems.
  			// Either checked dimension found inconsistent is enough to clear status.
  			if (myType != null && typeCode != null && heigth.getBooleanValue() && !typeCode.equalsIgnoreCase("None")
  			        && !typeCode.equalsIgnoreCase("") && !typeCode.equalsIgnoreCase("Default") && heightTable.containsKey(myType))
				status = false;
				
			if (myType != null && typeCode != null && width.getBooleanValue() && !typeCode.equalsIgnoreCase("None")
  			        && !typeCode.equalsIgnoreCase("") && !typeCode.equalsIgnoreCase("Default") && widthTable.containsKey(myType))
				status = false;
			if (status)
                return;

			//if false produce problem			
			double myWidth =0.;
			double myHeight = 0.;
			
			// Raw values are read here; the formatted strings below carry the rounding, matching
			// what setTables compared.
			if (entity instanceof SDoor){
				myHeight = ((SDoor)entity).height.getDoubleValue();
				myWidth = ((SDoor)entity).width.getDoubleValue();
			} else if (entity instanceof SWindow){
				myHeight = ((SWindow)entity).height.getDoubleValue();
				myWidth = ((SWindow)entity).width.getDoubleValue();
			}
						
			// The problem key joins the type code with the formatted checked dimensions. Example:
			// code W1 with height formatted as 2100 and width as 900 gives "W1height2100width900",
			// so components with the same type and displayed dimensions share the same key.
			String probKey = myType.code.getStringValue();
					
			String dimensions = "";
			if (heigth.getBooleanValue()) {
                           String myHeightString = form.format(new Double(myHeight));
				probKey = probKey + "height" + myHeightString;
			    dimensions = dimensions + RenlerexRes.res.getString("Height") + " " + myHeightString;
			}
				
			if (width.getBooleanValue()) {
				String myWidthString = form.format(new Double(myWidth));
				probKey = probKey + "width" + myWidthString;
			    // Adds the separator only when height text is already present, so a width-only
			    // text starts without a comma.
			    if (dimensions.length()>1){
					dimensions = dimensions + ", ";				
                }
			    dimensions = dimensions + RenlerexRes.res.getString("Width") + " " + myWidthString;                 
			}
				
			Object[] args = new Object[]{((SEntity)entity).getLocalizedClassName(), myType.code.getStringValue(), dimensions };
			String probName = MessageFormat.format(issueName.getValue(), args);
			Problem prob = createProblem(probKey,IssueSeverity.NORMAL);
			prob.setName(probName);
			prob.addEntity(entity);
			prob.setGeneratedComment(MessageFormat.format(issueComment.getValue(), args));				
			// The category is keyed by the type object, so all dimension variants of one type fall
			// in one category; its name is set again on each call with the same text.
			Object catKey = myType;
			ProblemCategory probCat = getCategory(catKey);
			probCat.addIssue(prob);
			probCat.setName(MessageFormat.format(categoryName.getValue(), args));			
		}
	}
	
	/**
	 * Door selection maps to SDoorType and window selection to SWindowType; any other class leaves
	 * typeClass unchanged.
	 */
	public void setClass(Class aClass) {
		setEntityClass(aClass);
		if (aClass.equals(com.renlerex.sae.renlerex.construction.SDoor.class))
			typeClass = SDoorType.class; 
		if (aClass.equals(com.renlerex.sae.renlerex.construction.SWindow.class))
			typeClass = SWindowType.class; 			
	}
	
	/**
	 * Formats the height with the user's length format and parses it back, rounding it to display
	 * precision. Example: if the format shows no decimals, 2100.0004 and 2100.0 both become 2100.0
	 * and count as one value in setTables. Other entity classes give 0, and a parse failure prints
	 * the trace and returns the unrounded value.
	 */
	private double getComponentHeight(SEntity ent){
			LengthFormat form = (LengthFormat)UnitSettingPlugin.getInstance().getLengthFormat();
            double value = 0.;			
			if (ent instanceof SWindow){
                SWindow win = (SWindow)ent;
			    value = win.height.getDoubleValue();
			}else if (ent instanceof SDoor){
				SDoor door = (SDoor)ent;
                value = door.height.getDoubleValue();	
			}			
			
			try{
                value = form.parse(form.format(new Double(value)));
            } catch (Exception e) {
                e.printStackTrace();
            }
            return value;            
	}
	
	/**
	 * Same round trip as getComponentHeight, applied to the width.
	 */
	private double getComponentWidth(SEntity ent){
        LengthFormat form = (LengthFormat)UnitSettingPlugin.getInstance().getLengthFormat();
       	double value = 0.;
		if (ent instanceof SWindow){
                SWindow win = (SWindow)ent;
			    value = win.width.getDoubleValue();
		}else if (ent instanceof SDoor){
				SDoor door = (SDoor)ent;
                value = door.width.getDoubleValue();	
		}			

            
		try{
            value = form.parse(form.format(new Double(value)));
        } catch (Exception e){
            e.printStackTrace();
        }
        return value;            
	} 
	
	
	/**
	 * Returns null when the constraint has not been checked or there is no target model; otherwise
	 * a single table parameter.
	 */
	public ConstraintParameter[] getReportParameters(){

		LengthFormat form = (LengthFormat)UnitSettingPlugin.getInstance().getLengthFormat();
		if (!isChecked())
			//the constraint must be checked to give the original report
			return null;
		
		if (getTargetModel() == null)
			//report cannot be generated if the model is null
			return null;
		
        boolean stoStatus = true;
		// Floor subtotal rows are written only when the model contains at least one building
		// storey.
		if (getTargetModel().getComponentCount(SBuildingStorey.class, true) == 0)
			stoStatus = false;			
		
		//Collect the type, height, width and storey of all the components
        ArrayList reportedCompsInfo = new ArrayList();
		// Unlike check, every component of the entity class is counted, including untyped ones,
		// whose code becomes "".
		Enumeration comps = getTargetModel().getEntities(getEntityClass());
		double widthValue = 0., heightValue = 0.;
		while (comps.hasMoreElements()){
			SEntity ent = (SEntity)comps.nextElement();
			String code = "";
			if(ent.type.getValue()!= null)
				code = ((SType)ent.type.getValue()).code.getStringValue();
			
			if (code == null)
				code = "";
			
			SBuildingStorey sto = null;
			
            // The floor is the first building storey related through SContains; it stays null when
            // there is none.
            if (ent.getRelated(SContains.class,false,SBuildingStorey.class).size()>0)
                sto = (SBuildingStorey)ent.getRelated(SContains.class,false,SBuildingStorey.class).first();
            // Declared outside the loop; an unchecked dimension stays 0 for every component and so
            // does not split groups.
            if (heigth.getBooleanValue()) {
                heightValue = getComponentHeight(ent);
            }
			
            if (width.getBooleanValue()){
                widthValue = getComponentWidth(ent);
            }
			
			ComponentReportInfo info = null;
			//check if the component is similar to another one
            Iterator currentInfos = reportedCompsInfo.iterator();
			while (currentInfos.hasNext()) {
                ComponentReportInfo testInfo = (ComponentReportInfo)currentInfos.next();
                // Linear search over the existing groups: a component matching an existing group
                // on code, height, width and floor joins it instead of starting a new row.
                if (testInfo.isSimilar(code, heightValue, widthValue, sto)){
					//increase the counter if this is the case
                    info = testInfo;
					info.addComponent(ent);
                    break;                        
				}				
			}
			
			if (info ==  null){
				//otherwise add to the set
				info = new ComponentReportInfo(code, heightValue, widthValue, sto);
				info.addComponent(ent);
                reportedCompsInfo.add(info);
			}
				
		}
		
		//Sort the components
		ComponentReportInfo[] compInfoArray = (ComponentReportInfo[])reportedCompsInfo.toArray(new ComponentReportInfo[reportedCompsInfo.size()]);
		Arrays.sort(compInfoArray, new ComponentInfoComparator());
		
		//Count how many columns are needed for the report
		int numberOfDimensions = 0;
		if (heigth.getBooleanValue())
			numberOfDimensions++;
		if (width.getBooleanValue())
			numberOfDimensions++;			
		
        
		
		String[] dataRow = new String[numberOfDimensions+3];
		LocalizedString columns[] = new LocalizedString[numberOfDimensions+3];
		
		columns[0] = columnType;
		int k=0;
		if (heigth.getBooleanValue()){
			columns[1+k] = columnHeight;
			k++;
		}
		if (width.getBooleanValue()){
			columns[1+k] = columnWidth;
			k++;						
		}		
		columns[1+k] = columnStorey;
		columns[2+k] = columnCount;
		
		
		String currentCode = "";
		String newStoreyName = "";
		String newCode = "";
		String newDimensions ="";
		String currentDimensions = "";
        ArrayList dataList = new ArrayList();
		int sumCount = 0;
		int j=0;//column counter
		
		for (int i=0; i<compInfoArray.length; i++){
			
			dataRow = new String[numberOfDimensions+3];
			newStoreyName = compInfoArray[i].getStoreyName();
			newCode = compInfoArray[i].getType();
			// newDimensions is the code followed by the formatted dimensions and identifies the
			// group that subtotals are taken over.
			newDimensions = newCode;
			
			
			// The type cell is blanked when it repeats the previous row's code.
			if (currentCode.equals(newCode))
				dataRow[0]="";
			else 
				dataRow[0]=newCode;			
			
	
			j=0;
			
			if (heigth.getBooleanValue()){
				//write to the report formatted height
				dataRow[1+j] = form.format(compInfoArray[i].getHeight());
				newDimensions = newDimensions + " " + dataRow[1+j];
				j++;
			}
			
			if (width.getBooleanValue()){
				//write to the report formatted width
				dataRow[1+j] = form.format(compInfoArray[i].getWidth());
				newDimensions = newDimensions + " " + dataRow[1+j];
				j++;
			}
			
            dataRow[1+j] = newStoreyName;
            
            dataRow[2+j] = String.valueOf(compInfoArray[i].getNumber());
			
            
            
            // When this row's code and dimensions differ from the previous row's, a Total row with
            // the accumulated count is written first. Example: rows A/2.1 floor 1 count 2, A/2.1
            // floor 2 count 3 and B/0.9 count 1 give Total 5 before the B row, then Total 1 at the
            // end.
            if (stoStatus) {
            	if (i!=0 && !currentDimensions.equals(newDimensions)){
    				//subtotal for the current dimensions
    				String[] extraRow = new String[numberOfDimensions+3];
    				extraRow[0]="";
    				// j equals the number of dimension columns written, so "Total" lands in the
    				// Floor column and the sum in Count.
    				for (int m=0; m<j; m++)
    					extraRow[1+m]="";
                    extraRow[1+j] = Res.res.getString("Total");
    				extraRow[2+j] = String.valueOf(sumCount);
    				sumCount = 0;
    				dataList.add(extraRow);
    			}
            }
            
			
			sumCount = sumCount + compInfoArray[i].getNumber();			

			currentCode=newCode;
			currentDimensions=newDimensions;
			dataList.add(dataRow);
		}
		
        // Closes the last group with its own Total row.
        if (stoStatus) {
        	String[] lastRow = new String[numberOfDimensions+3];
            lastRow[0]="";
            
            for (int m=0; m<j; m++)
                lastRow[1+m]="";
            
            lastRow[1+j] = Res.res.getString("Total");
            lastRow[2+j] = String.valueOf(sumCount);
            dataList.add(lastRow);
        }
        
		//Now create the report parameters
		
		String[][] data = (String[][])dataList.toArray(new String[dataList.size()][numberOfDimensions+3]);  
		// Dimension columns are tagged with LengthFormat and the count column with Integer,
		// although every cell holds a String.
		DefaultTableParameterModel mod = new DefaultTableParameterModel(columns, data.length);
		// The checked dimensions take columns 1 to numberOfDimensions; the count follows the floor.
		for (int c = 1; c <= numberOfDimensions; c++)
			mod.setColumnClass(c, LengthFormat.class);
		mod.setColumnClass(numberOfDimensions + 2, Integer.class);
		mod.setDataVector(data, columns);
        
		TableParameter par = new TableParameter(" ",rpReportName, rpReportName, mod);
	
		ConstraintParameter[] conPar = new ConstraintParameter[1];
		conPar[0]=par;
		
		return conPar;
	}

	/**
	 * Needs at least one component of the entity class and at least one type entity of the
	 * matching type class. The local typeClass shadows the field, which is left untouched here.
	 */
	public boolean isEvaluationPossible() {
		Model model = getTargetModel();
		int count = model.getComponentCount(getEntityClass(),true);
		if (count == 0)
			return false;		
		Class typeClass = SWindowType.class;
		if (getEntityClass().equals(SDoor.class))
			{typeClass = SDoorType.class;}
		count = model.getComponentCount(typeClass, true);
		if (count == 0)
			return false;		
		return true;
	}
    
	/**
	 * Chooses the message by cause: no components at all, otherwise no construction types for
	 * them.
	 */
	public String getIrrelevantComment(){
		Model model = getTargetModel();  
		String[] args = {SEntity.getLocalizedClassName(getEntityClass())};
		int count = model.getComponentCount(getEntityClass(),true);
		if (count == 0)
			return MessageFormat.format(irrelevantComment.getValue(), args);
		return MessageFormat.format(irrelevantCommentNoType.getValue(), args);
	}	
	
}
