package kd.bos.permission.cache.util;

import java.util.List;

import kd.bos.permission.model.PermResult;

// Upgrade: append permission-item grants per app.
public class AppendPermItemAuthByAppUpgradeUtil {

    public static PermResult upgrade(List<Object[]> needAppendAppEntPermItemMapList, StringBuilder processInfo) {
        throw new UnsupportedOperationException("not yet: schemes");
    }
}
