package kd.bos.permission.model.perm;

// A permission-log snapshot taken before or after a change.
public class LogDrInfo {

    public LogDrInfo() {
    }
}
