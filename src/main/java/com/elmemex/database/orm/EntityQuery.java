package com.elmemex.database.orm;

import java.util.List;
import java.util.concurrent.CompletableFuture;

/**
 * Fluent builder where each clause method returns a query for chaining. list, one, count, exists
 * and delete run the query against the configured filters.
 */
public interface EntityQuery<T> {
    /**
     * Sets select columns.
     */
    EntityQuery<T> select(String... columns);

    /**
     * Adds a join clause.
     */
    EntityQuery<T> join(String clause);

    /**
     * Adds a where clause with parameters.
     */
    EntityQuery<T> where(String clause, List<Object> params);

    /**
     * Adds a where clause with parameters.
     */
    EntityQuery<T> where(String clause, Object... params);

    /**
     * Adds a typed where condition.
     */
    EntityQuery<T> where(Condition condition);

    /**
     * Adds a typed condition ANDed to prior conditions.
     */
    EntityQuery<T> and(Condition condition);

    /**
     * Adds a typed condition ORed to prior conditions.
     */
    EntityQuery<T> or(Condition condition);

    /**
     * Adds an order by clause.
     */
    EntityQuery<T> orderBy(String clause);

    /**
     * Adds a group by clause.
     */
    EntityQuery<T> groupBy(String columns);

    /**
     * Adds a having clause with parameters.
     */
    EntityQuery<T> having(String clause, List<Object> params);

    /**
     * Adds a having clause with parameters.
     */
    EntityQuery<T> having(String clause, Object... params);

    /**
     * Adds a typed having condition.
     */
    EntityQuery<T> having(Condition condition);

    /**
     * Sets a limit.
     */
    EntityQuery<T> limit(int limit);

    /**
     * Sets an offset.
     */
    EntityQuery<T> offset(int offset);

    /**
     * Sets a limit with offset.
     */
    EntityQuery<T> limit(int limit, int offset);

    /**
     * Executes the query and returns results.
     */
    List<T> list();

    /**
     * Executes the query and returns the first result.
     */
    T one();

    /**
     * Executes a count query using the configured filters.
     */
    long count();

    /**
     * Executes an existence query using the configured filters.
     */
    boolean exists();

    /**
     * Deletes rows that match the query.
     */
    int delete();

    /**
     * Async form of list(); the following methods mirror one, count, exists and delete.
     */
    CompletableFuture<List<T>> listAsync();

    CompletableFuture<T> oneAsync();

    CompletableFuture<Long> countAsync();

    CompletableFuture<Boolean> existsAsync();

    CompletableFuture<Integer> deleteAsync();
}
