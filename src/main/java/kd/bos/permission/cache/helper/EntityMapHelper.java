package kd.bos.permission.cache.helper;

import java.util.List;

import kd.bos.permission.model.PermResult;
import kd.bos.permission.model.SaveEntityMapInfo;

// Mappings of an entity to the entity and app its permission is checked under.
public class EntityMapHelper {

    public static String[] changeCheckPermEntity(String srcEntNum, String srcAppId) {
        throw new UnsupportedOperationException("not yet: metadata");
    }

    public static List<SaveEntityMapInfo> getAllCheckPermEntityMap() {
        throw new UnsupportedOperationException("not yet: metadata");
    }

    public static PermResult saveCheckPermEntMap(List<SaveEntityMapInfo> entityMapList, boolean isAdd) {
        throw new UnsupportedOperationException("not yet: metadata");
    }
}
