package com.elmemex.database.schema;

/**
 * Immutable column definition.
 *
 * <p>Create instances with {@link #builder(String, String)}. A column is nullable unless set
 * otherwise, and has no default, auto-increment or primary-key flag.
 */
public final class ColumnSpec {

    private final String name;
    private final String type;
    private final boolean nullable;
    /**
     * SQL text inserted verbatim after DEFAULT, so a string default carries its own quotes.
     */
    private final String defaultValue;
    private final boolean autoIncrement;
    private final boolean primaryKey;

    private ColumnSpec(Builder builder) {
        this.name = builder.name;
        this.type = builder.type;
        this.nullable = builder.nullable;
        this.defaultValue = builder.defaultValue;
        this.autoIncrement = builder.autoIncrement;
        this.primaryKey = builder.primaryKey;
    }

    /**
     * Starts building a column specification.
     *
     * @param name column name
     * @param type SQL type, e.g. "VARCHAR(64)"
     * @return column specification builder
     */
    public static Builder builder(String name, String type) {
        return new Builder(name, type);
    }

    public String name() {
        return name;
    }

    public String type() {
        return type;
    }

    public boolean nullable() {
        return nullable;
    }

    public String defaultValue() {
        return defaultValue;
    }

    public boolean autoIncrement() {
        return autoIncrement;
    }

    public boolean primaryKey() {
        return primaryKey;
    }

    /**
     * Builds immutable {@link ColumnSpec} instances.
     */
    public static final class Builder {

        private final String name;
        private final String type;
        private boolean nullable = true;
        private String defaultValue;
        private boolean autoIncrement;
        private boolean primaryKey;

        private Builder(String name, String type) {
            this.name = name;
            this.type = type;
        }

        public Builder nullable(boolean nullable) {
            this.nullable = nullable;
            return this;
        }

        public Builder defaultValue(String defaultValue) {
            this.defaultValue = defaultValue;
            return this;
        }

        public Builder autoIncrement(boolean autoIncrement) {
            this.autoIncrement = autoIncrement;
            return this;
        }

        public Builder primaryKey(boolean primaryKey) {
            this.primaryKey = primaryKey;
            return this;
        }

        public ColumnSpec build() {
            return new ColumnSpec(this);
        }
    }
}
