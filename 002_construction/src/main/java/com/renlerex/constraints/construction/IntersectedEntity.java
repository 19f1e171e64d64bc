package com.renlerex.constraints.construction;

import com.renlerex.sae.cad.IntersectionInformation;
import com.renlerex.sae.renlerex.SEntity;

/**
 * A component that a checked component clashes with, with the clash and, when the component is a
 * part of a decomposed component that is reported in its place, that parent. Two of these are
 * equal when they name the same component and parent; they sort by the component, then the
 * parent.
 */
public class IntersectedEntity implements Comparable<IntersectedEntity>
{
    private final SEntity intersectedParentEntity;
    private final SEntity entity;
    private final IntersectionInformation intersectionInformation;

    public IntersectedEntity(SEntity entity, IntersectionInformation ii)
    {
        this(null, entity, ii);
    }

    /**
     * @param intersectedParentEntity the decomposed parent reported in place of the entity, or
     *        null
     */
    public IntersectedEntity(SEntity intersectedParentEntity, SEntity entity, IntersectionInformation ii)
    {
        this.intersectedParentEntity = intersectedParentEntity;
        this.entity = entity;
        this.intersectionInformation = ii;
    }

    public SEntity getEntity()
    {
        return entity;
    }

    public SEntity getIntersectedParentEntity()
    {
        return intersectedParentEntity;
    }

    public IntersectionInformation getIntersectionInformation()
    {
        return intersectionInformation;
    }

    @Override
    public int compareTo(IntersectedEntity other)
    {
        int c = entity.compareTo(other.entity);
        if (c != 0 || intersectedParentEntity == other.intersectedParentEntity)
            return c;
        if (intersectedParentEntity == null || other.intersectedParentEntity == null)
            return intersectedParentEntity == null ? -1 : 1;
        return intersectedParentEntity.compareTo(other.intersectedParentEntity);
    }

    @Override
    public boolean equals(Object obj)
    {
        return obj instanceof IntersectedEntity && compareTo((IntersectedEntity)obj) == 0;
    }

    @Override
    public int hashCode()
    {
        return entity.hashCode() * 31 + (intersectedParentEntity == null ? 0 : intersectedParentEntity.hashCode());
    }
}
