package com.renlerex.constraints.construction;

import com.renlerex.sae.greenox.DefaultConstraint;
import com.renlerex.sae.redox.Entity;
import com.renlerex.sae.renlerex.SEntity;
import com.renlerex.sae.util.LocalizedString;

/**
 * Targets every SEntity. Because check is empty, this class never reports anything.
 */
public class ComponentsMustBeContainedByBuildingStoreyConstraint extends DefaultConstraint {
	static final long serialVersionUID = 8968136282378747496L;

	public ComponentsMustBeContainedByBuildingStoreyConstraint() {
        // Texts are built per instance here rather than held in static fields.
        LocalizedString csName = new LocalizedString("en", "All components must be contained in a floor");
        csName.addValue("fi", "Kaikkien komponenttien pitää sisältyä johonkin kerrokseen");
		LocalizedString csExpla = new LocalizedString("en", "This rule checks that all components are contained in a floor");
		csExpla.addValue("fi", "Sääntö tarkastaa, että kaikki komponentit kuuluvat johonkin kerrokseen");        
        setName(csName);
        setExplanation(csExpla);
        setEntityClass(SEntity.class);
        setAuthor("Example Vendor, Inc");
    }

    public String getAuthorTag() {
        return "SOL";
    }

    public String getConstraintUID() {
        // Must stay distinct from other constraints; BuildingStoreyHasExternalWallsConstraint uses
        // "28".
        return "15";
    }

    public void check(Entity entity) {      
    }
}
