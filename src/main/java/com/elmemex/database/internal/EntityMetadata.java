/*
 * Uses reflection to work out the table name and the per-field column mappings for an entity
 * class. resolve walks the class and its superclasses, stopping before Object, and skips static
 * and @DbTransient fields. Each remaining field becomes a FieldMapping whose column comes from
 * @DbColumn, or from a snake-case form of the field name. At most one field may carry @DbId, and
 * callers read the result through table(), fields() and the two id accessors.
 */
package com.elmemex.database.internal;

import com.elmemex.database.orm.DbColumn;
import com.elmemex.database.orm.DbEntity;
import com.elmemex.database.orm.DbId;
import com.elmemex.database.orm.DbJson;
import com.elmemex.database.orm.DbTransient;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.List;

final class EntityMetadata {

    private final String table;
    /**
     * Lists the given class's own declared fields first, then the fields of each superclass in
     * turn.
     */
    private final List<FieldMapping> fields;
    private final FieldMapping idField;

    private EntityMetadata(String table, List<FieldMapping> fields, FieldMapping idField) {
        this.table = table;
        this.fields = fields;
        this.idField = idField;
    }

    static EntityMetadata resolve(Class<?> type) {
        String table = resolveTable(type);
        List<FieldMapping> fields = new ArrayList<>();
        FieldMapping idField = null;

        for (Class<?> current = type; current != null && current != Object.class; current = current.getSuperclass()) {
            for (Field field : current.getDeclaredFields()) {
                if (Modifier.isStatic(field.getModifiers()) || field.isAnnotationPresent(DbTransient.class)) {
                    continue;
                }
                String columnName = resolveColumnName(field);
                DbId id = field.getAnnotation(DbId.class);
                DbJson json = field.getAnnotation(DbJson.class);
                boolean isId = id != null;
                boolean autoIncrement = id != null && id.autoIncrement();
                boolean jsonField = json != null;
                FieldMapping mapping = new FieldMapping(field, columnName, isId, autoIncrement, jsonField);
                fields.add(mapping);
                if (isId) {
                    // Checked across the whole hierarchy, so an @DbId on a subclass plus another
                    // on its superclass also fails.
                    if (idField != null) {
                        throw new IllegalStateException("Multiple @DbId fields found for " + type.getName());
                    }
                    idField = mapping;
                }
            }
        }

        // A class whose fields are all static or transient has no columns to read or write, so it
        // is rejected here rather than at query time.
        if (fields.isEmpty()) {
            throw new IllegalStateException("No mappable fields found for " + type.getName());
        }

        return new EntityMetadata(table, fields, idField);
    }

    String table() {
        return table;
    }

    List<FieldMapping> fields() {
        return fields;
    }

    FieldMapping idField() {
        if (idField == null) {
            throw new IllegalStateException("No @DbId field defined for entity table " + table);
        }
        return idField;
    }

    FieldMapping idFieldOrNull() {
        return idField;
    }

    private static String resolveTable(Class<?> type) {
        DbEntity entity = type.getAnnotation(DbEntity.class);
        if (entity != null && !entity.table().isEmpty()) {
            return entity.table();
        }
        return toSnakeCase(type.getSimpleName());
    }

    private static String resolveColumnName(Field field) {
        DbColumn column = field.getAnnotation(DbColumn.class);
        if (column != null && !column.name().isEmpty()) {
            return column.name();
        }
        return toSnakeCase(field.getName());
    }

    /**
     * Puts an underscore before each uppercase letter except at the first position, then
     * lowercases that letter; userId gives user_id, and Name gives name with no leading
     * underscore.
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

    static final class FieldMapping {
        private final Field field;
        private final String column;
        private final boolean id;
        private final boolean autoIncrement;
        private final boolean json;

        FieldMapping(Field field, String column, boolean id, boolean autoIncrement, boolean json) {
            this.field = field;
            this.column = column;
            this.id = id;
            this.autoIncrement = autoIncrement;
            this.json = json;
            // Done once here so that later reads and writes through field() also work on private
            // fields.
            this.field.setAccessible(true);
        }

        Field field() {
            return field;
        }

        String column() {
            return column;
        }

        boolean isId() {
            return id;
        }

        boolean autoIncrement() {
            return autoIncrement;
        }

        boolean json() {
            return json;
        }
    }
}
