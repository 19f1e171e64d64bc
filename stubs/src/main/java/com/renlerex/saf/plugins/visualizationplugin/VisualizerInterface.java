/* Stand-in for the host program's VisualizerInterface: only what this project calls. */
package com.renlerex.saf.plugins.visualizationplugin;

/** Takes the visualization tasks of a rule. */
public interface VisualizerInterface {
    void visualize(VisualizationTask task);
}
