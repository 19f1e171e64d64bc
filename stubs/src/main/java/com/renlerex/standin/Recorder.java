/* Stand-in for the host program's 3D view, recorded as lines of text instead of drawn: only what this project calls. */
package com.renlerex.standin;

import com.renlerex.sae.geometry.Point;
import com.renlerex.sai.pmi.IComponent;
import com.renlerex.saf.plugins.visualizationplugin.VisualizationInterface;
import com.renlerex.saf.plugins.visualizationplugin.VisualizationTask;
import com.renlerex.saf.plugins.visualizationplugin.VisualizerInterface;

import javax.vecmath.Color3f;
import java.awt.geom.Area;
import java.awt.geom.Rectangle2D;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

/** Records each visualization call as a line: what was done, to which components, in which colour. */
public class Recorder implements VisualizerInterface, VisualizationInterface {
    private final List<String> lines = new ArrayList<>();
    private final java.io.PrintStream out;

    public Recorder() {
        this(null);
    }

    /** A recorder that also prints each line to the stream as it is recorded. */
    public Recorder(java.io.PrintStream out) {
        this.out = out;
    }

    public List<String> getLines() {
        return lines;
    }

    /** Host: records a line of its own. */
    public void record(String line) {
        lines.add(line);
        if (out != null) out.println("view: " + line);
    }

    public void visualize(VisualizationTask task) {
        task.visualize(this);
    }

    static String names(Collection<?> components) {
        List<String> out = new ArrayList<>();
        for (Object c : components) out.add(name(c));
        return String.join(", ", out);
    }

    static String name(Object c) {
        return c instanceof IComponent ? ((IComponent) c).getDisplayName() : String.valueOf(c);
    }

    static String color(Color3f c) {
        return String.format(java.util.Locale.ENGLISH, "(%.2f, %.2f, %.2f)", c.x, c.y, c.z);
    }

    static String point(javax.vecmath.Tuple3d p) {
        return String.format(java.util.Locale.ENGLISH, "(%.0f, %.0f, %.0f)", p.x, p.y, p.z);
    }

    public void setColor(IComponent component, Color3f color, float transparency) {
        record("colour " + name(component) + " " + color(color) + " transparency " + transparency);
    }

    public void setColors(Collection<?> components, Color3f color, float transparency) {
        record("colour [" + names(components) + "] " + color(color) + " transparency " + transparency);
    }

    public void setVisible(Collection<?> components, boolean visible) {
        record((visible ? "show [" : "hide [") + names(components) + "]");
    }

    public void setTransparent(Collection<?> components) {
        record("transparent [" + names(components) + "]");
    }

    public void resetColors(Collection<?> components) {
        record("reset colours [" + names(components) + "]");
    }

    public void resetHighlighted() {
        record("reset highlighted");
    }

    public void addLines(Point[][] segments, Color3f color, int pattern, int width) {
        StringBuilder s = new StringBuilder("lines " + color(color) + ":");
        for (Point[] seg : segments) {
            s.append(" ");
            for (int i = 0; i < seg.length; i++) s.append(i > 0 ? "-" : "").append(point(seg[i]));
        }
        record(s.toString());
    }

    /** Records the area's colour and the corners of its bounds at the elevation. */
    public void addArea(Area area, Color3f color, double elevation) {
        Rectangle2D r = area.getBounds2D();
        record("area " + color(color) + ": " + point(new Point(r.getMinX(), r.getMinY(), elevation)) + "-"
            + point(new Point(r.getMaxX(), r.getMaxY(), elevation)));
    }
}
