package com.me.osd.server.license;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.persistence.DataObject;
import com.me.devicemanagement.framework.server.license.LicenseProvider;
import com.me.osd.server.constants.OSDConstants;
import com.me.osd.server.util.OSDUtil;

import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Counts of the deployed target computers (DeployedMACAddresses) against the licence.
 */
public class OSDLicenseUtil {

    private static Logger osdLogger = Logger.getLogger("OSDLogger");

    private static OSDLicenseUtil osdLicenseUtil = null;

    public static synchronized OSDLicenseUtil getInstance() {
        if (osdLicenseUtil == null) {
            osdLicenseUtil = new OSDLicenseUtil();
        }
        return osdLicenseUtil;
    }

    /** Number of computers deployed (holding a licence) with the machine type; 0 when it cannot be read. */
    public int getDeployedMachinesCount(Integer machineType) {
        Criteria criteria = new Criteria(Column.getColumn("DeployedMACAddresses", "MACHINE_TYPE"), machineType, QueryConstants.EQUAL);
        // Retired computers are left out. Only live deployed ones count against the licence.
        return countTargets(criteria.and(new Criteria(Column.getColumn("DeployedMACAddresses", "LIVE_STATUS"), OSDConstants.TARGET_DEPLOYED_STATUS, QueryConstants.EQUAL)));
    }

    /**
     * Whether retireCount more licences may be retired. Under a limited licence the computers
     * retired in all may not pass the licensed count (workstations and servers together), so that
     * retiring cannot deploy more computers than the licence allows. Returns the retirements that
     * would then be pending beyond that, less one: negative while retiring is allowed, zero or more
     * when it is refused. An unlimited licence always allows it (-1).
     */
    public int checkIfRetiredEnabled(int retireCount) {
        OSDLicenseImpl licenseImpl = new OSDLicenseImpl();
        String workstationCount = licenseImpl.getLicensedMachineCount(OSDConstants.DESKTOP_OS_STATUS);
        String serverCount = licenseImpl.getLicensedMachineCount(OSDConstants.SERVER_OS_STATUS);
        // Both counts come from the same licence type, so normally both are unlimited or neither
        // is.
        if ("unlimited".equals(workstationCount) || "unlimited".equals(serverCount)) {
            return -1;
        }
        // In the free edition this is 2 + 1 = 3.
        int retireLimit = Integer.parseInt(workstationCount) + Integer.parseInt(serverCount);
        int retiredCount = countTargets(new Criteria(Column.getColumn("DeployedMACAddresses", "LIVE_STATUS"), OSDConstants.TARGET_RETIRED_STATUS, QueryConstants.EQUAL));
        // With a limit of 3 and 1 already retired, retiring 1 gives 1 + 1 - 3 - 1 = -2, which is
        // allowed. Retiring 3 gives 0, which is refused. Retiring is allowed while the total
        // retired stays at or below the limit.
        return retiredCount + retireCount - retireLimit - 1;
    }

    /**
     * A trial starts only from a licence key, and none is held here: the edition stays the one the
     * licence answers, and the request is only recorded in the log.
     */
    public void setTrialLicense() {
        String licenseType = LicenseProvider.getInstance().getLicenseType();
        osdLogger.log(Level.INFO, "Trial licence requested; no licence key is available to start it, the licence stays of type {0} ({1})",
                new Object[]{licenseType, LicenseProvider.getInstance().getProductType()});
    }

    private int countTargets(Criteria criteria) {
        try {
            DataObject targetDO = OSDUtil.getInstance().getPersistence().get("DeployedMACAddresses", criteria);
            // A failed read falls through to 0, the same as no matching rows.
            return targetDO.isEmpty() ? 0 : targetDO.size("DeployedMACAddresses");
        } catch (Exception e) {
            osdLogger.log(Level.WARNING, "Exception while counting deployed targets", e);
        }
        return 0;
    }
}
