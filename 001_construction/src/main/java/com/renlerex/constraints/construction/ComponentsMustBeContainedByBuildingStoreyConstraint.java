/*
 * Declares a constraint offered every `SEntity` that reports each `SElement` or `SSpace` for which
 * `ConstructionUtils.getStoreyObject` returns null. Each such component gets a problem of `NORMAL`
 * severity. The problem names the component by its display name and is added to the single
 * category with key "NoStorey". Entities of any other kind return at once with no problem. The
 * localized texts are built in the constructor for each instance and are only read in `check`.
 */
package com.renlerex.constraints.construction;

import com.renlerex.sae.greenox.DefaultConstraint;
import com.renlerex.sae.greenox.Problem;
import com.renlerex.sae.greenox.ProblemCategory;
import com.renlerex.sae.redox.Entity;
import com.renlerex.sae.redox.IssueSeverity;
import com.renlerex.sae.renlerex.SEntity;
import com.renlerex.sae.renlerex.construction.SElement;
import com.renlerex.sae.renlerex.construction.SSpace;
import com.renlerex.sae.renlerex.construction.util.ConstructionUtils;
import com.renlerex.sae.util.LocalizedString;

import java.text.MessageFormat;

/**
 * Targets every SEntity. Each building element or space that no floor contains gets a problem.
 */
public class ComponentsMustBeContainedByBuildingStoreyConstraint extends DefaultConstraint {
	static final long serialVersionUID = 8968136282378747496L;

	private LocalizedString issueName;
	private LocalizedString categoryName;

	public ComponentsMustBeContainedByBuildingStoreyConstraint() {
        LocalizedString csName = new LocalizedString("en", "All components must be contained in a floor");
        csName.addValue("fi", "Kaikkien komponenttien pitää sisältyä johonkin kerrokseen");
		LocalizedString csExpla = new LocalizedString("en", "This rule checks that all components are contained in a floor");
		csExpla.addValue("fi", "Sääntö tarkastaa, että kaikki komponentit kuuluvat johonkin kerrokseen");        
		// `{0}` is filled with the component's display name in `check`.
		issueName = new LocalizedString("en", "{0} is not contained in any floor");
		issueName.addValue("fi", "{0} ei sisälly mihinkään kerrokseen");
		categoryName = new LocalizedString("en", "Components not contained in any floor");
		categoryName.addValue("fi", "Komponentit, jotka eivät sisälly mihinkään kerrokseen");
        setName(csName);
        setExplanation(csExpla);
        // The entity class is set broadly, so `check` filters the kinds itself.
        setEntityClass(SEntity.class);
        setAuthor("Example Vendor, Inc");
    }

    public String getAuthorTag() {
        return "SOL";
    }

    public String getConstraintUID() {
        return "15";
    }

    public void check(Entity entity) {
        // Only elements and spaces stand in floors; storeys, buildings, types and models do not.
        if (!(entity instanceof SElement) && !(entity instanceof SSpace)) return;
        SEntity component = (SEntity) entity;
        // A component that has any storey object is not reported.
        if (ConstructionUtils.getStoreyObject(component) != null) return;

        // The problem is created with `component.toString()` as its first argument, and the
        // component is attached to it as its entity.
        Problem problem = createProblem(component.toString(), IssueSeverity.NORMAL);
        problem.addEntity(component);
        // A component displayed as "Wall 12" gives "Wall 12 is not contained in any floor". Only
        // the pattern is parsed by `MessageFormat`, so braces or quotes in the display name are
        // inserted as they are.
        problem.setName(MessageFormat.format(issueName.getValue(), new Object[] {component.getDisplayName()}));
        // Every reported component goes into the same "NoStorey" category. Its name is set again
        // on each call, always to the same text.
        ProblemCategory category = getCategory("NoStorey");
        category.setName(categoryName.getValue());
        category.addIssue(problem);
    }
}
