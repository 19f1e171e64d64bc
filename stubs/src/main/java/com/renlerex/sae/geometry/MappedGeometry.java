/* Stand-in for the host program's MappedGeometry: only what this project calls. */
package com.renlerex.sae.geometry;

import com.renlerex.sae.redox.Entity;

/**
 * A shape that places a shared source shape (e.g. one door shape used by many doors). The
 * stand-in's model file gives each entity its own prism, so it makes no mapped shapes.
 */
public class MappedGeometry extends GEntity {
    private static final long serialVersionUID = 1L;
    private final GEntity source;

    public MappedGeometry(Entity parent, GEntity source) {
        super(parent);
        this.source = source;
    }

    public GEntity getSource() {
        return source;
    }

    public double getVolume() {
        return source.getVolume();
    }
}
