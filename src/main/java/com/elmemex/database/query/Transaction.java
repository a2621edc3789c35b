package com.elmemex.database.query;

import java.util.List;
import java.util.concurrent.CompletableFuture;

/**
 * Runs SQL operations within a transaction whose changes are applied manually.
 *
 * <p>Commit or rollback explicitly, then close the transaction.
 */
public interface Transaction extends AutoCloseable {

    /**
     * Executes an SQL data-modification or DDL statement in this transaction.
     *
     * @param sql raw SQL statement to execute
     * @return affected row count
     */
    int execute(String sql);

    /**
     * Executes a parameterized SQL data-modification or DDL statement in this transaction.
     *
     * @param sql raw SQL statement containing positional placeholders
     * @param params ordered parameter values to bind to the statement
     * @return affected row count
     */
    int execute(String sql, List<Object> params);

    /**
     * Executes a SELECT statement in this transaction and maps all returned rows.
     *
     * @param sql raw SQL SELECT statement
     * @param rowMapper mapper used to convert each row into a Java object
     * @return list of mapped rows
     * @param <T> mapped result type
     */
    <T> List<T> query(String sql, RowMapper<T> rowMapper);

    /**
     * Executes a parameterized SELECT statement in this transaction and maps all returned rows.
     *
     * @param sql raw SQL SELECT statement containing positional placeholders
     * @param params ordered parameter values to bind to the statement
     * @param rowMapper mapper used to convert each row into a Java object
     * @return list of mapped rows
     * @param <T> mapped result type
     */
    <T> List<T> query(String sql, List<Object> params, RowMapper<T> rowMapper);

    /**
     * Asynchronously executes an SQL data-modification or DDL statement in this transaction.
     *
     * @param sql raw SQL statement to execute
     * @return future containing the affected row count
     */
    CompletableFuture<Integer> executeAsync(String sql);

    /**
     * Asynchronously executes a parameterized SQL data-modification or DDL statement in this transaction.
     *
     * @param sql raw SQL statement containing positional placeholders
     * @param params ordered parameter values to bind to the statement
     * @return future containing the affected row count
     */
    CompletableFuture<Integer> executeAsync(String sql, List<Object> params);

    /**
     * Asynchronously executes a SELECT statement in this transaction and maps all returned rows.
     *
     * @param sql raw SQL SELECT statement
     * @param rowMapper mapper used to convert each row into a Java object
     * @return future containing a list of mapped rows
     * @param <T> mapped result type
     */
    <T> CompletableFuture<List<T>> queryAsync(String sql, RowMapper<T> rowMapper);

    /**
     * Asynchronously executes a parameterized SELECT statement in this transaction and maps all returned rows.
     *
     * @param sql raw SQL SELECT statement containing positional placeholders
     * @param params ordered parameter values to bind to the statement
     * @param rowMapper mapper used to convert each row into a Java object
     * @return future containing a list of mapped rows
     * @param <T> mapped result type
     */
    <T> CompletableFuture<List<T>> queryAsync(String sql, List<Object> params, RowMapper<T> rowMapper);

    /**
     * Commits all work performed in this transaction.
     */
    void commit();

    /**
     * Rolls back all work performed in this transaction.
     */
    void rollback();

    /**
     * Asynchronously commits all work performed in this transaction.
     *
     * @return future that completes after commit
     */
    CompletableFuture<Void> commitAsync();

    /**
     * Asynchronously rolls back all work performed in this transaction.
     *
     * @return future that completes after rollback
     */
    CompletableFuture<Void> rollbackAsync();

    /**
     * Closes the transaction.
     */
    @Override
    void close();
}
