/* Stand-in for the host program's checking cycle and the results it shows: only what this project calls. */
package com.renlerex.standin;

import com.renlerex.sae.greenox.Constraint;
import com.renlerex.sae.greenox.ConstraintParameter;
import com.renlerex.sae.greenox.DecisionState;
import com.renlerex.sae.greenox.Problem;
import com.renlerex.sae.greenox.ProblemCategory;
import com.renlerex.sae.greenox.ProblemStateInterface;
import com.renlerex.sae.greenox.TableParameter;
import com.renlerex.sae.redox.Category;
import com.renlerex.sae.redox.Entity;
import com.renlerex.sae.redox.Issue;
import com.renlerex.sae.redox.Model;
import com.renlerex.saf.core.PluginTask;
import com.renlerex.saf.plugins.checkingplugin.rule.DefaultRule;
import com.renlerex.saf.plugins.checkingplugin.rule.RuleLogic;
import com.renlerex.saf.plugins.modelhandling.ProductModelHandlingPlugin;
import com.renlerex.saf.plugins.unitsettingplugin.UnitSettingPlugin;

import java.text.Format;
import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

/**
 * Runs a rule as the host does: the model becomes the current and the target model; the tasks
 * the rule asks for run on it; if the rule can be evaluated, preCheck, check of each entity it
 * checks, postCheck. Then prints the
 * rule's name, its categories with their problems (and the visualization of each), its
 * report tables and, for a DefaultRule, its score.
 */
public class Checker {

    /** Creates the rule of that class as the host does: a new instance, initialized as its style asks. */
    public static Constraint create(Class<?> type) throws ReflectiveOperationException {
        Constraint rule = (Constraint) type.getDeclaredConstructor().newInstance();
        if (rule instanceof RuleLogic) ((RuleLogic) rule).initialize();
        if (rule instanceof DefaultRule) ((DefaultRule) rule).initUserInterface();
        return rule;
    }

    /** Runs the checking cycle; false when evaluation is impossible. */
    public static boolean check(Constraint rule, Model model) {
        ProductModelHandlingPlugin.getInstance().setCurrentModel(model);
        rule.clearResults();
        rule.resetChecked();
        rule.setTargetModel(model);
        if (rule instanceof DefaultRule) {
            List<PluginTask> tasks = new ArrayList<>();
            ((DefaultRule) rule).getDefaultPluginTasks(tasks);
            for (PluginTask task : tasks) task.run(model);
        }
        if (!rule.canEvaluate()) return false;
        rule.preCheck();
        for (Entity e : rule.checkedEntities()) rule.check(e);
        rule.postCheck();
        rule.setChecked(true);
        return true;
    }

    /** Runs the checking cycle and gives what the host shows of it. */
    public static String run(Constraint rule, Model model) {
        StringBuilder out = new StringBuilder("Rule: " + rule.getName() + "\n");
        if (!check(rule, model)) {
            return out.append("Evaluation impossible: ").append(rule.irrelevantComment()).append("\n").toString();
        }
        Set<Issue> shown = new LinkedHashSet<>();
        Set<Category> subCategories = new LinkedHashSet<>();
        for (Category c : rule.getCategories()) if (c instanceof ProblemCategory) subCategories.addAll(((ProblemCategory) c).getSubCategories());
        for (Category c : rule.getCategories()) if (!subCategories.contains(c)) printCategory(rule, c, "", out, shown);
        List<Problem> rest = new ArrayList<>();
        for (Problem p : rule.getProblems()) if (!shown.contains(p)) rest.add(p);
        if (!rest.isEmpty()) {
            out.append("In no category:\n");
            for (Problem p : rest) printProblem(rule, p, "  ", out);
        }
        if (rule.getProblems().isEmpty()) out.append("No problems.\n");
        ConstraintParameter[] reports = rule.getReportParameters();
        if (reports != null) for (ConstraintParameter r : reports) printReport(r, out);
        if (rule instanceof DefaultRule) out.append(String.format(java.util.Locale.ENGLISH, "Score: %.2f%n", ((DefaultRule) rule).getScore()));
        return out.toString();
    }

    private static void printCategory(Constraint rule, Category c, String indent, StringBuilder out, Set<Issue> shown) {
        out.append(indent).append("Category: ").append(c.getName()).append("\n");
        for (Issue i : c.getIssues()) {
            shown.add(i);
            printProblem(rule, (Problem) i, indent + "  ", out);
        }
        if (c instanceof ProblemCategory) {
            for (ProblemCategory sub : ((ProblemCategory) c).getSubCategories()) printCategory(rule, sub, indent + "  ", out, shown);
        }
    }

    private static void printProblem(Constraint rule, Problem p, String indent, StringBuilder out) {
        out.append(indent).append("[").append(p.getSeverity()).append("] ").append(p.getName()).append("\n");
        if (p.getGeneratedComment() != null) out.append(indent).append("  comment: ").append(p.getGeneratedComment()).append("\n");
        List<String> names = new ArrayList<>();
        for (Entity e : p.getAllInvolvedEntities()) {
            ProblemStateInterface s = p.getComponentState(e);
            String state = s.getDecisionState() == DecisionState.UNDEFINED ? "" : " " + s.getDecisionState();
            if (s.getSeverity() != null) state += " " + s.getSeverity();
            names.add(Recorder.name(e) + (state.isEmpty() ? "" : " (" + state.trim() + ")"));
        }
        out.append(indent).append("  entities: ").append(String.join(", ", names)).append("\n");
        Recorder recorder = new Recorder();
        rule.showProblem(p, recorder);
        for (String line : recorder.getLines()) out.append(indent).append("  view: ").append(line).append("\n");
    }

    /** A number in a column of a unit format's class as that format shows it; nothing as an empty cell; anything else as it is. */
    private static String cell(Class<?> column, Object value) {
        UnitSettingPlugin units = UnitSettingPlugin.getInstance();
        Format[] formats = {units.getLengthFormat(), units.getAreaFormat(), units.getVolumeFormat(), units.getPercentFormat()};
        for (Format f : formats) if (f.getClass() == column && value instanceof Number) return f.format(value);
        return value == null ? "" : String.valueOf(value);
    }

    private static void printReport(ConstraintParameter r, StringBuilder out) {
        out.append("Report: ").append(r.getName()).append("\n");
        if (r instanceof TableParameter) {
            TableParameter t = (TableParameter) r;
            out.append("  ").append(String.join(" | ", t.getColumnNames())).append("\n");
            for (int row = 0; row < t.getTableModel().getRowCount(); row++) {
                List<String> cells = new ArrayList<>();
                for (int col = 0; col < t.getTableModel().getColumnCount(); col++) cells.add(cell(t.getTableModel().getColumnClass(col), t.getValueAt(row, col)));
                out.append("  ").append(String.join(" | ", cells)).append("\n");
            }
        } else {
            out.append("  ").append(r.getValueAsString()).append("\n");
        }
    }
}
