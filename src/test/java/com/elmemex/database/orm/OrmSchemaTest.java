/*
 * Checks the TableSpec that OrmSchema.fromEntity derives from Player for each dialect: the table
 * name, column types and flags, the primary key and the unique index. The columns helper reduces
 * each ColumnSpec to its type plus NOT NULL and AUTO markers, so a whole table can be compared as
 * one map.
 */
package com.elmemex.database.orm;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.elmemex.database.schema.ColumnSpec;
import com.elmemex.database.schema.IndexSpec;
import com.elmemex.database.schema.SqlDialect;
import com.elmemex.database.schema.TableSpec;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;

class OrmSchemaTest {

    private static Map<String, String> columns(TableSpec spec) {
        Map<String, String> columns = new LinkedHashMap<>();
        for (ColumnSpec column : spec.columns()) {
            columns.put(column.name(), column.type() + (column.nullable() ? "" : " NOT NULL") + (column.autoIncrement() ? " AUTO" : ""));
        }
        return columns;
    }

    @Test
    void derivesColumnsKeyAndUniqueIndexPerDialect() {
        TableSpec mysql = OrmSchema.fromEntity(Player.class, SqlDialect.MYSQL);
        assertEquals("orm_player", mysql.name());
        // Map equality ignores order. The inherited id becomes BIGINT with auto-increment, and the
        // annotated name becomes VARCHAR(16) NOT NULL.
        assertEquals(Map.of("player_name", "VARCHAR(16) NOT NULL", "level", "INT", "speed", "FLOAT", "balance", "DOUBLE",
            "online", "TINYINT(1)", "tier", "SMALLINT", "uuid", "CHAR(36)", "tags", "JSON", "id", "BIGINT AUTO"), columns(mysql));
        assertEquals(List.of("id"), mysql.primaryKey());
        // unique = true on the name field yields one unique index, named from the table and column
        // plus _uk.
        assertEquals(List.of(new IndexSpec("orm_player_player_name_uk", List.of("player_name"), true)), mysql.indexes());

        Map<String, String> postgres = columns(OrmSchema.fromEntity(Player.class, SqlDialect.POSTGRESQL));
        // For PostgreSQL, only the types that differ from MySQL are compared.
        assertEquals(List.of("REAL", "DOUBLE PRECISION", "BOOLEAN", "UUID", "JSONB"),
            List.of(postgres.get("speed"), postgres.get("balance"), postgres.get("online"), postgres.get("uuid"), postgres.get("tags")));
    }
}
