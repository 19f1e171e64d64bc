/* Stand-in for the host program's SpaceTypeListModel: only what this project calls. */
package com.renlerex.saf.plugins.checkingplugin.rule.ui;

import com.renlerex.sae.renlerex.construction.SSpace;
import com.renlerex.sae.ui.AbstractComboBoxPanelModel;

/** The space types of the current model. */
public class SpaceTypeListModel extends AbstractComboBoxPanelModel {
    private static final long serialVersionUID = 1L;

    protected Class getInfoClass() {
        return SSpace.class;
    }

    protected Object getInfoValue(Object object) {
        return ((SSpace) object).getType(false);
    }
}
