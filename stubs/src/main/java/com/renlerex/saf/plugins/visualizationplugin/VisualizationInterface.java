/* Stand-in for the host program's VisualizationInterface: only what this project calls. */
package com.renlerex.saf.plugins.visualizationplugin;

import com.renlerex.sae.geometry.Point;
import com.renlerex.sai.pmi.IComponent;

import javax.vecmath.Color3f;
import java.awt.geom.Area;
import java.util.Collection;

/** What a visualization task may do to the 3D view. */
public interface VisualizationInterface {
    void setColor(IComponent component, Color3f color, float transparency);

    void setColors(Collection<?> components, Color3f color, float transparency);

    void setVisible(Collection<?> components, boolean visible);

    void setTransparent(Collection<?> components);

    void resetColors(Collection<?> components);

    void resetHighlighted();

    void addLines(Point[][] lines, Color3f color, int pattern, int width);

    /** Draws a plan area at the elevation. */
    void addArea(Area area, Color3f color, double elevation);
}
