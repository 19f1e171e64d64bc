/* Stand-in for the host program's SBuildingStoreyByElevationComparator: only what this project calls. */
package com.renlerex.sae.renlerex.construction.util;

import com.renlerex.sae.renlerex.construction.SBuildingStorey;

import java.util.Comparator;

/** Orders storeys from the lowest bottom elevation up. */
public class SBuildingStoreyByElevationComparator implements Comparator<Object> {

    public int compare(Object a, Object b) {
        return Double.compare(((SBuildingStorey) a).bottomElevation.getDoubleValue(),
                              ((SBuildingStorey) b).bottomElevation.getDoubleValue());
    }
}
