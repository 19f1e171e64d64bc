/* Stand-in for the host program's SBuildingStorey: only what this project calls. */
package com.renlerex.sae.renlerex.construction;

import java.util.Comparator;
import com.renlerex.sae.redox.IntegerProperty;
import com.renlerex.sae.redox.DoubleProperty;
import com.renlerex.sae.renlerex.construction.util.SBuildingStoreyByElevationComparator;

/** A storey of the building. */
public class SBuildingStorey extends SProduct {
    private static final long serialVersionUID = 1L;
    /** Storeys from the lowest up. */
    public static final Comparator<Object> STOREY_COMPARATOR = new SBuildingStoreyByElevationComparator();
    public IntegerProperty number = new IntegerProperty(this, "number");
    public DoubleProperty height = new DoubleProperty(this, "height", DoubleProperty.LENGTH);

    public String storeyName() {
        return getDisplayName();
    }
}
