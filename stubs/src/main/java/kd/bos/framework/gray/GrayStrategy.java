// Stand-in for the platform's gray-release strategy: a user's gray app groups, rows of bos_grayappgroup
// (user, bizapp, appgroup) in the store; the store holds one account.
package kd.bos.framework.gray;

import java.util.HashMap;
import java.util.Map;

import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

public class GrayStrategy {

    // App id -> the gray app group the user is in for it.
    public static Map<String, String> getUserAppGroup(String userId, String accountId) {
        Map<String, String> result = new HashMap<>(4);
        QueryServiceHelper.query("bos_grayappgroup", "bizapp, appgroup", new QFilter[] { new QFilter("user", "=", Long.valueOf(userId)) })
                .forEach(row -> result.put(row.getString("bizapp"), row.getString("appgroup")));
        return result;
    }
}
