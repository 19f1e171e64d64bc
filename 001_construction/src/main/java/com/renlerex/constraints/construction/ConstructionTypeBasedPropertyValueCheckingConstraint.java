package com.renlerex.constraints.construction;

import com.renlerex.sae.greenox.ConstraintParameter;
import com.renlerex.sae.greenox.ConstraintParameterSettingPanel;
import com.renlerex.sae.greenox.ConstraintToolsPanel;
import com.renlerex.sae.greenox.DefaultConstraint;
import com.renlerex.sae.greenox.EnumerationParameter;
import com.renlerex.sae.greenox.Problem;
import com.renlerex.sae.greenox.ProblemCategory;
import com.renlerex.sae.greenox.RealParameter;
import com.renlerex.sae.greenox.RealParameterSettingPanel;
import com.renlerex.sae.greenox.TableParameter;
import com.renlerex.sae.greenox.TableParameterSettingPanel;
import com.renlerex.sae.redox.DoubleProperty;
import com.renlerex.sae.redox.Entity;
import com.renlerex.sae.redox.IntegerProperty;
import com.renlerex.sae.redox.Model;
import com.renlerex.sae.redox.Property;
import com.renlerex.sae.renlerex.SEntity;
import com.renlerex.sae.renlerex.SType;
import com.renlerex.sae.renlerex.construction.SBeam;
import com.renlerex.sae.renlerex.construction.SBuildingStorey;
import com.renlerex.sae.renlerex.construction.SColumn;
import com.renlerex.sae.renlerex.construction.SDoor;
import com.renlerex.sae.renlerex.construction.SFurniture;
import com.renlerex.sae.renlerex.construction.SLightFixture;
import com.renlerex.sae.renlerex.construction.SObject;
import com.renlerex.sae.renlerex.construction.SOpening;
import com.renlerex.sae.renlerex.construction.SRoof;
import com.renlerex.sae.renlerex.construction.SSlab;
import com.renlerex.sae.renlerex.construction.SSpace;
import com.renlerex.sae.renlerex.construction.SStair;
import com.renlerex.sae.renlerex.construction.SWall;
import com.renlerex.sae.renlerex.construction.SWindow;
import com.renlerex.sae.renlerex.construction.ui.ComponentParameter;
import com.renlerex.sae.renlerex.construction.util.ConstructionUtils;
import com.renlerex.sae.ui.ParameterChangedEvent;
import com.renlerex.sae.ui.ParameterChangedListener;
import com.renlerex.sae.util.LocalizedString;
import com.renlerex.saf.plugins.unitsettingplugin.LengthFormat;
import com.renlerex.saf.plugins.unitsettingplugin.UnitSettingPlugin;

import java.awt.Component;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.math.BigDecimal;
import java.text.FieldPosition;
import java.text.Format;
import java.text.MessageFormat;
import java.text.NumberFormat;
import java.text.ParsePosition;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Vector;

import javax.swing.DefaultComboBoxModel;
import javax.swing.JList;
import javax.swing.plaf.basic.BasicComboBoxRenderer;
import javax.swing.table.DefaultTableModel;

/**
 * This constraint class is to check the value of a specific property in case of a pre-defined
 * construction type.
 * 
 */
public class ConstructionTypeBasedPropertyValueCheckingConstraint extends DefaultConstraint
    implements ParameterChangedListener {
  private static final long serialVersionUID = 6330756142608488968L;

  /**
   * Streams that lack this field read it as 0 and get their value cells converted in readObject.
   */
  private int versionOnStream = 1;

  private static final int CONSTRUCTION_TYPE = 0;
  private static final int VALUE = 1;

  /**
   * Decimal places kept for the average and the standard deviation.
   */
  private static final int SCALE = 5;
  /**
   * Deviations at or below this use the absolute set points in place of statistical ones.
   */
  private static final double DEVIATION_TRESHOLD = 0.0001;

  /** Index for lowest range -- 0 */
  private static final int MIN_VALUE = 0;
  /** Index for highest range -- 1 */
  private static final int MAX_VALUE = 1;

  /**
   * Share of the target added beyond twice the tolerance to reach the outer 'much' set points.
   */
  private static final double FACTOR = 0.35;

  /**
   * Operator indices. They follow the order of operatorNames and operatorValues, not the
   * FuzzyVariable class indices.
   */
  private static final int LESS = 0;
  private static final int lESS_OR_EQUAL = 1;
  private static final int EQUAL = 2;
  private static final int MORE_OR_EQUAL = 3;
  private static final int MORE = 4;

  transient String problemPropertyName;

  private transient Vector entityPool = null;
  private transient Vector constructionTypes = null;
  private transient double[] outputGrades = null;

  /**
   * Maps an entity unique id to its five visualization grades. Unlike the other buffers it is not
   * transient.
   */
  private HashMap gradesForEntities = new HashMap();

  // Constraint's name, description and issue name.
  private static LocalizedString constraintName = new LocalizedString("en",
      "Construction Type Based Property Constraint");
  private static LocalizedString constraintDescription = new LocalizedString("en",
      "This rule checks that the value of a specified property on a component complies with a "
          + "rule set for the component's constructiontype, e.g. the thickness of walls with the "
          + "construction type 'EW-1' must be 300mm. Components with unlisted construction types are"
          + " not checked.");
  /**
   * Indexed by the issue class 0..4.
   */
  private static LocalizedString[] issueNames = {
      new LocalizedString("en", "{0} {1} -property values are much less than {2}"),
      new LocalizedString("en", "{0} {1} -property values are less than {2}"),
      new LocalizedString("en", "{0} {1} -property values are equal than {2}"),
      new LocalizedString("en", "{0} {1} -property values are more than {2}"),
      new LocalizedString("en", "{0} {1} -property values are much more than {2}")};

  private static LocalizedString issueComment1 = new LocalizedString("en",
      "{0} {1} -property values are {2}, they should be {3} {4} +/- tolerance {5}");
  private static LocalizedString issueComment2 = new LocalizedString("en",
      "{0} {1} -property values are between {2} - {3}, they should be {4} {5} +/- tolerance {6}");

  // Issue's operator names.
  private static LocalizedString[] operatorNames =
      {new LocalizedString("en", "Less than"), new LocalizedString("en", "Less than or equal to"),
          new LocalizedString("en", "Equal to"), new LocalizedString("en",
              "More than or equal to"), new LocalizedString("en", "More than")};
  // Visualization color names
  private static LocalizedString[] colorNames =
      {new LocalizedString("en", "Much less"), new LocalizedString("en", "Less"),
          new LocalizedString("en", "Equal"), new LocalizedString("en", "More"),
          new LocalizedString("en", "Much more")};

  private static LocalizedString categoryName = new LocalizedString("en",
      "{0} components fail criteria for: {1} {2} is {3} {4}");

  private static LocalizedString irrelevantCommentNoComps = new LocalizedString("en",
      "The model doesn''t contain any {0} components");
  /**
   * '' is MessageFormat's escape for a single apostrophe.
   */
  private static LocalizedString irrelevantCommentNoValues = new LocalizedString("en",
      "Can''t calculate a value for the property {0}");

  // Strings for parameters
  private static LocalizedString componentName = new LocalizedString("en", "Component:");
  private static LocalizedString propertyName = new LocalizedString("en", "Property:");
  private static LocalizedString operatorName = new LocalizedString("en", "Operator:");
  private static LocalizedString toleranceName = new LocalizedString("en", "Tolerance:");
  private static LocalizedString targetValuesName = new LocalizedString("en", "Target Values:");

  private static LocalizedString componentDescription =
      new LocalizedString("en", "The component type to check");
  private static LocalizedString propertyDescription = new LocalizedString("en",
      "The property for which the rule is defined");
  private static LocalizedString operatorDescription =
      new LocalizedString("en", "Operator of the property rule");
  private static LocalizedString toleranceDescription =
      new LocalizedString("en", "Tolerance for the evaluation of the rule");
  private static LocalizedString targetValuesDescription = new LocalizedString("en",
      "This table contains the target values for each construction type");

  //  Value containers for parameters
  private transient Vector componentValues = new Vector();
  private transient Vector propertyValues = new Vector();
  private transient Vector operatorValues = new Vector();

  /** Column header names for the target value table. */
  private static LocalizedString[] columnNames =
      {new LocalizedString("en", "Construction Type"), new LocalizedString("en", "Value")};

  /* Parameters for this constraint */
  public ComponentParameter component = new ComponentParameter("component", componentName,
      componentDescription, componentValues, this);
  public EnumerationParameter property = new EnumerationParameter("property", propertyName,
      propertyDescription, propertyValues);
  public EnumerationParameter operator = new EnumerationParameter("operator", operatorName,
      operatorDescription, operatorValues);
  public RealParameter tolerance = new RealParameter("tolerance", toleranceName,
      toleranceDescription, new Double(0));
  public TableParameter targetValues = new TableParameter("target", targetValuesName,
      targetValuesDescription, columnNames);

  private static LocalizedString newTypeName = new LocalizedString("en", "<New type>");

  /**
   * Gates property-change handling in parameterChanged.
   */
  private transient boolean classIsReady = true;

  private transient MultiQuantityFormat multiFormat;

  // Dummy components for quantity filter field accessing
  private static final Class[] componentClasses = {SWall.class, SSlab.class, SRoof.class,
      SColumn.class, SBeam.class, SWindow.class, SDoor.class, SSpace.class, SObject.class,
      SFurniture.class, SStair.class, SLightFixture.class};

  /**
   * Filled in the static block. A slot stays null if its class cannot be instantiated.
   */
  private static final SEntity[] dummyComponents =
      new SEntity[ConstructionTypeBasedPropertyValueCheckingConstraint.componentClasses.length];

  static {
    // Initialize dummy components to allow quantity filter field accessing without real entity
    // instance
    for (int i = 0; i < componentClasses.length; i++) {
      try {
        dummyComponents[i] = (SEntity) componentClasses[i].newInstance();
      } catch (IllegalAccessException ex) {
        ex.printStackTrace();
      } catch (InstantiationException ex) {
        ex.printStackTrace();
      }
    }

    constraintName.addValue("fi", "Rakennetyypin mukainen ominaisuussääntö");
    constraintDescription.addValue("fi",
        "Tämä sääntö tarkastaa, että komponentin määritelty ominaisuus vastaa sen rakennetyypille "
            + "asetettua sääntöjoukkoa, esim rakennetyyppiä 'EW-1' olevien seinien paksuus tulee "
            + "olla 300 mm. Komponentit joilla ei ole määriteltyä rakennetyyppiä jätetään "
            + "huomiotta.");

    issueNames[0].addValue("fi", "{0}, {1} -ominaisuuden arvot ovat paljon pienempiä kuin {2}");
    issueNames[1].addValue("fi", "{0}, {1} -ominaisuuden arvot ovat pienempiä kuin {2}");
    issueNames[2].addValue("fi", "{0}, {1} -ominaisuuden arvot ovat yhtäsuuria kuin {2}");
    issueNames[3].addValue("fi", "{0}, {1} -ominaisuuden arvot ovat suurempia kuin {2}");
    issueNames[4].addValue("fi", "{0}, {1} -ominaisuuden arvot ovat paljon suurempia kuin {2}");

    issueComment1.addValue("fi", "{0}, {1} -ominaisuuden arvot ovat {2}, "
        + "niiden tulisi olla {3} {4} +/- toleranssi {5}");
    issueComment2.addValue("fi", "{0}, {1} -ominaisuuden arvot ovat välillä {2} - {3}, "
        + "niiden tulisi olla {4} {5} +/- toleranssi {6}");

    operatorNames[0].addValue("fi", "Pienempi kuin");
    operatorNames[1].addValue("fi", "Pienempi tai yhtäsuuri kuin");
    operatorNames[2].addValue("fi", "Yhtäsuuri kuin");
    operatorNames[3].addValue("fi", "Suurempi tai yhtäsuuri kuin");
    operatorNames[4].addValue("fi", "Suurempi kuin");

    colorNames[0].addValue("fi", "Paljon pienempi");
    colorNames[1].addValue("fi", "Pienempi");
    colorNames[2].addValue("fi", "Yhtäsuuri");
    colorNames[3].addValue("fi", "Suurempi");
    colorNames[4].addValue("fi", "Paljon suurempi");

    categoryName.addValue("fi",
        "{0} -komponentit eivät läpäisseet kriteeriä: {1}, {2} on {3} {4}");

    irrelevantCommentNoComps.addValue("fi", "Mallissa ei ole yhtään {0} komponenttia");
    irrelevantCommentNoValues.addValue("fi", "Ominaisuuden {0} arvoa ei pystytä laskemaan");

    componentName.addValue("fi", "Komponentti:");
    propertyName.addValue("fi", "Ominaisuus:");
    operatorName.addValue("fi", "Arviointiperuste:");
    toleranceName.addValue("fi", "Toleranssi:");
    targetValuesName.addValue("fi", "Tavoitearvot:");

    componentDescription.addValue("fi", "Tarkastettava komponentti");
    propertyDescription.addValue("fi", "Komponentin ominaisuus, mihin sääntöä sovelletaan");
    operatorDescription.addValue("fi", "Säännön arviointiperuste");
    toleranceDescription.addValue("fi", "Toleranssi, mitä käytetään säännön arvioinnissa");
    targetValuesDescription.addValue("fi",
        "Tämä taulukko sisältää tavoitearvot eri rakennetyypeille");

    columnNames[0].addValue("fi", "Rakennetyyppi");
    columnNames[1].addValue("fi", "Tavoitearvo");

    newTypeName.addValue("fi", "<Uusi tyyppi>");
  }

  /**
   * Constructor
   */
  public ConstructionTypeBasedPropertyValueCheckingConstraint() {
    // Create the component and property value containers
    setName(constraintName);
    setExplanation(constraintDescription);
    setAuthor("Renlerex, Inc");

    componentValues.addAll(Arrays.asList(componentClasses));

    // Set default component's value to wall.
    component.getEnumValue().setSelectedItem(SWall.class);
    // Must come before setProperties, which reads the entity class.
    setEntityClass(SWall.class);

    setProperties();

    operatorValues.add(new Integer(LESS));
    operatorValues.add(new Integer(lESS_OR_EQUAL));
    operatorValues.add(new Integer(EQUAL));
    operatorValues.add(new Integer(MORE_OR_EQUAL));
    operatorValues.add(new Integer(MORE));

    // Set the default value as 'equal'.
    operator.setValue(operatorValues);
    // Selects index EQUAL, which relies on operatorValues being added in constant order.
    // operatorNames, the renderer and checkCriteria use the same indices.
    operator.getEnumValue().setSelectedItem(operator.getEnumValue().getElementAt(EQUAL));


    initUiComponents();
  }

  public String getVersion() {
    return "1.0.8";
  }

  public String getReleaseDate() {
    return "02.12.2003";
  }

  public String getAuthorTag() {
    return "SOL";
  }

  public String getConstraintUID() {
    return "34";
  }

  public Object clone() {
    ConstructionTypeBasedPropertyValueCheckingConstraint retObj =
        (ConstructionTypeBasedPropertyValueCheckingConstraint) super.clone();

    // Sets the copy's format and value column class from its own selected property.
    retObj.setUnitFormaters();

    return retObj;
  }

  /**
   * Returns the control parameters of this constraint.
   */
  public ConstraintParameter[] getControlParameters() {
    return new ConstraintParameter[] {component, property, operator, tolerance, targetValues};
  }

  /**
   *  Returns and constructs the tools panel of this constraint.
   */

  public boolean hasToolsPanel() {
    // The tools panel exists only after a check has produced categories.
    return getCategories().size() != 0;
  }

  public ConstraintToolsPanel getToolsPanel() {
    // The panel gets the live map, which preCheck clears and postCheck fills only for failing
    // entities.
    return new FuzzyValuesVisualizationToolsPanel(this, gradesForEntities, colorNames);
  }

  /**
   * Returns true if the property value of components in the target group is non undefined.
   */
  public boolean isEvaluationPossible() {
    Model model = getTargetModel();
    int count = model.getComponentCount(getEntityClass(), true);
    if (count == 0) {
      return false;
    }
    // Checks that a representative property value can be obtained from all components.
    Enumeration enu = model.getEntities(getEntityClass());
    boolean status = true;
    // Get the selected property name
    String propertyName = (String) property.getEnumValue().getSelectedItem();

    java.lang.reflect.Field field = null;
    while (enu.hasMoreElements()) {
      SEntity ent = (SEntity) enu.nextElement();

      try {
        if (field == null) {
          // The field is looked up once on the first entity's class and then reused. Every entity
          // of the selected class, subclasses included, must therefore expose it.
          field = ent.getClass().getField(propertyName);
        }
        Property myProp = (Property) field.get(ent);
        // Ensure that the property does have some reasonable data.
        myProp.getValue();
        // Evaluation stops at the first component whose status is neither 3 nor 4. The property
        // name is recorded for getIrrelevantComment.
        if ((myProp.getStatus() != 3) &&
            (myProp.getStatus() != 4)) {
          status = false;
          problemPropertyName = propertyName;
        }
      } catch (NoSuchFieldException e) {
        // The property does not exist.
        throw new RuntimeException(e);
      } catch (IllegalAccessException e) {
        throw new RuntimeException(e);
      }

      if (!status) {
        break;
      }
    }

    return status;
  }

  /**
   * Returns the comment that will explain why the evaluation is not possible, depending on
   * whether the group has no components or the property value can't be calculated.
   * @return a comment
   */
  public String getIrrelevantComment() {
    Model model = getTargetModel();
    int count = model.getComponentCount(getEntityClass(), true);
    if (count == 0) {
      String[] args = {SEntity.getLocalizedClassName(getEntityClass())};
      return MessageFormat.format(irrelevantCommentNoComps.getValue(), args);
    }

    // problemPropertyName is set only by isEvaluationPossible. It holds the name from the last
    // failing call, or null if there was none.
    String[] args = {ConstructionUtils.getPropertyLocalizedName(problemPropertyName)};
    return MessageFormat.format(irrelevantCommentNoValues.getValue(), args);
  }

  /**
   * The preCheck method.
   */
  public void preCheck() {
    if (entityPool == null) {
      entityPool = new Vector();
    } else {
      entityPool.clear();
    }
    if (constructionTypes == null) {
      constructionTypes = new Vector();
    } else {
      constructionTypes.clear();
    }

    Iterator rowIterator = targetValues.getTableModel().getDataVector().iterator();

    while (rowIterator.hasNext()) {
      String constructionType = (String) ((Vector) rowIterator.next()).elementAt(CONSTRUCTION_TYPE);
      // Codes are trimmed so that surrounding spaces in the table do not block a match. The table
      // order sets the order in which types are processed.
      constructionTypes.add(constructionType.trim());
    }

    // clear the old visualization values
    gradesForEntities.clear();
  }

  /**
   * The check method.
   * 
   * @param entity The component to be checked.
   */
  public void check(Entity entity) {
    if (entity instanceof SEntity && getEntityClass().isAssignableFrom(entity.getClass())
        && typeIsInTargetValues((SEntity) entity)) {
      // Only entities of the selected class whose type code is listed are pooled. Nothing else is
      // checked.
      entityPool.add(entity);
    }
  }

  /**
   * The postCheck method.
   */
  public void postCheck() {
    // Define temporary buffer for the component values for later calculations.
    SEntity entity = null;
    Vector propertyPool = new Vector();
    double[] absPoints = null;
    HashMap absoluteFuzzies = new HashMap();
    Vector issues = new Vector();
    Vector limitValues = null;
    HashMap issueLimitValues = new HashMap();
    double toleranceValue = 0;

    // Get myTolerance
    toleranceValue = Math.abs(tolerance.getDoubleValue());

    // Loop through construction types.
    Iterator typeIterator = constructionTypes.iterator();
    // Set format default to NumberFormat, this if changed if we are dealing with a real Property
    Format currentFormat = NumberFormat.getInstance();
    // Statistics are built per construction type. Each pass scans the whole pool but uses only
    // entities whose type code equals this entry.
    while (typeIterator.hasNext()) {
      String currentType = (String) typeIterator.next();
      // Get the property values and append them to the property pool
      Iterator entityIterator = entityPool.iterator();
      while (entityIterator.hasNext()) {
        entity = (SEntity) entityIterator.next();
        // If formatter is not set yet, get it
        if (currentFormat instanceof NumberFormat) {
          String propName = (String) property.getEnumValue().getSelectedItem();
          try {
            Property property = (Property) getEntityClass().getField(propName).get(entity);
            currentFormat = getUnitFormatForProperty(property);
          } catch (Exception e) {
            // Should be our internal programming error
            e.printStackTrace();
          }
        }
        SType entityType = (SType) entity.type.getValue();
        // Table codes were trimmed in preCheck, but the entity's code is compared as it is.
        if (currentType.equals(entityType.code.getStringValue())) {
          double propertyValue = getValueForProperty(entity);
          propertyPool.add(new Double(propertyValue));
          double targetValue = getTargetValueForProperty(entity);

          absPoints = new double[5];
          // Absolute set points around the target: twice the tolerance bounds the equal zone, and
          // a further 35 % of the target reaches the 'much' classes. With target 300 and tolerance
          // 10 the points are 175, 280, 300, 320, 425. The target depends only on the type code,
          // so every entity of one type gets the same points.
          absPoints[0] = targetValue - ((2 * toleranceValue) + (FACTOR * Math.abs(targetValue)));
          absPoints[1] = targetValue - 2 * toleranceValue;
          absPoints[2] = targetValue;
          absPoints[3] = targetValue + 2 * toleranceValue;
          absPoints[4] = targetValue + ((2 * toleranceValue) + (FACTOR * Math.abs(targetValue)));
          FuzzyVariable absoluteFuzzy = new FuzzyVariable(absPoints);

          absoluteFuzzies.put(entity, absoluteFuzzy);
        }
      }
      // When all property values are appended, proceed to each entity.

      if (absoluteFuzzies.size() != 0) {

        // Calculate Statistical Deviation
        double average = calculateAverage(propertyPool);
        // Population deviation over this type's values only, dividing by n. Values 2 and 4 give
        // average 3 and deviation 1. Both results are rounded to five decimals, so identical
        // values give exactly 0.
        double standardDeviation = calculateStandardDeviation(propertyPool, average);

        double[] statPoints = new double[5];

        // If the value of standard deviation is so small that
        // the average is not inside the zero level, which is demanded for it to have,
        // we cannot use standard deviation, because it won't provide fuzzy overlapping
        // and rounding errors occur.
        if (standardDeviation > DEVIATION_TRESHOLD) {
          statPoints = calculateStatisticalSetPoints(average, standardDeviation,
              hasNegativeValues());
        } else {
          // absPoints is the set of the last entity of this type read above. Because targets
          // depend only on the type code, it equals the set of every entity of this type.
          statPoints = absPoints; // replace statistical with absolute
        }

        FuzzyVariable statisticalFuzzy = new FuzzyVariable(statPoints);

        // Loop through absolute fuzzy keys
        Iterator absEntityIterator = absoluteFuzzies.keySet().iterator();
        // absoluteFuzzies is not cleared between types, so it also holds entities of earlier
        // types. The type test below keeps only the current one.
        while (absEntityIterator.hasNext()) {

          entity = (SEntity) absEntityIterator.next();
          // Check if the entity has the type needed.
          SType entityType = (SType) entity.type.getValue();
          if (currentType.equals(entityType.code.getStringValue())) {
            /**
             * The absoluteFuzzy value is fetched using the just fetched entity key
             * The obtained fuzzy value is then evaluated against its statistical correspondant.
             */
            FuzzyVariable absoluteFuzzy = (FuzzyVariable) absoluteFuzzies.get(entity);
            if (absoluteFuzzy != null) {
              // OutputGrades reused
              if (outputGrades == null) {
                outputGrades = new double[5];
              }

              // Calculate the five output grades.
              outputGrades = executeIssueRuleSet(absoluteFuzzy, statisticalFuzzy,
                  getValueForProperty(entity));

              // Get the crisp class value, that is,
              // the class where this component is defuzzificated to.
              int issueClass = getCrispIssueClassValue(outputGrades);

              // Get the similarity in the category.
              boolean isSuccess = checkCriteria(issueClass);

              /**
               * If the similarity of this class does not meet the criteria required in the rule, an
               * issue is created for and related to the current component.
               */
              if (!isSuccess) {
                // The key joins the type code and the class digit, so 'EW-1' with class 3 gives
                // 'EW-13'.
                String issueKey = currentType + issueClass;
                Problem issue = createProblem(issueKey);
                issues.add(issue);

                // Building a visualization array list for problem element
                ArrayList visualizationGradesList = new ArrayList();
                // Visualization grades use the separate rule set and are stored only for entities
                // that fail.
                double[] vizGrades = executeVizRuleSet(absoluteFuzzy, statisticalFuzzy,
                    getValueForProperty(entity));
                for (int i = 0; i < vizGrades.length; i++) {
                  visualizationGradesList.add(new Double(vizGrades[i]));
                }
                gradesForEntities.put(entity.getUniqueId(), visualizationGradesList);

                double propertyValue = getValueForProperty(entity);

                // Limits are kept per issue object. Later they are shown either as a single value
                // or as a min - max range in the issue comment.
                limitValues = (Vector) issueLimitValues.get(issue);
                /**
                 * If this is the first value with a certain issue, we set both min and max value as
                 * this value. If this is not the first, we set the min and max values accordingly
                 * from candidates.
                 */
                if (limitValues == null) {
                  limitValues = new Vector(2);
                  limitValues.add(MIN_VALUE, new Double(propertyValue));
                  limitValues.add(MAX_VALUE, new Double(propertyValue));
                  issueLimitValues.put(issue, limitValues);
                } else {
                  // A value cannot be below the minimum and above the maximum at once, so one
                  // else-if is enough.
                  if (propertyValue < ((Double) limitValues.get(MIN_VALUE)).doubleValue()) {
                    limitValues.set(MIN_VALUE, new Double(propertyValue));
                  } else if (propertyValue > ((Double) limitValues.get(MAX_VALUE)).doubleValue()) {
                    limitValues.set(MAX_VALUE, new Double(propertyValue));
                  }
                }

                String entityNameString1 =
                    SEntity.getLocalizedClassName((entity.getClass()));
                String propertyNameString =
                    ConstructionUtils.getPropertyLocalizedName((String) property.getEnumValue()
                        .getSelectedItem()).toLowerCase();
                String targetValueString =
                    currentFormat.format(new Double(getTargetValueForProperty(entity)));
                String[] issueNameArguments =
                    {entityNameString1, propertyNameString, targetValueString};
                // Finally this problem name is set localized and with right values.
                issue.setName(
                    MessageFormat.format(issueNames[issueClass].getValue(), issueNameArguments));

                issue.addEntity(entity);

                // There is one category per construction type. Its name is rewritten for every
                // failing entity of that type.
                ProblemCategory category = getCategory(currentType);
                category.addIssue(issue);

                // Seting the category name
                String entityNameString2 =
                    SEntity.getLocalizedClassName((entity.getClass())).toLowerCase();
                String operatorValueString =
                    operatorNames[((Integer) operator.getEnumValue().getSelectedItem()).intValue()]
                        .getValue().toLowerCase();
                String[] categoryNameArguments = {currentType, entityNameString2, propertyNameString,
                    operatorValueString, targetValueString};

                category
                    .setName(MessageFormat.format(categoryName.getValue(), categoryNameArguments));
              }
            }
          }
        }
      }
      // Set the generated comments for every issue in the category.
      Iterator issuesInCategory = issues.iterator();

      while (issuesInCategory.hasNext()) {
        Problem issue = (Problem) issuesInCategory.next();
        Iterator entities = issue.getAllInvolvedEntities().iterator();
        // Names come from the first involved entity. Every issue in this list had an entity added
        // above, so next() has an element.
        entity = (SEntity) entities.next();
        limitValues = (Vector) issueLimitValues.get(issue);

        String entityNameString = SEntity.getLocalizedClassName(entity.getClass());
        String propertyNameString =
            ConstructionUtils.getPropertyLocalizedName((String) property.getEnumValue()
                .getSelectedItem()).toLowerCase();
        String minValueString = currentFormat.format(limitValues.get(MIN_VALUE));
        String maxValueString = currentFormat.format(limitValues.get(MAX_VALUE));
        String targetValueString =
            currentFormat.format(new Double(getTargetValueForProperty(entity)));
        String operatorValueString =
            operatorNames[((Integer) operator.getEnumValue().getSelectedItem()).intValue()]
                .getValue().toLowerCase();
        String toleranceValueString = currentFormat.format(new Double(toleranceValue));

        // The comparison is made after formatting, so values that differ only below display
        // precision get the single-value comment.
        if (minValueString.equals(maxValueString)) {
          String[] issueCommentArguments = {entityNameString, propertyNameString, minValueString,
              operatorValueString, targetValueString, toleranceValueString};
          issue.setGeneratedComment(
              MessageFormat.format(issueComment1.getValue(), issueCommentArguments));
        } else {
          String[] issueCommentArguments = {entityNameString, propertyNameString, minValueString,
              maxValueString, operatorValueString, targetValueString, toleranceValueString};
          issue.setGeneratedComment(
              MessageFormat.format(issueComment2.getValue(), issueCommentArguments));
        }
      }

      // Clear fuzzy temporary buffers for use with the next construction type.
      propertyPool.clear();
      issues.clear();
      issueLimitValues.clear();
    }
  }

  // Checks if this is a type we have declared in the Table of Values.

  private boolean typeIsInTargetValues(SEntity entity) {
    if (entity.type != null) {
      SType type = (SType) entity.type.getValue();

      if (type != null) {
        Iterator typeIterator = constructionTypes.iterator();
        while (typeIterator.hasNext()) {
          String typeNameInList = (String) typeIterator.next();
          String code = type.code.getStringValue();
          // Entities without a type, a type value or a code are never pooled.
          if (code != null && code.equals(typeNameInList)) {
            return true;
          }
        }
      }
    }
    return false;
  }


  // Fetches the selected property value from an entity.

  private double getValueForProperty(SEntity entity) {
    try {
      String propertyName = (String) property.getEnumValue().getSelectedItem();
      // Returns 0 for a missing field, or for a property that is neither DoubleProperty nor
      // IntegerProperty. Such values still enter the statistics as zero.
      Property property = (Property) entity.getClass().getField(propertyName).get(entity);
      if (property instanceof DoubleProperty) {
        DoubleProperty doubleProperty = (DoubleProperty) property;
        return doubleProperty.getDoubleValue();
      } else if (property instanceof IntegerProperty) {
        IntegerProperty integerProperty = (IntegerProperty) property;
        Double doubleValue = new Double(integerProperty.getIntValue());
        return doubleValue.doubleValue();
      }
    } catch (NoSuchFieldException e) {
      e.printStackTrace();
      return 0;
    } catch (IllegalAccessException e) {
      e.printStackTrace();
      return 0;
    }
    return 0;
  }

  // Gets the target value for a spesific property in the target value table.

  private double getTargetValueForProperty(SEntity entity) {
    double targetValue = 0;

    // The last row with a matching code wins. With no match, or no type value, the target is 0.
    Iterator targetDataIterator = targetValues.getTableModel().getDataVector().iterator();
    while (targetDataIterator.hasNext()) {
      Vector rowData = (Vector) targetDataIterator.next();
      if (entity.type.isValue()) {
        SType type = (SType) entity.type.getValue();
        String rowString = ((String) rowData.elementAt(CONSTRUCTION_TYPE)).trim();
        if (rowString.equals(type.code.getStringValue())) {
          if (rowData.elementAt(VALUE) instanceof String) {
            String valueString = (String) rowData.elementAt(VALUE);
            // Text cells accept a comma as the decimal separator, so '2,5' reads as 2.5.
            // Non-numeric text throws NumberFormatException.
            Double tempValue = new Double(valueString.replace(',', '.'));
            targetValue = tempValue.doubleValue();
          } else if (rowData.elementAt(VALUE) instanceof Double) {
            targetValue = ((Double) rowData.elementAt(VALUE)).doubleValue();
          }
        }
      }
    }
    return targetValue;
  }

  // Calculates the average for a Vector, rounds to scale value set for this class.

  private double calculateAverage(Vector valueVector) {
    if (valueVector.size() != 0) {
      double sum = 0;

      Iterator valueIterator = valueVector.iterator();

      while (valueIterator.hasNext()) {
        sum += ((Double) valueIterator.next()).doubleValue();
      }

      BigDecimal average = new BigDecimal(sum / valueVector.size());

      // Rounded half up to SCALE decimals, so 1/3 gives 0.33333. An empty vector gives 0.
      return average.setScale(SCALE, BigDecimal.ROUND_HALF_UP).doubleValue();
    } else {
      return 0;
    }
  }

  // Calculates the standard deviation for a Vector, rounds to scale value set for this class.

  private double calculateStandardDeviation(Vector valueVector, double average) {
    if (valueVector.size() != 0) {
      double powerSum = 0;

      Iterator valueIterator = valueVector.iterator();

      while (valueIterator.hasNext()) {
        double current = ((Double) valueIterator.next()).doubleValue();
        powerSum += Math.pow((current - average), 2);
      }

      BigDecimal stdDeviance = new BigDecimal(Math.sqrt(powerSum / valueVector.size()));

      return stdDeviance.setScale(SCALE, BigDecimal.ROUND_HALF_UP).doubleValue();
    } else {
      return 0;
    }
  }

  // Calculates an array of five setpoints needed for the statistical fuzzy object.

  private double[] calculateStatisticalSetPoints(double average, double standardDeviation,
      boolean hasNegativeValues) {
    double[] statPoints = new double[5];

    // if negative values are allowed or the negative third sigma would not cross the zero
    // level, we don't need to jump through hoops:
    // If the negative third sigma crosses the zero level by the way,
    // we check for the move down level.

    if (hasNegativeValues || ((average - (2 * standardDeviation)) >= 0)) {
      statPoints[0] = average - (2 * standardDeviation);
      statPoints[1] = average - standardDeviation;
      statPoints[2] = average;
      statPoints[3] = average + standardDeviation;
      statPoints[4] = average + (2 * standardDeviation);
    } else if ((average - standardDeviation) >= 0) { // no need to go negative.

      statPoints[0] = 0;
      statPoints[1] = average - standardDeviation;
      statPoints[2] = average;
      statPoints[3] = average + standardDeviation;
      statPoints[4] = average + (2 * standardDeviation);

    } else { // go about a fractional standard deviance,
      // in which case division modulus of one is the smallest.
      int divider = 2;

      // Shrinks the lower step to sd/2, sd/3 and so on until it stays above zero. With average 1
      // and deviation 3 the divider stops at 4, giving 0, 0.25, 1, 4, 7. The loop ends only once
      // sd/divider falls below the average, so it needs a positive average.
      while ((average - standardDeviation / divider) <= 0) {
        divider++;
      }

      statPoints[0] = 0;
      statPoints[1] = average - (standardDeviation / divider);
      statPoints[2] = average;
      statPoints[3] = average + standardDeviation;
      statPoints[4] = average + 2 * standardDeviation;
    }

    return statPoints;
  }

  /**
   * Only property in SEntity that allows negative values is 'bottomElevation'. This is not
   * entirely safe solution, but it will be helpful for users, because false values aren't likely
   * to appear.
   * 
   * However, this method should NOT be used widely, so if does more harm than good (both isn't
   * likely) outside function call might be easy.
   * 
   * @return true if the selected property may have negative values
   */
  private boolean hasNegativeValues() {
    String propertyStr = (String) property.getEnumValue().getSelectedItem();

    // Only bottomElevation is treated as possibly negative. For every other property the
    // statistical points stay at or above zero.
    if (propertyStr.equals("bottomElevation")) {
      return true;
    } else {
      return false;
    }
  }

  // Rule base for Issue classification.

  private double[] executeIssueRuleSet(FuzzyVariable absInput, FuzzyVariable statInput,
      double value) {
    double[][] inferenceTable = new double[5][5];

    double[] absGrades = absInput.getGradesOfMembership(value);
    double[] statGrades = statInput.getGradesOfMembership(value);

    double[] outputGrades = new double[5];

    // These two arrays form an inference matrix, on whose output
    // an Output fuzzy value is then derivated.

    // I solved this by creating an inference table which is composed out of the input grades.
    // Inference uses basic AND operator, which in this case means simply 'MIN'.

    for (int i = 0; i < 5; i++) {
      for (int j = 0; j < 5; j++) {
        if (absGrades[i] < statGrades[j]) {
          inferenceTable[i][j] = absGrades[i];
        } else {
          inferenceTable[i][j] = statGrades[j];
        }
      }
    }

    /**
     * The table is then compared to the rule table, wherefrom the propositions that must be OR'd
     * are identified. Aggregation method used is 'MAX'.
     */

    double tempMax1 = 0;
    double tempMax2 = 0;
    double tempMax3 = 0;
    double tempMax4 = 0;
    double tempMax5 = 0;
    double tempMax6 = 0;

    // Rows are absolute classes and columns are statistical classes. MUCH_LESS needs absolute
    // much-less together with statistical much-less or less. Every other pairing in row 0, and all
    // of row 1, go to LESS. Row 4 mirrors this for MUCH_MORE. The output therefore stays within
    // one step of the absolute class, and the statistics only decide whether an extreme absolute
    // value counts as 'much'.
    outputGrades[0] = Math.max(inferenceTable[0][0], inferenceTable[0][1]);

    tempMax1 = Math.max(inferenceTable[0][2], inferenceTable[0][3]);
    tempMax2 = Math.max(inferenceTable[0][4], inferenceTable[1][4]);

    tempMax3 = Math.max(inferenceTable[1][0], inferenceTable[1][1]);
    tempMax4 = Math.max(inferenceTable[1][2], inferenceTable[1][3]);

    tempMax5 = Math.max(tempMax1, tempMax2);
    tempMax6 = Math.max(tempMax3, tempMax4);

    outputGrades[1] = Math.max(tempMax5, tempMax6);

    tempMax1 = Math.max(inferenceTable[2][0], inferenceTable[2][1]);
    tempMax2 = Math.max(inferenceTable[2][2], inferenceTable[2][3]);
    tempMax3 = Math.max(tempMax1, tempMax2);

    outputGrades[2] = Math.max(tempMax3, inferenceTable[2][4]);

    tempMax1 = Math.max(inferenceTable[3][0], inferenceTable[3][1]);
    tempMax2 = Math.max(inferenceTable[3][2], inferenceTable[3][3]);
    tempMax3 = Math.max(inferenceTable[3][4], inferenceTable[4][0]);
    tempMax4 = Math.max(inferenceTable[4][1], inferenceTable[4][2]);

    tempMax5 = Math.max(tempMax1, tempMax2);
    tempMax6 = Math.max(tempMax3, tempMax4);

    outputGrades[3] = Math.max(tempMax5, tempMax6);

    outputGrades[4] = Math.max(inferenceTable[4][3], inferenceTable[4][4]);

    return outputGrades;

  }

  /**
   * Rule base for Visualization Fuzzy values This method is almost exactly the method
   * executeIssueRuleSet. Some slight modifications were done to the rules in order to adjust the
   * positive effect of the colors.
   *
   * Because of the color values that we use for visualization, we want to avoid having one entity
   * painted with, for instance, blue AND red. It is better to separate these by giving them a
   * greener color.
   * 
   * @param absInput absoluteFuzzy
   * @param statInput statisticalFuzzy
   * @param value value of the property.
   */

  private double[] executeVizRuleSet(FuzzyVariable absInput, FuzzyVariable statInput,
      double value) {
    double[][] inferenceTable = new double[5][5];

    double[] absGrades = absInput.getGradesOfMembership(value);
    double[] statGrades = statInput.getGradesOfMembership(value);

    double[] outputGrades = new double[5];

    // These two arrays form an inference matrix, on whose output
    // an Output fuzzy value is then derivated.

    // I solved this by creating an inference table which is composed out of the input grades.
    // Inference uses basic AND operator, which in this case means simply 'MIN'.

    for (int i = 0; i < 5; i++) {
      for (int j = 0; j < 5; j++) {
        if (absGrades[i] < statGrades[j]) {
          inferenceTable[i][j] = absGrades[i];
        } else {
          inferenceTable[i][j] = statGrades[j];
        }
      }
    }

    /**
     * The table is then compared to the rule table, wherefrom the propositions that must be OR'd
     * are identified. Aggregation method used is 'MAX'.
     */

    double tempMax1 = 0;
    double tempMax2 = 0;
    double tempMax3 = 0;
    double tempMax4 = 0;
    double tempMax6 = 0;
    double tempMax7 = 0;
    double tempMax8 = 0;

    // Differs from the issue rules only at the extremes. MUCH_LESS needs both inputs at much-less,
    // and MUCH_MORE needs both at much-more. Every other pairing in rows 0 and 4 moves one class
    // inward.
    outputGrades[0] = inferenceTable[0][0];

    tempMax1 = Math.max(inferenceTable[0][1], inferenceTable[0][2]);
    tempMax2 = Math.max(inferenceTable[0][3], inferenceTable[0][4]);

    tempMax3 = Math.max(inferenceTable[1][0], inferenceTable[1][1]);
    tempMax4 = Math.max(inferenceTable[1][2], inferenceTable[1][3]);

    tempMax6 = Math.max(tempMax1, tempMax2);
    tempMax7 = Math.max(tempMax3, tempMax4);

    tempMax8 = Math.max(tempMax6, tempMax7);

    outputGrades[1] = Math.max(tempMax8, inferenceTable[1][4]);

    tempMax1 = Math.max(inferenceTable[2][0], inferenceTable[2][1]);
    tempMax2 = Math.max(inferenceTable[2][2], inferenceTable[2][3]);
    tempMax3 = Math.max(tempMax1, tempMax2);

    outputGrades[2] = Math.max(tempMax3, inferenceTable[2][4]);

    tempMax1 = Math.max(inferenceTable[3][0], inferenceTable[3][1]);
    tempMax2 = Math.max(inferenceTable[3][2], inferenceTable[3][3]);
    tempMax3 = Math.max(inferenceTable[3][4], inferenceTable[4][0]);
    tempMax4 = Math.max(inferenceTable[4][1], inferenceTable[4][2]);


    tempMax6 = Math.max(tempMax1, tempMax2);
    tempMax7 = Math.max(tempMax3, tempMax4);

    tempMax8 = Math.max(tempMax6, tempMax7);


    outputGrades[3] = Math.max(tempMax8, inferenceTable[4][3]);

    outputGrades[4] = inferenceTable[4][4];

    return outputGrades;

  }

  // Defuzzificator picking the class with the highest output grade.

  private int getCrispIssueClassValue(double[] outputGrades) {
    int issueClass = 0;

    double maxGrade = 0;
    for (int i = 0; i < 5; i++) {
      if (outputGrades[i] >= maxGrade) {
        // This is needed to avoid the return of an 'EQUAL'
        // class when not needed.
        if (outputGrades[i] != maxGrade || issueClass != EQUAL) {
          maxGrade = outputGrades[i];
          issueClass = i;
        }
      }
    }

    return issueClass;
  }

  // Compares the operator value to the class value and then returns the result.

  private boolean checkCriteria(int issueClass) {

    // Get the current operator index.

    int selectedIndex = ((Integer) operator.getEnumValue().getSelectedItem()).intValue();

    // Compare it to the calculated issue class value using The Switch.
    switch (issueClass) {

      // issueClass is a FuzzyVariable class index and selectedIndex is an operator index. Both run
      // from 0 to 4 but do not line up: the outer LESS is 0 while FuzzyVariable.LESS is 1. 'Less
      // than' passes both lower classes, and 'Equal to' passes only the EQUAL class.
      case FuzzyVariable.MUCH_LESS: // Much less
      case FuzzyVariable.LESS: // Less

        if (selectedIndex == LESS || selectedIndex == lESS_OR_EQUAL) {
          return true;
        } else {
          return false;
        }

      case FuzzyVariable.EQUAL: // Equal

        if (selectedIndex == lESS_OR_EQUAL || // less or equal
            selectedIndex == EQUAL || // equal
            selectedIndex == MORE_OR_EQUAL) { // more or equal
          return true;
        } else {
          return false;
        }

      case FuzzyVariable.MORE: // More
      case FuzzyVariable.MUCH_MORE: // Much more

        if (selectedIndex == MORE || selectedIndex == MORE_OR_EQUAL) {
          return true;
        } else {
          return false;
        }

      default:
        return false;
    }

  }

  /**
   * Event when parameters are changed.
   * @param e the parameter change event
   */
  public void parameterChanged(final ParameterChangedEvent e) {
    // Changing the component rebuilds the property list and the formats. A property change that
    // arrives while classIsReady is false is ignored, that is, during setProperties or before
    // readObject has finished.
    ConstraintParameterSettingPanel pan = (ConstraintParameterSettingPanel) e.getSource();
    if (pan.getParameter().equals(component)) {
      setProperties();
      setUnitFormaters();
    } else if (pan.getParameter().equals(property) && classIsReady) {
      setUnitFormaters();
    }
  }

  /**
   * Get the selected quantity fields according to component class
   * @param clazz component class
   * @return quantity fields
   */
  public static java.lang.reflect.Field[] getSelectedQuantityFields(Class clazz) {
    // Select filtered fields
    // Get the (inherited) selected input fields
    String[] fieldNames = null;
    // clazz must be one of the classes listed here, and every listed name must be a public field
    // of it.
    if (clazz.equals(SWall.class)) {
      fieldNames = new String[] {"area", "grossArea", "areaOfWindows", "areaOfDoors",
          "areaOfOpenings", "volume", "height", "length", "thickness", "bottomElevation",
          "bottomArea"};
    } else if (clazz.equals(SSlab.class)) {
      fieldNames = new String[] {"area", "areaOfOpenings", "grossArea", "volume", "perimeter",
          "perimeterOfOpenings", "perimeterTotal", "thickness", "bottomElevation", "bottomArea",
          "width", "length"};
    } else if (clazz.equals(SRoof.class)) {
      fieldNames =
          new String[] {"area", "volume", "perimeter", "thickness", "bottomElevation"};
    } else if (clazz.equals(SColumn.class)) {
      fieldNames = new String[] {"bottomArea", "length", "diameter", "profWidth", "profHeight",
          "bottomElevation", "skinArea", "sheetThickness", "volume"};
    } else if (clazz.equals(SBeam.class)) {
      fieldNames =
          new String[] {"length", "width", "height", "bottomElevation", "areaOfBottomSurface",
              "volume"};
    } else if (clazz.equals(SWindow.class)) {
      fieldNames = new String[] {"area", "width", "height", "bottomElevation"};
    } else if (clazz.equals(SDoor.class)) {
      fieldNames = new String[] {"area", "width", "height", "bottomElevation"};
    } else if (clazz.equals(SOpening.class)) {
      fieldNames = new String[] {"area", "width", "height", "bottomElevation"};
    } else if (clazz.equals(SSpace.class)) {
      fieldNames = new String[] {"area", "doorArea", "windowArea", "volume", "height",
          "bottomElevation", "perimeter", "doorWidth"};
    } else if (clazz.equals(SObject.class)) {
      fieldNames = new String[] {"bottomArea", "bottomElevation", "height", "width", "length"};
    } else if (clazz.equals(SFurniture.class)) {
      fieldNames = new String[] {"bottomArea", "bottomElevation", "height", "width", "depth"};
    } else if (clazz.equals(SStair.class)) {
      fieldNames = new String[] {"bottomArea", "bottomElevation", "height", "width", "depth"};
    } else if (clazz.equals(SLightFixture.class)) {
      fieldNames = new String[] {"bottomArea", "bottomElevation", "height", "width", "depth"};
    } else if (clazz.equals(SBuildingStorey.class)) {
      fieldNames = new String[] {"height", "bottomElevation"};
    }


    // Get the field objects
    java.lang.reflect.Field[] fields = new java.lang.reflect.Field[fieldNames.length];
    try {
      for (int i = 0; i < fieldNames.length; i++) {
        fields[i] = clazz.getField(fieldNames[i]);
        fields[i].setAccessible(true);
      } // for
    } catch (NoSuchFieldException ex) {
      ex.printStackTrace();
    }
    return fields;
  }

  /**
   * Sets the possible property names depending on the selected component type.
   */

  private void setProperties() {
    HashSet tempPropertyNames = new HashSet();
    Vector tempPropertyValues = new Vector();
    // get selected quantity fields according to the component class
    java.lang.reflect.Field[] fields = getSelectedQuantityFields(getEntityClass());
    for (int i = 0; i < fields.length; i++) {
      Class fieldClass = fields[i].getType();
      // Only DoubleProperty fields are offered, so integer quantities never appear in the list.
      if (fieldClass == DoubleProperty.class) {
        tempPropertyNames.add(fields[i].getName());
      }
    }

    String[] propertyNames = (String[]) tempPropertyNames.toArray(new String[tempPropertyNames
        .size()]);
    // The set removes duplicates, and the sort uses localized names, not field names.
    Arrays.sort(propertyNames, new PropertyNameComparator());
    for (int i = 0; i < propertyNames.length; i++) {
      tempPropertyValues.add(propertyNames[i]);
    }
    // Remove old property names and add new ones.
    DefaultComboBoxModel model = property.getEnumValue();

    // While the model is emptied and refilled, parameterChanged skips property events.
    classIsReady = false;
    model.removeAllElements();

    for (int i = 0; i < tempPropertyValues.size(); i++) {
      model.addElement(tempPropertyValues.elementAt(i));
    }

    property.setValue(tempPropertyValues);
    // Set the first property as the selected one.
    property.getEnumValue().setSelectedItem(tempPropertyValues.firstElement());
    classIsReady = true;
  }

  private Format getUnitFormatForProperty(Property prop) {
    int type = 0;
    if (prop instanceof DoubleProperty) {
      type = ((DoubleProperty) prop).getQuantityType();
    }
    // Quantity types: 1 = length, 2 = area, 3 = volume
    switch (type) {
      case 1:
        return UnitSettingPlugin.getInstance().getLengthFormat();
      case 2:
        return UnitSettingPlugin.getInstance().getAreaFormat();
      case 3:
        return UnitSettingPlugin.getInstance().getVolumeFormat();
      default:
        // Properties that are not a DoubleProperty, or that have any other quantity type, get the
        // decimal format.
        return UnitSettingPlugin.getInstance().getDecimalFormat();
    }
  }

  /**
   * Sets table parameter's value column class to match to current property's format class
   */
  private void setUnitFormaters() { // Get LENGTH, AREA or VOLUME unit type and format
    String propName = (String) property.getEnumValue().getSelectedItem();
    if (propName == null) {
      // Falls back to the first entry when nothing is selected.
      propName = (String) property.getEnumValue().getElementAt(0);
    }
    // Dummy components for quantity filter field accessing
    SEntity dummyComponent =
        ConstructionTypeBasedPropertyValueCheckingConstraint.getDummyComponent((Class) component
            .getEnumValue().getSelectedItem());
    try {
      // The dummy instance lets the property's quantity type be read without a real model entity.
      Property property = (Property) getEntityClass().getField(propName).get(dummyComponent);
      Format form = getUnitFormatForProperty(property);
      setMultiFormat();
      // The tolerance panel formats through the same multiFormat, so swapping its delegate changes
      // the tolerance display as well.
      multiFormat.setFormat(form);
      targetValues.getTableModel().setColumnClass(VALUE, form.getClass());
    } catch (Exception e) {
      // Should be our internal programming error
      e.printStackTrace();
    }
  }

  // Creates multi format used by table and tolerance
  private void setMultiFormat() {
    // Created once and then kept. The field is transient, so after deserialization it is null
    // until this runs.
    if (multiFormat == null) {
      LengthFormat lengthFormat = UnitSettingPlugin.getInstance().getLengthFormat();
      multiFormat = new MultiQuantityFormat(lengthFormat);
    }
  }

  // Returns dummy component using given component class
  static SEntity getDummyComponent(Class componentClass) {
    for (int i = 0; i < dummyComponents.length; i++) {
      // Returns the first dummy, in componentClasses order, that is an instance of the class.
      // Returns null when none matches or when instantiation failed.
      if (componentClass.isInstance(dummyComponents[i])) {
        return dummyComponents[i];
      }
    }
    return null;
  }

  private void readObject(ObjectInputStream ois) throws ClassNotFoundException, IOException {
    ois.defaultReadObject();

    // Correct the table's value column class
    if (versionOnStream == 0) {
      DefaultTableModel model = targetValues.getTableModel();
      for (int i = 0; i < model.getRowCount(); i++) {
        Object value = model.getValueAt(i, VALUE);
        if (value instanceof String) {
          value = new Double(((String) value).replace(',', '.'));
          model.setValueAt(value, i, VALUE);
        }
      }
      versionOnStream = 1;
    }

    // Revoke quantity fields from given clazz
    Object test = property.getEnumValue().getSelectedItem();
    setProperties();
    // Reset selected index is it's found in quantity fields
    if (property.getEnumValue().getIndexOf(test) >= 0) {
      property.getEnumValue().setSelectedItem(test);
    }
    setUnitFormaters();
    // Renderers, listeners and setting panels are attached again after reading.
    initUiComponents();
    // The transient flag reads back as false and turns true only here, so property events during
    // the setup above are ignored.
    classIsReady = true;
  }

  /**
   * Initializes parameter UI components settings
   */
  private void initUiComponents() {
    component.getSettingParameterPanel().addConstraintParameterChangedListener(this);
    property.setRenderer(new PropertyComboBoxRenderer());
    property.getSettingParameterPanel().addConstraintParameterChangedListener(this);
    operator.setRenderer(new OperatorComboBoxRenderer());
    TableParameterSettingPanel setPan = new TableParameterSettingPanel(targetValues) {
      public void addRow() {
        Vector addedRow = new Vector();
        // New rows get a placeholder name and a Double 0, so the value column holds Doubles like
        // converted rows.
        addedRow.add(CONSTRUCTION_TYPE, newTypeName.getValue());

        // Use zero as the default value
        addedRow.add(VALUE, new Double(0));

        ((TableParameter) parameter).getTableModel().addRow(addedRow);
        notifyParameterChange();
      }
    };
    targetValues.setSettingParameterPanel(setPan);
    setMultiFormat();
    // The tolerance field shares multiFormat, so it shows the same unit as the table values.
    RealParameterSettingPanel settingPanel = new RealParameterSettingPanel(tolerance, multiFormat);
    tolerance.setSettingParameterPanel(settingPanel);
  }

  /**
   * Property name comparator class.
   */
  class PropertyNameComparator implements Comparator {

    /*
     * (non-Javadoc)
     * 
     * @see java.util.Comparator#compare(java.lang.Object, java.lang.Object)
     */
    public int compare(Object object1, Object object2) {
      // Pairs that are not both Strings compare as equal.
      if (object1 instanceof String && object2 instanceof String) {
        String localizedName1 = ConstructionUtils.getPropertyLocalizedName((String) object1);
        String localizedName2 = ConstructionUtils.getPropertyLocalizedName((String) object2);

        return localizedName1.compareTo(localizedName2);
      }
      return 0;
    }
  }

  /**
   * Property combobox renderer class for localized property name
   */
  class PropertyComboBoxRenderer extends BasicComboBoxRenderer {
    /*
     * (non-Javadoc)
     * 
     * @see javax.swing.plaf.basic.BasicComboBoxRenderer#getListCellRendererComponent(javax.swing.JList,
     * java.lang.Object, int, boolean, boolean)
     */
    public Component getListCellRendererComponent(JList list, Object value, int index,
        boolean isSelected, boolean cellHasFocus) {
      if (value instanceof String) {
        String localizedValue = ConstructionUtils.getPropertyLocalizedName((String) value);
        // Pass localized value to render and return
        return super.getListCellRendererComponent(list, localizedValue, index, isSelected,
            cellHasFocus);
      } else {
        // Pass given value to render and return
        return super.getListCellRendererComponent(list, value, index, isSelected, cellHasFocus);
      }
    }
  }

  /**
   * Operator combobox renderer class for localized operator names
   */
  class OperatorComboBoxRenderer extends BasicComboBoxRenderer {
    /*
     * (non-Javadoc)
     * 
     * @see javax.swing.plaf.basic.BasicComboBoxRenderer#getListCellRendererComponent(javax.swing.JList,
     * java.lang.Object, int, boolean, boolean)
     */
    public Component getListCellRendererComponent(JList list, Object value, int index,
        boolean isSelected, boolean cellHasFocus) {
      if (value instanceof Integer) {
        // Integer items are operator indices into operatorNames.
        String localizedValue =
            operatorNames[((Integer) value).intValue()].getValue();
        // Pass localized value to render and return
        return super.getListCellRendererComponent(list, localizedValue, index, isSelected,
            cellHasFocus);
      } else {
        // Pass given value to render and return
        return super.getListCellRendererComponent(list, value, index, isSelected, cellHasFocus);
      }
    }
  }

  /**
   * Five overlapping triangular sets, MUCH_LESS to MUCH_MORE, over five ascending set points. The
   * colour constants use the same indices.
   */
  class FuzzyVariable {

    public static final int MUCH_LESS = 0;
    public static final int LESS = 1;
    public static final int EQUAL = 2;
    public static final int MORE = 3;
    public static final int MUCH_MORE = 4;

    public static final int BLUE = 0;
    public static final int PURPLE_BLUE = 1;
    public static final int PURPLE = 2;
    public static final int PURPLE_RED = 3;
    public static final int RED = 4;

    private double[] setPoints = null;
    private double[] gradeOfMemberships = {0.0, 0.0, 0.0, 0.0, 0.0};

    /**
     * Keeps the given array itself, which may be shared with another variable.
     */
    FuzzyVariable(double[] setPoints) {
      this.setPoints = setPoints;
    }

    /**
     * Returns the same internal array on every call, and the next call overwrites it. Callers must
     * read the values before asking this variable again. With other than five set points the
     * previous grades are returned; before any call these are all zero.
     */
    public double[] getGradesOfMembership(double value) {
      if (setPoints.length == 5) {
        for (int i = 0; i < 5; i++) {
          gradeOfMemberships[i] = calculateGradeForSet(i, value);
        }
      }
      return gradeOfMemberships;
    }

    private double calculateGradeForSet(int set, double value) {
      double grade = 0.0;

      switch (set) {
        // Triangular membership over the five points. With points 175, 280, 300, 320, 425 and
        // value 310, EQUAL is 1 - 10/20 = 0.5 and MORE is 10/20 = 0.5, and the rest are 0. Values
        // beyond the outer points stay fully in MUCH_LESS or MUCH_MORE. Each division happens only
        // inside the interval it divides by, so a zero-width interval is never divided by.
        case MUCH_LESS:

          if (value <= setPoints[0]) {
            grade = 1.0;
          } else if (value > setPoints[0] && value < setPoints[1]) {
            grade = 1.0 - ((value - setPoints[0]) / (setPoints[1] - setPoints[0]));
          }

          break;

        case LESS:

          if (value > setPoints[0] && value < setPoints[1]) {
            grade = (value - setPoints[0]) / (setPoints[1] - setPoints[0]);
          } else if (value >= setPoints[1] && value < setPoints[2]) {
            grade = 1.0 - ((value - setPoints[1]) / (setPoints[2] - setPoints[1]));
          }

          break;

        case EQUAL:

          if (value > setPoints[1] && value < setPoints[2]) {
            grade = (value - setPoints[1]) / (setPoints[2] - setPoints[1]);
          } else if (value >= setPoints[2] && value < setPoints[3]) {
            grade = 1.0 - ((value - setPoints[2]) / (setPoints[3] - setPoints[2]));
          } else if (value == setPoints[2]) {
            grade = 1.0;
          }
          break;

        case MORE:

          if (value > setPoints[2] && value < setPoints[3]) {
            grade = (value - setPoints[2]) / (setPoints[3] - setPoints[2]);
          } else if (value >= setPoints[3] && value < setPoints[4]) {
            grade = 1.0 - ((value - setPoints[3]) / (setPoints[4] - setPoints[3]));
          }

          break;

        case MUCH_MORE:

          if (value > setPoints[3] && value <= setPoints[4]) {
            grade = (value - setPoints[3]) / (setPoints[4] - setPoints[3]);
          } else if (value > setPoints[4]) {
            grade = 1.0;
          }

          break;
      }

      return grade;
    }
  }

  /**
   * Format that delegates to another format at runtime. This class acts kind of a adapter class, to
   * allow concrete classes to have runtime-changeable implementation. This makes table's cells and
   * tolerance possible to change formatting by appearance of different type of components.
   * 
   * <p>
   * This class is in use for changing unit settings runtime to be visible on table.
   */
  private class MultiQuantityFormat extends Format {
    private Format currentFormat = null;


    private MultiQuantityFormat(Format initialFormat) {
      currentFormat = initialFormat;
    }

    /**
     * Set new format to this format class
     * 
     * @param format format to be used
     */
    private void setFormat(Format format) {
      this.currentFormat = format;
    }

    /** Delegate method */
    public Object parseObject(String source, ParsePosition pos) {
      return currentFormat.parseObject(source, pos);
    }

    /**
     * Formats a double number in the current format into a string.
     * 
     * @param value The double number to format.
     * @return the formatted double number
     */
    public String format(double value) {
      return currentFormat.format(new Double(value));
    }

    /** Delegate method */
    public StringBuffer format(Object obj, StringBuffer toAppendTo, FieldPosition pos) {
      return currentFormat.format(obj, toAppendTo, pos);
    }
  }
}
