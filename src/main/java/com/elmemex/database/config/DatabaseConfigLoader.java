/*
 * Reads driver, connection, pool and transaction settings from the plugin configuration and packs
 * them into one DatabaseConfig, with a default for every missing key. The dialect is resolved
 * first because the default port depends on it. Pool settings come from a nested "pool" section
 * rather than from top-level keys.
 */
package com.elmemex.database.config;

import cn.nukkit.plugin.PluginBase;
import cn.nukkit.utils.Config;
import cn.nukkit.utils.ConfigSection;

import com.elmemex.database.schema.SqlDialect;

/**
 * Loads database settings from the plugin configuration.
 */
public final class DatabaseConfigLoader {
    private DatabaseConfigLoader() {
    }

    public static DatabaseConfig load(PluginBase plugin) {
        Config config = plugin.getConfig();
        String dialectValue = config.getString("driver", "mysql");
        // "postgres" or "postgresql", in any letter case, selects PostgreSQL. Every other value falls
        // back to MySQL.
        SqlDialect dialect = "postgres".equalsIgnoreCase(dialectValue) || "postgresql".equalsIgnoreCase(dialectValue)
            ? SqlDialect.POSTGRESQL : SqlDialect.MYSQL;
        String host = config.getString("host", "localhost");
        // Only the default depends on the dialect. For example, driver "postgresql" with no port
        // key gives 5432, and driver "mysql" or any unrecognised value gives 3306. An explicit
        // port is used as given.
        int port = config.getInt("port", dialect == SqlDialect.POSTGRESQL ? 5432 : 3306);
        String database = config.getString("database", "primalix");
        String username = config.getString("username", "root");
        String password = config.getString("password", "");
        String adminDatabase = config.getString("adminDatabase", "postgres");
        boolean autoTransactions = config.getBoolean("autoTransactions", true);

        // Pool keys live under this section, for example pool.maxPoolSize rather than a top-level
        // maxPoolSize.
        ConfigSection poolConfig = config.getSection("pool");
        int maxPoolSize = poolConfig.getInt("maxPoolSize", 10);
        int minIdle = poolConfig.getInt("minIdle", 2);
        // The timeout defaults are in milliseconds: 30000 is 30 seconds, 600000 is 10 minutes and
        // 1800000 is 30 minutes.
        long connectionTimeoutMs = poolConfig.getLong("connectionTimeoutMs", 30000L);
        long idleTimeoutMs = poolConfig.getLong("idleTimeoutMs", 600000L);
        long maxLifetimeMs = poolConfig.getLong("maxLifetimeMs", 1800000L);

        DatabaseConfig.PoolConfig pool = new DatabaseConfig.PoolConfig(
            maxPoolSize,
            minIdle,
            connectionTimeoutMs,
            idleTimeoutMs,
            maxLifetimeMs
        );

        return new DatabaseConfig(
            dialect,
            host,
            port,
            database,
            username,
            password,
            adminDatabase,
            pool,
            autoTransactions
        );
    }
}
