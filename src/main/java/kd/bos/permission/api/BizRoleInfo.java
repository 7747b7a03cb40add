package kd.bos.permission.api;

// A business role with its function permissions, disabled permissions, orgs and common roles.
public class BizRoleInfo {

    public BizRoleInfo() {
    }

    // A function permission of a business role.
    public static class BizRolePerm {

        public BizRolePerm() {
        }
    }

    // A disabled function permission of a business role.
    public static class BizRoleDisPerm {

        public BizRoleDisPerm() {
        }
    }

    // An organisation a business role applies to.
    public static class BizRoleOrg {

        public BizRoleOrg() {
        }
    }

    // A common role contained in a business role.
    public static class CommonRole {

        public CommonRole() {
        }
    }
}
