/*
 * Holds a business role as a mutable bean: an id, number and name, an enable flag, and four lists
 * built from the nested types. The nested types carry an app, entity and permission-item triple,
 * an org with a sub-org flag, or a common role id. Every setter stores the reference it is given,
 * with no copy and no null check, so a list the caller changes after setPerms also changes inside
 * the role. The list fields stay null until set, even after the three-argument constructor.
 */
package kd.bos.permission.api;

import java.util.List;

// A business role with its function permissions, disabled permissions, orgs and common roles.
public class BizRoleInfo {

    private Long id;
    private String number;
    private String name;
    /**
     * Starts true, so a role built by either constructor counts as enabled until setEnable(false)
     * is called.
     */
    private boolean enable = true;
    private List<BizRolePerm> perms;
    private List<BizRoleDisPerm> disPerms;
    private List<BizRoleOrg> orgs;
    private List<CommonRole> commonRoles;

    public BizRoleInfo() {
    }

    public BizRoleInfo(Long id, String number, String name) {
        this.id = id;
        this.number = number;
        this.name = name;
    }

    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public String getNumber() {
        return number;
    }

    public void setNumber(String number) {
        this.number = number;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public boolean isEnable() {
        return enable;
    }

    public void setEnable(boolean enable) {
        this.enable = enable;
    }

    public List<BizRolePerm> getPerms() {
        return perms;
    }

    public void setPerms(List<BizRolePerm> perms) {
        this.perms = perms;
    }

    public List<BizRoleDisPerm> getDisPerms() {
        return disPerms;
    }

    public void setDisPerms(List<BizRoleDisPerm> disPerms) {
        this.disPerms = disPerms;
    }

    public List<BizRoleOrg> getOrgs() {
        return orgs;
    }

    public void setOrgs(List<BizRoleOrg> orgs) {
        this.orgs = orgs;
    }

    public List<CommonRole> getCommonRoles() {
        return commonRoles;
    }

    public void setCommonRoles(List<CommonRole> commonRoles) {
        this.commonRoles = commonRoles;
    }

    // A function permission of a business role.
    public static class BizRolePerm {

        /**
         * Set only by the three-argument constructor; the class has no setters, so a perm made
         * with the no-arg constructor keeps all three fields null.
         */
        private String appId;
        private String entityNum;
        private String permItemId;

        public BizRolePerm() {
        }

        public BizRolePerm(String appId, String entityNum, String permItemId) {
            this.appId = appId;
            this.entityNum = entityNum;
            this.permItemId = permItemId;
        }

        public String getAppId() {
            return appId;
        }

        public String getEntityNum() {
            return entityNum;
        }

        public String getPermItemId() {
            return permItemId;
        }
    }

    // A disabled function permission of a business role.
    public static class BizRoleDisPerm extends BizRolePerm {

        /**
         * Adds nothing to BizRolePerm, so the two differ only by type: an instanceof BizRolePerm
         * test is true for both. Since generic lists are invariant, a List<BizRoleDisPerm> cannot
         * be passed to setPerms.
         */
        public BizRoleDisPerm() {
        }

        public BizRoleDisPerm(String appId, String entityNum, String permItemId) {
            super(appId, entityNum, permItemId);
        }
    }

    // An organisation a business role applies to.
    public static class BizRoleOrg {

        private Long orgId;
        /**
         * False after the no-arg constructor, as Java leaves any unassigned boolean field.
         */
        private boolean includeSubOrg;

        public BizRoleOrg() {
        }

        public BizRoleOrg(Long orgId, boolean includeSubOrg) {
            this.orgId = orgId;
            this.includeSubOrg = includeSubOrg;
        }

        public Long getOrgId() {
            return orgId;
        }

        public boolean isIncludeSubOrg() {
            return includeSubOrg;
        }
    }

    // A common role contained in a business role.
    public static class CommonRole {

        private String roleId;

        public CommonRole() {
        }

        public CommonRole(String roleId) {
            this.roleId = roleId;
        }

        public String getRoleId() {
            return roleId;
        }
    }
}
