package com.elmemex.database.config;

import com.elmemex.database.schema.SqlDialect;

/**
 * Database settings as read by DatabaseConfigLoader.
 */
public record DatabaseConfig(
    SqlDialect dialect,
    String host,
    int port,
    String database,
    String username,
    String password,
    String adminDatabase,
    PoolConfig pool,
    boolean autoTransactions
) {
    /**
     * Connection pool settings; the three timeouts are milliseconds.
     */
    public record PoolConfig(
        int maxPoolSize,
        int minIdle,
        long connectionTimeoutMs,
        long idleTimeoutMs,
        long maxLifetimeMs
    ) {
    }
}
