/* Stand-in for the host program's CoordinateSystem: only what this project calls. */
package com.renlerex.sae.geometry;

/** The placement of a component. */
public class CoordinateSystem {
    private final TransformationMatrix transformation;

    public CoordinateSystem(TransformationMatrix transformation) {
        this.transformation = transformation;
    }

    public TransformationMatrix getTransformation() {
        return transformation;
    }
}
