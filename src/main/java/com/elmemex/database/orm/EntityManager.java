package com.elmemex.database.orm;

import java.util.List;
import java.util.concurrent.CompletableFuture;

/**
 * Each blocking operation has an Async twin that returns a CompletableFuture of the same result.
 * The where and orderBy arguments are SQL fragments, and params supply the values for the where
 * placeholders in order, as Conditions builds them.
 */
public interface EntityManager {
    /**
     * Inserts a new entity.
     *
     * @param entity entity instance
     */
    <T> void insert(T entity);

    /**
     * Updates an existing entity.
     *
     * @param entity entity instance
     */
    <T> void update(T entity);

    /**
     * Deletes an existing entity.
     *
     * @param entity entity instance
     */
    <T> void delete(T entity);

    /**
     * Finds an entity by id.
     *
     * @param type entity class
     * @param id id value
     * @return entity
     */
    <T> T findById(Class<T> type, Object id);

    /**
     * Finds all entities.
     *
     * @param type entity class
     * @return list of entities
     */
    <T> List<T> findAll(Class<T> type);

    /**
     * Finds a single entity using a where clause.
     *
     * @param type entity class
     * @param where where clause
     * @param params parameters
     * @return entity
     */
    <T> T findOneWhere(Class<T> type, String where, List<Object> params);

    /**
     * Finds entities using a where clause.
     *
     * @param type entity class
     * @param where where clause
     * @param params parameters
     * @return list of entities
     */
    <T> List<T> findWhere(Class<T> type, String where, List<Object> params);

    /**
     * Counts entities.
     *
     * @param type entity class
     * @return row count
     */
    <T> long count(Class<T> type);

    /**
     * Counts entities using a where clause.
     *
     * @param type entity class
     * @param where where clause
     * @param params parameters
     * @return row count
     */
    <T> long count(Class<T> type, String where, List<Object> params);

    /**
     * Checks existence using a where clause.
     *
     * @param type entity class
     * @param where where clause
     * @param params parameters
     * @return true if matching rows exist
     */
    <T> boolean exists(Class<T> type, String where, List<Object> params);

    /**
     * Deletes entities using a where clause.
     *
     * @param type entity class
     * @param where where clause
     * @param params parameters
     * @return number of deleted rows
     */
    <T> int deleteWhere(Class<T> type, String where, List<Object> params);

    /**
     * Finds entities using advanced query clauses.
     *
     * @param type entity class
     * @param where where clause
     * @param params parameters
     * @param orderBy order by clause
     * @param limit limit
     * @param offset offset
     * @return list of entities
     */
    <T> List<T> findWhere(Class<T> type, String where, List<Object> params, String orderBy, Integer limit, Integer offset);

    /**
     * Finds entities using advanced query clauses asynchronously.
     *
     * @param type entity class
     * @param where where clause
     * @param params parameters
     * @param orderBy order by clause
     * @param limit limit
     * @param offset offset
     * @return list of entities
     */
    <T> CompletableFuture<List<T>> findWhereAsync(Class<T> type, String where, List<Object> params, String orderBy, Integer limit, Integer offset);

    /**
     * Registers a type adapter for a field type.
     *
     * @param type class to adapt
     * @param adapter adapter instance
     */
    <T> void registerAdapter(Class<T> type, TypeAdapter<T> adapter);

    /**
     * Starts a query builder for an entity type.
     *
     * @param type entity class
     * @return query instance
     */
    <T> EntityQuery<T> query(Class<T> type);

    /**
     * Inserts a new entity asynchronously.
     *
     * @param entity entity instance
     * @return completable future
     */
    <T> CompletableFuture<Void> insertAsync(T entity);

    /**
     * Updates an existing entity asynchronously.
     *
     * @param entity entity instance
     * @return completable future
     */
    <T> CompletableFuture<Void> updateAsync(T entity);

    /**
     * Deletes an existing entity asynchronously.
     *
     * @param entity entity instance
     * @return completable future
     */
    <T> CompletableFuture<Void> deleteAsync(T entity);

    /**
     * Finds an entity by id asynchronously.
     *
     * @param type entity class
     * @param id id value
     * @return completable future
     */
    <T> CompletableFuture<T> findByIdAsync(Class<T> type, Object id);

    /**
     * Finds all entities asynchronously.
     *
     * @param type entity class
     * @return completable future
     */
    <T> CompletableFuture<List<T>> findAllAsync(Class<T> type);

    /**
     * Finds a single entity using a where clause asynchronously.
     *
     * @param type entity class
     * @param where where clause
     * @param params parameters
     * @return completable future
     */
    <T> CompletableFuture<T> findOneWhereAsync(Class<T> type, String where, List<Object> params);

    /**
     * Finds entities using a where clause asynchronously.
     *
     * @param type entity class
     * @param where where clause
     * @param params parameters
     * @return completable future
     */
    <T> CompletableFuture<List<T>> findWhereAsync(Class<T> type, String where, List<Object> params);

    /**
     * Counts entities asynchronously.
     *
     * @param type entity class
     * @return completable future
     */
    <T> CompletableFuture<Long> countAsync(Class<T> type);

    /**
     * Counts entities using a where clause asynchronously.
     *
     * @param type entity class
     * @param where where clause
     * @param params parameters
     * @return completable future
     */
    <T> CompletableFuture<Long> countAsync(Class<T> type, String where, List<Object> params);

    /**
     * Checks existence using a where clause asynchronously.
     *
     * @param type entity class
     * @param where where clause
     * @param params parameters
     * @return completable future
     */
    <T> CompletableFuture<Boolean> existsAsync(Class<T> type, String where, List<Object> params);

    /**
     * Deletes entities using a where clause asynchronously.
     *
     * @param type entity class
     * @param where where clause
     * @param params parameters
     * @return completable future
     */
    <T> CompletableFuture<Integer> deleteWhereAsync(Class<T> type, String where, List<Object> params);
}
