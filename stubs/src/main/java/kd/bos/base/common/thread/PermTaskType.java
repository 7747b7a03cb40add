// Stand-in for the platform's permission task kinds (names the worker threads' tasks).
package kd.bos.base.common.thread;

public enum PermTaskType {
    PERM_GETADMINCHARGEUSER,
    PERM_GETUSERAPPENTPERMITEMSTRSET
}
