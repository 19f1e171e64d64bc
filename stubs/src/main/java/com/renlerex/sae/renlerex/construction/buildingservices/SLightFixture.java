/* Stand-in for the host program's building-services SLightFixture: only what this project calls. */
package com.renlerex.sae.renlerex.construction.buildingservices;

/** A light fixture of the building services; the model file's SLightFixture lines give the construction one. */
public class SLightFixture extends com.renlerex.sae.renlerex.construction.SLightFixture {
    private static final long serialVersionUID = 1L;
}
