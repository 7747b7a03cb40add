package kd.bos.permission.api;

// The field-control rules of an entity.
public class FieldControlRules {

    public FieldControlRules() {
    }
}
