/* Stand-in for the host program's ClassificationParameterFilter: only what this project calls. */
package com.renlerex.saf.plugins.checkingplugin.rule.utils.classification;

import com.renlerex.sae.greenox.ClassificationParameter;
import com.renlerex.sae.greenox.TableParameter;
import com.renlerex.sae.redox.Entity;
import com.renlerex.sae.redox.EntityFilterInterface;
import com.renlerex.saf.plugins.classificationplugin.Classification;
import com.renlerex.saf.plugins.filteringplugin.Operators;

/**
 * Accepts the entities of the classes whose code in the parameter's classification matches a
 * pattern of the table's column (an empty cell or "*" matches any code).
 */
public class ClassificationParameterFilter implements EntityFilterInterface {
    private static final long serialVersionUID = 1L;
    private final Class<?>[] classes;
    private final ClassificationParameter classification;
    private final TableParameter table;
    private final int column;

    public ClassificationParameterFilter(Class<?>[] classes, ClassificationParameter classification, TableParameter table, int column) {
        this.classes = classes;
        this.classification = classification;
        this.table = table;
        this.column = column;
    }

    public boolean accept(Entity entity) {
        Classification c = classification.getClassificationValue();
        String code = c == null ? null : c.getClassification(entity);
        for (Class<?> type : classes) {
            if (!type.isInstance(entity)) continue;
            for (int row = 0; row < table.getTableModel().getRowCount(); row++) {
                Object cell = table.getValueAt(row, column);
                String pattern = cell == null ? "" : cell.toString().trim();
                if (pattern.isEmpty() || pattern.equals("*") || Operators.MATCHES.accept(code, pattern)) return true;
            }
        }
        return false;
    }
}
