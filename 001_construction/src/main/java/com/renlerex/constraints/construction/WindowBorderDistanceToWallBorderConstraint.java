/*
 * Checks each window against the wall it sits in: the window is followed through a fills relation
 * to an opening, then through a voids relation to a wall. The vertical gap between their bounding
 * boxes is measured at the top or bottom edge chosen by the Side parameter. A gap below the limit
 * parameter becomes an issue that names both entities and is filed under a category for the
 * window's storey. The number and message formats are transient, are built in preCheck and cleared
 * in postCheck, so check depends on preCheck having run first.
 */
package com.renlerex.constraints.construction;

import com.renlerex.sae.greenox.DefaultConstraint;
import com.renlerex.sae.greenox.EnumerationParameter;
import com.renlerex.sae.greenox.Problem;
import com.renlerex.sae.greenox.RealParameter;
import com.renlerex.sae.redox.Category;
import com.renlerex.sae.redox.Entity;
import com.renlerex.sae.redox.IssueSeverity;
import com.renlerex.sae.redox.Model;
import com.renlerex.sae.renlerex.SContains;
import com.renlerex.sae.renlerex.SEntity;
import com.renlerex.sae.renlerex.SFills;
import com.renlerex.sae.renlerex.SVoids;
import com.renlerex.sae.renlerex.construction.SBuildingStorey;
import com.renlerex.sae.renlerex.construction.SWall;
import com.renlerex.sae.renlerex.construction.SWindow;
import com.renlerex.sae.util.LocalizedString;
import com.renlerex.saf.plugins.modelsearchtreeplugin.ModelSearchTreePlugin;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.text.DecimalFormat;
import java.text.MessageFormat;
import java.util.SortedSet;
import java.util.Vector;

import javax.vecmath.Point3d;

public class WindowBorderDistanceToWallBorderConstraint extends DefaultConstraint
{
    static final long serialVersionUID = 7765268621887456395L;
    private static LocalizedString constraintName = new LocalizedString( "en", "Distance between wall edge and window" ); 
    private static LocalizedString constraintDescription = new LocalizedString( "en", "Constraint checks, that distance between edge of wall and window header or window sill is not over the limit value." ); 	

    private static LocalizedString limitValueDisplayName = new LocalizedString( "en", "Minimum value [mm]" );
    private static LocalizedString limitValueDescription = new LocalizedString( "en", "" );
    private static LocalizedString sideDisplayName = new LocalizedString( "en", "Window header or sill" );
    private static LocalizedString sideDescription = new LocalizedString( "en", "Select distance between window header and wall top edge or window sill and wall bottom edge." );
		
    /**
     * Placeholder {0} receives the localized class name of whichever component type is missing.
     */
    private static LocalizedString irrelevantComment = new LocalizedString( "en", "The model does not contain any {0} components" ); 
    
    /**
     * {0} is the wall's display name and {1} the formatted distance.
     */
    private static LocalizedString issueName = new LocalizedString( "en", "Distance in wall {0} is {1} mm" ); 

    private static LocalizedString issueComment = new LocalizedString( "en", "Window distance to wall edge is {0} mm" ); 

    //resource for Category
    private static LocalizedString categoryName = new LocalizedString( "en", "Floor : {0}" ); 
    /**
     * Used as the category name when no storey contains the window.
     */
    private static LocalizedString noStoreyCategoryName = new LocalizedString( "en", "Floor : Unknown" ); 

    /**
     * Holds the plain keys "top" and "bottom" that check compares the selected item against.
     */
    Vector sides = new Vector(); 

    /**
     * Transient, so it is rebuilt by initUiComponents both after construction and after
     * deserialization.
     */
    transient SideComboBoxRenderer renderer = null;

    //additional parameters
    EnumerationParameter side = 
	new EnumerationParameter( "Side", sideDisplayName, 
				  sideDescription, sides);
    
    /**
     * Default 100.0; check compares it directly with a z difference between two bounding boxes.
     */
    RealParameter limitValue = new RealParameter( "limit", 
						    limitValueDisplayName, limitValueDescription, new Double(100.0)); 
    
    /**
     * Localized labels for the two sides; the keys stored in sides stay untranslated.
     */
    static LocalizedString top = new LocalizedString("en", "Top");
    static LocalizedString bottom = new LocalizedString("en", "Bottom");

    static {
	// Adds Finnish values beside the English text of each localized string.
	constraintName.addValue ("fi", "Ikkunan ja seinän reunojen välinen etäisyys");
	constraintDescription.addValue ("fi", "Sääntö tarkastaa ettei seinän reuna ja ikkunan reunan etäisyys ylitä raja-arvoa.");
	limitValueDisplayName.addValue ("fi", "Minimiarvo");
	limitValueDescription.addValue ("fi", "");
	sideDisplayName.addValue("fi","Ylä- tai alareuna");
	sideDescription.addValue("fi", "Valitse onko mitattava etäisyys ikkunan ja seinän alareunojen vai ikkunan ja seinän ylä"
				 + "reunojen välinen etäisyys.");
	irrelevantComment.addValue ("fi", "Mallissa ei ole yhtään {0} komponenttia");
	issueName.addValue ("fi", "Etäisyys seinässä {0} on {1} mm");
	issueComment.addValue("fi", "Ikkunan etäisyys seinän reunasta on {0}mm");
	categoryName.addValue("fi", "Kerros : {0}");
	noStoreyCategoryName.addValue("fi", "Määrittelemätön kerros");
	top.addValue("fi", "Yläpuoli");
	bottom.addValue("fi", "Alapuoli");
    }

    public WindowBorderDistanceToWallBorderConstraint()
    {
        super();

        addControlParameter (side);
        addControlParameter (limitValue);

        this.setEntityClass (SWindow.class);
        this.setName (constraintName);
        this.setExplanation(constraintDescription);
        this.setAuthor ("Renlerex, Inc"); 

        //values for allowed sides
        sides.addElement("top");
        sides.addElement("bottom");
        side.getEnumValue().setSelectedItem("bottom");
        initUiComponents();
    }

    private void readObject( ObjectInputStream ois ) throws ClassNotFoundException, IOException 
    {
        // Default fields are restored first, then the renderer, which would otherwise stay null
        // after loading.
        ois.defaultReadObject();
        initUiComponents();
    }

    private void initUiComponents()
    {
	//ComboBoxRenderer 
	renderer = new SideComboBoxRenderer(); 
	side.setRenderer(renderer);
    }

	
    /**
       Version - release date
    **/
    public String getVersion() 
    {
	return "1.1.3";
    }

    public String getReleaseDate()
    {
    	return "02.12.2003";	
    }
    
	
    public String getAuthorTag() 
    {
	return "SOL"; 
    }

    /**
       Unique ID of the constraint.
    **/
    public String getConstraintUID() 
    {
        return "115";
    }
    
	
    /**
       Checks the distance between the window and the edge of the wall it is placed in.
    **/
    public void check (Entity entity) 
    {
	// The cast relies on the checked entities being windows, matching the entity class set in the
	// constructor.
	SWindow window = (SWindow) entity;
	
	//get wall which contains the window. wall stays null if no wall is found
	SWall wall = null;
	// Only the first fills relation and the first voiding wall are used, so a window in several
	// openings or walls is checked against one wall.
	SortedSet fills = window.getRelated(SFills.class, true);
	if (fills.size() > 0)
	{
	    Entity opening = (Entity) fills.first();
	    SortedSet walls = opening.getRelated(SVoids.class, true, SWall.class);
	    if (walls.size() > 0)
	    {
		wall = (SWall) walls.first();
	    }
	}

	// A window that is not set in a wall yields no issue.
	if (wall == null) return;

	Point3d windowUpper = new Point3d();
	Point3d windowLower = new Point3d();
	// The two points are output arguments that receive the window's lower and upper corners.
	ModelSearchTreePlugin.getInstance().getBounds(window, windowLower, windowUpper);
	
	Point3d wallUpper = new Point3d();
	Point3d wallLower = new Point3d();
	ModelSearchTreePlugin.getInstance().getBounds(wall, wallLower, wallUpper);
    
	double distance = 0;
	// Any selection other than "top" measures the bottom side.
	Object selected = side.getEnumValue().getSelectedItem();
	
	//measure from window edge to wall edge or from wall edge to window edge
	if (selected.equals("top")) {
	    // Example: a wall top at z 3000 and a window top at 2900 give 100; a window reaching above
	    // the wall gives a negative value.
	    distance = wallUpper.z - windowUpper.z;
	}
	else {
	    distance = windowLower.z - wallLower.z;
	}
	    
	// With the default limit 100.0, a distance of 99.5 is flagged, while exactly 100 is not.
	if (distance < limitValue.getDoubleValue()) {
		
	    //create issue
	    String prettyDistance = numberFormat.format(distance);
	    // The key joins the wall id with the formatted distance, so windows in one wall at the
	    // same formatted distance give the same key.
	    String problemKey = wall.getId() + prettyDistance;
	    Problem problem = createProblem( problemKey, IssueSeverity. NORMAL);
	    problem.addEntity ( window );
	    problem.addEntity ( wall );

	    Object[] args = {wall.getDisplayName(), prettyDistance };
	    problem.setName ( MessageFormat.format(issueName.getValue(), args) );
	    problem.setGeneratedComment(commentFormat.format(new String[]{prettyDistance}));

	    // Issues from windows on the same storey end up in the category looked up by the same
	    // name.
	    getCategoryForStorey(window).addIssue(problem);
	}
    }

    /** 
	returns issue category.
     */
private Category getCategoryForStorey(SWindow window)
    {
       //set category for different stories
       SortedSet storeys = window.getRelated(SContains.class, false,SBuildingStorey.class);
       String name = noStoreyCategoryName.getValue();
       if (storeys.size() > 0)
	   {
	       SBuildingStorey storey = (SBuildingStorey) storeys.first();
	       name = MessageFormat.format(categoryName.getValue(), new String[] {storey.getDisplayName()});
	   }
       Category category = getCategory(name);
       category.setName(name);
       return category;
    }



    /**
       Creates the formats used while checking.
    */
    public void preCheck() 
    {
        // Move here unserializable formating classes:
        numberFormat = new DecimalFormat();
        commentFormat = new MessageFormat (issueComment.getValue());
        issueNameFormat = new MessageFormat(issueName.getValue());
    }

    /**
       Clears the formats after checking.
    */
    public void postCheck ()
    {
        //clean values
	commentFormat = null;
        issueNameFormat = null; 
	numberFormat = null;
    }

    /**
       Defines whether Constraint is relevant against the model.
    **/
    public boolean isEvaluationPossible() 
    {
	// Both windows and walls must be present; a zero count of either makes the constraint not
	// evaluable.
	Model model = getTargetModel();

	//does the model contain windows?
	int number = model.getComponentCount(SWindow.class, true);
	if (number < 1) return false;

	//does the model contain walls?
	number =  model.getComponentCount(SWall.class,true);
	if (number< 1) return false;
	
	return true;
    }

    /**
     * Returns the comment telling what the model lacks for this constraint to be evaluated.
     */ 
    public String getIrrelevantComment() 
    {
        // Names the class that isEvaluationPossible found missing: windows first, then walls.
        Class missing = getTargetModel().getComponentCount(SWindow.class, true) < 1 ? SWindow.class : SWall.class;
        // Example: a model with walls but no windows gets the message filled with the localized
        // window class name.
        return MessageFormat.format(irrelevantComment.getValue(), new Object[] {SEntity.getLocalizedClassName(missing)});
    }

    /**
     * Transient because they are recreated for each run in preCheck.
     */
    private transient DecimalFormat numberFormat = null;
    private transient MessageFormat commentFormat = null;
    private transient MessageFormat issueNameFormat = null;
}
