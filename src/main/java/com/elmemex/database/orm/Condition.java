package com.elmemex.database.orm;

import java.util.List;

/**
 * A SQL fragment with ? placeholders and the values bound to them, in order.
 */
public record Condition(String sql, List<Object> params) {
}
