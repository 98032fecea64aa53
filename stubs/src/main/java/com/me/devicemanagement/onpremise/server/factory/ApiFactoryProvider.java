// Stand-in for the host framework's on-premise service factory: the same services as the
// framework factory (com.me.devicemanagement.framework.server.factory.ApiFactoryProvider).
package com.me.devicemanagement.onpremise.server.factory;

import com.me.devicemanagement.framework.server.cache.CacheAccessAPI;
import com.me.devicemanagement.framework.server.factory.AuthUtilAccessAPI;
import com.me.devicemanagement.framework.server.factory.CryptoAPI;
import com.me.devicemanagement.framework.server.factory.DemoUtilAPI;

public class ApiFactoryProvider {
    public static AuthUtilAccessAPI getAuthUtilAccessAPI() {
        return com.me.devicemanagement.framework.server.factory.ApiFactoryProvider.getAuthUtilAccessAPI();
    }

    public static CacheAccessAPI getCacheAccessAPI() {
        return com.me.devicemanagement.framework.server.factory.ApiFactoryProvider.getCacheAccessAPI();
    }

    public static CryptoAPI getCryptoAPI() {
        return com.me.devicemanagement.framework.server.factory.ApiFactoryProvider.getCryptoAPI();
    }

    public static DemoUtilAPI getDemoUtilAPI() {
        return com.me.devicemanagement.framework.server.factory.ApiFactoryProvider.getDemoUtilAPI();
    }
}
