// Stand-in for the host framework's cache service: an in-process cache, one map per cache type.
package com.me.devicemanagement.framework.server.cache;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class CacheAccessAPI {
    /** Cache type of the calls that name none. */
    private static final int DEFAULT_CACHE_TYPE = 0;

    private final Map<Integer, Map<String, Object>> caches = new ConcurrentHashMap<>();

    private Map<String, Object> cache(int cacheType) {
        return caches.computeIfAbsent(cacheType, type -> new ConcurrentHashMap<>());
    }

    public void putCache(String key, Object value) {
        putCache(key, value, DEFAULT_CACHE_TYPE);
    }

    public Object getCache(String key) {
        return cache(DEFAULT_CACHE_TYPE).get(key);
    }

    public void removeCache(String key) {
        cache(DEFAULT_CACHE_TYPE).remove(key);
    }

    /** A null value removes the entry. */
    public void putCache(String key, Object value, int cacheType) {
        if (value == null) {
            cache(cacheType).remove(key);
        } else {
            cache(cacheType).put(key, value);
        }
    }

    public String getCache(String key, int cacheType) {
        Object value = cache(cacheType).get(key);
        return value == null ? null : value.toString();
    }
}
