/* Stand-in for the host program's SLightFixtureType: only what this project calls. */
package com.renlerex.sae.renlerex.construction;

import com.renlerex.sae.renlerex.SType;

/** The construction type of LightFixture components. */
public class SLightFixtureType extends SType {
    private static final long serialVersionUID = 1L;
}
