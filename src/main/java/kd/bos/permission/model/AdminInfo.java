package kd.bos.permission.model;

// An administrator at the top of the admin-group tree: the user, the admin group (old mode: the perm_admin record)
// and the admin type ("10" system, "20" organisation).
public class AdminInfo {

    private final Long userId;
    private final Long adminGroupId;
    private final String adminType;

    public AdminInfo(Long userId, Long adminGroupId, String adminType) {
        this.userId = userId;
        this.adminGroupId = adminGroupId;
        this.adminType = adminType;
    }

    public Long getUserId() {
        return userId;
    }

    public Long getAdminGroupId() {
        return adminGroupId;
    }

    public String getAdminType() {
        return adminType;
    }
}
