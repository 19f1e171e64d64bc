/* Stand-in for the host program's BuildingIndustryDomains: only what this project calls. */
package com.renlerex.saf.plugins.modelhandling;

import com.renlerex.sae.redox.Entity;
import com.renlerex.sae.redox.EntityFilterInterface;
import com.renlerex.sae.renlerex.SEntity;
import com.renlerex.sae.renlerex.construction.SModel;

import javax.swing.Icon;
import javax.swing.ImageIcon;
import java.awt.image.BufferedImage;
import java.util.ArrayList;
import java.util.List;

/** The disciplines a sub-model can belong to; as a filter, a discipline accepts its sub-models. */
public enum BuildingIndustryDomains implements EntityFilterInterface {
    ANY("Any discipline"),
    ARCHITECTURE("Architecture"),
    STRUCTURAL_ELEMENTS("Structural elements"),
    STEEL_STRUCTURE("Steel structure"),
    HVAC("Heating, ventilation and air conditioning"),
    PLUMBING("Plumbing"),
    ELECTRICAL("Electrical"),
    INVENTORY("Inventory");

    private final String displayName;

    BuildingIndustryDomains(String displayName) {
        this.displayName = displayName;
    }

    public String toString() {
        return displayName;
    }

    /** The sub-models of this discipline; ANY accepts every sub-model. */
    public boolean accept(Entity entity) {
        return entity instanceof SModel && (this == ANY || ((SModel) entity).getDomain() == this);
    }

    /** Stand-in: a blank icon. */
    public Icon getIcon() {
        return new ImageIcon(new BufferedImage(16, 16, BufferedImage.TYPE_INT_ARGB));
    }

    public static BuildingIndustryDomains[] getAllDomains() {
        return getAllDomains(false);
    }

    /** Every discipline, with ANY first when asked for. */
    public static BuildingIndustryDomains[] getAllDomains(boolean includeAny) {
        List<BuildingIndustryDomains> all = new ArrayList<>();
        for (BuildingIndustryDomains d : values()) if (includeAny || d != ANY) all.add(d);
        return all.toArray(new BuildingIndustryDomains[0]);
    }

    /** The building-entity class of that simple name in the construction (and geometry) packages, or null. */
    public static Class<?> getClass(String simpleName) {
        for (String p : new String[] {"com.renlerex.sae.renlerex.construction.", "com.renlerex.sae.renlerex.construction.buildingservices.", "com.renlerex.sae.renlerex.", "com.renlerex.sae.geometry."}) {
            try {
                return Class.forName(p + simpleName);
            } catch (ClassNotFoundException e) {
                // try the next package
            }
        }
        return null;
    }

    public static boolean isBuildingServiceDomain(BuildingIndustryDomains d) {
        return d == HVAC || d == PLUMBING || d == ELECTRICAL;
    }

    public static boolean isBuildingServiceDomain(SEntity entity) {
        return entity.getModel() instanceof SModel && isBuildingServiceDomain(((SModel) entity.getModel()).getDomain());
    }
}
