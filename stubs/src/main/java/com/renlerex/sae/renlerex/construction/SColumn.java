/* Stand-in for the host program's SColumn: only what this project calls. */
package com.renlerex.sae.renlerex.construction;

import com.renlerex.sae.redox.Property;
import com.renlerex.sae.redox.DoubleProperty;

/** A column. */
public class SColumn extends SElement {
    private static final long serialVersionUID = 1L;
    public Property<Boolean> isExternal = new Property<>(this, "isExternal", Boolean.class);
    public Property<ProfileType> profileType = new Property<>(this, "profileType", ProfileType.class);
    public DoubleProperty bottomArea = new DoubleProperty(this, "bottomArea", DoubleProperty.AREA);
    public DoubleProperty length = new DoubleProperty(this, "length", DoubleProperty.LENGTH);
    public DoubleProperty diameter = new DoubleProperty(this, "diameter", DoubleProperty.LENGTH);
    public DoubleProperty profWidth = new DoubleProperty(this, "profWidth", DoubleProperty.LENGTH);
    public DoubleProperty profHeight = new DoubleProperty(this, "profHeight", DoubleProperty.LENGTH);
    public DoubleProperty skinArea = new DoubleProperty(this, "skinArea", DoubleProperty.AREA);
    public DoubleProperty sheetThickness = new DoubleProperty(this, "sheetThickness", DoubleProperty.LENGTH);
    public DoubleProperty height = new DoubleProperty(this, "height", DoubleProperty.LENGTH);
    public DoubleProperty width = new DoubleProperty(this, "width", DoubleProperty.LENGTH);

    /** A column's length is its height; its profile is its footprint (height the long side). */
    public Double calculate(String property) {
        switch (property) {
            case "length": return super.calculate("height");
            case "profWidth": return super.calculate("width");
            case "profHeight": return super.calculate("length");
            default: return super.calculate(property);
        }
    }
}
