// Stand-in for the host framework's service factory: hands out the cache, sign-in, encryption,
// file, demo-mode and scheduler services, one instance of each.
package com.me.devicemanagement.framework.server.factory;

import com.me.devicemanagement.framework.server.cache.CacheAccessAPI;

public class ApiFactoryProvider {
    private static final CacheAccessAPI CACHE = new CacheAccessAPI();
    private static final AuthUtilAccessAPI AUTH = new SignedInAdministrator();
    private static final CryptoAPI CRYPTO = new AESCrypto();
    private static final FileAccessAPI FILES = new LocalFileAccess();
    private static final SchedulerAPI SCHEDULER = new OneTimeScheduler();
    /** Demo mode comes from the setting osd.demo.mode (default false). */
    private static final DemoUtilAPI DEMO = () -> Boolean.getBoolean("osd.demo.mode");

    public static CacheAccessAPI getCacheAccessAPI() { return CACHE; }
    public static AuthUtilAccessAPI getAuthUtilAccessAPI() { return AUTH; }
    public static CryptoAPI getCryptoAPI() { return CRYPTO; }
    public static FileAccessAPI getFileAccessAPI() { return FILES; }
    public static DemoUtilAPI getDemoUtilAPI() { return DEMO; }
    public static SchedulerAPI getSchedulerAPI() { return SCHEDULER; }
}
