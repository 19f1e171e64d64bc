/* Stand-in for the host program's ProductModelFactory: only what this project calls. */
package com.renlerex.saf.plugins.modelfactory;

import com.renlerex.sae.redox.Model;
import com.renlerex.saf.plugins.modelhandling.ProductModelHandlingPlugin;

/** Gives the loaded model. */
public class ProductModelFactory {
    private static final ProductModelFactory INSTANCE = new ProductModelFactory();

    public static ProductModelFactory getInstance() {
        return INSTANCE;
    }

    public Model getModel() {
        return ProductModelHandlingPlugin.getInstance().getCurrentModel();
    }
}
