package kd.bos.permission.cache;

import com.alibaba.fastjson.JSON;

import kd.bos.util.StringUtils;

// Expiry of a user's app cache.
public class UserAppPermService {

    // The seconds left of the user's UserAppCache entry; 0 without one.
    public static int getAppCacheExp(Long userId) {
        String cached = CacheMrg.getCache(CacheMrg.getType4UserApp(), String.valueOf(userId));
        return StringUtils.isEmpty(cached) ? 0 : (int) Math.max(0L, (JSON.parseObject(cached).getLongValue("exp") - System.currentTimeMillis()) / 1000L);
    }
}
