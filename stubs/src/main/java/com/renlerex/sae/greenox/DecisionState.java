/* Stand-in for the host program's DecisionState: only what this project calls. */
package com.renlerex.sae.greenox;

/** The state of an entity in a problem: involved (undefined), rejected, or for information only. */
public enum DecisionState {
    UNDEFINED, REJECTED, INFORMATION
}
