/* Stand-in for the host program's LocalizedString: only what this project calls. */
package com.renlerex.sae.util;

import java.io.Serializable;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;

/** A text in several languages; getValue gives the one of the default locale, else English. */
public class LocalizedString implements Serializable {
    private static final long serialVersionUID = 1L;
    private final Map<String, String> values = new LinkedHashMap<>();

    public LocalizedString(String language, String text) {
        addValue(language, text);
    }

    public void addValue(String language, String text) {
        values.put(language, text);
    }

    public String getValue() {
        String text = values.get(Locale.getDefault().getLanguage());
        if (text == null) text = values.get("en");
        if (text == null && !values.isEmpty()) text = values.values().iterator().next();
        return text;
    }

    public String toString() {
        return getValue();
    }
}
