/* Stand-in for the host program's SpaceNumberListModel: only what this project calls. */
package com.renlerex.saf.plugins.checkingplugin.rule.ui;

import com.renlerex.sae.renlerex.construction.SSpace;
import com.renlerex.sae.ui.AbstractComboBoxPanelModel;

/** The space numbers of the current model. */
public class SpaceNumberListModel extends AbstractComboBoxPanelModel {
    private static final long serialVersionUID = 1L;

    protected Class getInfoClass() {
        return SSpace.class;
    }

    protected Object getInfoValue(Object object) {
        return ((SSpace) object).spaceNumber.getStringValue();
    }
}
