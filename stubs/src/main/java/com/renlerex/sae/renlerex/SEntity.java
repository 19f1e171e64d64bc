/* Stand-in for the host program's SEntity: only what this project calls. */
package com.renlerex.sae.renlerex;

import com.renlerex.sae.geometry.BoundaryRepresentation;
import com.renlerex.sae.geometry.CoordinateSystem;
import com.renlerex.sae.geometry.Extrusion;
import com.renlerex.sae.geometry.GEntity;
import com.renlerex.sae.geometry.GeomUtils;
import com.renlerex.sae.geometry.GeomUtils2D;
import com.renlerex.sae.geometry.Layer;
import com.renlerex.sae.geometry.MaterialInfo;
import com.renlerex.sae.geometry.Point;
import com.renlerex.sae.geometry.RotatingCalipers;
import com.renlerex.sae.geometry.TransformationMatrix;
import com.renlerex.sae.redox.Entity;
import com.renlerex.sae.redox.IntegerProperty;
import com.renlerex.sae.redox.Groups;
import com.renlerex.sae.redox.Property;
import com.renlerex.sae.Res;
import com.renlerex.sae.renlerex.construction.buildingservices.SSystem;
import com.renlerex.sai.pmi.IComponent;

import javax.vecmath.Vector3d;
import java.util.Comparator;
import java.util.SortedSet;

/**
 * An entity of a building model. Its shape, when it has one, is a prism: a plan footprint (mm)
 * extruded from the bottom level to the top level. Quantities that the model file doesn't give
 * are worked out from the prism.
 */
public class SEntity extends Entity implements IComponent {
    private static final long serialVersionUID = 1L;

    public Property<String> name = new Property<>(this, "name", String.class);
    public Property<SType> type = new Property<>(this, "type", SType.class);
    public IntegerProperty index = new IntegerProperty(this, "index");

    private String tag;
    private String uniqueId;
    private Point[] footprint;
    private Point[][] holes;
    private double z0, z1;
    private transient GEntity geometry;
    private boolean boundaryRepresentation;
    private Vector3d direction;

    /** Stand-in: the id the entity has in the model file. */
    public String getTag() {
        return tag;
    }

    public void setTag(String tag) {
        this.tag = tag;
    }

    public String getUniqueId() {
        return uniqueId != null ? uniqueId : tag;
    }

    public void setUniqueId(String uniqueId) {
        this.uniqueId = uniqueId;
    }

    /** Stand-in: gives the entity its prism. */
    public void setPrism(Point[] footprint, Point[][] holes, double z0, double z1) {
        this.footprint = footprint;
        this.holes = holes;
        this.z0 = z0;
        this.z1 = z1;
        this.geometry = null;
    }

    /** Stand-in: with true (the model file's geometry=brep) the prism is a boundary representation. */
    public void setBoundaryRepresentation(boolean boundaryRepresentation) {
        this.boundaryRepresentation = boundaryRepresentation;
        this.geometry = null;
    }

    /** Stand-in: the direction the model file gives the entity (a door's opening direction), or null. */
    public Vector3d getDirection() {
        return direction;
    }

    public void setDirection(Vector3d direction) {
        this.direction = direction;
    }

    /** Stand-in: the plan footprint at the bottom level, or null when the entity has no shape. */
    public Point[] getFootprint() {
        if (footprint == null) return null;
        Point[] copy = new Point[footprint.length];
        for (int i = 0; i < copy.length; i++) copy[i] = new Point(footprint[i].x, footprint[i].y, z0);
        return copy;
    }

    /** Stand-in: the holes of the footprint, or null. */
    public Point[][] getHoles() {
        return holes;
    }

    public double getBottomLevel() {
        return z0;
    }

    public double getTopLevel() {
        return z1;
    }

    /** The entity's index, e.g. the ordinal of a storey. */
    public IntegerProperty getIndex() {
        return index;
    }

    public GEntity getGeometry() {
        if (geometry == null && footprint != null) {
            geometry = boundaryRepresentation ? new BoundaryRepresentation(this, getFootprint(), holes, z0, z1) : new Extrusion(this, footprint, holes, z0, z1);
        }
        return geometry;
    }

    public GEntity getGeometry(Class<?> type) {
        GEntity g = getGeometry();
        return type.isInstance(g) ? g : null;
    }

    /** The system that groups the entity, or null. */
    public SSystem getSystem() {
        SortedSet<SSystem> systems = getRelated(Groups.class, false, SSystem.class);
        return systems.isEmpty() ? null : systems.first();
    }

    /** The layer that groups the entity, or null. */
    public Layer getLayer() {
        SortedSet<Layer> layers = getRelated(Groups.class, false, Layer.class);
        return layers.isEmpty() ? null : layers.first();
    }

    /** The models here carry no materials: every shape has the host's default look, light grey and opaque. */
    public MaterialInfo getMaterialInfo() {
        return getGeometry() == null ? null : new MaterialInfo(0.8f, 0.8f, 0.8f, 0);
    }

    public String getLabel() {
        return getDisplayName();
    }

    /** Stand-in: the placement of the prism, at the middle of its footprint on its bottom level. */
    public CoordinateSystem getCoordinateSystem() {
        TransformationMatrix t = new TransformationMatrix();
        if (footprint != null) {
            Point c = new Point();
            GeomUtils2D.polygonCentroid(getFootprint(), c);
            t.setLocation(c.x, c.y, getBottomLevel());
        }
        return new CoordinateSystem(t);
    }

    public TransformationMatrix getGlobalTransformation() {
        return new TransformationMatrix();
    }

    public String getDisplayName() {
        String n = name.getStringValue();
        if (n != null && !n.isEmpty()) return n;
        return tag != null ? tag : getLocalizedClassName() + " " + getId();
    }

    /** Unique per entity, as the rules key problems and categories by it. */
    public String toString() {
        String n = name.getStringValue();
        return n != null && !n.isEmpty() && tag != null ? n + " (" + tag + ")" : getDisplayName();
    }

    /**
     * The code of the entity's type (else its name). With false, null when there is no type;
     * with true, the host's "undefined" text then.
     */
    public String getType(boolean undefinedText) {
        SType t = type.getValue();
        String code = null;
        if (t != null) {
            code = t.code.getStringValue();
            if (code == null) code = t.name.getStringValue();
        }
        return code == null && undefinedText ? Res.res.getString("Undefined") : code;
    }

    public String getLocalizedClassName() {
        return getLocalizedClassName(getClass());
    }

    /** The class's name in words: SBuildingStorey gives "Building Storey". */
    public static String getLocalizedClassName(Class<?> c) {
        String s = c.getSimpleName();
        if (s.length() > 1 && s.charAt(0) == 'S' && Character.isUpperCase(s.charAt(1))) s = s.substring(1);
        return s.replaceAll("([a-z])([A-Z])", "$1 $2");
    }

    public static Comparator<Object> getClassNameComparor() {
        return Comparator.comparing(o -> getLocalizedClassName(o instanceof Class ? (Class<?>) o : o.getClass()));
    }

    /** Plan area (m²), perimeter, plan sides and heights from the prism; subclasses add their own. */
    public Double calculate(String property) {
        if (footprint == null) return null;
        Point[] fp = getFootprint();
        Point[] rect = RotatingCalipers.minimumAreaBoundingBox2D(fp);
        double a = rect[0].distance(rect[1]), b = rect[1].distance(rect[2]);
        double longSide = Math.max(a, b), shortSide = Math.min(a, b), height = z1 - z0;
        double planArea = GeomUtils.polygonArea(fp);
        if (holes != null) for (Point[] h : holes) planArea -= GeomUtils.polygonArea(h);
        switch (property) {
            case "height": return height;
            case "bottomElevation": return z0;
            case "topElevation": return z1;
            case "length": return longSide;
            case "width":
            case "depth":
            case "thickness": return shortSide;
            case "area":
            case "bottomArea":
            case "grossArea":
            case "areaOfBottomSurface": return planArea / 1e6;
            case "volume": return planArea * height;
            case "perimeter": {
                double p = 0;
                for (int i = 0; i < fp.length; i++) p += fp[i].distance(fp[(i + 1) % fp.length]);
                return p;
            }
            default: return null;
        }
    }
}
