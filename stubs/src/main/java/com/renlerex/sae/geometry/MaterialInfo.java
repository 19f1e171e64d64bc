/* Stand-in for the host program's MaterialInfo: only what this project calls. */
package com.renlerex.sae.geometry;

import javax.vecmath.Color3f;
import java.io.Serializable;

/** How a shape looks: its colour and transparency (0 opaque, 1 invisible). */
public class MaterialInfo implements Serializable {
    private static final long serialVersionUID = 1L;
    private final Color3f color;
    public float transparency;

    public MaterialInfo(float red, float green, float blue, float transparency) {
        this.color = new Color3f(red, green, blue);
        this.transparency = transparency;
    }

    /** A colour of 0-255 components and a transparency in per cent. */
    public MaterialInfo(int red, int green, int blue, int transparency) {
        this(red / 255f, green / 255f, blue / 255f, transparency / 100f);
    }

    /** The last value (the project gives 0) is one the stand-in's recorded view has no use for. */
    public MaterialInfo(float red, float green, float blue, float transparency, float shininess) {
        this(red, green, blue, transparency);
    }

    public void getColor(Color3f out) {
        out.set(color);
    }
}
