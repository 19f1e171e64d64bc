/* Stand-in for the host program's RelationReference: only what this project calls. */
package com.renlerex.saf.plugins.userdefinedrelationsplugin;

import com.renlerex.sae.redox.Relation;
import com.renlerex.sae.renlerex.SEntity;
import com.renlerex.saf.plugins.itoplugin.data.RelationColumn;

import java.io.Serializable;
import java.util.Objects;
import java.util.Vector;

/** Names a relation: a relation class of the model, or a relation the host derives. */
public class RelationReference implements Serializable {
    private static final long serialVersionUID = 1L;
    private final Class<? extends Relation> relationClass;
    private final UserDefinedRelations relationEnum;

    private RelationReference(Class<? extends Relation> relationClass, UserDefinedRelations relationEnum) {
        this.relationClass = relationClass;
        this.relationEnum = relationEnum;
    }

    /** The derived relation when one is given, else the relation class. */
    @SuppressWarnings("unchecked")
    public static RelationReference getRelationReference(Class<?> relationClass, UserDefinedRelations relation) {
        return relation != null ? new RelationReference(null, relation) : new RelationReference((Class<? extends Relation>) relationClass, null);
    }

    /** Every relation class of the model and every derived relation. */
    public static Vector<RelationReference> getRelationReferences() {
        Vector<RelationReference> all = new Vector<>();
        for (Class<?> c : RelationColumn.getRelationClasses()) all.add(getRelationReference(c, null));
        for (UserDefinedRelations r : UserDefinedRelations.values()) all.add(getRelationReference(null, r));
        return all;
    }

    public boolean isUserDefinedRelation() {
        return relationEnum != null;
    }

    public Class<? extends Relation> getRelationClass() {
        return relationClass;
    }

    public UserDefinedRelations getRelationEnum() {
        return relationEnum;
    }

    public boolean equals(Object o) {
        return o instanceof RelationReference && ((RelationReference) o).relationClass == relationClass
            && ((RelationReference) o).relationEnum == relationEnum;
    }

    public int hashCode() {
        return Objects.hash(relationClass, relationEnum);
    }

    public String toString() {
        return relationEnum != null ? relationEnum.name() : SEntity.getLocalizedClassName(relationClass);
    }
}
