package com.renlerex.constraints.construction;

import com.renlerex.sae.greenox.DefaultConstraint;
import com.renlerex.sae.redox.Entity;
import com.renlerex.sae.renlerex.construction.SBuildingStorey;
import com.renlerex.sae.util.LocalizedString;

/**
 * Deprecated rule that walls included in an SBuildingStorey perimeter definition
 * (external wall ring) must be external wall type walls. It is never evaluated.
 */
public class ExternalWallsMustContainExtWallsConstraint extends DefaultConstraint 
{
  /**
   * Fixed serial version; changing it stops earlier serialized instances from deserializing.
   */
  private static final long serialVersionUID = -2537418337392996481L;

  private static LocalizedString constraintName;
  private static LocalizedString constraintDescription;
  private static LocalizedString irrelevantComment;

  static
  {
    constraintName = new LocalizedString("en",
                             "External walls must contain only external type walls");
    constraintName.addValue("fi",
                             "Vain ulkoseinä-tyyppisiä seiniä ulkoseinäpiirissä");

    // The Finnish description is joined from two literals; the second one starts with the
    // separating space.
    constraintDescription = new LocalizedString("en",
        "Rule checks, that type of all walls included in external walls of a floor is external.");
    constraintDescription.addValue("fi",
        "Sääntö tarkastaa, että kaikki ulkoseinäpiirissä mukana olevat seinät"
        + " ovat ulkoseinätyyppisiä.");

    irrelevantComment = new LocalizedString("en",
        "Deprecated rule, should not use at all");
    irrelevantComment.addValue("fi",
    "Hylätty sääntö, tätä ei pitäisi käyttää.");
  }

  /** Constructor */
  public ExternalWallsMustContainExtWallsConstraint() {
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
  public String getConstraintUID() 
  {
    return "117";
  }

  /**
   * The constraint evaluation method that decides whether the constraint can
   * be evaluated for the target model or not.
   *
   * @return always <code>false</code>, the rule is deprecated.
   */
  public boolean isEvaluationPossible() 
  {  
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
