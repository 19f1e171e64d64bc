/* Stand-in for the host program's FilterParameter: only what this project calls. */
package com.renlerex.sae.greenox;

import com.renlerex.sae.redox.Entity;
import com.renlerex.sae.redox.EntityFilterInterface;
import com.renlerex.saf.plugins.componentviewerplugin.ui.IdentificationType;
import com.renlerex.saf.plugins.filteringplugin.ClassAndPropertyFilter;
import com.renlerex.saf.plugins.filteringplugin.FilteringUtils;
import com.renlerex.saf.plugins.filteringplugin.Operators;
import com.renlerex.saf.plugins.filteringplugin.PropertyReference;
import com.renlerex.saf.plugins.filteringplugin.TotalFilter;
import com.renlerex.saf.plugins.filteringplugin.properties.AbstractPropertyReference;
import com.renlerex.saf.plugins.filteringplugin.properties.IdentificationPropertyReference;
import com.renlerex.saf.plugins.classificationplugin.Classification;
import com.renlerex.saf.plugins.modelhandling.BuildingIndustryDomains;

import javax.swing.JTextArea;
import java.awt.Component;
import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashSet;
import java.util.Vector;

/** A component filter: rows of class-and-property filters (its value, a vector of them). */
public class FilterParameter extends ConstraintParameter {
    private static final long serialVersionUID = 1L;

    public FilterParameter(Constraint rule, String id) {
        super(rule, id, new Vector<ClassAndPropertyFilter>());
    }

    @SuppressWarnings("unchecked")
    public void getFilters(Collection<ClassAndPropertyFilter> out) {
        if (getValue() != null) out.addAll((Collection<ClassAndPropertyFilter>) getValue());
    }

    /** The rows together; with no rows it accepts nothing. */
    public EntityFilterInterface getFilter() {
        ArrayList<ClassAndPropertyFilter> filters = new ArrayList<>();
        getFilters(filters);
        return new TotalFilter(filters);
    }

    /** The classes of the included rows. */
    public Collection<Class<? extends Entity>> getComponentClasses() {
        Collection<Class<? extends Entity>> out = new LinkedHashSet<>();
        ArrayList<ClassAndPropertyFilter> filters = new ArrayList<>();
        getFilters(filters);
        for (ClassAndPropertyFilter f : filters) {
            if (f.getFilterState() == ClassAndPropertyFilter.FilterState.include) out.add((Class<? extends Entity>) f.getClazz());
        }
        return out;
    }

    /** The disciplines the rows name; every discipline when none does. */
    public Collection<BuildingIndustryDomains> getDomains() {
        ArrayList<ClassAndPropertyFilter> filters = new ArrayList<>();
        getFilters(filters);
        Collection<BuildingIndustryDomains> out = FilteringUtils.getDomains(filters);
        if (out.isEmpty()) for (BuildingIndustryDomains d : BuildingIndustryDomains.getAllDomains()) out.add(d);
        return out;
    }

    /**
     * Host: sets the rows from "ROW;ROW": each "[-]CLASS" or "[-]CLASS:IDENTIFICATION=PATTERN"
     * (e.g. "SWall:NAME=A*"); a leading "-" makes an excluding row.
     */
    public void parseValue(String text) {
        setValue(parseFilters(text));
    }

    /** The rows written in the syntax of parseValue. */
    public static Vector<ClassAndPropertyFilter> parseFilters(String text) {
        Vector<ClassAndPropertyFilter> rows = new Vector<>();
        for (String row : text.split(";")) {
            ClassAndPropertyFilter f = new ClassAndPropertyFilter();
            String r = row.trim();
            if (r.isEmpty()) continue;
            if (r.startsWith("-")) {
                f.setFilterState(ClassAndPropertyFilter.FilterState.exclude);
                r = r.substring(1);
            }
            int colon = r.indexOf(':');
            String cls = colon < 0 ? r : r.substring(0, colon);
            Class<?> c = cls.equals("Entity") ? Entity.class : BuildingIndustryDomains.getClass(cls);
            if (c == null) throw new IllegalArgumentException("No class " + cls);
            f.setClazz(c);
            if (colon >= 0) {
                String[] cond = r.substring(colon + 1).split("=", 2);
                f.setPropertyReference(new IdentificationPropertyReference(IdentificationType.valueOf(cond[0].trim())));
                f.setOperator(Operators.MATCHES);
                f.setTargetValue(cond[1].trim());
            }
            rows.add(f);
        }
        return rows;
    }

    /** The rows in the syntax of parseValue. */
    public static String toText(Collection<?> filters) {
        StringBuilder s = new StringBuilder();
        for (Object o : filters) {
            ClassAndPropertyFilter f = (ClassAndPropertyFilter) o;
            if (s.length() > 0) s.append(';');
            if (f.getFilterState() == ClassAndPropertyFilter.FilterState.exclude) s.append('-');
            s.append(f.getClazz().getSimpleName());
            if (f.getPropertyReference() instanceof IdentificationPropertyReference) {
                s.append(':').append(((IdentificationPropertyReference) f.getPropertyReference()).getType().name()).append('=').append(f.getTargetValue());
            }
        }
        return s.toString();
    }

    /**
     * Host: turns an older rule's settings into rows: those of value (a collection of rows, or
     * null), then one for each table row, of the class in classColumn (else any entity) whose
     * code in the classification (codeColumn) or else whose type (typeColumn) matches the cell;
     * -1 for a column the table lacks.
     */
    @SuppressWarnings("unchecked")
    public void convertFilterValue(Object value, ClassificationParameter classification, TableParameter table,
        int classColumn, int typeColumn, int codeColumn) {
        Vector<ClassAndPropertyFilter> rows = new Vector<>();
        if (value instanceof Collection) rows.addAll((Collection<ClassAndPropertyFilter>) value);
        Classification codes = classification == null ? null : classification.getClassification();
        DefaultTableParameterModel m = table.getTableModel();
        for (int r = 0; r < m.getRowCount(); r++) {
            ClassAndPropertyFilter f = new ClassAndPropertyFilter();
            if (classColumn >= 0 && m.getValueAt(r, classColumn) instanceof Class) f.setClazz((Class<?>) m.getValueAt(r, classColumn));
            PropertyReference reference = null;
            int column = -1;
            if (codeColumn >= 0 && codes != null) {
                reference = new CodeReference(codes);
                column = codeColumn;
            } else if (typeColumn >= 0) {
                reference = new IdentificationPropertyReference(IdentificationType.TYPE);
                column = typeColumn;
            }
            if (reference != null) {
                f.setPropertyReference(reference);
                f.setOperator(Operators.MATCHES);
                f.setTargetValue(String.valueOf(m.getValueAt(r, column)));
            }
            rows.add(f);
        }
        setValue(rows);
    }

    /** An entity's code in a classification. */
    private static class CodeReference extends AbstractPropertyReference {
        private static final long serialVersionUID = 1L;
        private final Classification classification;

        CodeReference(Classification classification) {
            this.classification = classification;
        }

        public Object getValue(Entity entity) {
            return classification.getClassification(entity);
        }

        public String toString() {
            return classification.getLocalizedName();
        }
    }

    @SuppressWarnings("unchecked")
    public ConstraintParameterSettingPanel<FilterParameter> getSettingParameterPanel() {
        return (ConstraintParameterSettingPanel<FilterParameter>) super.getSettingParameterPanel();
    }

    protected ConstraintParameterSettingPanel<?> createSettingParameterPanel() {
        return new ConstraintParameterSettingPanel<FilterParameter>(this) {
            protected Component createValueComponent() {
                JTextArea area = new JTextArea(toText((Collection<?>) getValue()), 3, 30);
                area.setEditable(false);
                return area;
            }
        };
    }
}
