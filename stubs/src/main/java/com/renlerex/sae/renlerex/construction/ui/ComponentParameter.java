/* Stand-in for the host program's ComponentParameter: only what this project calls. */
package com.renlerex.sae.renlerex.construction.ui;

import com.renlerex.sae.greenox.Constraint;
import com.renlerex.sae.greenox.EnumerationParameter;
import com.renlerex.sae.ui.Ui;
import com.renlerex.sae.util.LocalizedString;

import javax.swing.event.ListDataEvent;
import javax.swing.event.ListDataListener;
import java.util.Vector;

/**
 * A choice of component class. As the host does, it keeps its owner's entity class in step with
 * the class selected, so the rule checks the components of that class.
 */
public class ComponentParameter extends EnumerationParameter {
    private static final long serialVersionUID = 1L;
    private final Constraint owner;

    public ComponentParameter(String id, LocalizedString name, LocalizedString description, Vector classes, Constraint owner) {
        super(id, name, description, classes);
        this.owner = owner;
        follow();
        setRenderer(Ui.getClassListCellRenderer());
    }

    private void follow() {
        getEnumValue().addListDataListener(new ListDataListener() {
            public void contentsChanged(ListDataEvent e) {
                Object selected = getEnumValue().getSelectedItem();
                if (owner != null && selected instanceof Class) owner.setEntityClass((Class) selected);
            }

            public void intervalAdded(ListDataEvent e) {
            }

            public void intervalRemoved(ListDataEvent e) {
            }
        });
    }

    public void setValue(Object items) {
        super.setValue(items);
        follow();
    }
}
