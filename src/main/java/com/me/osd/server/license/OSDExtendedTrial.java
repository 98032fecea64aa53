package com.me.osd.server.license;

import com.me.devicemanagement.framework.server.license.LicenseProvider;
import com.me.osd.server.constants.OSDConstants;
import com.me.osd.server.util.OSDUtil;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * The follow-up request to support that goes with a request for an extended trial. No mail server
 * can be reached from here: the composed request is written to the module's log and nothing is
 * sent.
 */
public class OSDExtendedTrial {

    private static Logger osdLogger = Logger.getLogger("OSDLogger");

    private static OSDExtendedTrial osdExtendedTrial = null;

    /**
     * Synchronized so that concurrent first calls create only one instance.
     */
    public static synchronized OSDExtendedTrial getInstance() {
        if (osdExtendedTrial == null) {
            osdExtendedTrial = new OSDExtendedTrial();
        }
        return osdExtendedTrial;
    }

    /** Composes the support request for a trial extension asked for at requestTime (milliseconds) and logs it. */
    public void sendSupportMail(long requestTime) {
        // Any failure, such as missing server details or a licence lookup error, is only logged.
        // The caller gets no result, and the request is lost.
        try {
            HashMap<String, Object> serverDetails = OSDUtil.getInstance().getServerDetailsHash();
            StringBuilder mail = new StringBuilder();
            mail.append("Subject: OS deployment - extended trial follow-up request\n");
            // A new formatter on each call, since SimpleDateFormat is not thread-safe. It uses the
            // server's default time zone, and Z prints the offset, e.g. +0530.
            mail.append("Requested at: ").append(new SimpleDateFormat("yyyy-MM-dd HH:mm:ss Z").format(new Date(requestTime))).append('\n');
            // A missing key prints as "null" instead of failing.
            mail.append("Server: ").append(serverDetails.get("SERVER_MAC_NAME")).append(" (").append(serverDetails.get("SERVER_FQDN")).append(")\n");
            mail.append("Licence: ").append(LicenseProvider.getInstance().getLicenseType()).append(" / ").append(LicenseProvider.getInstance().getProductType()).append('\n');
            // Counts use OS_TYPE 2 for workstations and 1 for servers.
            mail.append("Deployed workstations: ").append(OSDLicenseUtil.getInstance().getDeployedMachinesCount(OSDConstants.DESKTOP_OS_STATUS)).append('\n');
            mail.append("Deployed servers: ").append(OSDLicenseUtil.getInstance().getDeployedMachinesCount(OSDConstants.SERVER_OS_STATUS)).append('\n');
            mail.append("The customer asks to be contacted about extending the trial.");
            // The {0} placeholder receives the whole composed text, so the request stays in a
            // single log record.
            osdLogger.log(Level.INFO, "No mail server is configured; extended trial support request not sent:\n{0}", mail);
        } catch (Exception e) {
            osdLogger.log(Level.WARNING, "Exception while composing the extended trial support request", e);
        }
    }
}
