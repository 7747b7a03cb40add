/*
 * Drives PermissionService against the fixture that ServiceHost.start loads from admin/data.json
 * before each test. The assertions pin down several things: who counts as super user, system
 * administrator (type "10") or org administrator (type "20") in group mode and in the old
 * perm_admin mode; which orgs, users and apps each administrator charges; how row checks split
 * selected rows and word their hints; how admins and admin groups are maintained; the admin
 * branches of permission checks; and which menus stay hidden.
 */
package kd.bos.permission.service;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSON;

import kd.bos.cache.ThreadCache;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.entity.datamodel.FormDataModel;
import kd.bos.form.FormView;
import kd.bos.orm.query.QFilter;
import kd.bos.permission.api.AdminAppResult;
import kd.bos.permission.api.HasPermOrgResult;
import kd.bos.permission.api.PermissionService;
import kd.bos.permission.cache.CacheMrg;
import kd.bos.permission.model.AdminInfo;
import kd.bos.permission.model.AdminType;
import kd.bos.permission.model.PermResult;
import kd.bos.permission.model.perm.req.AdminGroupReq;
import kd.bos.permission.model.perm.req.CheckPermissionReq;
import kd.bos.permission.service.user.UserMenuService;
import kd.bos.service.ServiceFactory;
import kd.bos.service.ServiceHost;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

public class AdminTest {

    /**
     * VIEW is the same item id that PermFilterUtil uses for viewing; both constants are passed as
     * item ids to the checks below.
     */
    private static final String VIEW = "47150e89000000ac";
    private static final String ADD = "47156aff000000ac";
    private static final String MAT = "bd_material";
    private static final String SYS = "app_sys";
    private PermissionService service;

    @BeforeEach
    public void start() {
        ServiceHost.start("admin/data.json");
        service = ServiceFactory.getService(PermissionService.class);
    }

    /**
     * Results whose order is not pinned are compared as sets.
     */
    private static Set<Object> set(Object... values) {
        return new HashSet<>(List.of(values));
    }

    /**
     * A paraMap carrying enableOldAdmin chooses the admin mode for that one call, as the identity
     * test shows against the global setting.
     */
    private static Map<String, Object> oldMode(boolean on) {
        Map<String, Object> paraMap = new HashMap<>();
        paraMap.put("enableOldAdmin", on);
        return paraMap;
    }

    /**
     * Saves the enableOldAdmin setting as "1" and clears the service caches before any admin query
     * in the test reads the mode.
     */
    private void switchToOldMode() {
        DynamicObject setting = BusinessDataServiceHelper.newDynamicObject("perm_setting");
        setting.set("number", "enableOldAdmin");
        setting.set("value", "1");
        SaveServiceHelper.save(new DynamicObject[] { setting });
        service.clearAllCache();
    }

    @Test
    public void identity() {
        // User 6 is the fixture's super user; administrator user 1 is not one.
        assertTrue(service.isSuperUser(6L));
        assertFalse(service.isSuperUser(1L));
        assertTrue(service.isAdminUser(1L) && service.isAdminUser(2L) && !service.isAdminUser(3L));
        // User 1 holds admin type "10"; user 2 holds only "20".
        assertTrue(service.isAdminUser(1L, "10") && !service.isAdminUser(2L, "10") && service.isAdminUser(2L, "20"));
        assertTrue(service.isAdminUser(1L, AdminType.Administrator) && !service.isAdminUser(2L, AdminType.Administrator));
        assertTrue(service.isAdminUserWithParaMap(2L, "20", oldMode(false)));
        assertTrue(service.isAdminUserWithParaMap(2L, AdminType.OrgAdministrator, oldMode(false)));
        assertEquals(AdminType.Administrator, service.getAdminType(1L));
        assertEquals(AdminType.OrgAdministrator, service.getAdminType(2L));
        assertEquals(AdminType.NotAdmin, service.getAdminType(3L));
        // The admin-group entry the first commit reads: {"group": "<JSON array>"}; "{}" for a non-admin.
        Map<?, ?> entry = JSON.parseObject(CacheMrg.getCache(CacheMrg.getType4AdminGroupUser(), "2"));
        // User 2's cached group entry lists group 501.
        assertEquals(List.of(501), JSON.parseArray((String) entry.get("group")));
        assertEquals("{}", CacheMrg.getCache(CacheMrg.getType4AdminGroupUser(), "3"));
        // The mode in paraMap wins: in old mode the group members are no administrators, perm_admin users are.
        assertFalse(service.isAdminUserWithParaMap(1L, "10", oldMode(true)));
        // In old mode, perm_admin users 7 and 8 count as administrators instead.
        assertTrue(service.isAdminUserWithParaMap(7L, "10", oldMode(true)));
        assertTrue(service.isAdminUserWithParaMap(8L, AdminType.OrgAdministrator, oldMode(true)));
    }

    @Test
    public void oldAdminMode() {
        switchToOldMode();
        assertEquals(AdminType.Administrator, service.getAdminType(7L));
        assertEquals(AdminType.OrgAdministrator, service.getAdminType(8L));
        // Once switched, group membership no longer makes user 2 an administrator.
        assertEquals(AdminType.NotAdmin, service.getAdminType(2L));
        // The cached old-mode entry for user 8 contains his admin type "20".
        assertTrue(CacheMrg.getCache(CacheMrg.getType4AdminUserOld(), "8").contains("20"));
        assertEquals(List.of(100L), service.getAdminChargeOrg(8L, "01", false).getHasPermOrgs());
        assertEquals(List.of(101L), service.getAdminChargeOrg(8L, "15", false).getHasPermOrgs());
        // Old-mode system admin 7 charges all orgs in the business-unit view.
        assertTrue(service.getAdminChargeOrg(7L, "15", false).hasAllOrgPerm());
        assertEquals(List.of(4L), service.getAdminExtraUser(8L));
        // The mode in paraMap wins over the global switch: the group's extra users.
        assertEquals(List.of(4L), service.getAdminExtraUserWithParaMap(2L, oldMode(false)));
        // Old-mode admins hold the function permissions of their admin type in the enabled scheme.
        Map<String, Boolean> items = new HashMap<>();
        // The map is filled per asked item: user 8 gets VIEW but not ADD.
        service.checkAdminPermItems(8L, SYS, MAT, Set.of(VIEW, ADD), items);
        assertEquals(Map.of(VIEW, true, ADD, false), items);
        // The short app id "sys" still reaches the same app, and the reused map now has ADD set to
        // true for user 7.
        service.checkAdminPermItems(7L, "sys", MAT, Set.of(ADD), items);
        assertTrue(items.get(ADD));
        assertEquals(List.of(SYS), service.getAdminChargeApps(8L));
        // Old mode: view "01" updates the admin orgs, other views the business units.
        assertTrue(service.updateAdminChargeOrgs(100L, List.of(104L), "01", true) && service.updateAdminChargeOrgs(101L, List.of(103L), "15", true));
        assertEquals(set(100L, 104L), new HashSet<>(service.getAdminChargeOrg(8L, "01", false).getHasPermOrgs()));
        assertEquals(set(101L, 103L), new HashSet<>(service.getAdminChargeOrg(8L, "15", false).getHasPermOrgs()));
    }

    @Test
    public void ranges() {
        // View "01": the admin orgs of the range; other views: the business units, suborgs included when asked.
        assertFalse(service.getAdminChargeOrg(2L, "01", false).hasAllOrgPerm());
        // User 2's business units in view "15" are 101, 102 and 103.
        assertEquals(set(101L, 103L, 102L), new HashSet<>(service.getAdminChargeOrg(2L, "15", false).getHasPermOrgs()));
        // A null paraMap gives user 2 only org 101 in view "01".
        assertEquals(List.of(101L), service.getAdminChargeOrgWithParaMap(2L, "01", false, null).getHasPermOrgs());
        assertEquals(4, service.getAdminChargeOrgAndBizUnit(2L).getHasPermOrgs().size());
        // With suborgs asked, user 1 has all-org permission and the result still lists the
        // fixture's 5 orgs.
        HasPermOrgResult all = service.getAdminChargeOrg(1L, "15", true);
        assertTrue(all.hasAllOrgPerm());
        assertEquals(5, all.getHasPermOrgs().size());
        assertEquals(List.of(4L), service.getAdminExtraUser(2L));
        // For user 2, the users beyond his charged orgs equal his extra users.
        assertEquals(List.of(4L), service.getUserBeyondChargeOrg(2L));
        assertEquals(List.of(), service.getAdminExtraUserWithParaMap(1L, oldMode(false)));
        assertEquals(List.of(SYS), service.getAdminChargeApps(2L, null));
        AdminAppResult apps = service.getAdminApps(2L);
        assertTrue(apps.needAdminAppRange());
        assertEquals(List.of(SYS), apps.getAppIds());
        // System admin 1 needs no app range.
        assertFalse(service.getAdminApps(1L, true).needAdminAppRange());
        // A new org under an org of a range (without its suborgs) joins that range, and leaves it again.
        assertTrue(service.updateAdminChargeOrgs(102L, List.of(104L), true));
        assertTrue(service.getAdminChargeOrgs(2L).contains(104L));
        // The same update with false takes 104 out of user 2's range again.
        assertTrue(service.updateAdminChargeOrgs(102L, List.of(104L), "15", false));
        assertFalse(service.getAdminChargeOrgs(2L).contains(104L));
        Map<String, Boolean> items = new HashMap<>();
        service.checkAdminPermItems(2L, SYS, MAT, Set.of(VIEW, ADD), items);
        // Org admin 2 gets VIEW through the admin items but not ADD.
        assertEquals(Map.of(VIEW, true, ADD, false), items);
    }

    @Test
    public void chargedUsers() {
        // Both ways of asking give users 4 and 5 for admin 2.
        assertEquals(set(5L, 4L), new HashSet<>(service.getAdminChargeUser(2L, true).getUserIDs()));
        assertEquals(set(5L, 4L), new HashSet<>(service.getAdminChargeUsers(2L)));
        assertEquals(8, service.getAdminChargeUser(1L, true).getUserIDs().size());
        // A non-admin gets an empty list, not null.
        assertEquals(List.of(), service.getAdminChargeUser(3L, true).getUserIDs());
    }

    /**
     * Row i of the result holds ids[i] in the given field.
     */
    private static List<DynamicObject> rows(String field, long... ids) {
        List<DynamicObject> rows = new ArrayList<>();
        for (long id : ids) {
            DynamicObject row = BusinessDataServiceHelper.newDynamicObject("ad_row");
            row.set(field, id);
            rows.add(row);
        }
        return rows;
    }

    @Test
    public void hints() {
        FormView view = new FormView();
        // Orgs by row index: 0→101, 1→100, 2→100, 3→103, 4→100, 5→100.
        FormDataModel model = new FormDataModel(rows("org", 101, 100, 100, 103, 100, 100), Map.of());
        // result[0] holds the in-range indexes and result[1] the out-of-range ones; org 100 is
        // outside user 2's range, so rows 1, 2, 4 and 5 fall out.
        int[][] result = service.checkAdminChargeOrgsAndHint(model, view, null, "org", new int[] { 0, 1, 2, 3, 4, 5 }, 2L, "删除");
        assertEquals("[0, 3]", Arrays.toString(result[0]));
        assertEquals("[1, 2, 4, 5]", Arrays.toString(result[1]));
        // With four out-of-range rows, the hint names three orgs and then gives the total of 4.
        assertEquals(List.of("“Root”，“Root”，“Root”等4个组织不在当前管理员的管辖范围内，无法删除。"), view.getErrorNotifications());
        result = service.checkAdminChargeOrgsAndHint(model, view, null, "org", new int[] { 0, 1 }, 2L, "删除");
        // One out-of-range row gets the single-org wording; notifications pile up on the same
        // view, so it is the second.
        assertEquals("组织：“Root”不在当前管理员的管辖范围内，无法删除。", view.getErrorNotifications().get(1));
        result = service.checkAdminChargeOrgsAndHint(model, view, null, "org", new int[] { 1 }, 1L, "删除");
        assertEquals("[1]", Arrays.toString(result[0]));
        // When every row is in range, result[1] is null rather than empty.
        assertNull(result[1]);

        // A fresh view so that the notification list starts empty.
        view = new FormView();
        model = new FormDataModel(rows("user", 5, 3), Map.of());
        result = service.checkAdminChargeUsersAndHint(model, view, null, "user", new int[] { 0, 1 }, 2L, "删除");
        // User 3 at index 1 is outside admin 2's range.
        assertEquals("[1]", Arrays.toString(result[1]));
        DynamicObjectCollection entry = BusinessDataServiceHelper.newDynamicObject("ad_row").getDynamicObjectCollection("entryentity");
        for (long id : new long[] { 4, 3, 3, 3, 3 }) {
            DynamicObject row = new DynamicObject(entry.getDynamicObjectType());
            row.set("user", id);
            entry.add(row);
        }
        model = new FormDataModel(List.of(), Map.of("entryentity", entry));
        // This overload checks rows of the named entry; the users by index are 4, 3, 3, 3, 3, so
        // only index 0 is in range.
        result = service.checkAdminChargeUsersAndHint(model, view, "entryentity", null, "user", new int[] { 0, 1, 2, 3, 4 }, 2L, "删除");
        assertEquals("[0]", Arrays.toString(result[0]));
        // The first hint comes from the header check (one user), the second from the entry check
        // (four users, three named plus the count).
        assertEquals(List.of("用户：“Cat”不在当前管理员的管辖范围内，无法删除。", "“Cat”，“Cat”，“Cat”等4个用户不在当前管理员的管辖范围内，无法删除。"),
                view.getErrorNotifications());
    }

    @Test
    public void management() {
        // Joining group 501 makes user 3 an org administrator.
        assertTrue(service.addOrDelAdmin(Set.of(3L), 501L, true).isOk());
        assertEquals(AdminType.OrgAdministrator, service.getAdminType(3L));
        // Exactly one admin_add log row is written.
        assertEquals(1, QueryServiceHelper.query("perm_log", "id", new QFilter[] { new QFilter("busitype", "=", "admin_add") }).size());
        assertTrue(service.addOrDelAdmin(Set.of(3L), 501L, false).isOk());
        assertFalse(service.isAdminUser(3L));
        // An unknown user is refused by the operation's own check.
        assertFalse(service.addOrDelAdmin(Set.of(999L), 501L, true).isOk());

        AdminGroupReq req = new AdminGroupReq();
        req.setParent(501L);
        req.setNumber("org2");
        req.setName("Org2");
        PermResult added = service.addOrDelAdminGroup("add", req);
        // An added group's id is returned as the result data.
        Long groupId = (Long) added.getData();
        DynamicObject group = BusinessDataServiceHelper.loadSingle(groupId, "perm_admingroup");
        // The long number extends the parent's by the new number: 501 has "org.org1", so the child
        // gets "org.org1.org2".
        assertEquals("org.org1.org2", group.getString("longnumber"));
        // The child takes the parent's admin type 20.
        assertEquals(20L, group.getLong("admintype"));
        // A group under a domain group is a domain group of the same domain.
        assertTrue(group.getBoolean("isdomain"));
        assertEquals(900L, group.getLong("domain.id"));
        req.setId(groupId);
        req.setName("Org two");
        assertTrue(service.addOrDelAdminGroup("update", req).isOk());
        assertEquals("Org two", BusinessDataServiceHelper.loadSingle(groupId, "perm_admingroup").getString("name"));
        assertTrue(service.addOrDelAdminGroup("delete", req).isOk());
        assertNull(BusinessDataServiceHelper.loadSingle(groupId, "perm_admingroup"));
        // An unknown action returns code -1.
        assertEquals(-1, service.addOrDelAdminGroup("move", req).getCode());

        // Function permissions of a group: keys app + entity + item, within the admin type's scheme.
        String addKey = SYS + MAT + ADD;
        // After the key is granted to group 500, user 1 passes the ADD check, and deleting the key
        // takes that away again.
        assertTrue(service.saveAdminGroupPerm("add", 500L, Set.of(addKey), null).isOk());
        assertTrue(service.checkPermission(new CheckPermissionReq(1L, null, SYS, MAT, ADD)).isOk());
        assertTrue(service.saveAdminGroupPerm("delete", 500L, null, Set.of(addKey)).isOk());
        assertFalse(service.checkPermission(new CheckPermissionReq(1L, null, SYS, MAT, ADD)).isOk());
        // Group 501 is refused the same key, and an unknown action is refused as well.
        assertFalse(service.saveAdminGroupPerm("add", 501L, Set.of(addKey), null).isOk());
        assertFalse(service.saveAdminGroupPerm("move", 500L, Set.of(addKey), null).isOk());

        List<AdminInfo> top = service.getTopAdminInfo();
        assertEquals(1, top.size());
        assertEquals(1L, top.get(0).getUserId());
        // User 1 is the only top administrator, with type "10".
        assertEquals("10", top.get(0).getAdminType());
    }

    @Test
    public void adminBranches() {
        // A system admin's answer is final: without the admin permission his own role grant does not count.
        assertTrue(service.checkPermission(new CheckPermissionReq(1L, null, SYS, MAT, VIEW)).isOk());
        // User 1 is refused ADD even though his role grants it.
        assertFalse(service.checkPermission(new CheckPermissionReq(1L, null, SYS, MAT, ADD)).isOk());
        // An org admin without the admin permission falls through to his own grants.
        assertTrue(service.checkPermission(new CheckPermissionReq(2L, null, SYS, MAT, VIEW)).isOk());
        assertTrue(service.checkPermission(new CheckPermissionReq(2L, null, SYS, MAT, ADD)).isOk());
        // User 8 is not an admin in group mode and holds no VIEW grant of his own.
        assertFalse(service.checkPermission(new CheckPermissionReq(8L, null, SYS, MAT, VIEW)).isOk());

        assertTrue(service.getAllPermOrgs(1L, "DIM_ORG", "15", SYS, MAT, VIEW).hasAllOrgPerm());
        // Without the admin permission, system admin 1 gets neither all orgs nor any listed org.
        HasPermOrgResult orgs = service.getAllPermOrgs(1L, "DIM_ORG", "15", SYS, MAT, ADD);
        assertFalse(orgs.hasAllOrgPerm());
        assertEquals(List.of(), orgs.getHasPermOrgs());
        assertEquals(set(101L, 102L, 103L), new HashSet<>(service.getAllPermOrgs(2L, "DIM_ORG", "15", SYS, MAT, VIEW).getHasPermOrgs()));
        // For ADD, user 2's own grant covers only org 101.
        assertEquals(set(101L), new HashSet<>(service.getAllPermOrgs(2L, SYS, MAT, ADD).getHasPermOrgs()));
        // The dimension-object and main-dimension answers match the org answers for the same user
        // and item.
        assertEquals(set(101L, 102L, 103L), new HashSet<>(service.getHasPermDimObjs(2L, SYS, MAT, VIEW).getHasPermDimObjs()));
        assertFalse(service.getHasPermDimObjs(1L, SYS, MAT, ADD).hasAllDimObjPerm());
        assertTrue(service.getAllPermDimObj(1L, SYS, MAT, VIEW).getMainDimension().hasAllOrgPerm());
        assertEquals(set(101L, 102L, 103L),
                new HashSet<>(service.getAllPermDimObj(2L, SYS, MAT, VIEW).getMainDimension().getHasPermOrgs()));
    }

    private Set<String> menus(Long userId, String appId) {
        // The ids of the menus hidden from the user in that app.
        return new HashSet<>(service.getAllNoPermMenuIdsByAppId(userId, appId));
    }

    @Test
    public void menus() {
        // Ordinary user: unpermitted menus, flagged menus, and the parent whose children are all hidden.
        assertEquals(set("m2", "m3", "m4", "p"), menus(3L, SYS));
        // UserMenuService's cache holds the same set after the call.
        assertEquals(set("m2", "m3", "m4", "p"), new HashSet<>(UserMenuService.getCache(3L, SYS)));
        // A new request memoizes the stored menus; clearing the menu caches drops that memo too, so a new role opens
        // m2 (and so p) at once.
        ThreadCache.clear();
        // No menu of app_biz is hidden from user 3.
        assertEquals(Set.of(), service.getUserNoPermMenuByBatchApp(3L, new HashSet<>(Set.of("app_biz"))).get("app_biz"));
        DynamicObject role = BusinessDataServiceHelper.newDynamicObject("perm_userrole");
        role.set("user", 3L);
        role.set("role", "r_add");
        role.set("org", 101L);
        // Grants role r_add to user 3 at org 101.
        SaveServiceHelper.save(new DynamicObject[] { role });
        assertTrue(service.clearAllUserAppCache());
        // The new role opens m2, and with it p, as soon as the user-app caches are cleared.
        assertEquals(set("m3", "m4"), new HashSet<>(UserMenuService.getCache(3L, SYS)));
        // Super user: only the menus flagged for administrators.
        assertEquals(set("m4"), menus(6L, SYS));
        // Org admin: admin function permissions or his own grants open a menu.
        assertEquals(set("m3", "m4"), menus(2L, SYS));
        // System admin: admin function permissions alone; outside the system clouds nothing.
        assertEquals(set("m2", "m3", "p"), menus(1L, SYS));
        // In app_biz only b1 is hidden from system admin 1.
        assertEquals(set("b1"), menus(1L, "app_biz"));
        // With system authority off, a user who is no admin keeps his hidden menus in a system app.
        DB.execute(DBRoute.permission, "update t_perm_setting set fvalue = '0' where fnumber = 'enableSysAuthority'", null);
        assertTrue(service.clearAllUserAppCache());
        assertEquals(set("m3", "m4"), menus(3L, SYS));
    }
}
