// Stand-in for the host framework's licence listener registry: tells the registered licence-change
// listeners of the host's other modules about a licence change. No other module runs beside this
// one here, so none is registered and an event is only logged.
package com.me.devicemanagement.framework.server.license;

import java.util.logging.Level;
import java.util.logging.Logger;

public class LicenseListenerHandler {
    private static final LicenseListenerHandler INSTANCE = new LicenseListenerHandler();
    private static Logger logger = Logger.getLogger("LicenseListenerHandler");

    public static LicenseListenerHandler getInstance() {
        return INSTANCE;
    }

    public void invokeLicenseChangedListeners(LicenseEvent event) {
        logger.log(Level.INFO, "Licence changed (edition {0}); no licence listeners registered", LicenseProvider.getInstance().getLicenseType());
    }
}
