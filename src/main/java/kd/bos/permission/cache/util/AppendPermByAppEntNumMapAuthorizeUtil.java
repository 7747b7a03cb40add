package kd.bos.permission.cache.util;

import java.util.List;

import kd.bos.permission.model.PermResult;

// Upgrade: append permissions by an app to entity-number mapping.
public class AppendPermByAppEntNumMapAuthorizeUtil {

    public static PermResult upgrade(List<Object[]> appIdEntNumMapObjList, StringBuilder processInfo) {
        throw new UnsupportedOperationException("not yet: schemes");
    }
}
