package com.renlerex.constraints.construction;

import java.io.Serializable;
import java.util.Vector;

/**
 * The spaces that a space group of SpaceGroupContainmentConstraint must contain: rows of space
 * type, name and number (an empty one matches any space) and the required count. It is the value
 * of a cell of the rule's table and is edited in SpaceGroupRequirementDialog.
 */
public class SpaceGroupRequirement implements Serializable {

    private static final long serialVersionUID = 1L;

    /** Rows of String type, String name, String number and Integer count. */
    private final Vector requirements;

    public SpaceGroupRequirement() {
        this(new Vector());
    }

    public SpaceGroupRequirement(Vector requirements) {
        this.requirements = requirements;
    }

    public Vector getRequirements() {
        return requirements;
    }

    /** The rows as "identification(count)", separated by commas. */
    public String toString() {
        StringBuilder text = new StringBuilder();
        for (Object o : requirements) {
            Vector row = (Vector) o;
            if (text.length() > 0) {
                text.append(", ");
            }
            text.append(ConstraintUtils.getPrettySpaceIdentification((String) row.get(0), (String) row.get(1),
                (String) row.get(2))).append("(").append(row.get(3)).append(")");
        }
        return text.toString();
    }
}
