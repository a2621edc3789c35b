/*
 * Builds a JDBC URL from host, port and an optional database name, for PostgreSQL or, for any
 * other dialect, MySQL; a null database counts as empty.
 */
package com.elmemex.database.internal;

import com.elmemex.database.schema.SqlDialect;

public final class JdbcUrlBuilder {

    private JdbcUrlBuilder() {
    }

    public static String build(SqlDialect dialect, String host, int port, String database) {
        String dbSegment = database == null ? "" : database;
        switch (dialect) {
            case POSTGRESQL:
                if (dbSegment.isEmpty()) {
                    dbSegment = "postgres";
                }
                return "jdbc:postgresql://" + host + ":" + port + "/" + dbSegment;
            default:
                // The MySQL connection options are appended only when a database name is given.
                return dbSegment.isEmpty()
                    ? "jdbc:mysql://" + host + ":" + port + "/"
                    : "jdbc:mysql://" + host + ":" + port + "/" + dbSegment
                    + "?useSSL=false&allowPublicKeyRetrieval=true";
        }
    }
}
