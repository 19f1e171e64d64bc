/*
 * Declares a wall-dimension constraint that is registered for SWall entities and gives localized
 * English and Finnish texts for its name, explanation and irrelevance reason. The constraint is
 * evaluated only when the target model has at least one wall component, and getIrrelevantComment
 * supplies the text shown otherwise.
 */
package com.renlerex.constraints.construction;

import com.renlerex.sae.greenox.DefaultConstraint;
import com.renlerex.sae.redox.Entity;
import com.renlerex.sae.redox.Model;
import com.renlerex.sae.renlerex.construction.SWall;
import com.renlerex.sae.util.LocalizedString;

import java.util.Hashtable;

/**
 * The constructor binds the constraint to SWall, so the base class applies it to wall entities.
 */
public class WallDimensionConstraint
	extends DefaultConstraint
{
	static final long serialVersionUID = 3607605115323581747L;

	/**
	 * Each LocalizedString starts with English, and a static block adds Finnish right after it.
	 */
	private static LocalizedString constraintName =
			new LocalizedString("en", "Dimensions must be sensible: Wall");
		static
		{
			constraintName.addValue("fi", "Mittojen tulee olla järkeviä: Seinä");
		}

		private static LocalizedString constraintDescription =
			new LocalizedString(
				"en",
				"Constraint checks, that wall dimensioins are sensible. Sensinble dimensions depends on type of the wall.");
		static
		{
			constraintDescription.addValue(
				"fi",
				"Sääntö tarkastaa, että seinän mitat ovat järkeviä. Järkevät mitat riippuvat seinän tyypistä.");
		}

	/**
	 * One comment is enough here because a missing wall is the only case in which
	 * isEvaluationPossible returns false.
	 */
	private static LocalizedString irrelevantComment =
			new LocalizedString("en", "The model does not contain any wall components");

		static
		{
			irrelevantComment.addValue(
				"fi",
				"Mallissa ei ole yhtään seinäkomponenttia");
		}
	
	Hashtable valueTable;
	double minLength = -1;
	double minThickness = -1;
	double minHeight = -1;
	public WallDimensionConstraint()
	{
		this.setEntityClass(SWall.class);
		this.setName(constraintName);
		this.setExplanation(constraintDescription);
		this.setAuthor("Example Software Ltd");
	}

	public String getVersion()
	{
		return "1.1.3";
	}

	public String getReleaseDate()
	{
		return "2.12.2002";
	}

	public String getAuthorTag() 
	{
		  return "SOL";
	}
	public String getConstraintUID()
		{
			return "78";
		}
	public void check(Entity entity)
	{
		
	}

	/**
	 * This is a constraint, which can be checked only if there are wall components in the model.
	 */
	public boolean isEvaluationPossible()
	{
		Model model = getTargetModel();
		// The count is compared with zero, so a single wall is enough for evaluation to go ahead.
		if (model.getComponentCount(SWall.class, true) == 0)
			return false;

		return true;
	}

	/** 
	 * Returns a comment about why the rule is not evaluated.
	 * @return Comment
	 */
	public String getIrrelevantComment()
	{
		// Returns the text for the current locale of the LocalizedString, whatever the model
		// holds.
		return irrelevantComment.getValue();
	}
}
