/*
 * Checks each component accepted by the checked-component filter by comparing a target value
 * against a property of some compared component. The target can be a constant string, number,
 * enumeration set or boolean, or another property, and a numeric target can be multiplied by a
 * factor. The compared component can be the component itself or components reached through a
 * relation, a shared space, a shared wall or a shared federated floor. initialize() creates or
 * migrates the stored control parameters; preCheck() sets the door, window and opening flag that
 * compareInSameSpace() reads, so it has to run before check(). check() collects the compared set,
 * compare() applies the quantifier, and PropertyContainer pairs one checked with one compared
 * entity. Mismatches become problems filed under the categorization table's categories, and
 * missing values become minor problems in a separate category.
 */
package com.renlerex.constraints.construction.comparisonbetweenpropertyvaluesrule;

import com.renlerex.constraints.construction.ConstraintUtils;
import com.renlerex.sae.database.HasDatabaseProperties;
import com.renlerex.sae.greenox.BooleanParameter;
import com.renlerex.sae.greenox.ConstraintParameter;
import com.renlerex.sae.greenox.DefaultTableParameterModel;
import com.renlerex.sae.greenox.EnumerationParameter;
import com.renlerex.sae.greenox.FilterParameter;
import com.renlerex.sae.greenox.Problem;
import com.renlerex.sae.greenox.ProblemCategory;
import com.renlerex.sae.greenox.PropertyParameter;
import com.renlerex.sae.greenox.RealParameter;
import com.renlerex.sae.greenox.StringParameter;
import com.renlerex.sae.greenox.TableParameter;
import com.renlerex.sae.greenox.TableParameterSettingPanel;
import com.renlerex.sae.redox.Entity;
import com.renlerex.sae.redox.EntityFilterInterface;
import com.renlerex.sae.redox.IssueSeverity;
import com.renlerex.sae.redox.Item;
import com.renlerex.sae.redox.Relation;
import com.renlerex.sae.renlerex.SEntity;
import com.renlerex.sae.renlerex.SFills;
import com.renlerex.sae.renlerex.SVoids;
import com.renlerex.sae.renlerex.construction.SDoor;
import com.renlerex.sae.renlerex.construction.SOpening;
import com.renlerex.sae.renlerex.construction.SSpace;
import com.renlerex.sae.renlerex.construction.SWall;
import com.renlerex.sae.renlerex.construction.SWindow;
import com.renlerex.sae.renlerex.construction.util.ConstructionUtils;
import com.renlerex.sae.util.Utils;
import com.renlerex.saf.plugins.checkingplugin.rule.RuleLogic;
import com.renlerex.saf.plugins.componentviewerplugin.ui.IdentificationType;
import com.renlerex.saf.plugins.filteringplugin.ClassAndPropertyFilter;
import com.renlerex.saf.plugins.filteringplugin.OperatorInterface;
import com.renlerex.saf.plugins.filteringplugin.Operators;
import com.renlerex.saf.plugins.filteringplugin.PropertyReference;
import com.renlerex.saf.plugins.filteringplugin.PropertyReferenceSerializer;
import com.renlerex.saf.plugins.filteringplugin.properties.AbstractPropertyReference;
import com.renlerex.saf.plugins.itoplugin.data.RelationColumn;
import com.renlerex.saf.plugins.unitsettingplugin.AreaFormat;
import com.renlerex.saf.plugins.unitsettingplugin.LengthFormat;
import com.renlerex.saf.plugins.unitsettingplugin.PercentFormat;
import com.renlerex.saf.plugins.unitsettingplugin.UnitFormat;
import com.renlerex.saf.plugins.unitsettingplugin.UnitSettingPlugin;
import com.renlerex.saf.plugins.unitsettingplugin.VolumeFormat;
import com.renlerex.saf.plugins.userdefinedrelationsplugin.RelationReference;
import com.renlerex.saf.plugins.userdefinedrelationsplugin.UserDefinedRelations;

import java.awt.Component;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.text.Format;
import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Enumeration;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;
import java.util.SortedSet;
import java.util.TreeSet;
import java.util.Vector;

import javax.swing.DefaultComboBoxModel;
import javax.swing.DefaultListCellRenderer;
import javax.swing.JList;
import javax.swing.JTable;

/**
 * Compares different components (e.g. checked component, neighbor components and other components).
 */
public final class ComparisonBetweenPropertyValuesRule extends RuleLogic {

    /**
     * Configuration panel.
     */
    private ComparisonBetweenPropertyValuesRuleSettingsPanel panel;

    /**
     * Shows enumeration parameter entries, which are stored as constant-name strings, as their
     * enum constants so the list displays each constant's localized toString(). It is an inner
     * class with one instance per enumeration parameter, created in initialize().
     */
    private class EnumListRenderer extends DefaultListCellRenderer {
        private static final long serialVersionUID = 1L;

        private final Class<? extends Enum<?>> enumClass;

        /**
         * Looked up once in the constructor; it stays null if the lookup throws, and the
         * exceptions are only printed.
         */
        private Method valueOfMethod;

        EnumListRenderer(final Class<? extends Enum<?>> enumClass) {
            this.enumClass = enumClass;
            try {
                // Every enum type has a static valueOf(String), so the method is later invoked
                // with a null receiver.
                this.valueOfMethod = this.enumClass.getMethod("valueOf", String.class);
            } catch (final NoSuchMethodException e) {
                e.printStackTrace();
            } catch (final SecurityException e) {
                e.printStackTrace();
            }
        }

        @Override
        public final Component getListCellRendererComponent(final JList list,
                final Object value,
                final int index,
                final boolean isSelected,
                final boolean cellHasFocus) {
            // Values that are not strings are passed through unchanged. A string that names no
            // constant makes valueOf throw IllegalArgumentException, which reflection wraps in
            // InvocationTargetException; it is caught and printed, and the raw string is shown
            // instead.
            Object tryValue = value;
            if (value instanceof String) {
                try {
                    tryValue = this.valueOfMethod.invoke(null, value.toString());
                } catch (final IllegalAccessException e) {
                    e.printStackTrace();
                } catch (final IllegalArgumentException e) {
                    e.printStackTrace();
                } catch (final InvocationTargetException e) {
                    e.printStackTrace();
                }
            }
            return super.getListCellRendererComponent(list, tryValue, index, isSelected, cellHasFocus);
        }
    };

    /**
     * Does the same string-to-constant mapping for the operator list through Operators.valueOf, so
     * the list shows operators rather than their stored keys.
     */
    private static class OperatorLisRenderer extends DefaultListCellRenderer {
        private static final long serialVersionUID = 1L;

        /**
         * One shared instance, set on the operator parameter in initialize().
         */
        static OperatorLisRenderer INSTANCE = new OperatorLisRenderer();

        @Override
        public final Component getListCellRendererComponent(final JList list,
                final Object value,
                final int index,
                final boolean isSelected,
                final boolean cellHasFocus) {
            Object tryValue = value;
            if (value instanceof String) {
                // There is no catch here, so any exception Operators.valueOf raises for an unknown
                // name propagates out of rendering.
                tryValue = Operators.valueOf(value.toString());
            }
            return super.getListCellRendererComponent(list, tryValue, index, isSelected, cellHasFocus);
        }
    }

    /**
     * Renders the component class name by using the display name.
     */
    private static class ClassListRenderer extends DefaultListCellRenderer {
        private static final long serialVersionUID = 1L;

        private static final ClassListRenderer INSTANCE = new ClassListRenderer();

        @Override
        public final Component getListCellRendererComponent(final JList list,
                final Object value,
                final int index,
                final boolean isSelected,
                final boolean cellHasFocus) {
            // List values are fully qualified relation class names from getRelationClassNames().
            // Each one is loaded and shown under its localized class name; if the class cannot be
            // loaded, the exception is printed and the raw name is shown.
            Object tryValue = value;
            if (value instanceof String) {
                try {
                    final Class<?> clazz = Class.forName(value.toString());
                    tryValue = SEntity.getLocalizedClassName(clazz);
                } catch (final ClassNotFoundException e) {
                    e.printStackTrace();
                }
            }
            return super.getListCellRendererComponent(list, tryValue, index, isSelected, cellHasFocus);
        }
    };

    /**
     * Parameter identifiers.
     */
    enum Parameters {
        /**
         * Checked component.
         */
        rpCheckedComponent, //
        /**
         * Property of the checked component.
         */
        rpCheckedComponentProperty, //
        /**
         * Type of the compared component: component itself, related component, etc.
         */
        rpComparedComponentsType, //
        /**
         * Filter for the compared component if the type is other than the component itself.
         */
        rpRelatedComponentFilter, //
        /**
         * Quantifier for the compared component(s) if the type is other than the component itself.
         */
        rpComparedComponentsQuantifier, //
        /**
         * Property of the compared component.
         */
        rpComparedComponentProperty, //
        /**
         * Operator used for the comparison.
         */
        rpOperator, //
        /**
         * Type of the target value (String, number, enumeration, compared property, or boolean).
         */
        rpTargetValueOption, //
        /**
         * Table with the component categorization settings.
         */
        rpCategorization, //
        /**
         * Numeric property type (area, length, volume, or float).
         */
        rpNumericTargetType, //
        /**
         * Manually entered target string for the comparison.
         */
        rpTargetValue, //
        /**
         * Table of enumeration values used for the comparison.
         */
        rpEnumTargetType, //
        /**
         * Reference property manually selected for the comparison.
         */
        rpComparedProperty, //
        /**
         * Numeric target value used for the comparison.
         */
        rpNumericTargetValue, //
        /**
         * Name of the relation class used for RELATED_COMPONENT comparisons. Every constant's
         * name() is also the key its parameter is stored under, so a renamed constant would no
         * longer find its stored parameter and initialize() would create a fresh, empty one.
         */
        rpRelation, //
        /**
         * Direction flag passed to getRelated when related components are collected.
         */
        rpRelationDirection, //
        /**
         * Value used when the target type is BOOLEAN.
         */
        rpBooleanTargetValue, //
        /**
         * Multiplier applied to numeric targets by wrapNumericReferenceWhenFactored().
         */
        rpFactor, //
        /**
         * When true, related components are collected to unlimited depth (Integer.MAX_VALUE)
         * instead of depth 1.
         */
        rpFollowRelationChain, //
        /**
         * Name of a user-defined relation; when it resolves, it takes precedence over rpRelation.
         */
        rpUserDefinedRelationName
    }

    /**
     * Filter for the checked component, i.e specifies the type of the components that can be
     * selected.
     */
    FilterParameter rpCheckedComponent = null;

    /**
     * Type of the compared components.
     */
    EnumerationParameter rpComparedComponentsType = null;

    /**
     * Resolves the relation to follow. A stored user-defined relation name that resolves to a
     * UserDefinedRelations value wins and yields a reference on HasDatabaseProperties. Otherwise
     * the class name selected in the rpRelation combo is loaded. The method returns null when
     * neither resolves, including when the selected class cannot be loaded.
     */
    RelationReference getRelationReference() {
        final String userDefinedRelationName =
                (String) rpUserDefinedRelationName.getValue();
        if (userDefinedRelationName != null) {
            final UserDefinedRelations relation = UserDefinedRelations.getRelationByName(userDefinedRelationName);
            if (relation != null) {
                return RelationReference.getRelationReference(HasDatabaseProperties.class, relation);
            }
        }
        final DefaultComboBoxModel model = rpRelation.getEnumValue();
        final Object selected = model.getSelectedItem();
        if (selected != null) {
            try {
                // The cast is unchecked, so nothing here verifies that the loaded class is a
                // Relation.
                final Class<? extends Relation> clazz = (Class<? extends Relation>) Class.forName(selected.toString());
                return RelationReference.getRelationReference(clazz, null);
            } catch (final ClassNotFoundException e) {
                e.printStackTrace();
            }
        }
        return null;
    }

    /**
     * Inverse of getRelationReference(): writes both relation parameters so that reading them back
     * gives the same reference. A class-based reference selects its class name and clears the
     * user-defined name. A user-defined reference keeps the current combo selection and stores the
     * enum name. A null reference changes nothing.
     */
    void setSelectedRelation(final RelationReference ref) {
        if (ref != null) {
            final boolean userDefinedRelation = ref.isUserDefinedRelation();
            if (!userDefinedRelation) {
                rpRelation.setSelectedItem(ref.getRelationClass().getName());
            }
            // Clearing the name matters because getRelationReference() checks it first, so a stale
            // name would override the combo choice.
            rpUserDefinedRelationName.setValue(userDefinedRelation ? ref.getRelationEnum().name() : null);
        }
    }

    /**
     * Compared component(s) filter if the type is other than the component itself.
     */
    FilterParameter rpRelatedComponentFilter = null;

    /**
     * Quantifier defining the compared component(s).
     */
    EnumerationParameter rpComparedComponentsQuantifier = null;

    /**
     * Operator used for the comparison.
     */
    EnumerationParameter rpOperator = null;

    /**
     * Type of the target value (String, number, enumeration, compared property, or boolean).
     */
    EnumerationParameter rpTargetValueOption = null;

    /**
     * Table with the component categorization options.
     */
    TableParameter rpCategorization = null;

    /**
     * Numeric property type (area, volume, length, or float).
     */
    EnumerationParameter rpNumericTargetType = null;

    /**
     * Manually entered target string for the comparison.
     */
    StringParameter rpTargetValue = null;

    /**
     * Factor parameter to multiply the value of the checked property by.
     */
    RealParameter rpFactor = null;

    /**
     * Table of enumeration values used for the comparison.
     */
    TableParameter rpEnumTargetType = null;

    /**
     * Numeric target value used for the comparison.
     */
    RealParameter rpNumericTargetValue = null;

    /**
     * Relation used in the comparison.
     */
    EnumerationParameter rpRelation = null;

    /**
     * Direction/target of the relation.
     */
    BooleanParameter rpRelationDirection =
            null;

    /**
     * Boolean value used for the comparison.
     */
    BooleanParameter rpBooleanTargetValue = null;

    /**
     * PropertyParameter holding the property reference for the compared value of the selected
     * component.
     */
    PropertyParameter rpComparedComponentProperty = null;

    /**
     * PropertyParameter holding the property reference for the checked value of the selected
     * component.
     */
    PropertyParameter rpCheckedComponentProperty = null;

    /**
     * Boolean parameter for telling if the relation chains are followed.
     */
    BooleanParameter rpFollowRelationChain = null;

    /**
     * User defined relation name can be stored in this parameter.
     */
    StringParameter rpUserDefinedRelationName = null;

    /**
     * Whether compareInSameSpace() also adds the doors, windows and openings of the found spaces.
     * preCheck() computes it from the related-component filter, and it stays false until
     * preCheck() runs.
     */
    private boolean compareDoorsWindowsOpenings;

    /**
     * The types of the components compared.
     */
    enum ComparedComponentType {
        /**
         * Compare with the checked component (i.e. property comparison of the same component).
         */
        CHECKED_COMPONENT, RELATED_COMPONENT, SAME_SPACE, SAME_WALL, SAME_FED_FLOOR;

        /**
         * Localized label taken from a resource key made of the prefix and the constant name, for
         * example "ComparisonBetweenPropertyValuesRule.ComparedComponentType.SAME_WALL";
         * EnumListRenderer displays this text.
         */
        @Override
        public String toString() {
            final String key = "ComparisonBetweenPropertyValuesRule.ComparedComponentType." + this.name();
            return getString(ComparisonBetweenPropertyValuesRule.class, key);
        }
    }

    /**
     * The quantifier for compared (related) component.
     */
    enum QuantifierTypes {
        /**
         * For each compared component the filter is applied.
         */
        EACH,
        /**
         * For at least one compared component the filter is applied.
         */
        AT_LEAST_ONE,
        /**
         * For targets by count e.g. how many components there are.
         */
        COUNT,
        /**
         * The sum of the compared components.
         */
        SUM;

        /**
         * Same prefix-plus-name lookup, for example key suffix "QuantifierTypes.COUNT", so each
         * quantifier needs its own resource entry.
         */
        @Override
        public String toString() {
            final String key = "ComparisonBetweenPropertyValuesRule.QuantifierTypes." + this.name();
            return getString(ComparisonBetweenPropertyValuesRule.class, key);
        }
    }

    /**
     * Chooses which branch of getCheckedProperty() builds the target reference: a constant string,
     * number, enumeration set or boolean, or a property read from the checked component.
     */
    enum TargetValueTypes {
        STRING, NUMERIC, ENUMERATION, COMPARED_PROPERTY, BOOLEAN;

        /**
         * Localized label built the same way as the other enum labels.
         */
        @Override
        public String toString() {
            final String key = "ComparisonBetweenPropertyValuesRule.TargetValueTypes." + this.name();
            return getString(ComparisonBetweenPropertyValuesRule.class, key);
        }
    }

    /**
     * Types of numeric properties.
     */
    enum NumericTypes {
        /**
         * Chooses the unit format used to parse, round and display a constant NUMERIC target.
         */
        AREA, VOLUME, LENGTH, FLOAT;

        /**
         * Localized label built the same way as the other enum labels.
         */
        @Override
        public String toString() {
            final String key = "ComparisonBetweenPropertyValuesRule.NumericTypes." + this.name();
            return getString(ComparisonBetweenPropertyValuesRule.class, key);
        }

        /**
         * Maps each constant to the matching format from UnitSettingPlugin. The switch covers all
         * four constants, so no current constant reaches the null default.
         */
        Format getUnitType() {
            switch (this) {
                case AREA:
                    return UnitSettingPlugin.getInstance().getAreaFormat();
                case FLOAT:
                    return UnitSettingPlugin.getInstance().getDecimalFormat();
                case LENGTH:
                    return UnitSettingPlugin.getInstance().getLengthFormat();
                case VOLUME:
                    return UnitSettingPlugin.getInstance().getVolumeFormat();
                default:
                    return null;
            }
        }

    };

    /**
     * Base for fixed target values that do not depend on the entity. createIssue() tests for this
     * type to pick the "Constant" message keys, and toString() shows the value itself through
     * getStringValue(null).
     */
    static abstract class ConstantPropertyReference extends AbstractPropertyReference {

        private static final long serialVersionUID = 1L;

        @Override
        public String toString() {
            return getStringValue(null);
        }
    }

    /**
     * Wraps a numeric reference and multiplies its value by a factor. Quantity type, operators,
     * serialization, formatting and the display name all come from the wrapped reference. For
     * example, a wrapped length of 2.5 with factor 1.2 reads as 3.0. It does not extend
     * ConstantPropertyReference, even when it wraps a constant.
     */
    private static final class FactoredPropertyReference extends AbstractPropertyReference {

        private static final long serialVersionUID = 1L;

        private final PropertyReference ref;

        private final double factor;

        FactoredPropertyReference(final PropertyReference ref, final double factor) {
            this.ref = ref;
            this.factor = factor;
        }

        @Override
        public Class<?> getQuantityType() {
            return ref.getQuantityType();
        }

        @Override
        public Object getValue(final Entity entity) {
            // The wrapped reference may yield any Number or a numeric String. A null value, or a
            // String that is not a number, stays null, so a missing value is still reported as
            // missing rather than treated as zero.
            final Object raw = ref.getValue(entity);
            Double value = null;
            if (raw instanceof Number) {
                value = Double.valueOf(((Number) raw).doubleValue());
            } else if (raw instanceof String) {
                try {
                    value = Double.valueOf(raw.toString());
                } catch (final NumberFormatException e) {
                    // Not a number, left as missing.
                }
            }
            // Traced: a raw value of 4 or "4" with factor 0.5 gives 2.0, and "abc" or null gives
            // null, which isAccepted() reports as a missing value.
            return value != null ? Double.valueOf(value.doubleValue() * this.factor) : null;
        }

        @Override
        public OperatorInterface[] getOperators() {
            return ref.getOperators();
        }

        @Override
        public Object serializeValue(final Object value) {
            return ref.serializeValue(value);
        }

        @Override
        public Object deserializeValue(final Object value) {
            return ref.deserializeValue(value);
        }

        @Override
        public String getStringValue(final Object value) {
            return ref.getStringValue(value);
        }

        /**
         * Formats the multiplied value with the wrapped reference's formatting; the issue messages
         * pass it as the extra factored-value argument.
         */
        public String getFactoredStringValue(final Entity entity) {
            return getStringValue(getValue(entity));
        }

        @Override
        public String toString() {
            return ref.toString();
        }

    }

    /**
     * A fixed number that is the same for every entity. Its quantity type defaults to the format's
     * class so getValue() and isNumericProperty() can recognize unit formats. The COUNT target in
     * getComparedProperty() passes Integer.class instead.
     */
    static final class ConstantNumericPropertyReference extends ConstantPropertyReference {

        private static final long serialVersionUID = 1L;

        private final double value;

        private final Format format;

        private final Class<?> quantityType;

        ConstantNumericPropertyReference(final double value, final Format format) {
            // The format must not be null, because its class becomes the quantity type.
            this(value, format, format.getClass());
        }

        ConstantNumericPropertyReference(final double value,
                                         final Format format,
                                         final Class<?> quantityType) {
            this.value = value;
            this.format = format;
            this.quantityType = quantityType;
        }

        @Override
        public Object getValue(final Entity entity) {
            return Double.valueOf(this.value);
        }

        @Override
        public OperatorInterface[] getOperators() {
            return Operators.NUMBER_OPERATORS;
        }

        /**
         * Serializes to the constant itself, whatever value is passed in.
         */
        @Override
        public Object serializeValue(final Object value) {
            return Double.valueOf(this.value);
        }

        @Override
        public Object deserializeValue(final Object value) {
            return value;
        }

        /**
         * Formats a Number that the caller supplies, such as the total in SUM issue messages; for
         * any other argument, including an Entity or null, it formats the constant itself.
         */
        @Override
        public String getStringValue(final Object value) {
            if (value instanceof Number) {
                return format.format(value);
            }
            return format.format(Double.valueOf(this.value));
        }

        @Override
        public Class<?> getQuantityType() {
            return quantityType;
        }
    }

    /**
     * The target is the set of strings in the first column of the enumeration table. It is read
     * live on each getValue() call, so edits to the table take effect without rebuilding the
     * reference. Its quantity type is Collection, which isCompatible() pairs with String
     * properties. serializeValue() and deserializeValue() return null; the table parameter itself
     * holds the values.
     */
    static final class ConstantEnumerationPropertyReference extends ConstantPropertyReference {

        private static final long serialVersionUID = 1L;

        private final TableParameter tableParam;

        ConstantEnumerationPropertyReference(final TableParameter tableParam) {
            this.tableParam = tableParam;
        }

        @Override
        public Object getValue(final Entity entity) {
            final DefaultTableParameterModel tm = this.tableParam.getTableModel();
            // The TreeSet sorts and drops duplicates: rows "B", "A", "B" give [A, B]. Each cell is
            // cast to String, and TreeSet rejects a null element with natural ordering, so cells
            // are expected to be non-null strings.
            final TreeSet<String> values = new TreeSet<String>();
            for (int i = 0; i < tm.getRowCount(); i++) {
                values.add((String) tm.getValueAt(i, 0));
            }
            return values;
        }

        @Override
        public OperatorInterface[] getOperators() {
            // Only set-membership operators make sense against a set of allowed values.
            return new OperatorInterface[] { Operators.ONE_OF, Operators.NONE_OF };
        }

        @Override
        public Object serializeValue(final Object value) {
            return null;
        }

        @Override
        public Object deserializeValue(final Object value) {
            return null;
        }

        @Override
        public String getStringValue(final Object value) {
            // Shown through the collection's toString(), for example "[A, B]", and not through the
            // argument.
            return getValue(null).toString();
        }

        @Override
        public Class<?> getQuantityType() {
            return Collection.class;
        }
    }

    /**
     * A fixed string target. It is returned unchanged for every entity and paired with the string
     * operators.
     */
    static final class ConstantStringPropertyReference extends ConstantPropertyReference {

        private static final long serialVersionUID = 1L;

        private final String string;

        ConstantStringPropertyReference(final String valueAsString) {
            this.string = valueAsString;
        }

        @Override
        public Object getValue(final Entity entity) {
            return this.string;
        }

        @Override
        public OperatorInterface[] getOperators() {
            return Operators.STRING_OPERATORS;
        }

        @Override
        public Object serializeValue(final Object value) {
            return string;
        }

        @Override
        public Object deserializeValue(final Object value) {
            return value;
        }

        @Override
        public String getStringValue(final Object value) {
            return this.string;
        }

        @Override
        public Class<?> getQuantityType() {
            return String.class;
        }
    }

    /**
     * A fixed boolean target. It allows only equality and undefined tests, and its quantity type
     * is Boolean, so isCompatible() accepts only a Boolean-typed compared property.
     */
    static final class ConstantBooleanPropertyReference extends ConstantPropertyReference {

        private static final long serialVersionUID = 1L;

        private final Boolean value;

        static final ConstantBooleanPropertyReference TRUE = new ConstantBooleanPropertyReference(
                Boolean.TRUE);

        static final ConstantBooleanPropertyReference FALSE = new ConstantBooleanPropertyReference(
                Boolean.FALSE);

        /**
         * This array is returned directly by getOperators() and shared by all instances.
         */
        private static OperatorInterface[] OPERATORS = { Operators.EQUALS, Operators.IS_UNDEFINED };

        ConstantBooleanPropertyReference(final Boolean value) {
            this.value = value;
        }

        @Override
        public Object getValue(final Entity entity) {
            return value;
        }

        @Override
        public OperatorInterface[] getOperators() {
            return OPERATORS;
        }

        @Override
        public Object serializeValue(final Object value) {
            return this.value;
        }

        @Override
        public Object deserializeValue(final Object value) {
            return value;
        }

        @Override
        public String getStringValue(final Object value) {
            // Formats the stored boolean and ignores the argument.
            return this.value.toString();
        }

        @Override
        public Class<?> getQuantityType() {
            return Boolean.class;
        }
    }

    /**
     * Helper method for getting the available relation classes.
     */
    private static String[] getRelationClassNames() {
        // Keeps the order of RelationColumn.getRelationClasses(). The result seeds the rpRelation
        // combo in initialize() and is used again to refresh it in updateRelationClasses().
        final Class<?>[] relationClasses = RelationColumn.getRelationClasses();
        final String[] result = new String[relationClasses.length];
        for (int i = 0; i < relationClasses.length; i++) {
            result[i] = relationClasses[i].getName();
        }
        return result;
    }

    /**
     * Initializes the control parameters of the rule.
     */
    @Override
    public void initialize() {
        // Parameter creation.
        if (getControlParameter(Parameters.rpCheckedComponent.name()) == null) {
            // Each parameter is created only when none is stored under its name. Settings restored
            // with a saved rule therefore survive, and calling initialize() again adds only what
            // is absent.
            createFilterParameter(Parameters.rpCheckedComponent.name());
        }
        if (getControlParameter(Parameters.rpComparedComponentsType.name()) == null) {
            // Enumeration parameters store constant names as strings, for example
            // "CHECKED_COMPONENT"; getEnumValue() maps them back and EnumListRenderer displays
            // them.
            createEnumerationParameter(Parameters.rpComparedComponentsType.name(),
                                       ComparedComponentType.values());
        }
        if (getControlParameter(Parameters.rpRelatedComponentFilter.name()) == null) {
            createFilterParameter(Parameters.rpRelatedComponentFilter.name());
        }
        if (getControlParameter(Parameters.rpComparedComponentsQuantifier.name()) == null) {
            createEnumerationParameter(Parameters.rpComparedComponentsQuantifier.name(),
                                       QuantifierTypes.values());
        }
        if (getControlParameter(Parameters.rpOperator.name()) == null) {
            // The operator list starts with the keys of the numeric operators; getOperator()
            // passes the selected key to Operators.valueOf.
            createEnumerationParameter(Parameters.rpOperator.name(),
                                       getOperatorNames(Operators.NUMBER_OPERATORS));
        }
        if (getControlParameter(Parameters.rpTargetValueOption.name()) == null) {
            createEnumerationParameter(Parameters.rpTargetValueOption.name(),
                                       TargetValueTypes.values());
        }
        if (getControlParameter(Parameters.rpCategorization.name()) == null) {
            // The categorization table has a single "property" column; rows added through the
            // panel below start with IdentificationType.TYPE.
            createTableParameter(Parameters.rpCategorization.name(),
                                 new String[] { "property" });
        }
        if (getControlParameter(Parameters.rpNumericTargetType.name()) == null) {
            createEnumerationParameter(Parameters.rpNumericTargetType.name(), NumericTypes.values());
        }
        if (getControlParameter(Parameters.rpTargetValue.name()) == null) {
            createStringParameter(Parameters.rpTargetValue.name());
        }
        if (getControlParameter(Parameters.rpEnumTargetType.name()) == null) {
            // The one "value" column is what ConstantEnumerationPropertyReference reads as column
            // 0.
            createTableParameter(Parameters.rpEnumTargetType.name(), new String[] { "value" });
        }
        if (getControlParameter(Parameters.rpNumericTargetValue.name()) == null) {
            // A StringParameter stored under this name is removed and replaced by a RealParameter.
            // Its old value is not carried over, unlike in
            // convertAndCreateValueToPropertyParameter().
            createRealParameter(Parameters.rpNumericTargetValue.name());
        } else if ((Object) getControlParameter(Parameters.rpNumericTargetValue.name()) instanceof StringParameter) {
            // update format of stored string parameter
            removeParameter(Parameters.rpNumericTargetValue.name());
            createRealParameter(Parameters.rpNumericTargetValue.name());
        }
        if (getControlParameter(Parameters.rpRelation.name()) == null) {
            // Combo entries are fully qualified relation class names; ClassListRenderer shows them
            // under localized names.
            createEnumerationParameter(Parameters.rpRelation.name(), getRelationClassNames(), false);
        }
        if (getControlParameter(Parameters.rpRelationDirection.name()) == null) {
            createBooleanParameter(Parameters.rpRelationDirection.name());
        }
        if (getControlParameter(Parameters.rpBooleanTargetValue.name()) == null) {
            createBooleanParameter(Parameters.rpBooleanTargetValue.name());
        }
        if (getControlParameter(Parameters.rpFactor.name()) == null) {
            createRealParameter(Parameters.rpFactor.name());
        }
        if (getControlParameter(Parameters.rpFollowRelationChain.name()) == null) {
            createBooleanParameter(Parameters.rpFollowRelationChain.name());
        }
        if (getControlParameter(Parameters.rpUserDefinedRelationName.name()) == null) {
            createStringParameter(Parameters.rpUserDefinedRelationName.name());
        }

        // Parameter retrieval.
        rpCheckedComponent = (FilterParameter) getControlParameter(Parameters.rpCheckedComponent.name());
        // Property parameters go through the conversion helper so that a reference stored as a
        // StringParameter keeps its value when it becomes a PropertyParameter.
        rpCheckedComponentProperty =
                                   convertAndCreateValueToPropertyParameter(Parameters.rpCheckedComponentProperty.name());
        rpComparedComponentsType =
                                 (EnumerationParameter) getControlParameter(Parameters.rpComparedComponentsType.name());
        rpRelatedComponentFilter =
                                 (FilterParameter) getControlParameter(Parameters.rpRelatedComponentFilter.name());
        rpComparedComponentsQuantifier =
                                       (EnumerationParameter) getControlParameter(Parameters.rpComparedComponentsQuantifier.name());
        rpComparedComponentProperty =
                                    convertAndCreateValueToPropertyParameter(Parameters.rpComparedComponentProperty.name());
        rpOperator = (EnumerationParameter) getControlParameter(Parameters.rpOperator.name());
        rpTargetValueOption =
                            (EnumerationParameter) getControlParameter(Parameters.rpTargetValueOption.name());
        rpCategorization = (TableParameter) getControlParameter(Parameters.rpCategorization.name());
        rpNumericTargetType =
                            (EnumerationParameter) getControlParameter(Parameters.rpNumericTargetType.name());
        rpTargetValue = (StringParameter) (Object) getControlParameter(Parameters.rpTargetValue.name());
        rpFactor = (RealParameter) getControlParameter(Parameters.rpFactor.name());
        rpEnumTargetType = (TableParameter) getControlParameter(Parameters.rpEnumTargetType.name());
        // A stored enumeration table without columns gets its "value" column back, so column 0
        // exists when the target set is read.
        if (rpEnumTargetType.getTableModel().getColumnCount() == 0) {
            rpEnumTargetType.setColumnIDs(new String[] { "value" });
        }
        rpNumericTargetValue =
                             (RealParameter) getControlParameter(Parameters.rpNumericTargetValue.name());
        rpRelation = (EnumerationParameter) getControlParameter(Parameters.rpRelation.name());
        rpRelationDirection =
                            (BooleanParameter) getControlParameter(Parameters.rpRelationDirection.name());
        rpBooleanTargetValue =
                             (BooleanParameter) getControlParameter(Parameters.rpBooleanTargetValue.name());
        rpFollowRelationChain =
                              (BooleanParameter) getControlParameter(Parameters.rpFollowRelationChain.name());
        rpUserDefinedRelationName =
                                  (StringParameter) (Object) getControlParameter(Parameters.rpUserDefinedRelationName.name());

        // Add other parameter configuration here.
        rpOperator.setRenderer(OperatorLisRenderer.INSTANCE);
        // Each enumeration parameter gets a renderer for its own enum type, so its stored names
        // display as localized labels.
        rpComparedComponentsType.setRenderer(new EnumListRenderer(ComparedComponentType.class));
        rpComparedComponentsQuantifier.setRenderer(new EnumListRenderer(QuantifierTypes.class));
        rpTargetValueOption.setRenderer(new EnumListRenderer(TargetValueTypes.class));
        rpNumericTargetType.setRenderer(new EnumListRenderer(NumericTypes.class));
        rpRelation.setRenderer(ClassListRenderer.INSTANCE);

        // The combo is refreshed before the relation is read back, so that the read and the
        // write-back see the current list of relation classes.
        updateRelationClasses();
        // Reading and writing back normalizes the two relation parameters. For example, a stored
        // user-defined name that no longer resolves falls back to the combo class, and
        // setSelectedRelation() then clears the name. When nothing resolves, nothing changes.
        updateRelationReference();

        final TableParameter categorization =
                                            (TableParameter) getControlParameter(Parameters.rpCategorization.name());
        // Row insertion is overridden so that each new row starts with IdentificationType.TYPE. It
        // is placed above the selected row, or appended when no row is selected (getSelectedRow()
        // returns -1).
        categorization.setSettingParameterPanel(new TableParameterSettingPanel(categorization) {

            @Override
            public void addRow() {
                final Vector<Object> newRow = new Vector<Object>(1);
                newRow.add(IdentificationType.TYPE);
                final int selectedRow = this.getTable().getSelectedRow();
                final DefaultTableParameterModel model =
                                                       (DefaultTableParameterModel) this.getTable().getModel();
                if (selectedRow != -1) {
                    model.insertRow(selectedRow, newRow);
                } else {
                    model.addRow(newRow);
                }
            }
        });

        final JTable table = categorization.getTable();
        // Cells use the categorization editor from ConstraintUtils, and a renderer that shows
        // localized strings.
        table.setDefaultEditor(Object.class,
                               ConstraintUtils.getCategorizationCellEditor(new String[] { "ComponentType" },
                                                                           this));
        table.setDefaultRenderer(Object.class, new ConstraintUtils.LocalizedStringRenderer(this));
    }

    /**
     * Rebuilds the combo only when the number of available relation classes differs from the
     * number of entries. A list with the same count but different names is left unchanged.
     */
    private void updateRelationClasses() {
        final String[] names = getRelationClassNames();
        final DefaultComboBoxModel model = rpRelation.getEnumValue();
        if (model.getSize() != names.length) {
            // removeAllElements() clears the selection, so the selection is saved first and
            // restored afterwards. DefaultComboBoxModel accepts a selected item even if it is no
            // longer in the list.
            final Object selected = model.getSelectedItem();
            model.removeAllElements();
            for (final String name : names) {
                model.addElement(name);
            }
            if (selected != null) {
                model.setSelectedItem(selected);
            }
        }
    }

    private void updateRelationReference() {
        final RelationReference ref = getRelationReference();
        setSelectedRelation(ref);
    }

    /**
     * Returns the stored PropertyParameter as it is. A StringParameter stored under the name is
     * replaced by a PropertyParameter carrying the same value. When nothing is stored, a new empty
     * PropertyParameter is created.
     */
    private PropertyParameter convertAndCreateValueToPropertyParameter(final String name) {
        final ConstraintParameter parameter = getControlParameter(name);
        if (parameter instanceof PropertyParameter) {
            return (PropertyParameter) parameter;
        }
        if ((Object) parameter instanceof StringParameter) {
            // update type of stored string parameter
            final Object stringValue = ((StringParameter) (Object) parameter).getValue();
            removeParameter(name);
            final PropertyParameter propertyParameter = createPropertyParameter(name);
            propertyParameter.setValue(stringValue);
            return propertyParameter;
        }
        return createPropertyParameter(name);
    }

    /**
     * Maps operators to their keys in order; an array of N operators gives N keys. These keys are
     * the strings the operator parameter stores.
     */
    String[] getOperatorNames(final OperatorInterface[] operators) {
        final String[] operNames = new String[operators.length];
        for (int i = 0; i < operators.length; i++) {
            operNames[i] = operators[i].getKey();
        }
        return operNames;
    }

    /**
     * Stores enum constants by name, so QuantifierTypes.values() becomes ["EACH", "AT_LEAST_ONE",
     * "COUNT", "SUM"]; getEnumValue() does the reverse lookup.
     */
    private void createEnumerationParameter(final String name, final Enum[] values) {
        final String[] names = new String[values.length];
        for (int i = 0; i < values.length; i++) {
            names[i] = values[i].name();
        }
        createEnumerationParameter(name, names);
    }

    /**
     * See {@link com.renlerex.saf.plugins.checkingplugin.rule.RuleLogic}.
     */
    @Override
    public EntityFilterInterface getEntityFilter() {
        // Components accepted by the checked-component filter are the ones passed to check();
        // isEvaluationPossible() uses the same filter to count them.
        final FilterParameter param = (FilterParameter) getControlParameter(Parameters.rpCheckedComponent.name());
        return param.getFilter();
    }

    @Override
    public Class<? extends Entity> getCheckedClass() {
        return SEntity.class;
    }

    @Override
    public void check(final Entity entity) {
        // getEnumValue() returns null when the stored selection names no constant, and a switch on
        // null throws NullPointerException.
        final ComparedComponentType comparedType =
                                                 getEnumValue(rpComparedComponentsType,
                                                              ComparedComponentType.values());
        final Operators operator = getOperator();
        switch (comparedType) {
            case CHECKED_COMPONENT: {
                // Compare with the checked component.
                final PropertyContainer container = new PropertyContainer(entity, entity);
                if (!container.isAccepted(operator)) {
                    createIssue(container, operator);
                }
                break;
            }
            case SAME_SPACE: {
                // Compare the checked components to the nearest spaces within the same space.
                compareInSameSpace(entity, operator);
                break;
            }
            case SAME_WALL: {
                // Compare within the same wall.
                compareInSameWall(entity, operator);
                break;
            }
            case RELATED_COMPONENT: {
                // Compare with related components.
                final SortedSet<Entity> related = getUnFilteredRelatedComponents(entity,
                                                                                 getRelationReference(),
                                                                                 rpRelationDirection.getBooleanValue(),
                                                                                 rpFollowRelationChain.getBooleanValue());
                // getRelatedComponentFilter() returns a filter that accepts everything when none
                // is configured. Rejected components are removed in place before compare() applies
                // the quantifier.
                final EntityFilterInterface filter = getRelatedComponentFilter();
                if (filter != null) {
                    final Iterator<Entity> iterator = related.iterator();
                    while (iterator.hasNext()) {
                        final Entity e = iterator.next();
                        if (!filter.accept(e)) {
                            iterator.remove();
                        }
                    }
                }
                compare(entity, related, operator);
                break;
            }
            case SAME_FED_FLOOR: {
                // Compare in the same related federated floor.
                compareInSameFederatedFloor(entity, operator);
                break;
            }
            default: {
                break;
            }
        }

    }

    /**
     * User-defined relations fill a new TreeSet, while class-based relations return the set built
     * by getRelated. Depth is 1, or Integer.MAX_VALUE when relation chains are followed, so whole
     * chains are collected in one call.
     */
    static SortedSet<Entity> getUnFilteredRelatedComponents(final Entity entity,
                                                            final RelationReference ref,
                                                            final boolean relationDirection,
                                                            final boolean followRelation) {
        if (ref.isUserDefinedRelation()) {
            final SortedSet<Entity> set = new TreeSet<Entity>();
            entity.getRelated(ref.getRelationEnum(),
                              relationDirection,
                              Entity.class,
                              followRelation ? Integer.MAX_VALUE : 1,
                              set);
            return set;
        }
        return entity.getRelated(ref.getRelationClass(),
                                 relationDirection,
                                 Entity.class,
                                 followRelation ? Integer.MAX_VALUE : 1);
    }

    /**
     * Collects the wall group of the checked component. A wall contributes itself plus its
     * openings and their doors and windows. A door or window reaches the walls of the openings it
     * fills. An opening reaches its own walls. Any other type collects nothing: EACH and
     * AT_LEAST_ONE then see an empty set, and COUNT compares 0.
     */
    private void compareInSameWall(final Entity entity, final Operators operator) {
        final HashSet<Entity> elements = new HashSet<Entity>();
        if (entity instanceof SWall) {
            addElements((SWall) entity, elements);
        } else if (entity instanceof SDoor || entity instanceof SWindow) {
            final SortedSet<SOpening> openings =
                                               entity.getRelated(SFills.class, true, SOpening.class);
            for (final SOpening opening : openings) {
                addElements(opening, elements);
            }
        } else if (entity instanceof SOpening) {
            addElements((SOpening) entity, elements);
        }
        final EntityFilterInterface filter = getRelatedComponentFilter();
        // The checked component is removed so that it is never compared with itself; the
        // related-component filter is applied after that.
        elements.remove(entity);
        final Iterator<Entity> iterator = elements.iterator();
        while (iterator.hasNext()) {
            final Entity element = iterator.next();
            if (!filter.accept(element)) {
                iterator.remove();
            }
        }
        compare(entity, elements, operator);
    }

    private void addElements(final SOpening opening, final HashSet<Entity> elements) {
        // Walls are reached from the opening through SVoids in the forward direction. The HashSet
        // keeps a wall once even when several openings void it.
        final SortedSet<SWall> walls = opening.getRelated(SVoids.class, true, SWall.class);
        for (final SWall wall : walls) {
            addElements(wall, elements);
        }
    }

    /**
     * Adds the wall, the openings that void it (the reverse SVoids direction) and the windows and
     * doors that fill each opening.
     */
    private void addElements(final SWall wall, final HashSet<Entity> elements) {
        elements.add(wall);
        final SortedSet<SOpening> openings = wall.getRelated(SVoids.class, false, SOpening.class);
        elements.addAll(openings);
        for (final SOpening opening : openings) {
            elements.addAll(opening.getRelated(SFills.class, false, SWindow.class));
            elements.addAll(opening.getRelated(SFills.class, false, SDoor.class));
        }
    }

    private Operators getOperator() {
        final String selected = (String) rpOperator.getEnumValue().getSelectedItem();
        return Operators.valueOf(selected);
    }

    /**
     * Finds the constant whose name equals the stored selection: "SUM" gives QuantifierTypes.SUM.
     * It returns null when nothing matches or nothing is selected, because equals(null) is false.
     */
    static <T extends Enum<?>> T getEnumValue(final EnumerationParameter param, final T[] values) {
        final Object selected = param.getEnumValue().getSelectedItem();
        for (final T t : values) {
            if (t.name().equals(selected)) {
                return t;
            }
        }
        return null;
    }

    /**
     * Implements checking from entity's nearest space perspective.
     */
    private void compareInSameSpace(final Entity checked, final Operators operator) {
        // Check nearest spaces relations of the checked item.
        SortedSet<SSpace> spaces = new TreeSet<SSpace>();
        // A space is its own nearest space, and other SEntity components follow NearestSpaces
        // forward. An entity that is neither keeps the empty set, so nothing is compared and no
        // issue is raised.
        if (checked instanceof SSpace) {
            spaces.add((SSpace) checked);
        } else if (checked instanceof SEntity) {
            spaces = checked.getRelated(UserDefinedRelations.NearestSpaces, true, SSpace.class);
        }
        if (!spaces.isEmpty()) {
            // A filter to get only chosen classes of entities when component filter is
            // applied.
            final EntityFilterInterface filter = getRelatedComponentFilter();

            // Get related entities in the nearest relation of the found spaces
            final Set<SEntity> found = new HashSet<SEntity>();
            // The reverse NearestSpaces relation at depth 1 collects the components whose nearest
            // space is one of these spaces. found is a Set, so a component near several spaces is
            // counted once.
            for (final SSpace space : spaces) {
                space.getRelated(UserDefinedRelations.NearestSpaces,
                                 false,
                                 SEntity.class,
                                 1,
                                 found);
            }
            final HashSet<Entity> comparedEntities = new HashSet<Entity>(found.size());
            for (final SEntity sEntity : found) {
                // The checked component is excluded by identity, so it is not compared with
                // itself.
                if (filter.accept(sEntity) && checked != sEntity) {
                    comparedEntities.add(sEntity);
                }
            }
            // Extra handling for Doors, Windows and Openings.
            if (compareDoorsWindowsOpenings) {
                final Set<SDoor> doors = new HashSet<SDoor>();
                final Set<SWindow> windows = new HashSet<SWindow>();
                final Set<SOpening> openings = new HashSet<SOpening>();
                for (final SSpace space : spaces) {
                    ConstructionUtils.getSpaceDoorsWindowsOpenings(space,
                                                                   doors,
                                                                   windows,
                                                                   openings);
                }
                for (final Iterator<SOpening> iterator = openings.iterator(); iterator.hasNext();) {
                    final SOpening sOpening = iterator.next();
                    if (filter.accept(sOpening)) {
                        comparedEntities.add(sOpening);
                    }
                }
                for (final Iterator<SDoor> doorIterator = doors.iterator(); doorIterator.hasNext();) {
                    final SDoor door = doorIterator.next();
                    if (filter.accept(door)) {
                        comparedEntities.add(door);
                    }
                }
                for (final Iterator<SWindow> windowIterator = windows.iterator(); windowIterator.hasNext();) {
                    final SWindow window = windowIterator.next();
                    if (filter.accept(window)) {
                        comparedEntities.add(window);
                    }
                }
            }

            compare(checked, comparedEntities, operator);
        }
    }

    /**
     * Follows FederatedFloors in reverse from the checked component to its logical floors, then
     * forward at depth 1 to every member of those floors. Components on several of the floors are
     * collected once, because found is a Set.
     */
    private void compareInSameFederatedFloor(final Entity checked, final Operators operator) {
        final SortedSet<Item> logicalFloors =
                                            checked.getRelated(UserDefinedRelations.FederatedFloors,
                                                               false);
        if (logicalFloors != null && !logicalFloors.isEmpty()) {
            final Set<SEntity> found = new HashSet<SEntity>();
            for (final Item logicalFloor : logicalFloors) {
                logicalFloor.getRelated(UserDefinedRelations.FederatedFloors,
                                        true,
                                        SEntity.class,
                                        1,
                                        found);

            }
            // A filter to get only chosen classes of entities when component filter is
            // applied.
            final EntityFilterInterface filter = getRelatedComponentFilter();

            final HashSet<Entity> comparedEntities = new HashSet<Entity>(found.size());
            for (final SEntity sEntity : found) {
                // Same rule as for spaces: the filter must accept the member, and the checked
                // component itself is left out.
                if (filter.accept(sEntity) && checked != sEntity) {
                    comparedEntities.add(sEntity);
                }
            }
            compare(checked, comparedEntities, operator);
        }
    }

    /**
     * Never returns null. When no filter is stored, or the stored one holds no class or property
     * filters, it returns the accept-all filter, so callers can call accept() directly.
     */
    private EntityFilterInterface getRelatedComponentFilter() {
        final EntityFilterInterface filter = rpRelatedComponentFilter.getFilter();
        if (filter == null) {
            return Utils.ACCEPT_ALL_FILTER;
        }
        final Vector<ClassAndPropertyFilter> filters = new Vector<ClassAndPropertyFilter>();
        rpRelatedComponentFilter.getFilters(filters);
        if (filters.size() == 0) {
            return Utils.ACCEPT_ALL_FILTER;
        }
        return filter;
    }

    /**
     * Applies the selected quantifier to the compared set. EACH and AT_LEAST_ONE compare pairs;
     * COUNT and SUM reduce the set to one number that is compared with the target. An unknown
     * quantifier name gives null, and the switch then throws NullPointerException.
     */
    private void compare(final Entity entity,
                         final Collection<Entity> comparedEntities,
                         final Operators operator) {
        final QuantifierTypes quantifier =
                                         getEnumValue(rpComparedComponentsQuantifier,
                                                      QuantifierTypes.values());
        switch (quantifier) {
            // EACH raises one issue per failing compared component; an empty set raises none.
            case EACH: {
                for (final Entity compared : comparedEntities) {
                    final PropertyContainer container = new PropertyContainer(entity, compared);
                    if (!container.isAccepted(operator)) {
                        createIssue(container, operator);
                    }
                }
                break;
            }
            // The loop stops at the first accepted pair and then raises a single issue listing
            // every compared component. With an empty set nothing is satisfied, so the issue is
            // raised with the value "0". A pair with a missing value counts as accepted, because
            // isAccepted() returns true after filing the missing-value problem.
            case AT_LEAST_ONE: {
                boolean satisfied = false;
                final ArrayList<PropertyContainer> failing = new ArrayList<PropertyContainer>();
                for (final Entity compared : comparedEntities) {
                    final PropertyContainer container = new PropertyContainer(entity, compared);
                    if (!container.isAccepted(getOperator())) {
                        failing.add(container);
                    } else {
                        satisfied = true;
                        break;
                    }
                }
                if (!satisfied) {
                    createIssue(entity, operator, QuantifierTypes.AT_LEAST_ONE, comparedEntities, "0");
                }
                break;
            }
            // The number of compared components goes in the compared position and the target is
            // truncated to an int. Example: 3 components and a target of 2.7 call accept(3, 2). A
            // target that is not a Number fails the cast.
            case COUNT: {
                final PropertyContainer container = new PropertyContainer(entity, entity);
                final Number checkedValue = (Number) container.getCheckedValue();
                if (checkedValue != null) {
                    if (!operator.accept(Integer.valueOf(comparedEntities.size()),
                                         new Integer(checkedValue.intValue()))) {
                        createIssue(entity,
                                    operator,
                                    QuantifierTypes.COUNT,
                                    comparedEntities,
                                    Integer.toString(comparedEntities.size()));
                    }
                } else {
                    createMissingValueProblem(container.getCheckedProperty(), entity);
                }
                break;
            }
            // Compared values are summed, and a null value adds nothing and raises no
            // missing-value problem. Example: 2.0, null and 3.5 give 5.5. The values arrive
            // already rounded by getValue(), and a value that is not a Number fails the cast.
            case SUM: {
                double sum = 0.0;
                for (final Entity compared : comparedEntities) {
                    final PropertyContainer container = new PropertyContainer(entity, compared);
                    final Number comparedValue = (Number) container.getComparedValue();
                    if (comparedValue != null) {
                        sum += comparedValue.doubleValue();
                    }
                }
                // A container with the checked entity on both sides is used only to read the
                // target value.
                final PropertyContainer container = new PropertyContainer(entity, entity);
                final Number checkedValue = (Number) container.getCheckedValue();
                if (checkedValue != null) {
                    if (!operator.accept(Double.valueOf(sum),
                                         Double.valueOf(checkedValue.doubleValue()))) {
                        // The total is formatted with the compared property's formatting, so the
                        // message shows it in that property's unit.
                        createIssue(entity,
                                    operator,
                                    QuantifierTypes.SUM,
                                    comparedEntities,
                                    container.getComparedProperty().getStringValue(Double.valueOf(sum)));
                    }
                } else {
                    createMissingValueProblem(container.getCheckedProperty(), entity);
                }
                break;
            }
            default: {
                break;
            }
        }
    }

    /**
     * Pairs one checked and one compared entity. Both property references are built lazily, once
     * per container. The values are not cached: each getter reads the entity again through the
     * rule's getValue().
     */
    private final class PropertyContainer {

        private final Entity checked;

        private final Entity compared;

        private PropertyReference checkedProperty = null;

        private PropertyReference comparedProperty = null;

        private PropertyContainer(final Entity checked, final Entity compared) {
            this.checked = checked;
            this.compared = compared;
        }

        private PropertyReference getCheckedProperty() {
            if (this.checkedProperty == null) {
                this.checkedProperty = ComparisonBetweenPropertyValuesRule.this.getCheckedProperty();
            }
            return this.checkedProperty;
        }

        private Object getCheckedValue() {
            return ComparisonBetweenPropertyValuesRule.this.getValue(getCheckedProperty(),
                                                                     this.checked);
        }

        private PropertyReference getComparedProperty() {
            if (this.comparedProperty == null) {
                this.comparedProperty = ComparisonBetweenPropertyValuesRule.this.getComparedProperty();
            }
            return this.comparedProperty;
        }

        private Object getComparedValue() {
            return ComparisonBetweenPropertyValuesRule.this.getValue(getComparedProperty(),
                                                                     this.compared);
        }

        /**
         * A missing reference or value on either side files a missing-value problem and returns
         * true. A missing value therefore never also produces a mismatch issue, and both sides can
         * be reported for the same pair.
         */
        private boolean isAccepted(final Operators operator) {
            boolean propertiesExist = true;
            if (getCheckedProperty() == null || getCheckedValue() == null) {
                createMissingValueProblem(getCheckedProperty(), this.checked);
                propertiesExist = false;
            }
            if (getComparedProperty() == null || getComparedValue() == null) {
                createMissingValueProblem(getComparedProperty(), this.compared);
                propertiesExist = false;
            }

            if (propertiesExist) {
                // The compared value comes first and the target second, the same order COUNT and
                // SUM use.
                return operator.accept(getComparedValue(), getCheckedValue());
            } else {
                return true;
            }
        }
    }

    /**
     * Builds the target side of every comparison, creating a new reference on each call. Example:
     * NUMERIC 2.5 with AREA gives a constant formatted with the area format, wrapped in a factor
     * when the factor is not 1. Every value in TargetValueTypes has its own branch; an unknown
     * selection makes getEnumValue() return null, and the switch on null throws
     * NullPointerException.
     */
    PropertyReference getCheckedProperty() {
        final TargetValueTypes targetValueType =
                                               getEnumValue(rpTargetValueOption,
                                                            TargetValueTypes.values());
        switch (targetValueType) {
            case COMPARED_PROPERTY: {
                // The property parameter stores a serialized reference;
                // PropertyReferenceSerializer rebuilds it each time it is read.
                final String checkedPropertyXml = rpCheckedComponentProperty.getValueAsString();
                return wrapNumericReferenceWhenFactored(PropertyReferenceSerializer.getPropertyReference(checkedPropertyXml));
            }
            case NUMERIC: {
                return wrapNumericReferenceWhenFactored(new ConstantNumericPropertyReference(rpNumericTargetValue.getDoubleValue(),
                                                                                             getUnitType()));
            }
            case ENUMERATION: {
                return new ConstantEnumerationPropertyReference(rpEnumTargetType);
            }
            case STRING: {
                return new ConstantStringPropertyReference(rpTargetValue.getValueAsString());
            }
            case BOOLEAN: {
                return new ConstantBooleanPropertyReference(rpBooleanTargetValue.getBooleanValue());
            }
            default: {
                throw new IllegalStateException(targetValueType.toString() + " not implemented yet!");
            }
        }
    }

    /**
     * The factor applies to every NUMERIC constant, but to a COMPARED_PROPERTY only when that
     * property is numeric. Because && binds tighter than ||, the test reads NUMERIC ||
     * (COMPARED_PROPERTY && numeric). A factor of exactly 1.0 returns the original reference, so
     * the plain message keys are used. Example: factor 1.5 and a value of 4 read as 6.0.
     */
    private PropertyReference wrapNumericReferenceWhenFactored(final PropertyReference original) {
        final TargetValueTypes selectedTargetValue =
                                                   getEnumValue(rpTargetValueOption,
                                                                TargetValueTypes.values());
        if (selectedTargetValue == TargetValueTypes.NUMERIC || //
            selectedTargetValue == TargetValueTypes.COMPARED_PROPERTY && //
            isNumericProperty(original)) {
            final double doubleValue = rpFactor.getDoubleValue();
            if (doubleValue != 1.0) {
                return new FactoredPropertyReference(original, doubleValue);
            }
        }
        return original;
    }

    private Format getUnitType() {
        return getEnumValue(rpNumericTargetType, NumericTypes.values()).getUnitType();
    }

    /**
     * Builds the compared side. Every case reads the stored compared-property reference except
     * COUNT on a set of other components: there a zero constant of quantity type Integer stands
     * for the count. isEvaluationPossible() uses it for the type check, and the COUNT issue
     * messages use it for display.
     */
    PropertyReference getComparedProperty() {
        final ComparedComponentType type =
                                         getEnumValue(rpComparedComponentsType,
                                                      ComparedComponentType.values());
        switch (type) {
            case CHECKED_COMPONENT: {
                final String comparedPropertyXml = rpComparedComponentProperty.getValueAsString();
                return PropertyReferenceSerializer.getPropertyReference(comparedPropertyXml);
            }
            default: {
                final QuantifierTypes quantifier =
                                                 getEnumValue(rpComparedComponentsQuantifier,
                                                              QuantifierTypes.values());
                switch (quantifier) {
                    case COUNT:
                        return new ConstantNumericPropertyReference(0.0,
                                                                    UnitSettingPlugin.getInstance().getDecimalFormat(),
                                                                    Integer.class);
                    default: {
                        final String comparedPropertyXml =
                                                         rpComparedComponentProperty.getValueAsString();
                        return PropertyReferenceSerializer.getPropertyReference(comparedPropertyXml);
                    }
                }
            }
        }
    }

    /**
     * For area, length and volume quantity types (exact class match), numeric strings are parsed
     * to Double and every number is rounded by the unit format's getRoundedInternalValue. Example:
     * a length reference returning "2.5" becomes a rounded Double. All other quantity types are
     * returned unchanged.
     */
    private Object getValue(final PropertyReference ref, final Entity entity) {
        UnitFormat<?> format = null;
        final UnitSettingPlugin unitSettingPlugin = UnitSettingPlugin.getInstance();
        final Class<?> quantityType = ref.getQuantityType();
        if (quantityType == AreaFormat.class) {
            format = (UnitFormat<?>) unitSettingPlugin.getAreaFormat();
        } else if (quantityType == LengthFormat.class) {
            format = (UnitFormat<?>) unitSettingPlugin.getLengthFormat();
        } else if (quantityType == VolumeFormat.class) {
            format = (UnitFormat<?>) unitSettingPlugin.getVolumeFormat();
        }
        Object value = ref.getValue(entity);
        if (format != null) {
            if (value instanceof String) {
                try {
                    value = Double.valueOf(value.toString());
                } catch (Exception e) {
                    // Ignore, cannot convert value.
                }
            }
            if (value instanceof Number) {
                value = format.getRoundedInternalValue(((Number) value).doubleValue());
            }
        }
        return value;
    }

    /**
     * Types are compatible when they are equal, or when an enumeration target (Collection) meets a
     * String property, or when both are numeric. Numeric means assignable to Number or
     * NumberFormat. A property that is not chosen is compatible with nothing.
     */
    static boolean isCompatible(final PropertyReference comparedRef,
                                final PropertyReference checkedRef) {
        // Example: an enumeration target (Collection) with a String compared property is
        // compatible, two Boolean types are compatible, and a String target with an Integer count
        // is not. The Collection case is checked only with the target on the checked side.
        if (comparedRef == null || checkedRef == null) {
            return false;
        }
        final Class<?> comparedQuantityType = comparedRef.getQuantityType();
        final Class<?> checkedQuantityType = checkedRef.getQuantityType();
        return comparedQuantityType.equals(checkedQuantityType) ||
               Collection.class.equals(checkedQuantityType) &&
                                                               String.class.equals(comparedQuantityType) ||
               isNumericClass(checkedQuantityType) && isNumericClass(comparedQuantityType);
    }

    /**
     * Both Number subclasses and NumberFormat subclasses count as numeric, so a unit-format
     * quantity type and a number can be compared.
     */
    private static boolean isNumericClass(final Class<?> clazz) {
        return Number.class.isAssignableFrom(clazz) || NumberFormat.class.isAssignableFrom(clazz);
    }

    /**
     * Raises one issue for a quantified comparison. The key is the checked id, then ":" and each
     * compared id in the collection's iteration order, then the operator key with no separator.
     * Example: checked 12 with compared 5 and 7 gives "12:5:7" followed by the operator key. A
     * factored target appends ".Factor" to the resource prefix.
     */
    private void createIssue(final Entity checked,
                             final Operators operator,
                             final QuantifierTypes quantifier,
                             final Collection<Entity> comparedEntities,
                             final String comparedValue) {
        final StringBuilder builder = new StringBuilder(Integer.toString(checked.getId()));
        for (final Entity compared : comparedEntities) {
            builder.append(':').append(compared.getId());
        }
        builder.append(operator.getKey());
        final String key = builder.toString();
        String resourcePrefix = "ComparisonBetweenPropertyValuesRule.QuantifierTypes." + quantifier.name();
        String factoredCheckedValue = null;
        final PropertyReference checkedProperty = getCheckedProperty();
        if (checkedProperty instanceof FactoredPropertyReference) {
            final FactoredPropertyReference ref = (FactoredPropertyReference) checkedProperty;
            resourcePrefix = resourcePrefix + ".Factor";
            // COUNT compares against the truncated target, so the factored target is shown
            // truncated the same way. Example: target 3 with factor 1.5 gives 4.5, shown as "4".
            if (quantifier == QuantifierTypes.COUNT) {
                final Object value = getValue(checkedProperty, checked);
                if (value instanceof Number) {
                    final Integer intValue = ((Number) value).intValue();
                    factoredCheckedValue = intValue.toString();
                }
            } else {
                factoredCheckedValue = ref.getFactoredStringValue(checked);
            }
        }
        // The entity is passed as the value argument; ConstantNumericPropertyReference ignores
        // arguments that are not numbers and formats its own constant.
        final Object checkedPropertyValue = getCheckedProperty().getStringValue(checked);
        // The message arguments by position are: display name, target reference, compared
        // reference, operator, target text, compared value, factor and factored target. The
        // resource texts depend on this order.
        final String name = getString(resourcePrefix + ".IssueName",
                                      new Object[] { checked.getDisplayName(),
                                                    getCheckedProperty(),
                                                    getComparedProperty(),
                                                    operator,
                                                    checkedPropertyValue,
                                                    comparedValue,
                                                    Double.valueOf(rpFactor.getDoubleValue()),
                                                    factoredCheckedValue });
        final String description = getString(resourcePrefix + ".IssueDesc",
                                             new Object[] { checked.getDisplayName(),
                                                           getCheckedProperty(),
                                                           getComparedProperty(),
                                                           operator,
                                                           checkedPropertyValue,
                                                           comparedValue,
                                                           Double.valueOf(rpFactor.getDoubleValue()),
                                                           factoredCheckedValue });
        // Severity is NORMAL. The checked component and every compared component are attached, so
        // an AT_LEAST_ONE issue lists all the candidates.
        final Problem problem = createProblem(key, IssueSeverity.NORMAL, name, description);
        problem.addEntity(checked);
        for (final Entity compared : comparedEntities) {
            problem.addEntity(compared);
        }
        categorize(checked, problem);
    }

    /**
     * Raises an issue for one failing pair. The key is "checkedId:comparedId:operatorKey"; for
     * example, a component compared with itself gives "12:12:" followed by the key. The resource
     * key grows from the base name: "OneComponent" when both sides are the same entity, "Constant"
     * for a constant target (direct or wrapped), "Factor" for a factored one. A factored constant
     * on one component gives "NonMatchingPropertiesOneComponentConstantFactor".
     */
    private void createIssue(final PropertyContainer c, final Operators operator) {
        final String key = "" + c.checked.getId() + ":" + c.compared.getId() + ":" +
                           operator.getKey();
        String resKeyStart = (c.checked == c.compared) ? "NonMatchingPropertiesOneComponent"
                                                       : "NonMatchingProperties";
        final PropertyReference checkedProperty = c.getCheckedProperty();
        if (checkedProperty instanceof ConstantPropertyReference) {
            resKeyStart = resKeyStart + "Constant";
        }
        String factoredCheckedValue = null;
        if (checkedProperty instanceof FactoredPropertyReference) {
            final FactoredPropertyReference ref = (FactoredPropertyReference) checkedProperty;
            // A factored reference is never itself a ConstantPropertyReference, so "Constant" is
            // added at most once: either above, or here for a wrapped constant.
            if (ref.ref instanceof ConstantPropertyReference) {
                resKeyStart = resKeyStart + "Constant";
            }
            resKeyStart = resKeyStart + "Factor";
            factoredCheckedValue = ref.getFactoredStringValue(c.checked);
        }
        // The arguments by position are: checked name, compared name, target reference, target
        // text, operator, compared reference, compared text, factor and factored target.
        final String name = getString(resKeyStart + ".Name",
                                      new Object[] { c.checked.getDisplayName(),
                                                    c.compared.getDisplayName(),
                                                    c.getCheckedProperty(),
                                                    c.getCheckedProperty().getStringValue(c.checked),
                                                    operator,
                                                    c.getComparedProperty(),
                                                    c.getComparedProperty().getStringValue(c.compared),
                                                    Double.valueOf(rpFactor.getDoubleValue()),
                                                    factoredCheckedValue });
        final String description = getString(resKeyStart + ".Desc",
                                             new Object[] { c.checked.getDisplayName(),
                                                           c.compared.getDisplayName(),
                                                           c.getCheckedProperty(),
                                                           c.getCheckedProperty().getStringValue(c.checked),
                                                           operator,
                                                           c.getComparedProperty(),
                                                           c.getComparedProperty().getStringValue(c.compared),
                                                           Double.valueOf(rpFactor.getDoubleValue()),
                                                           factoredCheckedValue });
        final Problem problem = createProblem(key, IssueSeverity.NORMAL, name, description);

        problem.addEntity(c.checked);
        problem.addEntity(c.compared);
        categorize(c.checked, problem);
    }

    /**
     * Files a MINOR problem keyed by the property's text under the MISSING_INFORMATION category
     * instead of the categorization table. The category name is set again on every call.
     */
    private void createMissingValueProblem(final PropertyReference checkedProperty,
                                           final Entity entity) {
        final String key = checkedProperty.toString();
        final String name = getString("MissingProperty.Name",
                                      new Object[] { checkedProperty.toString() });
        final String description = getString("MissingProperty.Desc",
                                             new Object[] { checkedProperty.toString() });
        final Problem problem = createProblem(key, IssueSeverity.MINOR, name, description);
        problem.addEntity(entity);
        final ProblemCategory category =
                                       getCategory("MISSING_INFORMATION");
        category.setName(getString("MissingProperty.Category"));
        category.addIssue(problem);
    }

    /**
     * The categorization table decides which category keys the entity falls under; getCategories
     * resolves those keys to the category that receives the problem.
     */
    private void categorize(final Entity entity, final Problem problem) {
        final TableParameter tp =
                                (TableParameter) getControlParameter(Parameters.rpCategorization.name());
        final String[] catKeys = ConstraintUtils.getCategories(entity, tp);
        final ProblemCategory category = getCategories(new StringBuilder(), catKeys);
        category.addIssue(problem);
    }

    /**
     * When at least one component passes the checked-component filter, evaluation is possible only
     * if the compared and target types are compatible. Otherwise the rule is reported as not
     * evaluable, with the filter's irrelevance comment. Both references are built here, so the
     * stored selections have to be valid.
     */
    @Override
    public EvaluationPossibleState isEvaluationPossible() {
        final Enumeration<Entity> nrComps = getTargetModel().getEntities(Entity.class,
                                                                         getEntityFilter(),
                                                                         true);
        if (nrComps.hasMoreElements()) {
            return new EvaluationPossibleState(isCompatible(getComparedProperty(),
                                                            getCheckedProperty()),
                                               getString("ComparisonBetweenPropertyValuesRule.EvaluationFailed"));
        }
        final FilterParameter param = (FilterParameter) getControlParameter(Parameters.rpCheckedComponent.name());
        final String comment = ConstraintUtils.getCommonIrrelevantComment(param);
        return new EvaluationPossibleState(false, comment);
    }

    /**
     * The flag is true when the related-component filter holds no class filters. It is also true
     * when any filtered class is SWindow, SDoor or SOpening or a supertype of one of them; a
     * filter on Object.class, for example, sets it. The loop stops at the first such class.
     */
    @Override
    public void preCheck() {
        final Collection<ClassAndPropertyFilter> filters = new ArrayList<ClassAndPropertyFilter>();
        rpRelatedComponentFilter.getFilters(filters);
        this.compareDoorsWindowsOpenings = false;
        if (!filters.isEmpty()) {
            for (final ClassAndPropertyFilter classFilter : filters) {
                final Class<?> clazz = classFilter.getClazz();
                this.compareDoorsWindowsOpenings |=
                                                 clazz.isAssignableFrom(SWindow.class) ||
                                                                                     clazz.isAssignableFrom(SDoor.class) ||
                                                                                     clazz.isAssignableFrom(SOpening.class);
                if (this.compareDoorsWindowsOpenings) {
                    break;
                }
            }
        } else {
            this.compareDoorsWindowsOpenings = true;
        }
    }

    @Override
    public void postCheck() {
        // No action.
    }

    /**
     * The panel is created on first request and the same instance is returned afterwards.
     */
    @Override
    public ComparisonBetweenPropertyValuesRuleSettingsPanel getSettingsPanel() {
        if (panel == null) {
            this.panel = new ComparisonBetweenPropertyValuesRuleSettingsPanel(this, this);
        }
        return this.panel;
    }

    /*****************************************************
     * Custom methods for constraint logic code.
     *****************************************************/

    boolean isCheckedPropertyNumeric() {
        // Applies isNumericProperty() to the target reference built from the current settings.
        final PropertyReference checkedProperty = getCheckedProperty();
        return isNumericProperty(checkedProperty);
    }

    /**
     * Accepts Number subclasses and exactly the four unit format classes. Unlike isNumericClass(),
     * it does not accept other NumberFormat types, so such a type counts as numeric in
     * isCompatible() but is not wrapped with a factor.
     */
    boolean isNumericProperty(final PropertyReference ref) {
        final Class<?> type = ref.getQuantityType();
        return Number.class.isAssignableFrom(type) || type == LengthFormat.class ||
               type == AreaFormat.class || type == VolumeFormat.class ||
               type == PercentFormat.class;
    }

}
