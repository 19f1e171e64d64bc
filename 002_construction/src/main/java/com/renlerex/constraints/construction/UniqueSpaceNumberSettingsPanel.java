/*
 * Builds the Swing editor for a space-number uniqueness rule. It places the rule's own
 * checked-components and checked-property choosers, a scope choice (whole model, floor or group),
 * white-space and case options, and a format editor that shows one button per token with a live
 * sample. Widget listeners, token dialogs and popup actions all funnel into the outer
 * actionPerformed, which copies the panel state back into the rule through setConstraintValues and
 * announces the change. The token list lives in the shared numberFormat object: actions change it
 * in place and then rebuild the buttons through the IdentifierPanel held in formatPanel. setValues
 * loads the rule into the widgets with holdUpdateActions raised, and updateUi enables the group
 * option only while the checked-component filters contain SSpace or Entity.
 */
package com.renlerex.constraints.construction;

import com.renlerex.sae.greenox.ConstraintParameter;
import com.renlerex.sae.greenox.ConstraintSettingsPanel;
import com.renlerex.sae.greenox.PropertyParameterSettingPanel;
import com.renlerex.sae.redox.Entity;
import com.renlerex.sae.renlerex.construction.SSpace;
import com.renlerex.sae.ui.ComboButtonBar;
import com.renlerex.sae.ui.OkCancelDialog;
import com.renlerex.sae.ui.ParameterChangedEvent;
import com.renlerex.sae.ui.ParameterChangedListener;
import com.renlerex.sae.ui.Ui;
import com.renlerex.sae.ui.WholeNumberField;
import com.renlerex.saf.core.AbstractSafAction;
import com.renlerex.saf.core.ui.PopupMenuListener;
import com.renlerex.saf.core.ui.SafCheckBox;
import com.renlerex.saf.plugins.filteringplugin.ClassAndPropertyFilter;

import java.awt.FlowLayout;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseEvent;
import java.util.ArrayList;
import java.util.Collection;
import java.util.ResourceBundle;
import java.util.Vector;

import javax.swing.AbstractAction;
import javax.swing.BorderFactory;
import javax.swing.ButtonGroup;
import javax.swing.DefaultComboBoxModel;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JMenu;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JRadioButton;
import javax.swing.JTextField;

/**
 * Implements ActionListener so it can be registered directly on its radio buttons and check boxes.
 * Implements ParameterChangedListener so the rule's component and property setting panels can call
 * it back.
 */
final class UniqueSpaceNumberSettingsPanel extends ConstraintSettingsPanel implements ActionListener, ParameterChangedListener
{
    private static final long serialVersionUID = 1L;

    /**
     * Base of the three token editors. It keeps the token being edited and supplies the shared
     * "optional" check box. Each subclass places super.getCustomComponent() below its own fields
     * and calls super.okPressed() before storing its own values.
     */
    private abstract class TokenDialog extends OkCancelDialog
    {
        private static final long serialVersionUID = 1L;

        private JCheckBox isOptionalCheckBox;
        private final Token token;

        private TokenDialog(Window owner, Token token)
        {
            // The title key is built from the token's runtime class, so a NumberToken looks up
            // "EditTokenAction.NumberToken.NAME".
            super(owner,
                  rule.getString("EditTokenAction." + token.getClass().getSimpleName() + ".NAME"));

            // The token is stored before initialize() runs, so getToken() already returns it from
            // anything initialize() calls back into.
            this.token = token;
            initialize();
        }

        @Override
        protected JComponent getCustomComponent()
        {
            JPanel panel = new JPanel(new GridBagLayout());

            // A single cell anchored top-left with no fill. weightx 1.0 lets the cell take spare
            // width while the check box keeps its natural size.
            GridBagConstraints gbc = new GridBagConstraints(0,
                                                            0,
                                                            1,
                                                            1,
                                                            1.0,
                                                            0.0,
                                                            GridBagConstraints.NORTHWEST,
                                                            GridBagConstraints.NONE,
                                                            new Insets(0, 0, 0, 0),
                                                            0,
                                                            0);

            isOptionalCheckBox = new JCheckBox(UniqueSpaceNumberSettingsPanel.this.rule.getString("TokenDialog.Optional"));
            // The box starts from the token's current optional flag, so opening the dialog and
            // pressing OK leaves the flag unchanged.
            isOptionalCheckBox.setSelected(getToken().isOptional());

            panel.add(isOptionalCheckBox, gbc);

            return panel;
        }

        @Override
        protected void okPressed()
        {
            super.okPressed();
            // The optional flag is written first, and the outer handler then pushes the format
            // into the rule. That handler never reads its event, so null is passed. Subclass
            // fields are written only after this whole method returns.
            getToken().setOptional(isOptionalCheckBox.isSelected());
            UniqueSpaceNumberSettingsPanel.this.actionPerformed(null);
        }

        /**
         * Subclasses override this with a covariant return type that casts to their own token
         * class, so their code can call type-specific setters without casting.
         */
        protected Token getToken()
        {
            return token;
        }

    }

    /**
     * A two-row label and field grid shared by the alphabet and number dialogs, for character
     * counts and digit counts. The fields are read only through getMinNumber and getMaxNumber when
     * OK is pressed.
     */
    private final class MinAndMaxNumberOfPanel extends JPanel
    {
        private static final long serialVersionUID = 1L;
        private final WholeNumberField minNumberField;
        private final WholeNumberField maxNumberField;

        private MinAndMaxNumberOfPanel(int min, int max, String minText, String maxText)
        {
            super(new GridBagLayout());

            minNumberField = new WholeNumberField(min, 5);
            maxNumberField = new WholeNumberField(max, 5);

            // Labels go in column 0 with no extra width and 5 pixels of right padding, which keeps
            // them away from the fields in column 1.
            GridBagConstraints gbc = new GridBagConstraints(0,
                                                            0,
                                                            1,
                                                            1,
                                                            0.0,
                                                            0.0,
                                                            GridBagConstraints.NORTHWEST,
                                                            GridBagConstraints.HORIZONTAL,
                                                            new Insets(0, 0, 0, 5), // addlty pad the right
                                                            0,
                                                            0);

            add(new JLabel(minText), gbc);
            gbc.gridy++;
            // The second row gets a 10-pixel top gap. GridBagLayout clones the constraints on each
            // add, so changing gbc afterwards does not affect components already added.
            gbc.insets.top = 10;
            add(new JLabel(maxText), gbc);

            // Goes back to row 0 in column 1 and clears the label-only padding. weightx 1.0 makes
            // the number fields absorb the extra width.
            gbc.gridy = 0;
            gbc.gridx++;
            gbc.weightx = 1.0;
            gbc.insets.right = 0;
            gbc.insets.top = 0;

            add(minNumberField, gbc);
            gbc.gridy++;
            gbc.insets.top = 10;
            add(maxNumberField, gbc);
        }

        private int getMinNumber()
        {
            return minNumberField.getValue();
        }

        private int getMaxNumber()
        {
            return maxNumberField.getValue();
        }

    }

    /**
     * Edits an AlphabetToken's minimum and maximum character counts, with the optional box below
     * them.
     */
    private final class AlphabetTokenDialog extends TokenDialog
    {
        private static final long serialVersionUID = 1L;
        /**
         * Created in getCustomComponent and kept here because okPressed reads it later;
         * getCustomComponent must therefore have run before OK is pressed.
         */
        private MinAndMaxNumberOfPanel minAndMaxNumberOfPanel;

        private AlphabetTokenDialog(Window owner, AlphabetToken at)
        {
            super(owner, at);
        }

        @Override
        protected AlphabetToken getToken()
        {
            return (AlphabetToken)super.getToken();
        }

        @Override
        protected void okPressed()
        {
            super.okPressed();
            // Writes the counts exactly as read from the fields. Nothing here compares min with
            // max.
            getToken().setMinNrCharacters(minAndMaxNumberOfPanel.getMinNumber());
            getToken().setMaxNrCharacters(minAndMaxNumberOfPanel.getMaxNumber());
        }

        @Override
        protected JComponent getCustomComponent()
        {
            AlphabetToken at = getToken();

            // The starting values come from the token, and the labels are looked up in the rule's
            // resources.
            minAndMaxNumberOfPanel = new MinAndMaxNumberOfPanel(at.getMinNrCharacters(),
                                                                at.getMaxNrCharacters(),
                                                                rule.getString("AlphabetTokenDialog.MinNumberOfCharacters"),
                                                                rule.getString("AlphabetTokenDialog.MaxNumberOfCharacters"));

            JPanel panel = new JPanel(new GridBagLayout());

            GridBagConstraints gbc = new GridBagConstraints(0,
                                                            0,
                                                            1,
                                                            1,
                                                            1.0,
                                                            0.0,
                                                            GridBagConstraints.NORTHWEST,
                                                            GridBagConstraints.HORIZONTAL,
                                                            new Insets(0, 0, 0, 0), // No padding
                                                            0,
                                                            0);

            panel.add(minAndMaxNumberOfPanel, gbc);

            gbc.gridy++;
            // The lower row takes all vertical weight, so both rows stay pinned to the top when
            // the dialog grows.
            gbc.weighty = 1.0;
            gbc.insets.top = 10;

            panel.add(super.getCustomComponent(), gbc);

            return panel;
        }

    }

    /**
     * Action behind each token button. It opens the dialog that matches the token's runtime class,
     * then refreshes the view and pushes the new format into the rule.
     */
    private final class EditTokenAction extends AbstractAction
    {
        private static final long serialVersionUID = 1L;
        private final Token t;

        private EditTokenAction(Token t, FormatPanel fp)
        {
            this.t = t;
        }

        @Override
        public void actionPerformed(ActionEvent e)
        {
            // The dialog owner is the window found from the event source; the dialog is centred on
            // that same window.
            Window w = AbstractSafAction.getWindowComponentFromEvent(e);
            TokenDialog dlg = null;
            // Chooses the dialog by the token's runtime type: AlphabetToken, FixedToken or
            // NumberToken.
            if (t instanceof AlphabetToken) {
                AlphabetToken at = (AlphabetToken)t;
                dlg = new AlphabetTokenDialog(w, at);
            } else if (t instanceof FixedToken) {
                FixedToken ft = (FixedToken)t;
                dlg = new FixedTokenDialog(w, ft);
            } else if (t instanceof NumberToken) {
                NumberToken nt = (NumberToken)t;
                dlg = new NumberTokenDialog(w, nt);
            }

            Ui.centerInContainer(dlg, w);
            dlg.setVisible(true);

            // formatPanel here is the outer IdentifierPanel. Refreshing it rebuilds the token
            // buttons and the sample text after setVisible(true) returns.
            formatPanel.updateContent();
            UniqueSpaceNumberSettingsPanel.this.actionPerformed(e);
        }

        /**
         * Returns the token's sample. The button caption is set separately from getSymbol() in
         * FormatPanel.updateContent.
         */
        @Override
        public String toString()
        {
            return t.getSample();
        }

    }

    /**
     * Edits the literal text of a FixedToken, with the optional box below.
     */
    private final class FixedTokenDialog extends TokenDialog
    {
        private static final long serialVersionUID = 1L;
        private JTextField valueField;

        private FixedTokenDialog(Window owner, FixedToken ft)
        {
            super(owner, ft);
        }

        @Override
        protected FixedToken getToken()
        {
            return (FixedToken)super.getToken();
        }

        @Override
        protected void okPressed()
        {
            super.okPressed();
            // The field text is stored as typed, including an empty string.
            getToken().setValue(valueField.getText());
        }

        @Override
        protected JComponent getCustomComponent()
        {
            JPanel panel = new JPanel(new GridBagLayout());

            GridBagConstraints gbc = new GridBagConstraints(0,
                                                            0,
                                                            1,
                                                            1,
                                                            0.0,
                                                            0.0,
                                                            GridBagConstraints.NORTHWEST,
                                                            GridBagConstraints.NONE,
                                                            new Insets(0, 0, 0, 5), // addlty pad the right
                                                            0,
                                                            0);

            panel.add(new JLabel(rule.getString("FixedTokenDialog.FixedText")), gbc);

            gbc.gridx++;
            // The text field fills the rest of the first row. It starts 10 columns wide and shows
            // the token's current value.
            gbc.weightx = 1.0;
            gbc.insets.right = 0;
            gbc.fill = GridBagConstraints.HORIZONTAL;
            valueField = new JTextField(getToken().getValue(), 10);
            panel.add(valueField, gbc);

            // The optional panel spans both columns on the second row and takes the vertical
            // weight, so the contents stay at the top.
            gbc.gridy++;
            gbc.gridx = 0;
            gbc.weighty = 1.0;
            gbc.insets.top = 10;
            gbc.gridwidth = 2;

            panel.add(super.getCustomComponent(), gbc);

            return panel;
        }

    }

    /**
     * Shows one button per token in list order, followed by the add bar. updateContent throws all
     * of this away and rebuilds it after every change, so each button, and each index computed
     * from it, matches the current token list.
     */
    private final class FormatPanel extends JPanel
    {
        private static final long serialVersionUID = 1L;

        /**
         * Removes the token at an index captured when the popup was built. The index stays valid
         * because every change to the list rebuilds the buttons before the next popup opens.
         */
        private class RemoveTokenAction extends AbstractSafAction
        {
            private static final long serialVersionUID = 1L;
            private final int index;

            private RemoveTokenAction(int index)
            {
                super("RemoveTokenAction", rule.getResourceBundle(), 1);

                this.index = index;
                setEnabled(true);
            }

            @Override
            public void actionPerformed(ActionEvent e)
            {
                // index is an int, so ArrayList.remove(int) removes by position, not by equality.
                numberFormat.getTokens().remove(index);
                formatPanel.updateContent();
                UniqueSpaceNumberSettingsPanel.this.actionPerformed(e);
            }

        }

        /**
         * Swaps a token with its left or right neighbour. The popup offers a direction only when a
         * neighbour exists on that side.
         */
        private final class MoveTokenAction extends AbstractSafAction
        {
            private static final long serialVersionUID = 1L;
            private final int index;
            private final boolean left;

            private MoveTokenAction(int index, boolean left)
            {
                super(left ? "MoveTokenAction.Left" : "MoveTokenAction.Right", rule.getResourceBundle(),
                      1);

                this.index = index;
                this.left = left;
                setEnabled(true);
            }

            @Override
            public void actionPerformed(ActionEvent e)
            {
                ArrayList<Token> tokens = numberFormat.getTokens();
                Token current = tokens.get(index);
                // For tokens [A, B, C], moving index 1 left gives target 0. The two set calls then
                // produce [B, A, C].
                int target = (left ? index - 1 : index + 1);
                Token targetToken = tokens.get(target);

                tokens.set(index, targetToken);
                tokens.set(target, current);

                formatPanel.updateContent();
                UniqueSpaceNumberSettingsPanel.this.actionPerformed(e);
            }

        }

        /**
         * Creates a new token of the given class by reflection and inserts or appends it to the
         * list.
         */
        private final class AddTokenAction extends AbstractSafAction
        {
            private static final long serialVersionUID = 1L;
            private final Class<? extends Token> tokenClass;
            private int index; // insert at index, < 0 at end

            private AddTokenAction(Class<? extends Token> tokenClass, boolean left, int index)
            {
                // The menu label comes from the token class name, for example
                // "AddTokenAction.FixedToken.NAME".
                super(rule.getString("AddTokenAction." + tokenClass.getSimpleName() + ".NAME"),
                      null,
                      null,
                      1);

                this.tokenClass = tokenClass;
                this.index = index;
                setEnabled(true);
            }

            /**
             * Used for the add bar. The name is set through putValue after super(), and the index
             * is fixed at -1 so the token always goes at the end.
             */
            private AddTokenAction(Class<? extends Token> tokenClass)
            {
                // Menuitem-opening Add...
                super(null, null, null, 1);

                this.tokenClass = tokenClass;

                String name = rule.getString("AddTokenAction." + tokenClass.getSimpleName() + ".NAME");

                putValue(AbstractAction.NAME, name);

                index = -1; // append at end
                setEnabled(true);
            }

            private Token createTokenInstance()
            {
                Token t = null;
                try {
                    // Needs an accessible no-argument constructor. If either caught exception
                    // occurs, the trace is printed and null is returned, and actionPerformed then
                    // adds nothing.
                    t = tokenClass.newInstance();
                } catch (InstantiationException e1) {
                    e1.printStackTrace();
                } catch (IllegalAccessException e1) {
                    e1.printStackTrace();
                }
                return t;
            }

            @Override
            public void actionPerformed(ActionEvent e)
            {
                Token t = createTokenInstance();
                if (t != null) {
                    // Insert-right on the last of 3 tokens passes index 3. That fails the size
                    // check, so the token is appended, which ends in the same place as add(3, t).
                    // An index of -1 also appends.
                    if (index >= 0 && index < numberFormat.getTokens().size()) {
                        numberFormat.getTokens().add(index, t);
                    } else {
                        numberFormat.getTokens().add(t);
                    }
                    // The buttons are rebuilt only after a token was actually added, and the rule
                    // is updated the same way.
                    formatPanel.updateContent();
                    UniqueSpaceNumberSettingsPanel.this.actionPerformed(e);
                }
            }

        }

        /**
         * A combo button bar holding the three append actions. It is re-added at the end of the
         * row on every rebuild.
         */
        private final ComboButtonBar addCBB = new ComboButtonBar(ComboButtonBar.EMPTY);
        private final AddTokenAction[] actions;

        private FormatPanel()
        {
            setLayout(new FlowLayout());

            // The order of this array sets the order of entries in the add bar. The array is kept
            // so setEnabled can toggle these actions.
            actions =
                new AddTokenAction[] {new AddTokenAction(AlphabetToken.class),
                                      new AddTokenAction(FixedToken.class),
                                      new AddTokenAction(NumberToken.class)};

            addCBB.setActions(actions);

            // Reads the outer numberFormat. The outer constructor assigns it before creating the
            // IdentifierPanel that builds this panel.
            updateContent();
        }

        private void updateContent()
        {
            removeAll();
            for (Token t : numberFormat.getTokens()) {
                // Creates a new action per token on each rebuild. Its t field is the link the
                // popup uses to find the token's current index.
                EditTokenAction eta = new EditTokenAction(t, this);

                // The button shows the token's symbol
                String text = t.getSymbol();
                eta.putValue(AbstractAction.NAME, text);

                JButton button = new JButton(eta);
                // The popup is built fresh each time it opens, from the list as it is at that
                // moment, so all indexes and the enabled move directions reflect the current
                // order.
                button.addMouseListener(new PopupMenuListener() {
                    @Override
                    public void showPopup(MouseEvent e)
                    {
                        JButton source = (JButton)e.getSource();
                        EditTokenAction action = ((EditTokenAction)source.getAction());
                        ArrayList<Token> tokens = numberFormat.getTokens();

                        // Index that says where to perform add and remove action
                        int leftIndex = tokens.indexOf(action.t);
                        // For the token at index 2, inserting left uses 2 and pushes that token
                        // right, while inserting right uses 3.
                        int rightIndex = leftIndex + 1;

                        JPopupMenu popup = new JPopupMenu();
                        popup.add(new RemoveTokenAction(leftIndex));

                        // The left move is offered only from index 1 upward. The right move is
                        // offered only up to size - 2, so MoveTokenAction never reads past either
                        // end.
                        if (leftIndex > 0)
                            popup.add(new MoveTokenAction(leftIndex, true));

                        if (leftIndex < tokens.size() - 1)
                            popup.add(new MoveTokenAction(leftIndex, false));

                        JMenu insertleftMenu = new JMenu(rule.getString("InsertLeftItem.NAME"));
                        JMenu insertRightMenu = new JMenu(rule.getString("InsertRightItem.NAME"));
                        popup.add(insertleftMenu);
                        popup.add(insertRightMenu);

                        // Both submenus offer the same three token types. Only the insert index
                        // differs between them.
                        insertleftMenu.add(new AddTokenAction(AlphabetToken.class, true, leftIndex));
                        insertRightMenu.add(new AddTokenAction(AlphabetToken.class, false, rightIndex));
                        insertleftMenu.add(new AddTokenAction(NumberToken.class, true, leftIndex));
                        insertRightMenu.add(new AddTokenAction(NumberToken.class, false, rightIndex));
                        insertleftMenu.add(new AddTokenAction(FixedToken.class, true, leftIndex));
                        insertRightMenu.add(new AddTokenAction(FixedToken.class, false, rightIndex));

                        popup.show(e.getComponent(), e.getX(), e.getY());
                    }
                });

                add(button);
            }

            // The add bar always comes after the token buttons, including when the list is empty.
            add(addCBB);
            updateUI();
        }

        /**
         * Toggles every child, meaning the token buttons and the add bar, and also the three add
         * actions, because components bound to an action take their enabled state from it.
         */
        @Override
        public void setEnabled(boolean enabled)
        {
            super.setEnabled(enabled);
            for (int i = 0; i < getComponentCount(); i++)
                getComponent(i).setEnabled(enabled);

            for (int i = 0; i < actions.length; i++) {
                actions[i].setEnabled(enabled);
            }
        }
    }

    /**
     * Edits a NumberToken's digit range and its two flags for starting with the same number and
     * being consecutive, with the optional box below.
     */
    private final class NumberTokenDialog extends TokenDialog
    {
        private static final long serialVersionUID = 1L;

        private MinAndMaxNumberOfPanel minAndMaxNumberOfPanel;
        private JCheckBox startWithSameNumberCB;
        private JCheckBox consecutiveCB;

        private NumberTokenDialog(Window window, NumberToken nt)
        {
            super(window, nt);
        }

        @Override
        protected NumberToken getToken()
        {
            return (NumberToken)super.getToken();
        }

        @Override
        protected void okPressed()
        {
            super.okPressed();
            // Writes all four values after the base class has stored the optional flag. Nothing
            // here checks the min against the max.
            NumberToken t = getToken();
            t.setMinNrDigits(minAndMaxNumberOfPanel.getMinNumber());
            t.setMaxNrDigits(minAndMaxNumberOfPanel.getMaxNumber());
            t.setStartWithSameNumber(startWithSameNumberCB.isSelected());
            t.setConsecutive(consecutiveCB.isSelected());
        }

        @Override
        protected JComponent getCustomComponent()
        {
            NumberToken nt = getToken();

            ResourceBundle res = rule.getResourceBundle();
            // The SafCheckBox text comes from the rule's resource bundle under the given keys. The
            // initial state is taken from the token.
            startWithSameNumberCB = new SafCheckBox("mustStartSameNumber", res);
            startWithSameNumberCB.setSelected(nt.isStartWithSameNumber());

            consecutiveCB = new SafCheckBox("mustBeConsecutive", res);
            consecutiveCB.setSelected(nt.isConsecutive());

            minAndMaxNumberOfPanel = new MinAndMaxNumberOfPanel(nt.getMinNrDigits(),
                                                                nt.getMaxNrDigits(),
                                                                rule.getString("NumberTokenDialog.MinNumberOfDigits"),
                                                                rule.getString("NumberTokenDialog.MaxNumberOfDigits"));

            JPanel panel = new JPanel(new GridBagLayout());

            // A 5-pixel bottom gap separates the digit fields from the check boxes. It is cleared
            // again for the rows below.
            GridBagConstraints gbc = new GridBagConstraints(0,
                                                            0,
                                                            1,
                                                            1,
                                                            1.0,
                                                            0.0,
                                                            GridBagConstraints.NORTHWEST,
                                                            GridBagConstraints.HORIZONTAL,
                                                            new Insets(0, 0, 5, 0),
                                                            0,
                                                            0);

            panel.add(minAndMaxNumberOfPanel, gbc);
            gbc.gridy++;
            gbc.insets.bottom = 0;

            panel.add(startWithSameNumberCB, gbc);

            gbc.gridy++;

            panel.add(consecutiveCB, gbc);

            gbc.gridy++;
            // The optional panel takes all vertical weight and sits 10 pixels below the check
            // boxes.
            gbc.weighty = 1.0;
            gbc.insets.top = 10;

            panel.add(super.getCustomComponent(), gbc);

            return panel;
        }
    }

    /**
     * The titled "format" box. Row 0 holds a label and the token editor, row 1 holds a label and
     * the sample text, and an empty filler in column 2 spans both rows to take the extra width.
     */
    private final class IdentifierPanel extends JPanel
    {
        private static final long serialVersionUID = 1L;

        /**
         * This panel's own FormatPanel. The outer field named formatPanel holds this
         * IdentifierPanel, not the FormatPanel.
         */
        private final FormatPanel formatPanel;
        private final JLabel sampleLabel = new JLabel();

        private IdentifierPanel()
        {
            setLayout(new GridBagLayout());

            setBorder(BorderFactory.createTitledBorder(rule.getString("Format.TITLE")));

            // Both label columns get no extra weight and a 5-pixel margin on the top, left and
            // right.
            GridBagConstraints gbc = new GridBagConstraints(0,
                                                            0,
                                                            1,
                                                            1,
                                                            0.0,
                                                            0.0,
                                                            GridBagConstraints.WEST,
                                                            GridBagConstraints.BOTH,
                                                            new Insets(5, 5, 0, 5),
                                                            0,
                                                            0);

            String text = rule.getString("IdentifierPanel.Format");
            add(new JLabel(text), gbc);
            gbc.gridx++;
            formatPanel = new FormatPanel();
            add(formatPanel, gbc);

            gbc.gridx = 0;
            gbc.gridy++;
            text = rule.getString("IdentifierPanel.Sample");
            add(new JLabel(text), gbc);
            gbc.gridx++;
            add(sampleLabel, gbc);

            // The filler has weightx and weighty 1.0, so it soaks up the extra space and keeps the
            // label and format cells at their natural size on the left.
            gbc.gridy = 0;
            gbc.gridx = 2;
            gbc.gridheight = 2;
            gbc.weightx = 1.0;
            gbc.weighty = 1.0;
            gbc.fill = GridBagConstraints.HORIZONTAL;
            add(new JPanel(), gbc);
        }

        /**
         * Rebuilds the token buttons and then shows numberFormat.getSample() as the preview.
         */
        private void updateContent()
        {
            formatPanel.updateContent();
            sampleLabel.setText(numberFormat.getSample());
        }

        /**
         * Passes the enabled state down to the token editor; the sample label only takes part
         * through this panel's own super call.
         */
        @Override
        public void setEnabled(boolean enabled)
        {
            super.setEnabled(enabled);
            formatPanel.setEnabled(enabled);
        }

    }

    /**
     * Source and destination of every value here. It owns the cp parameters, the resource strings
     * and the number format.
     */
    private final UniqueSpaceNumberConstraint rule;

    private final JCheckBox whiteSpaceAllowedCheckBox = new JCheckBox();

    private final JCheckBox caseSensitiveCheckBox = new JCheckBox();

    /**
     * Raised while setValues fills the widgets from the rule, so actionPerformed writes nothing
     * back during loading.
     */
    private boolean holdUpdateActions = false;

    /**
     * The three scope radio buttons map to the strings "model", "floor" and "group" in
     * cpUniqueArea. setValues and setConstraintValues translate between the two.
     */
    private final JRadioButton modelRadioButton = new JRadioButton();

    private final JRadioButton floorRadioButton = new JRadioButton();

    private final JRadioButton groupRadioButton = new JRadioButton();

    /**
     * Holds the IdentifierPanel. Token actions call its updateContent to rebuild the buttons and
     * the sample.
     */
    private final IdentifierPanel formatPanel;

    /**
     * The token list that all actions change in place. cancelParameterValues replaces this
     * reference with whatever the rule then returns.
     */
    private SpaceNumberFormat numberFormat;

    /**
     * numberFormat must be set before the IdentifierPanel is built, because its FormatPanel reads
     * the tokens at once. The final updateContent also fills in the sample label.
     */
    UniqueSpaceNumberSettingsPanel(UniqueSpaceNumberConstraint rule)
    {
        this.rule = rule;

        numberFormat = rule.getNumberFormat();

        formatPanel = new IdentifierPanel();

        init();

        formatPanel.updateContent();
    }

    /**
     * Every edit ends here. Previous results are reset, all panel values are written into the
     * rule, and then the change is announced. Nothing happens while holdUpdateActions is set.
     */
    @Override
    public void actionPerformed(ActionEvent e)
    {
        // Called by "update"-child components
        if (holdUpdateActions)
            return;

        rule.resetChecked();
        setConstraintValues();
        super.notifyParameterChange();
    }

    /**
     * Re-evaluates the group option, then pushes the current values. When the checked components
     * change, the property chooser is narrowed to the one selected class, or to Entity when zero
     * or several classes are selected.
     */
    @Override
    public void parameterChanged(ParameterChangedEvent e)
    {
        // updateUi runs before the push. A group selection that has just become unavailable is
        // moved to "model" first, so actionPerformed writes "model" rather than "group".
        updateUi();
        actionPerformed(null);
        // Compared by identity, so only events from the checked-components parameter re-target the
        // property chooser.
        if (e.getParameter() == rule.cpCheckedComponents) {
            Vector<Class<? extends Entity>> componentClasses =
                new Vector<Class<? extends Entity>>(rule.cpCheckedComponents.getComponentClasses());

            PropertyParameterSettingPanel propertyPanel =
                (PropertyParameterSettingPanel)rule.cpCheckedProperty.getSettingParameterPanel();

            propertyPanel.setEntityClass(componentClasses.size() != 1 ? Entity.class : componentClasses.get(0));
        }
    }

    /**
     * Enables the group option only when some filter's class is exactly SSpace or Entity. The ==
     * test means subclasses do not count.
     */
    private void updateUi()
    {
        Collection<ClassAndPropertyFilter> filters = new ArrayList<>();
        rule.cpCheckedComponents.getFilters(filters);
        boolean state = false;
        for (ClassAndPropertyFilter classFilter : filters) {
            Class<?> clazz = classFilter.getClazz();
            if (clazz == SSpace.class || clazz == Entity.class) {
                state = true;
                break;
            }
        }
        groupRadioButton.setEnabled(state);

        // if "group" is selected while groupRadioButton is disabled, fall back to the whole model
        if (!groupRadioButton.isEnabled() && groupRadioButton.isSelected()) {
            // Selecting model makes the ButtonGroup deselect group. A programmatic setSelected
            // fires no ActionEvent, so this does not re-enter actionPerformed.
            modelRadioButton.setSelected(true);
        }
    }

    /**
     * Lays out four rows: the component chooser, the property chooser, the scope and options box,
     * and the format box, which takes the vertical weight. Listeners are attached only after
     * setValues has loaded the rule.
     */
    private void init()
    {
        setLayout(new GridBagLayout());

        GridBagConstraints gbc = new GridBagConstraints(0,
                                                        0,
                                                        1,
                                                        1,
                                                        1.0,
                                                        0.0,
                                                        GridBagConstraints.NORTHWEST,
                                                        GridBagConstraints.HORIZONTAL,
                                                        new Insets(10, 10, 0, 10),
                                                        0,
                                                        0);

        // The rule's own checked-components parameter panel supplies this component; this panel
        // only positions it.
        add(rule.cpCheckedComponents.getSettingParameterPanel().getValueComponent(), gbc);

        gbc.gridy++;
        gbc.gridwidth = 1;
        add(createCheckedPropertyPanel(), gbc);

        gbc.gridy++;
        add(createIdentifierPanelPanel(), gbc);

        gbc.gridy++;
        gbc.weighty = 1.0;

        add(formatPanel, gbc);

        setValues();
        modelRadioButton.addActionListener(this);
        floorRadioButton.addActionListener(this);
        groupRadioButton.addActionListener(this);
        whiteSpaceAllowedCheckBox.addActionListener(this);
        caseSensitiveCheckBox.addActionListener(this);

        // Registers for both parameter panels, so changes to the checked property or components
        // reach parameterChanged.
        rule.cpCheckedProperty.getSettingParameterPanel().addConstraintParameterChangedListener(this);
        rule.cpCheckedComponents.getSettingParameterPanel().addConstraintParameterChangedListener(this);
    }

    /**
     * Builds the scope box. A label sits on row 0, the three radio buttons on rows 1 to 3 in
     * column 0, and the white-space and case check boxes on rows 1 and 2 in column 1.
     */
    private JPanel createIdentifierPanelPanel()
    {
        JPanel panel = new JPanel(new GridBagLayout());

        panel.setBorder(BorderFactory
                .createTitledBorder(rule.getString("SpaceIndefier.TITLE")));

        JLabel identifierLabel = new JLabel(rule.getString("uniqueArea.NAME"));
        identifierLabel.setToolTipText(rule.getString("uniqueArea.DESCRIPTION"));

        // The texts and tooltips of the two check boxes come from the rule parameters they edit.
        whiteSpaceAllowedCheckBox.setText(rule.cpAllowWhiteSpaces.getName());
        whiteSpaceAllowedCheckBox.setToolTipText(rule.cpAllowWhiteSpaces.getDescription());
        caseSensitiveCheckBox.setText(rule.cpCaseSens.getName());
        caseSensitiveCheckBox.setToolTipText(rule.cpCaseSens.getDescription());

        modelRadioButton.setText(rule.getString("wholeModel"));
        modelRadioButton.setToolTipText(rule.getString("wholeModelDesc"));
        floorRadioButton.setText(rule.getString("floor"));
        floorRadioButton.setToolTipText(rule.getString("floorDesc"));
        groupRadioButton.setText(rule.getString("insideGroup"));
        groupRadioButton.setToolTipText(rule.getString("insideGroupDesc"));

        // Grouping makes the three scope choices mutually exclusive. The group is local because
        // the buttons themselves are kept as fields.
        ButtonGroup identifierButtonGroup = new ButtonGroup();
        identifierButtonGroup.add(modelRadioButton);
        identifierButtonGroup.add(floorRadioButton);
        identifierButtonGroup.add(groupRadioButton);

        GridBagConstraints gbc = new GridBagConstraints(0,
                                                        0,
                                                        1,
                                                        1,
                                                        0.0,
                                                        0.0,
                                                        GridBagConstraints.NORTHWEST,
                                                        GridBagConstraints.HORIZONTAL,
                                                        new Insets(5, 5, 5, 5),
                                                        0,
                                                        0);

        panel.add(identifierLabel, gbc);
        gbc.gridy++;
        // The first row keeps a 5-pixel top inset and the rows below drop it, so the radio buttons
        // sit close together.
        gbc.insets.top = 0;
        panel.add(modelRadioButton, gbc);
        gbc.gridy++;
        panel.add(floorRadioButton, gbc);
        gbc.gridy++;
        panel.add(groupRadioButton, gbc);

        gbc.gridx = 1;
        gbc.gridy = 1;
        gbc.weightx = 1.0;
        panel.add(whiteSpaceAllowedCheckBox, gbc);
        gbc.gridy = 2;
        panel.add(caseSensitiveCheckBox, gbc);

        return panel;
    }

    /**
     * Puts the checked-property parameter's name and value components side by side. The value
     * takes the extra width and has 5 pixels on its left.
     */
    private JPanel createCheckedPropertyPanel()
    {
        JPanel panel = new JPanel(new GridBagLayout());

        GridBagConstraints gbc = new GridBagConstraints(0,
                                                        0,
                                                        1,
                                                        1,
                                                        0.0,
                                                        0.0,
                                                        GridBagConstraints.NORTHWEST,
                                                        GridBagConstraints.HORIZONTAL,
                                                        new Insets(5, 0, 0, 0),
                                                        0,
                                                        0);

        panel.add(rule.cpCheckedProperty.getSettingParameterPanel().getNameComponent(), gbc);

        gbc.gridx++;
        gbc.weightx = 1.0;
        gbc.insets.left = 5;

        panel.add(rule.cpCheckedProperty.getSettingParameterPanel().getValueComponent(), gbc);

        return panel;
    }

    /**
     * Loads the widgets from the rule. The selected scope must be non-null because equals is
     * called on it. Any value other than "model" or "floor" selects group.
     */
    private void setValues()
    {
        holdUpdateActions = true;

        DefaultComboBoxModel uniqueArea = rule.cpUniqueArea.getEnumValue();
        Object obj = uniqueArea.getSelectedItem();
        if (obj.equals("model")) {
            modelRadioButton.setSelected(true);
            groupRadioButton.setSelected(false);
        } else if (obj.equals("floor")) {
            floorRadioButton.setSelected(true);
        } else {
            modelRadioButton.setSelected(false);
            groupRadioButton.setSelected(true);
        }
        whiteSpaceAllowedCheckBox.setSelected(rule.cpAllowWhiteSpaces.getBooleanValue());
        caseSensitiveCheckBox.setSelected(rule.cpCaseSens.getBooleanValue());

        // The flag is cleared before updateUi, so a fallback to the model scope there still leaves
        // later edits free to push.
        holdUpdateActions = false;

        updateUi();
    }

    /**
     * Writes the widgets into the rule. The scope becomes one of the three strings read by
     * setValues, and the two booleans and the format object follow. It always returns true.
     */
    @Override
    public boolean setConstraintValues()
    {
        DefaultComboBoxModel uniqueArea = rule.cpUniqueArea.getEnumValue();
        if (modelRadioButton.isSelected()) {
            uniqueArea.setSelectedItem("model");
        } else if (floorRadioButton.isSelected()) {
            uniqueArea.setSelectedItem("floor");
        } else if (groupRadioButton.isSelected()) {
            uniqueArea.setSelectedItem("group");
        }

        // Reset the selection when "group" is selected but no longer available
        if (!groupRadioButton.isEnabled() && groupRadioButton.isSelected()) {
            modelRadioButton.setSelected(true);
        }

        rule.cpAllowWhiteSpaces.setValue(whiteSpaceAllowedCheckBox.isSelected());
        rule.cpCaseSens.setValue(caseSensitiveCheckBox.isSelected());

        // Hands back the same SpaceNumberFormat instance that the token actions edit in place.
        rule.setNumberFormat(numberFormat);

        return true;
    }

    /**
     * Lets the rule revert its parameters, then re-reads the format and reloads the scope and
     * option widgets, with holdUpdateActions raised during the reload.
     */
    @Override
    public void cancelParameterValues()
    {
        rule.cancelParameterValues();
        numberFormat = rule.getNumberFormat();
        setValues();
    }

    /**
     * Toggles every control-parameter panel, the radio buttons, the check boxes and the format
     * box.
     */
    @Override
    public void setEditable(boolean editable)
    {
        ConstraintParameter[] controlParameters = rule.getControlParameters();
        for (int i = 0; i < controlParameters.length; i++) {
            controlParameters[i].getSettingParameterPanel().setEnabled(editable);
        }
        modelRadioButton.setEnabled(editable);
        floorRadioButton.setEnabled(editable);
        whiteSpaceAllowedCheckBox.setEnabled(editable);
        caseSensitiveCheckBox.setEnabled(editable);
        formatPanel.setEnabled(editable);

        Collection<ClassAndPropertyFilter> filters = new ArrayList<>();
        rule.cpCheckedComponents.getFilters(filters);
        boolean state = false;
        for (ClassAndPropertyFilter classFilter : filters) {
            Class<?> clazz = classFilter.getClazz();
            if (clazz == SSpace.class || clazz == Entity.class) {
                state = true;
                break;
            }
        }
        // The group option needs both editability and an SSpace or Entity filter, the same filter
        // test that updateUi uses.
        groupRadioButton.setEnabled(editable && state);
    }

}
