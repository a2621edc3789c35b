/*
 * Maps plain Java objects to table rows by reflection. metadata() supplies, once per class, the
 * table name and the field-to-column mappings. Each operation builds SQL text with ? placeholders
 * from those mappings and runs it on its own connection from the DataSource. Outgoing values pass
 * through getValue (JSON via Gson or a registered TypeAdapter). Incoming values pass through
 * setValue and coerceValue into an instance built with the no-arg constructor. Every *Async method
 * only wraps its blocking counterpart on the shared executor. Package-private helpers give other
 * classes in the package the same mapping path for their own SQL.
 */
package com.elmemex.database.internal;

import com.elmemex.database.orm.EntityManager;
import com.elmemex.database.orm.EntityQuery;
import com.elmemex.database.orm.TypeAdapter;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import java.lang.reflect.Constructor;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executor;

import javax.sql.DataSource;

public final class EntityManagerImpl implements EntityManager {
    private final DataSource dataSource;
    private final Executor executor;
    /**
     * Each class is resolved once and reused. A concurrent map lets caller threads and executor
     * threads share it.
     */
    private final Map<Class<?>, EntityMetadata> metadataCache = new ConcurrentHashMap<>();
    /**
     * Adapters are keyed by the exact declared field type. A subclass of a registered type gets no
     * adapter, because adapterFor does a plain map lookup.
     */
    private final Map<Class<?>, TypeAdapter<?>> adapters = new ConcurrentHashMap<>();
    private final Gson gson = new GsonBuilder().create();

    public EntityManagerImpl(DataSource dataSource, Executor executor) {
        this.dataSource = dataSource;
        this.executor = executor;
        // The UUID adapter is present from construction. A later registerAdapter(UUID.class, ...)
        // replaces it, because put overwrites.
        registerDefaults();
    }

    @Override
    public <T> void insert(T entity) {
        EntityMetadata metadata = metadata(entity.getClass());
        List<EntityMetadata.FieldMapping> columns = new ArrayList<>();
        List<Object> values = new ArrayList<>();
        EntityMetadata.FieldMapping idField = metadata.idFieldOrNull();
        boolean generateId = false;
        for (EntityMetadata.FieldMapping mapping : metadata.fields()) {
            Object value = getValue(mapping, entity);
            // An auto-increment id that is null or numerically zero is left out, so the database
            // assigns it. For example, an entity with id 0 and one field name gives "INSERT INTO
            // <table> (name) VALUES (?)". A non-zero id is inserted as given.
            if (mapping.isId() && mapping.autoIncrement() && !hasExplicitValue(value)) {
                generateId = true;
                continue;
            }
            columns.add(mapping);
            values.add(value);
        }
        StringBuilder sql = new StringBuilder();
        sql.append("INSERT INTO ").append(metadata.table()).append(" (");
        for (int i = 0; i < columns.size(); i++) {
            if (i > 0) {
                sql.append(", ");
            }
            sql.append(columns.get(i).column());
        }
        sql.append(") VALUES (");
        for (int i = 0; i < columns.size(); i++) {
            if (i > 0) {
                sql.append(", ");
            }
            sql.append("?");
        }
        sql.append(")");
        // The key is only asked for when the id was left out. Otherwise a plain update runs and
        // nothing is written back to the entity.
        if (generateId && idField != null) {
            Object generatedId = executeInsert(sql.toString(), values, idField.column());
            // If the driver returns no key row, the entity's id keeps its old value. When a key
            // does come back, setValue coerces it to the field type, for example a Long key into
            // an int field.
            if (generatedId != null) {
                setValue(idField, entity, generatedId);
            }
        } else {
            executeUpdate(sql.toString(), values);
        }
    }

    @Override
    public <T> void update(T entity) {
        EntityMetadata metadata = metadata(entity.getClass());
        EntityMetadata.FieldMapping idField = metadata.idField();
        Object idValue = getValue(idField, entity);
        // A zero id counts as missing here, just as in insert. An entity whose stored id really is
        // 0 cannot be updated or deleted through this method.
        if (!hasExplicitValue(idValue)) {
            throw new IllegalStateException("Entity id is required for update");
        }
        List<Object> params = new ArrayList<>();
        StringBuilder sql = new StringBuilder();
        sql.append("UPDATE ").append(metadata.table()).append(" SET ");
        boolean first = true;
        // Every non-id field is written, so a null field sets its column to NULL. For example,
        // fields id, name and level give "UPDATE <table> SET name=?, level=? WHERE id=?" with
        // parameters [name, level, id].
        for (EntityMetadata.FieldMapping mapping : metadata.fields()) {
            if (mapping.isId()) {
                continue;
            }
            if (!first) {
                sql.append(", ");
            }
            first = false;
            sql.append(mapping.column()).append("=?");
            params.add(getValue(mapping, entity));
        }
        sql.append(" WHERE ").append(idField.column()).append("=?");
        // The id goes last because its placeholder follows all the SET placeholders. It was read
        // through getValue, so an adapter has already converted it.
        params.add(idValue);
        executeUpdate(sql.toString(), params);
    }

    @Override
    public <T> void delete(T entity) {
        EntityMetadata metadata = metadata(entity.getClass());
        EntityMetadata.FieldMapping idField = metadata.idField();
        Object idValue = getValue(idField, entity);
        if (!hasExplicitValue(idValue)) {
            throw new IllegalStateException("Entity id is required for delete");
        }
        String sql = "DELETE FROM " + metadata.table() + " WHERE " + idField.column() + "=?";
        executeUpdate(sql, Collections.singletonList(idValue));
    }

    @Override
    public <T> T findById(Class<T> type, Object id) {
        EntityMetadata metadata = metadata(type);
        // The id is bound as given, with no TypeAdapter conversion, unlike the id values read from
        // entities in update and delete.
        String sql = "SELECT * FROM " + metadata.table() + " WHERE " + metadata.idField().column() + "=?";
        List<T> result = query(sql, Collections.singletonList(id), type);
        // Only the first row is returned. No match gives null rather than an exception.
        return result.isEmpty() ? null : result.get(0);
    }

    @Override
    public <T> List<T> findAll(Class<T> type) {
        EntityMetadata metadata = metadata(type);
        String sql = "SELECT * FROM " + metadata.table();
        return query(sql, Collections.emptyList(), type);
    }

    @Override
    public <T> T findOneWhere(Class<T> type, String where, List<Object> params) {
        // The limit of 1 is put into the SQL, so at most one row is read. No match gives null.
        List<T> results = findWhere(type, where, params, null, 1, null);
        return results.isEmpty() ? null : results.get(0);
    }

    @Override
    public <T> List<T> findWhere(Class<T> type, String where, List<Object> params) {
        EntityMetadata metadata = metadata(type);
        String sql = "SELECT * FROM " + metadata.table() + whereClause(where);
        // A null or blank where selects the whole table, and null params become an empty list.
        return query(sql, normalizeParams(params), type);
    }

    @Override
    public <T> long count(Class<T> type) {
        // An empty where adds no WHERE, so this counts every row.
        return count(type, "", Collections.emptyList());
    }

    @Override
    public <T> long count(Class<T> type, String where, List<Object> params) {
        EntityMetadata metadata = metadata(type);
        String sql = "SELECT COUNT(*) FROM " + metadata.table() + whereClause(where);
        return queryCount(sql, normalizeParams(params));
    }

    @Override
    public <T> boolean exists(Class<T> type, String where, List<Object> params) {
        EntityMetadata metadata = metadata(type);
        // LIMIT 1 lets the database stop at the first match. Only the presence of a row matters,
        // not its value.
        String sql = "SELECT 1 FROM " + metadata.table() + whereClause(where) + " LIMIT 1";
        List<Integer> result = queryScalar(sql, normalizeParams(params));
        return !result.isEmpty();
    }

    @Override
    public <T> int deleteWhere(Class<T> type, String where, List<Object> params) {
        // The guard is needed because whereClause turns a blank clause into "", which would make
        // the statement delete every row.
        if (where == null || where.trim().isEmpty()) {
            throw new IllegalStateException("deleteWhere requires a WHERE clause");
        }
        EntityMetadata metadata = metadata(type);
        String sql = "DELETE FROM " + metadata.table() + whereClause(where);
        // Returns the number of affected rows reported by the driver.
        return executeUpdate(sql, normalizeParams(params));
    }

    @Override
    public <T> List<T> findWhere(Class<T> type, String where, List<Object> params, String orderBy, Integer limit, Integer offset) {
        EntityMetadata metadata = metadata(type);
        // orderBy is raw SQL, like where.
        String sql = "SELECT * FROM " + metadata.table() + whereClause(where) + orderByClause(orderBy) + limitClause(limit, offset);
        return query(sql, normalizeParams(params), type);
    }

    @Override
    public <T> CompletableFuture<List<T>> findWhereAsync(Class<T> type, String where, List<Object> params, String orderBy, Integer limit, Integer offset) {
        return CompletableFuture.supplyAsync(() -> findWhere(type, where, params, orderBy, limit, offset), executor);
    }

    @Override
    public <T> void registerAdapter(Class<T> type, TypeAdapter<T> adapter) {
        adapters.put(type, adapter);
    }

    @Override
    public <T> EntityQuery<T> query(Class<T> type) {
        return new EntityQueryImpl<>(this, type);
    }

    @Override
    public <T> CompletableFuture<Void> insertAsync(T entity) {
        // An exception thrown by the blocking call is not thrown here. It completes the returned
        // future exceptionally, and the same holds for every async wrapper below.
        return CompletableFuture.runAsync(() -> insert(entity), executor);
    }

    @Override
    public <T> CompletableFuture<Void> updateAsync(T entity) {
        return CompletableFuture.runAsync(() -> update(entity), executor);
    }

    @Override
    public <T> CompletableFuture<Void> deleteAsync(T entity) {
        return CompletableFuture.runAsync(() -> delete(entity), executor);
    }

    @Override
    public <T> CompletableFuture<T> findByIdAsync(Class<T> type, Object id) {
        return CompletableFuture.supplyAsync(() -> findById(type, id), executor);
    }

    @Override
    public <T> CompletableFuture<List<T>> findAllAsync(Class<T> type) {
        return CompletableFuture.supplyAsync(() -> findAll(type), executor);
    }

    @Override
    public <T> CompletableFuture<T> findOneWhereAsync(Class<T> type, String where, List<Object> params) {
        return CompletableFuture.supplyAsync(() -> findOneWhere(type, where, params), executor);
    }

    @Override
    public <T> CompletableFuture<List<T>> findWhereAsync(Class<T> type, String where, List<Object> params) {
        return CompletableFuture.supplyAsync(() -> findWhere(type, where, params), executor);
    }

    @Override
    public <T> CompletableFuture<Long> countAsync(Class<T> type) {
        return CompletableFuture.supplyAsync(() -> count(type), executor);
    }

    @Override
    public <T> CompletableFuture<Long> countAsync(Class<T> type, String where, List<Object> params) {
        return CompletableFuture.supplyAsync(() -> count(type, where, params), executor);
    }

    @Override
    public <T> CompletableFuture<Boolean> existsAsync(Class<T> type, String where, List<Object> params) {
        return CompletableFuture.supplyAsync(() -> exists(type, where, params), executor);
    }

    @Override
    public <T> CompletableFuture<Integer> deleteWhereAsync(Class<T> type, String where, List<Object> params) {
        return CompletableFuture.supplyAsync(() -> deleteWhere(type, where, params), executor);
    }

    private EntityMetadata metadata(Class<?> type) {
        // computeIfAbsent on a ConcurrentHashMap resolves each class at most once, even when
        // several threads ask at the same time.
        return metadataCache.computeIfAbsent(type, EntityMetadata::resolve);
    }

    private <T> List<T> query(String sql, List<Object> params, Class<T> type) {
        // Connection and statement are closed when the block ends, on success or failure. Nothing
        // is held between calls, so calls do not share a transaction.
        try (Connection connection = dataSource.getConnection(); PreparedStatement statement = connection.prepareStatement(sql)) {
            JdbcSupport.bindParams(statement, params);
            try (ResultSet resultSet = statement.executeQuery()) {
                // Column labels are read once per result and lowercased. mapRow can then match
                // mappings case-insensitively; for example, label PLAYER_NAME matches column
                // player_name.
                Set<String> columns = resolveColumns(resultSet);
                List<T> results = new ArrayList<>();
                while (resultSet.next()) {
                    results.add(mapRow(resultSet, type, columns));
                }
                return results;
            }
        } catch (SQLException ex) {
            throw new IllegalStateException("Failed to query SQL: " + sql, ex);
        }
    }

    <T> List<T> queryCustom(String sql, List<Object> params, Class<T> type) {
        // Unlike the private query, this accepts null params. Callers in the package pass their
        // own SQL but use the same row mapping.
        return query(sql, normalizeParams(params), type);
    }

    long queryCountCustom(String sql, List<Object> params) {
        return queryCount(sql, normalizeParams(params));
    }

    boolean queryExistsCustom(String sql, List<Object> params) {
        List<Integer> result = queryScalar(sql, normalizeParams(params));
        return !result.isEmpty();
    }

    Executor executor() {
        return executor;
    }

    String tableFor(Class<?> type) {
        return metadata(type).table();
    }

    private long queryCount(String sql, List<Object> params) {
        try (Connection connection = dataSource.getConnection(); PreparedStatement statement = connection.prepareStatement(sql)) {
            JdbcSupport.bindParams(statement, params);
            try (ResultSet resultSet = statement.executeQuery()) {
                if (resultSet.next()) {
                    // COUNT(*) yields one row, and its first column is the count. An empty result
                    // gives 0.
                    return resultSet.getLong(1);
                }
                return 0L;
            }
        } catch (SQLException ex) {
            throw new IllegalStateException("Failed to query SQL: " + sql, ex);
        }
    }

    private List<Integer> queryScalar(String sql, List<Object> params) {
        try (Connection connection = dataSource.getConnection(); PreparedStatement statement = connection.prepareStatement(sql)) {
            JdbcSupport.bindParams(statement, params);
            try (ResultSet resultSet = statement.executeQuery()) {
                List<Integer> results = new ArrayList<>();
                while (resultSet.next()) {
                    // Only column 1 is read, as an int. exists and queryExistsCustom check only
                    // whether the list is empty.
                    results.add(resultSet.getInt(1));
                }
                return results;
            }
        } catch (SQLException ex) {
            throw new IllegalStateException("Failed to query SQL: " + sql, ex);
        }
    }

    private int executeUpdate(String sql, List<Object> params) {
        try (Connection connection = dataSource.getConnection(); PreparedStatement statement = connection.prepareStatement(sql)) {
            JdbcSupport.bindParams(statement, params);
            return statement.executeUpdate();
        } catch (SQLException ex) {
            throw new IllegalStateException("Failed to execute SQL: " + sql, ex);
        }
    }

    private Object executeInsert(String sql, List<Object> params, String idColumn) {
        // Asking for the id column by name returns just the key; PostgreSQL would otherwise return
        // the whole row.
        try (Connection connection = dataSource.getConnection(); PreparedStatement statement = connection.prepareStatement(sql, new String[] {idColumn})) {
            JdbcSupport.bindParams(statement, params);
            statement.executeUpdate();
            try (ResultSet resultSet = statement.getGeneratedKeys()) {
                if (resultSet.next()) {
                    // Only the first column of the first key row is used, which is the requested
                    // id column. A null return leaves the entity untouched in insert.
                    return resultSet.getObject(1);
                }
            }
        } catch (SQLException ex) {
            throw new IllegalStateException("Failed to execute SQL: " + sql, ex);
        }
        return null;
    }

    private String whereClause(String where) {
        if (where == null || where.trim().isEmpty()) {
            return "";
        }
        // The leading space is needed because the clause is appended right after the table name.
        // For example, "level > ?" becomes " WHERE level > ?".
        return " WHERE " + where;
    }

    private String orderByClause(String orderBy) {
        if (orderBy == null || orderBy.trim().isEmpty()) {
            return "";
        }
        return " ORDER BY " + orderBy;
    }

    /**
     * For example, limit 10 with offset 20 gives " LIMIT 10 OFFSET 20", and limit 10 alone gives "
     * LIMIT 10". OFFSET needs a preceding LIMIT, so offset 20 alone gives " LIMIT 2147483647 OFFSET 20".
     */
    private String limitClause(Integer limit, Integer offset) {
        if (limit == null) {
            return offset == null ? "" : " LIMIT " + Integer.MAX_VALUE + " OFFSET " + offset;
        }
        if (offset == null) {
            return " LIMIT " + limit;
        }
        return " LIMIT " + limit + " OFFSET " + offset;
    }

    private List<Object> normalizeParams(List<Object> params) {
        // A null list becomes empty, so bindParams always gets a list; for SQL without
        // placeholders nothing is bound.
        if (params == null) {
            return Collections.emptyList();
        }
        return params;
    }

    private boolean hasExplicitValue(Object value) {
        if (value == null) {
            return false;
        }
        if (value instanceof Number) {
            // Numbers are compared after longValue(), so 0, 0L and also 0.5 (truncated to 0) all
            // count as no value. Any non-numeric, non-null value counts as set.
            return ((Number) value).longValue() != 0L;
        }
        return true;
    }

    private <T> Object getValue(EntityMetadata.FieldMapping mapping, T entity) {
        try {
            Object value = mapping.field().get(entity);
            // Null returns early, before JSON or adapters. Adapters never see null on this path,
            // and a null JSON field is stored as NULL rather than as JSON text.
            if (value == null) {
                return null;
            }
            if (mapping.json()) {
                // The generic type keeps type arguments, so a field such as List<String> is
                // serialised with its element type.
                return gson.toJson(value, mapping.field().getGenericType());
            }
            // The adapter is chosen by the declared field type, not by the runtime class of the
            // value.
            TypeAdapter<Object> adapter = adapterFor(mapping.field().getType());
            if (adapter == null) {
                return value;
            }
            return adapter.toDatabase(value);
        } catch (IllegalAccessException ex) {
            throw new IllegalStateException("Failed to access field " + mapping.field().getName(), ex);
        }
    }

    private <T> void setValue(EntityMetadata.FieldMapping mapping, T entity, Object value) {
        try {
            Class<?> targetType = mapping.field().getType();
            Object coerced;
            if (mapping.json()) {
                // The column value is read as JSON text via toString(). A null column is parsed as
                // the JSON literal null, which Gson turns into null for object fields.
                coerced = gson.fromJson(value == null ? "null" : value.toString(), mapping.field().getGenericType());
            } else {
                TypeAdapter<Object> adapter = adapterFor(targetType);
                // With no adapter, coerceValue bridges differences between driver types and field
                // types.
                coerced = adapter == null ? coerceValue(targetType, value) : adapter.fromDatabase(value);
            }
            mapping.field().set(entity, coerced);
        } catch (IllegalAccessException ex) {
            throw new IllegalStateException("Failed to set field " + mapping.field().getName(), ex);
        }
    }

    private Object coerceValue(Class<?> targetType, Object value) {
        if (value == null) {
            return null;
        }
        // An exact match or subtype passes through unchanged. For primitive fields this check
        // never matches a boxed value, so those go to the numeric branches; for example, Integer 5
        // for a long field becomes 5L.
        if (targetType.isAssignableFrom(value.getClass())) {
            return value;
        }
        if (targetType == long.class || targetType == Long.class) {
            // The numeric branches cast to Number, so a value reaching them must be numeric.
            return ((Number) value).longValue();
        }
        if (targetType == int.class || targetType == Integer.class) {
            return ((Number) value).intValue();
        }
        if (targetType == short.class || targetType == Short.class) {
            return ((Number) value).shortValue();
        }
        if (targetType == String.class) {
            return value.toString();
        }
        // Other mismatches are left for Field.set, which throws IllegalArgumentException if the
        // value does not fit the field.
        return value;
    }

    private TypeAdapter<Object> adapterFor(Class<?> type) {
        // The unchecked cast holds because registerAdapter's signature stores each adapter under
        // its own type.
        return (TypeAdapter<Object>) adapters.get(type);
    }

    private <T> T mapRow(ResultSet resultSet, Class<T> type, Set<String> columns) {
        EntityMetadata metadata = metadata(type);
        T instance = instantiate(type);
        for (EntityMetadata.FieldMapping mapping : metadata.fields()) {
            // Fields with no matching result column are skipped and keep their constructor
            // defaults. A query that selects only some columns still maps.
            if (!columns.contains(mapping.column().toLowerCase())) {
                continue;
            }
            try {
                // The value is fetched by the mapping's column name, while the presence check
                // above used the lowercased labels.
                Object value = resultSet.getObject(mapping.column());
                // Field.set rejects null for a primitive field. Such columns are skipped, so the
                // field keeps its default, such as 0 or false.
                if (value == null && mapping.field().getType().isPrimitive()) {
                    continue;
                }
                setValue(mapping, instance, value);
            } catch (SQLException ex) {
                throw new IllegalStateException("Failed to read column " + mapping.column(), ex);
            }
        }
        return instance;
    }

    private Set<String> resolveColumns(ResultSet resultSet) throws SQLException {
        Set<String> columns = new HashSet<>();
        int count = resultSet.getMetaData().getColumnCount();
        for (int i = 1; i <= count; i++) {
            String label = resultSet.getMetaData().getColumnLabel(i);
            // Null labels are skipped, so they never match any mapping.
            if (label != null) {
                columns.add(label.toLowerCase());
            }
        }
        return columns;
    }

    private <T> T instantiate(Class<T> type) {
        try {
            Constructor<T> constructor = type.getDeclaredConstructor();
            // setAccessible lets private no-arg constructors work too. Any failure, including a
            // missing constructor, is reported as the same IllegalStateException.
            constructor.setAccessible(true);
            return constructor.newInstance();
        } catch (Exception ex) {
            throw new IllegalStateException("Entity must have a no-arg constructor: " + type.getName(), ex);
        }
    }

    private void registerDefaults() {
        // UUIDs are stored as their string form and parsed back with UUID.fromString on read, so
        // the column can hold text.
        registerAdapter(UUID.class, new TypeAdapter<UUID>() {
            @Override
            public Object toDatabase(UUID value) {
                return value == null ? null : value.toString();
            }

            @Override
            public UUID fromDatabase(Object value) {
                if (value == null) {
                    return null;
                }
                return UUID.fromString(value.toString());
            }
        });
    }
}
