/*
 * Builds a query for one entity type step by step: each clause method stores its piece and returns
 * this, and nothing reaches the database until list, one, count, exists or delete is called. Those
 * calls render the stored pieces into a SELECT, count or exists statement, with the table name
 * taken from the manager. The statement and the merged parameter list are then handed to the
 * manager to run. A later clause call overwrites the earlier value, except and/or, which extend
 * the current condition.
 */
package com.elmemex.database.internal;

import com.elmemex.database.orm.Condition;
import com.elmemex.database.orm.EntityQuery;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CompletableFuture;

final class EntityQueryImpl<T> implements EntityQuery<T> {

    private final EntityManagerImpl manager;
    private final Class<T> type;
    /**
     * Null means SELECT *; otherwise it holds a private copy of the caller's array.
     */
    private List<String> selectColumns;
    /**
     * Spliced in verbatim after the table name; it has no parameter list of its own, so bound
     * values come only from where and having.
     */
    private String joinSql;
    private String where;
    private List<Object> params;
    private String orderBy;
    private String groupBy;
    private String having;
    private List<Object> havingParams;
    /**
     * Boxed so that null can mean no LIMIT or OFFSET clause; any int, zero included, is written as
     * given.
     */
    private Integer limit;
    private Integer offset;

    EntityQueryImpl(EntityManagerImpl manager, Class<T> type) {
        this.manager = manager;
        this.type = type;
    }

    @Override
    public EntityQuery<T> select(String... columns) {
        if (columns == null || columns.length == 0) {
            this.selectColumns = null;
        } else {
            this.selectColumns = new ArrayList<>(Arrays.asList(columns));
        }
        return this;
    }

    @Override
    public EntityQuery<T> join(String joinSql) {
        this.joinSql = joinSql;
        return this;
    }

    @Override
    public EntityQuery<T> where(String where, List<Object> params) {
        this.where = where;
        // The copy lets later and()/or() calls append to params without changing the caller's
        // list.
        this.params = params == null ? null : new ArrayList<>(params);
        return this;
    }

    @Override
    public EntityQuery<T> where(String where, Object... params) {
        this.where = where;
        // An empty varargs call clears the parameters, so a condition with no placeholders needs
        // no values.
        if (params == null || params.length == 0) {
            this.params = null;
        } else {
            this.params = new ArrayList<>(Arrays.asList(params));
        }
        return this;
    }

    @Override
    public EntityQuery<T> where(Condition condition) {
        // A null condition clears both the WHERE text and its parameters.
        if (condition == null) {
            this.where = null;
            this.params = null;
            return this;
        }
        this.where = condition.sql();
        this.params = new ArrayList<>(condition.params());
        return this;
    }

    /**
     * Joins the current condition and the new one with AND inside parentheses, so earlier
     * groupings hold. For example, where(a = ?) then and(b = ?) then or(c = ?) gives ((a = ? AND b
     * = ?) OR c = ?), and the params bind in order a, b, c.
     */
    @Override
    public EntityQuery<T> and(Condition condition) {
        if (condition == null) {
            return this;
        }
        // With no current condition this acts like where(condition), so no dangling AND is
        // produced.
        if (where == null || where.trim().isEmpty()) {
            return where(condition);
        }
        where = "(" + where + " AND " + condition.sql() + ")";
        // params is null when where was set without values.
        if (params == null) {
            params = new ArrayList<>();
        }
        params.addAll(condition.params());
        return this;
    }

    /**
     * Mirrors and(), using OR instead of AND.
     */
    @Override
    public EntityQuery<T> or(Condition condition) {
        if (condition == null) {
            return this;
        }
        if (where == null || where.trim().isEmpty()) {
            return where(condition);
        }
        where = "(" + where + " OR " + condition.sql() + ")";
        if (params == null) {
            params = new ArrayList<>();
        }
        params.addAll(condition.params());
        return this;
    }

    @Override
    public EntityQuery<T> orderBy(String orderBy) {
        this.orderBy = orderBy;
        return this;
    }

    @Override
    public EntityQuery<T> groupBy(String groupBy) {
        this.groupBy = groupBy;
        return this;
    }

    @Override
    public EntityQuery<T> having(String having, List<Object> params) {
        this.having = having;
        this.havingParams = params == null ? null : new ArrayList<>(params);
        return this;
    }

    @Override
    public EntityQuery<T> having(String having, Object... params) {
        this.having = having;
        if (params == null || params.length == 0) {
            this.havingParams = null;
        } else {
            this.havingParams = new ArrayList<>(Arrays.asList(params));
        }
        return this;
    }

    @Override
    public EntityQuery<T> having(Condition condition) {
        if (condition == null) {
            this.having = null;
            this.havingParams = null;
            return this;
        }
        this.having = condition.sql();
        this.havingParams = new ArrayList<>(condition.params());
        return this;
    }

    @Override
    public EntityQuery<T> limit(int limit) {
        this.limit = limit;
        return this;
    }

    @Override
    public EntityQuery<T> offset(int offset) {
        this.offset = offset;
        return this;
    }

    @Override
    public EntityQuery<T> limit(int limit, int offset) {
        this.limit = limit;
        this.offset = offset;
        return this;
    }

    @Override
    public List<T> list() {
        return manager.queryCustom(buildSelectSql(), mergeParams(), type);
    }

    @Override
    public T one() {
        // Forces LIMIT 1 in place of any stored limit, but a stored offset still applies; returns
        // null when no row matches.
        List<T> results = manager.queryCustom(buildSelectSqlWithLimit(1), mergeParams(), type);
        return results.isEmpty() ? null : results.get(0);
    }

    @Override
    public long count() {
        return manager.queryCountCustom(buildCountSql(), mergeParams());
    }

    @Override
    public boolean exists() {
        return manager.queryExistsCustom(buildExistsSql(), mergeParams());
    }

    /**
     * Only the WHERE text and its parameters are passed on; select columns, order, limit and
     * offset do not affect what is deleted.
     */
    @Override
    public int delete() {
        if (joinSql != null || groupBy != null || having != null) {
            throw new IllegalStateException("delete does not support join/group/having");
        }
        return manager.deleteWhere(type, where, params);
    }

    @Override
    public CompletableFuture<List<T>> listAsync() {
        // The builder's fields are read when the task runs on the manager's executor, not when
        // listAsync is called. Changing this query before the future completes can therefore
        // change what is fetched.
        return CompletableFuture.supplyAsync(this::list, manager.executor());
    }

    @Override
    public CompletableFuture<T> oneAsync() {
        return CompletableFuture.supplyAsync(this::one, manager.executor());
    }

    @Override
    public CompletableFuture<Long> countAsync() {
        return CompletableFuture.supplyAsync(this::count, manager.executor());
    }

    @Override
    public CompletableFuture<Boolean> existsAsync() {
        return CompletableFuture.supplyAsync(this::exists, manager.executor());
    }

    @Override
    public CompletableFuture<Integer> deleteAsync() {
        return CompletableFuture.supplyAsync(this::delete, manager.executor());
    }

    private String buildSelectSql() {
        return buildSelectSqlWithLimit(null);
    }

    /**
     * Emits clauses in SQL order: JOIN, WHERE, GROUP BY, HAVING, ORDER BY, LIMIT, OFFSET, treating
     * blank strings as absent. For example, orderBy("id") with limit(10, 20) ends in ORDER BY id
     * LIMIT 10 OFFSET 20.
     */
    private String buildSelectSqlWithLimit(Integer overrideLimit) {
        String select = (selectColumns == null || selectColumns.isEmpty())
            ? "*"
            : String.join(", ", selectColumns);
        StringBuilder sql = new StringBuilder("SELECT ");
        sql.append(select).append(" FROM ").append(manager.tableFor(type));
        if (joinSql != null && !joinSql.trim().isEmpty()) {
            sql.append(" ").append(joinSql);
        }
        if (where != null && !where.trim().isEmpty()) {
            sql.append(" WHERE ").append(where);
        }
        if (groupBy != null && !groupBy.trim().isEmpty()) {
            sql.append(" GROUP BY ").append(groupBy);
        }
        if (having != null && !having.trim().isEmpty()) {
            sql.append(" HAVING ").append(having);
        }
        if (orderBy != null && !orderBy.trim().isEmpty()) {
            sql.append(" ORDER BY ").append(orderBy);
        }
        Integer effectiveLimit = overrideLimit == null ? limit : overrideLimit;
        if (effectiveLimit != null) {
            sql.append(" LIMIT ").append(effectiveLimit);
        }
        if (offset != null) {
            // OFFSET needs a preceding LIMIT, so use the largest int value when none is set
            if (effectiveLimit == null) {
                sql.append(" LIMIT ").append(Integer.MAX_VALUE);
            }
            sql.append(" OFFSET ").append(offset);
        }
        return sql.toString();
    }

    /**
     * With GROUP BY, the grouped rows are counted through a derived table, so the result is the
     * number of groups. For example: SELECT COUNT(*) FROM (SELECT 1 FROM orders GROUP BY user_id)
     * t. Without GROUP BY, rows are counted directly; order, limit and offset are ignored either
     * way.
     */
    private String buildCountSql() {
        StringBuilder sql = new StringBuilder();
        if (groupBy != null && !groupBy.trim().isEmpty()) {
            sql.append("SELECT COUNT(*) FROM (");
            sql.append("SELECT 1 FROM ").append(manager.tableFor(type));
            if (joinSql != null && !joinSql.trim().isEmpty()) {
                sql.append(" ").append(joinSql);
            }
            if (where != null && !where.trim().isEmpty()) {
                sql.append(" WHERE ").append(where);
            }
            sql.append(" GROUP BY ").append(groupBy);
            if (having != null && !having.trim().isEmpty()) {
                sql.append(" HAVING ").append(having);
            }
            // The derived table is given a name because databases such as MySQL reject an unnamed
            // subquery in FROM.
            sql.append(") t");
            return sql.toString();
        }
        sql.append("SELECT COUNT(*) FROM ").append(manager.tableFor(type));
        if (joinSql != null && !joinSql.trim().isEmpty()) {
            sql.append(" ").append(joinSql);
        }
        if (where != null && !where.trim().isEmpty()) {
            sql.append(" WHERE ").append(where);
        }
        if (having != null && !having.trim().isEmpty()) {
            sql.append(" HAVING ").append(having);
        }
        return sql.toString();
    }

    /**
     * Order, limit and offset are left out; LIMIT 1 means at most one row is fetched.
     */
    private String buildExistsSql() {
        StringBuilder sql = new StringBuilder("SELECT 1 FROM ");
        sql.append(manager.tableFor(type));
        if (joinSql != null && !joinSql.trim().isEmpty()) {
            sql.append(" ").append(joinSql);
        }
        if (where != null && !where.trim().isEmpty()) {
            sql.append(" WHERE ").append(where);
        }
        if (groupBy != null && !groupBy.trim().isEmpty()) {
            sql.append(" GROUP BY ").append(groupBy);
        }
        if (having != null && !having.trim().isEmpty()) {
            sql.append(" HAVING ").append(having);
        }
        sql.append(" LIMIT 1");
        return sql.toString();
    }

    /**
     * WHERE values go before HAVING values, matching the order of their placeholders in the
     * rendered SQL.
     */
    private List<Object> mergeParams() {
        List<Object> merged = new ArrayList<>();
        if (params != null) {
            merged.addAll(params);
        }
        if (havingParams != null) {
            merged.addAll(havingParams);
        }
        return merged;
    }
}
