package com.renlerex.constraints.construction;

import com.renlerex.sae.geometry.GeomUtils2D;
import com.renlerex.sae.geometry.Point;
import com.renlerex.sae.renlerex.SEntity;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;

/**
 * Layout helpers: which components lie next to a component.
 */
public class LayoutUtils
{
	private LayoutUtils()
	{
	}

	/**
	 * @param entity the component whose neighbours are looked for
	 * @param candidates the components that may be neighbours
	 * @param distance the largest gap, in mm, between neighbours
	 * @return the candidates, other than the entity, whose plan footprint lies within the
	 * distance of the entity's footprint and whose height range does too
	 */
	public static Collection getReferencedComponents(SEntity entity, Collection candidates, double distance)
	{
		ArrayList result = new ArrayList();
		Point[] footprint = entity.getFootprint();
		if (footprint == null)
		{
			return result;
		}
		for (Object o : candidates)
		{
			SEntity candidate = (SEntity)o;
			Point[] other = candidate.getFootprint();
			if (candidate == entity || other == null)
			{
				continue;
			}
			boolean nearInHeight = candidate.getBottomLevel() <= entity.getTopLevel() + distance
				&& entity.getBottomLevel() <= candidate.getTopLevel() + distance;
			if (nearInHeight && GeomUtils2D.polygonPolygonDistance(footprint, other) <= distance)
			{
				result.add(candidate);
			}
		}
		return result;
	}

	/**
	 * @return the components of the class in the entity's model that lie within the distance of
	 * the entity, as getReferencedComponents(SEntity, Collection, double) finds them
	 */
	public static Collection getReferencedComponents(SEntity entity, Class type, double distance)
	{
		return getReferencedComponents(entity, Arrays.asList(entity.getModel().getRootModel().findAll(type)), distance);
	}
}
