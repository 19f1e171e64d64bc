/* Stand-in for the host program's UserInput: only what this project calls. */
package com.renlerex.sae.renlerex;

/** An entity a user adds to the model by hand, not one of the building's. */
public class UserInput extends SEntity {
    private static final long serialVersionUID = 1L;
}
