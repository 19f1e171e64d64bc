/* Stand-in for the host program's ComboBoxClassDialogPanel: only what this project calls. */
package com.renlerex.saf.plugins.modelhandling.ui;

import com.renlerex.saf.plugins.modelhandling.BuildingIndustryDomains;

import javax.swing.DefaultComboBoxModel;

/** The component classes of the disciplines, to choose one in a combo box. */
public class ComboBoxClassDialogPanel {
    private final DefaultComboBoxModel<Object> model;

    public ComboBoxClassDialogPanel(BuildingIndustryDomains[] domains, boolean isAnyEnabled, ClassSelectionDialog.ContainerOption option) {
        model = new DefaultComboBoxModel<>(ClassSelectionDialog.classes(domains, isAnyEnabled).toArray());
    }

    public DefaultComboBoxModel<Object> getModel() {
        return model;
    }
}
