/*
 * Runs QueryRunner and Transaction against each dialect's shared database, on a query_score table
 * that fresh drops and recreates. It checks parameter binding, row mapping, sync and async calls,
 * and the error raised for failing SQL. It also checks that a transaction's writes are visible
 * inside it, but reach other queries only after commit.
 */
package com.elmemex.database.query;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.elmemex.database.DatabaseApi;
import com.elmemex.database.TestDatabases;
import com.elmemex.database.schema.SqlDialect;

import java.util.List;

import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.EnumSource;

class QueryTest {

    /**
     * Maps each row to name=score by column label, for example ann=3.
     */
    private static final RowMapper<String> ROW = row -> row.getString("name") + "=" + row.getInt("score");

    private static DatabaseApi fresh(SqlDialect dialect) {
        DatabaseApi api = TestDatabases.api(dialect);
        api.query().execute("DROP TABLE IF EXISTS query_score");
        api.query().execute("CREATE TABLE query_score (name VARCHAR(16), score INT)");
        return api;
    }

    @ParameterizedTest
    @EnumSource(SqlDialect.class)
    void runsRawSqlWithParametersAndMapsRows(SqlDialect dialect) {
        QueryRunner query = fresh(dialect).query();
        // execute returns the affected row count, and the list binds ann and 3 to the two
        // placeholders in order.
        assertEquals(1, query.execute("INSERT INTO query_score (name, score) VALUES (?, ?)", List.of("ann", 3)));
        assertEquals(1, query.executeAsync("INSERT INTO query_score (name, score) VALUES ('bob', 5)").join());
        assertEquals(List.of("ann=3", "bob=5"), query.query("SELECT * FROM query_score ORDER BY name", ROW));
        assertEquals(List.of("bob=5"), query.queryAsync("SELECT * FROM query_score WHERE score > ?", List.of(4), ROW).join());

        // A failing statement surfaces as IllegalStateException, and its message includes the SQL
        // text.
        IllegalStateException failure = assertThrows(IllegalStateException.class, () -> query.execute("INSERT INTO query_nowhere VALUES (1)"));
        assertTrue(failure.getMessage().contains("INSERT INTO query_nowhere VALUES (1)"));
    }

    @ParameterizedTest
    @EnumSource(SqlDialect.class)
    void transactionsCommitOrRollBackTheirStatements(SqlDialect dialect) {
        DatabaseApi api = fresh(dialect);
        try (Transaction rolledBack = api.beginTransaction()) {
            rolledBack.execute("INSERT INTO query_score (name, score) VALUES (?, ?)", List.of("ann", 3));
            assertEquals(List.of("ann=3"), rolledBack.query("SELECT * FROM query_score", ROW));
            // Rolling back discards ann; the final assertion confirms that only the committed row
            // remains.
            rolledBack.rollbackAsync().join();
        }
        try (Transaction committed = api.beginTransactionAsync().join()) {
            committed.executeAsync("INSERT INTO query_score (name, score) VALUES ('bob', 5)").join();
            // Before commit, the insert is not visible through api.query(), which runs outside
            // this transaction.
            assertEquals(List.of(), api.query().query("SELECT * FROM query_score", ROW));
            committed.commit();
        }
        // Only bob remains: ann was rolled back and bob was committed.
        assertEquals(List.of("bob=5"), api.query().query("SELECT * FROM query_score", ROW));
    }
}
