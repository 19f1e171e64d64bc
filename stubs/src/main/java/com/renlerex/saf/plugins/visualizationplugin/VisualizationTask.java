/* Stand-in for the host program's VisualizationTask: only what this project calls. */
package com.renlerex.saf.plugins.visualizationplugin;

/** A piece of visualization, carried out on the view it is given. */
public abstract class VisualizationTask {
    public abstract void visualize(VisualizationInterface view);
}
