/* Stand-in for the host program's Operators: only what this project calls. */
package com.renlerex.saf.plugins.filteringplugin;

import java.util.Collection;
import java.util.Objects;
import java.util.regex.Pattern;

/**
 * The filter operators. MATCHES compares a value with a pattern where * stands for any text and
 * ? for one character, ignoring case; MATCHES_CASE minds case. The number operators compare
 * numbers; ONE_OF and NONE_OF test membership in a collection (a member that reads as the value
 * does counts, e.g. a discipline among texts).
 */
public enum Operators implements OperatorInterface {
    MATCHES, MATCHES_CASE, EQUALS, NOT_EQUALS, LESS, LESS_OR_EQUAL, GREATER, GREATER_OR_EQUAL,
    ONE_OF, NONE_OF, IS_DEFINED, IS_UNDEFINED;

    public static final OperatorInterface[] STRING_OPERATORS = {MATCHES, MATCHES_CASE, EQUALS, NOT_EQUALS, ONE_OF, NONE_OF, IS_DEFINED, IS_UNDEFINED};
    public static final OperatorInterface[] NUMBER_OPERATORS = {EQUALS, NOT_EQUALS, LESS, LESS_OR_EQUAL, GREATER, GREATER_OR_EQUAL, IS_DEFINED, IS_UNDEFINED};

    public String getKey() {
        return name();
    }

    public boolean accept(Object value, Object target) {
        switch (this) {
            case IS_DEFINED: return value != null && !value.toString().isEmpty();
            case IS_UNDEFINED: return value == null || value.toString().isEmpty();
            case ONE_OF: return oneOf(value, target);
            case NONE_OF: return !oneOf(value, target);
            case MATCHES:
            case MATCHES_CASE: return value != null && target != null && wildcard(target.toString(), this == MATCHES).matcher(value.toString()).matches();
            default: break;
        }
        if (value == null || target == null) return this == NOT_EQUALS && value != target;
        Double a = number(value), b = number(target);
        int c = a != null && b != null ? Double.compare(a, b) : value.toString().compareToIgnoreCase(target.toString());
        switch (this) {
            case EQUALS: return c == 0;
            case NOT_EQUALS: return c != 0;
            case LESS: return c < 0;
            case LESS_OR_EQUAL: return c <= 0;
            case GREATER: return c > 0;
            default: return c >= 0;
        }
    }

    private static boolean oneOf(Object value, Object target) {
        if (!(target instanceof Collection)) return false;
        for (Object t : (Collection<?>) target) if (Objects.equals(t, value) || t != null && value != null && t.toString().equals(value.toString())) return true;
        return false;
    }

    private static Double number(Object o) {
        if (o instanceof Number) return ((Number) o).doubleValue();
        try {
            return Double.valueOf(o.toString().trim());
        } catch (NumberFormatException e) {
            return null;
        }
    }

    private static Pattern wildcard(String pattern, boolean ignoreCase) {
        StringBuilder regex = new StringBuilder();
        for (char c : pattern.toCharArray()) regex.append(c == '*' ? ".*" : c == '?' ? "." : Pattern.quote(String.valueOf(c)));
        return Pattern.compile(regex.toString(), Pattern.DOTALL | (ignoreCase ? Pattern.CASE_INSENSITIVE | Pattern.UNICODE_CASE : 0));
    }
}
