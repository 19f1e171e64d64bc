/*
 * Loads a model from the first argument and a rule class from the second, applies the remaining
 * name=value arguments to the rule, then prints what Checker.run returns for rule and model. The
 * optional settings window opens before the run and the tools window after it. Each window blocks
 * the main thread until the user closes it, so the run starts only after the settings are edited.
 * Assignments are applied in argument order, so a later one to the same id overrides an earlier
 * one.
 */
package com.renlerex.constraints.construction.example;

import com.renlerex.sae.greenox.Constraint;
import com.renlerex.sae.greenox.ConstraintParameter;
import com.renlerex.sae.greenox.ConstraintSettingsPanel;
import com.renlerex.sae.redox.Model;
import com.renlerex.saf.plugins.checkingplugin.rule.DefaultRule;
import com.renlerex.saf.plugins.modelhandling.ProductModelHandlingPlugin;
import com.renlerex.standin.Checker;
import com.renlerex.standin.ModelReader;

import javax.swing.JComponent;
import javax.swing.JFrame;
import javax.swing.JScrollPane;
import javax.swing.SwingUtilities;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.lang.reflect.Field;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CountDownLatch;

/**
 * Runs one rule on a model file, as the host does, and prints what the host shows:
 * MODEL RULE_CLASS [parameterId=value ...] [--settings] [--tools]
 */
public class RunRule {

    public static void main(String[] args) throws Exception {
        if (args.length < 2) {
            System.err.println("usage: MODEL RULE_CLASS [parameterId=value ...] [--settings] [--tools]");
            System.exit(2);
        }
        Model model = ModelReader.read(Paths.get(args[0]));
        Class<?> type;
        try {
            // A name not found as given is retried under the construction package, so both a full
            // class name and one relative to that package are accepted.
            type = Class.forName(args[1]);
        } catch (ClassNotFoundException e) {
            type = Class.forName("com.renlerex.constraints.construction." + args[1]);
        }
        Constraint rule = Checker.create(type);
        boolean settings = false, tools = false;
        // Arguments from the third on; the two flags may appear anywhere among the assignments.
        for (int i = 2; i < args.length; i++) {
            if (args[i].equals("--settings")) settings = true;
            else if (args[i].equals("--tools")) tools = true;
            else parameter(rule, args[i]);
        }
        if (settings && rule.hasSettingsPanel()) {
            // As in the host, the settings are edited with the model loaded.
            ProductModelHandlingPlugin.getInstance().setCurrentModel(model);
            rule.setTargetModel(model);
            ConstraintSettingsPanel panel = rule.getSettingsPanel();
            panel.setEditable(true);
            show(rule.getName() + ": settings", panel);
        }
        System.out.print(Checker.run(rule, model));
        if (tools && rule.hasToolsPanel()) show(rule.getName() + ": tools", rule.getToolsPanel());
        // Ends the process with status 0 after the output; the usage error above exits with 2.
        System.exit(0);
    }

    /**
     * Sets the control or severity parameter of that id; else the rule's setting of that field name that is no
     * parameter, from its type's valueOf(String) (e.g. a space number format).
     */
    private static void parameter(Constraint rule, String assignment) throws ReflectiveOperationException {
        // For "width=12" the id is "width" and the value "12"; only the first '=' splits, so the
        // value may itself contain '='.
        int eq = assignment.indexOf('=');
        String id = assignment.substring(0, eq);
        List<ConstraintParameter> parameters = new ArrayList<>(Arrays.asList(rule.getControlParameters()));
        if (rule instanceof DefaultRule) parameters.addAll(Arrays.asList(((DefaultRule) rule).getSeverityParameters()));
        // Control parameters are searched before severity ones, and the first parameter whose id
        // matches takes the value.
        for (ConstraintParameter p : parameters) {
            if (p.getNameID().equals(id)) {
                p.parseValue(assignment.substring(eq + 1));
                return;
            }
        }
        // Walks from the rule's own class up to, but not including, Constraint, so a field in a
        // subclass is found before a same-named one further up.
        for (Class<?> c = rule.getClass(); c != Constraint.class; c = c.getSuperclass()) {
            for (Field f : c.getDeclaredFields()) {
                if (f.getName().equals(id)) {
                    f.setAccessible(true);
                    // The value comes from the field type's static valueOf(String), invoked with a
                    // null target.
                    f.set(rule, f.getType().getMethod("valueOf", String.class).invoke(null, assignment.substring(eq + 1)));
                    return;
                }
            }
        }
        throw new IllegalArgumentException("The rule has no parameter " + id);
    }

    /** Shows the panel in a window and waits until the user closes it. */
    private static void show(String title, JComponent panel) throws Exception {
        // Counted down once when the frame closes; the await below holds the calling thread until
        // then.
        CountDownLatch closed = new CountDownLatch(1);
        // The frame is built and shown on the event dispatch thread, while the caller waits on the
        // latch.
        SwingUtilities.invokeLater(() -> {
            JFrame frame = new JFrame(title);
            frame.add(new JScrollPane(panel));
            frame.pack();
            frame.addWindowListener(new WindowAdapter() {
                public void windowClosed(WindowEvent e) {
                    closed.countDown();
                }
            });
            // Disposing on close is what makes windowClosed fire and release the latch.
            frame.setDefaultCloseOperation(JFrame.DISPOSE_ON_CLOSE);
            frame.setVisible(true);
        });
        closed.await();
    }
}
