/* Stand-in for the host program's TimeConsumingCalculator: only what this project calls. */
package com.renlerex.sae.redox;

/**
 * A calculator of property values that takes long, so the host works the values out later. The
 * stand-in has none (Property.getCalculator gives null).
 */
public interface TimeConsumingCalculator {
}
