package com.me.osd.server.license;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.persistence.DataObject;
import com.me.osd.server.constants.OSDConstants;
import com.me.osd.server.util.OSDUtil;

import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * The licence a target computer (by MAC address) holds, and what a new deployment's request does
 * to it.
 */
public class OSDLicenseOperations {

    private static Logger osdLogger = Logger.getLogger("OSDLogger");

    private static OSDLicenseOperations osdLicenseOperations = null;

    /**
     * Created on first use. The lock stops two first callers from each creating an instance.
     */
    public static synchronized OSDLicenseOperations getInstance() {
        if (osdLicenseOperations == null) {
            osdLicenseOperations = new OSDLicenseOperations();
        }
        return osdLicenseOperations;
    }

    /**
     * The licence type (OSDConstants.SERVER_OS_STATUS or DESKTOP_OS_STATUS) the MAC address is
     * deployed with; OSDConstants.LICENSE_NOT_DEPLOYED when it holds no licence.
     */
    public int getLicenseType(String macAddress) {
        try {
            Criteria macCriteria = new Criteria(Column.getColumn("DeployedMACAddresses", "MAC_ADDRESS"), macAddress, QueryConstants.EQUAL, false);
            // Only rows in TARGET_DEPLOYED_STATUS are read, so a retired computer reports
            // LICENSE_NOT_DEPLOYED.
            macCriteria = macCriteria.and(new Criteria(Column.getColumn("DeployedMACAddresses", "LIVE_STATUS"), OSDConstants.TARGET_DEPLOYED_STATUS, QueryConstants.EQUAL));
            DataObject macDO = OSDUtil.getInstance().getPersistence().get("DeployedMACAddresses", macCriteria);
            // When several rows match, the first one decides. A null MACHINE_TYPE counts as
            // holding no licence.
            if (!macDO.isEmpty() && macDO.getFirstValue("DeployedMACAddresses", "MACHINE_TYPE") != null) {
                return Integer.parseInt(macDO.getFirstValue("DeployedMACAddresses", "MACHINE_TYPE").toString());
            }
        } catch (Exception e) {
            // A failed query or a non-numeric MACHINE_TYPE is logged and also answered as
            // LICENSE_NOT_DEPLOYED.
            osdLogger.log(Level.WARNING, "Exception while getting licence type of MAC address " + macAddress, e);
        }
        return OSDConstants.LICENSE_NOT_DEPLOYED;
    }

    /**
     * Compares the licence the computer holds with the one the deployment asks for: a workstation
     * asking for a server licence is an upgrade, a server asking for a workstation licence a
     * downgrade, anything else matches.
     */
    public String getLicenseRequestResponse(int machineLicense, int requestedLicense) {
        if (machineLicense == OSDConstants.DESKTOP_OS_STATUS && requestedLicense == OSDConstants.SERVER_OS_STATUS) {
            return "LICENSE_UPGRADED_REQUEST";
        }
        if (machineLicense == OSDConstants.SERVER_OS_STATUS && requestedLicense == OSDConstants.DESKTOP_OS_STATUS) {
            return "LICENSE_DOWNGRADE_REQUEST";
        }
        // Any pair not handled above matches, including a machine licence of LICENSE_NOT_DEPLOYED.
        return "LICENSE_MATCHED_REQUEST";
    }
}
