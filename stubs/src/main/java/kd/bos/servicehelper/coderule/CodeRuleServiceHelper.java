// Stand-in for the platform's code-rule service: numbers for new objects from the entity's bos_coderule row
// (prefix + running serial).
package kd.bos.servicehelper.coderule;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

public class CodeRuleServiceHelper {

    // The next number of the entity's code rule, or null when the entity has none.
    public static synchronized String getNumber(String entityNum, DynamicObject dataEntity, String orgId) {
        DynamicObject rule = BusinessDataServiceHelper.loadSingle("bos_coderule", "id, bizobject, prefix, serial",
                new QFilter[]{new QFilter("bizobject", "=", entityNum)});
        if (rule == null) {
            return null;
        }
        long serial = rule.getLong("serial") + 1;
        rule.set("serial", serial);
        SaveServiceHelper.save(new DynamicObject[]{rule});
        String prefix = rule.getString("prefix");
        return (prefix == null ? "" : prefix) + serial;
    }
}
