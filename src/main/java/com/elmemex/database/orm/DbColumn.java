package com.elmemex.database.orm;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Column settings for a field. Empty name and type are derived from the field.
 */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.FIELD)
public @interface DbColumn {
    String name() default "";

    String type() default "";

    int length() default 255;

    boolean nullable() default true;

    boolean unique() default false;
}
