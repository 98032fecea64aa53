/*
 * Daily scheduled task that cleans up OS deployer logs through OSDLogUtil. The task properties are
 * not used.
 */
package com.me.osd.server.scheduler;

import com.me.devicemanagement.framework.server.scheduler.SchedulerExecutionInterface;
import com.me.osd.server.util.OSDLogUtil;

import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

public class OSDDailyScheduler implements SchedulerExecutionInterface {
    private static Logger logger = Logger.getLogger("OSDLogger");
    
    @Override
    public void executeTask(Properties taskProps) {
        logger.log(Level.INFO, "OSD Daily Scheduler started...");
        try {
            OSDLogUtil.getInstance().cleanupOSDeployerLogs();
        } catch (Exception e) {
            logger.log(Level.SEVERE, "Exception occurred during OSD Daily Scheduler Task", e);
        }
        // This success message is logged after the try block, so it appears even when the cleanup
        // threw and was logged as SEVERE.
        logger.log(Level.INFO, "Successfully executed OSD Daily Scheduler Task...");
    }
}
