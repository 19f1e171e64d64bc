/* Stand-in for the host program's SModel: only what this project calls. */
package com.renlerex.sae.renlerex.construction;

import com.renlerex.sae.redox.Entity;
import com.renlerex.sae.redox.EntityFilterInterface;
import com.renlerex.sae.redox.Model;
import com.renlerex.sae.redox.Property;
import com.renlerex.sae.redox.PropertySet;
import com.renlerex.saf.plugins.modelhandling.BuildingIndustryDomains;
import com.renlerex.sai.pmi.IComponent;

/**
 * A building model. The loaded model is one root SModel; each "model" line of the model file
 * adds a sub-model of one discipline. As a filter it accepts the entities that belong to it.
 */
public class SModel extends Model implements EntityFilterInterface, IComponent {
    private static final long serialVersionUID = 1L;
    private String name;
    private BuildingIndustryDomains domain = BuildingIndustryDomains.ARCHITECTURE;

    public SModel(String name) {
        this.name = name;
    }

    /** Stand-in: the model reader names the model. */
    public void setName(String name) {
        this.name = name;
    }

    public String getDisplayName() {
        return name;
    }

    public String toString() {
        return name;
    }

    public BuildingIndustryDomains getDomain() {
        return domain;
    }

    public void setDomain(BuildingIndustryDomains domain) {
        this.domain = domain;
    }

    public boolean accept(Entity entity) {
        for (Model m = entity.getModel(); m != null; m = m == m.getModel() ? null : m.getModel()) if (m == this) return true;
        return false;
    }

    /** The value of a model property (the model line's attributes are in the set "Model"), or null. */
    public Object getPropertyValue(String propertySetName, String propertyName) {
        PropertySet set = getPropertySet(propertySetName);
        Property<?> p = set == null ? null : set.getProperty(propertyName);
        return p == null ? null : p.getValue();
    }
}
