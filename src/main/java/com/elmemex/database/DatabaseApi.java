/*
 * Declares the database entry point, which hands out schema, raw query, ORM and transaction
 * services. close() is redeclared without a checked exception, so try-with-resources needs no
 * catch for Exception.
 */
package com.elmemex.database;

import com.elmemex.database.orm.EntityManager;
import com.elmemex.database.query.QueryRunner;
import com.elmemex.database.query.Transaction;
import com.elmemex.database.schema.Schema;

import java.util.concurrent.CompletableFuture;

/**
 * Public API for database access.
 */
public interface DatabaseApi extends AutoCloseable {
    Schema schema();

    QueryRunner query();

    EntityManager orm();

    Transaction beginTransaction();

    CompletableFuture<Transaction> beginTransactionAsync();

    @Override
    void close();
}
