/* Stand-in for the host program's DefaultConstraint: only what this project calls. */
package com.renlerex.sae.greenox;

/**
 * The older rule style: the host checks each entity of the entity class. Evaluation is possible
 * unless the rule says otherwise.
 */
public abstract class DefaultConstraint extends Constraint {
    private static final long serialVersionUID = 1L;

    public boolean canEvaluate() {
        return isEvaluationPossible();
    }

    public String irrelevantComment() {
        return getIrrelevantComment();
    }

    public boolean isEvaluationPossible() {
        return true;
    }

    public String getIrrelevantComment() {
        return "";
    }
}
