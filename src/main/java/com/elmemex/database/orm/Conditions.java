/*
 * Static factories for Condition values, each pairing a SQL fragment with ? placeholders with the
 * parameters to bind in placeholder order; column text is inserted as given.
 */
package com.elmemex.database.orm;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public final class Conditions {
    private Conditions() {}

    /**
     * Creates a raw condition.
     *
     * @param sql SQL fragment with placeholders
     * @param params parameters for the placeholders
     * @return condition instance
     */
    public static Condition raw(String sql, List<Object> params) {
        return new Condition(sql, params);
    }

    /**
     * A null varargs array becomes an empty parameter list; otherwise the array is copied into a
     * new ArrayList in order.
     */
    public static Condition raw(String sql, Object... params) {
        return new Condition(sql, params == null ? Collections.emptyList() : asList(params));
    }

    /**
     * A null value still binds to = ?, which in SQL never matches; isNull produces IS NULL
     * instead.
     */
    public static Condition eq(String column, Object value) {
        return new Condition(column + " = ?", Collections.singletonList(value));
    }

    public static Condition ne(String column, Object value) {
        return new Condition(column + " <> ?", Collections.singletonList(value));
    }

    public static Condition gt(String column, Object value) {
        return new Condition(column + " > ?", Collections.singletonList(value));
    }

    public static Condition gte(String column, Object value) {
        return new Condition(column + " >= ?", Collections.singletonList(value));
    }

    public static Condition lt(String column, Object value) {
        return new Condition(column + " < ?", Collections.singletonList(value));
    }

    public static Condition lte(String column, Object value) {
        return new Condition(column + " <= ?", Collections.singletonList(value));
    }

    public static Condition like(String column, Object value) {
        return new Condition(column + " LIKE ?", Collections.singletonList(value));
    }

    /**
     * A null or empty list yields 1=0, which matches no rows, instead of the invalid IN ().
     * Otherwise there is one placeholder per value: three values give column IN (?, ?, ?), and the
     * caller's list is passed on as the parameters.
     */
    public static Condition in(String column, List<Object> values) {
        if (values == null || values.isEmpty()) {
            return new Condition("1=0", Collections.emptyList());
        }
        StringBuilder builder = new StringBuilder();
        builder.append(column).append(" IN (");
        for (int i = 0; i < values.size(); i++) {
            if (i > 0) {
                builder.append(", ");
            }
            builder.append("?");
        }
        builder.append(")");
        return new Condition(builder.toString(), values);
    }

    /**
     * Applies the same empty check, then copies the array into a list and defers to the list
     * overload.
     */
    public static Condition in(String column, Object... values) {
        if (values == null || values.length == 0) {
            return new Condition("1=0", Collections.emptyList());
        }
        List<Object> list = new ArrayList<>(values.length);
        Collections.addAll(list, values);
        return in(column, list);
    }

    public static Condition isNull(String column) {
        return new Condition(column + " IS NULL", Collections.emptyList());
    }

    public static Condition isNotNull(String column) {
        return new Condition(column + " IS NOT NULL", Collections.emptyList());
    }

    private static List<Object> asList(Object[] params) {
        List<Object> list = new ArrayList<>(params.length);
        Collections.addAll(list, params);
        return list;
    }
}
