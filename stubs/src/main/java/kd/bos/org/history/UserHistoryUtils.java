// Stand-in for the platform's user history writer: one bos_userhistory row (user, time) per changed user.
package kd.bos.org.history;

import java.util.Date;
import java.util.LinkedHashSet;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

public class UserHistoryUtils {

    public static void saveUserHistory(List<Long> userIds) {
        Date now = new Date();
        SaveServiceHelper.save(new LinkedHashSet<>(userIds).stream().map(userId -> {
            DynamicObject row = BusinessDataServiceHelper.newDynamicObject("bos_userhistory");
            row.set("user", userId);
            row.set("createtime", now);
            return row;
        }).toArray(DynamicObject[]::new));
    }
}
