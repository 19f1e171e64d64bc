/* Stand-in for the host program's HtmlEditorPanel: only what this project calls. */
package com.renlerex.saf.core.ui;

import javax.swing.JEditorPane;

/** Shows (and, when editable, edits) an HTML text. */
public class HtmlEditorPanel extends JEditorPane {
    private static final long serialVersionUID = 1L;

    public HtmlEditorPanel(boolean editable) {
        super("text/html", "");
        setEditable(editable);
    }
}
