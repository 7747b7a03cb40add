package kd.bos.permission.model;

// An overall data rule of a user: a rule on an entity for every app and permission item.
public class OverAllDataRuleInfo {

    private String entityNum;
    private Long dataRuleId;

    public OverAllDataRuleInfo() {
    }

    public OverAllDataRuleInfo(String entityNum, Long dataRuleId) {
        this.entityNum = entityNum;
        this.dataRuleId = dataRuleId;
    }

    public String getEntityNum() {
        return entityNum;
    }

    public Long getDataRuleId() {
        return dataRuleId;
    }
}
