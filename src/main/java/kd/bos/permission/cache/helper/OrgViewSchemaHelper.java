package kd.bos.permission.cache.helper;

// Org view schemes.
public class OrgViewSchemaHelper {

    public static long getViewId(String viewNumber) {
        throw new UnsupportedOperationException("not yet: metadata");
    }
}
