/* Stand-in for the host program's PropertyReferenceSerializer: only what this project calls. */
package com.renlerex.saf.plugins.filteringplugin;

import com.renlerex.saf.plugins.componentviewerplugin.ui.IdentificationType;
import com.renlerex.saf.plugins.filteringplugin.properties.DoublePropertyReference;
import com.renlerex.saf.plugins.filteringplugin.properties.IdentificationPropertyReference;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Property references stored as XML: an identification as
 * {@code <property type="IdentificationProperty"><params name="IdentificationType.TYPE" /></property>},
 * a numeric property as {@code <property type="DoubleProperty"><params name="height" /></property>}.
 */
public class PropertyReferenceSerializer {
    private static final String HEADER = "<?xml version=\"1.0\" encoding=\"UTF-8\"?>";
    private static final Pattern XML = Pattern.compile("<property type=\"(\\w+)\">\\s*<params name=\"(?:IdentificationType\\.)?(\\w+)\"\\s*/>");

    /** The reference the XML describes; null for an empty or unknown one. */
    public static PropertyReference getPropertyReference(String xml) {
        Matcher m = XML.matcher(xml == null ? "" : xml);
        if (!m.find()) return null;
        if (m.group(1).equals("IdentificationProperty")) return new IdentificationPropertyReference(IdentificationType.valueOf(m.group(2)));
        return m.group(1).equals("DoubleProperty") ? new DoublePropertyReference(m.group(2)) : null;
    }

    /** The XML of the reference; empty for none. */
    public static String getXml(PropertyReference ref) {
        if (ref instanceof IdentificationPropertyReference) {
            return HEADER + "<property type=\"IdentificationProperty\"><params name=\"IdentificationType."
                + ((IdentificationPropertyReference) ref).getType().name() + "\" /></property>";
        }
        if (ref instanceof DoublePropertyReference) {
            return HEADER + "<property type=\"DoubleProperty\"><params name=\"" + ((DoublePropertyReference) ref).getFieldName() + "\" /></property>";
        }
        return "";
    }
}
