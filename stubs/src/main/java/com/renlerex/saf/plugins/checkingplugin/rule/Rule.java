/* Stand-in for the host program's Rule: only what this project calls. */
package com.renlerex.saf.plugins.checkingplugin.rule;

/** A rule with its texts. */
public interface Rule {
    String getString(String key);
}
