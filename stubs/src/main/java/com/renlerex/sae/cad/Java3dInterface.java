/* Stand-in for the host program's Java3dInterface: only what this project calls. */
package com.renlerex.sae.cad;

import com.renlerex.sae.cad.java3d.J3dInterferenceDetector;

/** The host's 3D engine; here only its clash detection. */
public class Java3dInterface {
    private static final Java3dInterface INSTANCE = new Java3dInterface();
    private final J3dInterferenceDetector detector = new J3dInterferenceDetector();

    public static Java3dInterface getInstance() {
        return INSTANCE;
    }

    public J3dInterferenceDetector getInterferenceDetector() {
        return detector;
    }
}
