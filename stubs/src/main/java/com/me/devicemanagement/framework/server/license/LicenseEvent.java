// Stand-in for the host framework's licence event: what LicenseListenerHandler hands to its listeners.
package com.me.devicemanagement.framework.server.license;

public class LicenseEvent {
    public LicenseEvent() {
    }
}
