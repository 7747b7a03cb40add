package kd.bos.permission.model;

// Data rules assigned to a user.
public class AssignDataRulesInfo {

    public AssignDataRulesInfo() {
    }
}
