// Stand-in for the platform's SQL parameter: a named, typed value bound to a placeholder.
package kd.bos.dataentity;

public class SqlParameter {

    private final String name;
    private final int sqlType;
    private final Object value;

    public SqlParameter(String name, int sqlType, Object value) {
        this.name = name;
        this.sqlType = sqlType;
        this.value = value;
    }

    public String getName() {
        return name;
    }

    public int getSqlType() {
        return sqlType;
    }

    public Object getValue() {
        return value;
    }
}
