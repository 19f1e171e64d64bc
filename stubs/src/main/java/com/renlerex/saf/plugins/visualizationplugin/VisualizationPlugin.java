/* Stand-in for the host program's VisualizationPlugin: only what this project calls. */
package com.renlerex.saf.plugins.visualizationplugin;

import com.renlerex.standin.Recorder;

/**
 * The host's 3D view. Its visualizer carries out the tasks a panel hands it on a recorded view
 * that also prints each call to standard output ("view: ...").
 */
public class VisualizationPlugin {
    private static final VisualizationPlugin INSTANCE = new VisualizationPlugin();
    private final Recorder visualizer = new Recorder(System.out);

    public static VisualizationPlugin getInstance() {
        return INSTANCE;
    }

    public VisualizerInterface getVisualizer() {
        return visualizer;
    }
}
