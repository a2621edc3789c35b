package com.elmemex.database.schema;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Immutable table definition with columns, primary key, and indexes.
 *
 * <p>Create instances with {@link #builder(String)}. Tables may use a composite
 * primary key.
 */
public final class TableSpec {

    private final String name;
    private final List<ColumnSpec> columns;
    /**
     * Empty when no primary key was set. Order is the key column order, e.g. ["tenant_id", "id"]
     * for a composite key.
     */
    private final List<String> primaryKey;
    private final List<IndexSpec> indexes;

    private TableSpec(Builder builder) {
        this.name = builder.name;
        // Each list is copied before wrapping, so later changes to the builder never reach a built
        // spec, and one builder can produce several specs.
        this.columns = Collections.unmodifiableList(new ArrayList<>(builder.columns));
        this.primaryKey = Collections.unmodifiableList(new ArrayList<>(builder.primaryKey));
        this.indexes = Collections.unmodifiableList(new ArrayList<>(builder.indexes));
    }

    /**
     * Starts building a table specification.
     *
     * @param name table name
     * @return table specification builder
     */
    public static Builder builder(String name) {
        return new Builder(name);
    }

    /**
     * Returns the table name.
     *
     * @return table name
     */
    public String name() {
        return name;
    }

    /**
     * Returns all columns in table-definition order.
     *
     * @return immutable list of columns
     */
    public List<ColumnSpec> columns() {
        return columns;
    }

    /**
     * Returns the ordered primary-key column names.
     *
     * @return immutable list containing zero, one, or many column names
     */
    public List<String> primaryKey() {
        return primaryKey;
    }

    /**
     * Returns indexes in table-definition order.
     *
     * @return immutable list of indexes
     */
    public List<IndexSpec> indexes() {
        return indexes;
    }

    /**
     * Builds immutable {@link TableSpec} instances.
     */
    public static final class Builder {

        private final String name;
        private final List<ColumnSpec> columns = new ArrayList<>();
        private final List<String> primaryKey = new ArrayList<>();
        private final List<IndexSpec> indexes = new ArrayList<>();

        private Builder(String name) {
            this.name = name;
        }

        /**
         * Adds one column definition.
         *
         * @param column column definition to add
         * @return this builder
         */
        public Builder column(ColumnSpec column) {
            this.columns.add(column);
            return this;
        }

        /**
         * Adds multiple column definitions in iteration order.
         *
         * @param columns column definitions to add
         * @return this builder
         */
        public Builder columns(List<ColumnSpec> columns) {
            // Appends after any columns already added. Duplicates are kept, and a null list throws
            // NullPointerException from addAll.
            this.columns.addAll(columns);
            return this;
        }

        /**
         * Replaces the primary-key column list.
         *
         * @param columns ordered column names for a single or composite primary key
         * @return this builder
         */
        public Builder primaryKey(List<String> columns) {
            // Clearing first makes this a replacement: calling it twice keeps only the second
            // list, unlike column and index, which append.
            this.primaryKey.clear();
            this.primaryKey.addAll(columns);
            return this;
        }

        /**
         * Adds one index definition.
         *
         * @param index index definition to add
         * @return this builder
         */
        public Builder index(IndexSpec index) {
            this.indexes.add(index);
            return this;
        }

        /**
         * Adds multiple index definitions in iteration order.
         *
         * @param indexes index definitions to add
         * @return this builder
         */
        public Builder indexes(List<IndexSpec> indexes) {
            // Same append rules as columns: existing indexes stay and duplicates are not removed.
            this.indexes.addAll(indexes);
            return this;
        }

        /**
         * Creates an immutable table specification.
         *
         * @return immutable table specification
         */
        public TableSpec build() {
            // Each call copies the current builder state, so building twice yields two independent
            // specs.
            return new TableSpec(this);
        }
    }
}
