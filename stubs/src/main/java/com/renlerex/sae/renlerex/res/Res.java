/* Stand-in for the host program's texts of building entities (com.renlerex.sae.renlerex.res.Res): only what this project calls. */
package com.renlerex.sae.renlerex.res;

import com.renlerex.sae.renlerex.RenlerexRes;

/** The host's texts of building entities and their properties. */
public class Res {

    public static String getString(String key) {
        return RenlerexRes.res.getString(key);
    }
}
