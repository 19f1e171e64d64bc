/* Stand-in for the host program's IdentificationPropertyReference: only what this project calls. */
package com.renlerex.saf.plugins.filteringplugin.properties;

import com.renlerex.sae.redox.Entity;
import com.renlerex.sae.renlerex.construction.SModel;
import com.renlerex.saf.plugins.componentviewerplugin.ui.IdentificationType;

/** Refers to an identification of entities: name, type, storey, ... */
public class IdentificationPropertyReference extends AbstractPropertyReference {
    private static final long serialVersionUID = 1L;
    private final IdentificationType type;

    public IdentificationPropertyReference(IdentificationType type) {
        this.type = type;
    }

    public IdentificationType getType() {
        return type;
    }

    /** The identification's text; the discipline is its BuildingIndustryDomains constant. */
    public Object getValue(Entity entity) {
        if (type == IdentificationType.DOMAIN && entity.getModel() instanceof SModel) return ((SModel) entity.getModel()).getDomain();
        return type.getStringValue(entity);
    }

    /** The value as text: an entity without this identification gives empty text. */
    public String getStringValue(Object entityOrValue) {
        String text = super.getStringValue(entityOrValue);
        return text == null && entityOrValue instanceof Entity ? "" : text;
    }

    public boolean equals(Object o) {
        return o instanceof IdentificationPropertyReference && ((IdentificationPropertyReference) o).type == type;
    }

    public int hashCode() {
        return type.hashCode();
    }

    public String toString() {
        return type.getName();
    }
}
