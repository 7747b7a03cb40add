/*
 * Tells whether a user id has a perm_superuser row; a null id answers false without querying.
 */
package kd.bos.permission.cache;

import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

// Super users: perm_superuser rows.
public class SuperUserCache {

    public static boolean isSuperUser(Long userId) {
        return userId != null && QueryServiceHelper.exists("perm_superuser", new QFilter[] { new QFilter("user", "=", userId) });
    }
}
