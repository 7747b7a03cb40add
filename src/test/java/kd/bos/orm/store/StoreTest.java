package kd.bos.orm.store;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.SqlParameter;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.exception.ORMDesignException;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.orm.query.QFilter;
import kd.bos.service.ServiceHost;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

class StoreTest {

    @BeforeEach
    void start() {
        ServiceHost.start("src/test/resources/store/data.json");
    }

    private static int count(String sql, Object... params) {
        return DB.query(DBRoute.base, sql, params, rs -> rs.next() ? rs.getInt(1) : -1);
    }

    @Test
    void ormAndSqlShareRows() {
        assertEquals("acct", RequestContext.get().getAccountId());
        DynamicObject userRole = BusinessDataServiceHelper.newDynamicObject("st_userrole");
        userRole.set("user", 1L);
        userRole.set("role", "r1");
        SaveServiceHelper.save(new DynamicObject[] { userRole });
        assertInstanceOf(Long.class, userRole.getPkValue());
        assertEquals(1, count("select count(*) from t_st_userrole where fuserid = ? and froleid = 'r1'",
                new SqlParameter(":fuserid", -5, 1L)));
        DB.execute(DBRoute.permission, "insert into t_st_userrole (fid, fuserid, froleid) values (7, 2, 'r1')", null);
        DynamicObjectCollection rows = QueryServiceHelper.query("st_userrole", "id, user, role.number",
                new QFilter("role", "=", "r1").toArray());
        assertEquals(2, rows.size());
        assertEquals(2L, BusinessDataServiceHelper.loadSingle("7", "st_userrole").getLong("user.id"));
        assertEquals("R1", rows.get(1).getString("role.number"));
        assertEquals(1, DeleteServiceHelper.delete("st_userrole", new QFilter[] { QFilter.of("user = ?", 2) }));
        assertEquals(1, count("select count(*) from t_st_userrole"));
    }

    @Test
    void referencesReadThroughPaths() {
        DynamicObject ann = BusinessDataServiceHelper.loadSingle(1L, "st_user");
        assertEquals(101L, ann.getLong("org.id"));
        assertEquals(101L, ann.getLong("org_id"));
        assertEquals("Sales", ann.getString("org.name"));
        assertTrue(ann.getBoolean("org.parent.isdomain"));
        assertTrue(ann.getBoolean("enable"));
        assertEquals("Ann", ann.getString("name"));
        assertEquals("2024-01-02 03:04:05", ann.getString("created"));
        assertInstanceOf(Long.class, ann.getDynamicObject("org").getPkValue());
        assertEquals(101L, ann.getDynamicObjectCollection("entryentity").get(0).getDynamicObject("dpt").getPkValue());
        assertEquals(0L, BusinessDataServiceHelper.loadSingle(100L, "st_org").getLong("parent"));
        DynamicObjectCollection rows = QueryServiceHelper.query("st_user", "id, org, org.name, entryentity.dpt dpt",
                new QFilter[] { new QFilter("id", "in", java.util.List.of(1L, 2L)) });
        assertEquals(2, rows.size());
        assertEquals(101L, rows.get(0).getLong("org"));
        assertEquals("Sales", rows.get(0).getString("org.name"));
        assertEquals(100L, rows.get(1).getLong("dpt"));
    }

    @Test
    void filtersFollowPathsAndFlags() {
        QFilter throughEntry = new QFilter("entryentity.dpt.name", "=", "Sales");
        DynamicObjectCollection rows = QueryServiceHelper.query("st_user", "id", throughEntry.toArray());
        assertEquals(1, rows.size());
        assertEquals(1L, rows.get(0).getLong("id"));
        assertEquals(1, QueryServiceHelper.query("st_user", "id", new QFilter("enable", "=", Boolean.TRUE).toArray()).size());
        assertEquals(1, QueryServiceHelper.query("st_user", "id", new QFilter("enable", "=", "1").toArray()).size());
        QFilter either = new QFilter("org.parent", "=", 100L).and("enable", "=", "1").or(new QFilter("org.isdomain", "=", true));
        assertEquals(2, QueryServiceHelper.query("st_user", "id", either.toArray()).size());
        assertTrue(QueryServiceHelper.exists("st_user", new QFilter[] { new QFilter("org_id", "!=", 100L) }));
    }

    @Test
    void markedRollbackUndoesWork() {
        try (TXHandle tx = TX.required()) {
            DeleteServiceHelper.delete("st_user", new QFilter[] { new QFilter("id", "=", 1L) });
            try (TXHandle inner = TX.required()) {
                DB.execute(DBRoute.base, "delete from t_st_org", null);
                assertEquals(0, count("select count(*) from t_st_userpos where fid = 1"));
                inner.markRollback();
            }
        }
        assertNotNull(BusinessDataServiceHelper.loadSingle(1L, "st_user"));
        assertEquals(1, count("select count(*) from t_st_userpos where fid = 1"));
        assertEquals(2, count("select count(*) from t_st_org"));
    }

    @Test
    void undeclaredFieldIsRefused() {
        DynamicObject user = BusinessDataServiceHelper.newDynamicObject("st_user");
        assertThrows(ORMDesignException.class, () -> user.set("nosuchfield", 1));
        assertThrows(ORMDesignException.class, () -> user.get("nosuchfield"));
        assertEquals(0L, user.getLong("org"));
    }
}
