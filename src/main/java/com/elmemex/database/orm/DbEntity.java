package com.elmemex.database.orm;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * An empty table() falls back to the snake_case class name, e.g. UserAccount gives user_account.
 */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.TYPE)
public @interface DbEntity {
    /**
     * Table name. Defaults to snake_case of the class name.
     */
    String table() default "";
}
