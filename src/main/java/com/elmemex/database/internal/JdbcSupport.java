package com.elmemex.database.internal;

import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.util.List;

final class JdbcSupport {

    private JdbcSupport() {
    }

    /**
     * Binds each value to its placeholder in order, the first value to the first ?.
     */
    static void bindParams(PreparedStatement statement, List<Object> params) throws SQLException {
        for (int i = 0; i < params.size(); i++) {
            statement.setObject(i + 1, params.get(i));
        }
    }
}
