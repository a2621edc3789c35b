/*
 * Builds the concrete database services around one DataSource and one fixed thread pool. The
 * schema, query runner and entity manager all receive that same pool, and so do transactions and
 * beginTransactionAsync. Build it once with a ready DataSource and call close() last: close()
 * stops the pool and closes the data source when it is closeable.
 */
package com.elmemex.database.internal;

import com.elmemex.database.DatabaseApi;
import com.elmemex.database.config.DatabaseConfig;
import com.elmemex.database.orm.EntityManager;
import com.elmemex.database.query.QueryRunner;
import com.elmemex.database.query.Transaction;
import com.elmemex.database.schema.Schema;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import javax.sql.DataSource;

public final class DatabaseImpl implements DatabaseApi {
    private final DataSource dataSource;
    private final DatabaseConfig config;
    private final ExecutorService executor;
    private final Schema schema;
    private final QueryRunner queryRunner;
    private final EntityManager entityManager;

    public DatabaseImpl(DataSource dataSource, DatabaseConfig config) {
        this.dataSource = dataSource;
        this.config = config;
        // The worker count is half the connection pool size, but never below 2. For example,
        // maxPoolSize 10 gives 5 threads, while 3 gives 3/2 = 1, raised to 2.
        this.executor = Executors.newFixedThreadPool(Math.max(2, config.pool().maxPoolSize() / 2));
        this.schema = new SchemaImpl(dataSource, config, executor);
        this.queryRunner = new JdbcQueryRunner(dataSource, executor);
        this.entityManager = new EntityManagerImpl(dataSource, executor);
    }

    @Override
    public Schema schema() {
        return schema;
    }

    @Override
    public QueryRunner query() {
        return queryRunner;
    }

    @Override
    public EntityManager orm() {
        return entityManager;
    }

    @Override
    public Transaction beginTransaction() {
        try {
            Connection connection = dataSource.getConnection();
            // With auto-commit off, statements on this connection stay grouped until commit or
            // rollback. The connection is not closed here; it passes to the JdbcTransaction.
            connection.setAutoCommit(false);
            return new JdbcTransaction(connection, executor);
        } catch (SQLException ex) {
            // Checked SQLException is wrapped, so callers only see an unchecked exception.
            throw new IllegalStateException("Failed to start transaction", ex);
        }
    }

    @Override
    public CompletableFuture<Transaction> beginTransactionAsync() {
        // This runs on the shared pool, so a failure to get a connection completes the future
        // exceptionally rather than throwing.
        return CompletableFuture.supplyAsync(this::beginTransaction, executor);
    }

    @Override
    public void close() {
        // shutdown() refuses new tasks and lets queued ones run, but does not wait for them. Later
        // async calls on any of the services will be rejected.
        executor.shutdown();
        // A plain DataSource has no close method, so only closeable implementations, such as a
        // connection pool, are closed.
        if (dataSource instanceof AutoCloseable) {
            try {
                ((AutoCloseable) dataSource).close();
            } catch (Exception ex) {
                throw new IllegalStateException("Failed to close datasource", ex);
            }
        }
    }
}
