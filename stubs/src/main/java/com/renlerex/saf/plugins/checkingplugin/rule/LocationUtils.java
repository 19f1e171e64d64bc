/* Stand-in for the host program's LocationUtils: only what this project calls. */
package com.renlerex.saf.plugins.checkingplugin.rule;

import com.renlerex.sae.geometry.GeomUtils2D;
import com.renlerex.sae.geometry.Point;
import com.renlerex.sae.greenox.Problem;
import com.renlerex.sae.renlerex.construction.SSpace;
import com.renlerex.saf.plugins.modelhandling.ProductModelHandlingPlugin;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

/** Where a problem is: the spaces it lies in, as a text. */
public class LocationUtils {

    /**
     * The host relates the problem to the spaces, to list problems by space; the stand-in lists
     * no such thing and keeps no relation: the location text says where a problem is.
     */
    public static void createRelationsBetweenProblemAndLocations(Problem problem, Collection<SSpace> spaces) {
    }

    /** The names of the spaces, comma-separated. */
    public static String getLocationWithSpaces(Collection<SSpace> spaces) {
        List<String> names = new ArrayList<>();
        for (SSpace s : spaces) names.add(s.getDisplayName());
        return String.join(", ", names);
    }

    /**
     * Adds to the spaces those of the current model whose prism holds the middle of the box, and
     * names them; the middle's coordinates when there are none.
     */
    public static String getLocation(Point lower, Point upper, Collection<SSpace> spaces) {
        Point middle = new Point();
        middle.interpolate(lower, upper, 0.5);
        for (SSpace s : ProductModelHandlingPlugin.getInstance().getCurrentModel().findAll(SSpace.class)) {
            if (s.getFootprint() != null && GeomUtils2D.pointInPolygon(middle, s.getFootprint())
                && s.getBottomLevel() <= middle.z && middle.z <= s.getTopLevel()) spaces.add(s);
        }
        if (!spaces.isEmpty()) return getLocationWithSpaces(spaces);
        return String.format(java.util.Locale.ENGLISH, "(%.0f, %.0f, %.0f)", middle.x, middle.y, middle.z);
    }
}
