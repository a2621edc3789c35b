/*
 * Checks how config.yml text becomes a DatabaseConfig. It covers which driver values select which
 * dialect, the default port that follows the dialect, and the defaults of absent keys. It also
 * checks the JDBC URL shapes that JdbcUrlBuilder yields, and that DatabaseProvider refuses to hand
 * out a database that has not been set.
 */
package com.elmemex.database.config;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import com.elmemex.database.DatabaseProvider;
import com.elmemex.database.TestDatabases;
import com.elmemex.database.internal.JdbcUrlBuilder;
import com.elmemex.database.schema.SqlDialect;

import org.junit.jupiter.api.Test;

class DatabaseConfigLoaderTest {

    @Test
    void postgresOrPostgresqlSelectsPostgresqlAndThePortFollowsTheDialect() {
        // Driver names match regardless of case: both PostgreS and PostgreSQL select POSTGRESQL,
        // with the default port 5432.
        DatabaseConfig postgres = TestDatabases.load("driver: PostgreS\n");
        assertEquals(SqlDialect.POSTGRESQL, postgres.dialect());
        assertEquals(5432, postgres.port());
        DatabaseConfig postgresql = TestDatabases.load("driver: PostgreSQL\n");
        assertEquals(SqlDialect.POSTGRESQL, postgresql.dialect());
        assertEquals(5432, postgresql.port());
        // Any other driver value, mariadb here, falls back to MYSQL with port 3306; an explicit
        // port, 6000 below, overrides the dialect default.
        DatabaseConfig other = TestDatabases.load("driver: mariadb\n");
        assertEquals(SqlDialect.MYSQL, other.dialect());
        assertEquals(3306, other.port());
        assertEquals(6000, TestDatabases.load("driver: postgres\nport: 6000\n").port());
    }

    @Test
    void missingKeysTakeTheirDefaults() {
        // Only pool.maxPoolSize is given, so the other pool values come back as defaults: minIdle
        // 2, and timeouts of 30 seconds, 10 minutes and 30 minutes in milliseconds.
        DatabaseConfig config = TestDatabases.load("pool:\n  maxPoolSize: 4\n");
        assertEquals("localhost", config.host());
        assertEquals("postgres", config.adminDatabase());
        assertEquals(true, config.autoTransactions());
        assertEquals(new DatabaseConfig.PoolConfig(4, 2, 30000L, 600000L, 1800000L), config.pool());
    }

    @Test
    void urlsFollowTheDialect() {
        // A null database on PostgreSQL becomes postgres, an empty one on MySQL leaves the path
        // empty, and only a named MySQL database gets the query options.
        assertEquals("jdbc:postgresql://db:5432/postgres", JdbcUrlBuilder.build(SqlDialect.POSTGRESQL, "db", 5432, null));
        assertEquals("jdbc:mysql://db:3306/", JdbcUrlBuilder.build(SqlDialect.MYSQL, "db", 3306, ""));
        assertEquals("jdbc:mysql://db:3306/game?useSSL=false&allowPublicKeyRetrieval=true",
            JdbcUrlBuilder.build(SqlDialect.MYSQL, "db", 3306, "game"));
    }

    @Test
    void providerThrowsUntilSet() {
        // Setting null clears the shared provider; get then throws instead of returning null.
        DatabaseProvider.set(null);
        assertThrows(IllegalStateException.class, DatabaseProvider::get);
    }
}
