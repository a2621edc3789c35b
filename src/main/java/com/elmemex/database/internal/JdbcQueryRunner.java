/*
 * Runs single SQL statements and queries against a DataSource, taking a fresh connection for each
 * call. That connection is closed before returning, along with the statement and result set.
 * JdbcSupport binds the parameters, and the caller's RowMapper turns rows into objects. Each async
 * variant runs the matching blocking method on the given executor. Since every call has its own
 * connection, consecutive calls never share a transaction.
 */
package com.elmemex.database.internal;

import com.elmemex.database.query.QueryRunner;
import com.elmemex.database.query.RowMapper;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.Executor;

import javax.sql.DataSource;

public final class JdbcQueryRunner implements QueryRunner {

    private final DataSource dataSource;
    private final Executor executor;

    public JdbcQueryRunner(DataSource dataSource, Executor executor) {
        this.dataSource = dataSource;
        this.executor = executor;
    }

    @Override
    public int execute(String sql) {
        // Delegates with an empty list so that binding and error handling live in one method.
        return execute(sql, Collections.emptyList());
    }

    @Override
    public int execute(String sql, List<Object> params) {
        try (Connection connection = dataSource.getConnection();
             PreparedStatement statement = connection.prepareStatement(sql)) {
            JdbcSupport.bindParams(statement, params);
            // Returns the driver's update count, such as the number of rows an UPDATE changed.
            return statement.executeUpdate();
        } catch (SQLException ex) {
            // A SQLException from connecting, preparing, binding or running is rethrown unchecked,
            // with the SQL text but not the parameter values in the message.
            throw new IllegalStateException("Failed to execute SQL: " + sql, ex);
        }
    }

    @Override
    public <T> List<T> query(String sql, RowMapper<T> mapper) {
        return query(sql, Collections.emptyList(), mapper);
    }

    @Override
    public <T> List<T> query(String sql, List<Object> params, RowMapper<T> mapper) {
        try (Connection connection = dataSource.getConnection();
             PreparedStatement statement = connection.prepareStatement(sql)) {
            JdbcSupport.bindParams(statement, params);
            try (ResultSet resultSet = statement.executeQuery()) {
                List<T> results = new ArrayList<>();
                while (resultSet.next()) {
                    // The mapper is called once per row while the cursor is on it. It must copy
                    // values out, because the result set is closed before this method returns.
                    results.add(mapper.map(resultSet));
                }
                return results;
            }
        } catch (SQLException ex) {
            throw new IllegalStateException("Failed to query SQL: " + sql, ex);
        }
    }

    @Override
    public CompletableFuture<Integer> executeAsync(String sql) {
        // A failure inside the task completes the future exceptionally instead of throwing to the
        // caller.
        return CompletableFuture.supplyAsync(() -> execute(sql), executor);
    }

    @Override
    public CompletableFuture<Integer> executeAsync(String sql, List<Object> params) {
        return CompletableFuture.supplyAsync(() -> execute(sql, params), executor);
    }

    @Override
    public <T> CompletableFuture<List<T>> queryAsync(String sql, RowMapper<T> mapper) {
        return CompletableFuture.supplyAsync(() -> query(sql, mapper), executor);
    }

    @Override
    public <T> CompletableFuture<List<T>> queryAsync(String sql, List<Object> params, RowMapper<T> mapper) {
        return CompletableFuture.supplyAsync(() -> query(sql, params, mapper), executor);
    }
}
