/*
 * Tests user, business partner and partner-user records, removal of a user's permission rows,
 * entity-to-app relations, privacy statements and cache clearing. Each test runs on a store
 * started fresh from the records fixture. Create calls fill in the record's id. Modify calls take
 * an object holding only the id and the changed fields and leave the other fields as they were.
 * Failures come back as false with a message written to the StringBuilder passed in.
 */
package kd.bos.permission.service;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.orm.query.QFilter;
import kd.bos.permission.api.PermissionService;
import kd.bos.permission.cache.CacheMrg;
import kd.bos.permission.model.Bizpartner;
import kd.bos.permission.model.BizpartnerUser;
import kd.bos.permission.model.User;
import kd.bos.service.ServiceFactory;
import kd.bos.service.ServiceHost;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

class UserRecordsTest {

    /**
     * Per-user permission tables. The fixture has one row in each for users 2 and 3, which the
     * delete tests count.
     */
    private static final String[] USER_TABLES = { "t_perm_userperm", "t_perm_userpermdetail", "t_perm_userrole",
            "t_perm_userbizrole", "t_perm_disfunperm", "t_perm_userfieldperm", "t_perm_userfieldscheme",
            "t_perm_userdataperm", "t_perm_userdatarule", "t_perm_userdatarule_prop", "t_perm_superuser" };

    private PermissionService service;

    @BeforeEach
    void start() {
        ServiceHost.start("src/test/resources/records/data.json");
        service = ServiceFactory.getService(PermissionService.class);
    }

    /**
     * Runs a single-value count on DBRoute.base and returns -1 if no row comes back.
     */
    private static int count(String sql, Object... params) {
        return DB.query(DBRoute.base, sql, params, rs -> rs.next() ? rs.getInt(1) : -1);
    }

    private static User user(String name, String phone, String usertype) {
        User user = new User();
        user.setName(name);
        user.setPhone(phone);
        user.setUsertype(usertype);
        return user;
    }

    /**
     * createUser derives pinyin from the name, here zs and zhangsan for 张三. It also enables the
     * user with status C, sets masterid to the user's own id, records user 1 as creator, and fills
     * in password and end date.
     */
    @Test
    void createModifyAndQueryUser() {
        User user = user("张三", "13800000000", "1");
        StringBuilder error = new StringBuilder();
        assertTrue(service.createUser(user, error), error.toString());
        DynamicObject row = BusinessDataServiceHelper.loadSingle(user.getId(), "bos_user");
        assertEquals("zs", row.getString("simplepinyin"));
        assertEquals("zhangsan", row.getString("fullpinyin"));
        assertEquals("13800000000", row.getString("phone"));
        assertTrue(row.getBoolean("enable"));
        assertEquals("C", row.getString("status"));
        assertEquals(user.getId().longValue(), row.getLong("masterid"));
        assertEquals(1L, row.getLong("creator.id"));
        assertNotNull(row.get("password"));
        assertNotNull(row.get("enddate"));

        // The change carries only the id and phone, so after modifyUser the name and usertype must
        // still read as created, and user 1 is recorded as modifier.
        User change = new User();
        change.setId(user.getId());
        change.setPhone("139");
        assertTrue(service.modifyUser(change, error));
        User read = service.queryUser(user.getId(), error);
        assertEquals("张三", read.getName());
        assertEquals("139", read.getPhone());
        assertEquals("1", read.getUsertype());
        assertEquals(1L, BusinessDataServiceHelper.loadSingle(user.getId(), "bos_user").getLong("modifier.id"));
    }

    /**
     * Each case blanks one field and checks the exact message; a new StringBuilder per case keeps
     * messages from running together. The final count of 3 users shows that no refused call wrote
     * a row.
     */
    @Test
    void createUserRefusesMissingValues() {
        String[][] cases = { { "Ann", "", "1", "user phone不能为空" }, { "", "1", "1", "user name不能为空" },
                { "Ann", "1", null, "usertype不能为空" } };
        for (String[] c : cases) {
            StringBuilder error = new StringBuilder();
            assertFalse(service.createUser(user(c[0], c[1], c[2]), error));
            assertEquals(c[3], error.toString());
        }
        assertEquals(3, QueryServiceHelper.query("bos_user", "id", new QFilter[0]).size());
    }

    /**
     * Modifying the partner's name keeps its number and type, and the partner user is stored with
     * status A.
     */
    @Test
    void bizpartnerAndItsUsers() {
        StringBuilder error = new StringBuilder();
        Bizpartner partner = new Bizpartner();
        partner.setName("Beta");
        partner.setType("2");
        partner.setNumber("P51");
        assertTrue(service.createBizpartner(partner, error));
        Bizpartner change = new Bizpartner();
        change.setId(partner.getId());
        change.setName("Beta Ltd");
        assertTrue(service.modifyBizpartner(change, error));
        Bizpartner read = service.queryBizpartner(partner.getId(), error);
        assertEquals("Beta Ltd", read.getName());
        assertEquals("P51", read.getNumber());
        assertEquals("2", read.getType());

        BizpartnerUser partnerUser = new BizpartnerUser();
        partnerUser.setBizpartner(String.valueOf(partner.getId()));
        partnerUser.setUser("2");
        partnerUser.setUsertype("2");
        partnerUser.setBizpartnertype("1");
        assertTrue(service.createBizpartnerUser(partnerUser, error), error.toString());
        BizpartnerUser changeUser = new BizpartnerUser();
        changeUser.setId(partnerUser.getId());
        changeUser.setUsertype("3");
        assertTrue(service.modifyBizpartnerUser(changeUser, error));
        BizpartnerUser readUser = service.queryBizpartnerUser(partnerUser.getId(), error);
        assertEquals(String.valueOf(partner.getId()), readUser.getBizpartner());
        assertEquals("2", readUser.getUser());
        assertEquals("3", readUser.getUsertype());
        assertEquals("A", BusinessDataServiceHelper.loadSingle(partnerUser.getId(), "bos_bizpartneruser").getString("status"));

        // The delete list mixes the new partner user with fixture row 60, and both are removed.
        // Partner 50 stays, and error stays empty across every call above.
        assertTrue(service.deleteBizpartnerUser(List.of(partnerUser.getId(), 60L), error));
        assertTrue(service.deleteBizpartner(List.of(partner.getId()), error));
        assertFalse(QueryServiceHelper.exists("bos_bizpartneruser", partnerUser.getId()));
        assertFalse(QueryServiceHelper.exists("bos_bizpartneruser", 60L));
        assertFalse(QueryServiceHelper.exists("bd_bizpartner", partner.getId()));
        assertTrue(QueryServiceHelper.exists("bd_bizpartner", 50L));
        assertEquals("", error.toString());

        // A partner with no fields set is refused with the name message.
        StringBuilder refused = new StringBuilder();
        assertFalse(service.createBizpartner(new Bizpartner(), refused));
        assertEquals("bizpartner name不能为空", refused.toString());
    }

    /**
     * Removes user 2 from every table in USER_TABLES while user 3's row in each stays. In
     * t_sec_usergroupstaff, user 2 keeps only the group 83 row out of the three it has in the
     * fixture.
     */
    @Test
    void deleteUserPermissionRemovesOnlyThoseUsers() {
        assertTrue(service.deleteUserPermission(List.of(2L), new StringBuilder()));
        for (String table : USER_TABLES) {
            assertEquals(0, count("select count(*) from " + table + " where fuserid = ?", 2L), table);
            assertEquals(1, count("select count(*) from " + table + " where fuserid = ?", 3L), table);
        }
        assertEquals(1, count("select count(*) from t_sec_usergroupstaff where fuserid = 2 and fusergroupid = 83"));
        assertEquals(1, count("select count(*) from t_sec_usergroupstaff where fuserid = 2"));
        assertEquals(1, count("select count(*) from t_sec_usergroupstaff where fuserid = 3"));
    }

    /**
     * Dropping t_perm_usrgrprole makes the call fail. Every user 2 row in USER_TABLES and all
     * three group rows remain, so the earlier deletes are rolled back together.
     */
    @Test
    void deleteUserPermissionRollsBackOnFailure() {
        DB.execute(DBRoute.permission, "drop table t_perm_usrgrprole", null);
        StringBuilder error = new StringBuilder();
        assertFalse(service.deleteUserPermission(List.of(2L, 3L), error));
        assertFalse(error.toString().isEmpty());
        for (String table : USER_TABLES) {
            assertEquals(1, count("select count(*) from " + table + " where fuserid = ?", 2L), table);
        }
        assertEquals(3, count("select count(*) from t_sec_usergroupstaff where fuserid = 2"));
    }

    /**
     * Saving app2 for bd_a leaves 2 relation rows, and an empty list leaves bd_b with none. An
     * empty map is refused with its own message.
     */
    @Test
    void saveEntityAppRelation() {
        Map<String, List<String>> relations = new HashMap<>();
        relations.put("bd_a", List.of("app2"));
        relations.put("bd_b", List.of());
        StringBuilder error = new StringBuilder();
        assertTrue(service.saveEntityAppRelation(relations, error));
        assertEquals(2, count("select count(*) from t_perm_bizobjapp where fbizobjid = 'bd_a'"));
        assertEquals(0, count("select count(*) from t_perm_bizobjapp where fbizobjid = 'bd_b'"));
        assertFalse(service.saveEntityAppRelation(new HashMap<>(), error));
        assertEquals("entityAppMap不能为空", error.toString());
    }

    /**
     * Statement 72, with content new, is served for login in zh_CN to users 1 and 3. en_US has no
     * statement, and user 2 gets an empty map. Once user 1 has a saved agreement row for 72, that
     * user also gets an empty map.
     */
    @Test
    void privacyStatementUntilAgreedToNewestVersion() {
        Map<String, String> stmt = service.getUserPrivacyStmt("login", "zh_CN", 1L);
        assertEquals(Map.of("pkid", "72", "content", "new", "formid", "login"), stmt);
        assertEquals("72", service.getUserPrivacyStmt("login", "zh_CN", 3L).get("pkid"));
        assertTrue(service.getUserPrivacyStmt("login", "en_US", 1L).isEmpty());
        assertTrue(service.getUserPrivacyStmt("login", "zh_CN", 2L).isEmpty());

        DynamicObject sign = BusinessDataServiceHelper.newDynamicObject("userprivacystmt");
        sign.set("user", 1L);
        sign.set("privacystmt", 72L);
        sign.set("isagree", "1");
        sign.set("modifytime", new java.util.Date());
        SaveServiceHelper.save(new DynamicObject[] { sign });
        assertTrue(service.getUserPrivacyStmt("login", "zh_CN", 1L).isEmpty());
    }

    /**
     * Each clear call empties only its own cache types. clearAllUserAppCache clears the user app
     * and menu types, and clearHasEnableOldAdmin clears the old admin type; the user role type
     * survives both. clearAllCache clears all four.
     */
    @Test
    void clearCaches() {
        String[] types = { CacheMrg.getType4UserRole(), CacheMrg.getType4UserApp(), CacheMrg.getType4UserMenu(),
                CacheMrg.getType4HasEnableOldAdmin() };
        for (String type : types) {
            CacheMrg.putCache(type, "k", "v");
        }
        assertTrue(service.clearAllUserAppCache());
        assertNull(CacheMrg.getCache(types[1], "k"));
        assertNull(CacheMrg.getCache(types[2], "k"));
        assertEquals("v", CacheMrg.getCache(types[0], "k"));
        assertTrue(service.clearHasEnableOldAdmin());
        assertNull(CacheMrg.getCache(types[3], "k"));
        assertEquals("v", CacheMrg.getCache(types[0], "k"));
        CacheMrg.putCache(types[3], "k", "v");
        assertTrue(service.clearAllCache());
        for (String type : types) {
            assertNull(CacheMrg.getCache(type, "k"), type);
        }
    }
}
