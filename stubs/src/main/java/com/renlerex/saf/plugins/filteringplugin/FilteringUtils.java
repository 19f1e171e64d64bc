/* Stand-in for the host program's FilteringUtils: only what this project calls. */
package com.renlerex.saf.plugins.filteringplugin;

import com.renlerex.saf.plugins.componentviewerplugin.ui.IdentificationType;
import com.renlerex.saf.plugins.filteringplugin.properties.IdentificationPropertyReference;
import com.renlerex.saf.plugins.modelhandling.BuildingIndustryDomains;

import java.util.Collection;
import java.util.LinkedHashSet;

/** Helpers on the rows of component filters. */
public class FilteringUtils {

    /** The disciplines that the rows on the discipline name; empty when none does. */
    public static Collection<BuildingIndustryDomains> getDomains(Collection<ClassAndPropertyFilter> filters) {
        Collection<BuildingIndustryDomains> out = new LinkedHashSet<>();
        for (ClassAndPropertyFilter f : filters) {
            if (f.getPropertyReference() instanceof IdentificationPropertyReference
                && ((IdentificationPropertyReference) f.getPropertyReference()).getType() == IdentificationType.DOMAIN
                && f.getTargetValue() instanceof Collection) {
                for (Object d : (Collection<?>) f.getTargetValue()) out.add((BuildingIndustryDomains) d);
            }
        }
        return out;
    }
}
