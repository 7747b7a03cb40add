package kd.bos.permission.cache;

import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.orm.query.QFilter;
import kd.bos.permission.api.BizRoleInfo;

// Business roles: maintenance, permissions, orgs, common roles and user bindings.
public class BizRoleService {

    public static boolean bizRoleAssignFuncPerm(Long bizRoleId, List<BizRoleInfo.BizRolePerm> bizRolePermList, boolean addOrRemove, StringBuilder processInfo) {
        throw new UnsupportedOperationException("not yet: roles");
    }

    public static boolean bizRoleBundleUser(Long bizRoleId, Map<Long, Object[]> assignInfo, StringBuilder processInfo) {
        throw new UnsupportedOperationException("not yet: roles");
    }

    public static boolean bizRoleDisFuncPerm(Long bizRoleId, List<BizRoleInfo.BizRoleDisPerm> bizRoleDisPermList, boolean addOrRemove, StringBuilder processInfo) {
        throw new UnsupportedOperationException("not yet: roles");
    }

    public static boolean bizRoleUnBundleUser(Long bizRoleId, Set<Long> userIds, StringBuilder processInfo) {
        throw new UnsupportedOperationException("not yet: roles");
    }

    public static boolean clearBizRoleUserBundingByBizRoleId(Long bizRoleId, StringBuilder processInfo) {
        throw new UnsupportedOperationException("not yet: roles");
    }

    public static boolean clearBizRoleUserBundingByUserId(Long userId, StringBuilder processInfo) {
        throw new UnsupportedOperationException("not yet: roles");
    }

    public static boolean delBizRoleById(Long bizRoleId, StringBuilder processInfo) {
        throw new UnsupportedOperationException("not yet: roles");
    }

    public static boolean delBizRoleByNum(String bizRoleNum, StringBuilder processInfo) {
        throw new UnsupportedOperationException("not yet: roles");
    }

    public static List<BizRoleInfo.BizRoleDisPerm> getBizRoleDisPermByBizRoleId(Long bizRoleId) {
        throw new UnsupportedOperationException("not yet: roles");
    }

    public static BizRoleInfo getBizRoleInfoById(Long bizRoleId) {
        throw new UnsupportedOperationException("not yet: roles");
    }

    public static List<BizRoleInfo.BizRolePerm> getBizRolePermByBizRoleId(Long bizRoleId) {
        throw new UnsupportedOperationException("not yet: roles");
    }

    public static List<Long> getBizRolesByUserID(Long userId) {
        throw new UnsupportedOperationException("not yet: roles");
    }

    public static List<Long> getUsersByBizRoleID(Long bizRoleId) {
        throw new UnsupportedOperationException("not yet: roles");
    }

    public static List<Long> getUsersByBizRoleNum(String bizRoleNum) {
        throw new UnsupportedOperationException("not yet: roles");
    }

    public static boolean modifyBizRole(BizRoleInfo bizRoleInfo, StringBuilder processInfo) {
        throw new UnsupportedOperationException("not yet: roles");
    }

    public static boolean modifyBizRoleCommRoles(Long bizRoleId, List<BizRoleInfo.CommonRole> commonRoleList, StringBuilder processInfo) {
        throw new UnsupportedOperationException("not yet: roles");
    }

    public static boolean modifyBizRoleOrgs(Long bizRoleId, List<BizRoleInfo.BizRoleOrg> bizRoleOrgList, StringBuilder processInfo) {
        throw new UnsupportedOperationException("not yet: roles");
    }

    public static boolean newBizRole(BizRoleInfo bizRoleInfo, StringBuilder processInfo) {
        throw new UnsupportedOperationException("not yet: roles");
    }

    public static BizRoleInfo[] queryBizRoles(QFilter q) {
        throw new UnsupportedOperationException("not yet: roles");
    }

    public static boolean userBundleBizRole(Long userId, Map<Long, Object[]> assignInfo, StringBuilder processInfo) {
        throw new UnsupportedOperationException("not yet: roles");
    }

    public static boolean userUnBundleBizRole(Long userId, Set<Long> bizRoleIds, StringBuilder processInfo) {
        throw new UnsupportedOperationException("not yet: roles");
    }
}
