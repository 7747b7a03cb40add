package kd.bos.permission.model.perm.req;

// What a permission-log entry records about a change.
public class PermLogReq {

    public PermLogReq() {
    }
}
