// Stand-in for the platform's SQL builder: SQL text with its collected parameters.
package kd.bos.db;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class SqlBuilder {

    private final StringBuilder sql = new StringBuilder();
    private final List<Object> params = new ArrayList<>();

    public SqlBuilder() {
    }

    public SqlBuilder append(String sql) {
        this.sql.append(sql);
        return this;
    }

    // "column in (?, ...)" with the values as parameters; never true for no values.
    public SqlBuilder appendIn(String column, List<?> values) {
        if (values.isEmpty()) {
            sql.append(" 1 = 0 ");
        } else {
            sql.append(' ').append(column).append(" in (").append(String.join(", ", Collections.nCopies(values.size(), "?"))).append(") ");
            params.addAll(values);
        }
        return this;
    }

    String getSql() {
        return sql.toString();
    }

    List<Object> getParams() {
        return params;
    }
}
