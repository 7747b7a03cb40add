// Stand-in for the platform's code-rule service: numbers for new objects.
package kd.bos.servicehelper.coderule;

import kd.bos.dataentity.entity.DynamicObject;

public class CodeRuleServiceHelper {

    public static String getNumber(String entityNum, DynamicObject dataEntity, String orgId) {
        throw new UnsupportedOperationException("not yet: data layer");
    }
}
