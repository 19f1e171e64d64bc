/* Stand-in for the host program's BrepEntity: only what this project calls. The recorded view draws a solid by the edges of its faces. */
package com.renlerex.saf.plugins.visualizationplugin.entities;

import com.renlerex.sae.geometry.Point;
import com.renlerex.sae.geometry.PolygonBrep;
import com.renlerex.saf.plugins.visualizationplugin.VisualizationInterface;
import com.renlerex.saf.plugins.visualizationplugin.VisualizationTask;

import javax.vecmath.Color3f;
import javax.vecmath.Point3d;

/** A solid shown in the view; nothing when it has no faces. */
public class BrepEntity extends VisualizationTask {
    private final PolygonBrep brep;
    private final Color3f color;
    private final float lineWidth;

    public BrepEntity(PolygonBrep brep, Color3f color, float transparency, float lineWidth) {
        this.brep = brep;
        this.color = color;
        this.lineWidth = lineWidth;
    }

    public void visualize(VisualizationInterface view) {
        if (brep.getNumberOfPolygons() == 0) return;
        Point[][] edges = new Point[3 * brep.getNumberOfPolygons()][];
        for (int i = 0; i < brep.getNumberOfPolygons(); i++) {
            Point3d[] p = brep.getPolygon(i);
            for (int k = 0; k < 3; k++) edges[3 * i + k] = new Point[] {new Point(p[k]), new Point(p[(k + 1) % 3])};
        }
        view.addLines(edges, color, 0, Math.round(lineWidth));
    }
}
