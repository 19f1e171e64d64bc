/* Stand-in for the host program's AccessibilityRequirementEditorPanel: only what this project calls. */
package com.renlerex.saf.plugins.accessibilityplugin.requirements.ui;

import javax.swing.JPanel;

/** The host's editor of an accessibility requirement. */
public class AccessibilityRequirementEditorPanel extends JPanel {
    private static final long serialVersionUID = 1L;
}
