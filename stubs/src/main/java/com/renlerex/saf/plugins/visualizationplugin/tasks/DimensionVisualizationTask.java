/* Stand-in for the host program's DimensionVisualizationTask: only what this project calls. */
package com.renlerex.saf.plugins.visualizationplugin.tasks;

import com.renlerex.sae.geometry.Point;
import com.renlerex.saf.plugins.visualizationplugin.VisualizationInterface;
import com.renlerex.saf.plugins.visualizationplugin.VisualizationTask;

import javax.vecmath.Color3f;

/** A dimension line between two points, drawn black. */
public class DimensionVisualizationTask extends VisualizationTask {
    private final Point p1, p2;

    public DimensionVisualizationTask(Point p1, Point p2) {
        this.p1 = new Point(p1);
        this.p2 = new Point(p2);
    }

    public void visualize(VisualizationInterface view) {
        view.addLines(new Point[][] {{p1, p2}}, new Color3f(0, 0, 0), 0, 1);
    }
}
