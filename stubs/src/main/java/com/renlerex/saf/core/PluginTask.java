/* Stand-in for the host program's PluginTask: only what this project calls. */
package com.renlerex.saf.core;

import com.renlerex.sae.redox.Model;

/** A task a rule asks the host to run on the model before it is checked. */
public abstract class PluginTask {

    /** Host: carries the task out on the loaded model. */
    public abstract void run(Model model);
}
