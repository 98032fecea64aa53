/*
 * Routes each status callback to one shared routine under a fixed module ID, and that routine
 * turns the reported properties into row counts. updateCounts holds the class lock for the whole
 * event. For each thing it counts, it reads the matching row and either inserts it with a starting
 * count or writes back the old count plus the increment. Within one event STATUS, OS_DATA and
 * COUNTERS are handled in that order, each optional, so one event may touch up to all three
 * tables.
 */
package com.me.osd.server.listeners;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Persistence;
import com.adventnet.persistence.Row;
import com.me.osd.server.util.OSDUtil;

import java.util.Map;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Counts each reported event into the tracking tables read by MEOSDTrackerCommonImpl, under the
 * MODULE_ID of the callback. The properties carry:
 * <ul>
 * <li>STATUS: the event; counted in OSDMETrackDataCount, or, when SYSTEM_ERROR_CODE and
 * INTERNAL_ERROR_CODE are also present, in OSDMETrackErrorDataCount per error code pair;</li>
 * <li>OS_DATA (optional): counted in OSDMETrackOSDataCount;</li>
 * <li>COUNTERS (optional): a Map of further STATUS keys to the amount each one grows by.</li>
 * </ul>
 */
public class OSDMETrackListenerImpl implements OSDMETrackListener {

    private static Logger osdLogger = Logger.getLogger("OSDLogger");

    private static final String STATUS = "STATUS";
    private static final String OS_DATA = "OS_DATA";
    private static final String SYSTEM_ERROR_CODE = "SYSTEM_ERROR_CODE";
    private static final String INTERNAL_ERROR_CODE = "INTERNAL_ERROR_CODE";
    private static final String COUNTERS = "COUNTERS";

    @Override
    public void processAgentInstallationStatus(Properties agentInstallationProperties) throws Exception {
        updateCounts(AGENT_INSTALLATION_STATUS_UPDATE, agentInstallationProperties);
    }

    @Override
    public void processImagingStatus(Properties imagingProperties) throws Exception {
        updateCounts(IMAGING_STATUS_UPDATE, imagingProperties);
    }

    @Override
    public void processTemplateStatus(Properties templateProperties) throws Exception {
        updateCounts(TEMPLATE_STATUS_UPDATE, templateProperties);
    }

    @Override
    public void processDeploymentStatus(Properties deploymentProperties) throws Exception {
        updateCounts(DEPLOYMENT_STATUS_UPDATE, deploymentProperties);
    }

    @Override
    public void processDeploymentTaskStatus(Properties deploymentTaskProperties) throws Exception {
        updateCounts(DEPLOYMENT_TASK_UPDATE, deploymentTaskProperties);
    }

    @Override
    public void processWinPEMEdiaStatus(Properties mediaProperties) throws Exception {
        updateCounts(WINPE_MEDIA_UPDATE, mediaProperties);
    }

    @Override
    public void processDriverRepositoryStatus(Properties driverProperties) throws Exception {
        updateCounts(DRIVER_REPOSITORY_UPDATE, driverProperties);
    }

    @Override
    public void processRemoteOfficeStatus(Properties roProperties) throws Exception {
        updateCounts(REMOTE_OFFICE_UPDATE, roProperties);
    }

    @Override
    public void processRemoteOfficeDriverReplStatus(Properties roDriverProperties) throws Exception {
        updateCounts(REMOTE_OFFICE_DRIVER_UPDATE, roDriverProperties);
    }

    /**
     * Package replication has no module of its own; it is counted with the remote office data.
     */
    @Override
    public void processRemoteOfficePackageStatus(Properties roPackageProperties) throws Exception {
        updateCounts(REMOTE_OFFICE_UPDATE, roPackageProperties);
    }

    @Override
    public void processShareRepositoryStatus(Properties sharedRepoProperties) throws Exception {
        updateCounts(SHARE_REPOSITORY_UPDATE, sharedRepoProperties);
    }

    @Override
    public void processUsmtStatus(Properties usmtProperties) throws Exception {
        updateCounts(USMT_STATUS_UPDATE, usmtProperties);
    }

    // One writer at a time, so two events never read the same count and both write count + 1.
    private static synchronized void updateCounts(int moduleID, Properties properties) throws Exception {
        try {
            // Without STATUS nothing goes to the status or error tables, but OS_DATA and COUNTERS
            // below are still counted.
            Object status = properties.get(STATUS);
            if (status != null) {
                // Both codes must be present to take the error branch; with only one of them the
                // event is counted as a plain status instead. A code that is not a whole number
                // throws NumberFormatException before any row of this event is written.
                if (properties.get(SYSTEM_ERROR_CODE) != null && properties.get(INTERNAL_ERROR_CODE) != null) {
                    incrementErrorDataCount(moduleID, status.toString(), Long.valueOf(properties.get(SYSTEM_ERROR_CODE).toString()),
                            Long.valueOf(properties.get(INTERNAL_ERROR_CODE).toString()));
                } else {
                    // A plain status grows by exactly one per event; larger steps come only
                    // through COUNTERS.
                    incrementDataCount(moduleID, status.toString(), 1);
                }
            }
            Object osData = properties.get(OS_DATA);
            // An empty OS_DATA string is skipped rather than counted as a value of its own.
            if (osData != null && !osData.toString().isEmpty()) {
                incrementOSDataCount(moduleID, osData.toString());
            }
            Object counters = properties.get(COUNTERS);
            // A COUNTERS value that is not a Map, including a missing one, is ignored without
            // error.
            if (counters instanceof Map) {
                for (Object entry : ((Map) counters).entrySet()) {
                    Map.Entry counter = (Map.Entry) entry;
                    // Values may be numbers or numeric text, and zero or negative amounts are
                    // skipped, so {"A"=3, "B"=0} adds 3 to A's row and leaves B untouched. A
                    // non-numeric value throws, and counts already applied earlier in the loop or
                    // for STATUS stay written.
                    int amount = Integer.parseInt(counter.getValue().toString());
                    if (amount > 0) {
                        // Counter keys share the status table with STATUS, so a key equal to a
                        // STATUS value adds to that same row.
                        incrementDataCount(moduleID, counter.getKey().toString(), amount);
                    }
                }
            }
        } catch (Exception e) {
            // The exception is logged and rethrown, so the calling process method fails with it
            // too; nothing already written for this event is undone.
            osdLogger.log(Level.WARNING, "Caught exception while updating usage-tracking counts for module " + moduleID + " : ", e);
            throw e;
        }
    }

    /**
     * Keyed by module and status. The first event creates the row with COUNT equal to amount and
     * later ones add to it, so a stored COUNT of 4 with amount 3 becomes 7.
     */
    private static void incrementDataCount(int moduleID, String status, int amount) throws Exception {
        Criteria criteria = new Criteria(Column.getColumn("OSDMETrackDataCount", "MODULE_ID"), Integer.valueOf(moduleID), 0);
        criteria = criteria.and(new Criteria(Column.getColumn("OSDMETrackDataCount", "STATUS"), status, 0));
        DataObject dataCountDO = getPersistence().get("OSDMETrackDataCount", criteria);
        if (dataCountDO.isEmpty()) {
            Row dataCountRow = new Row("OSDMETrackDataCount");
            dataCountRow.set("MODULE_ID", Integer.valueOf(moduleID));
            dataCountRow.set("STATUS", status);
            dataCountRow.set("COUNT", Integer.valueOf(amount));
            dataCountDO.addRow(dataCountRow);
            getPersistence().add(dataCountDO);
        } else {
            Row dataCountRow = dataCountDO.getFirstRow("OSDMETrackDataCount");
            // COUNT is read through its text form, so any numeric column type parses; a null COUNT
            // would throw and abort the rest of the event.
            dataCountRow.set("COUNT", Integer.valueOf(Integer.parseInt(dataCountRow.get("COUNT").toString()) + amount));
            dataCountDO.updateRow(dataCountRow);
            getPersistence().update(dataCountDO);
        }
    }

    /**
     * Keyed by module, status and both error codes, so the same status with a different code pair
     * gets a row of its own; each call adds exactly one.
     */
    private static void incrementErrorDataCount(int moduleID, String status, Long systemErrorCode, Long internalErrorCode) throws Exception {
        Criteria criteria = new Criteria(Column.getColumn("OSDMETrackErrorDataCount", "MODULE_ID"), Integer.valueOf(moduleID), 0);
        criteria = criteria.and(new Criteria(Column.getColumn("OSDMETrackErrorDataCount", "STATUS"), status, 0));
        criteria = criteria.and(new Criteria(Column.getColumn("OSDMETrackErrorDataCount", "SYSTEM_ERROR_CODE"), systemErrorCode, 0));
        criteria = criteria.and(new Criteria(Column.getColumn("OSDMETrackErrorDataCount", "INTERNAL_ERROR_CODE"), internalErrorCode, 0));
        DataObject errorCountDO = getPersistence().get("OSDMETrackErrorDataCount", criteria);
        if (errorCountDO.isEmpty()) {
            Row errorCountRow = new Row("OSDMETrackErrorDataCount");
            errorCountRow.set("MODULE_ID", Integer.valueOf(moduleID));
            errorCountRow.set("STATUS", status);
            errorCountRow.set("SYSTEM_ERROR_CODE", systemErrorCode);
            errorCountRow.set("INTERNAL_ERROR_CODE", internalErrorCode);
            errorCountRow.set("COUNT", Integer.valueOf(1));
            errorCountDO.addRow(errorCountRow);
            getPersistence().add(errorCountDO);
        } else {
            Row errorCountRow = errorCountDO.getFirstRow("OSDMETrackErrorDataCount");
            errorCountRow.set("COUNT", Integer.valueOf(Integer.parseInt(errorCountRow.get("COUNT").toString()) + 1));
            errorCountDO.updateRow(errorCountRow);
            getPersistence().update(errorCountDO);
        }
    }

    /**
     * Counts each distinct OS_DATA text per module, matched exactly as given, by one per event.
     */
    private static void incrementOSDataCount(int moduleID, String osData) throws Exception {
        Criteria criteria = new Criteria(Column.getColumn("OSDMETrackOSDataCount", "MODULE_ID"), Integer.valueOf(moduleID), 0);
        criteria = criteria.and(new Criteria(Column.getColumn("OSDMETrackOSDataCount", "OS_DATA"), osData, 0));
        DataObject osCountDO = getPersistence().get("OSDMETrackOSDataCount", criteria);
        if (osCountDO.isEmpty()) {
            Row osCountRow = new Row("OSDMETrackOSDataCount");
            osCountRow.set("MODULE_ID", Integer.valueOf(moduleID));
            osCountRow.set("OS_DATA", osData);
            osCountRow.set("COUNT", Integer.valueOf(1));
            osCountDO.addRow(osCountRow);
            getPersistence().add(osCountDO);
        } else {
            Row osCountRow = osCountDO.getFirstRow("OSDMETrackOSDataCount");
            osCountRow.set("COUNT", Integer.valueOf(Integer.parseInt(osCountRow.get("COUNT").toString()) + 1));
            osCountDO.updateRow(osCountRow);
            getPersistence().update(osCountDO);
        }
    }

    /**
     * Looked up on each call rather than held in a field.
     */
    private static Persistence getPersistence() {
        return OSDUtil.getInstance().getPersistence();
    }
}
