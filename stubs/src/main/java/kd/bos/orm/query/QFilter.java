// Stand-in for the platform's query filter: a condition on an entity property, combinable with and/or.
package kd.bos.orm.query;

public class QFilter {

    private final String property;
    private final String operator;
    private final Object value;

    public QFilter(String property, String operator, Object value) {
        this.property = property;
        this.operator = operator;
        this.value = value;
    }

    public QFilter and(QFilter other) {
        throw new UnsupportedOperationException("not yet: data layer");
    }

    public QFilter and(String property, String operator, Object value) {
        throw new UnsupportedOperationException("not yet: data layer");
    }

    public QFilter or(QFilter other) {
        throw new UnsupportedOperationException("not yet: data layer");
    }

    public static QFilter of(String expression, Object... params) {
        throw new UnsupportedOperationException("not yet: data layer");
    }

    public QFilter[] toArray() {
        throw new UnsupportedOperationException("not yet: data layer");
    }
}
