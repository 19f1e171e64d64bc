/*
 * Checks that columns or beams sharing one construction type also share one profile and one set of
 * dimensions, and reports the components that break this, grouped by type. preCheck reads the
 * component class chosen in the combo-box parameter and calls setTables. setTables scans every
 * type of the matching kind and records, in shared transient tables, the types whose components
 * show more than one profile, diameter or height/width pair, and the types whose components are
 * all arbitrary. check is then called for each entity and only looks up those tables. postCheck
 * appends a component count to each problem comment and empties the tables, so it relies on
 * preCheck having run first.
 */
package com.renlerex.constraints.construction;

import com.renlerex.sae.geometry.Extrusion;
import com.renlerex.sae.greenox.DefaultConstraint;
import com.renlerex.sae.greenox.Problem;
import com.renlerex.sae.greenox.ProblemCategory;
import com.renlerex.sae.redox.Category;
import com.renlerex.sae.redox.Entity;
import com.renlerex.sae.redox.Model;
import com.renlerex.sae.redox.PropertyValueEqualsFilter;
import com.renlerex.sae.renlerex.SEntity;
import com.renlerex.sae.renlerex.SType;
import com.renlerex.sae.renlerex.construction.ProfileType;
import com.renlerex.sae.renlerex.construction.SBeam;
import com.renlerex.sae.renlerex.construction.SBeamType;
import com.renlerex.sae.renlerex.construction.SColumn;
import com.renlerex.sae.renlerex.construction.SColumnType;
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
* Constraint, which reports a problem if components that fulfill a specified condition
* has arbitrary or different profiles.
*  @version 1.2.1
*/

public class SameTypeSameProfileConstraint extends DefaultConstraint
{

	 static final long serialVersionUID = -4835179135401812348L;
	 private static LocalizedString constraintName =
		 new LocalizedString ("en", "Component profiles must be consistent");
	 private static LocalizedString constraintDescription =
		 new LocalizedString ("en", "This rule checks that components that have the same "+
							  "construction type also have the same profile. Applies for "+
							  "columns and beams.");
	 private static LocalizedString cpComponentTypeDisplayName =
		 new LocalizedString ("en", "Component");
	 private static LocalizedString cpComponentTypeDescription =
		 new LocalizedString ("en", "The component type to check");
	 /**
	  * Shown by getIrrelevantComment when the model has no components of the selected class at
	  * all.
	  */
	 private static LocalizedString irrelevantComment =
		 new LocalizedString ("en", "The model does not contain any {0} components");

	 /**
	  * Shown instead when components exist but isEvaluationPossible found no matching construction
	  * types.
	  */
	 private static LocalizedString irrelevantCommentNoType =
		 new LocalizedString ("en", "The model does not contain any" +
							  " construction type for {0} components");

	 /**
	  * Filled in check with the localized class name, the type code, the localized profile name
	  * and the dimension string, in that order.
	  */
	 private static LocalizedString dimensionChangesIssueName =
		 new LocalizedString ("en", "{0} [{1}], {2} {3}");
	 private static LocalizedString dimensionChangesIssueComment =
		 new LocalizedString ("en", "Construction type with multiple dimensions.");
	 private static LocalizedString dimensionChangesCategoryName =
		 new LocalizedString ("en", "{0} [{1}]");
	 private static LocalizedString arbitraryTypesIssueName =
		 new LocalizedString ("en", "{0} [{1}]");
	 private static LocalizedString arbitraryTypesIssueComment =
		 new LocalizedString ("en", "Components of this type has arbitrary profiles.");
	 private static LocalizedString arbitraryTypesCategoryName =
		 new LocalizedString ("en", "{0} components with arbitrary profiles.");

	 /**
	  * Applied once per problem in postCheck: {0} is the comment already set in check and {1} is
	  * the number of involved entities.
	  */
	 private static LocalizedString issueComment2 =
		 new LocalizedString ("en", "{0} The number of components is {1}.");

	 private static LocalizedString rectangularLoc =
		 new LocalizedString ("en", "Rectangular");
	 private static LocalizedString circleLoc =
		 new LocalizedString ("en", "Circular");
	 private static LocalizedString arbitraryLoc =
		 new LocalizedString ("en", "Arbitrary");

	 // Component types for the component comboBox
	 Vector componentTypes = new Vector();

	 // ComponentParameter is a special class designed for selecting a component type
	 // and filling the combobox
	 ComponentParameter componentType =
		 new ComponentParameter("Component",
								cpComponentTypeDisplayName,	cpComponentTypeDescription,
								componentTypes,
								this);

	 /**
	  * Only changes the combo-box selection; the entity class and type class follow it at the next
	  * preCheck, through setClass.
	  */
	 public void setSelectedClass(Object obj) {
		 componentType.getEnumValue().setSelectedItem(obj);
	 }

	 /**
	  * Type class whose instances setTables enumerates; it is kept in step with the entity class
	  * by setClass and again by setTables.
	  */
	 transient Class typeClass = SColumnType.class;
	 /**
	  * Maps a type to the set of profile names ("circle", "rectangular", "arbitrary") when its
	  * components use more than one of them. Being transient, this field and the other tables are
	  * null after deserialization, which is why setTables creates them lazily.
	  */
	 transient Hashtable profileTable;
	 transient Hashtable diameterTable;
	 transient Hashtable xyDimensionTable;
	 /**
	  * Types all of whose components were classified as arbitrary; check reports these in a single
	  * shared category.
	  */
	 transient Vector arbitraryTypes;

	 // Adding the localized strings for the Finnish language.
	 static {
		 // Adds the Finnish text to each localized string; the English text was given when each
		 // was created.
		 constraintName.addValue
			 ("fi", "Komponenttien profiilien pitää olla yhtenevät");
		 constraintDescription.addValue
			 ("fi", "Tämä sääntö tarkastaa että komponenteilla, joilla on sama " +
			  "rakennetyyppi, on myös sama profiili. Voidaan käyttää pilarien " +
			  "ja palkkien kanssa.");
		 cpComponentTypeDisplayName.addValue
			 ("fi", "Komponenttityyppi");
		 cpComponentTypeDescription.addValue
			 ("fi", "Tarkastettava komponenttityyppi");
		 irrelevantComment.addValue
			 ("fi", "Mallissa ei ole yhtään {0} komponenttia");
		 irrelevantCommentNoType.addValue("fi","Mallissa ei ole rakennetyyppejä " +
										  "yhdellekään {0} komponentille.");
		 dimensionChangesIssueName.addValue("fi", "{0} [{1}], {2} {3}");
		 dimensionChangesIssueComment.addValue
			 ("fi", "Rakennetyypillä on erilaisia mittoja.");
		 dimensionChangesCategoryName.addValue
			 ("fi", "{0} [{1}]");
		 arbitraryTypesIssueName.addValue
			 ("fi", "{0} [{1}]");
		 arbitraryTypesIssueComment.addValue
			 ("fi", "Tämän rakennetyypin komponenteillaon " +
			  "epäsäännöllinen profiili.");
		 arbitraryTypesCategoryName.addValue
			 ("fi", "{0}komponentit, joilla on epäsäännöllinen profiili.");

		 issueComment2.addValue
			 ("fi", "{0} Komponenttien lukumäärä on {1}.");

		 rectangularLoc.addValue ("fi", "Suorakulmainen");
		 circleLoc.addValue ("fi", "Pyöreä");
		 arbitraryLoc.addValue ("fi", "Epäsäännöllinen");
	 }
	 /**
	  * The constructor sets the default settings:
	  * - The name of the rule and its explanation.
	  * - Initializing the combobox and setting "Column" as the default choice.
	  * - Column as the default type.
	  */
	 public SameTypeSameProfileConstraint () {
		 // The parameter was built with a reference to componentTypes, so filling the vector after
		 // this call still fills the combo box.
		 addControlParameter(componentType);
		 setEntityClass(SColumn.class);
		 setName(constraintName);
		 setExplanation(constraintDescription);
		 setAuthor("Example Vendor, Inc");
		 componentTypes.add(SColumn.class);
		 componentTypes.add(SBeam.class);
		 // Column is the default selection, matching the entity class set above, so a check run
		 // without user input examines columns.
		 componentType.getEnumValue().setSelectedItem(SColumn.class);
	 }

	 public String getVersion() {
		 return "1.2.1";
	 }

	 public String getReleaseDate () {
		 return "02.04.2004";
	 }

	 public String getAuthorTag () {
		 return "SOL";
	 }

	 public String getConstraintUID() {
		 return "7";
	 }

	 /**
	  * Fill the hashtables for which types have arbitrary profiles,
	  * multiple profiles and multiple dimensions.
	  */
	 private void setTables() {
		 // Dimensions are stored as formatted strings, so two values that format alike count as
		 // one. The same format is used again in check.
		 LengthFormat form =	UnitSettingPlugin.getInstance().getLengthFormat();

		 // Tables are reused between runs and cleared rather than reallocated. They are created
		 // here only on the first run or after deserialization.
		 if (profileTable == null)
			 profileTable = new Hashtable();
		 if (diameterTable == null)
			 diameterTable = new Hashtable();
		 if (xyDimensionTable == null)
			 xyDimensionTable = new Hashtable();
		 if (arbitraryTypes == null)
			 arbitraryTypes = new Vector();

		 profileTable.clear();
		 diameterTable.clear();
		 xyDimensionTable.clear();
		 arbitraryTypes.clear();

		 Model myModel = getTargetModel();
		 Class entityClass = getEntityClass();

		 // Any entity class other than SColumn is treated as a beam here.
		 if ( entityClass.equals(SColumn.class)) {
			 typeClass = SColumnType.class;
		 }
		 else {
			 typeClass = SBeamType.class;
		 }

		 Enumeration typeEntities = myModel.getEntities(typeClass);
		 while(typeEntities.hasMoreElements()) {
			 SType currentType = (SType)typeEntities.nextElement();
			 // Fresh sets per type: a type lands in a table only when its own components disagree.
			 HashSet profiles = new HashSet();
			 HashSet diameters = new HashSet();
			 HashSet xyDimensions = new HashSet();

			 if (typeClass.equals(SColumnType.class)) {
				SColumnType aType = (SColumnType)currentType;
				PropertyValueEqualsFilter filter =
					new PropertyValueEqualsFilter("type", aType, false);
				 // filter all columns of this model with the same type
				Enumeration columnEntities =
					myModel.getEntities(SColumn.class, filter);
				while (columnEntities.hasMoreElements()) {
					SColumn aColumn = (SColumn)columnEntities.nextElement();
					// A column is circular if its profile type says so; otherwise it is
					// rectangular when it has Extrusion geometry, and arbitrary when it has none.
					String aProfile = "arbitrary";
					if (aColumn.profileType.getValue() == ProfileType.CIRCULAR) {
						aProfile = "circle";
					}
					else if ( isColumnRectangular(aColumn) ) {
						aProfile = "rectangular";
					}
					profiles.add(aProfile);
					// Only circular columns add a diameter and only rectangular ones add a
					// height/width string, so arbitrary components never count toward dimension
					// differences.
					if (aProfile.equals("circle")) {
						double d = aColumn.diameter.getDoubleValue();
						diameters.add(form.format(new Double(d)));
					}
					if (aProfile.equals("rectangular")) {
						double h = aColumn.profHeight.getDoubleValue();
						double w = aColumn.profWidth.getDoubleValue();
						String xyDimensionsValue =
							form.format(new Double(h)) + " "+
							form.format(new Double(w));
						xyDimensions.add(xyDimensionsValue);
					}
				}
			 }
			 else {  // if type is SBeamType
				SBeamType aType = (SBeamType)currentType;
				PropertyValueEqualsFilter filter =
					new PropertyValueEqualsFilter("type", aType, false);
				 // filter all beams of this model with the same type
				Enumeration beamEntities =
					myModel.getEntities(SBeam.class, filter);
				while (beamEntities.hasMoreElements()) {
					SBeam aBeam = (SBeam)beamEntities.nextElement();
					String aProfile = "arbitrary";
					// Beams have no circular case, so a beam is rectangular when it has Extrusion
					// geometry and arbitrary otherwise.
					if ( isBeamRectangular(aBeam) ) {
						aProfile = "rectangular";
					}
					profiles.add(aProfile);
					if(aProfile.equals("rectangular")) {
						double h = aBeam.profHeight.getDoubleValue();
						double w = aBeam.profWidth.getDoubleValue();
						String xyDimensionsValue =
							form.format(new Double(h)) + " "+
							form.format(new Double(w));
						xyDimensions.add(xyDimensionsValue);
					}
				}
			 }

			 // Example: a type whose columns are one circular and two extruded gives profiles
			 // {circle, rectangular} and goes into profileTable. A type whose components are all
			 // arbitrary gives {arbitrary} and goes into arbitraryTypes. A type with no components
			 // leaves every set empty and is recorded nowhere.
			 if (profiles.size() > 1) {
				 profileTable.put(currentType, profiles);
			 }
			 else if (profiles.size() == 1 && profiles.contains("arbitrary")) {
				 arbitraryTypes.add(currentType);
			 }
			 // Checked independently of the profile test, so a type that is uniformly circular but
			 // with two diameters is still reported.
			 if(diameters.size() > 1) {
				 diameterTable.put(currentType, diameters);
			 }
			 if(xyDimensions.size() > 1) {
				 xyDimensionTable.put(currentType, xyDimensions);
			 }

		 }
	 }

	 /**
	  * Returns false when the beam has no Extrusion geometry; otherwise the answer comes from
	  * isProfileRectangular, which returns true for every extrusion.
	  */
	 private boolean isBeamRectangular(SBeam aBeam) {
		Extrusion ext = (Extrusion)aBeam.getGeometry(Extrusion.class);
		if (ext != null) {
			return isProfileRectangular(ext);
		}
		return false;
	}

	private boolean isColumnRectangular(SColumn aColumn) {
		Extrusion ext = (Extrusion)aColumn.getGeometry(Extrusion.class);
		if (ext != null) {
			return isProfileRectangular(ext);
		}
		return false;
	}

	// Every extrusion profile is treated as rectangular.
	private boolean isProfileRectangular(Extrusion ext) {
		return true;
	}

	 /**
	  * Before checking set the selected component class and fill the tables.
	  */
	 public void preCheck() {
		 // The selected item is cast to Class, so the combo box must hold only Class objects, as
		 // the constructor ensures.
		 setClass((Class)componentType.getEnumValue().getSelectedItem());
		 setTables();
	 }

	 /*
	  * After checking append the number of involved components to each problem comment
	  * and clear the tables.
	  */

	 public void postCheck() {
		 // Every problem in every category gets exactly one suffix per run, after all entities
		 // have been checked and the final involved-entity counts are known.
		 Iterator categories = getCategories().iterator();
		 Object[] args = new Object[2];

		 while (categories.hasNext()) {
			 Category category = (Category)categories.next();
			 Iterator issues = category.getIssues().iterator();
			 while (issues.hasNext()) {
				 Problem problem = (Problem)issues.next();
				 int nr_components = problem.getAllInvolvedEntities().size();
				 String current_comment = problem.getGeneratedComment();
				 args[0] = current_comment;
				 args[1] = Integer.toString(nr_components);
				 // Example: the comment "Construction type with multiple dimensions." with three
				 // involved entities becomes "Construction type with multiple dimensions. The
				 // number of components is 3."
				 problem.setGeneratedComment(MessageFormat.format(issueComment2.getValue(), args));
			 }
		 }

		 // Clears the tables, which throws if preCheck never created them.
		 profileTable.clear();
		 diameterTable.clear();
		 xyDimensionTable.clear();
		 arbitraryTypes.clear();
	 }

	 /**
	  * Main checking method.
	  * Look, if component profile corresponds to profile given to its type in table
	  * Report for incorrect components.
	  */

	 public void check(Entity entity) {
		 LengthFormat form =	UnitSettingPlugin.getInstance().getLengthFormat();
		 // Each entity is assumed to be an SEntity whose type property holds an SType or null.
		 SType myType = (SType)(((SEntity)entity).type.getValue());
		 String compClassName =
			 SEntity.getLocalizedClassName(getEntityClass());
		 // Entities with no type, or with a type whose code is null or empty, are skipped entirely
		 // and never reported.
		 if(!(myType == null || myType.code.getValue() == null ||
			  myType.code.getValue().equals(""))) {

			 // Any disagreement on profile, diameter or height/width marks every component of the
			 // type, not just the ones that differ from the majority.
			 if(!((profileTable.get(myType) == null) && (diameterTable.get(myType) == null)&&
				  (xyDimensionTable.get(myType) == null))) {
				String myProfile = "arbitrary";
				String dimensions = "";
				if(entity instanceof SColumn) {
					if (((SColumn)entity).profileType.getValue() ==
						ProfileType.CIRCULAR) {
						myProfile = "circle";
					}
					else if
						( isColumnRectangular((SColumn)entity) ) {
						myProfile = "rectangular";
					}
					if (myProfile.equals("circle")) {
						double d = ((SColumn)entity).diameter.getDoubleValue();
						dimensions = form.format(new Double(d));
					}
					else if (myProfile.equals("rectangular")) {
						double h = ((SColumn)entity).profHeight.getDoubleValue();
						double w = ((SColumn)entity).profWidth.getDoubleValue();
						// This uses ", " as the separator, whereas setTables joins with a space.
						// The two strings are never compared with each other.
						dimensions = form.format(new Double(h)) + ", " + form.format(new Double(w));
					}
				}
				else if (entity instanceof SBeam) {
					if ( isBeamRectangular((SBeam)entity) ) {
						myProfile = "rectangular";
					}
					if (myProfile.equals("rectangular")) {
						double h = ((SBeam)entity).profHeight.getDoubleValue();
						double w = ((SBeam)entity).profWidth.getDoubleValue();
						dimensions = form.format(new Double(h)) + ", " + form.format(new Double(w));
					}
				}

				// Components of one type with equal dimensions share a problem. For example, type
				// code C1 with two columns formatted as "300, 400" both go to the problem keyed
				// "C1300, 400", while a third column of "300, 500" gets its own problem. Arbitrary
				// components have empty dimensions, so they share the key "C1".
				String probKey = myType.code.getStringValue() + dimensions;
				Problem prob = createProblem(probKey);
				String[] args = {compClassName, myType.code.getStringValue(),getMyLocalizedProfile(myProfile),dimensions};
				String probName = MessageFormat.format(dimensionChangesIssueName.getValue(), args);
				prob.setName(probName);
				prob.addEntity (entity);
				prob.setGeneratedComment(dimensionChangesIssueComment.getValue());
				// All problems of one type share a category keyed by the type object. Its name is
				// rewritten on each call with the same class name and code.
				Object catKey = myType;
				ProblemCategory probCat = getCategory (catKey);
				probCat.addIssue (prob);
				String catName = MessageFormat.format(dimensionChangesCategoryName.getValue(), args);
				probCat.setName(catName);
			 }
			 else if (arbitraryTypes.contains(myType)) {
				// Keyed by the type object, so all arbitrary components of one type collect into
				// one problem.
				Object probKey = myType;
				Problem prob = createProblem(probKey);
				String[] args = {compClassName, myType.code.getStringValue()};
				String probName = MessageFormat.format(arbitraryTypesIssueName.getValue(), args);
				prob.setName(probName);
				prob.addEntity (entity);
				prob.setGeneratedComment(arbitraryTypesIssueComment.getValue());
				// A single category for all arbitrary types. Its name uses only the class name
				// from args, so rewriting it per entity gives the same text.
				String catKey = "arbitrary";
				ProblemCategory probCat = getCategory (catKey);
				probCat.addIssue (prob);
				String catName = MessageFormat.format(arbitraryTypesCategoryName.getValue(), args);
				probCat.setName(catName);
			 }
		 }
	 }

// Returns the localized name of the given profile.
	 private String getMyLocalizedProfile(String prof) {
		 // Matching ignores case, and any other string is returned unchanged rather than
		 // localized.
		 if(prof.equalsIgnoreCase("circle")) {
			 return SameTypeSameProfileConstraint.circleLoc.getValue();
		 }
		 else if(prof.equalsIgnoreCase("rectangular")) {
			 return SameTypeSameProfileConstraint.rectangularLoc.getValue();
		 }
		 else if(prof.equalsIgnoreCase("arbitrary")) {
			 return SameTypeSameProfileConstraint.arbitraryLoc.getValue();
		 }
		 return prof;
	 }

	 public void setClass(Class aClass)
	 {
		 setEntityClass(aClass);
		 // Any class other than SBeam maps to column types. This is the mirror of setTables, which
		 // maps anything other than SColumn to beam types, so the two agree only for these two
		 // classes.
		 if(aClass.equals(SBeam.class)) {
			 typeClass = SBeamType.class;
		 } else {
			 typeClass = SColumnType.class;
		 }
	 }

		public boolean isEvaluationPossible() {
		Model model = getTargetModel();
		// Evaluation needs at least one component of the selected class and at least one type of
		// the matching kind. getIrrelevantComment reuses the first count to choose its message.
		int count = model.getComponentCount (getEntityClass(), true);
		if (count == 0)
			return false;
		// This local variable hides the field of the same name, so this check leaves the field
		// unchanged.
		Class typeClass = SBeamType.class;
		if(getEntityClass().equals(SColumn.class)) {
			typeClass = SColumnType.class;
		}
		count = model.getComponentCount (typeClass, true);
		if (count == 0)
			return false;
		return true;
	}

	public String getIrrelevantComment () {
		Model model = getTargetModel();
		int count = model.getComponentCount (getEntityClass(), true);
		String[] args = {SEntity.getLocalizedClassName(getEntityClass())};
		// A zero component count selects the "no components" message; any other count means
		// isEvaluationPossible failed on the type count, so the "no construction type" message is
		// used.
		if (count == 0)
			return MessageFormat.format(irrelevantComment.getValue(), args);
		return MessageFormat.format(irrelevantCommentNoType.getValue(), args);
	}

}
