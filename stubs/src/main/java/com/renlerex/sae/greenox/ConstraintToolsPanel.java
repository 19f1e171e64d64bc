/* Stand-in for the host program's ConstraintToolsPanel: only what this project calls. */
package com.renlerex.sae.greenox;

import javax.swing.JPanel;

/** A rule's tools panel, shown beside the results of a check. */
public abstract class ConstraintToolsPanel extends JPanel {
    private static final long serialVersionUID = 1L;
}
