package com.renlerex.constraints.construction;

import com.renlerex.sae.greenox.DefaultConstraint;
import com.renlerex.sae.redox.Entity;
import com.renlerex.sae.renlerex.construction.SBuildingStorey;
import com.renlerex.sae.util.LocalizedString;

/**
 * Deprecated rule about external type walls belonging to the external
 * walls of an SBuildingStorey. It is never evaluated.
 */
public class ExtWallsMustBeInExternalWallsConstraint extends DefaultConstraint {
  /**
   * Fixed serial version; changing it stops earlier serialized instances from deserializing.
   */
  private static final long serialVersionUID = -7203824062069881844L;

  private static LocalizedString constraintName;
  private static LocalizedString constraintDescription;
  private static LocalizedString irrelevantComment;

  static
  {
    constraintName = new LocalizedString("en",
        "All external type walls must be included in external walls of a floor");
    // The Finnish texts here use literal non-ASCII letters, so the source must be compiled with
    // the encoding it was saved in.
    constraintName.addValue("fi",
        "Ulkoseinien pitää kuulua ulkoseinäpiiriin");

    constraintDescription = new LocalizedString("en",
        "Rule checks, that all external type walls are included in external walls of a floor.");
    constraintDescription.addValue("fi",
        "Sääntö tarkastaa, että kaikki ulkoseinät kuuluvat ulkoseinäpiiriin.");
    
    irrelevantComment = new LocalizedString("en",
        "Deprecated constraint, should not use at all");
    irrelevantComment.addValue("fi",
    "Hylätty sääntö, tätä ei pitäisi käyttää.");
  }

  /** Constructor */
  public ExtWallsMustBeInExternalWallsConstraint() {
    // Storeys are still set as the entity class, although check does nothing with them.
    setEntityClass(SBuildingStorey.class);
    setName(constraintName);
    setExplanation(constraintDescription);
    setAuthor("Renlerex, Inc");
  }

  /** @return Vendor defined version string. */
  public String getVersion()
  {
    return "1.0.0";
  }

  /** @return Vendor defined release date of the rule. */
  public String getReleaseDate()
  {
    return "3.12.2002";
  }

  /** @return Vendor defined author tag for the rule. */
  public String getAuthorTag()
  {
    return "SOL";
  }

  /** @return Vendor defined unique identifier of the rule. */
  public String getConstraintUID() {
    // The identifier is returned as text, not as a number.
    return "118";
  }

  /**
   * The constraint evaluation method that decides whether the constraint can
   * be evaluated for the target model or not.
   *
   * @return always <code>false</code>, the rule is deprecated.
   */
  public boolean isEvaluationPossible() {
    // Returning false keeps the rule from evaluating, so the empty check never affects results.
    return false;
  }

  /** @return Vendor defined localized comment for non-evaluation. */
  public String getIrrelevantComment()
  {
    return irrelevantComment.getValue();
  }

  /**
   * The constraint evaluator. Performs no checks.
   *
   * @param e
   *            An entity of the type that the rule subscribes with
   *            <code>setEntityClass()</code>.
   */
  public void check(Entity e) {
  }
}
