/* Stand-in for the host program's panel of an EnumerationParameter: only what this project calls. */
package com.renlerex.sae.greenox;

import javax.swing.JComboBox;
import javax.swing.JList;
import javax.swing.JScrollPane;
import javax.swing.ListCellRenderer;
import java.awt.Component;
import java.util.Vector;

/** A combo box, or a list for a multi-select parameter. */
@SuppressWarnings("unchecked")
public class EnumerationParameterSettingPanel extends ConstraintParameterSettingPanel<EnumerationParameter> {

    public EnumerationParameterSettingPanel(EnumerationParameter parameter) {
        super(parameter);
    }

    protected Component createValueComponent() {
        EnumerationParameter p = (EnumerationParameter) parameter;
        if (p.isMultiSelectEnabled()) {
            JList<Object> list = new JList<>(((Vector<?>) p.getValue()).toArray());
            if (p.getRenderer() != null) list.setCellRenderer(p.getRenderer());
            for (Object o : p.getSelectedItems()) list.setSelectedValue(o, false);
            list.addListSelectionListener(e -> {
                p.setSelectedItems(new Vector<>(list.getSelectedValuesList()));
                notifyParameterChange();
            });
            return new JScrollPane(list);
        }
        JComboBox<Object> box = new JComboBox<>(p.getEnumValue());
        // The parameter's renderer, also when it is set after the panel is made.
        ListCellRenderer<Object> standard = box.getRenderer();
        box.setRenderer((list, value, index, selected, focus) ->
            (p.getRenderer() != null ? p.getRenderer() : standard).getListCellRendererComponent(list, value, index, selected, focus));
        box.addActionListener(e -> notifyParameterChange());
        p.box = box;
        return box;
    }
}
