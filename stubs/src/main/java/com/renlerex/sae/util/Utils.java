/* Stand-in for the host program's Utils: only what this project calls. */
package com.renlerex.sae.util;

import com.renlerex.sae.redox.EntityFilterInterface;
import com.renlerex.sae.redox.Model;

/** General helpers. */
public class Utils {
    /** Accepts every entity. */
    public static final EntityFilterInterface ACCEPT_ALL_FILTER = Model.ACCEPT_ALL_FILTER;
}
