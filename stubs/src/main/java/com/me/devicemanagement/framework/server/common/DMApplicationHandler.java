// Stand-in for the host framework's application handler: whether the hosting product is the
// mobile device management product (setting osd.host.product = MDM).
package com.me.devicemanagement.framework.server.common;

public class DMApplicationHandler {
    public static boolean isMdmProduct() {
        return "MDM".equalsIgnoreCase(System.getProperty("osd.host.product", "OSD").trim());
    }
}
