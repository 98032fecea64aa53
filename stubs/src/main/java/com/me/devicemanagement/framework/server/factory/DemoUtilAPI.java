// Stand-in for the host framework's demo-mode service.
package com.me.devicemanagement.framework.server.factory;

public interface DemoUtilAPI {
    boolean isDemoMode();
}
