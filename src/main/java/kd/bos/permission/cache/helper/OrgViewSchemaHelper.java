package kd.bos.permission.cache.helper;

import kd.bos.permission.cache.util.PermCommonUtil;

// Org view schemes.
public class OrgViewSchemaHelper {

    // The id of the bos_org_viewschema row with that number; 0 when there is none.
    public static long getViewId(String viewNumber) {
        Object viewId = PermCommonUtil.getViewIdByNumber(viewNumber);
        return viewId == null ? 0L : (Long) viewId;
    }
}
