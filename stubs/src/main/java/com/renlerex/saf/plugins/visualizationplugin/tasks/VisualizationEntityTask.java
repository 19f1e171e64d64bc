/* Stand-in for the host program's VisualizationEntityTask: only what this project calls. */
package com.renlerex.saf.plugins.visualizationplugin.tasks;

import com.renlerex.saf.plugins.visualizationplugin.VisualizationInterface;
import com.renlerex.saf.plugins.visualizationplugin.VisualizationTask;
import com.renlerex.saf.plugins.visualizationplugin.entities.LineArrayEntity;

/** Adds the lines to the view. */
public class VisualizationEntityTask extends VisualizationTask {
    private final LineArrayEntity lines;

    public VisualizationEntityTask(LineArrayEntity lines) {
        this.lines = lines;
    }

    public void visualize(VisualizationInterface view) {
        lines.visualize(view);
    }
}
