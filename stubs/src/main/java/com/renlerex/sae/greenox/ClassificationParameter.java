/* Stand-in for the host program's ClassificationParameter: only what this project calls. */
package com.renlerex.sae.greenox;

import com.renlerex.sae.redox.Entity;
import com.renlerex.sae.redox.Model;
import com.renlerex.sae.redox.Property;
import com.renlerex.sae.redox.PropertySet;
import com.renlerex.saf.plugins.classificationplugin.Classification;
import com.renlerex.saf.plugins.classificationplugin.ClassificationPlugin;
import com.renlerex.saf.plugins.modelhandling.ProductModelHandlingPlugin;
import com.renlerex.standin.ModelReader;

import javax.swing.DefaultCellEditor;
import javax.swing.JComboBox;
import javax.swing.JTextField;
import javax.swing.table.TableCellEditor;
import java.awt.Component;
import java.util.Enumeration;
import java.util.Iterator;
import java.util.TreeSet;

/**
 * The choice of a classification by its name (the model file's classify lines name them). An
 * optional one may be left unset.
 */
public class ClassificationParameter extends ConstraintParameter {
    private static final long serialVersionUID = 1L;
    private boolean optional;

    public ClassificationParameter(Constraint rule, String id) {
        this(rule, id, false);
    }

    public ClassificationParameter(Constraint rule, String id, boolean optional) {
        super(rule, id, null);
        this.optional = optional;
    }

    /** The name set, or null when none is. */
    public String getClassificationName() {
        Object v = getValue();
        return v == null || v.toString().trim().isEmpty() ? null : v.toString().trim();
    }

    /** The classification of the name set, whether or not the model holds it; null when none is set. */
    public Classification getClassification() {
        String name = getClassificationName();
        return name == null ? null : new Classification(name);
    }

    /** The classification set when the current model holds it, else null. */
    public Classification getClassificationValue() {
        return ClassificationPlugin.getInstance().getClassification(getClassificationName());
    }

    /** Whether the rule does without a classification. */
    public boolean isNotRequiredValue() {
        return optional;
    }

    public void setOptional(boolean optional) {
        this.optional = optional;
    }

    /** An editor of the codes of the classification set, or of free text when none is set. */
    public TableCellEditor getClassificationTableCellEditor() {
        Classification c = getClassification();
        return c != null ? c.getClassificationTableCellEditor() : new DefaultCellEditor(new JTextField());
    }

    /** The names of the classifications in the current model. */
    private static String[] getClassificationNames() {
        TreeSet<String> names = new TreeSet<>();
        Model model = ProductModelHandlingPlugin.getInstance().getCurrentModel();
        if (model != null) {
            for (Enumeration<Entity> e = model.getEntities(); e.hasMoreElements(); ) {
                PropertySet set = e.nextElement().getPropertySet(ModelReader.CLASSIFICATIONS);
                for (Iterator<Property<?>> it = set == null ? null : set.getProperties(); it != null && it.hasNext(); ) names.add(it.next().getName());
            }
        }
        return names.toArray(new String[0]);
    }

    /** An editable choice among the classifications of the current model. */
    protected ConstraintParameterSettingPanel<?> createSettingParameterPanel() {
        return new ConstraintParameterSettingPanel<ClassificationParameter>(this) {
            protected Component createValueComponent() {
                JComboBox<String> box = new JComboBox<>(getClassificationNames());
                box.setEditable(true);
                box.setSelectedItem(getClassificationName());
                box.addActionListener(e -> {
                    parameter.setValue(box.getSelectedItem());
                    notifyParameterChange();
                });
                return box;
            }
        };
    }
}
