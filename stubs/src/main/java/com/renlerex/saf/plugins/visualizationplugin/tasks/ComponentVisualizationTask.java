/* Stand-in for the host program's ComponentVisualizationTask: only what this project calls. */
package com.renlerex.saf.plugins.visualizationplugin.tasks;

import com.renlerex.saf.plugins.visualizationplugin.VisualizationInterface;
import com.renlerex.saf.plugins.visualizationplugin.VisualizationTask;

import javax.vecmath.Color3f;
import java.util.ArrayList;
import java.util.Collection;

/** Shows components in a colour (red when none is given). */
public class ComponentVisualizationTask extends VisualizationTask {
    private final Collection<?> components;
    private final Color3f color;
    private float transparency;

    public ComponentVisualizationTask(Collection<?> components) {
        this(components, new Color3f(1, 0, 0));
    }

    public ComponentVisualizationTask(Collection<?> components, Color3f color) {
        this.components = new ArrayList<>(components);
        this.color = color;
    }

    /** With true the components are highlighted in red, with false only made visible. */
    public ComponentVisualizationTask(Collection<?> components, boolean highlight) {
        this(components, highlight ? new Color3f(1, 0, 0) : null);
    }

    public void setTransparency(float transparency) {
        this.transparency = transparency;
    }

    public void visualize(VisualizationInterface view) {
        view.setVisible(components, true);
        if (color != null) view.setColors(components, color, transparency);
    }
}
