/* Stand-in for the host program's SpaceGroupingPluginTask: only what this project calls. */
package com.renlerex.saf.plugins.spacegroupingplugin;

import com.renlerex.sae.redox.Groups;
import com.renlerex.sae.redox.Model;
import com.renlerex.sae.redox.Relation;
import com.renlerex.sae.renlerex.construction.SSpace;
import com.renlerex.saf.core.PluginTask;
import com.renlerex.saf.plugins.compartmentationplugin.CompartmentationPlugin;

/**
 * Groups the spaces into their space groups before a check. The real host has its own grouping
 * rules; the stand-in does the plainest honest version on prisms: a space group (a space with a
 * space group type) that has a shape groups each space of which it holds at least 90 % (Groups
 * from the group to the space), besides the Groups relations the model file gives.
 */
public class SpaceGroupingPluginTask extends PluginTask {

    public void run(Model model) {
        for (SSpace space : model.findAll(SSpace.class)) {
            if (space.isSpaceGroup()) continue;
            for (Object o : CompartmentationPlugin.getInstance().getIntersectionCompartments(space, SSpace.class, 0.9)) {
                SSpace group = (SSpace) o;
                if (group.isSpaceGroup() && !group.getRelated(Groups.class, true, SSpace.class).contains(space)) {
                    Relation.create(Groups.class, group, space);
                }
            }
        }
    }
}
