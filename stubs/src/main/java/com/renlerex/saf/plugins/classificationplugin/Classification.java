/* Stand-in for the host program's Classification: only what this project calls. */
package com.renlerex.saf.plugins.classificationplugin;

import com.renlerex.sae.redox.Entity;
import com.renlerex.sae.redox.EntityFilterInterface;
import com.renlerex.sae.redox.Model;
import com.renlerex.sae.redox.Property;
import com.renlerex.sae.redox.PropertySet;
import com.renlerex.sae.renlerex.construction.SElement;
import com.renlerex.sae.renlerex.construction.SSpace;
import com.renlerex.saf.plugins.modelhandling.ProductModelHandlingPlugin;
import com.renlerex.standin.ModelReader;

import javax.swing.DefaultCellEditor;
import javax.swing.JComboBox;
import javax.swing.table.TableCellEditor;
import java.io.Serializable;
import java.util.Enumeration;
import java.util.TreeSet;

/** A classification: the codes the model file's classify lines give entities under its name. */
public class Classification implements Serializable {
    private static final long serialVersionUID = 1L;
    private final String name;

    public Classification(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }

    public String getLocalizedName() {
        return name;
    }

    public String toString() {
        return name;
    }

    /** The entity's code in this classification, or null when it is unclassified. */
    public String getClassification(Entity entity) {
        PropertySet set = entity.getPropertySet(ModelReader.CLASSIFICATIONS);
        Property<?> p = set == null ? null : set.getProperty(name);
        return p == null ? null : p.getStringValue();
    }

    /** Selects the entities that the classification applies to, coded or not: the elements and spaces, and any entity with a code. */
    public EntityFilterInterface getFilter() {
        return e -> e instanceof SElement || e instanceof SSpace || getClassification(e) != null;
    }

    /** The codes used in the current model. */
    public String[] getAllClassifications() {
        TreeSet<String> codes = new TreeSet<>();
        Model model = ProductModelHandlingPlugin.getInstance().getCurrentModel();
        if (model != null) {
            for (Enumeration<Entity> e = model.getEntities(); e.hasMoreElements(); ) {
                String code = getClassification(e.nextElement());
                if (code != null) codes.add(code);
            }
        }
        return codes.toArray(new String[0]);
    }

    /** An editable choice among the codes. */
    public TableCellEditor getClassificationTableCellEditor() {
        JComboBox<String> box = new JComboBox<>(getAllClassifications());
        box.setEditable(true);
        return new DefaultCellEditor(box);
    }

    public boolean equals(Object o) {
        return o instanceof Classification && ((Classification) o).name.equals(name);
    }

    public int hashCode() {
        return name.hashCode();
    }
}
