package com.renlerex.constraints.construction;

import com.renlerex.sae.renlerex.construction.SSpace;

import java.util.HashSet;

/**
 * One requirement of NumberOfSpacesWithRequiredTypeAndSizeConstraint: the spaces of an
 * identification (classification, type, name and number; an empty part matches any space, a
 * filled one is a pattern), how many of them are required, and their target area with a relative
 * tolerance. It collects the spaces assigned to it during a check.
 */
public class SpaceTypeAndAreaRequirement
{
	String spaceClassification;
	String spaceType;
	String spaceName;
	String spaceNumber;
	int requiredAmount;
	private final double area;
	private final double tolerance;
	private final HashSet<SSpace> spaces = new HashSet<>();

	/**
	 * @param targetArea the target area, -1 when it is not given
	 * @param tolerance the allowed deviation as a share of the target area: 0.1 allows 10 %
	 */
	public SpaceTypeAndAreaRequirement(String classification, String type, String name, String number,
		int requiredCount, double targetArea, double tolerance)
	{
		this.spaceClassification = classification == null ? "" : classification;
		this.spaceType = type == null ? "" : type;
		this.spaceName = name == null ? "" : name;
		this.spaceNumber = number == null ? "" : number;
		this.requiredAmount = requiredCount;
		this.area = targetArea;
		this.tolerance = tolerance;
	}

	public String getSpaceClassification()
	{
		return spaceClassification;
	}

	public String getSpaceType()
	{
		return spaceType;
	}

	public String getSpaceName()
	{
		return spaceName;
	}

	public String getSpaceNumber()
	{
		return spaceNumber;
	}

	public double getArea()
	{
		return area;
	}

	public double getTolerance()
	{
		return tolerance;
	}

	public double getMinArea()
	{
		return area * (1 - tolerance);
	}

	public double getMaxArea()
	{
		return area * (1 + tolerance);
	}

	/** Adds the count of another row of the same requirement. */
	public void addAmount(int amount)
	{
		requiredAmount += amount;
	}

	public int getRequiredAmount()
	{
		return requiredAmount;
	}

	/** The number of spaces assigned to the requirement. */
	public int getAmount()
	{
		return spaces.size();
	}

	public HashSet<SSpace> getSpaces()
	{
		return spaces;
	}

	public void addSpace(SSpace space)
	{
		spaces.add(space);
	}

	public void removeSpace(SSpace space)
	{
		spaces.remove(space);
	}

	public boolean areaIsInsideLimits(double anArea)
	{
		return anArea >= getMinArea() && anArea <= getMaxArea();
	}

	/** Whether each filled part of the identification matches the space's, ignoring case. */
	public boolean identificationMatches(String classification, String type, String name, String number)
	{
		return matches(spaceClassification, classification) && matches(spaceType, type)
			&& matches(spaceName, name) && matches(spaceNumber, number);
	}

	private static boolean matches(String pattern, String value)
	{
		return pattern.trim().length() == 0 || ConstraintUtils.isValueIncluded(pattern.trim(), value, false);
	}

	/**
	 * Whether the space belongs to the requirement: its identification matches and, when spaces
	 * are checked one by one, its own area is within the limits.
	 */
	public boolean isSpaceAcceptable(String classification, String type, String name, String number,
		double spaceArea, boolean individual)
	{
		return identificationMatches(classification, type, name, number)
			&& (!individual || areaIsInsideLimits(spaceArea));
	}

	/**
	 * The identification as text, of the parts that the table uses: the classification, then
	 * type, name and number as ConstraintUtils shows them, separated by ": ".
	 */
	public String getReqPrettyIdentification(boolean classiUsed, boolean typeUsed, boolean nameUsed,
		boolean numberUsed)
	{
		String ide = ConstraintUtils.getPrettySpaceIdentification(typeUsed ? spaceType : "",
			nameUsed ? spaceName : "", numberUsed ? spaceNumber : "");
		if (classiUsed && spaceClassification.trim().length() > 0)
			ide = ide.length() > 0 ? spaceClassification + ": " + ide : spaceClassification;
		return ide;
	}
}
