/* Stand-in for the host program's OkCancelDialog: only what this project calls. */
package com.renlerex.sae.ui;

import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JPanel;
import java.awt.BorderLayout;
import java.awt.FlowLayout;
import java.awt.Window;

/** A modal dialog: the subclass's component above OK and Cancel buttons. */
public class OkCancelDialog extends JDialog {
    private static final long serialVersionUID = 1L;

    public OkCancelDialog(String title) {
        setTitle(title);
        setModal(true);
        setDefaultCloseOperation(DISPOSE_ON_CLOSE);
    }

    public OkCancelDialog(Window owner, String title) {
        super(owner, title, ModalityType.APPLICATION_MODAL);
        setDefaultCloseOperation(DISPOSE_ON_CLOSE);
    }

    /** Builds the dialog; the subclass calls it once its component can be made. */
    protected void initialize() {
        JPanel buttons = new JPanel(new FlowLayout(FlowLayout.RIGHT));
        JButton ok = new JButton("OK");
        JButton cancel = new JButton("Cancel");
        ok.addActionListener(e -> okPressed());
        cancel.addActionListener(e -> dispose());
        buttons.add(ok);
        buttons.add(cancel);
        getContentPane().setLayout(new BorderLayout());
        getContentPane().add(getCustomComponent(), BorderLayout.CENTER);
        getContentPane().add(buttons, BorderLayout.SOUTH);
        pack();
    }

    /** The dialog's own content. */
    protected JComponent getCustomComponent() {
        return new JPanel();
    }

    /** The user accepted the dialog. */
    protected void okPressed() {
        dispose();
    }
}
