package com.elmemex.database.schema;

import java.util.List;

/**
 * Index definition: its name, its columns in order, and whether it is unique.
 */
public record IndexSpec(String name, List<String> columns, boolean unique) {
}
