/*
 * Derives a TableSpec from an entity class by reflection. The table name comes from @DbEntity, or
 * else from the snake_case simple class name. Fields of the class and each superclass below Object
 * become columns, except static and @DbTransient ones. @DbId fields form the primary-key list,
 * possibly composite, and each unique @DbColumn field adds a one-column unique index. Column types
 * come from @DbColumn when non-blank, otherwise from the Java field type for the given dialect.
 */
package com.elmemex.database.orm;

import com.elmemex.database.schema.ColumnSpec;
import com.elmemex.database.schema.IndexSpec;
import com.elmemex.database.schema.SqlDialect;
import com.elmemex.database.schema.TableSpec;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

public final class OrmSchema {
    private OrmSchema() {}

    /**
     * Builds a table specification from an entity class.
     *
     * @param type entity class
     * @param dialect SQL dialect
     * @return table specification
     */
    public static TableSpec fromEntity(Class<?> type, SqlDialect dialect) {
        DbEntity entity = type.getAnnotation(DbEntity.class);
        String table = entity != null && !entity.table().isEmpty() ? entity.table() : toSnakeCase(type.getSimpleName());
        TableSpec.Builder builder = TableSpec.builder(table);
        List<String> primaryKeys = new ArrayList<>();
        List<IndexSpec> indexes = new ArrayList<>();
        // The subclass is walked first, so its columns precede inherited ones; order within a
        // class follows getDeclaredFields, whose order the JDK does not guarantee.
        for (Class<?> current = type; current != null && current != Object.class; current = current.getSuperclass()) {
            for (Field field : current.getDeclaredFields()) {
                if (Modifier.isStatic(field.getModifiers()) || field.isAnnotationPresent(DbTransient.class)) {
                    continue;
                }
                DbColumn column = field.getAnnotation(DbColumn.class);
                DbId id = field.getAnnotation(DbId.class);
                DbJson json = field.getAnnotation(DbJson.class);
                String columnName = column != null && !column.name().isEmpty() ? column.name() : toSnakeCase(field.getName());
                // Without @DbColumn a field is nullable with length 255, and @DbId alone does not
                // make it NOT NULL.
                boolean nullable = column == null || column.nullable();
                boolean unique = column != null && column.unique();
                int length = column != null ? column.length() : 255;
                boolean autoIncrement = id != null && id.autoIncrement();
                boolean primaryKey = id != null;
                String typeName = column != null ? column.type() : "";
                if (typeName == null || typeName.trim().isEmpty()) {
                    typeName = resolveType(field.getType(), length, json != null, dialect);
                }
                builder.column(ColumnSpec.builder(columnName, typeName)
                    .nullable(nullable)
                    .autoIncrement(autoIncrement)
                    .primaryKey(primaryKey)
                    .build());
                if (primaryKey) {
                    primaryKeys.add(columnName);
                }
                if (unique) {
                    // Index names join table, column and _uk: table user_account and column email
                    // give user_account_email_uk.
                    indexes.add(new IndexSpec(table + "_" + columnName + "_uk", listOf(columnName), true));
                }
            }
        }
        // Setting the explicit key list makes SchemaImpl.buildCreateTable use it rather than scan
        // the per-column flags.
        if (!primaryKeys.isEmpty()) {
            builder.primaryKey(primaryKeys);
        }
        if (!indexes.isEmpty()) {
            builder.indexes(indexes);
        }
        return builder.build();
    }

    /**
     * JSON takes precedence over the field type, and length only affects String. Unmatched types,
     * such as enums or dates, fall back to TEXT.
     */
    private static String resolveType(Class<?> fieldType, int length, boolean json, SqlDialect dialect) {
        if (json) {
            return dialect == SqlDialect.POSTGRESQL ? "JSONB" : "JSON";
        }
        if (fieldType == String.class) {
            return "VARCHAR(" + length + ")";
        }
        if (fieldType == int.class || fieldType == Integer.class) {
            return "INT";
        }
        if (fieldType == long.class || fieldType == Long.class) {
            return "BIGINT";
        }
        if (fieldType == short.class || fieldType == Short.class) {
            return "SMALLINT";
        }
        if (fieldType == boolean.class || fieldType == Boolean.class) {
            return dialect == SqlDialect.POSTGRESQL ? "BOOLEAN" : "TINYINT(1)";
        }
        if (fieldType == float.class || fieldType == Float.class) {
            // PostgreSQL's FLOAT is 8 bytes and reads back as a Double; REAL is its 4-byte float.
            return dialect == SqlDialect.POSTGRESQL ? "REAL" : "FLOAT";
        }
        if (fieldType == double.class || fieldType == Double.class) {
            return dialect == SqlDialect.POSTGRESQL ? "DOUBLE PRECISION" : "DOUBLE";
        }
        if (fieldType == UUID.class) {
            return dialect == SqlDialect.POSTGRESQL ? "UUID" : "CHAR(36)";
        }
        return "TEXT";
    }

    private static List<String> listOf(String value) {
        List<String> list = new ArrayList<>(1);
        list.add(value);
        return list;
    }

    /**
     * Puts an underscore before each uppercase letter except the first and lowercases it, so
     * UserAccount becomes user_account and an acronym splits letter by letter: URLMap gives
     * u_r_l_map.
     */
    private static String toSnakeCase(String value) {
        StringBuilder builder = new StringBuilder();
        for (int i = 0; i < value.length(); i++) {
            char c = value.charAt(i);
            if (Character.isUpperCase(c)) {
                if (i > 0) {
                    builder.append('_');
                }
                builder.append(Character.toLowerCase(c));
            } else {
                builder.append(c);
            }
        }
        return builder.toString();
    }
}
