/* Stand-in for the host program's ImmutableArea: only what this project calls. */
package com.renlerex.saf.plugins.layoutplugin;

import java.awt.Shape;
import java.awt.geom.Area;

/** A plan area the host hands out to be read; whoever changes it works on a copy. */
public class ImmutableArea extends Area {

    public ImmutableArea(Shape shape) {
        super(shape);
    }
}
