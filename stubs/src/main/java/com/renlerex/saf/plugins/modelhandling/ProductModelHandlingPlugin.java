/* Stand-in for the host program's ProductModelHandlingPlugin: only what this project calls. */
package com.renlerex.saf.plugins.modelhandling;

import com.renlerex.sae.redox.Model;

/** Holds the model the user works on. */
public class ProductModelHandlingPlugin {
    private static final ProductModelHandlingPlugin INSTANCE = new ProductModelHandlingPlugin();
    private Model currentModel;

    public static ProductModelHandlingPlugin getInstance() {
        return INSTANCE;
    }

    public Model getCurrentModel() {
        return currentModel;
    }

    /** Host: the model is loaded. */
    public void setCurrentModel(Model model) {
        currentModel = model;
    }
}
