/*
 * Declares a constraint on building storeys that can never be evaluated: `isEvaluationPossible`
 * returns false and `check` does nothing, so the constraint produces no problems. Its English
 * name, explanation and irrelevant comment are static `LocalizedString` values. A static block
 * adds a Finnish entry to each of them once the class loads. The constructor only registers the
 * storey entity class, the name, the explanation and the author.
 */
package com.renlerex.constraints.construction;

import com.renlerex.sae.greenox.DefaultConstraint;
import com.renlerex.sae.redox.Entity;
import com.renlerex.sae.renlerex.construction.SBuildingStorey;
import com.renlerex.sae.util.LocalizedString;

/**
 * Deprecated constraint for checking that a floor has external walls. It
 * cannot be evaluated.
 */
public class BuildingStoreyHasExternalWallsConstraint extends DefaultConstraint {
	static final long serialVersionUID = -3886581794429297375L;

	private static LocalizedString constraintName = new LocalizedString("en", "Floor must have external walls");
    private static LocalizedString constraintDescription = new LocalizedString("en",
    "This rule checks, that floor has value for external walls");

    /**
     * Irrelevant comment if this constraint can't be evaluated.
     * 
     * @see com.renlerex.sae.greenox.DefaultConstraint#getIrrelevantComment()
     */
    private static LocalizedString irrelevantComment = new LocalizedString("en", "Deprecated constraint, should not use at all");
    static {
    	// The static block comes after the three field initializers, so all three objects already
    	// exist when it adds the Finnish values.
    	constraintName.addValue("fi", "Kerroksella pit\u00E4\u00E4 olla ulkosein\u00E4piiri");
    	constraintDescription.addValue("fi", "S\u00E4\u00E4nt\u00F6 tarkastaa, ett\u00E4 kerroksen ulkosein\u00E4piiri on m\u00E4\u00E4ritelty");
    	irrelevantComment.addValue("fi", "Hyl\u00E4tty s\u00E4\u00E4nt\u00F6, t\u00E4t\u00E4 ei pit\u00E4isi k\u00E4ytt\u00E4\u00E4.");
    }
	
    /**
     * Creates a new BuildingStoreyHasExternalWallsConstraint object.
     */
    public BuildingStoreyHasExternalWallsConstraint() {
        // The storey class is registered even though `check` ignores whatever entity it receives.
        setEntityClass(SBuildingStorey.class);
        setName(constraintName);
        setExplanation(constraintDescription);
        setAuthor("Example Vendor, Inc");
    }

    /* ------------------------------------------ Basic Methods ---------------------------------------------*/
    
    public String getConstraintUID() {
        return "28";
    }

    public String getAuthorTag() {
        return "SOL";
    }

    public String getVersion() {
        return "1.0.0";
    }

    public String getReleaseDate() {
        return "3.12.2002";
    }

    // Constraint check
    /**
     * Constraint evaluation.
     * 
     * @param entity the <code>Entity</code> which is the object of check.
     */
    
    @Override
    public void check(Entity entity) {

    }
    
    @Override
    public String getIrrelevantComment() {
    	// Returns the text from the static block, which is either the English value or the Finnish
    	// one added there.
    	return irrelevantComment.getValue();
    }
    
    @Override
    public boolean isEvaluationPossible() {
    	// Always false, which is why the empty `check` is never expected to report anything; the
    	// reason text comes from `getIrrelevantComment`.
    	return false;
    }
}
