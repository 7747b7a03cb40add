/*
 * Checks CacheMrg's timed entries and what clearAllCache drops. The first test expects an entry
 * stored with a lifetime of 1 to vanish after 1.1 s while an entry without one stays, and cache
 * types to be separate key spaces. The second expects clearAllCache to empty the admin caches and
 * the ThreadCache memo but keep the old-admin switch until clearHasEnableOldAdmin.
 */
package kd.bos.permission.cache;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import org.junit.jupiter.api.Test;

import kd.bos.cache.ThreadCache;

class CacheMrgTest {

    @Test
    void entryExpires() throws InterruptedException {
        CacheMrg.putCache(CacheMrg.getType4UserMenu(), "1_app", "DATA_LOADED", 1);
        CacheMrg.putCache(CacheMrg.getType4UserMenu(), "1", "{}");
        assertEquals("DATA_LOADED", CacheMrg.getCache(CacheMrg.getType4UserMenu(), "1_app"));
        // Sleeps just past the one-second lifetime given to "1_app" above.
        Thread.sleep(1100);
        assertNull(CacheMrg.getCache(CacheMrg.getType4UserMenu(), "1_app"));
        assertEquals("{}", CacheMrg.getCache(CacheMrg.getType4UserMenu(), "1"));
        assertNull(CacheMrg.getCache(CacheMrg.getType4UserApp(), "1"));
    }

    @Test
    void clearAllCacheKeepsOnlyTheOldAdminSwitch() {
        CacheMrg.putCache(CacheMrg.getTypeAdminChargeUsers(), "7", "[1,2]");
        CacheMrg.putCache(CacheMrg.getType4AdminGroupUser(), "7", "{}");
        CacheMrg.putCache(CacheMrg.getType4HasEnableOldAdmin(), "enableOldAdmin", "true");
        // Seeds the memo with "old"; after clearing, the supplier's "new" shows the memo was
        // dropped.
        assertEquals("old", ThreadCache.get("memo", () -> "old"));

        CacheMrg.clearAllCache();
        assertNull(CacheMrg.getCache(CacheMrg.getTypeAdminChargeUsers(), "7"));
        assertNull(CacheMrg.getCache(CacheMrg.getType4AdminGroupUser(), "7"));
        assertEquals("new", ThreadCache.get("memo", () -> "new"));
        assertEquals("true", CacheMrg.getCache(CacheMrg.getType4HasEnableOldAdmin(), "enableOldAdmin"));

        CacheMrg.clearHasEnableOldAdmin();
        assertNull(CacheMrg.getCache(CacheMrg.getType4HasEnableOldAdmin(), "enableOldAdmin"));
    }
}
