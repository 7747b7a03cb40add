/*
 * Checks the read side of PermissionService against one fixture: allow and deny answers, permitted
 * org sets, item maps, visible apps and entities, and role lookups for a few fixed users. start()
 * restarts ServiceHost from the fixture and fetches the service before every test, and each test
 * only asserts what that fixture yields. Most assertions compare one user across several
 * overloads, which should agree on the same grants. The two tests that save rows call
 * clearAllCache between the save and the re-check, and the changed answer is asserted only after
 * that call.
 */
package kd.bos.permission.service;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.permission.api.HasPermOrgResult;
import kd.bos.permission.api.PermissionService;
import kd.bos.permission.model.CheckDimObjParam;
import kd.bos.permission.model.PermResult;
import kd.bos.permission.model.perm.req.CheckPermissionReq;
import kd.bos.permission.model.perm.req.permctrltype.GetAllHasPermDimObjsReq;
import kd.bos.permission.model.perm.req.user.CheckUserBizAppReq;
import kd.bos.permission.model.perm.req.user.GetUidByPermItemReq;
import kd.bos.permission.model.perm.req.user.GetUsableEntitiesInfoReq;
import kd.bos.permission.model.perm.req.userrole.GetDimIdRoleIdSetMapReq;
import kd.bos.service.ServiceFactory;
import kd.bos.service.ServiceHost;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

// User 2: role r1 on org 101 with sub-orgs (103, frozen 104) in app_a, a direct view grant on 102 in app_b, new
// disabled on 103, role r2 on 100 expired; user 1 is a super user; user 3 holds business role 7 through a group.
class FunctionPermissionTest {

    /**
     * SUPER is the super user and ANN is user 2 from the fixture comment. The literal user 4
     * appears in the tests as a user whom every check below expects to deny.
     */
    private static final long SUPER = 1L, ANN = 2L;
    /**
     * VIEW and NEW are permission item ids, used as opaque keys. A is the app holding r1's grants.
     * BILL carries an org dimension. For ANN, NODIM reports permission on all dimension objects.
     */
    private static final String VIEW = "47150e89000000ac", NEW = "47156aff000000ac", A = "app_a", BILL = "fp_bill", NODIM = "fp_nodim";

    private PermissionService service;

    @BeforeEach
    void start() {
        ServiceHost.start("src/test/resources/funcperm/data.json");
        service = ServiceFactory.getService(PermissionService.class);
    }

    /**
     * Compares as a set, so the order of the returned orgs does not affect the assertions.
     */
    private static Set<Long> ids(HasPermOrgResult result) {
        return new HashSet<>(result.getHasPermOrgs());
    }

    @Test
    void specificPermAndCheckPermission() {
        // Every overload, with or without an app id or the extra "15" argument, must find ANN's
        // grant on BILL. Forms without an app id also reach it.
        assertTrue(service.hasSpecificPerm(ANN, BILL, NEW) && service.hasSpecificPerm(ANN, A, BILL, VIEW)
                && service.hasSpecificPerm(ANN, "15", A, BILL, VIEW) && service.hasNewPermission(ANN, BILL)
                && service.hasNewPermission(ANN, A, BILL) && service.hasViewPermission(ANN, A, BILL) && service.hasViewPermission(ANN, BILL) && service.checkUserEntFuncPerm(BILL, VIEW));
        assertFalse(service.hasSpecificPerm(4L, A, BILL, VIEW));
        // With no org given, the denial text for the dimension-less NODIM lists the app name,
        // entity and item, while the BILL denial carries a different opening.
        PermResult denied = service.checkPermission(new CheckPermissionReq(4L, null, A, NODIM, VIEW));
        assertEquals("您没有以下权限：\r\nApp A-fp_nodim-View。", denied.getMsg());
        assertTrue(service.checkPermission(new CheckPermissionReq(4L, null, A, BILL, VIEW)).getMsg().startsWith("无法打开菜单"));
        // An item id that does not exist gets its own message instead of an ordinary denial.
        assertEquals("非法的权限项：bad。", service.checkPermission(new CheckPermissionReq(ANN, null, A, BILL, "bad")).getMsg());
        assertTrue(service.checkPermission(new CheckPermissionReq(SUPER, null, A, BILL, NEW)).isOk());
        assertTrue(service.hasSpecificPerm(SUPER, BILL, VIEW));
    }

    @Test
    void intChecksOnOrgsSubOrgsAndOrgStatus() {
        // The int overloads return 1 for allowed and 0 for denied. Org 101 holds r1 directly.
        assertEquals(1, service.checkPermission(ANN, 101L, A, BILL, VIEW));
        assertEquals(0, service.checkPermission(ANN, 102L, A, BILL, VIEW), "sibling org");
        assertEquals(1, service.checkPermission(ANN, 103L, "15", A, BILL, VIEW), "sub-org");
        // NEW is disabled on 103, so the r1 grant that reaches 103 from 101 does not count for
        // NEW.
        assertEquals(0, service.checkPermission(ANN, 103L, A, BILL, NEW), "disabled grant wins");
        assertEquals(0, service.checkPermission(ANN, 104L, A, BILL, NEW), "frozen org");
        assertEquals(1, service.checkPermission(ANN, 104L, A, BILL, VIEW));
        assertEquals(0, service.checkPermission(SUPER, 104L, A, BILL, NEW), "frozen org, super user");
        assertEquals(1, service.checkPermission(SUPER, 102L, A, BILL, NEW));
        // Org 101 passes and 102 fails in app_a, yet the map overload returns 1, so one passing
        // org is enough.
        assertEquals(1, service.checkPermission(ANN, Map.of(102L, "15", 101L, "15"), A, BILL, VIEW));
        // Both orgs fail: 100's role has expired and 102's grant belongs to app_b.
        assertEquals(0, service.checkPermission(ANN, "bos_org", List.of(100L, 102L), A, BILL, VIEW));
        assertEquals(1, service.checkPermission(ANN, "bos_org", Map.of(103L, "15"), A, BILL, VIEW, true));
        assertEquals(1, service.checkFunctionPermission(ANN, 102L, BILL, VIEW), "the direct grant of the second app");
        assertEquals(0, service.checkFuncPermByDim(ANN, 100L, BILL, VIEW, "bos_org"), "expired role");
    }

    @Test
    void permOrgsMergeCheckApps() {
        // VIEW yields 101 plus its sub-orgs 103 and 104. NEW yields only 101, because 103 has a
        // disabled grant and 104 is frozen.
        assertEquals(Set.of(101L, 103L, 104L), ids(service.getAllPermOrgs(ANN, "15", A, BILL, VIEW)));
        assertEquals(Set.of(101L), ids(service.getAllPermOrgs(ANN, "15", A, BILL, NEW)));
        // An empty app id, or an overload with no app, merges app_b's grant, which adds 102.
        assertEquals(Set.of(101L, 102L, 103L, 104L), ids(service.getAllPermOrgs(ANN, "15", "", BILL, VIEW)));
        assertEquals(Set.of(101L, 102L, 103L, 104L), ids(service.getAllPermOrgs(ANN, BILL, VIEW)));
        assertEquals(Set.of(101L, 102L, 103L, 104L), new HashSet<>(service.getAllPermissionOrgs(ANN, BILL, VIEW)));
        assertEquals(Set.of(101L, 103L, 104L), ids(service.getAppointFieldPermOrgs(ANN, A, BILL, VIEW, "org")));
        assertEquals(List.of(101L), service.getAuthorizedBizOrg(ANN, "01", "app_all", "fp_notice", VIEW).getHasPermOrgs());
        GetAllHasPermDimObjsReq req = new GetAllHasPermDimObjsReq();
        req.setUserId(ANN);
        req.setAppId(A);
        req.setEntityNum(BILL);
        req.setPermItemId(VIEW);
        assertEquals(Set.of(101L, 103L, 104L), ids(service.getAuthorizedBizOrg(req)));
        assertEquals(4, service.getHasPermUsedOrgs(BILL, VIEW).size());
        // The super user gets the all-orgs flag. The overloads with trailing true flags instead
        // return an explicit list of five orgs.
        assertTrue(service.getAllPermOrgs(SUPER, "15", A, BILL, VIEW).hasAllOrgPerm());
        // Limiting the view to "01" drops the sub-orgs 103 and 104.
        assertEquals(List.of(101L), service.getAllPermOrgs(ANN, Set.of("01"), A, BILL, VIEW).getHasPermOrgs(), "sub-orgs in view 01 only");
        assertEquals(5, service.getAllPermOrgs(SUPER, "15", A, BILL, VIEW, true).getHasPermOrgs().size());
        assertEquals(5, service.getAllPermOrgs(SUPER, "15", A, BILL, VIEW, true, true).getHasPermOrgs().size());
        assertEquals(5, service.getAllPermissionOrgs(SUPER, A, BILL, VIEW).size());
    }

    @Test
    void dimObjsAndEntityWithoutDimension() {
        // The dimension-object queries for A and BILL return the same three orgs as
        // getAllPermOrgs.
        assertEquals(Set.of(101L, 103L, 104L), ids(service.getAllPermDimObj(ANN, A, BILL, VIEW).getMainDimension()));
        assertEquals(Set.of(101L, 103L, 104L), new HashSet<>(service.getHasPermDimObjs(ANN, A, BILL, VIEW).getHasPermDimObjs()));
        assertEquals(Set.of(101L, 103L, 104L), new HashSet<>(service.getHasPermDimObjs(ANN, A, "bos_org").getHasPermDimObjs()));
        // The user-wide queries are not tied to app_a, so 102 from app_b is included.
        assertEquals(Set.of(101L, 102L, 103L, 104L), new HashSet<>(service.getUserHasPermDimObjs(ANN, "bos_org").getHasPermDimObjs()));
        assertEquals(Set.of(101L, 102L, 103L, 104L), ids(service.getUserHasPermOrgs(ANN)));
        assertEquals(Set.of(101L, 102L, 103L, 104L), ids(service.getUserHasPermOrgs(ANN, true)));
        assertEquals(Set.of(101L, 102L, 103L, 104L), new HashSet<>(service.getUserOrgs(ANN)));
        // NODIM has no dimension, so ANN's grant on it is reported as covering all dimension
        // objects. User 4 does not get this.
        assertTrue(service.getHasPermDimObjs(ANN, A, NODIM, VIEW).hasAllDimObjPerm());
        assertFalse(service.getHasPermDimObjs(4L, A, NODIM, VIEW).hasAllDimObjPerm());
        assertEquals(5, service.getUserHasPermOrgs(SUPER, true).getHasPermOrgs().size());
        assertTrue(service.getAllPermDimObj(SUPER, A, BILL, VIEW).getMainDimension().hasAllOrgPerm());
    }

    @Test
    void checkPermissionBatch() {
        // Loads every BILL row with its org so the service can build one CheckDimObjParam per
        // bill.
        DynamicObject[] bills = BusinessDataServiceHelper.load(BILL, "id, org", new QFilter[0]);
        List<CheckDimObjParam> params = new ArrayList<>(service.getDynCheckDimObjParamMap(bills).values());
        // checkPermissionBatch returns only the params that fail. In app_a only bill 2 fails.
        List<CheckDimObjParam> denied = service.checkPermissionBatch(ANN, A, BILL, VIEW, params);
        assertEquals(List.of(2L), denied.stream().map(CheckDimObjParam::getId).collect(Collectors.toList()));
        params = new ArrayList<>(service.getPkCheckDimObjParamMap(BILL, Set.of(1L, 2L)).values());
        // With no app and the true flag, app_b's grant also counts, so bill 2 passes and nothing
        // is returned.
        assertTrue(service.checkPermissionBatch(ANN, null, BILL, VIEW, params, true).isEmpty(), "app_b allows bill 2");
        assertTrue(service.checkPermissionBatch(SUPER, A, BILL, NEW, params).isEmpty());
    }

    @Test
    void permItems() {
        // On 103, NEW is false because of the disabled grant. The org-less overloads report both
        // items true.
        assertEquals(Map.of(VIEW, true, NEW, false), service.getHasPermItems(ANN, 103L, 0L, A, BILL));
        assertEquals(Map.of(VIEW, true, NEW, true), service.getHasPermItems(ANN, A, BILL));
        assertEquals(Map.of(VIEW, true, NEW, true), service.getHasPermItems(ANN, null, BILL));
        assertEquals(Map.of(VIEW, true, NEW, true), service.getListViewHasPermBtnList(ANN, A, BILL));
        // The bill-view overload denies both items when the third argument is 0, and allows both
        // when it is 101.
        assertEquals(Map.of(VIEW, false, NEW, false), service.getBillViewHasPermBtnList(ANN, 102L, 0L, A, BILL));
        assertEquals(Map.of(VIEW, true, NEW, true), service.getBillViewHasPermBtnList(ANN, 102L, 101L, A, BILL));
        assertEquals(Map.of(VIEW, false, NEW, false), service.getMultiPermItemInfos(4L, A, BILL));
        // Only the items asked for come back as keys. A null item set with false returns every
        // item.
        assertEquals(Map.of(NEW, true), service.checkMultiPermItemInfos(ANN, A, BILL, Set.of(NEW)));
        assertEquals(Map.of(VIEW, true), service.checkMultiPermItemInfos(ANN, BILL, Set.of(VIEW)));
        assertEquals(Map.of(VIEW, true, NEW, true), service.checkMultiPermItemInfos(ANN, BILL, null, false));
        assertEquals(Map.of(VIEW, true, NEW, true), service.getHasPermItems(SUPER, 102L, 0L, A, BILL));
    }

    @Test
    void appsAndUsers() {
        // app_all is left out for ANN and reported separately by getAppBlackSet.
        assertEquals(Set.of(A, "app_b"), new HashSet<>(service.getUserBizApps(ANN)), "app_all is blacklisted for dept 101");
        assertEquals(Set.of("app_all"), service.getAppBlackSet(ANN));
        assertTrue(service.checkUserBizApp(ANN, "a") && service.checkUserBizApp(ANN, "app_c"), "app number; gray group");
        assertTrue(service.checkUserBizApp(new CheckUserBizAppReq(ANN, "a")).isOk(), "app number in a request");
        // An app the user may not use produces a message naming that app. The super user passes
        // the same request.
        assertEquals("无应用“app_d”的权限。", service.checkUserBizApp(new CheckUserBizAppReq(ANN, "app_d")).getMsg());
        assertTrue(service.checkUserBizApp(new CheckUserBizAppReq(SUPER, "app_d")).isOk());
        assertEquals(3, service.getUserBizApps(SUPER).size());
        // User 3 counts as a user of app_a through the business role held via a group.
        assertEquals(Set.of(SUPER, ANN, 3L), service.getAppUser(A));
        assertEquals(Set.of(SUPER, ANN), service.getUidByPermItem(new GetUidByPermItemReq(A, BILL, NEW)));
    }

    @Test
    void usableEntities() {
        // The result is a JSON tree of apps, each with its entities as children.
        String tree = service.getUsableEntitiesInfo(ANN);
        assertTrue(tree.contains("\"id\":\"app_b\",\"name\":\"App B\",\"children\":[{\"id\":\"fp_bill\""), tree);
        assertTrue(tree.contains("fp_nodim") && tree.contains("fp_open") && tree.contains("fp_notice"), "all-user app: " + tree);
        assertFalse(service.getUsableEntitiesInfo(4L).contains(BILL));
        assertTrue(service.getUsableEntitiesInfo(SUPER).contains(BILL));
        // getUserEntNums takes no user and returns only BILL here.
        assertEquals(Set.of(BILL), service.getUserEntNums());
        assertFalse(service.getUsableEntitiesInfo(new GetUsableEntitiesInfoReq(ANN, null, Set.of("app_b"))).contains(A));
    }

    @Test
    void roles() {
        // Only r1 counts for ANN, and it maps to org 101 in both role-by-org views.
        assertEquals(Set.of("r1"), service.getRolesByUser(ANN), "r2 has expired");
        assertEquals(Map.of(101L, Set.of("r1")), service.getOrgRolesByUser(ANN));
        assertEquals(Map.of(101L, Set.of("r1")), service.getDimIdRoleIdSetMap(new GetDimIdRoleIdSetMapReq(ANN, "bos_org")));
        // Org 103 inherits r1 through 101's sub-org grant.
        assertEquals(Set.of("r1"), service.getRoles(ANN, 103L));
        assertTrue(service.getRoles(ANN, 102L).isEmpty(), "r1 is held on model 102, not on org 102");
        assertEquals("R1", service.getRoleInfos("r1").getNumber());
        assertEquals(List.of(ANN), service.getUsersByRoleID("r1"));
        assertEquals(List.of(ANN), service.getUsersByRoleNum("R1"));
        // Maps each app to the entities r1 holds permissions on.
        assertEquals(Set.of(BILL, NODIM), new HashSet<>(service.getAppEntityByRoleSet(Set.of("r1")).get(A)));
        assertEquals(List.of(7L), service.getUserBizRoles(3L));
        assertTrue(service.hasSpecificPerm(3L, A, NODIM, VIEW), "business role through a user group");
        assertTrue(service.getRolesByUser(SUPER).isEmpty());
    }

    @Test
    void timeRangeOnlyWithValidation() {
        // This denial comes from r2's expired time range on org 100.
        assertEquals(0, service.checkPermission(ANN, 100L, A, BILL, VIEW));
        // Takes the first perm_setting row and sets its value to "0". After the cache is cleared
        // the same check passes, so r2's time range is enforced only while that row keeps its
        // fixture value.
        DynamicObject setting = BusinessDataServiceHelper.load("perm_setting", "id, value", new QFilter[0])[0];
        setting.set("value", "0");
        SaveServiceHelper.save(new DynamicObject[] { setting });
        service.clearAllCache();
        assertEquals(1, service.checkPermission(ANN, 100L, A, BILL, VIEW));
    }

    @Test
    void grantAddedThroughStoreCountsAfterClearAllCache() {
        // User 4 has no grant on 102 at first. A perm_userrole row binding r1 on 102 with the
        // bos_org dimension, saved and followed by clearAllCache, changes the answer to 1.
        assertEquals(0, service.checkPermission(4L, 102L, A, BILL, VIEW));
        DynamicObject grant = BusinessDataServiceHelper.newDynamicObject("perm_userrole");
        grant.set("user", 4L);
        grant.set("role", "r1");
        grant.set("org", 102L);
        grant.set("dimtype", "bos_org");
        SaveServiceHelper.save(new DynamicObject[] { grant });
        service.clearAllCache();
        assertEquals(1, service.checkPermission(4L, 102L, A, BILL, VIEW));
    }
}
