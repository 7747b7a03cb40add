package kd.bos.permission.duplicator;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.permission.cache.CacheMrg;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

// Copies the function permissions assigned directly to one user to another user.
public class UserDirectPermDuplicator {

    public static void copy(long sourceUserId, long targetUserId) {
        copyRows("perm_userperm", sourceUserId, targetUserId, null);
    }

    // Saves the source user's rows of the entity (those matching filter, when given) again as new rows of the
    // target user; entry rows go with them.
    public static void copyRows(String entityNum, long sourceUserId, long targetUserId, QFilter filter) {
        QFilter userFilter = new QFilter("user", "=", sourceUserId);
        DynamicObject[] rows = BusinessDataServiceHelper.load(entityNum, null, filter == null ? userFilter.toArray() : new QFilter[] { userFilter, filter });
        for (DynamicObject row : rows) {
            row.set("id", null);
            row.set("user", targetUserId);
            if ("perm_userperm".equals(entityNum)) {
                for (DynamicObject detail : row.getDynamicObjectCollection("entryentity")) {
                    detail.set("id", null);
                    detail.set("userfield", targetUserId);
                }
            }
        }
        SaveServiceHelper.save(rows);
        CacheMrg.clearAllCache();
    }
}
