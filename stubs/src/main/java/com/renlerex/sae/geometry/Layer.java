/* Stand-in for the host program's Layer: only what this project calls. */
package com.renlerex.sae.geometry;

import com.renlerex.sae.renlerex.SEntity;

/**
 * A drawing layer, named by its name; it groups the geometry of entities ("rel Groups LAYER
 * ENTITY" in the model file). The stand-in makes it a building entity so that the model file
 * can hold it.
 */
public class Layer extends SEntity {
    private static final long serialVersionUID = 1L;
}
