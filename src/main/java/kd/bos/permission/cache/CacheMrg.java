package kd.bos.permission.cache;

// The permission caches: string values by cache type and key, with expiry.
public class CacheMrg {

    public static void clearAllCache() {
        throw new UnsupportedOperationException("not yet: data layer");
    }

    public static void clearCache(String cacheType) {
        throw new UnsupportedOperationException("not yet: data layer");
    }

    public static void clearHasEnableOldAdmin() {
        throw new UnsupportedOperationException("not yet: data layer");
    }

    public static String getCache(String cacheType, String key) {
        throw new UnsupportedOperationException("not yet: data layer");
    }

    public static int getExpireTime() {
        throw new UnsupportedOperationException("not yet: data layer");
    }

    public static String getHasPermDimObjs() {
        return "hasPermDimObjs";
    }

    public static String getType4AdminChargeOrgs() {
        return "type4AdminChargeOrgs";
    }

    public static String getType4AdminGroupUser() {
        return "type4AdminGroupUser";
    }

    public static String getType4AdminUserOld() {
        return "type4AdminUserOld";
    }

    public static String getType4BizRoleFunPermService() {
        return "type4BizRoleFunPermService";
    }

    public static String getType4CommRoleFunPermService() {
        return "type4CommRoleFunPermService";
    }

    public static String getType4CustomDataRule() {
        return "type4CustomDataRule";
    }

    public static String getType4DataPerm() {
        return "type4DataPerm";
    }

    public static String getType4DataPermObj() {
        return "type4DataPermObj";
    }

    public static String getType4DataRule() {
        return "type4DataRule";
    }

    public static String getType4DataRuleObj() {
        return "type4DataRuleObj";
    }

    public static String getType4HasEnableOldAdmin() {
        return "type4HasEnableOldAdmin";
    }

    public static String getType4User() {
        return "type4User";
    }

    public static String getType4UserApp() {
        return "type4UserApp";
    }

    public static String getType4UserDirectFunPermService() {
        return "type4UserDirectFunPermService";
    }

    public static String getType4UserMenu() {
        return "type4UserMenu";
    }

    public static String getType4UserRole() {
        return "type4UserRole";
    }

    public static String getTypeAdminChargeUsers() {
        return "typeAdminChargeUsers";
    }

    public static void putCache(String cacheType, String key, String value) {
        throw new UnsupportedOperationException("not yet: data layer");
    }

    public static void putCache(String cacheType, String key, String value, int expireTime) {
        throw new UnsupportedOperationException("not yet: data layer");
    }
}
