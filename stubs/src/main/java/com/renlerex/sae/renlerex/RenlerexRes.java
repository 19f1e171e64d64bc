/* Stand-in for the host program's RenlerexRes: only what this project calls. */
package com.renlerex.sae.renlerex;

import java.util.ResourceBundle;

/** The host's texts of building entities and their properties. */
public class RenlerexRes {
    public static ResourceBundle res = ResourceBundle.getBundle("com.renlerex.sae.renlerex.res.RenlerexRes");
}
