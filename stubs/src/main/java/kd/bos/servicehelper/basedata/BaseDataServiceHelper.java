// Stand-in for the platform's base-data service: base-data (org-sharing) control of entities, the "baseDataCtrl"
// flag of an entity's "permission" declaration.
package kd.bos.servicehelper.basedata;

import com.alibaba.fastjson.JSONObject;

import kd.bos.orm.store.Metadata;

public class BaseDataServiceHelper {

    // null for an undeclared entity, otherwise the flag (absent = false).
    public static Boolean checkBaseDataCtrl(String entityNum) {
        JSONObject decl = Metadata.entity(entityNum);
        if (decl == null) {
            return null;
        }
        JSONObject perm = decl.getJSONObject("permission");
        return perm != null && perm.getBooleanValue("baseDataCtrl");
    }
}
