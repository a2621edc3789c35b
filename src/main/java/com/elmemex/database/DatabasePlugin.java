package com.elmemex.database;

import cn.nukkit.plugin.PluginBase;

import com.elmemex.database.config.DatabaseConfig;
import com.elmemex.database.config.DatabaseConfigLoader;
import com.elmemex.database.internal.DatabaseImpl;
import com.elmemex.database.internal.JdbcUrlBuilder;
import com.elmemex.database.schema.SqlDialect;
import com.zaxxer.hikari.HikariConfig;
import com.zaxxer.hikari.HikariDataSource;

/**
 * The plug-in's main class: opens the database on enable, shares it through DatabaseProvider and
 * closes it on disable.
 */
public final class DatabasePlugin extends PluginBase {
    private DatabaseApi database;

    @Override
    public void onEnable() {
        saveDefaultConfig();
        database = open(DatabaseConfigLoader.load(this));
        DatabaseProvider.set(database);
    }

    @Override
    public void onDisable() {
        if (database != null) {
            database.close();
        }
    }

    /**
     * Builds the connection pool from the config and the DatabaseApi on top of it.
     */
    public static DatabaseApi open(DatabaseConfig config) {
        HikariConfig hikari = new HikariConfig();
        // The server's plug-in class loader hides the drivers from DriverManager, so the driver
        // class is named.
        hikari.setDriverClassName(config.dialect() == SqlDialect.POSTGRESQL ? "org.postgresql.Driver" : "com.mysql.cj.jdbc.Driver");
        hikari.setJdbcUrl(JdbcUrlBuilder.build(config.dialect(), config.host(), config.port(), config.database()));
        hikari.setUsername(config.username());
        hikari.setPassword(config.password());
        hikari.setMaximumPoolSize(config.pool().maxPoolSize());
        hikari.setMinimumIdle(config.pool().minIdle());
        hikari.setConnectionTimeout(config.pool().connectionTimeoutMs());
        hikari.setIdleTimeout(config.pool().idleTimeoutMs());
        hikari.setMaxLifetime(config.pool().maxLifetimeMs());
        if (config.dialect() == SqlDialect.POSTGRESQL) {
            // Lets the server take the text that UUID and JSON fields are sent as for the column's
            // own type.
            hikari.addDataSourceProperty("stringtype", "unspecified");
        }
        return new DatabaseImpl(new HikariDataSource(hikari), config);
    }
}
