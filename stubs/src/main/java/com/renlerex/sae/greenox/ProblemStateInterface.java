/* Stand-in for the host program's ProblemStateInterface: only what this project calls. */
package com.renlerex.sae.greenox;

import com.renlerex.sae.redox.IssueSeverity;

/** The state of one entity in a problem. */
public interface ProblemStateInterface {
    DecisionState getDecisionState();

    /** The entity's own severity, or null when it has none. */
    IssueSeverity getSeverity();
}
