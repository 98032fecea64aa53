package com.me.osd.server.license;

import com.me.devicemanagement.framework.server.license.LicenseProvider;
import com.me.osd.server.constants.OSDConstants;

import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * The number of computers the licence lets OSD deploy, per licence type (workstation or server),
 * and whether the deployed computers have used it up. The free edition ("F") allows a fixed number
 * of each; a trial ("T") or a registered licence ("R") carries no such limit in the licence the
 * framework answers, so it is unlimited.
 */
public class OSDLicenseImpl {

    private static Logger osdLogger = Logger.getLogger("OSDLogger");

    // Computers the free edition may deploy.
    private static final int FREE_EDITION_WORKSTATION_COUNT = 2;
    private static final int FREE_EDITION_SERVER_COUNT = 1;

    private static final String UNLIMITED = "unlimited";

    /** The licensed count of the machine type (OSDConstants.SERVER_OS_STATUS / DESKTOP_OS_STATUS) as text, or "unlimited". */
    public String getLicensedMachineCount(Integer machineType) {
        // Any licence type other than "F", a null answer included, is treated as unlimited.
        if (!"F".equals(LicenseProvider.getInstance().getLicenseType())) {
            return UNLIMITED;
        }
        // Any machine type other than SERVER_OS_STATUS, null included, gets the workstation count.
        return String.valueOf(OSDConstants.SERVER_OS_STATUS.equals(machineType) ? FREE_EDITION_SERVER_COUNT : FREE_EDITION_WORKSTATION_COUNT);
    }

    /** True when the deployed computers of the machine type reach or pass its licensed count. */
    public boolean isLicenseLimitReachedOrExceeded(int machineType) {
        String licensedCount = getLicensedMachineCount(machineType);
        if (UNLIMITED.equals(licensedCount)) {
            return false;
        }
        int deployedCount = OSDLicenseUtil.getInstance().getDeployedMachinesCount(machineType);
        osdLogger.log(Level.FINE, "Machine type {0}: {1} deployed of {2} licensed", new Object[]{machineType, deployedCount, licensedCount});
        // Reaching the count already counts. With the free edition's one server, a single deployed
        // server returns true. A count that cannot be read comes back as 0, so it reports the
        // limit as not reached.
        return deployedCount >= Integer.parseInt(licensedCount);
    }
}
