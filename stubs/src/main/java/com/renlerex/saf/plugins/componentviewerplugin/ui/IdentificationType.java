/* Stand-in for the host program's IdentificationType: only what this project calls. */
package com.renlerex.saf.plugins.componentviewerplugin.ui;

import com.renlerex.sae.redox.Entity;
import com.renlerex.sae.renlerex.SEntity;
import com.renlerex.sae.renlerex.construction.SBuildingStorey;
import com.renlerex.sae.renlerex.construction.SModel;
import com.renlerex.sae.renlerex.construction.SSpace;
import com.renlerex.sae.renlerex.construction.util.ConstructionUtils;

import java.text.DecimalFormat;
import java.util.Arrays;
import java.util.Comparator;

/** The ways an entity is identified, with the text of each for an entity (null when it has none). */
public enum IdentificationType {
    CLASS("Class"), NAME("Name"), TYPE("Type"), NUMBER("Number"), MODEL("Model"), DOMAIN("Discipline"),
    STOREY("Floor"), GUID("GUID"), BAT_ID("ID"), SPACE_GROUP_TYPE("Space group type"),
    ELEVATION_DIFF_TO_NEXT_STOREY("Elevation difference to next floor"),
    RELATIVE_TOP_ELEVATION("Top elevation from floor"), GLOBAL_TOP_ELEVATION("Top elevation"),
    RELATIVE_BOTTOM_ELEVATION("Bottom elevation from floor"), GLOBAL_BOTTOM_ELEVATION("Bottom elevation");

    private final String name;

    IdentificationType(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }

    public String toString() {
        return name;
    }

    public static IdentificationType[] getSortedValues() {
        IdentificationType[] v = values();
        Arrays.sort(v, Comparator.comparing(IdentificationType::getName));
        return v;
    }

    /** The identifications that entities of every kind have. */
    public static IdentificationType[] getTypes(SEntity entity) {
        return new IdentificationType[] {CLASS, NAME, TYPE, MODEL, DOMAIN, STOREY, GUID, BAT_ID};
    }

    /** The identifications that place an entity. */
    public static IdentificationType[] getLocationTypes(SEntity entity) {
        return new IdentificationType[] {MODEL, DOMAIN, STOREY, GLOBAL_BOTTOM_ELEVATION, GLOBAL_TOP_ELEVATION,
            RELATIVE_BOTTOM_ELEVATION, RELATIVE_TOP_ELEVATION};
    }

    public String getStringValue(Entity entity) {
        if (!(entity instanceof SEntity)) return null;
        SEntity e = (SEntity) entity;
        SEntity storey = ConstructionUtils.getStoreyObject(e);
        double storeyLevel = storey instanceof SBuildingStorey ? ((SBuildingStorey) storey).bottomElevation.getDoubleValue() : 0;
        DecimalFormat f = new DecimalFormat("0.##");
        switch (this) {
            case CLASS: return e.getLocalizedClassName();
            case NAME: return e.name.getStringValue();
            case TYPE: return e.getType(false);
            case NUMBER: return e instanceof SSpace ? ((SSpace) e).spaceNumber.getStringValue() : null;
            case MODEL: return e.getModel() == null ? null : e.getModel().getDisplayName();
            case DOMAIN: return e.getModel() instanceof SModel ? ((SModel) e.getModel()).getDomain().toString() : null;
            case STOREY: return storey == null ? null : storey.getDisplayName();
            case GUID: return e.getUniqueId();
            case BAT_ID: return e.getTag();
            case SPACE_GROUP_TYPE: return e instanceof SSpace ? ((SSpace) e).spaceGroupType.getStringValue() : null;
            case GLOBAL_BOTTOM_ELEVATION: return f.format(e.getBottomLevel());
            case GLOBAL_TOP_ELEVATION: return f.format(e.getTopLevel());
            case RELATIVE_BOTTOM_ELEVATION: return f.format(e.getBottomLevel() - storeyLevel);
            case RELATIVE_TOP_ELEVATION: return f.format(e.getTopLevel() - storeyLevel);
            default: {
                if (!(storey instanceof SBuildingStorey)) return null;
                SBuildingStorey next = null;
                for (SBuildingStorey s : e.getModel().getRootModel().findAll(SBuildingStorey.class)) {
                    double level = s.bottomElevation.getDoubleValue();
                    if (level > storeyLevel && (next == null || level < next.bottomElevation.getDoubleValue())) next = s;
                }
                return next == null ? null : f.format(next.bottomElevation.getDoubleValue() - storeyLevel);
            }
        }
    }
}
