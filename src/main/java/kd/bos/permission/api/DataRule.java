package kd.bos.permission.api;

// An operation rule on an entity.
public class DataRule {

    public DataRule() {
    }
}
