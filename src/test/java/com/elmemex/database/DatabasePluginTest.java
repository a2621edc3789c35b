package com.elmemex.database;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import com.elmemex.database.schema.SqlDialect;

import java.nio.file.Path;
import java.util.List;

import org.junit.jupiter.api.io.TempDir;
import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.EnumSource;

class DatabasePluginTest {

    @ParameterizedTest
    @EnumSource(SqlDialect.class)
    void enableSharesAnOpenDatabaseAndDisableClosesIt(SqlDialect dialect, @TempDir Path dataFolder) {
        DatabasePlugin plugin = TestDatabases.plugin(TestDatabases.config(dialect), dataFolder);
        plugin.onEnable();
        DatabaseApi api = DatabaseProvider.get();
        assertEquals(List.of(1), api.query().query("SELECT 1", row -> row.getInt(1)));
        plugin.onDisable();
        assertThrows(IllegalStateException.class, () -> api.query().query("SELECT 1", row -> row.getInt(1)));
    }
}
