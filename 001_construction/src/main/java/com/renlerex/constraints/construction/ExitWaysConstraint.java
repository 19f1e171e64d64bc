package com.renlerex.constraints.construction;

import com.renlerex.sae.greenox.DefaultConstraint;
import com.renlerex.sae.redox.Entity;
import com.renlerex.sae.renlerex.construction.SSpace;
import com.renlerex.sae.util.LocalizedString;

/**
 * Deprecated constraint for checking exit ways in a building. It is never
 * evaluated.
 */
public class ExitWaysConstraint extends DefaultConstraint
{
  /**
   * Fixed serial version; changing it stops earlier serialized instances from deserializing.
   */
  static final long serialVersionUID = -1848741293806586404L;

  private static LocalizedString constraintName;
  private static LocalizedString constraintDescription;
  private static LocalizedString irrelevantComment;

  static
  {
    constraintName = new LocalizedString("en",
        "Building Escape Routes (Deprecated version)");
    constraintName.addValue("fi", "Rakennuksen poistumistiet (Vanhentunut versio)");

    constraintDescription = new LocalizedString("en",
        "This rule is deprecated. Use newer building escape route constraint.");
    constraintDescription.addValue("fi",
        "Tämä sääntö on vanhentunut. Käytä uudempaa poistumisties\u00e4\u00e4ntöä.");

    // Same text as the description, shown when evaluation is refused.
    irrelevantComment = new LocalizedString("en",
        "This rule is deprecated. Use newer building escape route constraint.");
    irrelevantComment.addValue("fi",
        "Tämä sääntö on vanhentunut. Käytä uudempaa poistumisties\u00e4\u00e4ntöä.");
  }

  /** Constructor */
  public ExitWaysConstraint()
  {
    // Spaces are still set as the entity class, although check does nothing with them.
    setEntityClass(SSpace.class);
    setName(constraintName);
    setExplanation(constraintDescription);
    setAuthor("Renlerex, Inc");
  }

  /** @return Vendor defined version string. */
  public String getVersion()
  {
    return "1.4.3";
  }

  /** @return Vendor defined release date of the rule. */
  public String getReleaseDate()
  {
    return "3.5.2004";
  }

  /** @return Vendor defined author tag for the rule. */
  public String getAuthorTag()
  {
    return "SOL";
  }

  /** @return Vendor defined unique identifier of the rule. */
  public String getConstraintUID()
  {
    return "12";
  }

  /**
   * The constraint evaluator. Performs no checks.
   *
   * @param e
   *            An entity of the type that the rule subscribes with
   *            <code>setEntityClass()</code>.
   */
  public void check(Entity e)
  {
  }

  /**
   * The constraint evaluation method that decides whether the constraint can
   * be evaluated for the target model or not.
   *
   * @return always <code>false</code>, the rule is deprecated.
   */
  public boolean isEvaluationPossible()
  {

    // Returning false keeps the rule from evaluating, so the empty check has no effect on results.
    return false;
  }

  /** @return Vendor defined localized comment for non-evaluation. */
  public String getIrrelevantComment()
  {
    return irrelevantComment.getValue();
  }
}
