/*
 * Runs schema DDL over JDBC, building SQL text from TableSpec, ColumnSpec and IndexSpec with
 * branches for PostgreSQL and MySQL. Table, column and index changes go through executeStatements.
 * That method either runs a list of statements in one transaction on a data-source connection or
 * runs them one by one, depending on the autoTransactions setting. Database create and drop
 * instead open a separate DriverManager connection built from the configured host, port and
 * credentials. Each Async variant runs its blocking counterpart on the supplied executor, and
 * every SQLException surfaces as an IllegalStateException.
 */
package com.elmemex.database.internal;

import com.elmemex.database.config.DatabaseConfig;
import com.elmemex.database.schema.ColumnSpec;
import com.elmemex.database.schema.IndexSpec;
import com.elmemex.database.schema.Schema;
import com.elmemex.database.schema.SqlDialect;
import com.elmemex.database.schema.TableSpec;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;
import java.util.StringJoiner;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.Executor;

import javax.sql.DataSource;

public final class SchemaImpl implements Schema {
    private final DataSource dataSource;
    private final DatabaseConfig config;
    /**
     * Read once from the config at construction. Some branches test for POSTGRESQL and treat every
     * other dialect the MySQL way, while buildUpdateColumnStatements tests for MYSQL and treats
     * every other dialect the PostgreSQL way.
     */
    private final SqlDialect dialect;
    private final Executor executor;

    public SchemaImpl(DataSource dataSource, DatabaseConfig config, Executor executor) {
        this.dataSource = dataSource;
        this.config = config;
        this.dialect = config.dialect();
        this.executor = executor;
    }

    @Override
    public void createDatabase(String name) {
        String sql = "CREATE DATABASE " + name;
        executeAdmin(sql);
    }

    @Override
    public void dropDatabase(String name) {
        String sql = "DROP DATABASE " + name;
        executeAdmin(sql);
    }

    @Override
    public void createTable(TableSpec spec) {
        List<String> statements = new ArrayList<>();
        statements.add(buildCreateTable(spec));
        // Indexes follow the CREATE TABLE in the same list. With auto transactions they share one
        // transaction; without it they run one at a time, so a failing index leaves the table
        // already created.
        for (IndexSpec index : spec.indexes()) {
            statements.add(buildCreateIndex(spec.name(), index));
        }
        executeStatements(statements, true);
    }

    @Override
    public void dropTable(String table) {
        executeStatements(singletonList("DROP TABLE " + table), true);
    }

    @Override
    public void addColumn(String table, ColumnSpec column) {
        executeStatements(singletonList("ALTER TABLE " + table + " ADD COLUMN " + columnDefinition(column)), true);
    }

    @Override
    public void updateColumn(String table, ColumnSpec column) {
        executeStatements(buildUpdateColumnStatements(table, column), true);
    }

    @Override
    public void dropColumn(String table, String column) {
        executeStatements(singletonList("ALTER TABLE " + table + " DROP COLUMN " + column), true);
    }

    @Override
    public void addIndex(String table, IndexSpec index) {
        executeStatements(singletonList(buildCreateIndex(table, index)), true);
    }

    @Override
    public void dropIndex(String table, String indexName) {
        // For table users and index idx_email this gives DROP INDEX idx_email on PostgreSQL and
        // DROP INDEX idx_email ON users for any other dialect.
        String sql = dialect == SqlDialect.POSTGRESQL ? "DROP INDEX " + indexName : "DROP INDEX " + indexName + " ON " + table;
        executeStatements(singletonList(sql), true);
    }

    /**
     * Each Async method only schedules its blocking counterpart on the executor, so an
     * IllegalStateException thrown there completes the returned future exceptionally instead of
     * reaching the caller directly.
     */
    @Override
    public CompletableFuture<Void> createDatabaseAsync(String name) {
        return CompletableFuture.runAsync(() -> createDatabase(name), executor);
    }

    @Override
    public CompletableFuture<Void> dropDatabaseAsync(String name) {
        return CompletableFuture.runAsync(() -> dropDatabase(name), executor);
    }

    @Override
    public CompletableFuture<Void> createTableAsync(TableSpec spec) {
        return CompletableFuture.runAsync(() -> createTable(spec), executor);
    }

    @Override
    public CompletableFuture<Void> dropTableAsync(String table) {
        return CompletableFuture.runAsync(() -> dropTable(table), executor);
    }

    @Override
    public CompletableFuture<Void> addColumnAsync(String table, ColumnSpec column) {
        return CompletableFuture.runAsync(() -> addColumn(table, column), executor);
    }

    @Override
    public CompletableFuture<Void> updateColumnAsync(String table, ColumnSpec column) {
        return CompletableFuture.runAsync(() -> updateColumn(table, column), executor);
    }

    @Override
    public CompletableFuture<Void> dropColumnAsync(String table, String column) {
        return CompletableFuture.runAsync(() -> dropColumn(table, column), executor);
    }

    @Override
    public CompletableFuture<Void> addIndexAsync(String table, IndexSpec index) {
        return CompletableFuture.runAsync(() -> addIndex(table, index), executor);
    }

    @Override
    public CompletableFuture<Void> dropIndexAsync(String table, String indexName) {
        return CompletableFuture.runAsync(() -> dropIndex(table, indexName), executor);
    }

    /**
     * Opens a fresh DriverManager connection per call, aimed at adminDatabase() rather than the
     * data source, and closes it with the statement; no transaction is used whatever
     * autoTransactions says.
     */
    private void executeAdmin(String sql) {
        try (Connection connection = DriverManager.getConnection(
            JdbcUrlBuilder.build(dialect, config.host(), config.port(), adminDatabase()), config.username(), config.password());
             PreparedStatement statement = connection.prepareStatement(sql)) {
            statement.executeUpdate();
        } catch (SQLException ex) {
            throw new IllegalStateException("Failed to execute admin SQL: " + sql, ex);
        }
    }

    /**
     * Only PostgreSQL uses the configured admin database name; every other dialect passes an empty
     * string to JdbcUrlBuilder.
     */
    private String adminDatabase() {
        if (dialect == SqlDialect.POSTGRESQL) {
            return config.adminDatabase();
        }
        return "";
    }

    private void executeStatements(List<String> statements, boolean allowTransactions) {
        // Every call site here passes true for allowTransactions, so autoTransactions alone
        // decides the path.
        boolean useTransaction = allowTransactions && config.autoTransactions();
        // Each statement borrows its own connection here, so a failure stops the loop but leaves
        // earlier statements applied.
        if (!useTransaction) {
            for (String statement : statements) {
                executeStatement(statement);
            }
            return;
        }
        try (Connection connection = dataSource.getConnection()) {
            // Auto-commit is turned off so the whole list commits together at the end.
            connection.setAutoCommit(false);
            try {
                for (String sql : statements) {
                    try (PreparedStatement statement = connection.prepareStatement(sql)) {
                        statement.executeUpdate();
                    }
                }
                connection.commit();
            } catch (SQLException ex) {
                connection.rollback();
                throw ex;
            }
        } catch (SQLException ex) {
            throw new IllegalStateException("Failed to execute SQL statements", ex);
        }
    }

    private List<String> singletonList(String statement) {
        List<String> statements = new ArrayList<>(1);
        statements.add(statement);
        return statements;
    }

    private void executeStatement(String sql) {
        try (Connection connection = dataSource.getConnection();
             PreparedStatement statement = connection.prepareStatement(sql)) {
            statement.executeUpdate();
        } catch (SQLException ex) {
            throw new IllegalStateException("Failed to execute SQL: " + sql, ex);
        }
    }

    /**
     * Column definitions come first, then at most one PRIMARY KEY clause. The table-level key list
     * wins, and only when it is empty are columns flagged primaryKey gathered in declaration
     * order. For columns id and name with id flagged: CREATE TABLE t (id ..., name ..., PRIMARY
     * KEY (id)).
     */
    private String buildCreateTable(TableSpec spec) {
        StringJoiner joiner = new StringJoiner(", ");
        for (ColumnSpec column : spec.columns()) {
            joiner.add(columnDefinition(column));
        }
        if (!spec.primaryKey().isEmpty()) {
            joiner.add("PRIMARY KEY (" + String.join(", ", spec.primaryKey()) + ")");
        } else {
            List<String> inlineKeys = new ArrayList<>();
            for (ColumnSpec column : spec.columns()) {
                if (column.primaryKey()) {
                    inlineKeys.add(column.name());
                }
            }
            if (!inlineKeys.isEmpty()) {
                joiner.add("PRIMARY KEY (" + String.join(", ", inlineKeys) + ")");
            }
        }
        return "CREATE TABLE " + spec.name() + " (" + joiner + ")";
    }

    private String buildCreateIndex(String table, IndexSpec index) {
        String prefix = index.unique() ? "CREATE UNIQUE INDEX " : "CREATE INDEX ";
        return prefix + index.name() + " ON " + table + " (" + String.join(", ", index.columns()) + ")";
    }

    /**
     * Appends name, type, NOT NULL, DEFAULT and AUTO_INCREMENT in that order. The default is
     * inserted verbatim, so string defaults must carry their own quotes. On MySQL, a non-nullable
     * auto-increment id BIGINT gives id BIGINT NOT NULL AUTO_INCREMENT.
     */
    private String columnDefinition(ColumnSpec column) {
        StringBuilder builder = new StringBuilder();
        builder.append(column.name()).append(" ");
        builder.append(resolveColumnType(column));
        if (!column.nullable()) {
            builder.append(" NOT NULL");
        }
        if (column.defaultValue() != null && !column.defaultValue().isEmpty()) {
            builder.append(" DEFAULT ").append(column.defaultValue());
        }
        if (column.autoIncrement() && dialect == SqlDialect.MYSQL) {
            builder.append(" AUTO_INCREMENT");
        }
        return builder.toString();
    }

    /**
     * On PostgreSQL auto-increment is expressed through the type. BIG is tested first because
     * BIGINT also contains INT. INT matches INTEGER and SMALLINT too, which become SERIAL. Any
     * other type, e.g. NUMERIC, becomes NUMERIC GENERATED BY DEFAULT AS IDENTITY.
     */
    private String resolveColumnType(ColumnSpec column) {
        if (column.autoIncrement() && dialect == SqlDialect.POSTGRESQL) {
            String type = column.type().toUpperCase();
            if (type.contains("BIG")) {
                return "BIGSERIAL";
            }
            if (type.contains("INT")) {
                return "SERIAL";
            }
            return column.type() + " GENERATED BY DEFAULT AS IDENTITY";
        }
        return column.type();
    }

    /**
     * MySQL redefines the whole column in one MODIFY. The other branch issues four ALTER COLUMN
     * statements: type, nullability, then default, always either setting or dropping each one. It
     * uses column.type() directly, so the serial mapping is not applied.
     */
    private List<String> buildUpdateColumnStatements(String table, ColumnSpec column) {
        List<String> statements = new ArrayList<>();
        if (dialect == SqlDialect.MYSQL) {
            statements.add("ALTER TABLE " + table + " MODIFY COLUMN " + columnDefinition(column));
            return statements;
        }
        statements.add("ALTER TABLE " + table + " ALTER COLUMN " + column.name() + " TYPE " + column.type());
        if (column.nullable()) {
            statements.add("ALTER TABLE " + table + " ALTER COLUMN " + column.name() + " DROP NOT NULL");
        } else {
            statements.add("ALTER TABLE " + table + " ALTER COLUMN " + column.name() + " SET NOT NULL");
        }
        if (column.defaultValue() != null && !column.defaultValue().isEmpty()) {
            statements.add("ALTER TABLE " + table + " ALTER COLUMN " + column.name() + " SET DEFAULT " + column.defaultValue());
        } else {
            statements.add("ALTER TABLE " + table + " ALTER COLUMN " + column.name() + " DROP DEFAULT");
        }
        return statements;
    }
}
