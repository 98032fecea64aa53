/*
 * Keeps the server's deployment records and builds the data that agents and pages ask for. Agent
 * reports are matched to a DeploymentDetails row by MAC address and timestamp or by deployment ID.
 * Each status change is mirrored into OSDCurrentDeploymentTargets by
 * addOrUpdateOSDCurrentDeploymentTargets, and the updateFailedToConnectTask sweep checks that
 * table's LAST_UPDATED_TIME. A shared cache maps each deployment to the agent client that runs it,
 * which stopDeploymentReq uses to address the stop request. addOrModifyTemplate writes templates
 * as one DataObject of linked rows; getPostDeploymentDO and its helpers read them back for agent
 * payloads and the classic page. Public methods generally log failures and return an empty or
 * sentinel value, while addOrModifyTemplate and addDeploymentUser let failures reach the caller.
 */
package com.me.osd.server.util;

import com.adventnet.client.components.web.TransformerContext;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.SortColumn;
import com.adventnet.ds.query.Table;
import com.adventnet.i18n.I18N;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Persistence;
import com.adventnet.persistence.Row;
import com.adventnet.persistence.WritableDataObject;
import com.me.devicemanagement.framework.server.admin.DomainHandler;
import com.me.devicemanagement.framework.server.eventlog.DCEventLogUtil;
import com.me.devicemanagement.framework.server.factory.ApiFactoryProvider;
import com.me.osd.customizedeployment.core.ComputerSettingsUtil;
import com.me.osd.customizedeployment.core.DeploymentTemplateUtil;
import com.me.osd.customizedeployment.core.DeploymentUsersUtil;
import com.me.osd.server.admin.OSDPackage;
import com.me.osd.server.constants.OSDConstants;

import java.io.File;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.apache.commons.io.FileUtils;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Deployment side of the module: deployment rows and their post-deployment sub-tasks, the MAC
 * addresses that take a deployment licence, templates for the classic pages, deployment users,
 * the targets currently being deployed and the sweep that marks silent targets as failed to
 * connect.
 */
public class OSDDeploymentUtil {

    /**
     * The logger is looked up by name, so every class asking for "OSDLogger" writes to the same
     * logger.
     */
    private static Logger osdLogger = Logger.getLogger("OSDLogger");

    /**
     * Created on the first getInstance call; the synchronized getter makes sure only one instance
     * is built.
     */
    private static OSDDeploymentUtil osdDeploymentUtil = null;

    /**
     * Cache holding deploymentID -> client ID of the agent that runs the deployment.
     */
    private static final String DEPLOYMENT_CLIENT_CACHE = "OSD_DEPLOYMENT_CLIENT_DATA_CACHE";

    /**
     * A current target that reports nothing for this long is marked as failed to connect.
     */
    private static final long FAILED_TO_CONNECT_TIMEOUT = 30L * 60L * 1000L;

    /**
     * DeploymentDetails.DEPLOYMENT_STATUS values after which the target no longer reports:
     * failed to connect, failed, success, stopped, post deployment completed, conflicts, licence
     * limit exceeded, licence downgrade denied, post deployment failed.
     */
    private static final List<Integer> DEPLOYMENT_ENDED_STATUSES = Arrays.asList(-3, 0, 1, 5, 7, 13, 15, 17, 19);

    /**
     * 62 characters; generateRandomCode picks each position uniformly from them.
     */
    private static final String RANDOM_CODE_CHARACTERS = "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789";

    /**
     * One generator is shared by all calls of generateRandomCode.
     */
    private static final SecureRandom RANDOM = new SecureRandom();

    public static synchronized OSDDeploymentUtil getInstance() {
        if (osdDeploymentUtil == null) {
            osdDeploymentUtil = new OSDDeploymentUtil();
        }
        return osdDeploymentUtil;
    }

    /**
     * Taken from OSDUtil on every call rather than kept in a field.
     */
    private Persistence getPersistence() {
        return OSDUtil.getInstance().getPersistence();
    }

    // ------------------------------------------------------------------ deployment details

    /**
     * DeploymentDetails with its DeployedMACAddresses row (required) and its branch office
     * relation (optional), newest deployment first. A null criteria returns every deployment.
     */
    public DataObject getDeploymentDetailsDO(Criteria criteria) {
        try {
            // The MAC table is inner-joined, so a deployment without a DeployedMACAddresses row is
            // not returned. The branch office is left-joined and may be absent. Selecting * with a
            // null table takes the columns of all joined tables.
            SelectQuery query = new SelectQueryImpl(Table.getTable("DeploymentDetails"));
            query.addJoin(new Join("DeploymentDetails", "DeployedMACAddresses", new String[]{"MAC_ADDRESS_ID"}, new String[]{"MAC_ADDRESS_ID"}, Join.INNER_JOIN));
            query.addJoin(new Join("DeploymentDetails", "DeploymentToBranchOfficeRel", new String[]{"DEPLOYMENT_ID"}, new String[]{"DEPLOYMENT_ID"}, Join.LEFT_JOIN));
            query.addSelectColumn(Column.getColumn(null, "*"));
            query.setCriteria(criteria);
            query.addSortColumn(new SortColumn(Column.getColumn("DeploymentDetails", "DEPLOYMENT_ID"), false));
            DataObject deploymentDO = getPersistence().get(query);
            if (!deploymentDO.isEmpty()) {
                // The rows are also sorted inside the DataObject, newest DEPLOYMENT_ID first, so
                // getFirstRow and getFirstValue on DeploymentDetails give the newest deployment.
                // getDeploymentID and setMachineTypeIfMissing depend on this.
                deploymentDO.sortRows("DeploymentDetails", new SortColumn[]{new SortColumn("DeploymentDetails", "DEPLOYMENT_ID", false)});
            }
            return deploymentDO;
        } catch (Exception e) {
            osdLogger.log(Level.WARNING, "Exception in getDeploymentDetailsDO : ", e);
            // Callers get an empty object instead of null and can call isEmpty directly; a failed
            // read and no match look the same.
            return new WritableDataObject();
        }
    }

    public DataObject getDeploymentDetailsDO(Long deploymentID) {
        return getDeploymentDetailsDO(new Criteria(Column.getColumn("DeploymentDetails", "DEPLOYMENT_ID"), deploymentID, QueryConstants.EQUAL));
    }

    /**
     * A known deployment ID (above 0) finds that deployment of the MAC address whatever its
     * timestamp, since a restarted deployment is stamped anew; otherwise the MAC address and the
     * agent's timestamp identify it.
     */
    public DataObject getDeploymentDetailsDO(Long macAddressID, Long timestamp, Long deploymentID) {
        // Example: deployment ID 42 matches the MAC and ID 42. An ID of 0, -1 or null matches the
        // MAC and the timestamp instead.
        Criteria criteria = new Criteria(Column.getColumn("DeploymentDetails", "MAC_ADDRESS_ID"), macAddressID, QueryConstants.EQUAL);
        if (deploymentID != null && deploymentID > 0L) {
            criteria = criteria.and(new Criteria(Column.getColumn("DeploymentDetails", "DEPLOYMENT_ID"), deploymentID, QueryConstants.EQUAL));
        } else {
            criteria = criteria.and(new Criteria(Column.getColumn("DeploymentDetails", "TIMESTAMP"), timestamp, QueryConstants.EQUAL));
        }
        return getDeploymentDetailsDO(criteria);
    }

    /**
     * The newest deployment of the MAC address with the agent's timestamp, or -1.
     */
    public Long getDeploymentID(Long timestamp, String macAddress) {
        try {
            Criteria criteria = new Criteria(Column.getColumn("DeploymentDetails", "TIMESTAMP"), timestamp, QueryConstants.EQUAL);
            // The MAC is normalised the same way as when it was stored, so "AA-BB-CC-DD-EE-FF"
            // finds a stored "AA:BB:CC:DD:EE:FF". With several matches the newest wins, because
            // the result is sorted by ID, newest first.
            criteria = criteria.and(new Criteria(Column.getColumn("DeployedMACAddresses", "MAC_ADDRESS"), normalizeMAC(macAddress), QueryConstants.EQUAL, false));
            DataObject deploymentDO = getDeploymentDetailsDO(criteria);
            if (!deploymentDO.isEmpty()) {
                return Long.valueOf(deploymentDO.getFirstValue("DeploymentDetails", "DEPLOYMENT_ID").toString());
            }
        } catch (Exception e) {
            osdLogger.log(Level.WARNING, "Exception in getDeploymentID : ", e);
        }
        // -1 covers both no match and a failed lookup.
        return -1L;
    }

    public boolean isDeploymentEnded(Long deploymentID) {
        try {
            // A deployment with no row counts as ended, so callers stop waiting for it. A read
            // failure returns false instead.
            DataObject deploymentDO = getPersistence().get("DeploymentDetails", new Criteria(Column.getColumn("DeploymentDetails", "DEPLOYMENT_ID"), deploymentID, QueryConstants.EQUAL));
            if (deploymentDO.isEmpty()) {
                return true;
            }
            Row deploymentRow = deploymentDO.getFirstRow("DeploymentDetails");
            // A deployment deleted from the audit view counts as ended too.
            if (toInt(deploymentRow.get("IS_REMOVED"), 0) == 1) {
                return true;
            }
            // A missing or unparseable status becomes -1, which is not an ended status. Example:
            // status 7 gives true and status 2 gives false.
            return DEPLOYMENT_ENDED_STATUSES.contains(toInt(deploymentRow.get("DEPLOYMENT_STATUS"), -1));
        } catch (Exception e) {
            osdLogger.log(Level.WARNING, "Exception in isDeploymentEnded : ", e);
            return false;
        }
    }

    /**
     * Asks the agent running the deployment to stop. The client is the one recorded for the
     * deployment, else the agent's timestamp, which the boot-media agent uses as its client ID.
     * Returns false when no such agent is connected.
     */
    public Boolean stopDeploymentReq(Long deploymentID, Long timestamp) {
        try {
            // The recorded client is tried first. If it is unknown or unreachable, the timestamp
            // is tried as the client ID. Only when that is unreachable too does the method give
            // up.
            Long clientID = getClientData(deploymentID);
            if (clientID == null || !OSDAgentUtil.getInstance().isAgentReachable(clientID)) {
                clientID = timestamp;
            }
            if (clientID == null || !OSDAgentUtil.getInstance().isAgentReachable(clientID)) {
                osdLogger.log(Level.INFO, "No agent connected for deployment {0}, stop request not sent", deploymentID);
                return Boolean.FALSE;
            }
            // The fields are nested under "OSDRequest" and carry the deployment ID. TRUE only
            // means the message was handed to sendDataToAgent, not that the deployment stopped.
            JSONObject requestObj = new JSONObject();
            JSONObject innerObj = new JSONObject();
            innerObj.put("ACTIVE_APPLICATION", 5);
            innerObj.put("REQUEST_TYPE", OSDConstants.LONG_TWO);
            innerObj.put("DEPLOYMENT_ID", deploymentID);
            requestObj.put("OSDRequest", innerObj);
            OSDAgentUtil.getInstance().sendDataToAgent(clientID, requestObj.toString());
            return Boolean.TRUE;
        } catch (Exception e) {
            osdLogger.log(Level.WARNING, "Exception in stopDeploymentReq : ", e);
            return Boolean.FALSE;
        }
    }

    /**
     * Fills DEPLOYMENT_INITIATED_BY. Without an explicit value, one already stored is kept;
     * otherwise it becomes the name of the task the deployment belongs to, or the target's MAC
     * address for a deployment started at the target.
     */
    public void updateDeploymentInitiatedByStatus(String initiatedBy, Long deploymentID, String macAddress) {
        try {
            // Nothing is written when the deployment has no row.
            DataObject deploymentDO = getPersistence().get("DeploymentDetails", new Criteria(Column.getColumn("DeploymentDetails", "DEPLOYMENT_ID"), deploymentID, QueryConstants.EQUAL));
            if (deploymentDO.isEmpty()) {
                return;
            }
            Row deploymentRow = deploymentDO.getFirstRow("DeploymentDetails");
            String value = initiatedBy;
            // Without an explicit value, a stored value counts as set unless it is blank or "--".
            // Example: a stored "--" with a mapped task takes the task's name, and with no task it
            // takes the MAC address passed in. An explicit value always overwrites what is stored.
            if (value == null) {
                Object current = deploymentRow.get("DEPLOYMENT_INITIATED_BY");
                if (current != null && !current.toString().trim().isEmpty() && !"--".equals(current.toString())) {
                    return;
                }
                value = getTaskNameForDeployment(deploymentID);
                if (value == null) {
                    value = macAddress;
                }
            }
            deploymentRow.set("DEPLOYMENT_INITIATED_BY", value);
            deploymentDO.updateRow(deploymentRow);
            getPersistence().update(deploymentDO);
        } catch (Exception e) {
            osdLogger.log(Level.WARNING, "Exception in updateDeploymentInitiatedByStatus : ", e);
        }
    }

    private String getTaskNameForDeployment(Long deploymentID) throws Exception {
        // Follows OSDTaskToAuditMapping to OSDDeploymentTaskStatus to OSDDeploymentTaskInfo with
        // inner joins. A deployment that is not mapped to a task gives null, which tells the
        // caller to fall back to the MAC address. With several tasks only the first TASK_NAME is
        // used.
        SelectQuery query = new SelectQueryImpl(Table.getTable("OSDTaskToAuditMapping"));
        query.addJoin(new Join("OSDTaskToAuditMapping", "OSDDeploymentTaskStatus", new String[]{"TASK_STATUS_ID"}, new String[]{"TASK_STATUS_ID"}, Join.INNER_JOIN));
        query.addJoin(new Join("OSDDeploymentTaskStatus", "OSDDeploymentTaskInfo", new String[]{"TASK_ID"}, new String[]{"TASK_ID"}, Join.INNER_JOIN));
        query.addSelectColumn(Column.getColumn(null, "*"));
        query.setCriteria(new Criteria(Column.getColumn("OSDTaskToAuditMapping", "DEPLOYMENT_ID"), deploymentID, QueryConstants.EQUAL));
        DataObject taskDO = getPersistence().get(query);
        if (taskDO.isEmpty()) {
            return null;
        }
        Object taskName = taskDO.getFirstValue("OSDDeploymentTaskInfo", "TASK_NAME");
        return taskName == null ? null : taskName.toString();
    }

    /**
     * One DeploymentToBranchOfficeRel row per deployment: added on first report, moved to the
     * reporting office afterwards.
     */
    public void addOrUpdateDeploymentROStatus(Long remoteOfficeID, Long deploymentID) {
        try {
            // Keyed by DEPLOYMENT_ID alone, so the stored branch office is whichever office
            // reported last.
            DataObject roDO = getPersistence().get("DeploymentToBranchOfficeRel", new Criteria(Column.getColumn("DeploymentToBranchOfficeRel", "DEPLOYMENT_ID"), deploymentID, QueryConstants.EQUAL));
            if (roDO.isEmpty()) {
                Row roRow = new Row("DeploymentToBranchOfficeRel");
                roRow.set("DEPLOYMENT_ID", deploymentID);
                roRow.set("BRANCH_OFFICE_ID", remoteOfficeID);
                roDO.addRow(roRow);
                getPersistence().add(roDO);
            } else {
                Row roRow = roDO.getFirstRow("DeploymentToBranchOfficeRel");
                roRow.set("BRANCH_OFFICE_ID", remoteOfficeID);
                roDO.updateRow(roRow);
                getPersistence().update(roDO);
            }
        } catch (Exception e) {
            osdLogger.log(Level.WARNING, "Exception in addOrUpdateDeploymentROStatus : ", e);
        }
    }

    /**
     * Deletes the deployment log folders of every deployment of the MAC address
     * (<install>/logs/osDeployer/deploymentLogs/<deploymentID>).
     */
    public void deleteDeploymentLogs(long macAddressID) {
        try {
            // Only the DEPLOYMENT_ID column of the MAC's deployments is iterated. The IDs are
            // copied into a list before any folder is touched.
            Iterator deploymentIDs = getPersistence().get("DeploymentDetails", new Criteria(Column.getColumn("DeploymentDetails", "MAC_ADDRESS_ID"), Long.valueOf(macAddressID), QueryConstants.EQUAL)).get("DeploymentDetails", "DEPLOYMENT_ID");
            List<Object> deploymentIDList = new ArrayList<>();
            while (deploymentIDs.hasNext()) {
                deploymentIDList.add(deploymentIDs.next());
            }
            for (Object deploymentID : deploymentIDList) {
                // Example: deployment 42 under install path P gives
                // P/logs/osDeployer/deploymentLogs/42, using the platform separator. deleteQuietly
                // removes the folder with its contents without throwing, and its result is not
                // checked.
                File logFolder = new File(OSDUtil.getInstance().getServerInstallationPath() + File.separator + "logs" + File.separator + "osDeployer" + File.separator + "deploymentLogs" + File.separator + deploymentID);
                if (logFolder.exists()) {
                    FileUtils.deleteQuietly(logFolder);
                }
            }
        } catch (Exception e) {
            osdLogger.log(Level.WARNING, "Exception in deleteDeploymentLogs : ", e);
        }
    }

    /**
     * Ends the post deployment of earlier deployments of the MAC address that never finished, as
     * the target is being deployed again.
     */
    public void terminateTargetPreviousPostDeployment(String macAddress) {
        try {
            // Matches the MAC's deployments whose status is one of the nine listed.
            // processSIDChange shows -2 as waiting for post deployment and 20 as the SID change
            // being under way.
            Criteria criteria = new Criteria(Column.getColumn("DeployedMACAddresses", "MAC_ADDRESS"), normalizeMAC(macAddress), QueryConstants.EQUAL, false);
            criteria = criteria.and(new Criteria(Column.getColumn("DeploymentDetails", "DEPLOYMENT_STATUS"), new Integer[]{-2, 6, 8, 9, 10, 11, 12, 20, 21}, QueryConstants.IN));
            DataObject deploymentDO = getDeploymentDetailsDO(criteria);
            if (deploymentDO.isEmpty()) {
                return;
            }
            String remarks = I18N.getMsg("osd.audit.deployment.COMPLETED_SUCCESSFULLY") + ", " + I18N.getMsg("osd.common.STOPPED");
            List<Row> terminatedRows = new ArrayList<>();
            Iterator<Row> deploymentRows = deploymentDO.getRows("DeploymentDetails");
            while (deploymentRows.hasNext()) {
                Row deploymentRow = deploymentRows.next();
                // Status 19 is in DEPLOYMENT_ENDED_STATUSES, so the later
                // addOrUpdateOSDCurrentDeploymentTargets call drops each of these deployments from
                // the current targets.
                deploymentRow.set("DEPLOYMENT_STATUS", 19);
                deploymentRow.set("REMARKS", remarks);
                deploymentDO.updateRow(deploymentRow);
                terminatedRows.add(deploymentRow);
            }
            // All rows are written in one update before the current targets are touched. If the
            // update throws, no target is dropped.
            getPersistence().update(deploymentDO);
            for (Row deploymentRow : terminatedRows) {
                osdLogger.log(Level.INFO, "Post deployment of deployment {0} terminated as {1} is deployed again", new Object[]{deploymentRow.get("DEPLOYMENT_ID"), macAddress});
                addOrUpdateOSDCurrentDeploymentTargets(deploymentRow);
            }
        } catch (Exception e) {
            osdLogger.log(Level.WARNING, "Exception in terminateTargetPreviousPostDeployment : ", e);
        }
    }

    // ------------------------------------------------------------------ client of a deployment

    @SuppressWarnings("unchecked")
    private Hashtable<Long, Long> getDeploymentClientHash() {
        // A missing cache gives a fresh empty table, which is only stored once putDeploymentClient
        // puts it.
        Object cached = ApiFactoryProvider.getCacheAccessAPI().getCache(DEPLOYMENT_CLIENT_CACHE);
        return cached == null ? new Hashtable<Long, Long>() : (Hashtable<Long, Long>) cached;
    }

    /**
     * The read, the change and the put back form one step. synchronized keeps two calls on this
     * singleton from overwriting each other's entries. A null ID or client is ignored, since a
     * Hashtable would reject it.
     */
    private synchronized void putDeploymentClient(Long deploymentID, Long clientID) {
        if (deploymentID == null || clientID == null) {
            return;
        }
        Hashtable<Long, Long> clientHash = getDeploymentClientHash();
        clientHash.put(deploymentID, clientID);
        ApiFactoryProvider.getCacheAccessAPI().putCache(DEPLOYMENT_CLIENT_CACHE, clientHash);
    }

    /**
     * Same as updateClientData; the primitive client ID is boxed, so it is never null here.
     */
    public void addClientData(Long deploymentID, long clientID) {
        try {
            putDeploymentClient(deploymentID, clientID);
        } catch (Exception e) {
            osdLogger.log(Level.WARNING, "Exception in addClientData : ", e);
        }
    }

    public void updateClientData(Long deploymentID, Long clientID) {
        try {
            putDeploymentClient(deploymentID, clientID);
        } catch (Exception e) {
            osdLogger.log(Level.WARNING, "Exception in updateClientData : ", e);
        }
    }

    /**
     * The client ID of the agent running the deployment, or null when none is known.
     */
    public Long getClientData(Long deploymentID) {
        try {
            // Null for a null ID, an unknown deployment or a failed cache read.
            return deploymentID == null ? null : getDeploymentClientHash().get(deploymentID);
        } catch (Exception e) {
            osdLogger.log(Level.WARNING, "Exception in getClientData : ", e);
            return null;
        }
    }

    /**
     * Like getClientData, but -1 when no client is known.
     */
    public Long getClientIDForDeploymentID(Long deploymentID) {
        Long clientID = getClientData(deploymentID);
        // Example: no cache entry gives -1, and an entry of 7 gives 7.
        return clientID == null ? -1L : clientID;
    }

    // ------------------------------------------------------------------ current targets

    /**
     * Keeps OSDCurrentDeploymentTargets in step with the deployment row: a running deployment is
     * added or refreshed with its status and the time of this report, an ended one is removed. A
     * null row or one not yet stored is ignored.
     */
    public void addOrUpdateOSDCurrentDeploymentTargets(Row deploymentRow) {
        try {
            // A row without DEPLOYMENT_ID, or with an ID of 0 or less, is skipped, so only stored
            // deployments are tracked.
            if (deploymentRow == null || deploymentRow.get("DEPLOYMENT_ID") == null) {
                return;
            }
            Long deploymentID = Long.valueOf(deploymentRow.get("DEPLOYMENT_ID").toString());
            if (deploymentID <= 0L) {
                return;
            }
            // An unparseable status becomes -1, which is not an ended status, so such a deployment
            // is kept as current.
            int deploymentStatus = toInt(deploymentRow.get("DEPLOYMENT_STATUS"), -1);
            Criteria targetCriteria = new Criteria(Column.getColumn("OSDCurrentDeploymentTargets", "DEPLOYMENT_ID"), deploymentID, QueryConstants.EQUAL);
            DataObject targetDO = getPersistence().get("OSDCurrentDeploymentTargets", targetCriteria);
            // An ended deployment is deleted from the current targets if it is there, and nothing
            // is added for it. A deployment that ends on its first report therefore never appears.
            if (DEPLOYMENT_ENDED_STATUSES.contains(deploymentStatus)) {
                if (!targetDO.isEmpty()) {
                    getPersistence().delete(targetCriteria);
                }
                return;
            }
            if (targetDO.isEmpty()) {
                Row targetRow = new Row("OSDCurrentDeploymentTargets");
                targetRow.set("DEPLOYMENT_ID", deploymentID);
                targetRow.set("MAC_ADDRESS_ID", deploymentRow.get("MAC_ADDRESS_ID"));
                targetRow.set("DEPLOYMENT_STATUS", deploymentStatus);
                // The failed-to-connect sweep compares against the time of this call, not a time
                // sent by the agent.
                targetRow.set("LAST_UPDATED_TIME", System.currentTimeMillis());
                targetDO.addRow(targetRow);
                getPersistence().add(targetDO);
            } else {
                Row targetRow = targetDO.getFirstRow("OSDCurrentDeploymentTargets");
                targetRow.set("DEPLOYMENT_STATUS", deploymentStatus);
                targetRow.set("LAST_UPDATED_TIME", System.currentTimeMillis());
                targetDO.updateRow(targetRow);
                getPersistence().update(targetDO);
            }
        } catch (Exception e) {
            osdLogger.log(Level.WARNING, "Exception in addOrUpdateOSDCurrentDeploymentTargets : ", e);
        }
    }

    /**
     * Marks current targets that stopped reporting as failed to connect (status -3) and drops
     * them from the current targets. With allTargets every current target is marked, as after a
     * restart no agent is connected any more; otherwise only those silent for 30 minutes.
     */
    public void updateFailedToConnectTask(boolean allTargets) {
        try {
            // Reads every current target; a null criteria takes all rows.
            DataObject targetDO = getPersistence().get("OSDCurrentDeploymentTargets", (Criteria) null);
            if (targetDO.isEmpty()) {
                return;
            }
            // Example: now 10,000,000 ms minus the 1,800,000 ms timeout gives 8,200,000. A target
            // last updated at 8,000,000 is stale; one at 9,000,000 is not. A missing or
            // unparseable LAST_UPDATED_TIME reads as 0 and is always stale.
            long staleBefore = System.currentTimeMillis() - FAILED_TO_CONNECT_TIMEOUT;
            List<Long> staleDeploymentIDs = new ArrayList<>();
            Iterator<Row> targetRows = targetDO.getRows("OSDCurrentDeploymentTargets");
            while (targetRows.hasNext()) {
                Row targetRow = targetRows.next();
                long lastUpdated = toLong(targetRow.get("LAST_UPDATED_TIME"), 0L);
                if (allTargets || lastUpdated < staleBefore) {
                    staleDeploymentIDs.add(Long.valueOf(targetRow.get("DEPLOYMENT_ID").toString()));
                }
            }
            if (staleDeploymentIDs.isEmpty()) {
                return;
            }
            String remarks = I18N.getMsg("osd.common.COMMUNICATION_FAILED");
            // The deployments of all stale targets are read in one IN query.
            DataObject deploymentDO = getPersistence().get("DeploymentDetails", new Criteria(Column.getColumn("DeploymentDetails", "DEPLOYMENT_ID"), staleDeploymentIDs.toArray(), QueryConstants.IN));
            if (!deploymentDO.isEmpty()) {
                boolean updated = false;
                Iterator<Row> deploymentRows = deploymentDO.getRows("DeploymentDetails");
                while (deploymentRows.hasNext()) {
                    Row deploymentRow = deploymentRows.next();
                    // A deployment that already has an ended status keeps that status, but its
                    // target is still removed below.
                    if (DEPLOYMENT_ENDED_STATUSES.contains(toInt(deploymentRow.get("DEPLOYMENT_STATUS"), -1))) {
                        continue;
                    }
                    // -3 is in DEPLOYMENT_ENDED_STATUSES, so a later sweep skips this row.
                    deploymentRow.set("DEPLOYMENT_STATUS", -3);
                    deploymentRow.set("COMPLETED_TIME", System.currentTimeMillis());
                    deploymentRow.set("REMARKS", remarks);
                    deploymentDO.updateRow(deploymentRow);
                    updated = true;
                    osdLogger.log(Level.INFO, "Deployment {0} marked as failed to connect", deploymentRow.get("DEPLOYMENT_ID"));
                }
                // The update runs only when at least one row changed.
                if (updated) {
                    getPersistence().update(deploymentDO);
                }
            }
            // Every stale target is deleted, including those whose deployment row was already
            // ended or does not exist. Each stale ID is then also cleared from OSDUtil's
            // deployment cache.
            getPersistence().delete(new Criteria(Column.getColumn("OSDCurrentDeploymentTargets", "DEPLOYMENT_ID"), staleDeploymentIDs.toArray(), QueryConstants.IN));
            for (Long deploymentID : staleDeploymentIDs) {
                OSDUtil.getInstance().removeDeploymentIdFromCache(deploymentID);
            }
        } catch (Exception e) {
            osdLogger.log(Level.WARNING, "Exception in updateFailedToConnectTask : ", e);
        }
    }

    // ------------------------------------------------------------------ deployed MAC addresses

    /**
     * MAC addresses are stored with ':' separators; '-' is turned into ':' before comparing.
     */
    private String normalizeMAC(String macAddress) {
        // Trims the address and replaces every '-' with ':'; letter case is kept. Example: "
        // aa-bb-cc-dd-ee-ff " becomes "aa:bb:cc:dd:ee:ff". Null stays null.
        return macAddress == null ? null : macAddress.trim().replaceAll("-", ":");
    }

    private DataObject getDeployedMACAddressDO(String macAddress) throws Exception {
        // The lookup uses the normalised address, which is how addDeployedMACAddress and
        // updatedeployedMacAddress store it.
        return getPersistence().get("DeployedMACAddresses", new Criteria(Column.getColumn("DeployedMACAddresses", "MAC_ADDRESS"), normalizeMAC(macAddress), QueryConstants.EQUAL, false));
    }

    /**
     * Registers the MAC address and returns its MAC_ADDRESS_ID. An existing address is only ever
     * moved up to deployed: a deployed or retired address keeps its licence state, so asking for
     * the not-deployed state never frees a licence.
     */
    public Long addDeployedMACAddress(String macAddress, Integer liveStatus) {
        try {
            // A null or blank address registers nothing and returns null, as does any failure.
            if (macAddress == null || macAddress.trim().isEmpty()) {
                return null;
            }
            DataObject macDO = getDeployedMACAddressDO(macAddress);
            if (macDO.isEmpty()) {
                Row macRow = new Row("DeployedMACAddresses");
                macRow.set("MAC_ADDRESS", normalizeMAC(macAddress));
                macRow.set("LIVE_STATUS", liveStatus);
                macDO.addRow(macRow);
                getPersistence().add(macDO);
                // The generated MAC_ADDRESS_ID is read back from the same DataObject after the
                // add.
                Long macAddressID = Long.valueOf(macDO.getFirstValue("DeployedMACAddresses", "MAC_ADDRESS_ID").toString());
                // A new address gets a licence type only when it is registered as deployed.
                if (liveStatus != null && liveStatus == OSDConstants.TARGET_DEPLOYED_STATUS) {
                    setMachineTypeIfMissing(macAddressID);
                }
                return macAddressID;
            }
            Row macRow = macDO.getFirstRow("DeployedMACAddresses");
            Long macAddressID = Long.valueOf(macRow.get("MAC_ADDRESS_ID").toString());
            // A missing or unparseable stored status counts as not deployed.
            int currentStatus = toInt(macRow.get("LIVE_STATUS"), OSDConstants.TARGET_NOT_DEPLOYED_STATUS);
            // Cases: stored not deployed plus a request for deployed is raised to deployed and
            // given a type. Stored deployed or retired keeps its status. A request for any other
            // status changes nothing for an existing address.
            if (liveStatus != null && liveStatus == OSDConstants.TARGET_DEPLOYED_STATUS
                    && currentStatus != OSDConstants.TARGET_DEPLOYED_STATUS && currentStatus != OSDConstants.TARGET_RETIRED_STATUS) {
                macRow.set("LIVE_STATUS", liveStatus);
                macDO.updateRow(macRow);
                getPersistence().update(macDO);
                setMachineTypeIfMissing(macAddressID);
            }
            return macAddressID;
        } catch (Exception e) {
            osdLogger.log(Level.WARNING, "Exception in addDeployedMACAddress : ", e);
            return null;
        }
    }

    /**
     * A deployed address without a licence type takes the OS type of the template of its newest
     * deployment, so that it is counted against the licence.
     */
    private void setMachineTypeIfMissing(Long macAddressID) throws Exception {
        DataObject macDO = getPersistence().get("DeployedMACAddresses", new Criteria(Column.getColumn("DeployedMACAddresses", "MAC_ADDRESS_ID"), macAddressID, QueryConstants.EQUAL));
        // Stops when the address has no row or already has a MACHINE_TYPE, so an existing type is
        // never replaced.
        if (macDO.isEmpty() || macDO.getFirstValue("DeployedMACAddresses", "MACHINE_TYPE") != null) {
            return;
        }
        DataObject deploymentDO = getDeploymentDetailsDO(new Criteria(Column.getColumn("DeploymentDetails", "MAC_ADDRESS_ID"), macAddressID, QueryConstants.EQUAL));
        // With no deployment the address counts as desktop. Otherwise the type follows the
        // TEMPLATE_ID of the newest deployment, which is the first row after
        // getDeploymentDetailsDO's sort.
        int machineType = OSDConstants.DESKTOP_OS_STATUS;
        if (!deploymentDO.isEmpty()) {
            machineType = OSDTaskProcessUtil.getInstance().getOSTypeForTemplate(Long.valueOf(deploymentDO.getFirstValue("DeploymentDetails", "TEMPLATE_ID").toString()));
        }
        Row macRow = macDO.getFirstRow("DeployedMACAddresses");
        macRow.set("MACHINE_TYPE", machineType);
        macDO.updateRow(macRow);
        getPersistence().update(macDO);
    }

    /**
     * Records the licence granted to the MAC address: its live status and licence (machine) type.
     */
    public void updatedeployedMacAddress(String macAddress, int liveStatus, int machineType) {
        try {
            // Unlike addDeployedMACAddress, both columns are overwritten whatever is stored, and
            // an unknown address is created.
            DataObject macDO = getDeployedMACAddressDO(macAddress);
            if (macDO.isEmpty()) {
                Row macRow = new Row("DeployedMACAddresses");
                macRow.set("MAC_ADDRESS", normalizeMAC(macAddress));
                macRow.set("LIVE_STATUS", liveStatus);
                macRow.set("MACHINE_TYPE", machineType);
                macDO.addRow(macRow);
                getPersistence().add(macDO);
            } else {
                Row macRow = macDO.getFirstRow("DeployedMACAddresses");
                macRow.set("LIVE_STATUS", liveStatus);
                macRow.set("MACHINE_TYPE", machineType);
                macDO.updateRow(macRow);
                getPersistence().update(macDO);
            }
        } catch (Exception e) {
            osdLogger.log(Level.WARNING, "Exception in updatedeployedMacAddress : ", e);
        }
    }

    public boolean isMACAddressesRetired(String macAddress) {
        try {
            // A null or unknown address and a read failure all count as not retired.
            if (macAddress == null) {
                return false;
            }
            DataObject macDO = getDeployedMACAddressDO(macAddress);
            return !macDO.isEmpty() && toInt(macDO.getFirstValue("DeployedMACAddresses", "LIVE_STATUS"), -1) == OSDConstants.TARGET_RETIRED_STATUS;
        } catch (Exception e) {
            osdLogger.log(Level.WARNING, "Exception in isMACAddressesRetired : ", e);
            return false;
        }
    }

    /**
     * Number of deployed (licensed, not retired) MAC addresses of the licence type.
     */
    public int getDeployedMACCount(Integer machineType) {
        try {
            // Only LIVE_STATUS equal to deployed is counted, which leaves retired addresses out.
            Criteria criteria = new Criteria(Column.getColumn("DeployedMACAddresses", "LIVE_STATUS"), OSDConstants.TARGET_DEPLOYED_STATUS, QueryConstants.EQUAL);
            criteria = criteria.and(new Criteria(Column.getColumn("DeployedMACAddresses", "MACHINE_TYPE"), machineType, QueryConstants.EQUAL));
            return countRows(getPersistence().get("DeployedMACAddresses", criteria), "DeployedMACAddresses");
        } catch (Exception e) {
            osdLogger.log(Level.WARNING, "Exception in getDeployedMACCount : ", e);
            return 0;
        }
    }

    /**
     * Retires the licence of a deployed MAC address; the caller has checked that retiring is
     * allowed.
     */
    public void retireLicenses(Long macAddressID) {
        try {
            // Only the first matching row is changed, and its MACHINE_TYPE is left as it is.
            DataObject macDO = getPersistence().get("DeployedMACAddresses", new Criteria(Column.getColumn("DeployedMACAddresses", "MAC_ADDRESS_ID"), macAddressID, QueryConstants.EQUAL));
            if (macDO.isEmpty()) {
                osdLogger.log(Level.INFO, "No deployed MAC address with ID {0} to retire", macAddressID);
                return;
            }
            Row macRow = macDO.getFirstRow("DeployedMACAddresses");
            macRow.set("LIVE_STATUS", OSDConstants.TARGET_RETIRED_STATUS);
            macDO.updateRow(macRow);
            getPersistence().update(macDO);
            osdLogger.log(Level.INFO, "Licence of MAC address {0} retired", macRow.get("MAC_ADDRESS"));
        } catch (Exception e) {
            osdLogger.log(Level.WARNING, "Exception in retireLicenses : ", e);
        }
    }

    // ------------------------------------------------------------------ post deployment

    /**
     * The template's PostDeploymentActions with every table hanging off it; a table is present in
     * the result only when the template uses it.
     */
    public DataObject getPostDeploymentDO(Long templateID) {
        try {
            // Every join is a LEFT join, so a template that uses only some features still returns
            // its PostDeploymentActions row. The criteria is on PostDeploymentActions.TEMPLATE_ID,
            // so a template without that row gives an empty result. The chains are:
            // TargetComputerDetails to ManagedDomain to Resource for the domain name, and to
            // Credential; local users; domain users; OU; packages; drivers; the user-state backup;
            // and user profiles with their passwords.
            SelectQuery query = new SelectQueryImpl(Table.getTable("PostDeploymentActions"));
            query.addJoin(new Join("PostDeploymentActions", "TargetComputerDetails", new String[]{"ACTIONS_ID"}, new String[]{"ACTIONS_ID"}, Join.LEFT_JOIN));
            query.addJoin(new Join("TargetComputerDetails", "ManagedDomain", new String[]{"SET_DOMAIN_ID"}, new String[]{"RESOURCE_ID"}, Join.LEFT_JOIN));
            query.addJoin(new Join("ManagedDomain", "Resource", new String[]{"RESOURCE_ID"}, new String[]{"RESOURCE_ID"}, Join.LEFT_JOIN));
            query.addJoin(new Join("TargetComputerDetails", "Credential", new String[]{"SET_CREDENTIAL_ID"}, new String[]{"CREDENTIAL_ID"}, Join.LEFT_JOIN));
            query.addJoin(new Join("PostDeploymentActions", "UsersToTemplateMapping", new String[]{"ACTIONS_ID"}, new String[]{"ACTIONS_ID"}, Join.LEFT_JOIN));
            query.addJoin(new Join("UsersToTemplateMapping", "DeploymentUsers", new String[]{"DEPLOYMENT_USER_ID"}, new String[]{"DEPLOYMENT_USER_ID"}, Join.LEFT_JOIN));
            query.addJoin(new Join("PostDeploymentActions", "DomainUsersToTemplateMapping", new String[]{"ACTIONS_ID"}, new String[]{"ACTIONS_ID"}, Join.LEFT_JOIN));
            query.addJoin(new Join("DomainUsersToTemplateMapping", "DomainUserAccounts", new String[]{"DOMAIN_USER_ACCOUNT_ID"}, new String[]{"DOMAIN_USER_ACCOUNT_ID"}, Join.LEFT_JOIN));
            query.addJoin(new Join("PostDeploymentActions", "DomainOUToTemplateMapping", new String[]{"ACTIONS_ID"}, new String[]{"ACTIONS_ID"}, Join.LEFT_JOIN));
            query.addJoin(new Join("DomainOUToTemplateMapping", "DomainOU", new String[]{"DOMAIN_OU_ID"}, new String[]{"DOMAIN_OU_ID"}, Join.LEFT_JOIN));
            query.addJoin(new Join("PostDeploymentActions", "PackageToTemplateMapping", new String[]{"ACTIONS_ID"}, new String[]{"ACTIONS_ID"}, Join.LEFT_JOIN));
            query.addJoin(new Join("PostDeploymentActions", "DeploymentDrivers", new String[]{"ACTIONS_ID"}, new String[]{"ACTIONS_ID"}, Join.LEFT_JOIN));
            query.addJoin(new Join("PostDeploymentActions", "USMTBackupToTemplateRel", new String[]{"ACTIONS_ID"}, new String[]{"ACTIONS_ID"}, Join.LEFT_JOIN));
            query.addJoin(new Join("PostDeploymentActions", "UserProfileToTemplateRel", new String[]{"ACTIONS_ID"}, new String[]{"ACTIONS_ID"}, Join.LEFT_JOIN));
            query.addJoin(new Join("UserProfileToTemplateRel", "TemplateUsmtUserPassword", new String[]{"USER_PROFILE_MAPPING_ID"}, new String[]{"USER_PROFILE_MAPPING_ID"}, Join.LEFT_JOIN));
            query.addSelectColumn(Column.getColumn(null, "*"));
            query.setCriteria(new Criteria(Column.getColumn("PostDeploymentActions", "TEMPLATE_ID"), templateID, QueryConstants.EQUAL));
            return getPersistence().get(query);
        } catch (Exception e) {
            osdLogger.log(Level.WARNING, "Exception in getPostDeploymentDO : ", e);
            return new WritableDataObject();
        }
    }

    /**
     * PostDeploymentActions.COMPUTER_SETTING_OVERRIDE: 1 when per-computer settings override the
     * template's settings.
     */
    public int getSettingPref(Long templateID) {
        try {
            DataObject actionsDO = getPersistence().get("PostDeploymentActions", new Criteria(Column.getColumn("PostDeploymentActions", "TEMPLATE_ID"), templateID, QueryConstants.EQUAL));
            // A template without PostDeploymentActions, or with no value stored, gives 0.
            return actionsDO.isEmpty() ? 0 : toInt(actionsDO.getFirstValue("PostDeploymentActions", "COMPUTER_SETTING_OVERRIDE"), 0);
        } catch (Exception e) {
            osdLogger.log(Level.WARNING, "Exception in getSettingPref : ", e);
            return 0;
        }
    }

    /**
     * 1 when the template restores a user-state backup, else 0.
     */
    public int getTemplateUserMigrationState(Long templateID) {
        try {
            SelectQuery query = new SelectQueryImpl(Table.getTable("PostDeploymentActions"));
            // Because of the inner join, any result row proves the template has a
            // USMTBackupToTemplateRel row.
            query.addJoin(new Join("PostDeploymentActions", "USMTBackupToTemplateRel", new String[]{"ACTIONS_ID"}, new String[]{"ACTIONS_ID"}, Join.INNER_JOIN));
            query.addSelectColumn(Column.getColumn(null, "*"));
            query.setCriteria(new Criteria(Column.getColumn("PostDeploymentActions", "TEMPLATE_ID"), templateID, QueryConstants.EQUAL));
            return getPersistence().get(query).isEmpty() ? 0 : 1;
        } catch (Exception e) {
            osdLogger.log(Level.WARNING, "Exception in getTemplateUserMigrationState : ", e);
            return 0;
        }
    }

    /**
     * -1 when the MAC address has no computer settings, 1 when its settings restore a user-state
     * backup, else 0.
     */
    public int getMACUserMigrationState(Long macAddressID) {
        try {
            SelectQuery query = new SelectQueryImpl(Table.getTable("MACToComputerSettings"));
            // The left join keeps the settings row when no backup is linked. The backup table is
            // then absent from the DataObject, which gives 0 rather than 1.
            query.addJoin(new Join("MACToComputerSettings", "USMTBackupToMacRel", new String[]{"MAC_SETTINGS_ID"}, new String[]{"MAC_SETTINGS_ID"}, Join.LEFT_JOIN));
            query.addSelectColumn(Column.getColumn(null, "*"));
            query.setCriteria(new Criteria(Column.getColumn("MACToComputerSettings", "MAC_ADDRESS_ID"), macAddressID, QueryConstants.EQUAL));
            DataObject settingsDO = getPersistence().get(query);
            if (settingsDO.isEmpty()) {
                return -1;
            }
            return settingsDO.containsTable("USMTBackupToMacRel") ? 1 : 0;
        } catch (Exception e) {
            osdLogger.log(Level.WARNING, "Exception in getMACUserMigrationState : ", e);
            return -1;
        }
    }

    public DataObject getComputerNameChangeDO(Long deploymentID) {
        return getPostDeploymentTaskDO("PDComputerNameChange", deploymentID);
    }

    public DataObject getDomainChangeDO(Long deploymentID) {
        return getPostDeploymentTaskDO("PDDomainChange", deploymentID);
    }

    public DataObject getUserAccountsDO(Long deploymentID) {
        return getPostDeploymentTaskDO("PDUserManagement", deploymentID);
    }

    public DataObject getDomainUserAccountsDO(Long deploymentID) {
        return getPostDeploymentTaskDO("PDDomainUserManagement", deploymentID);
    }

    public DataObject getPackagesDO(Long deploymentID) {
        return getPostDeploymentTaskDO("PDPackageManagement", deploymentID);
    }

    public DataObject getDriverInstallationInProgressDO(Long deploymentID) {
        return getPostDeploymentTaskDO("PDDriverInProgress", deploymentID);
    }

    /**
     * The deployment's OU sub-task rows (PDDomainOUManagement).
     */
    public DataObject getDomainOUDO(Long deploymentID) {
        return getPostDeploymentTaskDO("PDDomainOUManagement", deploymentID);
    }

    /**
     * Unlike the deployment-ID overload, this reads DomainOU itself with any criteria;
     * addOrModifyTemplate uses it to find an OU by distinguished name.
     */
    public DataObject getDomainOUDO(Criteria criteria) {
        try {
            return getPersistence().get("DomainOU", criteria);
        } catch (Exception e) {
            osdLogger.log(Level.WARNING, "Exception in getDomainOUDO : ", e);
            return new WritableDataObject();
        }
    }

    /**
     * Each PD table is read by its own DEPLOYMENT_ID column. On error an empty object is returned,
     * so the getters above cannot tell a failure from no rows.
     */
    private DataObject getPostDeploymentTaskDO(String tableName, Long deploymentID) {
        try {
            return getPersistence().get(tableName, new Criteria(Column.getColumn(tableName, "DEPLOYMENT_ID"), deploymentID, QueryConstants.EQUAL));
        } catch (Exception e) {
            osdLogger.log(Level.WARNING, "Exception in getting " + tableName + " rows : ", e);
            return new WritableDataObject();
        }
    }

    /**
     * Applies the agent's SID change report (TASK_STATUS 1 in progress, 4 completed, 3 failed with
     * MESSAGE and error codes) to the deployment's PDSIDChange row. While the SID changes the
     * deployment shows status 20; afterwards it waits for the post deployment again (-2).
     */
    public void processSIDChange(Hashtable<String, Object> sidChangeHash, DataObject deploymentDO) {
        try {
            if (deploymentDO == null || deploymentDO.isEmpty()) {
                return;
            }
            Row deploymentRow = deploymentDO.getFirstRow("DeploymentDetails");
            // A missing DEPLOYMENT_ID or TASK_STATUS throws inside the try and is only logged, and
            // both rows stay unchanged.
            Long deploymentID = Long.valueOf(deploymentRow.get("DEPLOYMENT_ID").toString());
            int taskStatus = Integer.parseInt(sidChangeHash.get("TASK_STATUS").toString());
            DataObject sidChangeDO = getPostDeploymentTaskDO("PDSIDChange", deploymentID);
            // A report for a deployment without a PDSIDChange row changes nothing, not even the
            // deployment status.
            if (sidChangeDO.isEmpty()) {
                osdLogger.log(Level.INFO, "No SID change configured for deployment {0}", deploymentID);
                return;
            }
            Row sidChangeRow = sidChangeDO.getFirstRow("PDSIDChange");
            String completed = I18N.getMsg("osd.audit.deployment.COMPLETED_SUCCESSFULLY");
            // Agent status to stored values: 1 sets the sub-task to 2 and the deployment to 20. 4
            // sets the sub-task to 1 and the deployment to -2. 3 sets the sub-task to 0 with the
            // message and codes, and the deployment to -2. Any other status returns before
            // anything is written.
            if (taskStatus == 1) {
                sidChangeRow.set("STATUS", 2);
                sidChangeRow.set("REMARKS", I18N.getMsg("osd.common.INPROGRESS"));
                deploymentRow.set("DEPLOYMENT_STATUS", 20);
                deploymentRow.set("REMARKS", completed + ", " + I18N.getMsg("osd.audit.deployment.POST_DEPLOYMENT_IN_PROGRESS"));
            } else if (taskStatus == 4) {
                sidChangeRow.set("STATUS", 1);
                sidChangeRow.set("REMARKS", I18N.getMsg("osd.common.COMPLETED"));
                deploymentRow.set("DEPLOYMENT_STATUS", -2);
                deploymentRow.set("REMARKS", completed + ", " + I18N.getMsg("osd.audit.deployment.POST_DEPLOYMENT_NOT_STARTED"));
                OSDMETrackUtil.getInstance().invokePDSuccessMETrackListener("SID_CHANGE_");
            } else if (taskStatus == 3) {
                // Missing or unparseable codes are stored as -1 and passed to the tracking
                // listener as -1.
                int systemErrorCode = toInt(sidChangeHash.get("SYSTEM_ERROR_CODE"), -1);
                int internalErrorCode = toInt(sidChangeHash.get("INTERNAL_ERROR_CODE"), -1);
                Object message = sidChangeHash.get("MESSAGE");
                sidChangeRow.set("STATUS", 0);
                // The agent's MESSAGE becomes the remark when it is sent; otherwise the generic
                // failed text is used.
                sidChangeRow.set("REMARKS", message != null ? message.toString() : I18N.getMsg("osd.common.FAILED"));
                sidChangeRow.set("SYSTEM_ERROR_CODE", systemErrorCode);
                sidChangeRow.set("INTERNAL_ERROR_CODE", internalErrorCode);
                deploymentRow.set("DEPLOYMENT_STATUS", -2);
                deploymentRow.set("REMARKS", completed + ", " + I18N.getMsg("osd.audit.deployment.POST_DEPLOYMENT_NOT_STARTED"));
                OSDMETrackUtil.getInstance().invokePDFailedMETrackListener("SID_CHANGE_", systemErrorCode, internalErrorCode);
            } else {
                return;
            }
            // The sub-task row is written before the deployment row. Neither -2 nor 20 is an ended
            // status, so the final call keeps the target listed and refreshes its
            // LAST_UPDATED_TIME.
            sidChangeDO.updateRow(sidChangeRow);
            getPersistence().update(sidChangeDO);
            deploymentDO.updateRow(deploymentRow);
            getPersistence().update(deploymentDO);
            addOrUpdateOSDCurrentDeploymentTargets(deploymentRow);
        } catch (Exception e) {
            osdLogger.log(Level.WARNING, "Exception in processSIDChange : ", e);
        }
    }

    // ------------------------------------------------------------------ drivers reported by agents

    public DataObject getDriverDetailsDO(String driverName, String driverDescription) {
        try {
            // The driver's name and description must both match.
            Criteria criteria = new Criteria(Column.getColumn("DeploymentDriverDetails", "DRIVER_NAME"), driverName, QueryConstants.EQUAL);
            criteria = criteria.and(new Criteria(Column.getColumn("DeploymentDriverDetails", "DESCRIPTION"), driverDescription, QueryConstants.EQUAL));
            return getPersistence().get("DeploymentDriverDetails", criteria);
        } catch (Exception e) {
            osdLogger.log(Level.WARNING, "Exception in getDriverDetailsDO : ", e);
            return new WritableDataObject();
        }
    }

    /**
     * How many of the given IDs (hardware IDs for type 1, compatible IDs for type 2) are already
     * stored for the driver.
     */
    public int getAdditionalDriverDetailsDO(Long driverID, ArrayList<String> idList, int idType) {
        try {
            // An empty or null list returns 0 without running a query.
            if (idList == null || idList.isEmpty()) {
                return 0;
            }
            Criteria criteria = new Criteria(Column.getColumn("AdditionalDriverDetails", "DRIVER_ID"), driverID, QueryConstants.EQUAL);
            criteria = criteria.and(new Criteria(Column.getColumn("AdditionalDriverDetails", "ID_TYPE"), idType, QueryConstants.EQUAL));
            criteria = criteria.and(new Criteria(Column.getColumn("AdditionalDriverDetails", "ID"), idList.toArray(), QueryConstants.IN));
            DataObject idDO = getPersistence().get("AdditionalDriverDetails", criteria);
            // The IDs are collected as strings in a set, so several stored rows with one ID count
            // once. Example: list [A, B, C] with A stored twice and B once gives 2.
            Set<String> storedIDs = new HashSet<>();
            if (!idDO.isEmpty()) {
                Iterator<Row> idRows = idDO.getRows("AdditionalDriverDetails");
                while (idRows.hasNext()) {
                    storedIDs.add(String.valueOf(idRows.next().get("ID")));
                }
            }
            return storedIDs.size();
        } catch (Exception e) {
            osdLogger.log(Level.WARNING, "Exception in getAdditionalDriverDetailsDO : ", e);
            return 0;
        }
    }

    // ------------------------------------------------------------------ templates

    public Long getImageIDForTemplateID(Long templateID) {
        try {
            DataObject templateDO = getPersistence().get("DeploymentTemplate", new Criteria(Column.getColumn("DeploymentTemplate", "TEMPLATE_ID"), templateID, QueryConstants.EQUAL));
            // Null when the template does not exist, has no image or cannot be read.
            if (!templateDO.isEmpty() && templateDO.getFirstValue("DeploymentTemplate", "IMAGE_ID") != null) {
                return Long.valueOf(templateDO.getFirstValue("DeploymentTemplate", "IMAGE_ID").toString());
            }
        } catch (Exception e) {
            osdLogger.log(Level.WARNING, "Exception in getImageIDForTemplateID : ", e);
        }
        return null;
    }

    public DataObject getDeploymentTemplateDO(Criteria criteria) {
        try {
            return getPersistence().get("DeploymentTemplate", criteria);
        } catch (Exception e) {
            osdLogger.log(Level.WARNING, "Exception in getDeploymentTemplateDO : ", e);
            return new WritableDataObject();
        }
    }

    public DataObject getCompleteDeploymentTemplateDO(Long templateID) {
        DataObject templateDO = DeploymentTemplateUtil.getInstance().getCompleteDeploymentTemplateDO(templateID);
        // Never returns null, so callers can test isEmpty directly.
        return templateDO == null ? new WritableDataObject() : templateDO;
    }

    /**
     * The template's partitions with the image partition each one deploys and its settings.
     */
    public DataObject getDeploymentPartitionsDO(Long templateID) {
        try {
            SelectQuery query = new SelectQueryImpl(Table.getTable("DeploymentPartitions"));
            // A partition is kept even without a PartitionSettings row; addOrModifyTemplate writes
            // no settings rows for a disk-erase template.
            query.addJoin(new Join("DeploymentPartitions", "ImagePartitions", new String[]{"PARTITION_ID"}, new String[]{"PARTITION_ID"}, Join.LEFT_JOIN));
            query.addJoin(new Join("DeploymentPartitions", "PartitionSettings", new String[]{"DEPLOYMENT_PARTITION_ID"}, new String[]{"DEPLOYMENT_PARTITION_ID"}, Join.LEFT_JOIN));
            query.addSelectColumn(Column.getColumn(null, "*"));
            query.setCriteria(new Criteria(Column.getColumn("DeploymentPartitions", "TEMPLATE_ID"), templateID, QueryConstants.EQUAL));
            return getPersistence().get(query);
        } catch (Exception e) {
            osdLogger.log(Level.WARNING, "Exception in getDeploymentPartitionsDO : ", e);
            return new WritableDataObject();
        }
    }

    /**
     * Templates joined to the domain they put targets in (TargetComputerDetails), filtered by the
     * caller's criteria.
     */
    public DataObject getTemplateDomainCredentialDO(Criteria criteria) {
        try {
            SelectQuery query = new SelectQueryImpl(Table.getTable("DeploymentTemplate"));
            // The inner joins keep only templates that have both PostDeploymentActions and
            // TargetComputerDetails rows.
            query.addJoin(new Join("DeploymentTemplate", "PostDeploymentActions", new String[]{"TEMPLATE_ID"}, new String[]{"TEMPLATE_ID"}, Join.INNER_JOIN));
            query.addJoin(new Join("PostDeploymentActions", "TargetComputerDetails", new String[]{"ACTIONS_ID"}, new String[]{"ACTIONS_ID"}, Join.INNER_JOIN));
            query.addSelectColumn(Column.getColumn(null, "*"));
            query.setCriteria(criteria);
            return getPersistence().get(query);
        } catch (Exception e) {
            osdLogger.log(Level.WARNING, "Exception in getTemplateDomainCredentialDO : ", e);
            return new WritableDataObject();
        }
    }

    public DataObject getMacSettingsDomainDO(String domainName) {
        try {
            // Matches MacSettingsDomains rows by DOMAIN_NAME; a failure gives an empty object.
            return getPersistence().get("MacSettingsDomains", new Criteria(Column.getColumn("MacSettingsDomains", "DOMAIN_NAME"), domainName, QueryConstants.EQUAL, false));
        } catch (Exception e) {
            osdLogger.log(Level.WARNING, "Exception in getMacSettingsDomainDO : ", e);
            return new WritableDataObject();
        }
    }

    /**
     * Number of active templates.
     */
    public int getDeploymentTemplateCount() {
        // STATUS 1 marks the current version, so the older versions that addOrModifyTemplate sets
        // to 2 are not counted.
        return countRows(getDeploymentTemplateDO(new Criteria(Column.getColumn("DeploymentTemplate", "STATUS"), 1, QueryConstants.EQUAL)), "DeploymentTemplate");
    }

    public boolean isTemplateNameExists(String templateName) {
        // The name is trimmed and compared only with active templates, so an older version with
        // STATUS 2 does not block its own name.
        Criteria criteria = new Criteria(Column.getColumn("DeploymentTemplate", "TEMPLATE_NAME"), templateName == null ? null : templateName.trim(), QueryConstants.EQUAL, false);
        criteria = criteria.and(new Criteria(Column.getColumn("DeploymentTemplate", "STATUS"), 1, QueryConstants.EQUAL));
        return !getDeploymentTemplateDO(criteria).isEmpty();
    }

    /**
     * Every version of the template (all rows sharing its UNIQUE_TEMPLATE_ID).
     */
    public List<Long> getAllTemplateVersions(Long templateID) {
        // The given ID is always in the result, even when the template is unknown or the read
        // fails. Example: template 12 whose UNIQUE_TEMPLATE_ID is shared by 10, 11 and 12 gives
        // those three IDs in read order.
        List<Long> versions = new ArrayList<>();
        try {
            DataObject templateDO = getDeploymentTemplateDO(new Criteria(Column.getColumn("DeploymentTemplate", "TEMPLATE_ID"), templateID, QueryConstants.EQUAL));
            Object uniqueTemplateID = templateDO.isEmpty() ? null : templateDO.getFirstValue("DeploymentTemplate", "UNIQUE_TEMPLATE_ID");
            if (uniqueTemplateID != null) {
                DataObject versionsDO = getDeploymentTemplateDO(new Criteria(Column.getColumn("DeploymentTemplate", "UNIQUE_TEMPLATE_ID"), uniqueTemplateID, QueryConstants.EQUAL));
                Iterator<Row> versionRows = versionsDO.getRows("DeploymentTemplate");
                while (versionRows.hasNext()) {
                    versions.add(Long.valueOf(versionRows.next().get("TEMPLATE_ID").toString()));
                }
            }
        } catch (Exception e) {
            osdLogger.log(Level.WARNING, "Exception in getAllTemplateVersions : ", e);
        }
        if (!versions.contains(templateID)) {
            versions.add(templateID);
        }
        return versions;
    }

    /**
     * Whether the template versions can go: 500 when a committed task (COMMITTED 0) uses them, 501
     * when they must be kept hidden because a finished task (COMMITTED -2) or a deployment used
     * them, 200 when they can be deleted.
     */
    public int getTemplateConfiguredStatus(Long templateID, List<Long> templateVersions) {
        try {
            // A null or empty list checks the given template alone.
            List<Long> versions = (templateVersions == null || templateVersions.isEmpty()) ? Arrays.asList(templateID) : templateVersions;
            DataObject taskDO = getPersistence().get("OSDDeploymentTaskInfo", new Criteria(Column.getColumn("OSDDeploymentTaskInfo", "TEMPLATE_ID"), versions.toArray(), QueryConstants.IN));
            if (!taskDO.isEmpty()) {
                // The checks run in order, so a committed task returns 500 before finished tasks
                // or deployments are looked at. Example: versions used only by a finished task
                // give 501, used only by a deployment also 501, and used by nothing 200.
                if (taskDO.getRows("OSDDeploymentTaskInfo", new Criteria(Column.getColumn("OSDDeploymentTaskInfo", "COMMITTED"), 0, QueryConstants.EQUAL)).hasNext()) {
                    return 500;
                }
                if (taskDO.getRows("OSDDeploymentTaskInfo", new Criteria(Column.getColumn("OSDDeploymentTaskInfo", "COMMITTED"), -2, QueryConstants.EQUAL)).hasNext()) {
                    return 501;
                }
            }
            DataObject deploymentDO = getPersistence().get("DeploymentDetails", new Criteria(Column.getColumn("DeploymentDetails", "TEMPLATE_ID"), versions.toArray(), QueryConstants.IN));
            return deploymentDO.isEmpty() ? 200 : 501;
        } catch (Exception e) {
            osdLogger.log(Level.WARNING, "Exception in getTemplateConfiguredStatus : ", e);
            // Blocks the deletion when the usage could not be read.
            return 500;
        }
    }

    /**
     * Properties for the templates page's success message: how many active templates the user
     * created within the message's view time.
     */
    public Object getTemplateCreatedCount(Long messageViewTiming, Long loginID) {
        Properties messageProps = new Properties();
        int count = 0;
        try {
            // Example: a view timing of 60,000 ms counts this login's active templates created in
            // the last minute. A null timing starts the window now, so only templates stamped at
            // or after this moment count.
            long createdAfter = System.currentTimeMillis() - (messageViewTiming == null ? 0L : messageViewTiming);
            Criteria criteria = new Criteria(Column.getColumn("DeploymentTemplate", "STATUS"), 1, QueryConstants.EQUAL);
            criteria = criteria.and(new Criteria(Column.getColumn("DeploymentTemplate", "CREATED_BY"), loginID, QueryConstants.EQUAL));
            DataObject templateDO = getDeploymentTemplateDO(criteria);
            if (!templateDO.isEmpty()) {
                Iterator<Row> templateRows = templateDO.getRows("DeploymentTemplate");
                while (templateRows.hasNext()) {
                    if (toLong(templateRows.next().get("CREATED_TIME"), 0L) >= createdAfter) {
                        count++;
                    }
                }
            }
        } catch (Exception e) {
            osdLogger.log(Level.WARNING, "Exception in getTemplateCreatedCount : ", e);
        }
        // Both keys are set even after a failure, as 0 and false, so the page always finds them.
        messageProps.put("COUNT", count);
        messageProps.put("SHOW_MESSAGE", count > 0);
        return messageProps;
    }

    /**
     * The remote offices holding the images of the active templates (one template, or all of them
     * for null), as BRANCH_OFFICE_ID / BRANCH_OFFICE_NAME properties.
     */
    public Object getTemplatesAssociatedRoDetails(Long templateID) {
        List<Properties> remoteOffices = new ArrayList<>();
        try {
            SelectQuery query = new SelectQueryImpl(Table.getTable("DeploymentTemplate"));
            // Inner joins lead from the template's image location through
            // ShareRepoToBranchOfficeRel to BranchOfficeDetails. A template whose image is not on
            // a share linked to an office contributes nothing.
            query.addJoin(new Join("DeploymentTemplate", "ImageDetails", new String[]{"IMAGE_ID"}, new String[]{"IMAGE_ID"}, Join.INNER_JOIN));
            query.addJoin(new Join("ImageDetails", "ShareRepoToBranchOfficeRel", new String[]{"IMAGE_LOCATION_ID"}, new String[]{"SHARE_REPOSITORY_ID"}, Join.INNER_JOIN));
            query.addJoin(new Join("ShareRepoToBranchOfficeRel", "BranchOfficeDetails", new String[]{"BRANCH_OFFICE_ID"}, new String[]{"BRANCH_OFFICE_ID"}, Join.INNER_JOIN));
            query.addSelectColumn(Column.getColumn(null, "*"));
            Criteria criteria = new Criteria(Column.getColumn("DeploymentTemplate", "STATUS"), 1, QueryConstants.EQUAL);
            // A null template ID covers all active templates.
            if (templateID != null) {
                criteria = criteria.and(new Criteria(Column.getColumn("DeploymentTemplate", "TEMPLATE_ID"), templateID, QueryConstants.EQUAL));
            }
            query.setCriteria(criteria);
            DataObject roDO = getPersistence().get(query);
            if (!roDO.isEmpty()) {
                Iterator<Row> roRows = roDO.getRows("BranchOfficeDetails");
                while (roRows.hasNext()) {
                    Row roRow = roRows.next();
                    Properties roProps = new Properties();
                    roProps.put("BRANCH_OFFICE_ID", roRow.get("BRANCH_OFFICE_ID"));
                    roProps.put("BRANCH_OFFICE_NAME", String.valueOf(roRow.get("BRANCH_OFFICE_NAME")));
                    remoteOffices.add(roProps);
                }
            }
        } catch (Exception e) {
            osdLogger.log(Level.WARNING, "Exception in getTemplatesAssociatedRoDetails : ", e);
        }
        return remoteOffices;
    }

    public boolean isTemplateContainsDriverPackage(Long templateID) {
        // Type 1 is the driver package type. A null template gives false without running a query.
        return templateID != null && !getPackageIDsForTemplate(templateID, OSDConstants.LONG_ONE.intValue()).isEmpty();
    }

    /**
     * IDs of the template's packages of the type (1 driver, 2 software).
     */
    public ArrayList<Long> getPackageIDsForTemplate(long templateID, int packageType) {
        ArrayList<Long> packageIDs = new ArrayList<>();
        try {
            SelectQuery query = new SelectQueryImpl(Table.getTable("PostDeploymentActions"));
            // The inner joins keep only packages mapped to the template's actions and present in
            // OSDPackage. A template without packages of the type, or a failure, gives an empty
            // list.
            query.addJoin(new Join("PostDeploymentActions", "PackageToTemplateMapping", new String[]{"ACTIONS_ID"}, new String[]{"ACTIONS_ID"}, Join.INNER_JOIN));
            query.addJoin(new Join("PackageToTemplateMapping", "OSDPackage", new String[]{"PACKAGE_ID"}, new String[]{"PACKAGE_ID"}, Join.INNER_JOIN));
            query.addSelectColumn(Column.getColumn(null, "*"));
            Criteria criteria = new Criteria(Column.getColumn("PostDeploymentActions", "TEMPLATE_ID"), Long.valueOf(templateID), QueryConstants.EQUAL);
            criteria = criteria.and(new Criteria(Column.getColumn("OSDPackage", "PACKAGE_TYPE"), packageType, QueryConstants.EQUAL));
            query.setCriteria(criteria);
            DataObject packageDO = getPersistence().get(query);
            if (!packageDO.isEmpty()) {
                Iterator<Row> packageRows = packageDO.getRows("OSDPackage");
                while (packageRows.hasNext()) {
                    packageIDs.add(Long.valueOf(packageRows.next().get("PACKAGE_ID").toString()));
                }
            }
        } catch (Exception e) {
            osdLogger.log(Level.WARNING, "Exception in getPackageIDsForTemplate : ", e);
        }
        return packageIDs;
    }

    /**
     * The packages of the type mapped in the post deployment data, as the agent installs them:
     * command, install timeout and files, with the base URL of the office's HTTP repository (the
     * server for the local office, the distribution server otherwise).
     */
    public JSONArray getPackagesForTemplate(DataObject postDeploymentDO, int packageType, long remoteOfficeID) {
        JSONArray packages = new JSONArray();
        try {
            // The package IDs come from the post deployment data passed in, such as the result of
            // getPostDeploymentDO, not from a new query on the template.
            if (postDeploymentDO == null || !postDeploymentDO.containsTable("PackageToTemplateMapping")) {
                return packages;
            }
            List<Object> packageIDs = new ArrayList<>();
            Iterator<Row> mappingRows = postDeploymentDO.getRows("PackageToTemplateMapping");
            while (mappingRows.hasNext()) {
                packageIDs.add(mappingRows.next().get("PACKAGE_ID"));
            }
            // The local office uses OSDPackage's base URL; any other office ID is passed to
            // DCOSDUtil for that office's base URL.
            String baseURL = remoteOfficeID == OSDConstants.LOCAL_OFFICE ? OSDPackage.getInstance().getBaseURL() : DCOSDUtil.getInstance().getDSBaseURL(remoteOfficeID);
            SelectQuery query = new SelectQueryImpl(Table.getTable("OSDPackage"));
            query.addJoin(new Join("OSDPackage", "OSDPackageSourceURL", new String[]{"PACKAGE_ID"}, new String[]{"PACKAGE_ID"}, Join.LEFT_JOIN));
            query.addJoin(new Join("OSDPackage", "OSDPackageInstallTimeout", new String[]{"PACKAGE_ID"}, new String[]{"PACKAGE_ID"}, Join.LEFT_JOIN));
            query.addSelectColumn(Column.getColumn(null, "*"));
            Criteria criteria = new Criteria(Column.getColumn("OSDPackage", "PACKAGE_ID"), packageIDs.toArray(), QueryConstants.IN);
            criteria = criteria.and(new Criteria(Column.getColumn("OSDPackage", "PACKAGE_TYPE"), packageType, QueryConstants.EQUAL));
            query.setCriteria(criteria);
            DataObject packageDO = getPersistence().get(query);
            if (packageDO.isEmpty()) {
                return packages;
            }
            Iterator<Row> packageRows = packageDO.getRows("OSDPackage");
            while (packageRows.hasNext()) {
                Row packageRow = packageRows.next();
                Object packageID = packageRow.get("PACKAGE_ID");
                JSONObject packageObj = new JSONObject();
                packageObj.put("PACKAGE_ID", packageID);
                packageObj.put("PACKAGE_NAME", packageRow.get("PACKAGE_NAME"));
                packageObj.put("PACKAGE_TYPE", packageRow.get("PACKAGE_TYPE"));
                packageObj.put("INSTALL_CMD", packageRow.get("INSTALL_CMD"));
                packageObj.put("PACKAGE_PATH", packageRow.get("PACKAGE_PATH"));
                packageObj.put("BASE_URL", baseURL);
                Criteria packageCriteria = new Criteria(Column.getColumn("OSDPackageInstallTimeout", "PACKAGE_ID"), packageID, QueryConstants.EQUAL);
                // PKG_TIMEOUT is added only when the package has a timeout row; otherwise the key
                // is absent.
                if (packageDO.containsTable("OSDPackageInstallTimeout") && packageDO.getRow("OSDPackageInstallTimeout", packageCriteria) != null) {
                    packageObj.put("PKG_TIMEOUT", packageDO.getRow("OSDPackageInstallTimeout", packageCriteria).get("PKG_TIMEOUT"));
                }
                JSONArray files = new JSONArray();
                if (packageDO.containsTable("OSDPackageSourceURL")) {
                    Iterator fileRows = packageDO.getRows("OSDPackageSourceURL", new Criteria(Column.getColumn("OSDPackageSourceURL", "PACKAGE_ID"), packageID, QueryConstants.EQUAL));
                    while (fileRows.hasNext()) {
                        String fileURL = String.valueOf(((Row) fileRows.next()).get("URL"));
                        // The regex matches a single backslash, so the last part of a backslash
                        // path is taken as the file name. Example: \\srv\pkgs\7\setup.exe gives
                        // setup.exe. A URL with no backslash keeps the whole URL as FILE_NAME.
                        String[] filePath = fileURL.split("\\\\");
                        JSONObject file = new JSONObject();
                        file.put("URL", fileURL);
                        file.put("FILE_NAME", filePath[filePath.length - 1]);
                        files.put(file);
                    }
                }
                packageObj.put("FILE_DETAILS", files);
                packages.put(packageObj);
            }
        } catch (Exception e) {
            osdLogger.log(Level.WARNING, "Exception in getPackagesForTemplate : ", e);
        }
        return packages;
    }

    /**
     * The local and domain user accounts the agent creates on the target, each as
     * {"UserAccount":{...}} with the keys the agent reports back (DEPLOYMENT_USER_ID, USER_NAME,
     * GROUP_NAME, IS_DOMAIN_USER). With override 1 the computer's own local or domain users replace
     * the template's, list by list.
     */
    public JSONArray getUserAccountsForMAC(Long macAddressID, int templateOverride, Long templateID) {
        JSONArray userAccounts = new JSONArray();
        try {
            // Computer settings are loaded only with override 1; otherwise the template decides
            // both lists.
            DataObject macSettingsDO = templateOverride == 1 ? ComputerSettingsUtil.getInstance().getCompleteComputerSettingsDOForMac(macAddressID) : null;
            DataObject postDeploymentDO = getPostDeploymentDO(templateID);
            // Local and domain users are chosen separately. Example: with override 1, a computer
            // that has local users but no domain users gets its own local users and the template's
            // domain users.
            if (macSettingsDO != null && macSettingsDO.containsTable("MacToUserMapping")) {
                addLocalUserAccounts(userAccounts, macSettingsDO, "MacToUserMapping");
            } else {
                addLocalUserAccounts(userAccounts, postDeploymentDO, "UsersToTemplateMapping");
            }
            if (macSettingsDO != null && macSettingsDO.containsTable("MacToDomainUserMapping")) {
                addDomainUserAccounts(userAccounts, macSettingsDO, "MacToDomainUserMapping");
            } else {
                addDomainUserAccounts(userAccounts, postDeploymentDO, "DomainUsersToTemplateMapping");
            }
        } catch (Exception e) {
            osdLogger.log(Level.WARNING, "Exception in getUserAccountsForMAC : ", e);
        }
        return userAccounts;
    }

    private void addLocalUserAccounts(JSONArray userAccounts, DataObject sourceDO, String mappingTable) throws Exception {
        // Both the mapping table and DeploymentUsers must be present. A mapping row whose user row
        // is absent is skipped.
        if (sourceDO == null || !sourceDO.containsTable(mappingTable) || !sourceDO.containsTable("DeploymentUsers")) {
            return;
        }
        Iterator<Row> mappingRows = sourceDO.getRows(mappingTable);
        while (mappingRows.hasNext()) {
            Object userID = mappingRows.next().get("DEPLOYMENT_USER_ID");
            Row userRow = sourceDO.getRow("DeploymentUsers", new Criteria(Column.getColumn("DeploymentUsers", "DEPLOYMENT_USER_ID"), userID, QueryConstants.EQUAL));
            if (userRow == null) {
                continue;
            }
            JSONObject user = new JSONObject();
            user.put("DEPLOYMENT_USER_ID", userID);
            user.put("USER_NAME", userRow.get("USER_NAME"));
            // The local account's password is put into the payload as read from the row.
            user.put("PASSWORD", userRow.get("PASSWORD"));
            user.put("GROUP_NAME", userRow.get("GROUP_NAME"));
            user.put("IS_DOMAIN_USER", 0);
            userAccounts.put(new JSONObject().put("UserAccount", user));
        }
    }

    private void addDomainUserAccounts(JSONArray userAccounts, DataObject sourceDO, String mappingTable) throws Exception {
        // Works like the local list, but the domain account ID is sent under DEPLOYMENT_USER_ID
        // and IS_DOMAIN_USER is 1, so the two kinds can be told apart.
        if (sourceDO == null || !sourceDO.containsTable(mappingTable) || !sourceDO.containsTable("DomainUserAccounts")) {
            return;
        }
        Iterator<Row> mappingRows = sourceDO.getRows(mappingTable);
        while (mappingRows.hasNext()) {
            Object userID = mappingRows.next().get("DOMAIN_USER_ACCOUNT_ID");
            Row userRow = sourceDO.getRow("DomainUserAccounts", new Criteria(Column.getColumn("DomainUserAccounts", "DOMAIN_USER_ACCOUNT_ID"), userID, QueryConstants.EQUAL));
            if (userRow == null) {
                continue;
            }
            JSONObject user = new JSONObject();
            user.put("DEPLOYMENT_USER_ID", userID);
            user.put("USER_NAME", userRow.get("USER_ACCOUNT_NAME"));
            user.put("GROUP_NAME", userRow.get("USER_ACCOUNT_GROUP_NAME"));
            user.put("DOMAIN_NAME", userRow.get("DOMAIN_NAME"));
            user.put("DOMAIN_DNS_NAME", userRow.get("DOMAIN_DNS_NAME"));
            user.put("IS_DOMAIN_USER", 1);
            userAccounts.put(new JSONObject().put("UserAccount", user));
        }
    }

    /**
     * The domain part of the agent's MachineSettings. With no post deployment data the given
     * (computer settings) domain is used; otherwise the template's domain with its credential and
     * OU; a template without a domain keeps the domain of the imaged computer.
     * DOMAIN_NETBIOS_NAME is always present.
     */
    public JSONObject getMachineSettingsForTemplate(DataObject postDeploymentDO, DataObject imageDO, String domainName) {
        JSONObject machineSettings = new JSONObject();
        try {
            // Set first so the key is present even when no branch applies or an exception stops
            // the method.
            machineSettings.put("DOMAIN_NETBIOS_NAME", "");
            if (postDeploymentDO == null) {
                // Without post deployment data only the domain name passed in is used. Its
                // IS_AD_DOMAIN flag comes from DomainHandler when the domain is known.
                if (domainName != null) {
                    machineSettings.put("DOMAIN_NETBIOS_NAME", domainName);
                    Properties domainProps = DomainHandler.getInstance().getDomainInfo(domainName);
                    if (domainProps != null && domainProps.get("IS_AD_DOMAIN") != null) {
                        machineSettings.put("IS_AD_DOMAIN", Boolean.valueOf(domainProps.get("IS_AD_DOMAIN").toString()));
                    }
                }
            } else if (postDeploymentDO.containsTable("TargetComputerDetails") && postDeploymentDO.getFirstValue("TargetComputerDetails", "SET_DOMAIN_ID") != null) {
                // The domain name comes from the joined Resource row. Without that row,
                // DomainHandler is asked by SET_DOMAIN_ID, and an unknown domain leaves the name
                // empty.
                Object templateDomain = postDeploymentDO.containsTable("Resource") ? postDeploymentDO.getFirstValue("Resource", "NAME") : null;
                if (templateDomain == null) {
                    Properties domainProps = DomainHandler.getInstance().getDomainInfo(Long.valueOf(postDeploymentDO.getFirstValue("TargetComputerDetails", "SET_DOMAIN_ID").toString()));
                    templateDomain = domainProps == null ? null : domainProps.getProperty("NAME");
                }
                machineSettings.put("DOMAIN_NETBIOS_NAME", templateDomain == null ? "" : templateDomain.toString());
                if (postDeploymentDO.containsTable("ManagedDomain") && postDeploymentDO.getFirstValue("ManagedDomain", "IS_AD_DOMAIN") != null) {
                    machineSettings.put("IS_AD_DOMAIN", Boolean.valueOf(postDeploymentDO.getFirstValue("ManagedDomain", "IS_AD_DOMAIN").toString()));
                }
                // The credential and OU are added only when those tables joined, that is, when the
                // template sets them.
                if (postDeploymentDO.containsTable("Credential")) {
                    machineSettings.put("ADMIN_NAME", postDeploymentDO.getFirstValue("Credential", "CRD_USERNAME"));
                    machineSettings.put("PASSWORD", postDeploymentDO.getFirstValue("Credential", "CRD_PASSWORD"));
                }
                if (postDeploymentDO.containsTable("DomainOU")) {
                    machineSettings.put("DOMAIN_OU_INFO", postDeploymentDO.getFirstValue("DomainOU", "OU_DISTINGUISHED_NAME"));
                }
            } else if (imageDO != null && imageDO.containsTable("OSDResource") && imageDO.getFirstValue("OSDResource", "COMPUTER_DOMAIN_NAME") != null) {
                machineSettings.put("DOMAIN_NETBIOS_NAME", imageDO.getFirstValue("OSDResource", "COMPUTER_DOMAIN_NAME").toString());
            }
        } catch (Exception e) {
            osdLogger.log(Level.WARNING, "Exception in getMachineSettingsForTemplate : ", e);
        }
        return machineSettings;
    }

    /**
     * Everything the classic template page shows for one template.
     */
    public Hashtable getTemplateDetailsUI(Long templateID) {
        Hashtable<String, Object> details = new Hashtable<>();
        // Set before the try so the key exists even for an unknown template or a failure.
        details.put("USER_MIGRATION_STATE", 0);
        try {
            DataObject templateDO = getCompleteDeploymentTemplateDO(templateID);
            if (templateDO.isEmpty()) {
                return details;
            }
            Row templateRow = templateDO.getFirstRow("DeploymentTemplate");
            // putIfPresent is used throughout because a Hashtable throws on a null value.
            putIfPresent(details, "TEMPLATE_NAME", templateRow.get("TEMPLATE_NAME"));
            putIfPresent(details, "DEPLOYMENT_TYPE", templateRow.get("DEPLOYMENT_TYPE"));
            putIfPresent(details, "DELETE_EXISITING_USERS", templateRow.get("DELETE_EXISITING_USERS"));
            // TARGET_DISK is stored twice: at the top level as DISK_INFO and inside
            // TargetDiskSettings.
            putIfPresent(details, "DISK_INFO", templateRow.get("TARGET_DISK"));
            Hashtable<String, Object> diskSettings = new Hashtable<>();
            putIfPresent(diskSettings, "TARGET_DISK", templateRow.get("TARGET_DISK"));
            putIfPresent(diskSettings, "TARGET_DISK_ADJUSTMENT", templateRow.get("TARGET_DISK_ADJUSTMENT"));
            details.put("TargetDiskSettings", diskSettings);
            if (templateDO.containsTable("ImageDetails")) {
                Row imageRow = templateDO.getFirstRow("ImageDetails");
                putIfPresent(details, "IMAGE_NAME", imageRow.get("IMAGE_NAME"));
                putIfPresent(details, "CAPTURED_OS", imageRow.get("CAPTURED_OS"));
                putIfPresent(details, "isImageAvailable", imageRow.get("IS_IMAGE_AVAILABLE"));
            }
            if (templateDO.containsTable("ShareRepository")) {
                Hashtable<String, Object> storage = new Hashtable<>();
                putIfPresent(storage, "SHARE_REPOSITORY_NAME", templateDO.getFirstValue("ShareRepository", "SHARE_REPOSITORY_NAME"));
                putIfPresent(storage, "STORAGE_LOCATION", templateDO.getFirstValue("ShareRepository", "STORAGE_LOCATION"));
                if (templateDO.containsTable("BranchOfficeDetails")) {
                    putIfPresent(storage, "BRANCH_OFFICE_NAME", templateDO.getFirstValue("BranchOfficeDetails", "BRANCH_OFFICE_NAME"));
                }
                details.put("STORAGE_DETAILS", storage);
            }
            DataObject postDeploymentDO = getPostDeploymentDO(templateID);
            Hashtable<String, Object> postDeployment = new Hashtable<>();
            if (postDeploymentDO.containsTable("PostDeploymentActions")) {
                Row actionsRow = postDeploymentDO.getFirstRow("PostDeploymentActions");
                putIfPresent(postDeployment, "MACHINE_ACTION", actionsRow.get("MACHINE_ACTION"));
                putIfPresent(postDeployment, "SID_ACTION", actionsRow.get("SID_ACTION"));
                putIfPresent(postDeployment, "COMPUTER_SETTING_OVERRIDE", actionsRow.get("COMPUTER_SETTING_OVERRIDE"));
                // MANUAL_COMPUTER_NAME goes into the top-level details, while the other action
                // flags go into PostDeploymentSettings.
                putIfPresent(details, "MANUAL_COMPUTER_NAME", actionsRow.get("MANUAL_COMPUTER_NAME"));
            }
            if (postDeploymentDO.containsTable("TargetComputerDetails")) {
                putIfPresent(postDeployment, "SET_COMPUTER_NAME", postDeploymentDO.getFirstValue("TargetComputerDetails", "SET_COMPUTER_NAME"));
            }
            if (postDeploymentDO.containsTable("Resource")) {
                putIfPresent(postDeployment, "DOMAIN_NAME", postDeploymentDO.getFirstValue("Resource", "NAME"));
            }
            if (postDeploymentDO.containsTable("Credential")) {
                putIfPresent(postDeployment, "CREDENTIAL_NAME", postDeploymentDO.getFirstValue("Credential", "CREDENTIAL_NAME"));
            }
            if (postDeploymentDO.containsTable("DomainOU")) {
                putIfPresent(postDeployment, "OU_LABEL_NAME", postDeploymentDO.getFirstValue("DomainOU", "OU_LABEL_NAME"));
                putIfPresent(postDeployment, "OU_DISTINGUISHED_NAME", postDeploymentDO.getFirstValue("DomainOU", "OU_DISTINGUISHED_NAME"));
            }
            ArrayList<String> users = new ArrayList<>();
            if (postDeploymentDO.containsTable("DeploymentUsers")) {
                Iterator<Row> userRows = postDeploymentDO.getRows("DeploymentUsers");
                while (userRows.hasNext()) {
                    Row userRow = userRows.next();
                    users.add(userRow.get("USER_NAME") + " (" + userRow.get("GROUP_NAME") + ")");
                }
            }
            if (postDeploymentDO.containsTable("DomainUserAccounts")) {
                Iterator<Row> userRows = postDeploymentDO.getRows("DomainUserAccounts");
                while (userRows.hasNext()) {
                    Row userRow = userRows.next();
                    users.add(userRow.get("DOMAIN_NAME") + "\\" + userRow.get("USER_ACCOUNT_NAME") + " (" + userRow.get("USER_ACCOUNT_GROUP_NAME") + ")");
                }
            }
            postDeployment.put("USER_ACCOUNTS", users);
            details.put("PostDeploymentSettings", postDeployment);
            if (postDeploymentDO.containsTable("DeploymentDrivers")) {
                List<Object> driverRepositoryIDs = new ArrayList<>();
                Iterator<Row> driverRows = postDeploymentDO.getRows("DeploymentDrivers");
                while (driverRows.hasNext()) {
                    driverRepositoryIDs.add(driverRows.next().get("SHARE_REPOSITORY_ID"));
                }
                // Repositories are read by SHARE_REPOSITORY_ID, and only the first one's name is
                // shown.
                DataObject driverRepositoryDO = getPersistence().get("DriverRepository", new Criteria(Column.getColumn("DriverRepository", "SHARE_REPOSITORY_ID"), driverRepositoryIDs.toArray(), QueryConstants.IN));
                if (!driverRepositoryDO.isEmpty()) {
                    putIfPresent(details, "DRIVER_REPOSITORY_NAME", driverRepositoryDO.getFirstValue("DriverRepository", "DRIVER_REPOSITORY_NAME"));
                }
            }
            Hashtable<Long, String> packages = new Hashtable<>();
            if (templateDO.containsTable("OSDPackage")) {
                Iterator<Row> packageRows = templateDO.getRows("OSDPackage");
                while (packageRows.hasNext()) {
                    Row packageRow = packageRows.next();
                    // Packages come from the complete template data, keyed by PACKAGE_ID.
                    packages.put(Long.valueOf(packageRow.get("PACKAGE_ID").toString()), String.valueOf(packageRow.get("PACKAGE_NAME")));
                }
            }
            details.put("OSDPackages", packages);
            // The user migration details are filled only when the template links a backup;
            // USER_MIGRATION_STATE then becomes 1.
            if (postDeploymentDO.containsTable("USMTBackupToTemplateRel")) {
                details.put("USER_MIGRATION_STATE", 1);
                JSONObject usmtDetails = OSDUsmtBackupUtil.getInstance().getUsmtBackupDetailsForTemplateUI(templateID);
                if (usmtDetails.has("USMT_BACKUP_NAME")) {
                    details.put("USMT_BACKUP_NAME", usmtDetails.get("USMT_BACKUP_NAME"));
                }
                if (usmtDetails.has("STORAGE_LOCATION")) {
                    details.put("USMT_FILE_LOCATION", usmtDetails.get("STORAGE_LOCATION"));
                }
                if (usmtDetails.has("UsmtUserProfileDetails")) {
                    details.put("UsmtUserProfileDetails", usmtDetails.get("UsmtUserProfileDetails"));
                }
                if (templateDO.containsTable("USMTBackupDetails")) {
                    putIfPresent(details, "USMT_CAPTURED_OS", templateDO.getFirstValue("USMTBackupDetails", "CAPTURED_OS"));
                    putIfPresent(details, "isUsmtFileAvailable", templateDO.getFirstValue("USMTBackupDetails", "IS_USMT_FILE_AVAILABLE"));
                }
            }
        } catch (Exception e) {
            osdLogger.log(Level.WARNING, "Exception in getTemplateDetailsUI : ", e);
        }
        return details;
    }

    /**
     * Creates a template, or on modify a new version of it, from the classic page's JSON. Keys are
     * the column names: TEMPLATE_ID (modify), TEMPLATE_NAME, IMAGE_ID, DEPLOYMENT_TYPE (1 erases the
     * disk), TARGET_DISK, TARGET_DISK_ADJUSTMENT, PARTITION_ID [{PARTITION_ID, PARTITION_TYPE,
     * TARGET_PARTITION_NUMBER}], MACHINE_ACTION, SID_ACTION, MANUAL_COMPUTER_NAME,
     * COMPUTER_SETTING_OVERRIDE, SET_COMPUTER_NAME, SET_DOMAIN_ID, SET_CREDENTIAL_ID, OU_LABEL_NAME,
     * OU_DISTINGUISHED_NAME, DELETE_EXISITING_USERS, DEPLOYMENT_USER_ID [..],
     * DOMAIN_USER_ACCOUNT_ID [..], PACKAGE_ID [..], DRIVER_REPOSITORY_ID [..] (SHARE_REPOSITORY_ID of
     * driver repositories), USMT_BACKUP_ID with USMT_BACKUP_USER_ID [{USMT_BACKUP_USER_ID,
     * USMT_USER_PASSWORD}]. A list entry is an ID or an object holding it under the list's key.
     */
    public void addOrModifyTemplate(String templateJSON, Long customerID, String userName, boolean isModify) throws Exception {
        try {
            // getString and getLong throw JSONException when TEMPLATE_NAME or IMAGE_ID is missing;
            // the exception is logged and rethrown below.
            JSONObject templateHash = new JSONObject(templateJSON);
            String templateName = templateHash.getString("TEMPLATE_NAME").trim();
            Long imageID = templateHash.getLong("IMAGE_ID");
            DataObject templateDO = getPersistence().constructDataObject();
            DataObject oldVersionDO = null;
            DataObject usedTaskDO = null;
            Long oldTemplateID = null;
            Row versionRow;
            // Name clashes are checked only on create, so a modify can keep the same name.
            if (!isModify) {
                if (isTemplateNameExists(templateName)) {
                    throw new Exception("Template name already exists : " + templateName);
                }
                // A new template starts its version counter at 1, and the template row below
                // shares this row's UNIQUE_TEMPLATE_ID.
                versionRow = new Row("DeploymentTemplateVersion");
                versionRow.set("CURRENT_VERSION", 1);
                templateDO.addRow(versionRow);
            } else {
                oldTemplateID = templateHash.getLong("TEMPLATE_ID");
                // On modify, the version counter is found through the edited template's
                // UNIQUE_TEMPLATE_ID. An unknown TEMPLATE_ID aborts before anything is written.
                SelectQuery versionQuery = new SelectQueryImpl(Table.getTable("DeploymentTemplateVersion"));
                versionQuery.addJoin(new Join("DeploymentTemplateVersion", "DeploymentTemplate", new String[]{"UNIQUE_TEMPLATE_ID"}, new String[]{"UNIQUE_TEMPLATE_ID"}, Join.INNER_JOIN));
                versionQuery.addSelectColumn(Column.getColumn(null, "*"));
                versionQuery.setCriteria(new Criteria(Column.getColumn("DeploymentTemplate", "TEMPLATE_ID"), oldTemplateID, QueryConstants.EQUAL));
                oldVersionDO = getPersistence().get(versionQuery);
                if (oldVersionDO.isEmpty()) {
                    throw new Exception("No template with ID " + oldTemplateID);
                }
                // The edited version is kept for past deployments (STATUS 2) and the counter bumped.
                oldVersionDO.set("DeploymentTemplate", "STATUS", 2);
                versionRow = oldVersionDO.getFirstRow("DeploymentTemplateVersion");
                // Example: CURRENT_VERSION 3 becomes 4, and the new template row gets VERSION 4. A
                // missing counter counts as 1 and becomes 2.
                versionRow.set("CURRENT_VERSION", toInt(versionRow.get("CURRENT_VERSION"), 1) + 1);
                oldVersionDO.updateRow(versionRow);
                // The tasks of the edited version are read now and pointed at the new version once
                // it is stored.
                usedTaskDO = getPersistence().get("OSDDeploymentTaskInfo", new Criteria(Column.getColumn("OSDDeploymentTaskInfo", "TEMPLATE_ID"), oldTemplateID, QueryConstants.EQUAL));
            }

            boolean isDiskErase = templateHash.optInt("DEPLOYMENT_TYPE", 0) == 1;
            Row templateRow = new Row("DeploymentTemplate");
            // The rows of templateDO take their link values (UNIQUE_TEMPLATE_ID, TEMPLATE_ID,
            // ACTIONS_ID and others) from other rows of the same DataObject before anything is
            // stored. All of them are written together by the single add below.
            templateRow.set("UNIQUE_TEMPLATE_ID", versionRow.get("UNIQUE_TEMPLATE_ID"));
            templateRow.set("VERSION", versionRow.get("CURRENT_VERSION"));
            templateRow.set("TEMPLATE_NAME", templateName);
            templateRow.set("IMAGE_ID", imageID);
            templateRow.set("DEPLOYMENT_TYPE", isDiskErase ? 1 : 0);
            templateRow.set("TARGET_DISK", templateHash.optInt("TARGET_DISK", 0));
            // TARGET_DISK_ADJUSTMENT defaults to true when absent; DELETE_EXISITING_USERS is set
            // only when the key is sent.
            templateRow.set("TARGET_DISK_ADJUSTMENT", isTrue(templateHash.opt("TARGET_DISK_ADJUSTMENT"), true));
            if (templateHash.has("DELETE_EXISITING_USERS")) {
                templateRow.set("DELETE_EXISITING_USERS", isTrue(templateHash.get("DELETE_EXISITING_USERS"), false));
            }
            // CREATED_BY is the signed-in login, not the userName passed in, which only appears in
            // the event log.
            templateRow.set("CREATED_BY", ApiFactoryProvider.getAuthUtilAccessAPI().getLoginID());
            templateRow.set("CREATED_TIME", System.currentTimeMillis());
            templateRow.set("LAST_UPDATED_TIME", System.currentTimeMillis());
            templateRow.set("STATUS", 1);
            templateDO.addRow(templateRow);

            JSONArray partitions = templateHash.optJSONArray("PARTITION_ID");
            // Each entry may be a bare ID or an object. PartitionSettings rows are written only
            // when the disk is not erased. The cast for TARGET_PARTITION_NUMBER runs only for type
            // 1, which only an object entry can have; every other type stores -1.
            for (int i = 0; partitions != null && i < partitions.length(); i++) {
                Object partition = partitions.get(i);
                Row partitionRow = new Row("DeploymentPartitions");
                partitionRow.set("TEMPLATE_ID", templateRow.get("TEMPLATE_ID"));
                partitionRow.set("PARTITION_ID", getListValue(partition, "PARTITION_ID"));
                templateDO.addRow(partitionRow);
                if (!isDiskErase) {
                    int partitionType = partition instanceof JSONObject ? ((JSONObject) partition).optInt("PARTITION_TYPE", 0) : 0;
                    Row partitionSettingsRow = new Row("PartitionSettings");
                    partitionSettingsRow.set("DEPLOYMENT_PARTITION_ID", partitionRow.get("DEPLOYMENT_PARTITION_ID"));
                    partitionSettingsRow.set("PARTITION_TYPE", partitionType);
                    partitionSettingsRow.set("TARGET_PARTITION_NUMBER", partitionType == 1 ? ((JSONObject) partition).optInt("TARGET_PARTITION_NUMBER", -1) : -1);
                    templateDO.addRow(partitionSettingsRow);
                }
            }

            Row actionsRow = new Row("PostDeploymentActions");
            actionsRow.set("TEMPLATE_ID", templateRow.get("TEMPLATE_ID"));
            // Defaults when a key is absent: MACHINE_ACTION is 2, and SID_ACTION,
            // MANUAL_COMPUTER_NAME and COMPUTER_SETTING_OVERRIDE are 0.
            actionsRow.set("MACHINE_ACTION", templateHash.optInt("MACHINE_ACTION", 2));
            actionsRow.set("SID_ACTION", templateHash.optInt("SID_ACTION", 0));
            actionsRow.set("MANUAL_COMPUTER_NAME", templateHash.optInt("MANUAL_COMPUTER_NAME", 0));
            actionsRow.set("COMPUTER_SETTING_OVERRIDE", templateHash.optInt("COMPUTER_SETTING_OVERRIDE", 0));
            templateDO.addRow(actionsRow);

            String computerName = templateHash.optString("SET_COMPUTER_NAME", "").trim();
            // A domain counts only with a positive SET_DOMAIN_ID. TargetComputerDetails is written
            // only when a computer name or a domain is given.
            boolean hasDomain = templateHash.has("SET_DOMAIN_ID") && templateHash.optLong("SET_DOMAIN_ID", -1L) > 0L;
            if (!computerName.isEmpty() || hasDomain) {
                Row targetRow = new Row("TargetComputerDetails");
                targetRow.set("ACTIONS_ID", actionsRow.get("ACTIONS_ID"));
                if (!computerName.isEmpty()) {
                    targetRow.set("SET_COMPUTER_NAME", computerName);
                    targetRow.set("COMPUTER_FULL_NAME", computerName);
                    // The entered name is also saved as the template's DynamicMachinePattern, with
                    // an empty LAST_MACHINE_NAME to start.
                    Row patternRow = new Row("DynamicMachinePattern");
                    patternRow.set("MACHINE_PATTERN_NAME", computerName);
                    patternRow.set("LAST_MACHINE_NAME", "");
                    patternRow.set("TEMPLATE_ID", templateRow.get("TEMPLATE_ID"));
                    templateDO.addRow(patternRow);
                }
                if (hasDomain) {
                    targetRow.set("SET_DOMAIN_ID", templateHash.getLong("SET_DOMAIN_ID"));
                    // A credential is stored only together with a domain.
                    if (templateHash.has("SET_CREDENTIAL_ID")) {
                        targetRow.set("SET_CREDENTIAL_ID", templateHash.getLong("SET_CREDENTIAL_ID"));
                    }
                }
                templateDO.addRow(targetRow);
                String ouName = templateHash.optString("OU_DISTINGUISHED_NAME", "").trim();
                // An OU is linked only when there is a domain. An existing DomainOU with the same
                // distinguished name is reused; otherwise a new one is added, labelled with
                // OU_LABEL_NAME or else the distinguished name.
                if (hasDomain && !ouName.isEmpty()) {
                    DataObject domainOUDO = getDomainOUDO(new Criteria(Column.getColumn("DomainOU", "OU_DISTINGUISHED_NAME"), ouName, QueryConstants.EQUAL));
                    Row ouRow;
                    if (domainOUDO.isEmpty()) {
                        ouRow = new Row("DomainOU");
                        ouRow.set("OU_LABEL_NAME", templateHash.optString("OU_LABEL_NAME", ouName));
                        ouRow.set("OU_DISTINGUISHED_NAME", ouName);
                        templateDO.addRow(ouRow);
                    } else {
                        ouRow = domainOUDO.getFirstRow("DomainOU");
                    }
                    Row ouMappingRow = new Row("DomainOUToTemplateMapping");
                    ouMappingRow.set("ACTIONS_ID", actionsRow.get("ACTIONS_ID"));
                    ouMappingRow.set("DOMAIN_OU_ID", ouRow.get("DOMAIN_OU_ID"));
                    templateDO.addRow(ouMappingRow);
                }
            }
            // The four ID lists become mapping rows on the actions row; DRIVER_REPOSITORY_ID
            // entries go into DeploymentDrivers.SHARE_REPOSITORY_ID.
            addMappingRows(templateDO, actionsRow, templateHash, "DEPLOYMENT_USER_ID", "UsersToTemplateMapping", "DEPLOYMENT_USER_ID");
            addMappingRows(templateDO, actionsRow, templateHash, "DOMAIN_USER_ACCOUNT_ID", "DomainUsersToTemplateMapping", "DOMAIN_USER_ACCOUNT_ID");
            addMappingRows(templateDO, actionsRow, templateHash, "PACKAGE_ID", "PackageToTemplateMapping", "PACKAGE_ID");
            addMappingRows(templateDO, actionsRow, templateHash, "DRIVER_REPOSITORY_ID", "DeploymentDrivers", "SHARE_REPOSITORY_ID");

            int usmtMigrationState = 0;
            JSONArray userProfiles = templateHash.optJSONArray("USMT_BACKUP_USER_ID");
            // User-state migration needs both a backup ID and at least one profile. Otherwise
            // nothing is linked and the tracked state stays 0.
            if (templateHash.has("USMT_BACKUP_ID") && userProfiles != null && userProfiles.length() > 0) {
                usmtMigrationState = 1;
                Row usmtRow = new Row("USMTBackupToTemplateRel");
                usmtRow.set("ACTIONS_ID", actionsRow.get("ACTIONS_ID"));
                usmtRow.set("USMT_BACKUP_ID", templateHash.getLong("USMT_BACKUP_ID"));
                templateDO.addRow(usmtRow);
                for (int i = 0; i < userProfiles.length(); i++) {
                    Object userProfile = userProfiles.get(i);
                    Row profileRow = new Row("UserProfileToTemplateRel");
                    profileRow.set("ACTIONS_ID", actionsRow.get("ACTIONS_ID"));
                    profileRow.set("USMT_BACKUP_USER_ID", getListValue(userProfile, "USMT_BACKUP_USER_ID"));
                    templateDO.addRow(profileRow);
                    // A password row is written only for an object entry that holds
                    // USMT_USER_PASSWORD.
                    if (userProfile instanceof JSONObject && ((JSONObject) userProfile).has("USMT_USER_PASSWORD")) {
                        Row passwordRow = new Row("TemplateUsmtUserPassword");
                        passwordRow.set("USER_PROFILE_MAPPING_ID", profileRow.get("USER_PROFILE_MAPPING_ID"));
                        passwordRow.set("USMT_USER_PASSWORD", ((JSONObject) userProfile).getString("USMT_USER_PASSWORD"));
                        templateDO.addRow(passwordRow);
                    }
                }
            }

            // The order of writes: the old version (now STATUS 2, with its counter raised) is
            // updated first, then the new version is added, then the tasks are moved to the new
            // TEMPLATE_ID read back from templateDO.
            if (oldVersionDO != null) {
                getPersistence().update(oldVersionDO);
            }
            getPersistence().add(templateDO);
            // Tasks that used the edited version move to the new one.
            if (usedTaskDO != null && !usedTaskDO.isEmpty()) {
                usedTaskDO.set("OSDDeploymentTaskInfo", "TEMPLATE_ID", templateDO.getFirstValue("DeploymentTemplate", "TEMPLATE_ID"));
                getPersistence().update(usedTaskDO);
            }

            DataObject imageDO = getPersistence().get("ImageDetails", new Criteria(Column.getColumn("ImageDetails", "IMAGE_ID"), imageID, QueryConstants.EQUAL));
            // The event names the template and its image joined with "@@@", using "--" when the
            // image row does not exist. Create and modify use different event IDs and message
            // keys.
            Object imageName = imageDO.isEmpty() ? "--" : imageDO.getFirstValue("ImageDetails", "IMAGE_NAME");
            String i18nKey = isModify ? "osd.deployment.template.TEMPLATE_MODIFIED_EVENT" : "osd.deployment.template.TEMPLATE_CREATED_EVENT";
            DCEventLogUtil.getInstance().addEvent(isModify ? 10030 : 10006, userName, null, i18nKey, templateName + "@@@" + imageName, false);
            // The tracking call gets the SID action, whether the disk is kept rather than erased,
            // and the migration state.
            OSDMETrackUtil.getInstance().invokeTemplateCreationMETrackListener(isModify, templateHash.optInt("SID_ACTION", 0), !isDiskErase, usmtMigrationState);
            osdLogger.log(Level.INFO, "Template {0} {1} for customer {2}", new Object[]{templateName, isModify ? "modified" : "created", customerID});
        } catch (Exception e) {
            osdLogger.log(Level.WARNING, "Exception in addOrModifyTemplate : ", e);
            throw e;
        }
    }

    /**
     * Entries are deduplicated by their text form, so 5, "5" and {"PACKAGE_ID":5} give one row.
     * Null entries are skipped, and an absent list adds nothing.
     */
    private void addMappingRows(DataObject templateDO, Row actionsRow, JSONObject templateHash, String listKey, String tableName, String columnName) throws Exception {
        JSONArray values = templateHash.optJSONArray(listKey);
        if (values == null) {
            return;
        }
        Set<Object> added = new LinkedHashSet<>();
        for (int i = 0; i < values.length(); i++) {
            Object value = getListValue(values.get(i), listKey);
            if (value == null || !added.add(value.toString())) {
                continue;
            }
            Row mappingRow = new Row(tableName);
            mappingRow.set("ACTIONS_ID", actionsRow.get("ACTIONS_ID"));
            mappingRow.set(columnName, value);
            templateDO.addRow(mappingRow);
        }
    }

    /**
     * An object entry yields its value under the key, or null when the key is absent. JSON null
     * yields null, and anything else is returned as it is.
     */
    private Object getListValue(Object entry, String key) {
        if (entry instanceof JSONObject) {
            return ((JSONObject) entry).opt(key);
        }
        return entry == JSONObject.NULL ? null : entry;
    }

    /**
     * Example: true, "TRUE", 1 and " 1 " are true; "yes" and 0 are false; null or JSON null gives
     * the default.
     */
    private boolean isTrue(Object value, boolean defaultValue) {
        if (value == null || value == JSONObject.NULL) {
            return defaultValue;
        }
        String text = value.toString().trim();
        return "true".equalsIgnoreCase(text) || "1".equals(text);
    }

    // ------------------------------------------------------------------ deployment users

    public DataObject getDeploymentUsersDO(Criteria criteria) {
        // A null result from DeploymentUsersUtil becomes an empty object.
        DataObject usersDO = DeploymentUsersUtil.getInstance().getDeploymentUsersDO(criteria);
        return usersDO == null ? new WritableDataObject() : usersDO;
    }

    /**
     * The active deployment users, one Properties per user.
     */
    public Object getDeploymentUsersDOProps() {
        List<Properties> users = new ArrayList<>();
        try {
            // Only users with DEPLOYMENT_USER_STATUS 1 are listed. USER_NAME and GROUP_NAME are
            // turned into text, so a null shows as "null".
            DataObject usersDO = getDeploymentUsersDO(new Criteria(Column.getColumn("DeploymentUsers", "DEPLOYMENT_USER_STATUS"), 1, QueryConstants.EQUAL));
            if (!usersDO.isEmpty()) {
                Iterator<Row> userRows = usersDO.getRows("DeploymentUsers");
                while (userRows.hasNext()) {
                    Row userRow = userRows.next();
                    Properties userProps = new Properties();
                    userProps.put("DEPLOYMENT_USER_ID", userRow.get("DEPLOYMENT_USER_ID"));
                    userProps.put("USER_NAME", String.valueOf(userRow.get("USER_NAME")));
                    userProps.put("GROUP_NAME", String.valueOf(userRow.get("GROUP_NAME")));
                    userProps.put("PASSWORD_COMLPEXITY", toInt(userRow.get("PASSWORD_COMLPEXITY"), 0));
                    users.add(userProps);
                }
            }
        } catch (Exception e) {
            osdLogger.log(Level.WARNING, "Exception in getDeploymentUsersDOProps : ", e);
        }
        return users;
    }

    /**
     * True when no active user of that name exists in the group.
     */
    public boolean validateUserAccount(String userName, String groupName) {
        // A null lookup result also gives true, so it is treated as a free name.
        DataObject usersDO = DeploymentUsersUtil.getInstance().getDeploymentUsersDO(userName, groupName);
        return usersDO == null || usersDO.isEmpty();
    }

    /**
     * Adds the user and returns its DEPLOYMENT_USER_ID.
     */
    public String addDeploymentUser(String userName, String password, String groupName, boolean isComplexPassword) throws Exception {
        // The map keys are the ones DeploymentUsersUtil.addUser reads. Failures are not caught
        // here and reach the caller.
        Map<String, Object> userMap = new HashMap<>();
        userMap.put("userName", userName);
        userMap.put("password", password);
        userMap.put("groupName", groupName);
        userMap.put("isPasswordComplexityEnabled", isComplexPassword);
        DataObject userDO = DeploymentUsersUtil.getInstance().addUser(userMap);
        return userDO.getFirstValue("DeploymentUsers", "DEPLOYMENT_USER_ID").toString();
    }

    public void deleteDeploymentUser(Long userID) {
        DeploymentUsersUtil.getInstance().deleteDeploymentUser(userID);
    }

    /**
     * The DomainUserAccounts row for the user (USER_NAME, GROUP_NAME of the hash) in the domain,
     * added when missing; its ID, or -1 when the domain is unknown.
     */
    public Long addDomainUserAccount(Hashtable<String, Object> userHash, Long domainID) {
        try {
            // An unknown domain, or one without NAME, returns -1 before any lookup.
            Properties domainProps = DomainHandler.getInstance().getDomainInfo(domainID);
            if (domainProps == null || domainProps.getProperty("NAME") == null) {
                return -1L;
            }
            String domainName = domainProps.getProperty("NAME");
            String userName = userHash.get("USER_NAME").toString();
            String groupName = userHash.get("GROUP_NAME").toString();
            // An account is matched by name, group and domain together. A new row takes
            // AD_DOMAIN_NAME as its DNS name, or the domain name when AD_DOMAIN_NAME is absent.
            Criteria criteria = new Criteria(Column.getColumn("DomainUserAccounts", "USER_ACCOUNT_NAME"), userName, QueryConstants.EQUAL, false);
            criteria = criteria.and(new Criteria(Column.getColumn("DomainUserAccounts", "USER_ACCOUNT_GROUP_NAME"), groupName, QueryConstants.EQUAL, false));
            criteria = criteria.and(new Criteria(Column.getColumn("DomainUserAccounts", "DOMAIN_NAME"), domainName, QueryConstants.EQUAL, false));
            DataObject userDO = getPersistence().get("DomainUserAccounts", criteria);
            if (userDO.isEmpty()) {
                Row userRow = new Row("DomainUserAccounts");
                userRow.set("DOMAIN_NAME", domainName);
                userRow.set("DOMAIN_DNS_NAME", domainProps.getProperty("AD_DOMAIN_NAME", domainName));
                userRow.set("USER_ACCOUNT_NAME", userName);
                userRow.set("USER_ACCOUNT_GROUP_NAME", groupName);
                userDO.addRow(userRow);
                getPersistence().add(userDO);
            }
            // The ID is read from userDO whether the row was found or just added. A missing
            // USER_NAME or GROUP_NAME throws, is logged and gives -1.
            return Long.valueOf(userDO.getFirstValue("DomainUserAccounts", "DOMAIN_USER_ACCOUNT_ID").toString());
        } catch (Exception e) {
            osdLogger.log(Level.WARNING, "Exception in addDomainUserAccount : ", e);
            return -1L;
        }
    }

    // ------------------------------------------------------------------ audit export

    /**
     * The deployment status of an audit row as text for the exported report.
     */
    public Object getDeploymentStatusExportHTMLString(TransformerContext context) {
        // Post-deployment statuses such as -2, 19 and 20 show as completed in this column. This
        // matches the remarks that processSIDChange and terminateTargetPreviousPostDeployment
        // write, which begin with the completed text. A missing or unparseable status becomes -1
        // and falls to the default.
        int status = toInt(context.getAssociatedPropertyValue("DeploymentDetails.DEPLOYMENT_STATUS"), -1);
        switch (status) {
            case 1: case 7: case -2: case 6: case 8: case 9: case 10: case 11: case 12: case 19: case 20: case 21:
                return I18N.getMsg("osd.common.COMPLETED");
            case 0: case -3: case 13: case 15: case 17:
                return I18N.getMsg("osd.common.FAILED");
            case 2: case 14: case 16: case 18:
                return I18N.getMsg("osd.common.INPROGRESS");
            case 4:
                return I18N.getMsg("osd.common.PAUSED");
            case 5:
                return I18N.getMsg("osd.common.STOPPED");
            default:
                return I18N.getMsg("osd.common.NOT_STARTED");
        }
    }

    /**
     * The post deployment status of an audit row as text for the exported report; "--" when the
     * image was not deployed.
     */
    public Object getPostDeploymentStatusExportHTMLString(TransformerContext context) {
        // Example: status 19 shows Completed in the deployment column and Failed here, and status
        // 1 shows the completed-successfully text. Statuses outside the listed cases show "--".
        int status = toInt(context.getAssociatedPropertyValue("DeploymentDetails.DEPLOYMENT_STATUS"), -1);
        switch (status) {
            case 7:
                return I18N.getMsg("osd.common.COMPLETED");
            case 19:
                return I18N.getMsg("osd.common.FAILED");
            case 6: case 8: case 9: case 10: case 11: case 12: case 20: case 21:
                return I18N.getMsg("osd.common.INPROGRESS");
            case -2:
                return I18N.getMsg("osd.common.NOT_STARTED");
            case 1:
                return I18N.getMsg("osd.audit.deployment.COMPLETED_SUCCESSFULLY");
            default:
                return "--";
        }
    }

    // ------------------------------------------------------------------ helpers

    /**
     * A random code of letters and digits, e.g. for test file names on a share.
     */
    public String generateRandomCode(int length) {
        // A length of 0 or less gives an empty string.
        StringBuilder code = new StringBuilder();
        for (int i = 0; i < length; i++) {
            code.append(RANDOM_CODE_CHARACTERS.charAt(RANDOM.nextInt(RANDOM_CODE_CHARACTERS.length())));
        }
        return code.toString();
    }

    /**
     * Counts by iterating. Null, empty, a table not in the object, or a failure all give 0.
     */
    private int countRows(DataObject dataObject, String tableName) {
        int count = 0;
        try {
            if (dataObject != null && !dataObject.isEmpty() && dataObject.containsTable(tableName)) {
                Iterator<Row> rows = dataObject.getRows(tableName);
                while (rows.hasNext()) {
                    rows.next();
                    count++;
                }
            }
        } catch (Exception e) {
            osdLogger.log(Level.WARNING, "Exception in counting " + tableName + " rows : ", e);
        }
        return count;
    }

    private void putIfPresent(Hashtable<String, Object> hash, String key, Object value) {
        if (value != null) {
            hash.put(key, value);
        }
    }

    /**
     * Example: " 12 " gives 12, while "3.0", "abc" or null give the default.
     */
    private static int toInt(Object value, int defaultValue) {
        try {
            return value == null ? defaultValue : Integer.parseInt(value.toString().trim());
        } catch (NumberFormatException e) {
            return defaultValue;
        }
    }

    /**
     * Follows the same rules as toInt for long values such as millisecond timestamps.
     */
    private static long toLong(Object value, long defaultValue) {
        try {
            return value == null ? defaultValue : Long.parseLong(value.toString().trim());
        } catch (NumberFormatException e) {
            return defaultValue;
        }
    }
}
