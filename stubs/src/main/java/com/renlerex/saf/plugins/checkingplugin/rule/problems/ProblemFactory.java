/* Stand-in for the host program's ProblemFactory: only what this project calls. */
package com.renlerex.saf.plugins.checkingplugin.rule.problems;

import com.renlerex.sae.Res;
import com.renlerex.sae.greenox.ClassificationParameter;
import com.renlerex.sae.greenox.Problem;
import com.renlerex.sae.redox.IssueSeverity;
import com.renlerex.saf.plugins.checkingplugin.rule.DefaultRule;

import java.text.MessageFormat;

/** The host's common problems of rules. */
public class ProblemFactory {

    /** The problem that the rule lacks the classification its parameter names. */
    public static Problem createMissingClassificationProblem(DefaultRule rule, ClassificationParameter parameter) {
        String name = parameter.getClassificationName();
        return createMissingClassificationProblem(rule, name != null ? name : parameter.getName());
    }

    /** The problem that the model lacks the classification of that name, in the rule's category of such problems. */
    public static Problem createMissingClassificationProblem(DefaultRule rule, String classificationName) {
        Problem problem = rule.createProblem("missingClassification." + classificationName, IssueSeverity.NORMAL);
        problem.setName(MessageFormat.format(Res.res.getString("missingClassificationName"), classificationName));
        problem.setGeneratedComment(MessageFormat.format(Res.res.getString("missingClassificationDesc"), classificationName));
        rule.getCategory("missingClassification").setName(Res.res.getString("missingClassificationCat"));
        rule.getCategory("missingClassification").addIssue(problem);
        return problem;
    }
}
