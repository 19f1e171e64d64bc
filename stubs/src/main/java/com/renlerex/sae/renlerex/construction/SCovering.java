/* Stand-in for the host program's SCovering: only what this project calls. */
package com.renlerex.sae.renlerex.construction;

import com.renlerex.sae.redox.DoubleProperty;
import com.renlerex.sae.renlerex.SCovers;

/** A covering of other elements. */
public class SCovering extends SElement {
    private static final long serialVersionUID = 1L;
    /** The relation from a covering to the elements it covers. */
    public static final Class<SCovers> COVERS_ELEMENTS_RELATION = SCovers.class;
    public DoubleProperty area = new DoubleProperty(this, "area", DoubleProperty.AREA);
    public DoubleProperty thickness = new DoubleProperty(this, "thickness", DoubleProperty.LENGTH);
}
