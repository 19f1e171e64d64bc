/* Stand-in for the host program's IssueSeverity: only what this project calls. */
package com.renlerex.sae.redox;

/** Severity of an issue, in increasing order. */
public enum IssueSeverity {
    MINOR, NORMAL, MAJOR
}
