/*
 * Carries one operation rule as read-only values: the six-argument constructor sets all six fields
 * and only getters expose them, while the no-arg constructor leaves every one null. Condition and
 * param are adjacent String arguments, so swapping them still compiles.
 */
package kd.bos.permission.api;

// An operation rule on an entity: its condition ("property operator ?" read by QFilter.of) and parameter.
public class DataRule {

    private Long id;
    private String number;
    private String name;
    private String entityNum;
    private String condition;
    private String param;

    public DataRule() {
    }

    public DataRule(Long id, String number, String name, String entityNum, String condition, String param) {
        this.id = id;
        this.number = number;
        this.name = name;
        this.entityNum = entityNum;
        this.condition = condition;
        this.param = param;
    }

    public Long getId() {
        return id;
    }

    public String getNumber() {
        return number;
    }

    public String getName() {
        return name;
    }

    public String getEntityNum() {
        return entityNum;
    }

    public String getCondition() {
        return condition;
    }

    public String getParam() {
        return param;
    }
}
