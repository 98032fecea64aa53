// Stand-in for the host framework's installation-details tracker: reports the machine the server is
// installed on (operating system, Java, country) as Properties.
package com.me.devicemanagement.onpremise.server.metrack;

import java.util.Locale;
import java.util.Properties;

public class MEInstallationDetails {
    public MEInstallationDetails() {
    }

    public Properties getInstallationDetails() {
        Properties details = new Properties();
        details.setProperty("OS_Name", System.getProperty("os.name", ""));
        details.setProperty("OS_Version", System.getProperty("os.version", ""));
        details.setProperty("OS_Arch", System.getProperty("os.arch", ""));
        details.setProperty("Java_Version", System.getProperty("java.version", ""));
        details.setProperty("OS_Country", Locale.getDefault().getCountry());
        return details;
    }
}
