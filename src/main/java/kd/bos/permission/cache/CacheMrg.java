/*
 * Keeps string values in an in-process two-level map, keyed first by cache type and then by key,
 * with each value carrying an absolute expiry time. putCache turns a lifetime in seconds into that
 * expiry. getCache checks the expiry only when an entry is read and drops a stale entry at that
 * point, so expired entries stay in memory until they are read or cleared. Clearing works on one
 * type, on the keys of one type that match a predicate, or on every type except the enableOldAdmin
 * one, and that last case also clears ThreadCache. The getType4 methods supply the type names that
 * callers pass in.
 */
package kd.bos.permission.cache;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Predicate;

import kd.bos.cache.ThreadCache;

// The permission caches: string values by cache type and key, with expiry.
public class CacheMrg {

    // Default expiry of an entry, in seconds.
    private static final int EXPIRE_TIME = 3600;

    /**
     * Shared by all threads. Each inner map is created on the first put for its type, and
     * computeIfAbsent makes two concurrent first puts use the same inner map. Both levels are
     * ConcurrentHashMap, so a null key throws NullPointerException.
     */
    private static final Map<String, Map<String, Entry>> CACHES = new ConcurrentHashMap<>();

    /**
     * expireAt is in epoch milliseconds, so getCache can compare it directly with
     * System.currentTimeMillis.
     */
    private record Entry(String value, long expireAt) {
    }

    // Every cache type except the enableOldAdmin switch, which clearHasEnableOldAdmin resets; the
    // threads' memos go too, so no thread keeps answers computed before the change.
    public static void clearAllCache() {
        // removeIf on the keySet view removes whole type maps from the outer map, and only the map
        // named by getType4HasEnableOldAdmin is kept.
        CACHES.keySet().removeIf(type -> !type.equals(getType4HasEnableOldAdmin()));
        ThreadCache.clear();
    }

    public static void clearCache(String cacheType) {
        // Drops the whole inner map; a later put creates a new one. Nothing happens if the type is
        // absent.
        CACHES.remove(cacheType);
    }

    // The entries of one type whose key matches.
    public static void removeCache(String cacheType, Predicate<String> keyFilter) {
        Map<String, Entry> cache = CACHES.get(cacheType);
        if (cache != null) {
            // The predicate sees keys only, and other types are not touched. A type that was never
            // filled does nothing.
            cache.keySet().removeIf(keyFilter);
        }
    }

    public static void clearHasEnableOldAdmin() {
        clearCache(getType4HasEnableOldAdmin());
    }

    // null on a miss or when the entry has expired.
    public static String getCache(String cacheType, String key) {
        Map<String, Entry> cache = CACHES.get(cacheType);
        Entry entry = cache == null ? null : cache.get(key);
        if (entry == null) {
            return null;
        }
        // An entry counts as expired from its expiry millisecond onward. For example, a put at
        // t=1000 with 3600 seconds gives expireAt 3,601,000, and a read at 3,601,000 already
        // returns null.
        if (entry.expireAt() <= System.currentTimeMillis()) {
            // The two-argument remove deletes the key only while it still maps to this entry, so a
            // newer value that another thread put after the get survives.
            cache.remove(key, entry);
            return null;
        }
        return entry.value();
    }

    // In seconds.
    public static int getExpireTime() {
        return EXPIRE_TIME;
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
        putCache(cacheType, key, value, getExpireTime());
    }

    // expireTime in seconds.
    public static void putCache(String cacheType, String key, String value, int expireTime) {
        // Multiplying by 1000L widens to long first, so large second counts do not overflow int.
        // An expireTime of zero or less creates an entry that getCache treats as expired at once.
        // A put replaces any earlier entry for the key and gives it a fresh expiry.
        CACHES.computeIfAbsent(cacheType, type -> new ConcurrentHashMap<>())
                .put(key, new Entry(value, System.currentTimeMillis() + expireTime * 1000L));
    }
}
