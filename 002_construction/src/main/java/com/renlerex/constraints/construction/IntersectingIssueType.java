package com.renlerex.constraints.construction;

import com.renlerex.constraints.construction.GeometricIntersectionConstraint.IntersectionClass;
import com.renlerex.sae.greenox.DecisionState;
import com.renlerex.sae.greenox.Problem;
import com.renlerex.sae.redox.Entity;
import com.renlerex.sae.renlerex.SEntity;
import com.renlerex.sae.renlerex.construction.util.ConstructionUtils;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * The clash problems of one kind: the same class of clash between components of the same types
 * (and, when the key holds them, of about the same size). The classifiers put such problems
 * under one category.
 */
class IntersectingIssueType
{
    /** What the problems of this kind share: "volume$width$depth$height$types", or the types. */
    final String key;
    private final String typeString;
    private final IntersectionClass intersectionClass;
    private final List<Problem> issues = new ArrayList<Problem>();

    /**
     * @param volume the clash volume of the first problem, which the rules hand in; nothing reads
     *        it, so it is not kept
     */
    IntersectingIssueType(Problem problem, IntersectionClass intersectionClass, String key,
                          String typeString, double volume)
    {
        this.key = key;
        this.typeString = typeString;
        this.intersectionClass = intersectionClass;
        issues.add(problem);
    }

    void addIssue(Problem problem)
    {
        issues.add(problem);
    }

    Collection<Problem> getIssues()
    {
        return issues;
    }

    /** The types of the components, as the category shows them. */
    String getTypeString()
    {
        return typeString;
    }

    IntersectionClass getIntersectionClass()
    {
        return intersectionClass;
    }

    /** Whether the components of the problems stand in more than one storey. */
    boolean isInMultipleStorey()
    {
        Set<Object> storeys = new HashSet<Object>();
        for (Problem problem : issues) {
            for (Entity entity : problem.getEntitiesWithoutState(DecisionState.INFORMATION)) {
                storeys.add(ConstructionUtils.getStoreyObject((SEntity)entity));
            }
        }
        return storeys.size() > 1;
    }
}
