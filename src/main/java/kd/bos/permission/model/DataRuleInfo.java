/*
 * Stores a rule's identity (id, number, name), the entity it applies to, and its condition text
 * with a single parameter value. The five-argument constructor fills everything except id and
 * enable, so id stays null until setId is called and enable keeps its default.
 */
package kd.bos.permission.model;

// A data rule: a named row condition on an entity ("property operator ?" read by QFilter.of, with its parameter).
public class DataRuleInfo {

    private Long id;
    private String number;
    private String name;
    private String entityNum;
    /**
     * condition holds the filter text and param its value as a string. No conversion to the
     * property's type happens in this class.
     */
    private String condition;
    private String param;
    /**
     * enable defaults to true, so a rule built by either constructor is enabled until
     * setEnable(false) is called.
     */
    private boolean enable = true;

    public DataRuleInfo() {
    }

    public DataRuleInfo(String number, String name, String entityNum, String condition, String param) {
        this.number = number;
        this.name = name;
        this.entityNum = entityNum;
        this.condition = condition;
        this.param = param;
    }

    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public String getNumber() {
        return number;
    }

    public void setNumber(String number) {
        this.number = number;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getEntityNum() {
        return entityNum;
    }

    public void setEntityNum(String entityNum) {
        this.entityNum = entityNum;
    }

    public String getCondition() {
        return condition;
    }

    public void setCondition(String condition) {
        this.condition = condition;
    }

    public String getParam() {
        return param;
    }

    public void setParam(String param) {
        this.param = param;
    }

    public boolean isEnable() {
        return enable;
    }

    public void setEnable(boolean enable) {
        this.enable = enable;
    }
}
