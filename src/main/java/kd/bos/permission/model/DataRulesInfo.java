package kd.bos.permission.model;

import java.util.ArrayList;
import java.util.List;

// The data rules of a user or role on one dimension object (none: dimObjId null); propKey set = a base-data property rule.
public class DataRulesInfo {

    private Long dimObjId;
    private String dimType;
    private List<Rule> rules = new ArrayList<>();

    public record Rule(String appId, String entityNum, String permItemId, String propKey, Long dataRuleId) {
    }

    public DataRulesInfo() {
    }

    public DataRulesInfo(Long dimObjId, String dimType) {
        this.dimObjId = dimObjId;
        this.dimType = dimType;
    }

    public Long getDimObjId() {
        return dimObjId;
    }

    public String getDimType() {
        return dimType;
    }

    public List<Rule> getRules() {
        return rules;
    }
}
