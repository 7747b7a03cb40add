package kd.bos.permission.api;

import java.util.Map;

// The field-control rules of an entity: one rule per dimension object (org) the rules are assigned on.
public class FieldControlRules {

    private Map<Long, FieldControlRule> dimRules;

    public FieldControlRules() {
    }

    public Map<Long, FieldControlRule> getDimRules() {
        return dimRules;
    }

    public void setDimRules(Map<Long, FieldControlRule> dimRules) {
        this.dimRules = dimRules;
    }
}
