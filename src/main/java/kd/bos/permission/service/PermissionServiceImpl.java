package kd.bos.permission.service;

// The concrete permission service the host calls.
public class PermissionServiceImpl extends AbstractPermissionServiceImpl {

    public PermissionServiceImpl() {
    }
}
