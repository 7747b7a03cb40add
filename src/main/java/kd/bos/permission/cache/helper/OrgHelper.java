package kd.bos.permission.cache.helper;

import java.util.List;
import java.util.Map;

import kd.bos.permission.cache.model.Org;

// Organisations by id.
public class OrgHelper {

    public static Map<Long, Org> getAllOrgMap() {
        throw new UnsupportedOperationException("not yet: metadata");
    }

    public static Map<Long, Org> getOrgMap(List<Long> orgIds) {
        throw new UnsupportedOperationException("not yet: metadata");
    }
}
