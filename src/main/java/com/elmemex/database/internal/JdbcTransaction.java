/*
 * Runs statements and queries on one Connection supplied by the caller so they can share a
 * transaction. That transaction is ended with commit or rollback, and the connection is released
 * with close. Each call prepares and closes its own statement but leaves the connection open.
 * Statements are grouped only if the connection was already set up that way before being passed
 * in, because this code never changes the auto-commit mode. JDBC errors are rethrown as
 * IllegalStateException.
 */
package com.elmemex.database.internal;

import com.elmemex.database.query.RowMapper;
import com.elmemex.database.query.Transaction;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.Executor;

public final class JdbcTransaction implements Transaction {

    /**
     * close() closes this connection, so the caller should not use it afterwards.
     */
    private final Connection connection;
    private final Executor executor;

    public JdbcTransaction(Connection connection, Executor executor) {
        this.connection = connection;
        this.executor = executor;
    }

    @Override
    public int execute(String sql) {
        return execute(sql, Collections.emptyList());
    }

    @Override
    public int execute(String sql, List<Object> params) {
        // Only the statement is closed here; the connection has to stay open for later statements
        // and the commit.
        try (PreparedStatement statement = connection.prepareStatement(sql)) {
            JdbcSupport.bindParams(statement, params);
            return statement.executeUpdate();
        } catch (SQLException ex) {
            throw new IllegalStateException("Failed to execute SQL: " + sql, ex);
        }
    }

    @Override
    public <T> List<T> query(String sql, RowMapper<T> mapper) {
        return query(sql, Collections.emptyList(), mapper);
    }

    @Override
    public <T> List<T> query(String sql, List<Object> params, RowMapper<T> mapper) {
        try (PreparedStatement statement = connection.prepareStatement(sql)) {
            JdbcSupport.bindParams(statement, params);
            try (ResultSet resultSet = statement.executeQuery()) {
                List<T> results = new ArrayList<>();
                while (resultSet.next()) {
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
        // All async tasks use the same connection. Their order relative to each other and to
        // commitAsync depends only on how the caller chains the futures, since the executor may
        // run them in any order or at the same time.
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

    @Override
    public void commit() {
        try {
            connection.commit();
        } catch (SQLException ex) {
            throw new IllegalStateException("Failed to commit transaction", ex);
        }
    }

    @Override
    public void rollback() {
        try {
            connection.rollback();
        } catch (SQLException ex) {
            throw new IllegalStateException("Failed to rollback transaction", ex);
        }
    }

    @Override
    public CompletableFuture<Void> commitAsync() {
        return CompletableFuture.runAsync(this::commit, executor);
    }

    @Override
    public CompletableFuture<Void> rollbackAsync() {
        return CompletableFuture.runAsync(this::rollback, executor);
    }

    /**
     * Closes the connection without committing or rolling back first, so call commit or rollback
     * before this.
     */
    @Override
    public void close() {
        try {
            connection.close();
        } catch (SQLException ex) {
            throw new IllegalStateException("Failed to close transaction connection", ex);
        }
    }
}
