/*
 * Holds one process-wide DatabaseApi: set() publishes it and get() reads it. The field is
 * volatile, so a value set on one thread is seen by readers on other threads.
 */
package com.elmemex.database;

/**
 * Simple holder for the shared DatabaseApi instance.
 */
public final class DatabaseProvider {
    private static volatile DatabaseApi api;

    private DatabaseProvider() {
    }

    public static void set(DatabaseApi api) {
        DatabaseProvider.api = api;
    }

    public static DatabaseApi get() {
        DatabaseApi current = api;
        // This throws both before set() is first called and after set(null).
        if (current == null) {
            throw new IllegalStateException("DatabaseApi is not initialized");
        }
        return current;
    }
}
