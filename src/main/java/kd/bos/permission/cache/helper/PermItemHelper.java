package kd.bos.permission.cache.helper;

// Permission items.
public class PermItemHelper {

    public static String getPermItemNameById(String permItemId) {
        throw new UnsupportedOperationException("not yet: metadata");
    }
}
