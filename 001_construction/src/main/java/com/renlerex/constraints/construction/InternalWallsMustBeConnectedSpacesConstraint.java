package com.renlerex.constraints.construction;

import com.renlerex.sae.greenox.DefaultConstraint;
import com.renlerex.sae.greenox.Problem;
import com.renlerex.sae.greenox.ProblemCategory;
import com.renlerex.sae.redox.Entity;
import com.renlerex.sae.redox.IssueSeverity;
import com.renlerex.sae.redox.Model;
import com.renlerex.sae.renlerex.SBoundedBy;
import com.renlerex.sae.renlerex.construction.SSpace;
import com.renlerex.sae.renlerex.construction.SWall;
import com.renlerex.sae.renlerex.construction.SWallType;
import com.renlerex.sae.util.LocalizedString;

import java.text.MessageFormat;
import java.util.Enumeration;
import java.util.SortedSet;

/** 
 * Constraint for SWalls which are internal, but not connected to two 
 * or more spaces.
 */
public class InternalWallsMustBeConnectedSpacesConstraint extends DefaultConstraint {
    /**
     * Fixed serial version; changing it stops earlier serialized instances from deserializing.
     */
    static final long serialVersionUID = -7745726343021249823L;

    private LocalizedString issueName;
    private LocalizedString categoryName;
  
    /** Constructor. */
    public InternalWallsMustBeConnectedSpacesConstraint() {
        // The names are built fresh in each constructor call rather than held in static fields.
        LocalizedString csName = new LocalizedString("en", "Internal walls must bound at least two spaces");
        csName.addValue("fi", "Sisäseinien tulee kytkeytyä vähintään kahteen tilaan");

        LocalizedString csExpla = new LocalizedString("en", "This rule checks that all internal walls provide a" +
                " space boundary for at least two spaces.");
        csExpla.addValue("fi", "Tämä sääntö tarkastaa, että kaikki sisäseinät rajaavat vähintään kahta tilaa.");

        issueName = new LocalizedString("en", "{0} bounds {1} space(s)");
        issueName.addValue("fi", "{0} rajaa {1} tilaa");
        categoryName = new LocalizedString("en", "Internal walls bounding fewer than two spaces");
        categoryName.addValue("fi", "Sisäseinät, jotka rajaavat alle kaksi tilaa");

        setName(csName);
        setExplanation(csExpla);
        setEntityClass(SWall.class);
        setAuthor("Renlerex, Inc");
    }

    /** @return Vendor defined author tag for the rule. */
    public String getAuthorTag()
    {
        return "SOL";
    }

    /** @return Vendor defined unique identifier of the rule. */
    public String getConstraintUID() 
    {
        return "14";
    }

    /**
     * @return <code>true</code> if the target model contains spaces
     * and internal walls.
     */
    public boolean isEvaluationPossible() {   
        // if there are no spaces
        Model model = getTargetModel();
        int spaceNumber = model.getComponentCount(SSpace.class, true);
        if (spaceNumber == 0) {
            return false;
        }

        // if there are no walls
        Enumeration walls = model.getEntities(SWall.class);
        // This check reads no element, so the loop below still sees every wall.
        if (!walls.hasMoreElements()) {
            return false;
        }

        // if there are no internal walls
        int internalWallsCount = 0;
        // The enumeration can be walked only once; every wall is counted even though one internal
        // wall would be enough.
        while (walls.hasMoreElements()) {
            SWall wall = (SWall)walls.nextElement();
            // A wall counts as internal when its type's isExternal is false; each wall's type
            // value must be an SWallType.
            if (!((SWallType)wall.type.getValue()).isExternal.getBooleanValue()) {
                ++internalWallsCount;
            }
        }
        if (internalWallsCount == 0) {
            return false;
        }
        
        return true;
    }

    /** @return Comment for non-evaluation. */
    public String getIrrelevantComment() {
        // One English-only text covers all three false cases above.
        return "The model does not contain any Spaces or walls";
    }

    /**
     * The constraint evaluator: an internal wall that bounds fewer than two spaces gets a problem.
     * @param entity An entity of the type that the rule subscribes with
     * <code>setEntityClass()</code>.
     */
    public void check(Entity entity) {
        SWall wall = (SWall)entity;
        // isEvaluationPossible has read the type of every wall, so each wall has one.
        if (((SWallType)wall.type.getValue()).isExternal.getBooleanValue()) {
            return;
        }
        SortedSet spaces = wall.getRelated(SBoundedBy.class, false, SSpace.class);
        if (spaces.size() >= 2) {
            return;
        }

        Problem problem = createProblem(wall.toString(), IssueSeverity.NORMAL);
        problem.addEntity(wall);
        problem.setName(MessageFormat.format(issueName.getValue(),
                new Object[] {wall.getDisplayName(), Integer.valueOf(spaces.size())}));
        ProblemCategory category = getCategory("InternalWalls");
        category.setName(categoryName.getValue());
        category.addIssue(problem);
    }
}
