/* Stand-in for the host program's OperatorInterface: only what this project calls. */
package com.renlerex.saf.plugins.filteringplugin;

/** Compares a property value with a target value. */
public interface OperatorInterface {
    String getKey();

    boolean accept(Object value, Object target);
}
