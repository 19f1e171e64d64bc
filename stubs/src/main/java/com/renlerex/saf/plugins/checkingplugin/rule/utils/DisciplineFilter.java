/* Stand-in for the host program's DisciplineFilter: only what this project calls. */
package com.renlerex.saf.plugins.checkingplugin.rule.utils;

import com.renlerex.sae.greenox.EnumerationParameter;
import com.renlerex.sae.redox.Entity;
import com.renlerex.sae.redox.EntityFilterInterface;
import com.renlerex.sae.renlerex.construction.SModel;
import com.renlerex.saf.plugins.modelhandling.BuildingIndustryDomains;

/**
 * Accepts the entities of the models of the disciplines selected in the parameter (a model
 * itself too); all of them when "any discipline" is selected.
 */
public class DisciplineFilter implements EntityFilterInterface {
    private static final long serialVersionUID = 1L;
    private final EnumerationParameter disciplines;

    public DisciplineFilter(EnumerationParameter disciplines) {
        this.disciplines = disciplines;
    }

    public boolean accept(Entity entity) {
        Entity model = entity;
        while (model != null && !(model instanceof SModel)) model = model.getModel();
        for (Object d : disciplines.getSelectedItems()) {
            if (d == BuildingIndustryDomains.ANY || model != null && d == ((SModel) model).getDomain()) return true;
        }
        return false;
    }
}
