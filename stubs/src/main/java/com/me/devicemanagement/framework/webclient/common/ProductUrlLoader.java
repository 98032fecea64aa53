// Stand-in for the host framework's product settings: keys of <server.home>/conf/product.properties
// (for example buildnumber, productversion, trackingcode), read on each look-up.
package com.me.devicemanagement.framework.webclient.common;

import com.me.devicemanagement.framework.server.util.SyMUtil;
import com.me.devicemanagement.onpremise.start.StartupUtil;
import java.io.File;

public class ProductUrlLoader {
    private static ProductUrlLoader productUrlLoader = null;

    public static synchronized ProductUrlLoader getInstance() {
        if (productUrlLoader == null) {
            productUrlLoader = new ProductUrlLoader();
        }
        return productUrlLoader;
    }

    /** The value, or null when the file or the key is absent. */
    public String getValue(String key) {
        String file = SyMUtil.getInstallationDir() + File.separator + "conf" + File.separator + "product.properties";
        return StartupUtil.getProperties(file).getProperty(key);
    }
}
