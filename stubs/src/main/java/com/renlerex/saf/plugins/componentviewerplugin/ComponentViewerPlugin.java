/* Stand-in for the host program's ComponentViewerPlugin: only what this project calls. */
package com.renlerex.saf.plugins.componentviewerplugin;

import javax.swing.Icon;
import javax.swing.ImageIcon;
import java.awt.image.BufferedImage;

/** The host's component viewer, which hands out its icons and its view of a component. */
public class ComponentViewerPlugin {
    private static final ComponentViewerPlugin INSTANCE = new ComponentViewerPlugin();
    private final ComponentViewFactory viewFactory = new ComponentViewFactory();

    public static ComponentViewerPlugin getInstance() {
        return INSTANCE;
    }

    /** Stand-in: a blank icon for any of the viewer's icon names. */
    public Icon getIcon(String name) {
        return new ImageIcon(new BufferedImage(16, 16, BufferedImage.TYPE_INT_ARGB));
    }

    public ComponentViewFactory getViewFactory() {
        return viewFactory;
    }
}
