package com.renlerex.constraints.construction;

import com.renlerex.sae.renlerex.SEntity;
import com.renlerex.sae.renlerex.construction.SBuildingStorey;

import java.util.HashSet;

/**
 * Report group of components sharing type, height, width and storey. comps is a HashSet, so adding
 * the same entity twice counts once.
 */
class ComponentReportInfo {
	
	String type = "";
	double height = 0.0;
	double width = 0.0;
	SBuildingStorey storey;
	HashSet comps;
	
	
	ComponentReportInfo(String type,double height, double width, SBuildingStorey storey) {
		this.type = type;
		this.height = height;
		this.width = width;
		this.storey = storey;
		comps = new HashSet();
	}
	/**
	 * Adds the component to the set of components.
	 * 
	 * @param entity the entity to add
	 */
	void addComponent(SEntity entity) {
		comps.add(entity);
	}
	/**
	 * Gets the number of components.
	 * 
	 * @return int the number of components
	 */
	int getNumber() {
		return comps.size();
	}
	/**
	 * Gets the height.
	 * 
	 * @return Double the height
	 */
	Double getHeight() {
		return new Double(height);
	}
	/**
	 * Gets the width.
	 * 
	 * @return Double the width
	 */
	Double getWidth() {
		return new Double(width);
	}	
	/**
	 * Gets the type of component.
	 * 
	 * @return the type of component
	 */
	String getType() {
		return type;
	}
	/**
	 * Gets the name of building storey
	 * 
	 * @return the name of building storey
	 */
	String getStoreyName() {
		if (storey == null) {
			// A missing storey yields an empty name.
			return "";
		}
		return storey.getDisplayName();
	}
	
	/**
	 * Gets the number of building storey.
	 * 
	 * @return the number of building storey
	 */
	int getStoreyNumber() {
		if (storey == null) {
			// A missing storey counts as number 0, so ComponentInfoComparator sorts it before
			// storeys with positive numbers.
			return 0;
		}
		return ((SBuildingStorey)storey).number.getIntValue();
	}
	
	/**
	 * Checks whether this info matches the given type, height, width and storey.
	 * If both types are null the info is considered similar.
	 * 
	 * @param type the type to check
	 * @param height the height to check
	 * @param width the width to check
	 * @param storey the storey to check
	 */
	boolean isSimilar(String type, double height,double width, SBuildingStorey storey) {
		
		// A null type or storey on this object never matches a non-null argument.
		if ((this.type == null)&&(type!=null)) {return false;}
		if ((this.storey == null)&&(storey!=null)) {return false;}
		
		// Two null types match regardless of storey and sizes. Otherwise type, storey, height and
		// width must all be equal, with doubles compared exactly, so 2.5 and 2.5000001 differ.
		if ((this.type == null)&&(type==null)
				||(this.type.equals(type)
				&&((this.storey == null)&&(storey==null)
					||(this.storey.equals(storey)))
					&&(this.height == height) 
				&&(this.width == width))) {
			return true;
		}
		return false;
	}
}
