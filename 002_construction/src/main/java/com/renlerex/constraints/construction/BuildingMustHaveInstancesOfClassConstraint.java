/*
 * Checks that the models behind each building contain at least one component of every class listed
 * in a table, and can also require those components to have a type and to match a classification.
 * The preCheck step validates the classification setting and records which listed classes have no
 * typed instance at all. Then check runs once per SBuilding: it picks the models in scope and runs
 * either the every-row or the at-least-one-row path, and both paths report through the create*
 * helpers. postCheck clears that record. getComponentsWithProblems rebuilds the failing components
 * from the recorded problems, readObject migrates older serialized settings into the table, and
 * getReportParameters and getScore summarize the result.
 */
package com.renlerex.constraints.construction;

import com.renlerex.sae.greenox.BooleanParameter;
import com.renlerex.sae.greenox.ClassificationParameter;
import com.renlerex.sae.greenox.Constraint;
import com.renlerex.sae.greenox.ConstraintParameter;
import com.renlerex.sae.greenox.ConstraintSettingsPanel;
import com.renlerex.sae.greenox.DecisionState;
import com.renlerex.sae.greenox.DefaultTableParameterModel;
import com.renlerex.sae.greenox.EnumerationParameter;
import com.renlerex.sae.greenox.IntegerParameter;
import com.renlerex.sae.greenox.Problem;
import com.renlerex.sae.greenox.ProblemCategory;
import com.renlerex.sae.greenox.TableParameter;
import com.renlerex.sae.greenox.TableParameterSettingPanel;
import com.renlerex.sae.redox.Category;
import com.renlerex.sae.redox.Entity;
import com.renlerex.sae.redox.EntityFilterInterface;
import com.renlerex.sae.redox.Issue;
import com.renlerex.sae.redox.IssueSeverity;
import com.renlerex.sae.redox.Model;
import com.renlerex.sae.renlerex.SEntity;
import com.renlerex.sae.renlerex.construction.SBeam;
import com.renlerex.sae.renlerex.construction.SBuilding;
import com.renlerex.sae.renlerex.construction.SColumn;
import com.renlerex.sae.renlerex.construction.SDoor;
import com.renlerex.sae.renlerex.construction.SElement;
import com.renlerex.sae.renlerex.construction.SFurniture;
import com.renlerex.sae.renlerex.construction.SModel;
import com.renlerex.sae.renlerex.construction.SObject;
import com.renlerex.sae.renlerex.construction.SOpening;
import com.renlerex.sae.renlerex.construction.SRailing;
import com.renlerex.sae.renlerex.construction.SRoof;
import com.renlerex.sae.renlerex.construction.SSlab;
import com.renlerex.sae.renlerex.construction.SSpace;
import com.renlerex.sae.renlerex.construction.SStair;
import com.renlerex.sae.renlerex.construction.SWall;
import com.renlerex.sae.renlerex.construction.SWindow;
import com.renlerex.sae.renlerex.construction.buildingservices.SLightFixture;
import com.renlerex.sae.ui.ParameterChangedEvent;
import com.renlerex.sae.ui.ParameterChangedListener;
import com.renlerex.sae.ui.Ui;
import com.renlerex.saf.plugins.checkingplugin.rule.DefaultRule;
import com.renlerex.saf.plugins.checkingplugin.rule.problems.ProblemFactory;
import com.renlerex.saf.plugins.checkingplugin.rule.utils.DisciplineFilter;
import com.renlerex.saf.plugins.classificationplugin.Classification;
import com.renlerex.saf.plugins.classificationplugin.ClassificationPlugin;
import com.renlerex.saf.plugins.filteringplugin.FilteringPlugin;
import com.renlerex.saf.plugins.filteringplugin.Operators;
import com.renlerex.saf.plugins.modelfactory.ProductModelFactory;
import com.renlerex.saf.plugins.modelhandling.BuildingIndustryDomains;
import com.renlerex.saf.plugins.modelhandling.ProductModelHandlingPlugin;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.ResourceBundle;
import java.util.Vector;

import javax.swing.JTable;

/**
 * Planning and building regulations define what kind of objects must be found from the model i.e
 * the building cannot be built if for example the building does not have any walls.
 * 
 * <p>Class selection is done with table so any combination of classes can be chosen.
 * Untyped components can be checked as well.
 */
public final class BuildingMustHaveInstancesOfClassConstraint extends DefaultRule implements ParameterChangedListener {

  /**
   * Kept fixed so that older serialized instances still reach readObject, which converts their
   * fields.
   */
  private static final long serialVersionUID = -297897541383509223L;

  // --- Enums ---
  private enum RequiredScope {
    /**
     * Only the building's own model is searched, and in the at-least-one-row path each searched
     * model must satisfy a row by itself.
     */
    ALL_MODELS,
    /**
     * Every model under the root whose domain matches a selected discipline, or every model when
     * ANY is selected, is searched together, so a class counts as present if any of those models
     * has it.
     */
    AT_LEAST_ONE_IN_DISCIPLINE;


    /**
     * Shown in the scope selector; the label comes from the bundle key "RequiredScope." plus the
     * constant name, for example "RequiredScope.ALL_MODELS", and ResourceBundle.getString throws
     * MissingResourceException if that key is absent.
     */
    public String toString() {
      ResourceBundle bundle = Constraint.getResourceBundle(BuildingMustHaveInstancesOfClassConstraint.class);
      return bundle.getString("RequiredScope." + this.name());
    }
  }

  /** Selected value of the Discipline parameter for the filter */
  EnumerationParameter cpDomain = 
      new EnumerationParameter(this, "cpDomain", ConstraintUtils.getDisciplines(true), true);
  /**
   * The single classification scheme whose filter and naming are applied to the classification
   * column of every table row; it is optional, and when it resolves to no classification all
   * classification checks are skipped.
   */
  ClassificationParameter cpClassification = new ClassificationParameter(this, "cpClassification", true);
  /**
   * Each row holds the required component Class in column 0, a Boolean type-required flag in
   * column 1 and a required classification name String in column 2; the check, report and score
   * methods all read the table through the column constants below.
   */
  TableParameter cpRequiredClasses = new TableParameter(this, "requiredClasses", new String[]{"componentType", "constructionTypeRequired", "classification"});
  /**
   * When true and a classification is set, the every-row path also reports components that the
   * classification filter accepts but that get no classification name.
   */
  BooleanParameter cpCheckUnclassified = new BooleanParameter(this, "cpCheckUnclassified");
  /**
   * Holds a RequiredScope value that decides which models getModelsInDiscipline returns and how
   * createIssueForClass keys its problems.
   */
  EnumerationParameter cpRequiredInScope = new EnumerationParameter(this, "cpRequiredInScope", RequiredScope.values());
  /**
   * Chooses in check between checkAllRowsCases, where every row must be met, and
   * checkAtLeastOneRowCases, where one met row is enough.
   */
  BooleanParameter cpAllRowsMustMatch = new BooleanParameter(this, "cpAllRowsMustMatch");

  // --- Variables ---
  private static final String NO_TYPES_ALL = "noTypesAtAll";
  /**
   * Bundle-key prefix for per-entity problems whose type is null, and the category id that every
   * type problem is filed under.
   */
  private static final String NO_TYPES = "noTypes";
  /**
   * Bundle-key prefix for per-entity problems whose type is present but blank.
   */
  private static final String UNDEFINED_TYPES = "undefinedTypes";
  /** Category IDs */
  private static final String NO_CLASSIFICATION = "NoClassification";
  /**  Table column index for the component type. */
  private static final int COMPONENTTYPECOLUMN = 0;
  /** Table column index for the information of whether entity type is required to be set */
  private static final int ISTYPEREQUIREDCOLUMN = 1;
  /** Table column index for the classification */
  private static final int CLASSIFICATIONCOLUMN = 2;
  /**
   * Collects evaluated classes that have no component with any type in the model. Used as an
   * acceleration structure.
   */
  private transient HashSet<Class<?>> noTypesAtAllClasses;

  /**
   * Built from cpDomain in initEntityFilter and null before then; it limits the models and
   * buildings that the collection and problem lookup steps visit.
   */
  private transient DisciplineFilter diciplineFilter;

  // --- Methods ---
  public int versionInStream = 1;

    /**
     * Buildings are the checked entities, which is why check casts its argument to SBuilding.
     */
    protected Class<? extends Entity> getCheckedClass() {
        return SBuilding.class;
    }

    /**
     * Returns null until initEntityFilter has run.
     */
    public EntityFilterInterface getEntityFilter() {
        return diciplineFilter;
    }

    @Override
    public void initEntityFilter() {
        // Wraps the discipline parameter so that entity lookups only accept entities of the
        // selected disciplines.
        diciplineFilter = new DisciplineFilter(cpDomain);
    }

    /**
     * Besides the buildings that the superclass collects, adds every instance of each table class
     * from each discipline-filtered model, keeping only classes the FilteringPlugin supports;
     * nothing is added when preCheckDomains rejects the selected disciplines.
     */
    @Override
    protected void collectComponentsFromModelWithFilter(Collection<Entity> components) {
        BuildingIndustryDomains[] disciplines = ConstraintUtils.getSelectedDisciplines(cpDomain);
        if (preCheckDomains(disciplines, false)) {
            super.collectComponentsFromModelWithFilter(components);
            DefaultTableParameterModel tm = cpRequiredClasses.getTableModel();
            // The current model is treated as an SModel, and its sub-models are enumerated through
            // the discipline filter.
            Enumeration<SModel> models = ((SModel) ProductModelHandlingPlugin.getInstance().getCurrentModel())
                    .getEntities(SModel.class, getEntityFilter());
            while (models.hasMoreElements()) {
                SModel model = models.nextElement();
                // Collect the distinct required classes of the table
                HashSet<Class<? extends Entity>> classes = new HashSet<Class<? extends Entity>>();
                for (int i = 0; i < tm.getRowCount(); i++) {
                    classes.add((Class<? extends Entity>) tm.getValueAt(i, BuildingMustHaveInstancesOfClassConstraint.COMPONENTTYPECOLUMN));
                }
                for (Class<? extends Entity> clazz : classes) {
                    Enumeration<? extends Entity> entities = model.getEntities(clazz);
                    while (entities.hasMoreElements()) {
                        Entity entity = entities.nextElement();
                        // Instances of classes the filtering plugin does not support are left out
                        // of the collected components.
                        if (FilteringPlugin.isSupportedClass(entity.getClass())) {
                            components.add(entity);
                        }
                    }
                }
            }
        }
    }

    /**
     * Gathers the entities of the problems that match the state and severity, expands models into
     * their buildings, then re-evaluates every table row in each involved model through
     * collectFailedComponents. The final retainAll keeps only what actually appears in a selected
     * problem. A null severity accepts every problem, and a null state takes all entities except
     * those in the INFORMATION state.
     */
    @Override
    public Collection<Entity> getComponentsWithProblems(DecisionState state, IssueSeverity severity) {
        Collection<Entity> components = new HashSet<Entity>();
        BuildingIndustryDomains[] disciplines = ConstraintUtils.getSelectedDisciplines(cpDomain);
        HashSet<Entity> allProblemComponents = new HashSet<Entity>();
        if (preCheckDomains(disciplines, false)) {
            HashSet<SBuilding> buildings = new HashSet<SBuilding>();
            HashSet<SModel> models = new HashSet<SModel>();
            for (Problem problem : getProblems()) {
                // Problems of another severity are skipped only when a severity was given.
                if (severity != null && severity != problem.getSeverity()) {
                    continue;
                }
                Collection<Entity> entities;
                if (state != null) {
                    entities = problem.getEntitiesWithState(state);
                } else {
                    entities = problem.getEntitiesWithoutState(DecisionState.INFORMATION);
                }
                allProblemComponents.addAll(entities);
                for (Entity entity : entities) {
                    // A model appears in problems raised by createIssueForClass; it stands for its
                    // buildings, which are added both to the result and to the allowed set.
                    if (entity instanceof SModel) {
                        SModel m = (SModel) entity;
                        models.add(m);
                        // buildings accumulates across all problems, so each model's buildings
                        // stay collected for the final addAll.
                        m.findAll(SBuilding.class, diciplineFilter, true, buildings);
                        components.addAll(buildings);
                        allProblemComponents.addAll(buildings);
                        continue;
                    }
                    // Any other component keeps its own entry, and its model is recorded so that
                    // the table rows are re-evaluated there.
                    if (entity instanceof SEntity) {
                        SModel m = (SModel) ((SEntity) entity).getModel();
                        models.add(m);
                        m.findAll(SBuilding.class, diciplineFilter, true, buildings);
                        components.add(entity);
                    }
                }
            }
            for (SModel m : models) {
                DefaultTableParameterModel tm = cpRequiredClasses.getTableModel();
                for (int i = 0; i < tm.getRowCount(); i++) {
                    Class<? extends Entity> clazz = (Class<? extends Entity>) tm.getValueAt(i, BuildingMustHaveInstancesOfClassConstraint.COMPONENTTYPECOLUMN);
                    if (clazz != null) {
                        // An Entity row means any component and is searched as SEntity, as in the
                        // check methods.
                        if (clazz == Entity.class) clazz = SEntity.class;
                        Boolean typeRequired = (Boolean) tm.getValueAt(i, BuildingMustHaveInstancesOfClassConstraint.ISTYPEREQUIREDCOLUMN);
                        boolean typeStatus = typeRequired != null ? typeRequired.booleanValue() : false;
                        String classificationName = (String) tm.getValueAt(i, BuildingMustHaveInstancesOfClassConstraint.CLASSIFICATIONCOLUMN);
                        collectFailedComponents(clazz, m, typeStatus, classificationName, components);
                    }
                }
            }
            // Buildings found through component models are added here but survive the next line
            // only if some problem listed them, for example the building that
            // createNoComponentMatchingClassificationFound attaches.
            components.addAll(buildings);
            // collectFailedComponents can add components that no selected problem names;
            // intersecting with the problem entities drops them.
            components.retainAll(allProblemComponents);
        }
        return components;
    }

    /**
     * Adds to components every instance of clazz in m whose type is null or blank. When the row
     * names a classification, it also adds every visited instance if none of them matches, and
     * adds none of them once any instance matches.
     */
    private void collectFailedComponents(Class<? extends Entity> clazz, SModel m, boolean typeStatus,
            String classificationName, Collection<Entity> components) {
        Classification classification = null;
        // A blank row classification means the row has no classification requirement, so only the
        // type test runs; the scheme itself comes from cpClassification, not from the row.
        if (classificationName != null && classificationName.trim().length() > 0) {
            String selectedItem = cpClassification.getClassificationName();
            classification = ClassificationPlugin.getInstance().getClassification(selectedItem);
        }
        boolean found = false;
        HashSet<Entity> componentsWithMissingClassifications = new HashSet<Entity>();
        Enumeration<? extends Entity> entities = m.getEntities(clazz);
        while (entities.hasMoreElements()) {
            Entity entity = entities.nextElement();
            // Components without a type
            if (entity instanceof SEntity) {
                SEntity ent = (SEntity) entity;
                String type = ent.getType(false);
                // getType(false) returning null or only whitespace both count as untyped.
                if (type == null || type.trim().length() == 0) {
                    components.add(ent);
                }
            }
            // Components until one matching the required classification is found
            if (classification != null && !found) {
                EntityFilterInterface filter = classification.getFilter();
                if (filter.accept(entity)) {
                    String name = classification.getClassification(entity);
                    found = Operators.MATCHES.accept(name, classificationName);
                }
                if (!found) {
                    componentsWithMissingClassifications.add(entity);
                }
            }
        }
        if (!found) {
            components.addAll(componentsWithMissingClassifications);
        }
    }

  /**
   * Reads the fields by name and converts older layouts: a stream without versionInStream reads as
   * version 0, whose single-class and per-class boolean parameters become table rows. Newer
   * streams keep their table and only get the classification column added if it is missing. The
   * remaining parameters are then read, or re-created when absent.
   */
  private void readObject(ObjectInputStream ois) throws ClassNotFoundException, IOException {
    // Get the read fields from the object stream.
    ObjectInputStream.GetField gf = ois.readFields();

    // Defaults to 0 when the stream has no versionInStream field, which selects the conversion
    // branch.
    this.versionInStream = gf.get("versionInStream", 0);
    // The three column ids must match those used in the field initializer so that both the
    // converted and the widened tables have the same columns.
    String[] columnIDs = new String[] {"componentType", "constructionTypeRequired", "classification"};
    if(this.versionInStream < 1) {      	
      ArrayList<Class<?>> selectedClasses = new ArrayList<Class<?>>();
      
      // ObjectStreamClass.getField returns null when the stream lacks that field, and GetField.get
      // would throw IllegalArgumentException for an unknown name, so every old field is probed
      // first.
      if (gf.getObjectStreamClass().getField("componentType") != null) {
        EnumerationParameter componentType = (EnumerationParameter) gf.get("componentType", null);
        if (componentType != null) {
          selectedClasses.add((Class<?>) componentType.getEnumValue().getSelectedItem());
          // The old parameter is removed from this rule's control parameters after its selected
          // class has been copied into the list.
          removeControlParameter(componentType);
        }
      }

      if (gf.getObjectStreamClass().getField("nrComponent") != null) {
        // These count and exact-match settings have no counterpart in the table; they are only
        // removed.
        IntegerParameter nrComponent = (IntegerParameter) gf.get("nrComponent", null);
        if (nrComponent != null) {
          removeControlParameter(nrComponent);
        }
      }

      if (gf.getObjectStreamClass().getField("exactMatch") != null) {
        BooleanParameter exactMatch = (BooleanParameter) gf.get("exactMatch", null);
        if (exactMatch != null) {
          removeControlParameter(exactMatch);
        }
      }

      if (gf.getObjectStreamClass().getField("cpWalls") != null) {
        BooleanParameter cpWalls = (BooleanParameter) gf.get("cpWalls", null);
        if (cpWalls != null) {
          // Each old per-class checkbox that was ticked becomes one row for its class; unticked
          // ones are just removed.
          if(cpWalls.getBooleanValue()) selectedClasses.add(SWall.class);
          removeControlParameter(cpWalls);
        }
      }

      if (gf.getObjectStreamClass().getField("cpSlabs") != null) {
        BooleanParameter cpSlabs = (BooleanParameter) gf.get("cpSlabs", null);
        if (cpSlabs != null) {
          if(cpSlabs.getBooleanValue()) selectedClasses.add(SSlab.class);
          removeControlParameter(cpSlabs);
        }
      }

      if (gf.getObjectStreamClass().getField("cpRoofs") != null) {
        BooleanParameter cpRoofs = (BooleanParameter) gf.get("cpRoofs", null);
        if (cpRoofs != null) {
          if(cpRoofs.getBooleanValue()) selectedClasses.add(SRoof.class);
          removeControlParameter(cpRoofs);
        }
      }

      if (gf.getObjectStreamClass().getField("cpColumns") != null) {
        BooleanParameter cpColumns = (BooleanParameter) gf.get("cpColumns", null);
        if (cpColumns != null) {
          if(cpColumns.getBooleanValue()) selectedClasses.add(SColumn.class);
          removeControlParameter(cpColumns);
        }
      }

      if (gf.getObjectStreamClass().getField("cpBeams") != null) {
        BooleanParameter cpBeams = (BooleanParameter) gf.get("cpBeams", null);
        if (cpBeams != null) {
          if(cpBeams.getBooleanValue()) selectedClasses.add(SBeam.class);
          removeControlParameter(cpBeams);
        }
      }

      if (gf.getObjectStreamClass().getField("cpDoors") != null) {
        BooleanParameter cpDoors = (BooleanParameter) gf.get("cpDoors", null);
        if (cpDoors != null) {
          if(cpDoors.getBooleanValue()) selectedClasses.add(SDoor.class);
          removeControlParameter(cpDoors);
        }
      }
      
      if (gf.getObjectStreamClass().getField("cpWindows") != null) {
        BooleanParameter cpWindows = (BooleanParameter) gf.get("cpWindows", null);
        if (cpWindows != null) {
          if(cpWindows.getBooleanValue()) selectedClasses.add(SWindow.class);
          removeControlParameter(cpWindows);
        }
      }      
      
      if (gf.getObjectStreamClass().getField("cpSpaces") != null) {
        BooleanParameter cpSpaces = (BooleanParameter) gf.get("cpSpaces", null);
        if (cpSpaces != null) {
          if(cpSpaces.getBooleanValue()) selectedClasses.add(SSpace.class);
          removeControlParameter(cpSpaces);
        }
      }
      
      if (gf.getObjectStreamClass().getField("cpObjects") != null) {
        BooleanParameter cpObjects = (BooleanParameter) gf.get("cpObjects", null);
        if (cpObjects != null) {
          if(cpObjects.getBooleanValue()) selectedClasses.add(SObject.class);
          removeControlParameter(cpObjects);
        }
      }
      
      if (gf.getObjectStreamClass().getField("cpFurnitures") != null) {
        BooleanParameter cpFurnitures = (BooleanParameter) gf.get("cpFurnitures", null);
        if (cpFurnitures != null) {
          if(cpFurnitures.getBooleanValue()) selectedClasses.add(SFurniture.class);
          removeControlParameter(cpFurnitures);
        }
      }
      
      if (gf.getObjectStreamClass().getField("cpStairs") != null) {
        BooleanParameter cpStairs = (BooleanParameter) gf.get("cpStairs", null);
        if (cpStairs != null) {
          if(cpStairs.getBooleanValue()) selectedClasses.add(SStair.class);
          removeControlParameter(cpStairs);
        }
      }
      
      if (gf.getObjectStreamClass().getField("cpLightFixtures") != null) {
        BooleanParameter cpLightFixtures = (BooleanParameter) gf.get("cpLightFixtures", null);
        if (cpLightFixtures != null) {
          if(cpLightFixtures.getBooleanValue()) selectedClasses.add(SLightFixture.class);
          removeControlParameter(cpLightFixtures);
        }
      }
      
      if (gf.getObjectStreamClass().getField("cpRailings") != null) {
        BooleanParameter cpRailings = (BooleanParameter) gf.get("cpRailings", null);
        if (cpRailings != null) {
          if(cpRailings.getBooleanValue()) selectedClasses.add(SRailing.class);
          removeControlParameter(cpRailings);
        }
      }      
      
      // Builds a fresh table in which each migrated class becomes one row that requires a type and
      // has no classification value.
      this.cpRequiredClasses = new TableParameter(this, "requiredClasses", columnIDs);
      DefaultTableParameterModel tm = this.cpRequiredClasses.getTableModel();
      Iterator<Class<?>> ite = selectedClasses.iterator();
      while(ite.hasNext()) {
        Class<?> aClass = ite.next();
        Object[] rowData = new Object[] {aClass, Boolean.TRUE};
        tm.addRow(rowData);
      }
      // Marks the object as converted, so the version written on the next serialization is 1.
      this.versionInStream=1;
    }
    else {
    	// The table is restored only if the stream has that field; otherwise the field keeps
    	// whatever value it has after deserialization.
    	if (gf.getObjectStreamClass().getField("cpRequiredClasses") != null) {
    		this.cpRequiredClasses = (TableParameter) gf.get("cpRequiredClasses", null);

    		// Update the table parameter to have enough columns
    		if(this.cpRequiredClasses.getTableModel().getColumnCount() < 3) {      	
    			DefaultTableParameterModel tm = this.cpRequiredClasses.getTableModel();
    			// A table with fewer than three columns is widened so the classification column
    			// exists, then its data is moved into a new parameter built with the proper column
    			// ids.
    			tm.setColumnCount(columnIDs.length);
    			removeControlParameter(this.cpRequiredClasses);	      	
    			this.cpRequiredClasses = new TableParameter(this, "requiredClasses", columnIDs);
    			this.cpRequiredClasses.getTableModel().setDataVector(tm.getDataVector());
    		}
    	}	   
    }
    
    // Update domains
    cpDomain = (EnumerationParameter) gf.get("cpDomain", null);
  // A missing discipline parameter is created with multi-select enabled, and a stored one is
  // switched to multi-select to match.
  if(cpDomain==null)
      cpDomain = new EnumerationParameter(this, "cpDomain", ConstraintUtils.getDisciplines(true), true);
  else
	  cpDomain.setMultiselectEnabled(true);

  // Refreshes the stored discipline parameter against the disciplines currently available.
  ConstraintUtils.updateDisciplineParameter(cpDomain, true);

        // Update classification parameter to the new classification parameter type
        Object cparam = gf.get("cpClassification", null);
        // cpClassification may be stored as an EnumerationParameter whose selected item is a
        // classification name; it is replaced by a ClassificationParameter that keeps the name
        // only if it is a non-blank String, while a stored ClassificationParameter is kept and
        // made optional.
        if (cparam == null) {
            cpClassification = new ClassificationParameter(this, "cpClassification", true);
        } else if (cparam instanceof EnumerationParameter) {
            cpClassification = new ClassificationParameter(this, "cpClassification", true);
        Object classification = ((EnumerationParameter) cparam).getEnumValue().getSelectedItem();
        if (classification instanceof String && !"".equals(classification.toString().trim())) {
          cpClassification.setValue(classification);
        }
        } else if (cparam instanceof ClassificationParameter) {
            cpClassification = (ClassificationParameter) cparam;
       cpClassification.setOptional(true);
     }
        // Null when the stream lacks the field or stored null; a fresh parameter is created so
        // that later code can dereference it.
        cpCheckUnclassified = (BooleanParameter) gf.get("cpCheckUnclassified", null);
        if (cpCheckUnclassified == null) {
            this.cpCheckUnclassified = new BooleanParameter(this, "cpCheckUnclassified");
        } 

        // Same handling for the scope selector, which getModelsInDiscipline and
        // createIssueForClass read.
        cpRequiredInScope = (EnumerationParameter) gf.get("cpRequiredInScope", null);
        if (cpRequiredInScope == null) {
            this.cpRequiredInScope = new EnumerationParameter(this, "cpRequiredInScope", RequiredScope.values());
        } 

  // Same handling for the all-rows switch that check reads.
  cpAllRowsMustMatch = (BooleanParameter)gf.get("cpAllRowsMustMatch", null);
    	if(cpAllRowsMustMatch==null)
    		cpAllRowsMustMatch = new BooleanParameter(this, "cpAllRowsMustMatch");    			    	
  }

  /**
   * Sets up the table editor: column 0 edits a Class, column 1 a Boolean and column 2 a
   * Classification. The column-2 editor comes from cpClassification and is reinstalled whenever
   * that parameter changes.
   */
  protected void initUiComponents() {
	  cpDomain.setRenderer(Ui.getDomainTableCellRenderer());
		// New rows start as SWall with no type requirement.
		Object[] defaultRow = new Object[] {SWall.class, Boolean.FALSE};
		TableParameterSettingPanel pan = ConstraintUtils.setComponentTableParameterSettingsPanel(cpRequiredClasses, 0, defaultRow, false, true);
		JTable myTable = pan.getTable();
		DefaultTableParameterModel tableModel = (DefaultTableParameterModel) myTable.getModel();
		tableModel.setColumnClass(0, Class.class);
		tableModel.setColumnClass(1, Boolean.class);
		tableModel.setColumnClass(2, Classification.class);
		myTable.setDefaultEditor(Class.class, ConstraintUtils.getDefaultClassTableCellEditor(true));
		myTable.setDefaultRenderer(Class.class, ConstraintUtils.getDefaultClassTableCellRenderer());
    // Installed once here and then again on every classification change through the listener
    // registered on the next line.
    setClassificationCellEditor();
    cpClassification.getSettingParameterPanel().addConstraintParameterChangedListener(this);

	}
	
	/**
	 * Keeps the classification column's editor tied to the currently chosen classification scheme.
	 */
	public void parameterChanged(ParameterChangedEvent e) {		
		setClassificationCellEditor();		
	}

	@Override
	protected ConstraintSettingsPanel createSettingsPanel() {
		return new BuildingMustHaveInstancesOfClassConstraintSettingsPanel(this);
	}

  private void setClassificationCellEditor() {
    cpRequiredClasses.getTable().setDefaultEditor(Classification.class, cpClassification.getClassificationTableCellEditor());
  }

  /**
   * Evaluation needs at least one table row and discipline settings that pass preCheckDomains.
   */
  public boolean isEvaluationPossible() {
		if (ConstraintUtils.isEmpty(cpRequiredClasses)) return false;
		return preCheckDomains(ConstraintUtils.getSelectedDisciplines(cpDomain));
	}

	/**
	 * A discipline problem takes precedence in the explanation; otherwise the explanation is about
	 * the table.
	 */
	public String getIrrelevantComment() {
		BuildingIndustryDomains [] disciplines = ConstraintUtils.getSelectedDisciplines(cpDomain);
		if (!preCheckDomains(disciplines)) {
			return ConstraintUtils.getCommonIrrelevantComment(disciplines);
		} 		
		return ConstraintUtils.getCommonIrrelevantComment(cpRequiredClasses);
	} 

  /**
   * Creates a missing-classification problem when the chosen classification name is non-blank but
   * unknown to the ClassificationPlugin, or when no classification resolves and the parameter does
   * not accept an empty value. It then builds noTypesAtAllClasses.
   */
  @Override
  public void preCheck() {
        Classification classification = cpClassification.getClassification();
        if (classification != null) {
            String selectedItem = cpClassification.getClassificationName();
            if (selectedItem != null) {
                selectedItem = selectedItem.trim();
                if (selectedItem.length() > 0) {
                    if (ClassificationPlugin.getInstance().getClassification(selectedItem) == null) {
                        ProblemFactory.createMissingClassificationProblem(this, cpClassification);
                    }
                }
            }
        } else {
            if (!cpClassification.isNotRequiredValue()) {
                ProblemFactory.createMissingClassificationProblem(this, cpClassification);
            }
        }

    Model model = getTargetModel();
    // Rebuilt on each run; createTypeIssues reads it, so check must follow preCheck, and postCheck
    // sets it back to null.
    noTypesAtAllClasses = new HashSet<Class<?>>();
    Iterator<Class<?>> iter = getRequiredClasses().iterator();
    while (iter.hasNext()) {
      Class<SEntity> clazz = (Class<SEntity>) iter.next();
      boolean typeFound = false;
      Enumeration<SEntity> enu = (Enumeration<SEntity>)model.getEntities(clazz);
      while (enu.hasMoreElements()) {
        SEntity ent = enu.nextElement();
        // Only a null type counts as missing here; if every wall has type "", SWall stays out of
        // the set, and createTypeIssues then flags each blank wall individually.
        if(ent.getType(false) != null) {
          typeFound=true;
          break;
        }
      }
      // Example: if no door in the target model has a non-null type, SDoor is added, and any row
      // requiring door types yields one whole-class issue instead of one issue per door.
      if (!typeFound) {
        noTypesAtAllClasses.add(clazz);
      }
    }
  }

    /**
     * Each building is checked against the models chosen by the scope setting, using either the
     * every-row or the one-row path.
     */
    public void check(Entity entity) {
        SBuilding building = (SBuilding) entity;
        if (cpAllRowsMustMatch.getBooleanValue()) {
            checkAllRowsCases(building, getModelsInDiscipline(entity));
        }
        else {
          checkAtLeastOneRowCases(building, getModelsInDiscipline(entity));
        }
    }

    @Override
  public void postCheck() {
    noTypesAtAllClasses = null;
  }

    /**
     * Returns the building's own model for ALL_MODELS; for AT_LEAST_ONE_IN_DISCIPLINE it returns
     * every model under the root whose domain is a selected discipline, or every model when ANY is
     * selected.
     */
    private ArrayList<SModel> getModelsInDiscipline(Entity entity) {
        ArrayList<SModel> modelsInDiscipline = new ArrayList<SModel>();
        SModel m = (SModel) entity.getModel();
        Object allModels = cpRequiredInScope.getEnumValue().getSelectedItem();
        if (RequiredScope.AT_LEAST_ONE_IN_DISCIPLINE.equals(allModels)) {
            // All the required classes/buildings must be found from any one of the models or federated models in the building's discipline.
            Model root = m.getModel();
            SModel[] models = (SModel[]) root.findAll(SModel.class);                              

	        BuildingIndustryDomains[] disciplines = ConstraintUtils.getSelectedDisciplines(cpDomain);
	
	        for (SModel model : models) {
	            for (BuildingIndustryDomains discipline : disciplines) {
	                // If particular problem Discipline is selected, the models must be checked too 
	                if (BuildingIndustryDomains.ANY == discipline ||
	                        discipline.equals(model.getDomain())) {
	                        modelsInDiscipline.add(model);
                    // Breaking after the first matching discipline keeps a model from being added
                    // twice when several disciplines are selected.
                    break;
                }
            }
        }
    } else {
            modelsInDiscipline.add(m);
        }
        return modelsInDiscipline;
    }

    /**
     * Looks for one table row whose class has components without type or classification issues,
     * testing silently with createIssues set to false. With AT_LEAST_ONE_IN_DISCIPLINE the first
     * such row in any model ends the check with no problems. With ALL_MODELS a model that meets a
     * row drops out, and the models left over get the full reporting pass. Example: rows SWall and
     * SDoor, and typed walls in model A, mean no problems for the building.
     */
    private void checkAtLeastOneRowCases(SBuilding building, ArrayList<SModel> modelsInDiscipline) {
        String classificationName = cpClassification.getClassificationName();
        // A blank or unknown name gives a null classification, and then classification tests are
        // skipped.
        Classification classification = ClassificationPlugin.getInstance().getClassification(classificationName);
        boolean allModelsMustMatch = RequiredScope.ALL_MODELS.equals(cpRequiredInScope.getEnumValue().getSelectedItem());

        // A copy that starts with every searched model; models that meet some row are removed from
        // it.
        ArrayList<SModel> problematicModels = new ArrayList<SModel>(modelsInDiscipline);
        DefaultTableParameterModel tm = cpRequiredClasses.getTableModel();
        for (SModel m : modelsInDiscipline) {
            for (int i = 0; i < tm.getRowCount(); i++) {
                Class<?> clazz = (Class<?>) tm.getValueAt(i, BuildingMustHaveInstancesOfClassConstraint.COMPONENTTYPECOLUMN);
                if (clazz != null) {
                    if (clazz == Entity.class) clazz = SEntity.class;
  
                    Collection<SEntity> components = getClassComponents(m, clazz);
  
                    Boolean typeRequired = (Boolean)tm.getValueAt(i, BuildingMustHaveInstancesOfClassConstraint.ISTYPEREQUIREDCOLUMN);          
                    boolean typeStatus = typeRequired != null ? typeRequired.booleanValue() : false;
  
                    String reqClassificationName = (String)tm.getValueAt(i, BuildingMustHaveInstancesOfClassConstraint.CLASSIFICATIONCOLUMN);
  
                    boolean issuesFound = false;
                    // If required check types
                    if (typeStatus) {
                         // True when the class has no typed instance in the target model at all,
                         // or when some component has a null or blank type.
                         issuesFound = this.createTypeIssues(clazz, building, components, false);
                    }
                    
                    // Look if at least one of the components belongs to the defined classification. 
                    // If yes no problems for this class/rule are given
                    if(classification != null && !issuesFound) {
                        // True only when the row names a classification and no accepted component
                        // matches it; a blank row name gives false.
                        issuesFound |= this.createClassificationIssues(classification, reqClassificationName, components,
                                                    clazz, building, false);
                    }            
                    
                    // A row with no components is never met, even though it raised no type or
                    // classification issue.
                    if (!components.isEmpty() && !issuesFound) {
                        if (allModelsMustMatch) {
                            problematicModels.remove(m);
                            // The remaining rows are skipped for this model, since one met row is
                            // enough, and the search moves on to the next model.
                            break;
                        } else {
                            return;
                        }
                    }
                }
            }
        }
        // In AT_LEAST_ONE_IN_DISCIPLINE mode, reaching this point means no model met any row, so
        // every model gets full reporting; in ALL_MODELS mode only the unmet ones do.
        if (!problematicModels.isEmpty()) {
            checkAllRowsCases(building, problematicModels);
        }
    }

  /**
   *  Checks if any instance of each class selected in the table can be found from the given models. The result
   *  of this check is shown by this constraint's problems in the results view.
   * @param building The target Building
   * @param modelsInDiscipline The models searched for the required classes
   */
    private void checkAllRowsCases(SBuilding building, ArrayList<SModel> modelsInDiscipline) {
        // A blank or unknown classification name yields null, and then neither the classification
        // issues nor the unclassified issues are produced.
        String classificationName = cpClassification.getClassificationName();
        Classification classification = ClassificationPlugin.getInstance().getClassification(classificationName);

        DefaultTableParameterModel tm = cpRequiredClasses.getTableModel();
        for (int i = 0; i < tm.getRowCount(); i++) {
            Class<?> clazz = (Class<?>) tm.getValueAt(i, BuildingMustHaveInstancesOfClassConstraint.COMPONENTTYPECOLUMN);
            if (clazz != null) {

                if (clazz == Entity.class) clazz = SEntity.class;          
                // Collect components from all relevant models
                Collection<SEntity> components = new HashSet<SEntity>();
                for (SModel m : modelsInDiscipline) {
                    components.addAll(getClassComponents(m, clazz));
                }
                if (components.isEmpty()) {
                    // A single problem is raised for the class, with every searched model
                    // attached.
                    createIssueForClass(clazz, modelsInDiscipline);
                } else {
                    Boolean typeRequired = (Boolean)tm.getValueAt(i, BuildingMustHaveInstancesOfClassConstraint.ISTYPEREQUIREDCOLUMN);          
                    boolean typeStatus = typeRequired != null ? typeRequired.booleanValue() : false;
  
                    String reqClassificationName = (String)tm.getValueAt(i, BuildingMustHaveInstancesOfClassConstraint.CLASSIFICATIONCOLUMN);
  
                    // If in any model in discipline exists the required class then check components for type and classification 
                    if (typeStatus) {
                        // Produces either one whole-class issue, if the class is in
                        // noTypesAtAllClasses, or one issue per component whose type is null or
                        // blank.
                        this.createTypeIssues(clazz, building, components, true);
                    }

                    if (classification != null) {
                        // Attaches a problem to the building when no component matches the row's
                        // classification name; rows with a blank name produce nothing.
                        this.createClassificationIssues(classification, reqClassificationName, components, clazz, building, true);

                        // Unclassified reporting also depends on the checkbox and, by nesting, on
                        // a classification being set.
                        if (cpCheckUnclassified.getBooleanValue()) {
                            createUnclassifiedIssues(classification, components, clazz);
                        }
                    }
                }
            }
        }
    }

    /**
     * Returns the instances of clazz in the model that are elements or spaces, excluding openings;
     * each enumerated entity is cast to SEntity.
     */
    private Collection<SEntity> getClassComponents(SModel model, Class<?> clazz) {
        Collection<SEntity> components = new HashSet<SEntity>();
        Enumeration<?> ents = model.getEntities(clazz);
        while (ents.hasMoreElements()) {
            SEntity entity = (SEntity) ents.nextElement();
            // Example: an Entity row, searched as SEntity, keeps every element and space but never
            // an opening.
            if (!(entity instanceof SElement ||  entity instanceof SSpace) || entity instanceof SOpening) continue;

            components.add(entity);
        }
        return components;
    }

    /**
     * Returns true when the row names a classification and none of the components accepted by the
     * classification filter has a name that satisfies Operators.MATCHES. A blank row name returns
     * false, and the scan stops at the first match.
     */
    private boolean createClassificationIssues(Classification classification, String reqClassificationName, Collection<SEntity> components,
            Class<?> clazz, SBuilding building, boolean createIssues) {
        boolean matches = false;
        if (reqClassificationName != null && reqClassificationName.trim().length() > 0) 
        {
            EntityFilterInterface filter = classification.getFilter();
          Iterator<SEntity> iterator = components.iterator();
          while(iterator.hasNext() && !matches) {
            SEntity component = iterator.next();
                if (filter.accept(component)) 
                {
                    String name = classification.getClassification(component);
                    matches = Operators.MATCHES.accept(name, reqClassificationName);
                }
            }
            // Only the reporting pass raises the problem; the silent pass just uses the return
            // value.
            if (!matches && createIssues) {
                createNoComponentMatchingClassificationFound(clazz, building, classification, reqClassificationName);
            }
        }
      
      return !matches;
    }

    /**
     * Collects the components the filter accepts but for which the classification returns a null
     * name, and reports them together in one problem for the class.
     */
    private void createUnclassifiedIssues(Classification classification, Collection<SEntity> components, Class<?> clazz) {
    EntityFilterInterface filter = classification.getFilter();
    HashSet<SEntity> unclassified = new HashSet<SEntity>();
    Iterator<SEntity> iterator = components.iterator();
    while(iterator.hasNext()) {            	
      SEntity component = iterator.next();
            if (filter.accept(component)) {
                String name = classification.getClassification(component);
                if (name == null)
                    unclassified.add(component);
            }
        }
        if (!unclassified.isEmpty()) {
            createUnclassifiedProblem(clazz, classification, unclassified);
        }
    }
    
    /**
     * With createIssues false, returns at the first untyped component so the caller only learns
     * whether an issue exists; with true it reports each one. The whole-class test uses
     * noTypesAtAllClasses, which preCheck built from the target model, while the per-component
     * test uses only the components passed in.
     */
    private boolean createTypeIssues(Class<?> clazz, SBuilding building, Collection<SEntity> components, boolean createIssues) {
        if(noTypesAtAllClasses.contains(clazz)) {
            if(createIssues) createNoTypeAtAllIssue(clazz, building);
            return true;
        }
        else {
            boolean found = false;
            Iterator<SEntity> iterator = components.iterator();
            while(iterator.hasNext()) {            	
                SEntity ent = iterator.next();
                String type = ent.getType(false);
                // Null types go to the no-type problem and blank types to the undefined-type
                // problem through createProblemToEntity.
                if (type == null || type.trim().length() == 0) {
                    found=true;
                    if (createIssues) {
                        createProblemToEntity(ent, type);
                    } else {
                        break;
                    }
                }
             }
             return found;
        }
    }
    
    /**
     * Builds the problem key as "Unclassified.<classification>.<class name>", or as
     * "UnclassifiedAny..." for Entity and SEntity rows. The category is fetched before the suffix
     * is added, so both variants share the "Unclassified" category.
     */
    private void createUnclassifiedProblem(Class<?> clazz, Classification classification, HashSet<SEntity> unclassified) {
        String className = SEntity.getLocalizedClassName(clazz);
        String problemKey = "Unclassified";
        ProblemCategory category = this.getCategory(problemKey);
        category.setName(this.getString(problemKey + ".CategoryName"));
        
        // A row for any component uses the "Any" texts instead of the texts for a named class.
        if (clazz == Entity.class || clazz == SEntity.class) {
            problemKey = problemKey + "Any";
        }

		Object[] args = new Object[] {className};            		
		Problem prob = this.createProblem(problemKey + "." + classification + "." + className, IssueSeverity.NORMAL); 
		prob.setName(this.getString(problemKey + ".ProblemName", args)); 
		prob.setGeneratedComment(this.getString(problemKey + ".ProblemComment", args));
        
		prob.addInvolvedEntities(unclassified);
        category.addIssue(prob);
    }

    /**
     * Uses one category per classification name and keys the problem by building id and required
     * name, so each building gets one problem per required classification name.
     */
    private void createNoComponentMatchingClassificationFound(Class<?> probClass, SBuilding building, Classification classification, String reqClassificationName) {
      String catKey = NO_CLASSIFICATION + classification.getName();
      ProblemCategory category = this.getCategory(catKey);
      category.setName(this.getString(NO_CLASSIFICATION + ".Cat", new Object[] {classification.getLocalizedName()}));

      String problemKey = NO_CLASSIFICATION + building.getId() + reqClassificationName;
      Problem problem = this.createProblem(problemKey, IssueSeverity.NORMAL);
      // For an any-component row the class argument is empty, so the message names only the
      // building, the classification and the required name.
      Object[] args = new Object[] {building.getDisplayName(), probClass != SEntity.class ? SEntity.getLocalizedClassName(probClass) : "", classification.getLocalizedName(), reqClassificationName};  
      problem.setName(MessageFormat.format(this.getString(NO_CLASSIFICATION + ".Name"), args));        
      problem.setGeneratedComment(MessageFormat.format(this.getString(NO_CLASSIFICATION + ".Desc"), args));
        
      problem.addEntity(building);        
      category.addIssue(problem);
    }

    /**
     * Method to create the error messages that are presented in the Violation View.
     * @param probClass A class that needs to have an instance to fulfill the constraint
     * @param models The models in which no instance of the class was found
     */
    private void createIssueForClass(Class<?> probClass, ArrayList<SModel> models) {
		// Keys the problem by the selected discipline, or by "MANY" when several disciplines are
		// selected, in the discipline scope; otherwise it keys it by the first model's id. In
		// ALL_MODELS scope the models come from getModelsInDiscipline, which yields only the
		// building's model. Example: one discipline selected and an SWall row give
		// "NoComponentsInDisc" plus that discipline plus the class's toString.
		boolean atLeastOne = RequiredScope.AT_LEAST_ONE_IN_DISCIPLINE.equals(cpRequiredInScope.getEnumValue().getSelectedItem());
        String catKey = atLeastOne ? "NoComponentsInDisc" : "NoComponents";
        ProblemCategory category = this.getCategory(catKey);
        category.setName(this.getString(catKey + "Cat"));

        BuildingIndustryDomains[] disciplines = ConstraintUtils.getSelectedDisciplines(cpDomain);
        String problemKey;
        if (atLeastOne) {
            problemKey = catKey + (disciplines.length > 1 ? "MANY" : disciplines[0].toString()) + probClass;
        } else {
            problemKey = catKey + models.get(0).getId() + probClass;
        }

        Problem problem = this.createProblem(problemKey, IssueSeverity.NORMAL);

        Object[] args;
        if (atLeastOne) {
            args = new Object[] { SEntity.getLocalizedClassName(probClass) };
        } else {
            args = new Object[] { SEntity.getLocalizedClassName(probClass), models.get(0).getDisplayName()};
        }
        problem.setName(MessageFormat.format(this.getString(catKey + "Name"), args));
        problem.setGeneratedComment(MessageFormat.format(this.getString(catKey + "Desc"), args));

        // The models are attached as the problem entities, and getComponentsWithProblems expands
        // them into their buildings.
        for (SModel model : models) {
            problem.addEntity(model);
        }
        category.addIssue(problem);
    }

    /**
     * A null type and a present but blank type get separate problems.
     */
    private void createProblemToEntity(SEntity entity, String type) {
        if (type == null) {
            createNoTypeProblemtoEntity(entity);
        } else {
            createUndefinedTypeProblemToEntity(entity);
        }
    }

    /**
     * One problem per concrete entity class, keyed "noTypes" plus the class's toString; each
     * untyped entity of that class is added to it.
     */
    private void createNoTypeProblemtoEntity(SEntity entity) {
        String catKey = BuildingMustHaveInstancesOfClassConstraint.NO_TYPES;
        ProblemCategory category = this.getCategory(catKey);
        category.setName(this.getString(BuildingMustHaveInstancesOfClassConstraint.NO_TYPES + "Cat"));

        String problemKey = BuildingMustHaveInstancesOfClassConstraint.NO_TYPES + entity.getClass().toString();
        Problem problem = this.createProblem(problemKey, IssueSeverity.NORMAL);

        Object[] args = new Object[] {SEntity.getLocalizedClassName(entity.getClass()) };
        problem.setName(MessageFormat.format(this.getString(BuildingMustHaveInstancesOfClassConstraint.NO_TYPES + "Name"), args));
        problem.setGeneratedComment(MessageFormat.format(this.getString(BuildingMustHaveInstancesOfClassConstraint.NO_TYPES + "Desc"), args));

        problem.addEntity(entity);

        category.addIssue(problem);
    }
    
    /**
     * Like the no-type problem, but keyed and worded with the undefinedTypes prefix for entities
     * whose type is present but blank.
     */
    private void createUndefinedTypeProblemToEntity(SEntity entity) {
        String catKey = BuildingMustHaveInstancesOfClassConstraint.NO_TYPES;
        ProblemCategory category = this.getCategory(catKey);
        category.setName(this.getString(BuildingMustHaveInstancesOfClassConstraint.UNDEFINED_TYPES + "Cat"));

        String problemKey = BuildingMustHaveInstancesOfClassConstraint.UNDEFINED_TYPES + entity.getClass().toString();
        Problem problem = this.createProblem(problemKey, IssueSeverity.NORMAL);

        Object[] args = new Object[] {SEntity.getLocalizedClassName(entity.getClass()) };
        problem.setName(MessageFormat.format(this.getString(BuildingMustHaveInstancesOfClassConstraint.UNDEFINED_TYPES + "Name"), args));
        problem.setGeneratedComment(MessageFormat.format(this.getString(BuildingMustHaveInstancesOfClassConstraint.UNDEFINED_TYPES + "Desc"), args));

        problem.addEntity(entity);

        category.addIssue(problem);
    }

  /**
   * The whole-class issue involves every instance of the class in the target model together with
   * the building, keyed once per class.
   */
  private void createNoTypeAtAllIssue(Class<?> aClass, SBuilding building) {
        String catKey = BuildingMustHaveInstancesOfClassConstraint.NO_TYPES;
        ProblemCategory category = this.getCategory(catKey);
        category.setName(this.getString(BuildingMustHaveInstancesOfClassConstraint.NO_TYPES_ALL + "Cat"));

        String problemKey = BuildingMustHaveInstancesOfClassConstraint.NO_TYPES_ALL + aClass.toString();
        Problem problem = this.createProblem(problemKey, IssueSeverity.NORMAL);

        Object[] args = new Object[] {SEntity.getLocalizedClassName(aClass) };
        problem.setName(MessageFormat.format(this.getString(BuildingMustHaveInstancesOfClassConstraint.NO_TYPES_ALL + "Name"), args));
        problem.setGeneratedComment(MessageFormat.format(this.getString(BuildingMustHaveInstancesOfClassConstraint.NO_TYPES_ALL + "Desc"), args));

        // Instances are taken from the target model, matching the model preCheck used to decide
        // that none of them has a type.
        Enumeration<?> enu = this.getTargetModel().getEntities(aClass);
        while (enu.hasMoreElements()) {
            SEntity ent = (SEntity) enu.nextElement();
            problem.addEntity(ent);
        }

        problem.addEntity(building);
        category.addIssue(problem);
    }

    /**
     * Returns a collection of classes that must have a component with or without a type 
     * @return A Collection consisting of classes that must be found from the model
     */
    private HashSet<Class<?>> getRequiredClasses() 
    {
      // Leaves out null and Entity rows, so the Entity row never enters noTypesAtAllClasses and
      // the report does not count every entity; each class appears once, however many rows list
      // it.
      HashSet<Class<?>> classes = new HashSet<Class<?>>();
      DefaultTableParameterModel tm = cpRequiredClasses.getTableModel();
      for (int i = 0; i < tm.getRowCount(); i++) {
            Class<?> clazz = (Class<?>) tm.getValueAt(i, BuildingMustHaveInstancesOfClassConstraint.COMPONENTTYPECOLUMN);
            if (clazz != null && clazz != Entity.class) {
            	classes.add(clazz);
            }
    }
      return classes;
  }

  /**
   * Method getReportParameters. Creates a report that shows component type and count in a given
   * building model
   * @return the parameter array
   */
  public ConstraintParameter[] getReportParameters() {
    // No report is produced before the rule has been checked or when no model is loaded.
    if (!this.isChecked() || ProductModelFactory.getInstance().getModel() == null) {
      return null;
    }

    // Each collector is both key and value, so a fresh probe with the same class and type finds
    // the stored collector whose count is incremented.
    HashMap<TypeClassCollector,TypeClassCollector> typesAndEnts = new HashMap<TypeClassCollector,TypeClassCollector>(); 
    
  Iterator<Class<?>> iter = this.getRequiredClasses().iterator();
    while (iter.hasNext()) {      	
      this.addComponentsToTable(iter.next(), typesAndEnts);
    }

    Collection<TypeClassCollector> values = typesAndEnts.values();
    // Null means there is nothing to report, for example when no instance of any listed class
    // exists.
    if (values.isEmpty()) return null;
    
    ArrayList<TypeClassCollector> sorted = new ArrayList<TypeClassCollector>(values);
    // Rows are sorted by localized class name, then by type ignoring case.
    Collections.sort(sorted);
    Vector<Object> rows = new Vector<Object>(sorted.size());
    
    Iterator<TypeClassCollector> iter1 = sorted.iterator();
    while (iter1.hasNext()) {
        TypeClassCollector collect = iter1.next();
        Vector<Object> rowdata = new Vector<Object>(3);
        rowdata.add(0,collect.getLocalizedClass());
        rowdata.add(1,collect.type);
        rowdata.add(2, new Integer(collect.count));
          
      rows.add(rowdata);
    }

    TableParameter reportParameter = new TableParameter(this,
        "componentReport",new String[] {"Class","Type","Count"});
    // The report table is only returned, not kept among the rule's control parameters.
    removeControlParameter(reportParameter);
    DefaultTableParameterModel tm = reportParameter.getTableModel();
    tm.setDataVector(rows);
    // Declaring the count column as Integer lets the table render and sort it as a number.
    tm.setColumnClass(2, Integer.class);
    return new ConstraintParameter[] {reportParameter};
  }

  /**
   * Counts the instances of exactly clazz (subclass instances are skipped) per type, but only in
   * models whose domain is a selected discipline or when ANY is selected; the type is read with
   * getType(true).
   */
  private void addComponentsToTable(Class<?> clazz, HashMap<TypeClassCollector,TypeClassCollector> types) {
    Enumeration<?> enu = this.getTargetModel().getEntities(clazz);
    while (enu.hasMoreElements()) {
        SEntity item = (SEntity)enu.nextElement();
        if (!item.getClass().equals(clazz)) continue;

        SModel m = (SModel) item.getModel();
        for (BuildingIndustryDomains discipline : ConstraintUtils.getSelectedDisciplines(cpDomain)) {
          if(discipline == BuildingIndustryDomains.ANY || discipline == m.getDomain()) {
            String type = item.getType(true);
            // Example: three walls of type W1 in a selected discipline give one collector, created
            // with count 1 and then incremented twice, so the row shows 3.
            TypeClassCollector current = new TypeClassCollector(clazz,type);
            TypeClassCollector mapped = types.get(current);
            if (mapped != null)   {
              mapped.count++;
            } else {
              types.put(current, current);
            }
            // Stopping at the first matching discipline counts each instance only once when
            // several disciplines match.
            break;
          }
        }
      }
    }

    /**
     * Starts at 1 and, for each row, subtracts 0.2 when the target model has no component of the
     * class. Otherwise it subtracts 0.02 if any problem entity is of that class, plus 0.1 times
     * the share of such entities; the result is floored at 0. Example: 4 of 10 walls in problems
     * give 1 − 0.02 − 0.1 × 0.4 = 0.94.
     */
    public double getScore() 
    {
        // If issues regarding this constraint are found
        // check how many components in the former category
        // Take into account what class is wanted to exist in the building
        Collection<Category> cats = this.getCategories();
        // No categories means no problems were raised, so the score is full.
        if(cats.size() == 0) return 1d;

        Iterator<Category> ite = cats.iterator();
        HashSet<Issue> problems = new HashSet<Issue>();
        HashSet<Entity> probComps = new HashSet<Entity>();
        while (ite.hasNext()) {
            Category cat = ite.next();
            problems.addAll(cat.getIssues());
            Iterator<Issue> ite2 = cat.getIssues().iterator();
            while (ite2.hasNext()) {
                // Every issue in these categories is treated as a Problem so that all of its
                // involved entities can be gathered.
                Problem prob = (Problem)ite2.next();
                probComps.addAll(prob.getAllInvolvedEntities());
            }
        }

        DefaultTableParameterModel mod = this.cpRequiredClasses.getTableModel();
        double typeRequiredFactor = 0.1;
        double classRequiredFactor = 0.2;
        double firstComponentWithoutType = 0.02;

        double score = 1d;
        for(int i=0; i<mod.getRowCount(); i++) {
            Class<?> clazz = (Class<?>) mod.getValueAt(i, BuildingMustHaveInstancesOfClassConstraint.COMPONENTTYPECOLUMN);
            if (getTargetModel().getComponentCount(clazz, true) == 0) {
                score -= classRequiredFactor;
            }
            else {
                int probCount = 0;
                Iterator<Entity> ite2 = probComps.iterator();
                while (ite2.hasNext()) {
                    // Subclass instances count toward their row's class, so an Entity row counts
                    // every problem entity.
                    if(clazz.isAssignableFrom(ite2.next().getClass())) probCount++;
                }
                if(probCount>0) {
                    score -= firstComponentWithoutType;
                }

            score -= typeRequiredFactor * ((double)probCount / getTargetModel().getComponentCount(clazz, true)); 
            }
        }
        // Many failing rows can push the sum below zero, hence the floor.
        if (score<0d) score=0d;
        return score;
    }

  /**
   * <p>
   * Used for collecting component and type objects for the target model for generating component
   * reports
   * </p>
   */
  private static class TypeClassCollector implements Comparable<TypeClassCollector>
  {
    private final Class<?> clazz;
    private final String type;
    /**
     * Starts at 1 because a collector is stored on the first occurrence of its class and type.
     */
    private int count = 1;
    /**
     * Cached by getLocalizedClass, since sorting compares the localized names repeatedly.
     */
    private String localizedClazz = null;

    /**
     * Constructor
     * 
     * @param compClass
     * @param aType
     */
    private TypeClassCollector(Class<?> compClass, String aType)
    {
      this.clazz = compClass;
      this.type = aType;
    }

    /**
     * @see java.lang.Object#equals(java.lang.Object)
     */
    public boolean equals(Object obj)
    {
      TypeClassCollector other = (TypeClassCollector)obj;
      // Equal when the class is identical and the type strings are equal, which is what the map
      // lookup in addComponentsToTable relies on.
      return clazz == other.clazz && type.equals(other.type);
    }

    /**
     * @see java.lang.Object#hashCode()
     */
    public int hashCode()
    {
      // Built from the same two fields as equals, so equal collectors hash alike.
      return clazz.hashCode() + type.hashCode();
    }

    private String getLocalizedClass()
    {
      if (localizedClazz == null) localizedClazz = SEntity.getLocalizedClassName(clazz);
      return localizedClazz;
    }

    /**
     * @see java.lang.Comparable#compareTo(java.lang.Object)
     */
    public int compareTo(TypeClassCollector other)
    {
      // Orders by localized class name first, and by type ignoring case only for the same name.
      int result = getLocalizedClass().compareTo(other.getLocalizedClass());
      if (result == 0) result = type.compareToIgnoreCase(other.type);
      return result;
    }
  }
  
}
