package kd.bos.permission.cache.helper;

import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

// Permission items.
public class PermItemHelper {

    // The item's name from perm_permitem; the id itself when no such item is stored.
    public static String getPermItemNameById(String permItemId) {
        DynamicObjectCollection rows = QueryServiceHelper.query("perm_permitem", "name",
                new QFilter[] { new QFilter("id", "=", permItemId) });
        return rows.isEmpty() ? permItemId : rows.get(0).getString("name");
    }
}
