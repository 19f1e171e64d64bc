/* Stand-in for the host program's ProfileType: only what this project calls. */
package com.renlerex.sae.renlerex.construction;

import java.io.Serializable;

/** The cross-section shape of a column or a beam. */
public final class ProfileType implements Serializable {
    private static final long serialVersionUID = 1L;
    public static final ProfileType CIRCULAR = new ProfileType("CIRCULAR");
    public static final ProfileType RECTANGULAR = new ProfileType("RECTANGULAR");
    public static final ProfileType ARBITRARY = new ProfileType("ARBITRARY");
    private final String name;

    private ProfileType(String name) {
        this.name = name;
    }

    public String toString() {
        return name;
    }

    private Object readResolve() {
        return name.equals("CIRCULAR") ? CIRCULAR : name.equals("RECTANGULAR") ? RECTANGULAR : ARBITRARY;
    }
}
