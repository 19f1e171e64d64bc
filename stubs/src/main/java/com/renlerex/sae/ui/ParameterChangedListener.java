/* Stand-in for the host program's ParameterChangedListener: only what this project calls. */
package com.renlerex.sae.ui;

import java.util.EventListener;

/** Hears of parameter changes. */
public interface ParameterChangedListener extends EventListener {
    void parameterChanged(ParameterChangedEvent event);
}
