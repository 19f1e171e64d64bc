/* Stand-in for the host program's SpaceGroupTypes: only what this project calls. */
package com.renlerex.saf.plugins.spacegroupingplugin;

import java.io.Serializable;
import java.util.Arrays;
import java.util.Collection;

/** The kinds of space groups. */
public final class SpaceGroupTypes implements Serializable {
    private static final long serialVersionUID = 1L;
    public static final SpaceGroupTypes NOT_SPACE_GROUP = new SpaceGroupTypes("Not a space group");
    public static final SpaceGroupTypes APARTMENT = new SpaceGroupTypes("Apartment");
    public static final SpaceGroupTypes ZONE = new SpaceGroupTypes("Zone");
    public static final SpaceGroupTypes FIRE_ZONE = new SpaceGroupTypes("Fire zone");
    private final String name;

    private SpaceGroupTypes(String name) {
        this.name = name;
    }

    public static Collection<SpaceGroupTypes> getAllValues() {
        return Arrays.asList(APARTMENT, ZONE, FIRE_ZONE);
    }

    public String toString() {
        return name;
    }

    private Object readResolve() {
        for (SpaceGroupTypes t : Arrays.asList(NOT_SPACE_GROUP, APARTMENT, ZONE, FIRE_ZONE)) if (t.name.equals(name)) return t;
        return this;
    }
}
