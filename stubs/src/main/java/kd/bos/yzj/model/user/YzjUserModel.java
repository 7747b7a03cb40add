// Stand-in for the Yzj user model: a user sent to the Yzj service as org admin.
package kd.bos.yzj.model.user;

public class YzjUserModel {
    private String openId;
    private long departmentID;
    private String department;

    public YzjUserModel() {
    }

    public String getOpenId() {
        return openId;
    }

    public void setOpenId(String openId) {
        this.openId = openId;
    }

    public long getDepartmentID() {
        return departmentID;
    }

    public void setDepartmentID(long departmentId) {
        this.departmentID = departmentId;
    }

    public String getDepartment() {
        return department;
    }

    public void setDepartment(String department) {
        this.department = department;
    }
}
