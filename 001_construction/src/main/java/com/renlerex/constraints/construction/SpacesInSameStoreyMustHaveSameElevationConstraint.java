/*
 * Flags spaces whose bottom or top elevation differs from that of other spaces in the same storey,
 * and spaces that belong to no storey. preCheck must run first: through setTable it rebuilds a
 * table from each storey to a map of elevation text to the spaces at that elevation, and it sets
 * two flags. check then runs once per space and uses that table to file the space under a problem
 * keyed by storey and elevation, in a category per storey or one shared no-storey category.
 * Elevations are compared as the text made by the length format, so values that format the same
 * count as equal.
 */
package com.renlerex.constraints.construction;

import com.renlerex.sae.greenox.BooleanParameter;
import com.renlerex.sae.greenox.DefaultConstraint;
import com.renlerex.sae.greenox.EnumerationParameter;
import com.renlerex.sae.greenox.Problem;
import com.renlerex.sae.greenox.ProblemCategory;
import com.renlerex.sae.redox.Entity;
import com.renlerex.sae.redox.IssueSeverity;
import com.renlerex.sae.redox.Model;
import com.renlerex.sae.renlerex.SContains;
import com.renlerex.sae.renlerex.SEntity;
import com.renlerex.sae.renlerex.construction.SBuildingStorey;
import com.renlerex.sae.renlerex.construction.SSpace;
import com.renlerex.sae.renlerex.construction.util.ConstructionUtils;
import com.renlerex.sae.util.LocalizedString;
import com.renlerex.saf.plugins.unitsettingplugin.LengthFormat;
import com.renlerex.saf.plugins.unitsettingplugin.UnitSettingPlugin;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.text.MessageFormat;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

/**
 * A constraint on SSpace entities with two control parameters: which level to compare (bottom or
 * top) and whether space groups take part.
 */
public class SpacesInSameStoreyMustHaveSameElevationConstraint
		extends DefaultConstraint
{
		static final long serialVersionUID = 4689127084780604557L;

	private static LocalizedString constraintName =
		new LocalizedString(
			"en",
			"Spaces in Same Floor Must Have Same Elevation");
		static
	{
		constraintName.addValue(
		"fi",
		"Samassa kerroksessa olevien tilojen korkeusaseman tulee olla sama");
	}

		private static LocalizedString constraintDescription =
		new LocalizedString(
			"en",
			"This rule checks that spaces in the same floor has the same comparative elevation or they end up to the same level.");
	  static
	  {
		  constraintDescription.addValue(
		  	"fi",
		  	"Tämä sääntö tarkastaa, että samassa kerroksessa olevien tilojen korkeusasema on sama.");
	  }
		/**
		 * Displayable name of the 'check space groups'-parameter. localizable.
		 */
		private static LocalizedString checkSpaceGroupsName =
			new LocalizedString("en", "Check Space Groups");

		static
		{
			checkSpaceGroupsName.addValue("fi", "Tarkasta tilaryhmät");
		}

		/**
		 * Displayable description of the 'check space groups'-parameter. localizable.
		 */
		private static LocalizedString checkSpaceGroupsDesc =
			new LocalizedString("en", "If checked, space groups are also considered.");

		static
		{
			checkSpaceGroupsDesc.addValue(
				"fi",
				"Tilaryhmät tarkastetaan vain, jos tämä parametri on päällä.");
		}

		/**
		 * Displayable name of the 'level to check'-parameter. localizable.
		 */
		private static LocalizedString levelToCheckName =
			new LocalizedString("en", "Level to Check");

		static
		{
			levelToCheckName.addValue("fi", "Tarkastettava korkeusasema");
		}

		/**
		 * Displayable description of the 'level to check'-parameter. localizable.
		 */
		private static LocalizedString levelToCheckDesc =
			new LocalizedString("en", "Orders, if bottom or top elevation of spaces is checked.");

		static
		{
			levelToCheckDesc.addValue(
				"fi",
				"Määrittää tarkastetaanko tilan ala- vai yläpinnan korkeustasoa.");
		}

		/**
		 * Issue name for NON-UNIQUE elevation. localizable.
		 */
		private static LocalizedString issueNameElevation =
			new LocalizedString("en", "Elevation {0}");

		static
		{
			issueNameElevation.addValue("fi", "Korkeus:  {0} ");
		}

		/**
		 * Issue description for NON-UNIQUE elevation. localizable.
		 */
		private static LocalizedString issueDescriptionElevation =
			new LocalizedString("en", "Spaces with elevation {0}.");

		static
		{
			issueDescriptionElevation.addValue("fi", "Tilat, joiden korkeus on {0}.");
		}

		/**
		 * Issue description for NON-UNIQUE elevation, with storey. localizable.
		 */
		private static LocalizedString issueDescriptionStoreyElevation =
			new LocalizedString("en", "Spaces with elevation {0} in floor {1}.");

		static
		{
			issueDescriptionStoreyElevation.addValue(
				"fi",
				"Tilat, joiden korkeus on {0} kerroksessa {1}.");
		}

		/**
		 * Issue category name for spaces contained in a storey. localizable.
		 */
		private static LocalizedString catNameStorey =
			new LocalizedString("en", "Floor : {1}");

		static
		{
			catNameStorey.addValue("fi", "Kerros : {1}");
		}

		/**
		 * Issue category name for spaces not contained in a storey. localizable.
		 */
		private static LocalizedString catNameNoStorey =
			new LocalizedString("en", "Spaces not contained in any floor");

		static
		{
			catNameNoStorey.addValue(
				"fi",
				"Tiloja, jotka eivät kuulu mihinkään kerrokseen");
		}
		
		private static LocalizedString irrelevantCommentNoSpaces =
			new LocalizedString("en", "The model does not have any spaces.");

		/**
		 * The non existing component comment
		 */
		private static LocalizedString irrelevantCommentNoStories =
			new LocalizedString("en", "The model does not have any floors.");

		static
		{
			irrelevantCommentNoSpaces.addValue(
				"fi",
				"Mallissa ei ole tiloja.");
			irrelevantCommentNoStories.addValue(
				"fi",
				"Mallissa ei ole kerroksia.");
		}
		
		// VVV--- Checking parameters.
		/**
		 *	Offers to the user the possibility to choose, what is checked.<BR>
		 *  This is a enumeration parameter.
		 */
	  
		private Vector levels = new Vector();
		
		/**
		 * The renderer is transient, so it is not serialized; readObject and the constructor both
		 * rebuild it through initUiComponents.
		 */
		transient SpaceLevelComboBoxRenderer renderer=null;
		
		/**
		 * Its items are the strings "bottom" and "top", which getSpaceElevation compares against
		 * the selected item.
		 */
		private EnumerationParameter cpLevelToCheck;


		/**
		 *	Offers to the user the possibility to check space groups too. <BR>
		 *  This is a boolean parameter.
		 */
		private BooleanParameter cpCheckSpaceGroups;

	  // ^^^--- End checking parameters.

	private transient Hashtable elevations=new Hashtable();
	/**
	 * Set by preCheck when at least one storey's map holds more than one elevation key.
	 */
	private transient boolean hasMultiple=false;
	/**
	 * Set by setTable when a counted space has no storey, or has a storey that is not a key of
	 * elevations.
	 */
	private transient boolean hasNoStoreySpace=false;

	/**
	 * Registers both parameters with the base class, then fills the level list and selects
	 * "bottom", so the bottom elevation is checked by default.
	 */
	public SpacesInSameStoreyMustHaveSameElevationConstraint()
	{
			cpLevelToCheck =
		  		new EnumerationParameter("levelToCheck", levelToCheckName, levelToCheckDesc, levels);
		  	cpCheckSpaceGroups =
			  	new BooleanParameter("checkSpaceGroups", checkSpaceGroupsName, checkSpaceGroupsDesc, new Boolean(false));

		addControlParameter(cpLevelToCheck);
		addControlParameter(cpCheckSpaceGroups);

		this.setEntityClass(SSpace.class);
		this.setName(constraintName);
		this.setExplanation(constraintDescription);
		this.setAuthor("Example Software Ltd");
		levels.addElement("bottom");
		levels.addElement("top");
		cpLevelToCheck.getEnumValue().setSelectedItem("bottom");
		initUiComponents();
	}

	public String getVersion()
	{
		return "1.1.0";
	}

	public String getReleaseDate()
	{
		return "19.08.2004";
	}
	
	public String getAuthorTag()
		{
			return "SOL";
		}
	public String getConstraintUID()
		{
			return "46";
		}
	/**
	 * Runs default deserialization first, so cpLevelToCheck is restored before the transient
	 * renderer is attached to it.
	 */
	private void readObject(ObjectInputStream in) throws ClassNotFoundException, IOException
	{
		in.defaultReadObject();
		initUiComponents();
	}
	private void initUiComponents()
	{
	   	renderer = new SpaceLevelComboBoxRenderer();
		cpLevelToCheck.setRenderer(renderer);
	}

	public void check(Entity entity)
	{
		// If no storey mixes elevations and every space has a storey, there is nothing to report
		// for any space, so each call returns here.
		if(!hasNoStoreySpace && !hasMultiple) return;
		// When the group parameter is off, space groups are skipped, matching the skip in setTable
		// so both passes count the same spaces.
		if(!this.cpCheckSpaceGroups.getBooleanValue() && entity instanceof SSpace)
		{
			SSpace space=(SSpace)entity;
			if(space.isSpaceGroup()) return;
		}
		SSpace aSpace=(SSpace)entity;
		String elevation=getSpaceElevation(aSpace);
		SEntity sto=ConstructionUtils.getStoreyObject(aSpace);
		// The no-storey branch takes a space whose storey object is not an SBuildingStorey, or
		// whose storey has no entry in elevations. A storey only gets an entry in setTable if it
		// has SContains relations to spaces.
		if(!(sto instanceof SBuildingStorey) || elevations.get(sto)==null)
		{
			String[] args={elevation};
			// The problem key joins "NoStorey" with the elevation text, so storeyless spaces with
			// the same formatted elevation share one key.
			Problem prob=createProblem("NoStorey"+args[0],IssueSeverity.NORMAL);
			String probName=MessageFormat.format(issueNameElevation.getValue(),
			args);
			prob.setName(probName);
			prob.addEntity(aSpace);
			String probComment=MessageFormat.format(issueDescriptionElevation.getValue(),
			args);
			prob.setGeneratedComment(probComment);
			Object catKey="NoStorey";
			ProblemCategory probCat=getCategory(catKey);
			probCat.addIssue(prob);
			String cateName=catNameNoStorey.getValue();
			probCat.setName(cateName);
		}
		else
		{
			Hashtable elesInSto=(Hashtable)elevations.get(sto);
			// A storey with a single elevation is consistent, so its spaces are not reported even
			// when another storey sets hasMultiple.
			if(elesInSto.size()<=1) return;
			String[] args={elevation,sto.getDisplayName()};
			// Example: storey S holds spaces at "0.00" and "0.20". Its map has 2 keys, so space a
			// gets key S.toString()+"0.00" and space b gets S.toString()+"0.20", both in category
			// S.toString(). The category name fills {1} with S's display name.
			Problem prob=createProblem(sto.toString()+args[0],IssueSeverity.NORMAL);
			String probName=MessageFormat.format(issueNameElevation.getValue(),
			args);
			prob.setName(probName);
			prob.addEntity(aSpace);
			String probComment=MessageFormat.format(issueDescriptionStoreyElevation.getValue(),
			args);
			prob.setGeneratedComment(probComment);
			Object catKey=sto.toString();
			ProblemCategory probCat=getCategory(catKey);
			probCat.addIssue(prob);
			String cateName= MessageFormat.format(catNameStorey.getValue(),args);
			probCat.setName(cateName);
		}
	}
	// Groups the spaces of each storey by their elevation.
	private void setTable()
	{
		// elevations is transient, so it can be null after deserialization; it is recreated here
		// instead of being cleared.
		if(this.elevations==null) this.elevations=new Hashtable();
		else this.elevations.clear();
		Enumeration storeys=this.getTargetModel().getEntities(SBuildingStorey.class);
		while(storeys.hasMoreElements())
		{
			SEntity sto=(SBuildingStorey)storeys.nextElement();
			// Only storeys with at least one contained space get a map, and check treats a storey
			// without a map as no storey.
			if(sto.getRelated(SContains.class,true,SSpace.class).size()>0)
				this.elevations.put(sto,new Hashtable());
		}
		Enumeration spaces=this.getTargetModel().getEntities(SSpace.class);
		while(spaces.hasMoreElements())
		{
			SSpace aSpace=(SSpace)spaces.nextElement();
			if(!this.cpCheckSpaceGroups.getBooleanValue() && aSpace.isSpaceGroup())
				continue;
			String elevation=getSpaceElevation(aSpace);
			SEntity sto=ConstructionUtils.getStoreyObject(aSpace);
			// A null storey and a storey without a map are both handled as no storey.
			Hashtable stoSpaces=sto==null?null:(Hashtable)this.elevations.get(sto);
			if(stoSpaces==null){hasNoStoreySpace=true;continue;}
			// Spaces are grouped by the formatted elevation string, so each distinct string is one
			// key in the storey's map.
			if(stoSpaces.containsKey(elevation))
			{
				Vector spacesInEle=(Vector)stoSpaces.get(elevation);
				spacesInEle.addElement(aSpace);
				stoSpaces.put(elevation,spacesInEle);
			}
			else
			{
				Vector spacesInEle=new Vector();
				spacesInEle.addElement(aSpace);
				stoSpaces.put(elevation,spacesInEle);
			}
		}
	 }
	/**
	 * Returns the formatted bottom elevation, or bottom elevation plus height when "top" is
	 * selected. Example: bottom 3.0 and height 2.7 give 5.7 before formatting.
	 */
	protected String getSpaceElevation(SSpace aSpace)
	{
		double value=aSpace.bottomElevation.getDoubleValue();
		if(cpLevelToCheck.getEnumValue().getSelectedItem().equals("top"))
		{
			value+=aSpace.height.getDoubleValue();
		}

			// Formatting with the current length setting sets the precision of the comparison,
			// because values that format to the same text group together.
			LengthFormat lf = UnitSettingPlugin.getInstance().getLengthFormat();
			return lf.format(value);
	}


	/**
	 * Resets both flags before setTable, which may set hasNoStoreySpace. It then stops scanning at
	 * the first storey with more than one elevation key.
	 */
	public void preCheck()
	{
		hasMultiple=false;
		hasNoStoreySpace=false;
		this.setTable();
		Enumeration enu=elevations.keys();
		while(enu.hasMoreElements())
		{
			Hashtable elesInSto=(Hashtable)elevations.get(enu.nextElement());
			if(elesInSto.size()>1)
			{
				hasMultiple=true;
				break;
			}
		}
	}
	/**
	 * Checks if this specific constraint can be evaluated for the model. The constraint is evaluated
	 * if the model has spaces and floors.
	 * @return true if the constraint can be evaluated at all, false otherwise.
	 */
	public boolean isEvaluationPossible()
	{
		// Both counts must be non-zero. Spaces are counted first, matching the order of the
		// reasons in getIrrelevantComment.
		Model model = getTargetModel();
		int count = model.getComponentCount(SSpace.class, true);

		// Evaluation is not possible if tehre's no spaces.
		if (count == 0)
		{
			return false;
		}

		count = model.getComponentCount(SBuildingStorey.class, true);

		// Evaluation is not possible if there are no floors.
		if (count == 0)
		{
			return false;
		}

		return true;
	}

	
	
	/** 
		 * Returns a comment about why the constraint is irrelevant.
		 * @return Comment
		 */
		public String getIrrelevantComment()
		{
			Model model = getTargetModel();
			int count = model.getComponentCount(SSpace.class, true);
	 
			// Any non-zero space count returns the no-floors text, which is the only other case in
			// which isEvaluationPossible returns false.
			if (count ==0)
			{
				return irrelevantCommentNoSpaces.getValue();
			}
			else
			{
				return irrelevantCommentNoStories.getValue();
			}
		}
	
}
