/*
 * Scheduled task that runs two OSDUsmtBackupUtil passes in order: first it processes USMT agent
 * installation tasks, then it checks for installations left unprocessed.
 */
package com.me.osd.server.scheduler;

import com.me.devicemanagement.framework.server.scheduler.SchedulerExecutionInterface;
import com.me.osd.server.util.OSDUsmtBackupUtil;

import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

public class OSDAgentInstallation  implements SchedulerExecutionInterface{
	  private static Logger osdLogger = Logger.getLogger("OSDLogger");
	    
	    
	    public void executeTask(Properties props) {
	        osdLogger.log(Level.INFO, "OSD Agent Installation Scheduler Task started...");
	        try {
	        	// Both calls share one try block, so if this one throws, the
	        	// unprocessed-installation check is skipped for this run.
	        	OSDUsmtBackupUtil.getInstance().processUsmtAgentInstallationTasks();
	        	OSDUsmtBackupUtil.getInstance().checkForUnprocessedUsmtAgentInstallation();
	            
	        }
	        catch (Exception e) {
	            osdLogger.log(Level.SEVERE, "Exception in OSDAgentInstallation:", e);
	        }
	    }
}
