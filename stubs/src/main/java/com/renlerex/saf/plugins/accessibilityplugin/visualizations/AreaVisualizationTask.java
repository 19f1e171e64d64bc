/* Stand-in for the host program's AreaVisualizationTask: only what this project calls. */
package com.renlerex.saf.plugins.accessibilityplugin.visualizations;

import com.renlerex.saf.plugins.visualizationplugin.VisualizationInterface;
import com.renlerex.saf.plugins.visualizationplugin.VisualizationTask;

import javax.vecmath.Color3f;
import java.awt.geom.Area;
import java.util.ArrayList;
import java.util.List;

/** Plan areas drawn in their colours at an elevation, in the order added. */
public class AreaVisualizationTask extends VisualizationTask {
    private final List<Area> areas = new ArrayList<>();
    private final List<Color3f> colors = new ArrayList<>();
    private double elevation;

    public void addAreaAndColor(Area area, Color3f color) {
        areas.add(new Area(area));
        colors.add(color);
    }

    public void setElevation(double elevation) {
        this.elevation = elevation;
    }

    public void visualize(VisualizationInterface view) {
        for (int i = 0; i < areas.size(); i++) view.addArea(areas.get(i), colors.get(i), elevation);
    }
}
