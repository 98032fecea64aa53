// Stand-in for the host framework's client-data folders: they live under server.home
// (<server.home>/client-data/<customer id> for each customer).
package com.me.devicemanagement.framework.server.util;

import java.io.File;

public class DCMetaDataUtil {
    private static DCMetaDataUtil dcMetaDataUtil = null;

    public static synchronized DCMetaDataUtil getInstance() {
        if (dcMetaDataUtil == null) {
            dcMetaDataUtil = new DCMetaDataUtil();
        }
        return dcMetaDataUtil;
    }

    public String getClientDataParentDir() {
        return SyMUtil.getInstallationDir();
    }

    public String getClientDataDir(Long customerID) {
        return getClientDataParentDir() + File.separator + "client-data" + File.separator + customerID;
    }
}
