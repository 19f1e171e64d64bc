/* Stand-in for the host program's LineArrayEntity: only what this project calls. */
package com.renlerex.saf.plugins.visualizationplugin.entities;

import com.renlerex.sae.geometry.Point;
import com.renlerex.saf.plugins.visualizationplugin.VisualizationInterface;
import com.renlerex.saf.plugins.visualizationplugin.VisualizationTask;

import javax.vecmath.Color3f;
import javax.vecmath.Point3d;
import java.util.List;

/** Lines drawn in the view: the points taken two by two as segments. */
public class LineArrayEntity extends VisualizationTask {
    private final Point[] points;
    private final Color3f color;
    private final float lineWidth;

    public LineArrayEntity(Point[] points, Color3f color, float transparency, float lineWidth) {
        this.points = points;
        this.color = color;
        this.lineWidth = lineWidth;
    }

    public LineArrayEntity(List<Point3d> points, Color3f color, float transparency, float lineWidth) {
        this(points.stream().map(Point::new).toArray(Point[]::new), color, transparency, lineWidth);
    }

    public void visualize(VisualizationInterface view) {
        Point[][] segments = new Point[points.length / 2][];
        for (int i = 0; i < segments.length; i++) segments[i] = new Point[] {points[2 * i], points[2 * i + 1]};
        view.addLines(segments, color, 0, Math.round(lineWidth));
    }
}
