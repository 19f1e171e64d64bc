/* Stand-in for the host program's Application: only what this project calls. */
package com.renlerex.saf.core;

import java.awt.Frame;

/** The running program. */
public class Application {
    private static final Application INSTANCE = new Application();

    public static Application getApplication() {
        return INSTANCE;
    }

    /** The program's main window: the first frame on screen, or null when none is shown. */
    public Frame getFrame() {
        for (Frame frame : Frame.getFrames()) if (frame.isShowing()) return frame;
        return null;
    }
}
