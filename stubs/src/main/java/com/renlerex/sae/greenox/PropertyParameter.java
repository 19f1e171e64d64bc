/* Stand-in for the host program's PropertyParameter: only what this project calls. */
package com.renlerex.sae.greenox;

import com.renlerex.saf.plugins.componentviewerplugin.ui.IdentificationType;
import com.renlerex.saf.plugins.filteringplugin.PropertyReference;
import com.renlerex.saf.plugins.filteringplugin.PropertyReferenceSerializer;
import com.renlerex.saf.plugins.filteringplugin.properties.DoublePropertyReference;
import com.renlerex.saf.plugins.filteringplugin.properties.IdentificationPropertyReference;

/** A property of the checked components: its value is the property's reference, or null for none. */
public class PropertyParameter extends ConstraintParameter {
    private static final long serialVersionUID = 1L;

    public PropertyParameter(Constraint rule, String id) {
        super(rule, id, null);
    }

    /** The chosen property, which reads its value from each entity of the model; null when none is chosen. */
    public PropertyReference getPropertyReference() {
        return getValue() instanceof PropertyReference ? (PropertyReference) getValue() : null;
    }

    /** A property reference, or its XML (as PropertyReferenceSerializer reads it), which becomes the reference. */
    public void setValue(Object value) {
        super.setValue(value instanceof String ? PropertyReferenceSerializer.getPropertyReference((String) value) : value);
    }

    /** The property as XML; empty when none is chosen. */
    public String getValueAsString() {
        return PropertyReferenceSerializer.getXml(getPropertyReference());
    }

    /**
     * Host: sets the property from an identification, by its constant name or its name in words
     * (NUMBER or Number for a space's number, NAME, TYPE, GUID, STOREY, ...), else from the name
     * of a numeric property of the components (height, length, area, volume, ...); an empty text
     * chooses none.
     */
    public void parseValue(String text) {
        String name = text.trim();
        if (name.isEmpty()) {
            setValue(null);
            return;
        }
        for (IdentificationType type : IdentificationType.values()) {
            if (type.name().equalsIgnoreCase(name) || type.getName().equalsIgnoreCase(name)) {
                setValue(new IdentificationPropertyReference(type));
                return;
            }
        }
        if (!name.matches("\\w+")) throw new IllegalArgumentException(getNameID() + ": no property " + name);
        setValue(new DoublePropertyReference(name));
    }

    protected ConstraintParameterSettingPanel<?> createSettingParameterPanel() {
        return new PropertyParameterSettingPanel(this);
    }
}
