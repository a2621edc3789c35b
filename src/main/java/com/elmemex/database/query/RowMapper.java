package com.elmemex.database.query;

import java.sql.ResultSet;
import java.sql.SQLException;

/**
 * Callback that converts the current row in a JDBC ResultSet into a Java object.
 *
 * @param <T> result type produced for each row
 */
@FunctionalInterface
public interface RowMapper<T> {

    /**
     * Maps the current row to an object.
     *
     * @param resultSet positioned JDBC result set
     * @return mapped value
     * @throws SQLException when reading the row fails
     */
    T map(ResultSet resultSet) throws SQLException;
}
