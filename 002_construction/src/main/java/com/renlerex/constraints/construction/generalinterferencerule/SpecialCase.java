package com.renlerex.constraints.construction.generalinterferencerule;

import com.renlerex.constraints.construction.GeneralInterferenceConstraint;
import com.renlerex.sae.greenox.BooleanParameter;
import com.renlerex.sae.greenox.ConstraintParameter;
import com.renlerex.sae.greenox.FilterParameter;
import com.renlerex.sae.greenox.LengthMeasureParameter;
import com.renlerex.sae.renlerex.SEntity;

import java.io.Serializable;
import java.util.Collection;
import java.util.Objects;
import java.util.Vector;

/**
 * A clash the user accepts: when the case is selected, a clash between a component of the first
 * filter and one of the second is not reported. The case of a terminal reaching below a slab
 * asks besides that the terminal reach below the slab by no more than the tolerance.
 */
public class SpecialCase implements Serializable
{
    private static final long serialVersionUID = 1L;

    /** The id of the case of a terminal (first filter) reaching below a slab (second filter). */
    public static final int VERTICAL_PROTRUSION = 0;

    private static final double DEFAULT_TOLERANCE = 10;

    private final int id;
    private final BooleanParameter caseSelected;
    private final FilterParameter filter1;
    private final FilterParameter filter2;
    private final LengthMeasureParameter tolerance;

    /**
     * The case's parameters have the ids specialCase<id>, specialCase<id>Filter1,
     * specialCase<id>Filter2 and specialCase<id>Tolerance.
     */
    public SpecialCase(GeneralInterferenceConstraint rule, int id)
    {
        this.id = id;
        String prefix = "specialCase" + id;
        caseSelected = new BooleanParameter(rule, prefix);
        filter1 = new FilterParameter(rule, prefix + "Filter1");
        filter2 = new FilterParameter(rule, prefix + "Filter2");
        tolerance = new LengthMeasureParameter(rule, prefix + "Tolerance");
        tolerance.setValue(DEFAULT_TOLERANCE);
    }

    public int getId()
    {
        return id;
    }

    public BooleanParameter getCaseSelected()
    {
        return caseSelected;
    }

    public FilterParameter getFilter1()
    {
        return filter1;
    }

    public FilterParameter getFilter2()
    {
        return filter2;
    }

    public LengthMeasureParameter getToleranceParameter()
    {
        return tolerance;
    }

    /**
     * Takes the settings of the other case.
     * @return whether any setting changed
     */
    public boolean set(SpecialCase other)
    {
        ConstraintParameter[] own = {caseSelected, filter1, filter2, tolerance};
        ConstraintParameter[] others = {other.caseSelected, other.filter1, other.filter2, other.tolerance};
        boolean changed = false;
        for (int i = 0; i < own.length; i++) {
            Object value = others[i].getValue();
            if (!Objects.equals(own[i].getValue(), value)) {
                own[i].setValue(value instanceof Collection ? new Vector<Object>((Collection<?>)value) : value);
                changed = true;
            }
        }
        return changed;
    }

    /**
     * Whether the clash of the two components is this case, either way round: one passes the first
     * filter and the other the second.
     */
    public boolean matches(SEntity component, SEntity other)
    {
        return matchesInOrder(component, other) || matchesInOrder(other, component);
    }

    private boolean matchesInOrder(SEntity first, SEntity second)
    {
        if (!filter1.getFilter().accept(first) || !filter2.getFilter().accept(second))
            return false;
        if (id != VERTICAL_PROTRUSION)
            return true;
        VerticalProtusionMatcher matcher = new VerticalProtusionMatcher(first, second);
        matcher.tolerance = tolerance.getDoubleValue();
        return matcher.matches();
    }
}
