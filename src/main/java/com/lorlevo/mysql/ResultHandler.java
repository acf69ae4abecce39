/*
 * Callback that reads an open ResultSet and returns a value for runQuery.
 */
package com.lorlevo.mysql;

import java.sql.ResultSet;
import java.sql.SQLException;

public interface ResultHandler {
    public abstract Object run(ResultSet rs) throws SQLException;
}
