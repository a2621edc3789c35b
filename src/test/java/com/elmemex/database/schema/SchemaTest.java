/*
 * Drives the Schema API against each dialect's shared database. It creates and drops databases and
 * tables, adds, changes and drops columns and indexes, and rolls back a failing batch. Each table
 * test first drops its table through fresh. Results are then checked with plain SQL through
 * QueryRunner, where database errors surface as IllegalStateException.
 */
package com.elmemex.database.schema;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import com.elmemex.database.DatabaseApi;
import com.elmemex.database.DatabasePlugin;
import com.elmemex.database.TestDatabases;
import com.elmemex.database.query.QueryRunner;

import java.util.List;

import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.EnumSource;

class SchemaTest {

    /**
     * Drops any copy of the table left by an earlier run, so each test starts without it.
     */
    private static QueryRunner fresh(SqlDialect dialect, String table) {
        QueryRunner query = TestDatabases.api(dialect).query();
        query.execute("DROP TABLE IF EXISTS " + table);
        return query;
    }

    /**
     * Joins the first two columns of each row as text, so numbers compare as strings such as 1,5.
     */
    private static List<String> rows(QueryRunner query, String sql) {
        return query.query(sql, row -> row.getString(1) + "," + row.getString(2));
    }

    @ParameterizedTest
    @EnumSource(SqlDialect.class)
    void createsAndDropsADatabase(SqlDialect dialect) {
        Schema schema = TestDatabases.api(dialect).schema();
        // Removes any copy left by an earlier run, so the create below does not fail.
        TestDatabases.api(dialect).query().execute("DROP DATABASE IF EXISTS elmemex_scratch");
        schema.createDatabaseAsync("elmemex_scratch").join();
        // Creating a database that exists, and dropping one that does not, both raise
        // IllegalStateException.
        assertThrows(IllegalStateException.class, () -> schema.createDatabase("elmemex_scratch"));
        schema.dropDatabase("elmemex_scratch");
        assertThrows(IllegalStateException.class, () -> schema.dropDatabase("elmemex_scratch"));
    }

    @ParameterizedTest
    @EnumSource(SqlDialect.class)
    void createsATableFromItsSpecAndDropsIt(SqlDialect dialect) {
        QueryRunner query = fresh(dialect, "schema_item");
        Schema schema = TestDatabases.api(dialect).schema();
        schema.createTableAsync(TableSpec.builder("schema_item")
            .column(ColumnSpec.builder("id", "BIGINT").nullable(false).autoIncrement(true).primaryKey(true).build())
            .column(ColumnSpec.builder("name", "VARCHAR(32)").nullable(false).build())
            .column(ColumnSpec.builder("qty", "INT").defaultValue("5").build())
            .index(new IndexSpec("schema_item_name_uk", List.of("name"), true))
            .build()).join();
        // The first row takes the qty default 5 and id 1 from auto-increment; the second row gets
        // id 2 and the explicit qty 7.
        query.execute("INSERT INTO schema_item (name) VALUES (?)", List.of("a"));
        query.execute("INSERT INTO schema_item (name, qty) VALUES (?, ?)", List.of("b", 7));
        assertEquals(List.of("1,5", "2,7"), rows(query, "SELECT id, qty FROM schema_item ORDER BY id"));
        // These three inserts break, in turn, the unique name index, the NOT NULL name column and
        // the primary key, since id 1 already exists.
        assertThrows(IllegalStateException.class, () -> query.execute("INSERT INTO schema_item (name) VALUES ('a')"));
        assertThrows(IllegalStateException.class, () -> query.execute("INSERT INTO schema_item (qty) VALUES (1)"));
        assertThrows(IllegalStateException.class, () -> query.execute("INSERT INTO schema_item (id, name) VALUES (1, 'c')"));
        schema.dropTable("schema_item");
        // After dropTable, selecting from the table fails.
        assertThrows(IllegalStateException.class, () -> rows(query, "SELECT id, qty FROM schema_item"));
    }

    @ParameterizedTest
    @EnumSource(SqlDialect.class)
    void changesColumnsAndIndexes(SqlDialect dialect) {
        QueryRunner query = fresh(dialect, "schema_alter");
        Schema schema = TestDatabases.api(dialect).schema();
        query.execute("CREATE TABLE schema_alter (id INT PRIMARY KEY)");
        // Rows inserted after the column is added take x as their note.
        schema.addColumn("schema_alter", ColumnSpec.builder("note", "VARCHAR(4)").defaultValue("'x'").build());
        query.execute("INSERT INTO schema_alter (id) VALUES (1)");
        assertEquals(List.of("1,x"), rows(query, "SELECT id, note FROM schema_alter"));

        // A single call widens the type, adds NOT NULL and changes the default. Row 2 then gets y,
        // row 3 can hold more than four characters, and an explicit NULL is refused.
        schema.updateColumn("schema_alter", ColumnSpec.builder("note", "VARCHAR(40)").nullable(false).defaultValue("'y'").build());
        query.execute("INSERT INTO schema_alter (id) VALUES (2)");
        query.execute("INSERT INTO schema_alter (id, note) VALUES (3, ?)", List.of("longer than four"));
        assertThrows(IllegalStateException.class, () -> query.execute("INSERT INTO schema_alter (id, note) VALUES (4, NULL)"));
        // id > 1 skips row 1, whose x was stored before the change.
        assertEquals(List.of("2,y", "3,longer than four"), rows(query, "SELECT id, note FROM schema_alter WHERE id > 1 ORDER BY id"));

        // The unique index makes a second y conflict with row 2; once the index is dropped, the
        // same insert succeeds.
        schema.addIndex("schema_alter", new IndexSpec("schema_alter_note_uk", List.of("note"), true));
        assertThrows(IllegalStateException.class, () -> query.execute("INSERT INTO schema_alter (id, note) VALUES (5, 'y')"));
        schema.dropIndex("schema_alter", "schema_alter_note_uk");
        query.execute("INSERT INTO schema_alter (id, note) VALUES (5, 'y')");

        // After dropColumn, selecting note fails.
        schema.dropColumn("schema_alter", "note");
        assertThrows(IllegalStateException.class, () -> rows(query, "SELECT id, note FROM schema_alter"));
    }

    /**
     * PostgreSQL only, since MySQL commits each DDL statement implicitly and a rollback could not
     * undo the CREATE TABLE.
     */
    @ParameterizedTest
    @EnumSource(value = SqlDialect.class, names = "POSTGRESQL")
    void failingBatchRollsBackUnlessAutoTransactionsAreOff(SqlDialect dialect) {
        QueryRunner query = fresh(dialect, "schema_broken");
        // The index names a column the table lacks, so the batch fails on the index after the
        // table itself was defined.
        TableSpec broken = TableSpec.builder("schema_broken")
            .column(ColumnSpec.builder("id", "INT").build())
            .index(new IndexSpec("schema_broken_missing", List.of("missing"), false))
            .build();
        assertThrows(IllegalStateException.class, () -> TestDatabases.api(dialect).schema().createTable(broken));
        // With auto transactions on, the failure also rolled back the CREATE TABLE, so the table
        // does not exist.
        assertThrows(IllegalStateException.class, () -> query.execute("DELETE FROM schema_broken"));

        // A separate DatabaseApi with autoTransactions off runs the same batch; try-with-resources
        // closes it afterwards.
        try (DatabaseApi manual = DatabasePlugin.open(TestDatabases.load(TestDatabases.config(dialect) + "autoTransactions: false\n"))) {
            assertThrows(IllegalStateException.class, () -> manual.schema().createTable(broken));
        }
        // This time the table outlives the failed index, and deleting from the empty table affects
        // 0 rows.
        assertEquals(0, query.execute("DELETE FROM schema_broken"));
    }
}
