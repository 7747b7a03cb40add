// Stand-in for the platform's SQL builder: SQL text with its collected parameters.
package kd.bos.db;

import java.util.List;

public class SqlBuilder {

    public SqlBuilder() {
    }

    public SqlBuilder append(String sql) {
        throw new UnsupportedOperationException("not yet: data layer");
    }

    public SqlBuilder appendIn(String column, List<?> values) {
        throw new UnsupportedOperationException("not yet: data layer");
    }
}
