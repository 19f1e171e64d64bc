/*
 * Builds a quantity statistics report for the target model. getReportParameters walks every
 * SEntity, keeps walls, slabs, windows, doors, beams, spaces and columns, and buckets them into
 * ClassType groups keyed by concrete class and SType; entities with no type form their own group.
 * Each group then yields table rows of component name, type code, quantity label and value: a
 * count row for every group, plus a summed-area row for walls, slabs and spaces. The rows are
 * sorted by component name plus type code with StringComparator and returned as one
 * TableParameter, while check does nothing and resetChecked empties the grouping set.
 */
package com.renlerex.constraints.construction;

import com.renlerex.sae.Res;
import com.renlerex.sae.greenox.ConstraintParameter;
import com.renlerex.sae.greenox.DefaultConstraint;
import com.renlerex.sae.greenox.DefaultTableParameterModel;
import com.renlerex.sae.greenox.TableParameter;
import com.renlerex.sae.redox.Entity;
import com.renlerex.sae.redox.Model;
import com.renlerex.sae.renlerex.SEntity;
import com.renlerex.sae.renlerex.SType;
import com.renlerex.sae.renlerex.RenlerexRes;
import com.renlerex.sae.renlerex.construction.SBeam;
import com.renlerex.sae.renlerex.construction.SColumn;
import com.renlerex.sae.renlerex.construction.SDoor;
import com.renlerex.sae.renlerex.construction.SSlab;
import com.renlerex.sae.renlerex.construction.SSpace;
import com.renlerex.sae.renlerex.construction.SWall;
import com.renlerex.sae.renlerex.construction.SWindow;
import com.renlerex.sae.util.LocalizedString;
import com.renlerex.saf.plugins.unitsettingplugin.AreaFormat;
import com.renlerex.saf.plugins.unitsettingplugin.UnitSettingPlugin;

import java.math.BigDecimal;
import java.util.Arrays;
import java.util.Comparator;
import java.util.Enumeration;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Vector;

/**
 * Simple rule which generates the target model quantity informations.
 */
public class ModelValueReportingConstraint extends DefaultConstraint {

  static final long serialVersionUID = -3250177211583306446L;

  private static LocalizedString constraintName = new LocalizedString("en", "Model quantity statistics");
  private static LocalizedString constraintDescription = new LocalizedString("en", "This rule reports quantity information from the model");
  private static LocalizedString reportTableDisplayName = new LocalizedString("en", "Quantity Statistics");
  private static LocalizedString reportTableDescription = new LocalizedString("en", "This table contains some quantity statistics of the model");

  static {
    // Finnish texts are added once, at class load, to the shared static LocalizedString objects
    // declared above.
    constraintName.addValue("fi", "Mallin määrätietoja");
    constraintDescription.addValue("fi", "Tämä sääntö näyttää mallin määrätietoja");
    reportTableDisplayName.addValue("fi", "Määrätietoja");
    reportTableDescription.addValue("fi", "Tämä taulukko sisältää joitain mallin määrätietoja");
  }

  /**
   * Holds the groups built by getReportParameters and keeps them until resetChecked clears them.
   * It is transient, so a deserialized instance holds null here, which is why both resetChecked
   * and getReportParameters test for null.
   */
  transient HashSet classTypeSet = new HashSet();

  Object[] args4 = new Object[4]; // component, type, property, value
  /**
   * Scratch counter that each counting loop resets to zero before summing its group.
   */
  transient int number;
  transient double area;
  transient BigDecimal d;
  private static final int VALUECOLUMN = 3;
  /**
   * Constructor.
   */
  public ModelValueReportingConstraint() {
    // The rule is bound to the Model entity class, not to single components, because it reports on
    // the model as a whole.
    setEntityClass(Model.class);
    setName(constraintName);
    setExplanation(constraintDescription);
    setAuthor("Example Software Ltd");
  }

  public String getVersion() {
    return "1.1.3";
  }

  public String getReleaseDate() {
    return "02.12.2003";
  }

  public String getAuthorTag() {
    return "SOL";
  }

  public String getConstraintUID() {
    return "18";
  }

  @Override
  public void resetChecked() {
    if (classTypeSet != null) {
      classTypeSet.clear();
    }
  }

  /**
   * Intentionally empty; this rule produces only a report table, built in getReportParameters.
   */
  public void check(Entity entity) {
  }

  public ConstraintParameter[] getReportParameters() {
    // Recreates the set when deserialization left the transient field null.
    if (classTypeSet == null) {
      classTypeSet = new HashSet();
    }

    Vector rows = new Vector();

    Model myModel = getTargetModel();

    Enumeration entities = myModel.getEntities(SEntity.class);
    SEntity item;

    while (entities.hasMoreElements()) {
      item = (SEntity) entities.nextElement();

      // Only these seven component kinds are grouped; any other SEntity is skipped.
      if (item instanceof SWall || item instanceof SSlab || item instanceof SWindow
        || item instanceof SDoor || item instanceof SBeam || item instanceof SSpace ||
        item instanceof SColumn) {

        SType type = (SType) item.type.getValue();
        Iterator typeIterator = classTypeSet.iterator();
        ClassType myItem = null;
        ClassType ct;

        // Linear search, since ClassType has no equals or hashCode. A group matches only on the
        // same concrete class and either both types null or equal types. For example, two walls of
        // type W1 and one untyped wall give two groups.
        while (typeIterator.hasNext()) {
          ct = (ClassType) typeIterator.next();

          if (ct.getMyClass().equals(item.getClass()) && ct.getType() == null && type == null) {
            myItem = ct;
            break;
          } else if (ct.getMyClass().equals(item.getClass()) && type != null && ct.getType() != null) {
            if (ct.getType().equals(type)) {
              myItem = ct;
              break;
            }
          }
        }

        // No matching group was found, so a new one is created and registered before the item is
        // added.
        if (myItem == null) {
          myItem = new ClassType(item.getClass(), type);
          classTypeSet.add(myItem);
        }

        myItem.addItem(item);
      }
    }

    // Fetched once per report and used to format every summed area.
    AreaFormat aForm = UnitSettingPlugin.getInstance().getAreaFormat();

    Iterator typeIterator = classTypeSet.iterator();
    ClassType ct;

    while (typeIterator.hasNext()) {

      ct = (ClassType) typeIterator.next();

      // The branches are tested in order and the first isAssignableFrom match wins, so a group is
      // reported under exactly one component name.
      if (SWall.class.isAssignableFrom(ct.getMyClass())) {
        Iterator instanceIterator = ct.instances.iterator();
        SWall wall;

        number = 0;
        area = 0.0D;

        while (instanceIterator.hasNext()) {

          wall = (SWall) instanceIterator.next();

          number++;
          area += wall.area.getDoubleValue();
        }

        // A fresh array is needed for each row because rows stores references, and reusing one
        // array would make every row show the last values.
        Object[] args4 = new Object[4];
        args4[0] = SEntity.getLocalizedClassName(SWall.class);
        // An untyped group shows a single space in the type column, which also keeps the sort key
        // a plain string.
        if (ct.getType() == null) {
          args4[1] = " ";
        } else {
          args4[1] = (ct.getType()).code.getStringValue();
        }
        args4[2] = RenlerexRes.res.getString("Area").toLowerCase();
        // The area is the sum of each wall's area value, formatted by the unit setting's
        // AreaFormat.
        args4[3] = aForm.format(area);

        rows.add(args4);

        args4 = new Object[4];
        args4[0] = SEntity.getLocalizedClassName(SWall.class);
        if (ct.getType() == null) {
          args4[1] = " ";
        } else {
          args4[1] = (ct.getType()).code.getStringValue();
        }
        args4[2] = Res.res.getString("Count").toLowerCase();
        // Produces text such as "5 pcs", with the unit word taken from the resource bundle.
        args4[3] = new Integer(number) + " " + Res.res.getString("pcs");
        rows.add(args4);

      } else if (SSlab.class.isAssignableFrom(ct.getMyClass())) {
        Iterator instanceIterator = ct.instances.iterator();
        SSlab slab;

        number = 0;
        // Local sum for this group, reset to zero for each slab group.
        double area = 0.0D;

        while (instanceIterator.hasNext()) {

          slab = (SSlab) instanceIterator.next();

          number++;
          area += slab.area.getDoubleValue();
        }

        Object[] args4 = new Object[4];
        args4[0] = SEntity.getLocalizedClassName(SSlab.class);
        if (ct.getType() == null) {
          args4[1] = " ";
        } else {
          args4[1] = (ct.getType()).code.getStringValue();
        }
        args4[2] = RenlerexRes.res.getString("Area").toLowerCase();
        args4[3] = aForm.format(area);

        rows.add(args4);

        args4 = new Object[4];
        args4[0] = SEntity.getLocalizedClassName(SSlab.class);
        if (ct.getType() == null) {
          args4[1] = " ";
        } else {
          args4[1] = (ct.getType()).code.getStringValue();
        }
        args4[2] = Res.res.getString("Count").toLowerCase();
        args4[3] = new Integer(number) + " " + Res.res.getString("pcs");
        rows.add(args4);

      } else if (SWindow.class.isAssignableFrom(ct.getMyClass())) {
        Iterator instanceIterator = ct.instances.iterator();
        SWindow window;

        // Windows are only counted, so they get a single count row and no area row.
        number = 0;

        while (instanceIterator.hasNext()) {

          window = (SWindow) instanceIterator.next();

          number++;
        }

        Object[] args4 = new Object[4];
        args4[0] = SEntity.getLocalizedClassName(SWindow.class);
        if (ct.getType() == null) {
          args4[1] = " ";
        } else {
          args4[1] = (ct.getType()).code.getStringValue();
        }
        args4[2] = Res.res.getString("Count").toLowerCase();
        args4[3] = new Integer(number) + " " + Res.res.getString("pcs");
        rows.add(args4);

      } else if (SDoor.class.isAssignableFrom(ct.getMyClass())) {
        Iterator instanceIterator = ct.instances.iterator();
        SDoor door;

        // Doors, like windows, columns and beams, get only a count row.
        number = 0;

        while (instanceIterator.hasNext()) {

          door = (SDoor) instanceIterator.next();

          number++;
        }

        Object[] args4 = new Object[4];
        args4[0] = SEntity.getLocalizedClassName(SDoor.class);
        if (ct.getType() == null) {
          args4[1] = " ";
        } else {
          args4[1] = (ct.getType()).code.getStringValue();
        }
        args4[2] = Res.res.getString("Count").toLowerCase();
        args4[3] = new Integer(number) + " " + Res.res.getString("pcs");
        rows.add(args4);

      } else if (SColumn.class.isAssignableFrom(ct.getMyClass())) {
        Iterator instanceIterator = ct.instances.iterator();
        SColumn column;

        number = 0;

        while (instanceIterator.hasNext()) {

          column = (SColumn) instanceIterator.next();

          number++;
        }

        Object[] args4 = new Object[4];
        args4[0] = SEntity.getLocalizedClassName(SColumn.class);
        if (ct.getType() == null) {
          args4[1] = " ";
        } else {
          args4[1] = (ct.getType()).code.getStringValue();
        }
        args4[2] = Res.res.getString("Count").toLowerCase();
        args4[3] = new Integer(number) + " " + Res.res.getString("pcs");
        rows.add(args4);

      } else if (SBeam.class.isAssignableFrom(ct.getMyClass())) {
        Iterator instanceIterator = ct.instances.iterator();
        SBeam beam;

        number = 0;

        while (instanceIterator.hasNext()) {

          beam = (SBeam) instanceIterator.next();

          number++;
        }

        Object[] args4 = new Object[4];
        args4[0] = SEntity.getLocalizedClassName(SBeam.class);
        if (ct.getType() == null) {
          args4[1] = " ";
        } else {
          args4[1] = (ct.getType()).code.getStringValue();
        }
        args4[2] = Res.res.getString("Count").toLowerCase();
        args4[3] = new Integer(number) + " " + Res.res.getString("pcs");
        rows.add(args4);
      } else if (SSpace.class.isAssignableFrom(ct.getMyClass())) {
        Iterator instanceIterator = ct.instances.iterator();
        SSpace space;

        number = 0;
        // Spaces get both a summed-area row and a count row, like walls and slabs.
        double area = 0.0D;

        while (instanceIterator.hasNext()) {

          space = (SSpace) instanceIterator.next();

          number++;
          area += space.area.getDoubleValue();
        }

        Object[] args4 = new Object[4];
        args4[0] = SEntity.getLocalizedClassName(SSpace.class);
        if (ct.getType() == null) {
          args4[1] = " ";
        } else {
          args4[1] = (ct.getType()).code.getStringValue();
        }
        args4[2] = RenlerexRes.res.getString("Area").toLowerCase();
        args4[3] = aForm.format(area);

        rows.add(args4);

        args4 = new Object[4];
        args4[0] = SEntity.getLocalizedClassName(SSpace.class);
        if (ct.getType() == null) {
          args4[1] = " ";
        } else {
          args4[1] = (ct.getType()).code.getStringValue();
        }
        args4[2] = Res.res.getString("Count").toLowerCase();
        args4[3] = new Integer(number) + " " + Res.res.getString("pcs");
        rows.add(args4);
      }
    }

    // Sorts by component name plus type code. Arrays.sort on objects is stable, so within a group
    // the area row, added first, stays above the count row. An untyped "Wall " sorts before
    // "WallW1" because a space is lower than letters.
    Object[] array = rows.toArray(new Object[0]);
    Arrays.sort(array, new StringComparator());

    // Header labels are built fresh on every call, in English and Finnish.
    LocalizedString columnNameComponent = new LocalizedString("en", "Component");
    LocalizedString columnNameType = new LocalizedString("en", "Type");
    LocalizedString columnNameQuantity = new LocalizedString("en", "Quantity");
    LocalizedString columnNameValue = new LocalizedString("en", "Value");

    columnNameComponent.addValue("fi", "Komponentti");
    columnNameType.addValue("fi", "Tyyppi");
    columnNameQuantity.addValue("fi", "Määrä");
    columnNameValue.addValue("fi", "Arvo");

    LocalizedString[] tableHeaderNames = {columnNameComponent, columnNameType, columnNameQuantity, columnNameValue};

    // Sized by rows.size(), which equals array.length, so the copy loop fills every row.
    Object[][] data = new Object[rows.size()][4];

    Object[] val;

    for (int i = 0; i < array.length; i++) {
      val = (Object[]) array[i];

      for (int j = 0; j < val.length; j++) {
        data[i][j] = val[j];
      }
    }

    // The header names are also passed to setDataVector so the model keeps four named columns.
    DefaultTableParameterModel defaultTableParameterModel = new DefaultTableParameterModel(tableHeaderNames, rows.size());
    defaultTableParameterModel.setDataVector(data, tableHeaderNames);

    TableParameter par = new TableParameter(" ", reportTableDisplayName, reportTableDescription, defaultTableParameterModel);

    // The report is returned as a single-element array holding the table.
    ConstraintParameter[] conPar = new ConstraintParameter[1];

    conPar[0] = par;
    return conPar;
  }

  /**
   * Grouping key and member set for one class and type pair. Because equality is identity-based,
   * the search in getReportParameters is what prevents duplicate groups.
   */
  class ClassType {
    Class myClass;
    SType myType;
    HashSet instances = new HashSet();

    ClassType(Class aClass, SType aType) {
      myClass = aClass;
      myType = aType;
    }

    /**
     * instances is a HashSet, so adding the same entity again, for example on a second report call
     * without resetChecked, does not raise its count.
     */
    void addItem(SEntity item) {
      instances.add(item);
    }

    Class getMyClass() {
      return myClass;
    }

    SType getType() {
      return myType;
    }
  }

  /**
   * Orders report rows by the concatenation of the component column and the type column.
   */
  public class StringComparator implements Comparator {

    public int compare(Object o1, Object o2) {

      String name1 = "";
      String name2 = "";

      // If either argument is not an array, both keys stay empty and compare returns 0, so such
      // items are treated as equal.
      if (o1 instanceof Object[] && o2 instanceof Object[]) {
        Object[] s1 = (Object[]) o1;
        Object[] s2 = (Object[]) o2;

        // Columns 0 and 1 must hold Strings for these casts. For example, "Wall" and "W1" give the
        // key "WallW1".
        name1 = ((String) s1[0]) + ((String) s1[1]);
        name2 = ((String) s2[0]) + ((String) s2[1]);
      }

      return name1.compareTo(name2);
    }
  }
}
