/* Stand-in for the host program's TransparentVisualizationTask: only what this project calls. */
package com.renlerex.saf.plugins.visualizationplugin.tasks;

import com.renlerex.saf.plugins.visualizationplugin.VisualizationInterface;
import com.renlerex.saf.plugins.visualizationplugin.VisualizationTask;

import java.util.ArrayList;
import java.util.Collection;

/** Shows components transparent. */
public class TransparentVisualizationTask extends VisualizationTask {
    private final Collection<?> components;

    public TransparentVisualizationTask(Collection<?> components) {
        this.components = new ArrayList<>(components);
    }

    public void visualize(VisualizationInterface view) {
        view.setVisible(components, true);
        view.setTransparent(components);
    }
}
