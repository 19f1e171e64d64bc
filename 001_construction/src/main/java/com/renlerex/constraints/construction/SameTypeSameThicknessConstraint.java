/*
 * Finds walls, slabs or roofs that share a construction type but differ in thickness, and reports
 * them grouped by type code and thickness. The checked component class is chosen through a
 * component parameter. preCheck must run first: it picks the matching construction type class and
 * builds valueTable, which maps each type to its set of formatted thicknesses when that set holds
 * more than one. check then adds each component of such a type to a problem for its type code and
 * thickness. postCheck rewrites every problem comment with the count of entities involved and
 * empties the table.
 */
package com.renlerex.constraints.construction;

import com.renlerex.sae.greenox.DefaultConstraint;
import com.renlerex.sae.greenox.Problem;
import com.renlerex.sae.greenox.ProblemCategory;
import com.renlerex.sae.redox.Category;
import com.renlerex.sae.redox.DoubleProperty;
import com.renlerex.sae.redox.Entity;
import com.renlerex.sae.redox.Model;
import com.renlerex.sae.redox.PropertyValueEqualsFilter;
import com.renlerex.sae.renlerex.SEntity;
import com.renlerex.sae.renlerex.SType;
import com.renlerex.sae.renlerex.construction.SRoof;
import com.renlerex.sae.renlerex.construction.SRoofType;
import com.renlerex.sae.renlerex.construction.SSlab;
import com.renlerex.sae.renlerex.construction.SSlabType;
import com.renlerex.sae.renlerex.construction.SWall;
import com.renlerex.sae.renlerex.construction.SWallType;
import com.renlerex.sae.renlerex.construction.ui.ComponentParameter;
import com.renlerex.sae.util.LocalizedString;
import com.renlerex.saf.plugins.unitsettingplugin.LengthFormat;
import com.renlerex.saf.plugins.unitsettingplugin.UnitSettingPlugin;

import java.text.MessageFormat;
import java.util.Enumeration;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Vector;

/**
 * Tarkastetaan, että samoilla rakennetyypeillä ei ole erisuuria paksuuksia.
 */
public class SameTypeSameThicknessConstraint extends DefaultConstraint
{
   static final long serialVersionUID = 7449500581256970698L;

   private static LocalizedString constraintName = new LocalizedString(
      "en", "Component thickness must be consistent");
   private static LocalizedString constraintDescription = new LocalizedString(
      "en",
      "This rule checks that components that have the same "
         + "construction type have the same thickness. Applies for walls, slabs and roofs.");

   private static LocalizedString componentsTypesDisplayName = new LocalizedString(
      "en", "Component");
   private static LocalizedString componentsTypesDescription = new LocalizedString(
      "en", "The component type to check");

   private static LocalizedString irrelevantComment = new LocalizedString(
      "en",
      "The model does not contain any {0} components");
   private static LocalizedString irrelevantCommentNoType = new LocalizedString(
      "en",
      "The model does not contain any construction type for {0} components");

   /**
    * In these patterns {0} takes the localized name of the checked component class, {1} the
    * construction type code and {2} the formatted thickness; check fills them.
    */
   private static LocalizedString multipleThicknessIssueName = new LocalizedString(
      "en", "{0} [{1}], thickness {2}");
   private static LocalizedString multipleThicknessCategoryName = new LocalizedString(
      "en", "{0} [{1}]");
   private static LocalizedString noThicknessIssueName = new LocalizedString(
      "en", "{0} [{1}], thickness cannot be determined");
   private static LocalizedString noThicknessIssueComment = new LocalizedString(
      "en", "undefined");
   private static LocalizedString issueComment = new LocalizedString(
      "en", "Number of components with thickness {0} is {1}");
   private static LocalizedString noThicknessCategoryName = new LocalizedString(
      "en", "Thickness cannot be determined");

   /**
    * Selectable component classes for the component parameter: wall, slab and roof, added in the
    * constructor after the parameter is created.
    */
   Vector componentTypes = new Vector();
   ComponentParameter componentType = null;

   /**
    * Construction type class enumerated in setValueTable; preCheck sets it to match the checked
    * component class, so it stays at wall types until then.
    */
   Class typeClass = SWallType.class;

   public void setSelectedClass(Object selectedClass)
   {
      componentType.getEnumValue().setSelectedItem(selectedClass);
   }

   /**
    * Adds Finnish texts beside the English defaults for every localized string this rule uses.
    */
   static
   {
      constraintName.addValue("fi",
         "Komponenttien paksuuksien pitää olla yhtenevät");
      constraintDescription.addValue("fi",
         "Tämä sääntö tarkastaa että komponenteilla, joilla on sama rakennetyyppi, on sama paksuus."
         + " Voidaan käyttää seinien, laattojen ja kattojen kanssa.");
      componentsTypesDisplayName.addValue("fi", "Komponenttityyppi");
      componentsTypesDescription.addValue("fi", "Tarkastettava komponenttityyppi");
      irrelevantComment.addValue("fi",
         "Mallissa ei ole yhtään {0} komponenttia");
      irrelevantCommentNoType.addValue("fi",
         "Mallissa ei ole rakennetyyppejä yhdellekään {0} komponentille.");
      multipleThicknessIssueName.addValue("fi",
         "{0} [{1}], paksuus {2}");

      multipleThicknessCategoryName.addValue("fi",
         "{0} [{1}]");
      noThicknessIssueName.addValue("fi",
         "{0} [{1}], paksuuttta ei ole määritelty");
      issueComment.addValue("fi",
         "{0} paksuja komponentteja on {1} kpl");
      noThicknessIssueComment.addValue("fi", "Määrittelemätön");
      noThicknessCategoryName.addValue("fi",
         "Paksuutta ei ole määritelty");
   }

   public SameTypeSameThicknessConstraint()
   {
      // Registers the component choice, defaults the checked class to walls, offers walls, slabs
      // and roofs, and selects walls so the parameter agrees with setEntityClass.
      componentType = new ComponentParameter("Component",
         componentsTypesDisplayName,
         componentsTypesDescription,
         componentTypes, this);
      addControlParameter(componentType);
      setEntityClass(SWall.class);
      setName(constraintName);
      setExplanation(constraintDescription);
      setAuthor("Renlerex, Inc");

      componentTypes.add(SWall.class);
      componentTypes.add(SSlab.class);
      componentTypes.add(SRoof.class);
      componentType.getEnumValue().setSelectedItem(SWall.class);
   }

   public String getVersion()
   {
      return "1.2.1";
   }

   /**
    * Returns the release date of this constraint
    */
   public String getReleaseDate()
   {
      return "02.04.2004";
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
      return "6";
   }

   /**
    * Kertoo, onko komponentin paksuus määritelty ja positiivinen.
    */
   private boolean thicknessIsDetermined(SEntity entity)
   {
      // Reads the thickness property of a wall, roof or slab; any other entity has none and yields
      // false. A property whose status is 0 or 1 counts as not determined, and so does a value of
      // zero or below. Only a positive value with another status passes.
      DoubleProperty prop = null;

      if (entity instanceof SWall)
      {
         prop = ((SWall)entity).thickness;
      }
      else if (entity instanceof SRoof)
      {
         prop = ((SRoof)entity).thickness;
      }
      else if (entity instanceof SSlab)
      {
         prop = ((SSlab)entity).thickness;
      }

      if (prop == null)
      {
         return false;
      }

      int status = prop.getStatus();
      if (status == 0 ||
         status == 1)
      {
         return false;
      }

      if (prop.getDoubleValue() <= 0)
      {
         return false;
      }
      
      return true;
   }

   public void check(com.renlerex.sae.redox.Entity entity)
   {
      // Reports the entity only if setValueTable found more than one thickness among the
      // components of its construction type. Entities of one type with the same formatted
      // thickness share one problem, keyed by type code and thickness, so postCheck can count
      // them. For example, walls of type W1 measured 200, 200 and 250 give problem W1_200 with two
      // entities and W1_250 with one.
      SEntity aEntity = (SEntity)entity;

      SType myType = (SType)aEntity.type.getValue();

      String typeCode = (" ");

      if ((myType != null)
            && (myType.code != null)
            && (myType.code.getStringValue() != null))
      {
         typeCode = myType.code.getStringValue();
      }

      // A missing type, code or code value leaves the single space, which trims to empty, so such
      // entities are returned from here unchecked.
      if (typeCode.trim().equals(""))
      {
         // Tyyppikoodi puuttuu, ei voida evaluoida
         return;
      }

      if (valueTable.containsKey(myType))
      {
         boolean thicknessExist = thicknessIsDetermined(aEntity);
         // Entities of a type whose thickness is undetermined all share the key ending in NaN,
         // giving one problem per type for them.
         String probKey = typeCode + "_" + (thicknessExist ? getThickness(aEntity) : "NaN");

         Problem prob = createProblem(probKey);

         String probName = "";
         String comment = "";

         if (!thicknessExist)
         {
            // Names use the localized name of the class from getEntityClass, not of the entity's
            // own class.
            String[] args =
            {
               SEntity.getLocalizedClassName(getEntityClass()),
               typeCode
            };

            probName = MessageFormat.format(noThicknessIssueName.getValue(), args);
            comment = noThicknessIssueComment.getValue();
         }
         else
         {
            String[] args =
            {
               SEntity.getLocalizedClassName(getEntityClass()),
               typeCode,
               getThickness(aEntity)
            };

            probName = MessageFormat.format(multipleThicknessIssueName.getValue(), args);
            // The bare thickness string is the comment for now; postCheck wraps it in the count
            // message.
            comment = getThickness(aEntity);
         }

         prob.setName(probName);
         prob.setGeneratedComment(comment);
         prob.addEntity(aEntity);

         // With a non-blank code, measured entities get one category per type code, keyed ST plus
         // the code, while undetermined ones from every type share the TH category.
         String catKey;
         if (!thicknessExist &&
            !typeCode.equals(" "))
         {
            catKey = "TH";
         }
         else if (thicknessExist &&
            typeCode.equals(" "))
         {
            catKey = "TY";
         }
         else if (!thicknessExist &&
            typeCode.equals(" "))
         {
            catKey = "THTY";
         }
         else
         {
            catKey = "ST" + typeCode;
         }

         ProblemCategory probCat = getCategory(catKey);

         probCat.addIssue(prob);

         String catName;
         if (!thicknessExist)
         {
            catName = noThicknessCategoryName.getValue();
         }
         else
         {

            String[] args =
            {
               SEntity.getLocalizedClassName(getEntityClass()),
               typeCode
            };
            catName = MessageFormat.format(multipleThicknessCategoryName.getValue(), args);
         }

         probCat.setName(catName);
      }
   }

   /**
    * Palauttaa komponentin paksuuden muotoiltuna merkkijonona
    */
   String getThickness(SEntity entity)
   {
      // Formats the thickness with the unit-setting plugin's length format, so setValueTable
      // compares thicknesses as displayed strings rather than as doubles. A missing property
      // formats as zero. Any exception is printed and leaves the fallback 0.0. Status is not
      // checked here, so an undetermined thickness still yields a string.
      LengthFormat form = UnitSettingPlugin.getInstance().getLengthFormat();

      DoubleProperty prop = null;

      if (entity instanceof SWall)
      {
         prop = ((SWall)entity).thickness;
      }
      else if (entity instanceof SRoof)
      {
         prop = ((SRoof)entity).thickness;
      }
      else if (entity instanceof SSlab)
      {
         prop = ((SSlab)entity).thickness;
      }

      double thickness = 0;
      String returnvalue = "0.0";

      try
      {
         if (prop != null)
            thickness = prop.getDoubleValue();

         returnvalue = (form.format(new Double(thickness)));
      }

      catch (Exception e)
      {
         e.printStackTrace();
      }

      return returnvalue;
   }

   /**
    * Maps each construction type that has more than one distinct thickness to its set of thickness
    * strings. preCheck builds it, check reads it and postCheck clears it. It is transient, so it
    * is not serialized with the rule.
    */
   transient Hashtable valueTable;

   private void setValueTable()
   {
      // For every construction type of typeClass in the target model, gathers the formatted
      // thickness of each component of the checked class that has that type. Only types whose set
      // holds two or more strings are stored. A type whose components all agree, or that has none,
      // is left out, and check then skips its components.
      if (valueTable == null)
         valueTable = new Hashtable();

      Model myModel = getTargetModel();
      Enumeration types = myModel.getEntities(typeClass);
      while (types.hasMoreElements())
      {
         SType aType = (SType)types.nextElement();
         PropertyValueEqualsFilter filter =
            new ConstructionTypeEqualsFilter(aType);
         HashSet thicks = new HashSet(); // <String>
         Class entityClass = getEntityClass();
         Enumeration entities = myModel.getEntities(entityClass, filter);
         while (entities.hasMoreElements())
         {
            SEntity entity = (SEntity)entities.nextElement();
            if (entity instanceof SWall ||
               entity instanceof SSlab ||
               entity instanceof SRoof)
            {
               String thickString = getThickness(entity);

               if (thickString != null)
                  thicks.add(thickString);
            }
         }
         if (thicks.size() > 1)
         {
            valueTable.put(aType, thicks);
         }
      }
   }

   public void preCheck()
   {
      // Valitaan tarkastettavaa komponenttia vastaava tyyppiluokka

      Class aClass = getEntityClass();
      if (aClass.equals(SWall.class))
         typeClass = SWallType.class;
      else if (aClass.equals(SSlab.class))
         typeClass = SSlabType.class;
      else if (aClass.equals(SRoof.class))
         typeClass = SRoofType.class;

      setValueTable();
   }

   public void postCheck()
   {
      // Replaces each problem's comment, which check set to a thickness string or the undefined
      // text, with the count message; a comment of 200 on a problem with two entities becomes the
      // message with 200 and 2. Each extra run would wrap the comment again.
      Iterator categories = getCategories().iterator();
      Object[] args = new Object[2];

      while (categories.hasNext())
      {
         Category category = (Category)categories.next();

         Iterator issues = category.getIssues().iterator();
         while (issues.hasNext())
         {
            Problem problem = (Problem)issues.next();

            int nr_components = problem.getAllInvolvedEntities().size();
            String current_comment = problem.getGeneratedComment();

            args[0] = current_comment;
            args[1] = Integer.toString(nr_components);

            problem.setGeneratedComment(MessageFormat.format(issueComment.getValue(), args));
         }
      }

      // Clearing relies on preCheck having created valueTable.
      valueTable.clear();
   }

   /**
    * Kertoo onko säännön evaluointi mahdollista tietyssä tilanteessa.
    * @return true mikäli evaluointi on mahdollista, muuten false
    */
   public boolean isEvaluationPossible()
   {
      // Needs at least one component of the checked class and at least one construction type for
      // it. A local typeClass shadows the field, so this does not depend on preCheck having run.
      // Any class other than slab or roof maps to wall types.
      Model model = getTargetModel();

      // Katsotaan ensin, että mallissa on tarpeeksi tarkasteltavaa tyyppiä
      int count = model.getComponentCount(getEntityClass(), true);
      if (count == 0)
      {
         return false;
      }

      // Luodaan tyyppiä edustava luokka
      Class typeClass = SWallType.class;
      if (getEntityClass().equals(SSlab.class))
      {
         typeClass = SSlabType.class;
      }
      else if (getEntityClass().equals(SRoof.class))
      {
         typeClass = SRoofType.class;
      }

      // Katsotaan sitten, että malli sisältää tyyppejä
      count = model.getComponentCount(typeClass, true);

      if (count == 0)
      {
         return false;
      }

      return true;
   }

   /**
    * Palauttaa irrelevantin kommentin, kun evaluointi ei ole mahdollista.
    * @return the irrelevant comment
    */
   public String getIrrelevantComment()
   {
      // Follows the two tests of isEvaluationPossible: with no components of the checked class it
      // reports that; otherwise it assumes the construction types are what is missing.
      Model model = getTargetModel();
      String[] args =
      {
         SEntity.getLocalizedClassName(getEntityClass())
      };

      // Mallissa ei edes ole tarkastettavia komponentteja
      int count = model.getComponentCount(getEntityClass(), true);
      if (count == 0)
      {
         return MessageFormat.format(irrelevantComment.getValue(), args);
      }
      // Ei ole rakennetyyppejä
      return MessageFormat.format(irrelevantCommentNoType.getValue(), args);
   }

   /**
    * Selects entities whose type property equals the given construction type; setValueTable uses
    * it to fetch the components of one type.
    */
   class ConstructionTypeEqualsFilter
      extends PropertyValueEqualsFilter
   {
      ConstructionTypeEqualsFilter(com.renlerex.sae.renlerex.SType value)
      {
         super("type", value, false);
      }
   }

}
