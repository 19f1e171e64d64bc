/* Stand-in for the host program's ClassificationPlugin: only what this project calls. */
package com.renlerex.saf.plugins.classificationplugin;

import com.renlerex.sae.redox.Entity;
import com.renlerex.sae.redox.Model;
import com.renlerex.saf.plugins.modelhandling.ProductModelHandlingPlugin;

import java.util.Enumeration;

/** The classifications of the current model. */
public class ClassificationPlugin {
    private static final ClassificationPlugin INSTANCE = new ClassificationPlugin();

    public static ClassificationPlugin getInstance() {
        return INSTANCE;
    }

    /** The classification of that name when an entity of the current model has a code in it; else null. */
    public Classification getClassification(String name) {
        Model model = ProductModelHandlingPlugin.getInstance().getCurrentModel();
        if (name == null || model == null) return null;
        Classification classification = new Classification(name);
        for (Enumeration<Entity> e = model.getEntities(); e.hasMoreElements(); ) {
            if (classification.getClassification(e.nextElement()) != null) return classification;
        }
        return null;
    }
}
