/* Stand-in for the host program's SSpace: only what this project calls. */
package com.renlerex.sae.renlerex.construction;

import com.renlerex.sae.redox.Property;
import com.renlerex.saf.plugins.spacegroupingplugin.SpaceGroupTypes;
import com.renlerex.sae.redox.DoubleProperty;

/** A space; it is a space group when it has a space group type. */
public class SSpace extends SProduct {
    private static final long serialVersionUID = 1L;
    public Property<String> spaceNumber = new Property<>(this, "spaceNumber", String.class);
    public Property<Object> spaceGroupType = new Property<>(this, "spaceGroupType", SpaceGroupTypes.class);
    public DoubleProperty area = new DoubleProperty(this, "area", DoubleProperty.AREA);
    public DoubleProperty doorArea = new DoubleProperty(this, "doorArea", DoubleProperty.AREA);
    public DoubleProperty windowArea = new DoubleProperty(this, "windowArea", DoubleProperty.AREA);
    public DoubleProperty volume = new DoubleProperty(this, "volume", DoubleProperty.VOLUME);
    public DoubleProperty height = new DoubleProperty(this, "height", DoubleProperty.LENGTH);
    public DoubleProperty perimeter = new DoubleProperty(this, "perimeter", DoubleProperty.LENGTH);
    public DoubleProperty doorWidth = new DoubleProperty(this, "doorWidth", DoubleProperty.LENGTH);

    public boolean isSpaceGroup() {
        Object groupType = spaceGroupType.getValue();
        return groupType != null && groupType != SpaceGroupTypes.NOT_SPACE_GROUP;
    }
}
