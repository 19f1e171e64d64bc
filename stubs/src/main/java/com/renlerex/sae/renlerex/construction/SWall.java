/* Stand-in for the host program's SWall: only what this project calls. */
package com.renlerex.sae.renlerex.construction;

import com.renlerex.sae.redox.Property;
import com.renlerex.sae.geometry.RotatingCalipers;
import com.renlerex.sae.geometry.Point;
import com.renlerex.sae.geometry.Curve;
import com.renlerex.sae.redox.DoubleProperty;

/** A wall. */
public class SWall extends SElement {
    private static final long serialVersionUID = 1L;
    public Property<Boolean> isExternal = new Property<>(this, "isExternal", Boolean.class);
    /** The wall's axis: the middle line along its length, at its bottom level; null without shape. */
    public Curve baseline;
    public DoubleProperty area = new DoubleProperty(this, "area", DoubleProperty.AREA);
    public DoubleProperty grossArea = new DoubleProperty(this, "grossArea", DoubleProperty.AREA);
    public DoubleProperty areaOfWindows = new DoubleProperty(this, "areaOfWindows", DoubleProperty.AREA);
    public DoubleProperty areaOfDoors = new DoubleProperty(this, "areaOfDoors", DoubleProperty.AREA);
    public DoubleProperty areaOfOpenings = new DoubleProperty(this, "areaOfOpenings", DoubleProperty.AREA);
    public DoubleProperty height = new DoubleProperty(this, "height", DoubleProperty.LENGTH);
    public DoubleProperty length = new DoubleProperty(this, "length", DoubleProperty.LENGTH);
    public DoubleProperty thickness = new DoubleProperty(this, "thickness", DoubleProperty.LENGTH);
    public DoubleProperty bottomArea = new DoubleProperty(this, "bottomArea", DoubleProperty.AREA);

    public void setPrism(Point[] footprint, Point[][] holes, double z0, double z1) {
        super.setPrism(footprint, holes, z0, z1);
        Point[] r = RotatingCalipers.minimumAreaBoundingBox2D(getFootprint());
        boolean alongFirst = r[0].distance(r[1]) >= r[1].distance(r[2]);
        Point a = new Point(), b = new Point();
        a.interpolate(r[alongFirst ? 3 : 0], r[alongFirst ? 0 : 1], 0.5);
        b.interpolate(r[alongFirst ? 1 : 2], r[alongFirst ? 2 : 3], 0.5);
        baseline = new Curve(new Point[] {a, b}, null);
    }

    /** The side area of a wall is its length by its height (in m²). */
    public Double calculate(String property) {
        if (!property.equals("area") && !property.equals("grossArea")) return super.calculate(property);
        Double length = super.calculate("length");
        return length == null ? null : length * super.calculate("height") / 1e6;
    }
}
