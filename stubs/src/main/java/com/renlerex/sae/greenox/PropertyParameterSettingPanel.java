/* Stand-in for the host program's PropertyParameterSettingPanel: only what this project calls. */
package com.renlerex.sae.greenox;

import com.renlerex.sae.redox.DoubleProperty;
import com.renlerex.sae.redox.Entity;
import com.renlerex.sae.renlerex.construction.SSpace;
import com.renlerex.saf.plugins.componentviewerplugin.ui.IdentificationType;
import com.renlerex.saf.plugins.filteringplugin.PropertyReference;
import com.renlerex.saf.plugins.filteringplugin.properties.DoublePropertyReference;
import com.renlerex.saf.plugins.filteringplugin.properties.IdentificationPropertyReference;

import javax.swing.DefaultComboBoxModel;
import javax.swing.JComboBox;
import java.awt.Component;

/** Chooses the property among the identifications and numeric properties that entities of a class have, or none. */
public class PropertyParameterSettingPanel extends ConstraintParameterSettingPanel<PropertyParameter> {
    private Class<? extends Entity> entityClass = Entity.class;
    private Class<?>[] quantityTypes;
    private final DefaultComboBoxModel<Object> items = new DefaultComboBoxModel<>();
    private boolean filling;

    public PropertyParameterSettingPanel(PropertyParameter parameter) {
        super(parameter);
    }

    protected Component createValueComponent() {
        fill();
        JComboBox<Object> box = new JComboBox<>(items);
        box.addActionListener(e -> {
            if (filling) return;
            Object item = items.getSelectedItem();
            parameter.setValue(item instanceof PropertyReference ? item : null);
            notifyParameterChange();
        });
        return box;
    }

    /** Offers the properties of entities of that class. */
    public void setEntityClass(Class<? extends Entity> entityClass) {
        this.entityClass = entityClass;
        fill();
    }

    /** Offers only the properties of these quantity types (AreaFormat, LengthFormat, ...). */
    public void setQuantityTypes(Class<?>[] quantityTypes) {
        this.quantityTypes = quantityTypes;
        fill();
    }

    private void offer(PropertyReference reference) {
        if (quantityTypes == null || java.util.Arrays.asList(quantityTypes).contains(reference.getQuantityType())) items.addElement(reference);
    }

    private void fill() {
        filling = true;
        items.removeAllElements();
        items.addElement("");
        boolean spaces = entityClass.isAssignableFrom(SSpace.class) || SSpace.class.isAssignableFrom(entityClass);
        for (IdentificationType type : IdentificationType.values()) {
            if (spaces || (type != IdentificationType.NUMBER && type != IdentificationType.SPACE_GROUP_TYPE)) {
                offer(new IdentificationPropertyReference(type));
            }
        }
        for (java.lang.reflect.Field f : entityClass.getFields()) {
            if (f.getType() == DoubleProperty.class) offer(new DoublePropertyReference(f.getName()));
        }
        Object value = parameter.getValue();
        if (value != null && items.getIndexOf(value) < 0) items.addElement(value);
        items.setSelectedItem(value == null ? "" : value);
        filling = false;
    }
}
