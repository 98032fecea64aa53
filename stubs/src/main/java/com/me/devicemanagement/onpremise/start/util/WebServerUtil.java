// Stand-in for the host framework's web-server settings: <server.home>/conf/websettings.conf
// (properties). Missing keys take what the start uses: http.port, ws.port and https.port default to
// the setting osd.port (default 8080), since the start serves everything on one port, and
// osdrepository.loc defaults to server.home.
package com.me.devicemanagement.onpremise.start.util;

import com.me.devicemanagement.framework.server.util.SyMUtil;
import com.me.devicemanagement.onpremise.start.StartupUtil;
import java.io.File;
import java.util.Properties;

public class WebServerUtil {
    private static Properties cachedSettings = null;

    public static int getHttpsPort() {
        return Integer.parseInt(getWebServerSettings().getProperty("https.port").trim());
    }

    /** The settings as last read (read once when not read yet). */
    public static Properties getWebServerSettings() {
        return getWebServerSettings(Boolean.TRUE);
    }

    /** useCached false reads the file again. */
    public static synchronized Properties getWebServerSettings(Boolean useCached) {
        if (cachedSettings == null || !Boolean.TRUE.equals(useCached)) {
            String home = SyMUtil.getInstallationDir();
            Properties settings = StartupUtil.getProperties(home + File.separator + "conf" + File.separator + "websettings.conf");
            String port = System.getProperty("osd.port", "8080");
            settings.putIfAbsent("http.port", port);
            settings.putIfAbsent("https.port", settings.getProperty("http.port"));
            settings.putIfAbsent("ws.port", settings.getProperty("http.port"));
            settings.putIfAbsent("wss.port", settings.getProperty("https.port"));
            settings.putIfAbsent("osdrepository.loc", home);
            cachedSettings = settings;
        }
        Properties copy = new Properties();
        copy.putAll(cachedSettings);
        return copy;
    }
}
