/*
 * Runs the plug-in's enable and disable against each dialect's test database. A first enable with
 * no config.yml must write the default file and then fail to connect. An enable with a working
 * config must publish a DatabaseApi through DatabaseProvider that answers queries until disable
 * closes it.
 */
package com.elmemex.database;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.elmemex.database.schema.SqlDialect;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import org.junit.jupiter.api.io.TempDir;
import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.EnumSource;

class DatabasePluginTest {

    @ParameterizedTest
    @EnumSource(SqlDialect.class)
    void enableWritesTheDefaultConfigSharesAnOpenDatabaseAndDisableClosesIt(SqlDialect dialect, @TempDir Path dataFolder) throws IOException {
        // The default config names a database that this machine does not have.
        assertThrows(RuntimeException.class, TestDatabases.plugin(null, dataFolder)::onEnable);
        // The test passed null, so it wrote no config.yml; the file read here is the default that
        // onEnable saved, and it names the mysql driver.
        assertTrue(Files.readString(dataFolder.resolve("config.yml")).contains("driver: mysql"));

        DatabasePlugin plugin = TestDatabases.plugin(TestDatabases.config(dialect), dataFolder);
        plugin.onEnable();
        DatabaseApi api = DatabaseProvider.get();
        assertEquals(List.of(1), api.query().query("SELECT 1", row -> row.getInt(1)));
        plugin.onDisable();
        // After onDisable, the same api object refuses further work with IllegalStateException.
        assertThrows(IllegalStateException.class, () -> api.query().query("SELECT 1", row -> row.getInt(1)));
    }
}
