/*
 * Checks the granting side of PermissionService: binding roles to users and orgs, creating and
 * deleting roles and business roles, direct and disabled grants, org admin flags, user groups and
 * the data-rule log. Each test calls a grant method, reads the stored rows back through rows() and
 * QueryServiceHelper, and then confirms through check() that checkPermission on app_gt/gt_bill now
 * gives the new answer. start() reloads the fixture before each test. Within a test, the
 * assertions depend on the order of the calls, because each step starts from the rows the previous
 * step left.
 */
package kd.bos.permission.service;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.orm.query.QFilter;
import kd.bos.permission.api.BizRoleInfo;
import kd.bos.permission.api.BizRoleInfo.BizRoleDisPerm;
import kd.bos.permission.api.BizRoleInfo.BizRolePerm;
import kd.bos.permission.api.PermissionService;
import kd.bos.permission.api.RoleInfo;
import kd.bos.permission.model.AdminParam;
import kd.bos.permission.model.PermResult;
import kd.bos.permission.model.perm.LogDrInfo;
import kd.bos.permission.model.perm.req.DimFuncPermReq;
import kd.bos.permission.model.perm.req.DimRoleReq;
import kd.bos.permission.model.perm.req.PermLogReq;
import kd.bos.permission.model.perm.req.RoleAssignUserDimReq;
import kd.bos.permission.model.perm.req.UserAssignDimRoleReq;
import kd.bos.permission.model.perm.req.UserAssignUserGroupReq;
import kd.bos.permission.model.perm.req.UserDimReq;
import kd.bos.permission.model.perm.req.UserGroupAssignUserReq;
import kd.bos.permission.model.perm.req.user.UserDirectAssignPermReq;
import kd.bos.permission.model.perm.req.user.UserDirectAssignReq;
import kd.bos.service.ServiceFactory;
import kd.bos.service.ServiceHost;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.yzj.model.user.YzjUserModel;
import kd.bos.yzj.service.YzjServiceFactory;
import kd.bos.yzj.service.YzjUserService;

// Granting: each job changes the store and the checks' answers.
public class GrantTest {

    /**
     * The nested grant shape taken by the function-permission methods: app, then entity, then the
     * list of item ids.
     */
    private static final Map<String, Map<String, List<String>>> VIEW = Map.of("app_gt", Map.of("gt_bill", List.of("pi_view")));
    private static final Map<String, Map<String, List<String>>> EDIT = Map.of("app_gt", Map.of("gt_bill", List.of("pi_edit")));
    /**
     * T1 and T2 are fixed instants, with T1 earlier than T2, used as role start and end times.
     */
    private static final Date T1 = new Date(1704067200000L);
    private static final Date T2 = new Date(1893456000000L);

    private PermissionService svc;

    @BeforeEach
    public void start() {
        ServiceHost.start("grant/data.json");
        svc = ServiceFactory.getService(PermissionService.class);
    }

    /**
     * Passes all filters to one query. The counts below treat every filter as required.
     */
    private static DynamicObjectCollection rows(String entity, String fields, QFilter... filters) {
        return QueryServiceHelper.query(entity, fields, filters);
    }

    private static QFilter f(String field, Object value) {
        return new QFilter(field, "=", value);
    }

    /**
     * Returns 1 for allowed and 0 for denied, always on app_gt and gt_bill.
     */
    private int check(long userId, long orgId, String item) {
        return svc.checkPermission(userId, orgId, "app_gt", "gt_bill", item);
    }

    @Test
    public void assignRoles() {
        assertTrue(svc.userAssignRole(1L, Map.of(101L, List.of("r1")), Map.of(101L, true), true));
        assertEquals(1, rows("perm_userrole", "id", f("user", 1L), f("role", "r1"), f("org", 101L), f("includesuborg", true)).size());
        assertEquals(1, check(1, 101, "pi_view"));
        // Org 102 is not reached from 101 even with sub-orgs included, so it is denied.
        assertEquals(0, check(1, 102, "pi_view"));
        assertTrue(svc.userAssignRole(1L, "DIM_ORG", Map.of(101L, List.of("r1")), null, false));
        assertEquals(0, check(1, 101, "pi_view"));
        // In this overload each Object[] is a role id, optionally followed by a start and an end
        // time.
        assertTrue(svc.userAssignRole(1L, Map.of(102L, List.<Object[]>of(new Object[] { "r2", T1, T2 })), "bos_org", null, true));
        assertTrue(svc.userAssignRole(1L, Map.of(100L, List.<Object[]>of(new Object[] { "r2" })), "DIM_ORG", null, true, "9", 5L));
        // Both r2 rows read back with source "2" and bizroleid 0, including the row bound with the
        // extra "9" and 5L arguments.
        DynamicObjectCollection r2 = rows("perm_userrole", "org,dimtype,source,bizroleid,starttime,endtime", f("user", 1L), f("role", "r2"));
        assertEquals(2, r2.size());
        for (DynamicObject row : r2) {
            assertEquals("bos_org", row.getString("dimtype"));
            assertEquals("2", row.getString("source"));
            assertEquals(0L, row.getLong("bizroleid"));
            // Only the 102 row was given times, so the 100 row has a null start time.
            assertEquals(row.getLong("org") == 102L ? T1 : null, row.getDate("starttime"));
        }
        assertTrue(svc.userAssignRole(1L, Map.of(102L, List.<Object[]>of(new Object[] { "r2" })), "bos_org", null, false, "9", 5L));
        assertTrue(svc.userAssignRole(1L, "bos_org", Map.of(100L, List.of("r2")), null, false, "9", 5L));
        // roleAssignOrgUser maps org to users, while roleAssignUserOrg maps user to orgs. Both
        // write the same perm_userrole rows.
        assertTrue(svc.roleAssignOrgUser("r2", Map.of(101L, List.of(1L, 2L)), null, true));
        assertTrue(svc.roleAssignUserOrg("r2", Map.of(1L, List.<Object[]>of(new Object[] { 102L, T1, T2 })), "bos_org", null, true));
        assertEquals(T2, rows("perm_userrole", "endtime", f("role", "r2"), f("org", 102L)).get(0).getDate("endtime"));
        assertEquals(3, rows("perm_userrole", "id", f("role", "r2")).size());
        // r2 grants pi_edit, so user 1 passes on 102.
        assertEquals(1, check(1, 102, "pi_edit"));
        assertTrue(svc.roleAssignOrgUser("r2", Map.of(101L, List.<Object[]>of(new Object[] { 2L })), "bos_org", null, false));
        assertEquals(0, rows("perm_userrole", "id", f("role", "r2"), f("user", 2L)).size());
        // Unbinding every remaining user–org pair of r2 leaves no rows for it.
        assertTrue(svc.roleAssignUserOrg("r2", Map.of(1L, List.of(101L, 102L), 2L, List.of(101L)), null, false));
        assertEquals(0, rows("perm_userrole", "id", f("role", "r2")).size());

        UserDimReq userDim = new UserDimReq(1L, "DIM_ORG", 101L, false, T1, T2);
        PermLogReq log = new PermLogReq("role_user", "add", "roleAssignUserDim");
        // Along with the row, the call records fromtypedesc with the request-interface text and
        // writes a perm_log entry of busitype role_user.
        assertTrue(svc.roleAssignUserDim(List.of(new RoleAssignUserDimReq("r1", List.of(userDim), null)), log).isOk());
        DynamicObjectCollection added = rows("perm_userrole", "dimtype,fromtypedesc,endtime", f("user", 1L), f("role", "r1"));
        assertEquals(1, added.size());
        assertEquals("bos_org", added.get(0).getString("dimtype"));
        assertEquals("通用角色分配用户接口。", added.get(0).getString("fromtypedesc"));
        assertEquals(T2, added.get(0).getDate("endtime"));
        assertEquals(1, check(1, 101, "pi_view"));
        // This request has null times and includes sub-orgs. Binding it to the existing pair
        // updates the row, so there is still one row, includesuborg is true and the end time T2 is
        // kept.
        DimRoleReq dimRole = new DimRoleReq("r1", "DIM_ORG", 101L, true, null, null);
        assertTrue(svc.userAssignDimRole(List.of(new UserAssignDimRoleReq(1L, List.of(dimRole), null)), log).isOk());
        added = rows("perm_userrole", "includesuborg,endtime", f("user", 1L), f("role", "r1"));
        assertEquals(1, added.size());
        assertTrue(added.get(0).getBoolean("includesuborg"));
        assertEquals(T2, added.get(0).getDate("endtime"));
        // The second list holds the pairs to remove. Removing this one leaves user 1 with no rows.
        assertTrue(svc.userAssignDimRole(List.of(new UserAssignDimRoleReq(1L, null, List.of(dimRole))), log).isOk());
        assertEquals(0, rows("perm_userrole", "id", f("user", 1L)).size());
        assertEquals(0, check(1, 101, "pi_view"));
        assertEquals(3, rows("perm_log", "id", f("busitype", "role_user")).size());
        // An unknown role id makes the result not ok.
        assertFalse(svc.userAssignDimRole(List.of(new UserAssignDimRoleReq(1L, List.of(new DimRoleReq("rX", "bos_org", 101L, false, null, null)), null)), log).isOk());
    }

    @Test
    public void roleBindRules() {
        // An existing row is updated, not doubled, and keeps its times; a time-bounded entry with other times adds a row.
        assertTrue(svc.userAssignRole(2L, Map.of(101L, List.of("r1")), Map.of(101L, true), true));
        // The call passed no times, so the T1 and T2 read back come from the row it updated.
        DynamicObjectCollection rows = rows("perm_userrole", "includesuborg,starttime,endtime", f("user", 2L), f("role", "r1"));
        assertEquals(1, rows.size());
        assertTrue(rows.get(0).getBoolean("includesuborg"));
        assertEquals(T1, rows.get(0).getDate("starttime"));
        assertEquals(T2, rows.get(0).getDate("endtime"));
        // User 2's entry has a start of T2, which differs from the existing row, so a second row
        // is added. User 1 is bound without times.
        assertTrue(svc.roleAssignOrgUser("r1", Map.of(101L, List.<Object[]>of(new Object[] { 2L, T2, null }, new Object[] { 1L })), "bos_org", null, true));
        assertEquals(2, rows("perm_userrole", "id", f("user", 2L), f("role", "r1")).size());
        // Unbinding removes only the named pairs.
        assertTrue(svc.roleAssignOrgUser("r1", Map.of(101L, List.of(1L)), null, false));
        assertEquals(0, rows("perm_userrole", "id", f("user", 1L)).size());
        assertEquals(2, rows("perm_userrole", "id", f("user", 2L)).size());
        // A malformed entry fails the bind and rolls back the transaction it joins, earlier binds included.
        Map<Long, List<Object[]>> bad = new HashMap<>();
        bad.put(100L, List.<Object[]>of(new Object[] { "r2" }));
        bad.put(102L, List.<Object[]>of(new Object[] { "r2", T1 }));
        try (TXHandle tx = TX.required()) {
            assertTrue(svc.userAssignRole(1L, Map.of(100L, List.of("r2")), null, true));
            assertFalse(svc.userAssignRole(1L, bad, "bos_org", null, true));
        }
        assertEquals(0, rows("perm_userrole", "id", f("role", "r2")).size());
        // A later role whose save fails undoes the roles bound before it in the same call.
        Map<Long, List<Object[]>> late = Map.of(100L, List.of(new Object[] { "r2" }, new Object[] { "r1", "tomorrow", null }));
        assertFalse(svc.userAssignRole(1L, late, "bos_org", null, true));
        assertEquals(0, rows("perm_userrole", "id", f("role", "r2")).size());
    }

    @Test
    public void roles() {
        // Collects the service's messages across calls. The test reads only the boolean results.
        StringBuilder info = new StringBuilder();
        // The id is null, and newRole fills it in: the role.getId() calls that follow depend on
        // that.
        RoleInfo role = new RoleInfo(null, "R3", "Role 3");
        assertTrue(svc.newRole(role, info));
        // A second role with the same number R3 is rejected.
        assertFalse(svc.newRole(new RoleInfo(null, "R3", "Again"), info));
        role.setName("Role three");
        assertTrue(svc.modifyRole(role, info));
        RoleInfo[] found = svc.queryRoles(f("number", "R3"));
        assertEquals(1, found.length);
        assertEquals("Role three", found[0].getName());
        assertTrue(svc.userAssignRole(1L, Map.of(101L, List.of(role.getId())), null, true));
        // A role bound to a user but holding no permissions grants nothing.
        assertEquals(0, check(1, 101, "pi_edit"));
        assertTrue(svc.roleAssignFuncPerm(role.getId(), EDIT, true, info));
        assertTrue(svc.roleAssignFuncPerm(role.getId(), EDIT, true, info));
        // Granting EDIT twice leaves a single perm_roleperm row.
        assertEquals(1, rows("perm_roleperm", "id", f("role", role.getId())).size());
        assertEquals(1, check(1, 101, "pi_edit"));
        assertTrue(svc.roleAssignFuncPerm(role.getId(), EDIT, false, info));
        assertEquals(0, rows("perm_roleperm", "id", f("role", role.getId())).size());
        assertEquals(0, check(1, 101, "pi_edit"));
        assertFalse(svc.deleteRole(role, info));
        assertTrue(svc.userAssignRole(1L, Map.of(101L, List.of(role.getId())), null, false));
        assertTrue(svc.deleteRole(role, info));
        assertEquals(0, svc.queryRoles(f("number", "R3")).length);
        // Granting to a deleted role id fails.
        assertFalse(svc.roleAssignFuncPerm(role.getId(), EDIT, true, info));
    }

    @Test
    public void bizRoles() {
        StringBuilder info = new StringBuilder();
        BizRoleInfo bizRole = new BizRoleInfo(null, "B1", "Biz 1");
        // Perms and orgs set before newBizRole are created with the role. The id is filled in
        // afterward.
        bizRole.setPerms(List.of(new BizRolePerm("app_gt", "gt_bill", "pi_view")));
        bizRole.setOrgs(List.of(new BizRoleInfo.BizRoleOrg(101L, false)));
        assertTrue(svc.newBizRole(bizRole, info));
        Long id = bizRole.getId();
        assertTrue(svc.bizRoleAssignFuncPerm(id, List.of(new BizRolePerm("app_gt", "gt_bill", "pi_view"), new BizRolePerm("app_gt", "gt_bill", "pi_edit")), true, info));
        // pi_view was already present, so adding view and edit leaves two perms, not three.
        assertEquals(2, svc.getBizRolePermByBizRoleId(id).size());
        assertTrue(svc.modifyBizRoleOrgs(id, List.of(new BizRoleInfo.BizRoleOrg(100L, true)), info));
        assertTrue(svc.modifyBizRoleCommRoles(id, List.of(new BizRoleInfo.CommonRole("r2")), info));
        // An unknown common role id makes the change fail.
        assertFalse(svc.modifyBizRoleCommRoles(id, List.of(new BizRoleInfo.CommonRole("rX")), info));
        bizRole.setName("Biz one");
        bizRole.setPerms(null);
        bizRole.setOrgs(null);
        assertTrue(svc.modifyBizRole(bizRole, info));
        BizRoleInfo read = svc.getBizRoleInfoById(id);
        assertEquals("Biz one", read.getName());
        assertEquals(100L, read.getOrgs().get(0).getOrgId());
        assertEquals("r2", read.getCommonRoles().get(0).getRoleId());
        assertEquals(1, svc.queryBizRoles(f("number", "B1")).length);

        // Each value holds an optional start and end time. An empty array binds without times.
        assertTrue(svc.userBundleBizRole(1L, Map.of(id, new Object[] { T1, T2 }), info));
        assertTrue(svc.bizRoleBundleUser(id, Map.of(1L, new Object[0], 2L, new Object[0]), info));
        // User 1 is bundled by both calls but stored once, so the table has two rows, one per
        // user.
        assertEquals(2, rows("perm_userbizrole", "id").size());
        assertEquals(T2, rows("perm_userbizrole", "endtime", f("user", 1L)).get(0).getDate("endtime"));
        assertEquals(List.of(id), svc.getBizRolesByUserID(1L));
        assertEquals(2, svc.getUsersByBizRoleNum("B1").size());
        // After binding, user 1 passes pi_edit on 102.
        assertEquals(1, check(1, 102, "pi_edit"));
        assertTrue(svc.bizRoleDisFuncPerm(id, List.of(new BizRoleDisPerm("app_gt", "gt_bill", "pi_edit")), true, info));
        assertEquals(1, svc.getBizRoleDisPermByBizRoleId(id).size());
        assertEquals(0, check(1, 102, "pi_edit"));
        assertTrue(svc.bizRoleDisFuncPerm(id, List.of(new BizRoleDisPerm("app_gt", "gt_bill", "pi_edit")), false, info));
        assertTrue(svc.userUnBundleBizRole(1L, Set.of(id), info));
        assertEquals(List.of(2L), svc.getUsersByBizRoleID(id));
        assertEquals(0, check(1, 102, "pi_edit"));
        assertTrue(svc.bizRoleUnBundleUser(id, Set.of(2L), info));
        assertTrue(svc.bizRoleBundleUser(id, Map.of(1L, new Object[0], 2L, new Object[0]), info));
        assertTrue(svc.clearBizRoleUserBundingByUserId(1L, info));
        assertEquals(List.of(2L), svc.getUsersByBizRoleID(id));
        assertTrue(svc.clearBizRoleUserBundingByBizRoleId(id, info));
        assertEquals(0, rows("perm_userbizrole", "id").size());
        // User 9 is unknown, so bundling fails.
        assertFalse(svc.userBundleBizRole(9L, Map.of(id, new Object[0]), info));
        assertTrue(svc.delBizRoleByNum("B1", info));
        assertNull(svc.getBizRoleInfoById(id));
        assertTrue(svc.newBizRole(new BizRoleInfo(null, "B2", "Biz 2"), info));
        assertTrue(svc.delBizRoleById(svc.queryBizRoles(f("number", "B2"))[0].getId(), info));
        assertFalse(svc.delBizRoleById(id, info));
    }

    @Test
    public void directGrants() {
        // The same grant made with "DIM_ORG" and with bos_org ends up as a single perm_userperm
        // row.
        assertTrue(svc.userDirectAssignPerm(1L, "DIM_ORG", 101L, EDIT, true));
        assertTrue(svc.userDirectAssignPerm(1L, "bos_org", 101L, EDIT, true, true));
        assertEquals(1, rows("perm_userperm", "entryentity.source", f("user", 1L)).size());
        assertEquals(1, check(1, 101, "pi_edit"));
        // The menu info splits app_gt's menus: the edit menu is already directly assigned, and the
        // view menu can still be assigned.
        assertEquals(Map.of("app_gt", Set.of("m_edit")), svc.getUserDirectAssignedMenuInfo(1L).getAppMenuIds());
        assertEquals(Map.of("app_gt", Set.of("m_view")), svc.getUserDirectAssignableMenuInfo(1L).getAppMenuIds());
        assertTrue(svc.userDirectAssignPerm(1L, "bos_org", 101L, EDIT, false, "1", 0L));
        assertEquals(0, rows("perm_userperm", "id", f("user", 1L)).size());
        assertEquals(0, check(1, 101, "pi_edit"));
        // The extra true flag in this overload is stored as includesuborg on the 102 row.
        assertTrue(svc.userDirectAssignPerm(1L, "bos_org", 102L, VIEW, true, true, "1", 0L));
        assertTrue(rows("perm_userperm", "includesuborg", f("user", 1L), f("org", 102L)).get(0).getBoolean("includesuborg"));
        // An empty grant map fails.
        assertFalse(svc.userDirectAssignPerm(1L, "bos_org", 101L, Map.of(), true));

        DimFuncPermReq edit = new DimFuncPermReq("DIM_ORG", 101L, false, "app_gt", "gt_bill", "pi_edit");
        // The same DimFuncPermReq listed twice is stored once. The header keeps "DIM_ORG" as
        // given, while the entry's dim_type is bos_org and its source is "1".
        assertTrue(svc.userDirectAssignPerm(new UserDirectAssignReq(List.of(new UserDirectAssignPermReq(1L, List.of(edit, edit), null)))).isOk());
        DynamicObjectCollection direct = rows("perm_userperm", "dimtype,entryentity.source,entryentity.dim_type,entryentity.fromtypedesc", f("user", 1L), f("org", 101L));
        assertEquals(1, direct.size());
        assertArrayEquals(new String[] { "DIM_ORG", "1", "bos_org", "用户直接授权接口。" }, new String[] { direct.get(0).getString("dimtype"),
                direct.get(0).getString("entryentity.source"), direct.get(0).getString("entryentity.dim_type"), direct.get(0).getString("entryentity.fromtypedesc") });
        assertEquals(1, check(1, 101, "pi_edit"));
        assertTrue(svc.userDirectAssignPerm(new UserDirectAssignReq(List.of(new UserDirectAssignPermReq(1L, null, List.of(edit))))).isOk());
        assertEquals(0, rows("perm_userperm", "id", f("user", 1L), f("org", 101L)).size());
        // User 9 is unknown, so the request is not ok.
        assertFalse(svc.userDirectAssignPerm(new UserDirectAssignReq(List.of(new UserDirectAssignPermReq(9L, List.of(edit), null)))).isOk());
    }

    @Test
    public void directRemoveKeepsOtherSources() {
        // Removing VIEW from user 2 on 101 leaves only the pi_edit entry, whose source is "3", so
        // other items and other sources survive a direct removal.
        assertTrue(svc.userDirectAssignPerm(2L, "bos_org", 101L, VIEW, false));
        DynamicObjectCollection left = rows("perm_userperm", "entryentity.permitem,entryentity.source", f("user", 2L));
        assertEquals(1, left.size());
        assertEquals("pi_edit", left.get(0).getString("entryentity.permitem"));
        assertEquals("3", left.get(0).getString("entryentity.source"));
    }

    @Test
    public void disabledGrants() {
        assertEquals(1, check(2, 101, "pi_view"));
        // One perm_disfunperm row per org, stored with dimension bos_org even though "DIM_ORG" was
        // passed.
        assertTrue(svc.userDisFuncPerm(2L, "DIM_ORG", List.of(101L, 102L), new HashMap<>(VIEW), true));
        assertEquals(2, rows("perm_disfunperm", "dimtype", f("user", 2L), f("dimtype", "bos_org")).size());
        assertEquals(0, check(2, 101, "pi_view"));
        Map<String, Map<String, List<String>>> again = new HashMap<>(Map.of("app_gt", new HashMap<>(Map.of("gt_bill", new ArrayList<>(List.of("pi_view"))))));
        // Disabling the same item on 101 again adds no row.
        assertTrue(svc.userDisFuncPerm(2L, "bos_org", List.of(101L), again, true));
        assertEquals(2, rows("perm_disfunperm", "id", f("user", 2L)).size());
        // Removes the disabled grant on 101 only, so the check passes again.
        assertTrue(svc.userDisFuncPerm(2L, List.of(101L), new HashMap<>(VIEW), false, "1", 0L));
        assertEquals(1, check(2, 101, "pi_view"));
        // Disabled on 102 alone, the item is still disabled on 101 when both are asked for.
        again = new HashMap<>(Map.of("app_gt", new HashMap<>(Map.of("gt_bill", new ArrayList<>(List.of("pi_view"))))));
        assertTrue(svc.userDisFuncPerm(2L, "bos_org", List.of(101L, 102L), again, true));
        assertEquals(0, check(2, 101, "pi_view"));
        // A null grant map with false removes every disabled grant on the listed orgs, which
        // empties the table.
        assertTrue(svc.userDisFuncPerm(2L, "bos_org", List.of(101L, 102L), null, false, "1", 0L));
        assertEquals(0, rows("perm_disfunperm", "id").size());
        // An empty org list fails.
        assertFalse(svc.userDisFuncPerm(2L, "bos_org", List.of(), null, false));
    }

    @Test
    public void orgAdmins() {
        // The cast gives access to the org-admin changes the user service has recorded. They are
        // cleared first so index 0 is this test's call.
        YzjUserService yzj = (YzjUserService) YzjServiceFactory.getUserService();
        yzj.getAddedOrgAdmins().clear();
        // Each AdminParam is user, org and an admin flag. Only the first succeeds. The rest fail
        // with, in order: user not under that org, empty user id, empty org id, user disabled, and
        // unknown user, as msgs lists.
        List<AdminParam> params = List.of(new AdminParam(1, 101, true), new AdminParam(1, 102, true), new AdminParam(0, 101, true),
                new AdminParam(2, 0, true), new AdminParam(3, 101, true), new AdminParam(9, 101, true));
        svc.modifyUserAsOrgAdmin(params);
        assertTrue(params.get(0).isSuccess());
        // Success sets the user's in-charge flag and writes one history row.
        assertTrue(rows("bos_user", "entryentity.isincharge", f("id", 1L)).get(0).getBoolean("entryentity.isincharge"));
        assertEquals(1, rows("bos_userhistory", "id", f("user", 1L)).size());
        YzjUserModel sent = yzj.getAddedOrgAdmins().get(0);
        // The change is forwarded with the user's open id, the department id and the department
        // name.
        assertArrayEquals(new Object[] { "open1", 101L, "Root_Sales" }, new Object[] { sent.getOpenId(), sent.getDepartmentID(), sent.getDepartment() });
        String[] msgs = { "人员不在该组织下，请重新设置组织内码", "人员ID不能为空", "组织ID不能为空", "人员(Cid)已被禁用", "人员不存在，请重新设置人员内码" };
        for (int i = 1; i < params.size(); i++) {
            assertFalse(params.get(i).isSuccess());
            assertEquals(msgs[i - 1], params.get(i).getMsg());
        }
        // Sync mode other than 3: the flag and history are still written, the Yzj service is not told.
        DB.execute(DBRoute.permission, "update t_perm_setting set fvalue = '1' where fnumber = 'yzjSyncMode'", null);
        yzj.getDeletedOrgAdmins().clear();
        // Clearing the flag writes a second history row.
        svc.modifyUserAsOrgAdmin(List.of(new AdminParam(1, 101, false)));
        assertFalse(rows("bos_user", "entryentity.isincharge", f("id", 1L)).get(0).getBoolean("entryentity.isincharge"));
        assertEquals(2, rows("bos_userhistory", "id", f("user", 1L)).size());
        assertTrue(yzj.getDeletedOrgAdmins().isEmpty());
    }

    @Test
    public void userGroups() {
        assertEquals(0, check(1, 101, "pi_view"));
        // dataChange reports whether the assignment changed anything: true the first time, false
        // when repeated.
        PermResult result = svc.userAssignUserGroup(new UserAssignUserGroupReq(1L, Set.of(50L), null));
        assertEquals(Boolean.TRUE, ((Map<?, ?>) result.getData()).get("dataChange"));
        // Group 50 gives user 1 pi_view on 101.
        assertEquals(1, check(1, 101, "pi_view"));
        result = svc.userAssignUserGroup(new UserAssignUserGroupReq(1L, Set.of(50L), null));
        assertEquals(Boolean.FALSE, ((Map<?, ?>) result.getData()).get("dataChange"));
        assertEquals(Map.of(50L, Set.of(1L), 51L, Set.of(2L)), svc.getGrpIdUIdSetMap(Set.of(50L, 51L)));
        // Adds user 2 to group 50 and removes user 1, so user 1 loses the grant.
        result = svc.userGroupsAssignUser(new UserGroupAssignUserReq(50L, Set.of(2L), Set.of(1L)));
        assertEquals(Boolean.TRUE, ((Map<?, ?>) result.getData()).get("dataChange"));
        assertEquals(0, check(1, 101, "pi_view"));
        // A user with no groups maps to an empty set, not a missing key.
        assertEquals(Map.of(1L, Set.of(), 2L, Set.of(50L, 51L)), svc.getUIdGrpIdSetMap(Set.of(1L, 2L)));
        PermLogReq log = new PermLogReq("usergroup", "save", "assign");
        assertTrue(svc.userAssignUserGroupWithPermLog(List.of(new UserAssignUserGroupReq(2L, null, Set.of(51L))), log).isOk());
        assertTrue(svc.userGroupsAssignUserWithPermLog(List.of(new UserGroupAssignUserReq(51L, Set.of(1L), null)), log).isOk());
        assertEquals(Map.of(51L, Set.of(1L)), svc.getGrpIdUIdSetMap(Set.of(51L)));
        assertEquals(2, rows("perm_log", "id", f("busitype", "usergroup")).size());
        // Unknown group 99 gives result code -1.
        assertEquals(-1, svc.userAssignUserGroup(new UserAssignUserGroupReq(1L, Set.of(99L), null)).getCode());
    }

    @Test
    public void dataRuleLog() {
        // The before state has no data rules, and the after state has rule 7 on org 101 for
        // gt_bill.
        LogDrInfo pre = new LogDrInfo("bos_org", 101L, "app_gt", "gt_bill", new ArrayList<>());
        LogDrInfo after = new LogDrInfo("bos_org", 101L, "app_gt", "gt_bill", Arrays.asList(7L));
        assertTrue(svc.justDrPermLog(pre, after, Set.of("1"), new PermLogReq("datarule", "save", "assign")).isOk());
        DynamicObjectCollection logs = rows("perm_log", "users,before,after,opuser", f("busitype", "datarule"));
        assertEquals(1, logs.size());
        // The users set is stored as a JSON array string, and the after state as JSON with the
        // rule ids.
        assertEquals("[\"1\"]", logs.get(0).getString("users"));
        assertTrue(logs.get(0).getString("after").contains("\"dataRuleIds\":[7]"));
        assertEquals(1L, logs.get(0).getLong("opuser"));
        // Null states and a null log request give a result that is not ok.
        assertFalse(svc.justDrPermLog(null, null, Set.of(), null).isOk());
    }
}
