package com.renlerex.constraints.construction;

import com.renlerex.sae.util.LocalizedString;

/**
 * Renders the space properties "Type", "Name" and "Layer" of SpaceVisualizationConstraint by
 * their localized names; any other choice is shown as given.
 */
class SpacePropertyComboBoxRenderer extends SortingComboBoxRenderer
{
    private static final long serialVersionUID = 1L;

    private static LocalizedString type = new LocalizedString("en", "Type");

    private static LocalizedString name = new LocalizedString("en", "Name");

    private static LocalizedString layer = new LocalizedString("en", "Layer");

    static
    {
        type.addValue("fi", "Tyyppi");
        name.addValue("fi", "Nimi");
        layer.addValue("fi", "Kuvataso");
    }

    protected String getText(Object value)
    {
        if ("Type".equals(value))
        {
            return type.getValue();
        }
        else if ("Name".equals(value))
        {
            return name.getValue();
        }
        else if ("Layer".equals(value))
        {
            return layer.getValue();
        }
        return super.getText(value);
    }
}
