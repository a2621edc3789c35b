package com.elmemex.database.schema;

import java.util.concurrent.CompletableFuture;

/**
 * Creates and changes database objects such as schemas, tables, columns, and indexes.
 */
public interface Schema {

    /**
     * Creates a logical database or schema.
     *
     * @param name database or schema name
     */
    void createDatabase(String name);

    /**
     * Drops a logical database or schema.
     *
     * @param name database or schema name
     */
    void dropDatabase(String name);

    /**
     * Creates a table from a reusable table specification.
     *
     * @param tableSpec table definition to create
     */
    void createTable(TableSpec tableSpec);

    /**
     * Drops a table by name.
     *
     * @param tableName table name
     */
    void dropTable(String tableName);

    /**
     * Adds one column definition to an existing table.
     *
     * @param tableName table that receives the column
     * @param columnSpec column definition to add
     */
    void addColumn(String tableName, ColumnSpec columnSpec);

    /**
     * Modifies one column definition on an existing table.
     *
     * @param tableName table containing the column
     * @param columnSpec replacement column definition
     */
    void updateColumn(String tableName, ColumnSpec columnSpec);

    /**
     * Drops one column from an existing table.
     *
     * @param tableName table containing the column
     * @param columnName column name to remove
     */
    void dropColumn(String tableName, String columnName);

    /**
     * Adds an index to an existing table.
     *
     * @param tableName table that receives the index
     * @param indexSpec index definition to add
     */
    void addIndex(String tableName, IndexSpec indexSpec);

    /**
     * Drops an index from an existing table.
     *
     * @param tableName table containing the index
     * @param indexName index name
     */
    void dropIndex(String tableName, String indexName);

    /**
     * Asynchronously creates a logical database or schema.
     *
     * @param name database or schema name
     * @return future that completes with {@code null} after the database object is created
     */
    CompletableFuture<Void> createDatabaseAsync(String name);

    /**
     * Asynchronously drops a logical database or schema.
     *
     * @param name database or schema name
     * @return future that completes with {@code null} after the database object is dropped
     */
    CompletableFuture<Void> dropDatabaseAsync(String name);

    /**
     * Asynchronously creates a table from a reusable table specification.
     *
     * @param tableSpec table definition to create
     * @return future that completes with {@code null} after the table is created
     */
    CompletableFuture<Void> createTableAsync(TableSpec tableSpec);

    /**
     * Asynchronously drops a table by name.
     *
     * @param tableName table name
     * @return future that completes with {@code null} after the table is dropped
     */
    CompletableFuture<Void> dropTableAsync(String tableName);

    /**
     * Asynchronously adds one column definition to an existing table.
     *
     * @param tableName table that receives the column
     * @param columnSpec column definition to add
     * @return future that completes with {@code null} after the column is added
     */
    CompletableFuture<Void> addColumnAsync(String tableName, ColumnSpec columnSpec);

    /**
     * Asynchronously modifies one column definition on an existing table.
     *
     * @param tableName table containing the column
     * @param columnSpec replacement column definition
     * @return future that completes with {@code null} after the column is modified
     */
    CompletableFuture<Void> updateColumnAsync(String tableName, ColumnSpec columnSpec);

    /**
     * Asynchronously drops one column from an existing table.
     *
     * @param tableName table containing the column
     * @param columnName column name to remove
     * @return future that completes with {@code null} after the column is dropped
     */
    CompletableFuture<Void> dropColumnAsync(String tableName, String columnName);

    /**
     * Asynchronously adds an index to an existing table.
     *
     * @param tableName table that receives the index
     * @param indexSpec index definition to add
     * @return future that completes with {@code null} after the index is added
     */
    CompletableFuture<Void> addIndexAsync(String tableName, IndexSpec indexSpec);

    /**
     * Asynchronously drops an index from an existing table.
     *
     * @param tableName table containing the index
     * @param indexName index name
     * @return future that completes with {@code null} after the index is dropped
     */
    CompletableFuture<Void> dropIndexAsync(String tableName, String indexName);
}
