/*
 * Checks that each space can be reached. A space with no connected door is reported as having no
 * door when a directly connected space has one, and as having no access at all otherwise. Each
 * such space becomes its own problem, and problems are grouped in categories per storey and per
 * kind. Non-space entities and space groups are skipped. The rule runs only when the model holds
 * walls, spaces and doors.
 */
package com.renlerex.constraints.construction;

import com.renlerex.sae.greenox.DefaultConstraint;
import com.renlerex.sae.greenox.Problem;
import com.renlerex.sae.greenox.ProblemCategory;
import com.renlerex.sae.redox.Entity;
import com.renlerex.sae.redox.Model;
import com.renlerex.sae.renlerex.SEntity;
import com.renlerex.sae.renlerex.construction.SDoor;
import com.renlerex.sae.renlerex.construction.SSpace;
import com.renlerex.sae.renlerex.construction.SWall;
import com.renlerex.sae.util.LocalizedString;

import java.text.MessageFormat;

/**
 * Tarkastaa, että jokaiseen tilaan pääsee oven tai toisen tilan kautta
 */
public class SpaceMustHaveDoorConstraint extends DefaultConstraint
{

   static final long serialVersionUID = -7486632112557642005L;

   private static LocalizedString constraintName = new LocalizedString(
      "en", "Spaces Must Have an Access");
   private static LocalizedString constraintDescription = new LocalizedString(
      "en",
      "This rule checks that each space can be accessed through a door or another space.");

   private static LocalizedString irrelevantComment = new LocalizedString(
      "en", "The model does not contain any spaces, walls or doors");

   private static LocalizedString issueNoAccessName = new LocalizedString(
      "en", "{0} has no access");

   private static LocalizedString issueNoAccessDesc = new LocalizedString(
      "en", "{0} has no access at all.");

   private static LocalizedString issueNoDoorName = new LocalizedString(
      "en", "{0} has no door");

   private static LocalizedString issueNoDoorDesc = new LocalizedString(
      "en",
      "{0} has no door, but it is connected to another space ({1}), which has a door.");

   private static LocalizedString categoryNoAccessName = new LocalizedString(
      "en", "Spaces on the {0} have no access");
   private static LocalizedString categoryNoDoorName = new LocalizedString(
      "en", "Spaces on the {0} without doors");

   static
   {
      constraintName.addValue("fi",
         "Tiloihin pitää olla pääsy");
      constraintDescription.addValue("fi",
         "Tämä sääntö tarkastaa, että jokaiseen tilaan liittyy vähintään yksi ovi tai toinen tila.");
      irrelevantComment.addValue("fi",
         "Mallissa ei ole tiloja, seiniä tai ovia");
      issueNoAccessName.addValue("fi",
         "Tilaan {0} ei ole pääsyä");
      issueNoAccessDesc.addValue("fi",
         "Tilaan {0} ei ole lainkaan pääsyä.");
      issueNoDoorName.addValue("fi",
         "Tilalla {0} ei ole ovea");
      issueNoDoorDesc.addValue("fi",
         "Tilalla {0} ei ole ovea, mutta se on liittyneenä tilaan ({1}), jossa on ovi.");
      categoryNoAccessName.addValue("fi",
         "{0}: Tiloihin ei ole pääsyä");
      categoryNoDoorName.addValue("fi",
         "{0}: Tiloilla ei ole ovea");
   }

   public SpaceMustHaveDoorConstraint()
   {
      setEntityClass(SSpace.class);

      setName(constraintName);
      setExplanation(constraintDescription);
      setAuthor("Renlerex, Inc");
   }

   public String getVersion()
   {
      return "1.2.2";
   }

   /**
    * Returns the release date of this constraint
    */
   public String getReleaseDate()
   {
      return "23.06.2004";
   }

   /**
    * Returns the author tag of this constraint
    */
   public String getAuthorTag()
   {
      return "SOL";
   }

   public String getConstraintUID()
   {
      return "13";
   }

   /**
    * Kertoo onko säännön evaluointi mahdollista tietyssä tilanteessa.
    * @return true mikäli evaluointi on mahdollista, muuten false
    */
   public boolean isEvaluationPossible()
   {
      // All three counts must be non-zero, so a model with spaces but no doors is not evaluated at
      // all rather than having every space flagged.
      Model model = getTargetModel();

      int wallCount = model.getComponentCount(SWall.class, true);
      int spaceCount = model.getComponentCount(SSpace.class, true);
      int doorCount = model.getComponentCount(SDoor.class, true);

      if (wallCount != 0 && spaceCount != 0 && doorCount != 0)
      {
         return true;
      }
      return false;
   }

   /**
    * Palauttaa irrelevantin kommentin, kun evaluointi ei ole mahdollista.
    * @return the irrelevant comment
    */
   public String getIrrelevantComment()
   {
      // One message covers every failed test of isEvaluationPossible; it does not say which count
      // was zero.
      return irrelevantComment.getValue();
   }

   public void check(Entity entity)
   {
      if (!(entity instanceof SSpace))
      {
         return;
      }

      // Space groups are skipped, so only individual spaces are reported.
      if (ConstraintUtils.isSpaceGroup(entity))
      {
         return;
      }

      SSpace aSpace = (SSpace)entity;

      // Spaces with at least one connected door need no report; the rest are split by whether a
      // directly connected space has a door.
      if (ConstraintUtils.getConnectedDoors(aSpace).length == 0)
      {
         // ensin lisätään rikkomus
         SSpace connectedDoorSpace = getSpaceConnectedToSpaceWithDoor(aSpace);
         // Only direct neighbours are examined, so a space reachable only through two doorless
         // spaces is reported as having no access.
         if (connectedDoorSpace != null)
         {
            // The problem is keyed by the space's string form, one key per space.
            Object probKey = aSpace.toString();
            Problem prob = createProblem(probKey);

            String[] args1 =
            {
               aSpace.getDisplayName(), connectedDoorSpace.getDisplayName()
            };

            String probName = MessageFormat.format(issueNoDoorName.getValue(), args1);
            prob.setName(probName);
            prob.addEntity(aSpace);

            String probDesc = MessageFormat.format(issueNoDoorDesc.getValue(), args1);
            prob.setGeneratedComment(probDesc);

            // lisätään category
            SEntity stoComp = ConstraintUtils.getStoreyObject(aSpace);

            // Category keys join the storey's string form with the kind, giving each storey
            // separate no-door and no-access categories, named after the storey's display name.
            String catKey = stoComp.toString() + "NoDoor";

            String stoName = stoComp.getDisplayName();

            ProblemCategory catego = getCategory(catKey);
            catego.addIssue(prob);

            String[] args2 =
            {
               stoName
            };

            String catName = MessageFormat.format(categoryNoDoorName.getValue(), args2);

            catego.setName(catName);
         }
         else
         {
            Object probKey = aSpace.toString();
            Problem prob = createProblem(probKey);

            String[] args1 =
            {
               aSpace.getDisplayName()
            };

            String probName = MessageFormat.format(issueNoAccessName.getValue(), args1);
            prob.setName(probName);
            prob.addEntity(aSpace);
            String probDesc = MessageFormat.format(issueNoAccessDesc.getValue(), args1);
            prob.setGeneratedComment(probDesc);

            // lisätään category
            SEntity stoComp = ConstraintUtils.getStoreyObject(aSpace);

            // Mirrors the no-door branch with the NoAccess suffix; the message has only the
            // space's name as argument.
            String catKey = stoComp.toString() + "NoAccess";

            String stoName = stoComp.getDisplayName();

            ProblemCategory catego = getCategory(catKey);
            catego.addIssue(prob);

            String[] args2 =
            {
               stoName
            };

            String catName = MessageFormat.format(categoryNoAccessName.getValue(), args2);

            catego.setName(catName);
         }
      }
   }

   /**
    * Hakee naapuritilan, jossa on ovi
    */

   private SSpace getSpaceConnectedToSpaceWithDoor(SSpace aSpace)
   {
      // Returns the first connected space, in the order getConnectedSpaces gives, that has at
      // least one connected door, or null when none has; that first match is the space named in
      // the no-door message.
      SSpace[] conSpaces = ConstraintUtils.getConnectedSpaces(aSpace, true);
      for (int i = 0; i < conSpaces.length; i++)
      {
         SDoor[] doors = ConstraintUtils.getConnectedDoors(conSpaces[i]);
         if (doors.length > 0)
         {
            return conSpaces[i];
         }
      }
      return null;
   }

}
