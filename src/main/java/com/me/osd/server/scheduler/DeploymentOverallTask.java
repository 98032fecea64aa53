/*
 * Scheduled task that calls OSDDeploymentUtil.updateFailedToConnectTask with false on each run. It
 * logs the start at INFO and any exception at SEVERE without rethrowing it. The Properties passed
 * in by the scheduler are not read.
 */
package com.me.osd.server.scheduler;

import com.me.devicemanagement.framework.server.scheduler.SchedulerExecutionInterface;
import com.me.osd.server.util.OSDDeploymentUtil;

import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

public class DeploymentOverallTask implements SchedulerExecutionInterface {
    private static Logger osdLogger = Logger.getLogger("OSDLogger");
    public void executeTask(Properties props){
        osdLogger.log(Level.INFO,"Deployment task overall Task started...");
        try {
        	OSDDeploymentUtil.getInstance().updateFailedToConnectTask(false);
        }
        catch (Exception e){
            osdLogger.log(Level.SEVERE, "Exception in DeploymentOverallTask:", e);
        }
    }
}
