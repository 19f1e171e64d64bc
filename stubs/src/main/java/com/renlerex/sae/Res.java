/* Stand-in for the host program's Res: only what this project calls. */
package com.renlerex.sae;

import java.util.ResourceBundle;

/** The host's general texts. */
public class Res {
    public static ResourceBundle res = ResourceBundle.getBundle("com.renlerex.sae.res.Res");
}
