/*
 * Runtime field annotation that OrmSchema turns into a primary-key column, auto-incremented unless
 * autoIncrement is false.
 */
package com.elmemex.database.orm;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.FIELD)
public @interface DbId {
    /**
     * Whether the database should auto-generate the ID.
     */
    boolean autoIncrement() default true;
}
