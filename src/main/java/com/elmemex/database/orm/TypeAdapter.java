package com.elmemex.database.orm;

/**
 * Converts one Java field type to and from its column value. Register it with
 * EntityManager.registerAdapter.
 */
public interface TypeAdapter<T> {
    /**
     * Converts Java value to DB value.
     */
    Object toDatabase(T value);

    /**
     * Converts DB value to Java value.
     */
    T fromDatabase(Object value);
}
