/*
 * Reacts to a deployment status report by recording its MAC_ADDRESS value with the deployed-target
 * status through the OSDDeploymentUtil singleton, but only for three accepted status codes. Other
 * codes are ignored, and any failure is logged and rethrown.
 */
package com.me.osd.server.listeners;

import com.me.osd.server.constants.OSDConstants;
import com.me.osd.server.util.OSDDeploymentUtil;

import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

public class DeploymentListenerImpl implements DeploymentListener {

    /**
     * Status codes that count as deployed. Any other DEPLOYMENT_STATUS value falls through the
     * switch with no effect.
     */
    private static final int DEPLOYMENT_SUCCESSFUL = 1;
    private static final int POST_DEPLOYMENT_YET_TO_START = -2;
    private static final int POST_DEPLOYMENT_SUCCESSFUL = 7;

    private Logger osdLogger = Logger.getLogger("OSDLogger");

    @Override
    public void processDeploymentStatus(Properties deploymentProperties) throws Exception {

        try {
            // DEPLOYMENT_STATUS must be present and numeric. A missing key gives a
            // NullPointerException from toString() and non-numeric text gives a
            // NumberFormatException, and both are rethrown after logging. MAC_ADDRESS is read only
            // for an accepted status.
            int deploymentStatus = Integer.parseInt(deploymentProperties.get("DEPLOYMENT_STATUS").toString());
            osdLogger.log(Level.INFO, "Inside processDeploymentStatus in DeploymentListener...");
            switch (deploymentStatus) {
                case POST_DEPLOYMENT_YET_TO_START:
                case DEPLOYMENT_SUCCESSFUL:
                case POST_DEPLOYMENT_SUCCESSFUL:
                    OSDDeploymentUtil.getInstance().addDeployedMACAddress(deploymentProperties.get("MAC_ADDRESS").toString(), OSDConstants.TARGET_DEPLOYED_STATUS);
                    break;
            }
        } catch (Exception e) {
            osdLogger.log(Level.WARNING, "Caught exception in processDeploymentStatus() : ", e);
            // The exception is rethrown unchanged after logging, so the caller still sees the
            // failure.
            throw e;
        }
    }
}
