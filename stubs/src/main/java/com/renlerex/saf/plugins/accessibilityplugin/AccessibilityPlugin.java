/* Stand-in for the host program's AccessibilityPlugin: only what this project calls. */
package com.renlerex.saf.plugins.accessibilityplugin;

import com.renlerex.sae.renlerex.SEntity;
import com.renlerex.sae.renlerex.SVoids;
import com.renlerex.saf.plugins.layoutplugin.LayoutPlugin;
import com.renlerex.sai.pmi.IComponent;

import java.awt.geom.Area;

/** Accessibility checks of the host. */
public class AccessibilityPlugin {

    /**
     * The plan area of the openings in the element whose height range covers bottom to top
     * (with wholeBand; else meets it), within the tolerance.
     */
    public static Area getOpeningsArea(IComponent element, double bottom, double top, double tolerance, boolean wholeBand) {
        Area out = new Area();
        for (SEntity o : ((SEntity) element).getRelated(SVoids.class, false, SEntity.class)) {
            boolean in = wholeBand ? o.getBottomLevel() <= bottom + tolerance && o.getTopLevel() >= top - tolerance
                : o.getBottomLevel() < top + tolerance && o.getTopLevel() > bottom - tolerance;
            if (in && o.getFootprint() != null) out.add(LayoutPlugin.getArea(o));
        }
        return out;
    }
}
