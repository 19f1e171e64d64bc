/* Stand-in for the host program's DisciplinePluginTask: only what this project calls. */
package com.renlerex.saf.plugins.modelhandling;

import com.renlerex.sae.redox.Model;
import com.renlerex.saf.core.PluginTask;

/**
 * Asks the host to load the sub-models of the disciplines (all, when none are named) that a rule
 * needs, the number telling how many. The stand-in reads every sub-model of the model file at
 * once, so there is nothing left to load.
 */
public class DisciplinePluginTask extends PluginTask {

    public DisciplinePluginTask(int count) {
    }

    public DisciplinePluginTask(BuildingIndustryDomains[] domains, int count) {
    }

    public void run(Model model) {
    }
}
