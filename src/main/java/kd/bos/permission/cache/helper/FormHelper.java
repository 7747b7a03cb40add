package kd.bos.permission.cache.helper;

import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.PermissionControlType;
import kd.bos.permission.model.CheckDimObjParam;

// Form metadata: apps, names, permission control and check parameters.
public class FormHelper {

    public static Map<String, String> getAppIdByFormNum(List<String> formNums) {
        throw new UnsupportedOperationException("not yet: metadata");
    }

    public static Map<DynamicObject, CheckDimObjParam> getDynCheckDimObjParamMap(DynamicObject[] dynArr) {
        throw new UnsupportedOperationException("not yet: metadata");
    }

    public static String getFormName(String entityNum) {
        throw new UnsupportedOperationException("not yet: metadata");
    }

    public static PermissionControlType getPermissionControlType(String entityNum) {
        throw new UnsupportedOperationException("not yet: metadata");
    }

    public static Map<Object, CheckDimObjParam> getPkCheckDimObjParamMap(String entNum, Set<Object> pkIdSet) {
        throw new UnsupportedOperationException("not yet: metadata");
    }
}
