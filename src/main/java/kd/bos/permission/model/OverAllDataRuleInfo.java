package kd.bos.permission.model;

// An overall data rule of a user.
public class OverAllDataRuleInfo {

    public OverAllDataRuleInfo() {
    }
}
