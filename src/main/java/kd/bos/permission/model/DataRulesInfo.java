package kd.bos.permission.model;

// The data rules of a user or role.
public class DataRulesInfo {

    public DataRulesInfo() {
    }
}
