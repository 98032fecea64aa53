/*
 * Reads deployment task and task-run rows through the shared persistence from OSDUtil, served from
 * one lazily created instance. Each method catches every exception, logs a warning and returns a
 * neutral value instead: null, 0 or an empty WritableDataObject. Callers can therefore test the
 * result rather than handle failures, but they cannot tell a failed query apart from a task with
 * no rows.
 */
package com.me.osd.server.util;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.persistence.WritableDataObject;

import java.util.Iterator;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Reads the deployment tasks (OSDDeploymentTaskInfo) and their runs (OSDDeploymentTaskStatus).
 */
public class OSDTaskConfigUtil {

    private static Logger osdLogger = Logger.getLogger("OSDLogger");

    private static OSDTaskConfigUtil osdTaskConfigUtil = null;

    /**
     * Synchronized so that concurrent first calls share one instance rather than each creating its
     * own.
     */
    public static synchronized OSDTaskConfigUtil getInstance() {
        if (osdTaskConfigUtil == null) {
            osdTaskConfigUtil = new OSDTaskConfigUtil();
        }
        return osdTaskConfigUtil;
    }

    /**
     * The newest run (highest TASK_STATUS_ID) of the task, or null when it never ran.
     */
    public Long getLatestTaskStatusID(long taskID) {
        try {
            DataObject taskStatusDO = OSDUtil.getInstance().getPersistence().get("OSDDeploymentTaskStatus", new Criteria(Column.getColumn("OSDDeploymentTaskStatus", "TASK_ID"), Long.valueOf(taskID), QueryConstants.EQUAL));
            Long latestTaskStatusID = null;
            if (!taskStatusDO.isEmpty()) {
                Iterator<Row> taskStatusRows = taskStatusDO.getRows("OSDDeploymentTaskStatus");
                while (taskStatusRows.hasNext()) {
                    // The ID is parsed from toString, so any numeric column type works; a row with
                    // a null TASK_STATUS_ID throws here, and the method then returns null.
                    Long taskStatusID = Long.valueOf(taskStatusRows.next().get("TASK_STATUS_ID").toString());
                    // A running maximum keeps the result independent of row order; for IDs 7, 12
                    // and 9 the result is 12.
                    if (latestTaskStatusID == null || taskStatusID > latestTaskStatusID) {
                        latestTaskStatusID = taskStatusID;
                    }
                }
            }
            return latestTaskStatusID;
        } catch (Exception e) {
            osdLogger.log(Level.WARNING, "Exception in getLatestTaskStatusID : ", e);
            return null;
        }
    }

    /**
     * Number of deployment tasks that were created, leaving out uncommitted drafts (COMMITTED -1).
     */
    public int getTaskCount() {
        try {
            DataObject taskDO = OSDUtil.getInstance().getPersistence().get("OSDDeploymentTaskInfo", new Criteria(Column.getColumn("OSDDeploymentTaskInfo", "COMMITTED"), -1, QueryConstants.NOT_EQUAL));
            int count = 0;
            if (!taskDO.isEmpty()) {
                Iterator<Row> taskRows = taskDO.getRows("OSDDeploymentTaskInfo");
                // The rows are counted by walking them, so every matching task row is fetched just
                // to be counted.
                while (taskRows.hasNext()) {
                    taskRows.next();
                    count++;
                }
            }
            return count;
        } catch (Exception e) {
            osdLogger.log(Level.WARNING, "Exception in getTaskCount : ", e);
            return 0;
        }
    }

    public DataObject getTaskInfoDO(Long taskID) {
        try {
            return OSDUtil.getInstance().getPersistence().get("OSDDeploymentTaskInfo", new Criteria(Column.getColumn("OSDDeploymentTaskInfo", "TASK_ID"), taskID, QueryConstants.EQUAL));
        } catch (Exception e) {
            osdLogger.log(Level.WARNING, "Exception in getTaskInfoDO : ", e);
            // An empty object rather than null, so callers can call isEmpty on it without a null
            // check.
            return new WritableDataObject();
        }
    }
}
