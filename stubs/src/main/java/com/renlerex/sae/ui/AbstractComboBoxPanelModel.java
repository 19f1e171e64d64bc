/* Stand-in for the host program's AbstractComboBoxPanelModel: only what this project calls. */
package com.renlerex.sae.ui;

import com.renlerex.sae.redox.Entity;
import com.renlerex.sae.redox.EntityFilterInterface;
import com.renlerex.sae.redox.Model;
import com.renlerex.saf.plugins.modelhandling.ProductModelHandlingPlugin;

import javax.swing.AbstractListModel;
import javax.swing.ComboBoxModel;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * The choices of a combo box, collected from the current model: the distinct values that
 * getInfoValue gives for the entities of getInfoClass (that the filter accepts), after the
 * default values, sorted.
 */
public abstract class AbstractComboBoxPanelModel extends AbstractListModel implements ComboBoxModel {
    private static final long serialVersionUID = 1L;
    protected List<Object> values = new ArrayList<>();
    protected Set<Object> valueSet = new HashSet<>();
    private Object selected;

    protected abstract Class getInfoClass();

    protected abstract Object getInfoValue(Object object);

    protected EntityFilterInterface getFilter() {
        return null;
    }

    protected void initDefaultValues() {
    }

    protected void sortValues() {
        values.sort((a, b) -> String.valueOf(a).compareToIgnoreCase(String.valueOf(b)));
    }

    /** Collects the choices anew from the current model. */
    public void update() {
        values.clear();
        valueSet.clear();
        initDefaultValues();
        Model model = ProductModelHandlingPlugin.getInstance().getCurrentModel();
        if (model != null && getInfoClass() != null) {
            for (Enumeration<?> e = model.getEntities(getInfoClass(), getFilter()); e.hasMoreElements(); ) {
                Object v = getInfoValue(e.nextElement());
                if (v != null && valueSet.add(v)) values.add(v);
            }
        }
        sortValues();
        fireContentsChanged(this, 0, values.size());
    }

    public int getSize() {
        return values.size();
    }

    public Object getElementAt(int index) {
        return values.get(index);
    }

    public void setSelectedItem(Object item) {
        selected = item;
    }

    public Object getSelectedItem() {
        return selected;
    }
}
