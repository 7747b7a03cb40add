package kd.bos.permission.model;

// A data rule.
public class DataRuleInfo {

    public DataRuleInfo() {
    }
}
