/* Stand-in for the host program's ClassificationPluginTask: only what this project calls. */
package com.renlerex.saf.plugins.classificationplugin;

import com.renlerex.sae.redox.Model;
import com.renlerex.saf.core.PluginTask;

/**
 * Classifies the model by the classification of that name before a check. In the stand-in the
 * codes are those of the model file's classify lines, which the reader has already given the
 * entities, so the task has nothing left to compute.
 */
public class ClassificationPluginTask extends PluginTask {
    public ClassificationPluginTask(String classificationName) {
    }

    public void run(Model model) {
    }
}
