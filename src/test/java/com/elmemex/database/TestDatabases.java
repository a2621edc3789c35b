/*
 * Turns YAML text into plug-in instances, configs and live databases for the tests. config gives
 * each dialect's working YAML, and plugin writes that YAML into a data folder and initialises a
 * DatabasePlugin there. load runs the real DatabaseConfigLoader on the result. open and api both
 * build a DatabaseApi from it, and api also caches one per dialect.
 */
package com.elmemex.database;

import cn.nukkit.plugin.PluginDescription;

import com.elmemex.database.config.DatabaseConfig;
import com.elmemex.database.config.DatabaseConfigLoader;
import com.elmemex.database.schema.SqlDialect;

import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.EnumMap;
import java.util.Map;

/**
 * Joins the plug-in to the test databases on this machine the way the server does: a config.yml in
 * the data folder, the plug-in's own plugin.yml, and DatabasePlugin.open.
 */
public final class TestDatabases {
    /**
     * Filled lazily by api while holding the class lock, with one slot per SqlDialect constant.
     */
    private static final Map<SqlDialect, DatabaseApi> SHARED = new EnumMap<>(SqlDialect.class);

    private TestDatabases() {
    }

    public static String config(SqlDialect dialect) {
        return dialect == SqlDialect.POSTGRESQL
            ? "driver: postgres\nhost: 127.0.0.1\ndatabase: test\nusername: postgres\n"
            : "driver: mysql\nhost: 127.0.0.1\ndatabase: test\nusername: root\n";
    }

    public static DatabasePlugin plugin(String configYaml, Path dataFolder) {
        // Try-with-resources closes the plugin.yml stream once its text has been handed to
        // PluginDescription.
        try (InputStream description = DatabasePlugin.class.getClassLoader().getResourceAsStream("plugin.yml")) {
            // With null YAML, whatever config.yml the folder already holds is left alone, so
            // onEnable's saveDefaultConfig decides what gets written.
            if (configYaml != null) {
                Files.writeString(dataFolder.resolve("config.yml"), configYaml);
            }
            DatabasePlugin plugin = new DatabasePlugin();
            // Only the description and the data folder are supplied; the other init arguments are
            // null.
            plugin.init(null, null, new PluginDescription(new String(description.readAllBytes(), StandardCharsets.UTF_8)),
                dataFolder.toFile(), null);
            return plugin;
        } catch (IOException ex) {
            throw new UncheckedIOException(ex);
        }
    }

    public static DatabaseConfig load(String configYaml) {
        try {
            // Each load uses a new temporary directory, so one call never sees another call's
            // config.yml.
            return DatabaseConfigLoader.load(plugin(configYaml, Files.createTempDirectory("plugin")));
        } catch (IOException ex) {
            throw new UncheckedIOException(ex);
        }
    }

    public static DatabaseApi open(SqlDialect dialect) {
        return DatabasePlugin.open(load(config(dialect)));
    }

    /**
     * One open DatabaseApi a dialect, shared by the tests and left open until the JVM ends.
     */
    public static synchronized DatabaseApi api(SqlDialect dialect) {
        // computeIfAbsent opens a dialect's database only on the first call, and synchronized
        // keeps two threads from opening a second pool for the same dialect.
        return SHARED.computeIfAbsent(dialect, TestDatabases::open);
    }
}
