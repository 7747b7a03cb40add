/*
 * Tests metadata-driven queries of PermissionService against a store loaded from one JSON fixture.
 * The queries cover binding permissions, which apps check an entity, app and form lookups,
 * anonymous access, assist dimensions, view scheme settings, check-entity mappings and stored
 * switches. Several tests write to the store and then read back the same rows, so each one relies
 * on the @BeforeEach method giving it the fixture's starting state.
 */
package kd.bos.permission.service;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;
import java.util.Map;
import java.util.Set;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.orm.query.QFilter;
import kd.bos.permission.api.PermissionService;
import kd.bos.permission.model.CheckDimObjParam;
import kd.bos.permission.model.SaveEntityMapInfo;
import kd.bos.permission.model.perm.req.app.GetExtAppAndOrgnlAppRelReq;
import kd.bos.permission.model.perm.req.form.GetAppIdByFormNumReq;
import kd.bos.service.ServiceFactory;
import kd.bos.service.ServiceHost;
import kd.bos.servicehelper.QueryServiceHelper;

class MetadataJobsTest {

    /**
     * Permission item ids. A name lookup of VIEW returns 查看 in appAndFormQueries, and ADD_NEW is
     * the item passed to hasBindingFunctionPerm.
     */
    private static final String VIEW = "47150e89000000ac";
    private static final String ADD_NEW = "47156aff000000ac";

    private PermissionService service;

    /**
     * Runs before every test, so each test asks a service started over the same fixture file.
     */
    @BeforeEach
    void start() {
        ServiceHost.start("src/test/resources/metadata/data.json");
        service = ServiceFactory.getService(PermissionService.class);
    }

    /**
     * pm_order has no add-new binding yet still counts as having a binding function. Unknown form
     * numbers give false rather than an error.
     */
    @Test
    void bindingAndUnboundOpen() {
        assertTrue(service.isBindingAddNewPerm("bd_material"));
        assertTrue(service.isBindingViewPerm("bd_material_list"));
        assertFalse(service.isBindingAddNewPerm("pm_order"));
        assertTrue(service.hasBindingFunctionPerm("pm_order"));
        assertFalse(service.hasBindingFunctionPerm("pm_note"));
        assertFalse(service.hasBindingFunctionPerm("nosuch"));
        assertTrue(service.hasBindingFunctionPerm("bd_material_list", ADD_NEW));
        assertFalse(service.hasBindingFunctionPerm("pm_order", ADD_NEW));
        // The exemption is looked up per app and entity pair, so pm_order is still checked under
        // app_all.
        assertTrue(service.notNeedCheckPermForEntityInApp("app_pm", "pm_note"));
        assertFalse(service.notNeedCheckPermForEntityInApp("app_bd", "bd_material"));
        assertTrue(service.notNeedCheckPermForEntityInApp("all", "all_notice"));
        assertFalse(service.notNeedCheckPermForEntityInApp("app_all", "pm_order"));
    }

    /**
     * Apps come back in a fixed order, with the entity's own app first: bd_material_list gives
     * app_bd, then app_pm. An empty number gives an empty list, not null.
     */
    @Test
    void checkPermAppOfEntity() {
        assertEquals(List.of("app_bd", "app_pm"), service.getAllCheckPermAppIds("bd_material_list"));
        assertEquals(List.of("app_pm", "app_all"), service.getAllCheckPermAppIds("pm_order"));
        assertTrue(service.getAllCheckPermAppIds("").isEmpty());
        // Adding to a returned list must not change the next result, so each call hands back a
        // list that is detached from any cache.
        service.getAllCheckPermAppIds("pm_order").add("app_x");
        assertEquals(2, service.getAllCheckPermAppIds("pm_order").size());
        // The result is {entity, app} to check against. A null app falls back to app_bd, the short
        // id pm is widened to app_pm, and app_all also gives app_bd.
        assertArrayEquals(new String[] { "bd_material", "app_bd" }, service.changeCheckPermEntity("bd_material", null));
        assertArrayEquals(new String[] { "bd_material", "app_pm" }, service.changeCheckPermEntity("bd_material", "app_pm"));
        assertArrayEquals(new String[] { "bd_material", "app_pm" }, service.changeCheckPermEntity("bd_material", "pm"));
        assertArrayEquals(new String[] { "bd_material", "app_bd" }, service.changeCheckPermEntity("bd_material", "app_all"));
        assertArrayEquals(new String[] { "bd_material", "app_bd" }, service.changeCheckPermEntity("pm_order", "pmx"));
        assertArrayEquals(new String[] { "pm_order", "app_pm" }, service.changeCheckPermEntity("pm_order", "app_pm"));
        // Only pm_order is mapped under app_all in the all-user map, which matches the second app
        // returned for it above.
        assertEquals(Map.of("app_all", List.of("pm_order")), service.getCheckPermAllUserAppEntMap());
    }

    /**
     * Batch lookups drop keys they cannot resolve. nosuch gets no entry in the form map, and
     * app_bd gets none in the extension map, while both app_pmx and the short id pmx map to
     * app_pm.
     */
    @Test
    void appAndFormQueries() {
        GetAppIdByFormNumReq formReq = new GetAppIdByFormNumReq();
        formReq.setEntityNumSet(Set.of("bd_material_list", "pm_order", "nosuch"));
        assertEquals(Map.of("bd_material_list", "app_bd", "pm_order", "app_pm"), service.getAppIdByFormNum(formReq));
        GetExtAppAndOrgnlAppRelReq appReq = new GetExtAppAndOrgnlAppRelReq();
        appReq.setAppIdSet(Set.of("app_pmx", "app_bd", "pmx"));
        assertEquals(Map.of("app_pmx", "app_pm", "pmx", "app_pm"), service.getExtAppAndOrgnlAppRel(appReq));
        // With the first flag true, the short number bd comes back instead of app_bd.
        assertEquals(List.of("app_bd"), service.queryAllSysApp(false, false));
        assertEquals(List.of("bd"), service.queryAllSysApp(true, false));
        // getPermControlType is keyed by entity number, and each value carries its dimension, here
        // DIM_ORG for bd_material. Name lookups by an unknown number or id give null.
        assertEquals(Set.of("bd_material", "pm_order", "pm_note", "all_notice"), service.getPermControlType().keySet());
        assertEquals("DIM_ORG", service.getPermControlType().get("bd_material").getDimension());
        assertEquals("组织", service.getPermCtrlTypeNameByNumber("DIM_ORG"));
        assertNull(service.getPermCtrlTypeNameByNumber("DIM_X"));
        assertEquals("查看", service.getPermItemNameById(VIEW));
        assertEquals("新增", service.getPermItemNameByNumber("addnew"));
        assertNull(service.getPermItemNameById("nosuch"));
    }

    /**
     * The answer depends on the current RequestContext user: the same form is refused for user 1
     * and allowed for -1.
     */
    @Test
    void anonymousAccessAndAssistDimension() {
        assertFalse(service.isAnonymousUserAccess("bd_material_list"));
        RequestContext.get().setUserId("-1");
        assertTrue(service.isAnonymousUserAccess("bd_material_list"));
        assertFalse(service.isAnonymousUserAccess("pm_order"));
        assertFalse(service.isAnonymousUserAccess("nosuch"));
        // Restores user 1 so the dimension lookups below run as the ordinary user.
        RequestContext.get().setUserId("1");

        // The map goes from primary key to dimension values. Row 1 of bd_material_list has org 100
        // and assist org 101. Row 2 of pm_order has org 100 and no assist org, so that getter
        // gives null rather than 0.
        CheckDimObjParam material = service.getPkCheckDimObjParamMap("bd_material_list", Set.of(1L)).get(1L);
        assertEquals(100L, material.getDimensionOrg());
        assertEquals(101L, material.getAssistDimensionOrg());
        CheckDimObjParam order = service.getPkCheckDimObjParamMap("pm_order", Set.of(2L)).get(2L);
        assertEquals(100L, order.getDimensionOrg());
        assertNull(order.getAssistDimensionOrg());
    }

    /**
     * Reads orgfunc from the single app_pm view scheme row for an entity. The app-level row is
     * stored with a single space as its entity, and any row count other than one fails the test.
     */
    private long orgFunc(String entity) {
        DynamicObjectCollection rows = QueryServiceHelper.query("perm_custviewscheme", "orgfunc",
                new QFilter[] { new QFilter("bizapp", "=", "app_pm"), new QFilter("bizobject", "=", entity) });
        assertEquals(1, rows.size());
        return rows.get(0).getLong("orgfunc");
    }

    /**
     * Before any write, pm_order under app_pm reads 16, an entity or app with no row reads 15, and
     * the short id pm reads 10. An empty app or a null scheme is refused with false.
     */
    @Test
    void viewSchemeConfiguration() {
        assertEquals(16L, service.queryViewSchemeCfg("app_pm", "pm_order"));
        assertEquals(7L, service.queryViewSchemeCfg("app_bd", "bd_material"));
        assertEquals(15L, service.queryViewSchemeCfg("app_all", "all_notice"));
        assertEquals(15L, service.queryViewSchemeCfg("app_pm", "pm_note"));
        assertEquals(10L, service.queryViewSchemeCfg("pm"));
        assertEquals(15L, service.queryViewSchemeCfg("app_all"));
        assertEquals(15L, service.queryViewSchemeCfg("nosuch"));
        assertFalse(service.setOrgFuncAndViewScheme("", 2L));
        assertFalse(service.setOrgFuncAndViewScheme("app_pm", (Long) null));

        // Setting only the app-level scheme to 2 leaves orgfunc 20 on the app row and makes
        // pm_order report 2 instead of 16, so an app-level write outranks the entity row.
        assertTrue(service.setOrgFuncAndViewScheme("app_pm", 2L));
        assertEquals(20L, orgFunc(" "));
        assertEquals(2L, service.queryViewSchemeCfg("app_pm", "pm_order"));
        assertEquals(2L, service.queryViewSchemeCfg("app_pm"));
        // The three-argument form also writes orgfunc, 6 here, on the app row.
        assertTrue(service.setOrgFuncAndViewScheme("app_pm", 6L, 2L));
        assertEquals(6L, orgFunc(" "));
        // Entity-level writes then win over the app value again, giving 5 and 3 for pm_order. The
        // form without orgfunc sets it to 40 instead of keeping 5, and bd_material under app_bd
        // keeps 7 throughout.
        assertTrue(service.setOrgFuncAndViewScheme("app_pm", "pm_order", 5L, 3L));
        assertEquals(5L, orgFunc("pm_order"));
        assertEquals(3L, service.queryViewSchemeCfg("app_pm", "pm_order"));
        assertTrue(service.setOrgFuncAndViewScheme("app_pm", "pm_order", 4L));
        assertEquals(40L, orgFunc("pm_order"));
        assertEquals(4L, service.queryViewSchemeCfg("app_pm", "pm_order"));
        assertEquals(7L, service.queryViewSchemeCfg("app_bd", "bd_material"));

        // A delete reports whether a row was removed, so a second delete gives false. Removing the
        // entity row makes pm_order fall back to the app value 2. Removing the app row brings back
        // 16 and 10, the values read before the first write.
        assertTrue(service.deleteViewSchemeCfg("app_pm", "pm_order"));
        assertFalse(service.deleteViewSchemeCfg("app_pm", "pm_order"));
        assertEquals(2L, service.queryViewSchemeCfg("app_pm", "pm_order"));
        assertTrue(service.deleteViewSchemeCfg("app_pm"));
        assertFalse(service.deleteViewSchemeCfg("app_pm"));
        assertEquals(16L, service.queryViewSchemeCfg("app_pm", "pm_order"));
        assertEquals(10L, service.queryViewSchemeCfg("app_pm"));
    }

    /**
     * The store starts with one mapping. A save with true widens short ids, bd to app_bd and pm to
     * app_pm, and changeCheckPermEntity then sends bd_material checks to pm_order in app_pm.
     */
    @Test
    void checkPermEntityMap() {
        assertEquals(1, service.getAllCheckPermEntityMap().size());
        assertTrue(service.saveCheckPermEntMap(List.of(new SaveEntityMapInfo("bd_material", "bd", "pm_order", "pm")), true).isOk());
        assertArrayEquals(new String[] { "pm_order", "app_pm" }, service.changeCheckPermEntity("bd_material", "app_bd"));
        SaveEntityMapInfo saved = service.getAllCheckPermEntityMap().stream()
                .filter(m -> m.getSrcEntNum().equals("bd_material")).findFirst().get();
        assertEquals("app_bd", saved.getSrcAppId());
        assertEquals("app_pm", saved.getCheckAppId());
        assertEquals(2, service.getAllCheckPermEntityMap().size());

        // A save with false and no check target still succeeds, and the mapping count drops from 2
        // to 1, while app_pmx still resolves to pm_order in app_pm. An empty list is refused, and
        // so is a true save without a check entity.
        assertTrue(service.saveCheckPermEntMap(List.of(new SaveEntityMapInfo("pm_order", "app_pmx", null, null)), false).isOk());
        assertEquals(1, service.getAllCheckPermEntityMap().size());
        assertArrayEquals(new String[] { "pm_order", "app_pm" }, service.changeCheckPermEntity("pm_order", "app_pmx"));
        assertFalse(service.saveCheckPermEntMap(List.of(), true).isOk());
        assertFalse(service.saveCheckPermEntMap(List.of(new SaveEntityMapInfo("pm_order", "pm", null, null)), true).isOk());
    }

    /**
     * Changes written straight to t_perm_setting show at once in isEnableValidateTime,
     * isEnableSingleBizRole and hasEnableOldDataRule; 0 reads as false, and both 1 and true read
     * as true. hasEnableOldAdmin keeps returning true after its row becomes 0, until
     * clearHasEnableOldAdmin drops the cached value.
     */
    @Test
    void settingsFollowTheStore() {
        assertTrue(service.isEnableValidateTime());
        assertFalse(service.isEnableSingleBizRole());
        assertTrue(service.hasEnableOldAdmin());
        assertFalse(service.hasEnableOldDataRule());
        DB.execute(DBRoute.permission, "update t_perm_setting set fvalue = '0' where fnumber in ('enableOldAdmin', 'enableValidateTime')", null);
        DB.execute(DBRoute.permission, "insert into t_perm_setting (fid, fnumber, fvalue) values (9, 'enableOldDataRule', 'true')", null);
        DB.execute(DBRoute.permission, "update t_perm_setting set fvalue = '1' where fnumber = 'enableSingleBizRole'", null);
        assertFalse(service.isEnableValidateTime());
        assertTrue(service.isEnableSingleBizRole());
        assertTrue(service.hasEnableOldDataRule());
        assertTrue(service.hasEnableOldAdmin());
        service.clearHasEnableOldAdmin();
        assertFalse(service.hasEnableOldAdmin());
    }
}
