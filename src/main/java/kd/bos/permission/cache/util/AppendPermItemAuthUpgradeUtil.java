package kd.bos.permission.cache.util;

import java.util.List;

import kd.bos.permission.model.PermResult;

// Upgrade: map old entity/permission-item grants to new ones.
public class AppendPermItemAuthUpgradeUtil {

    public static PermResult upgrade(List<Object[]> oldEntPerItem2NewMapList, StringBuilder processInfo) {
        throw new UnsupportedOperationException("not yet: schemes");
    }
}
