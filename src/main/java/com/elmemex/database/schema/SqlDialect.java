package com.elmemex.database.schema;

/**
 * Supported SQL dialects.
 */
public enum SqlDialect {

    /**
     * MySQL dialect.
     */
    MYSQL,

    /**
     * PostgreSQL dialect.
     */
    POSTGRESQL
}
