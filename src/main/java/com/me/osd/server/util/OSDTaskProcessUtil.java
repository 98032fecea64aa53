/*
 * Serves agents that ask for their deployment task and moves deployment statuses, all through the
 * persistence from OSDUtil. processAgentforTask looks up the newest waiting task deployment for
 * the agent's MAC address via getWaitingTaskDeploymentDO. It then records the agent as client,
 * sets the status to TARGET_CONNECTED and refreshes the current-targets data in OSDDeploymentUtil
 * before replying through OSDAgentUtil. updateDeploymentStatus follows the same
 * persist-then-refresh order for any status. Each public method logs exceptions and returns a
 * fallback, such as null, an empty DataObject or the desktop OS type, instead of throwing.
 */
package com.me.osd.server.util;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.SortColumn;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.persistence.WritableDataObject;
import com.me.osd.server.constants.OSDConstants;

import java.util.Hashtable;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONObject;

/**
 * Runs the deployments of deployment tasks: hands a connecting agent its scheduled deployment,
 * keeps the multicast client rows and moves deployment statuses.
 */
public class OSDTaskProcessUtil {

    private static Logger osdLogger = Logger.getLogger("OSDLogger");

    private static OSDTaskProcessUtil osdTaskProcessUtil = null;

    /**
     * DeploymentDetails.DEPLOYMENT_STATUS of a task deployment that waits for its target: not
     * started (-1) or scheduled (3).
     */
    private static final Integer[] WAITING_TASK_DEPLOYMENT_STATUSES = {-1, 3};

    /**
     * DeploymentDetails.DEPLOYMENT_STATUS once the target of a task deployment has connected.
     */
    private static final int TARGET_CONNECTED = 14;

    public static synchronized OSDTaskProcessUtil getInstance() {
        if (osdTaskProcessUtil == null) {
            osdTaskProcessUtil = new OSDTaskProcessUtil();
        }
        return osdTaskProcessUtil;
    }

    /**
     * The task run (OSDDeploymentTaskStatus) the deployment belongs to, or null for a deployment
     * started outside a task.
     */
    public Long getTaskStatusIDForDeploymentID(Long deploymentID) {
        try {
            DataObject mappingDO = OSDUtil.getInstance().getPersistence().get("OSDTaskToAuditMapping", new Criteria(Column.getColumn("OSDTaskToAuditMapping", "DEPLOYMENT_ID"), deploymentID, QueryConstants.EQUAL));
            // The null check guards the toString call below, since a mapping row may exist without
            // a TASK_STATUS_ID.
            if (!mappingDO.isEmpty() && mappingDO.getFirstValue("OSDTaskToAuditMapping", "TASK_STATUS_ID") != null) {
                return Long.valueOf(mappingDO.getFirstValue("OSDTaskToAuditMapping", "TASK_STATUS_ID").toString());
            }
        } catch (Exception e) {
            osdLogger.log(Level.WARNING, "Exception in getTaskStatusIDForDeploymentID : ", e);
        }
        return null;
    }

    /**
     * A missing deployment is only logged. A failure while updating is logged and swallowed, so
     * callers get no signal that the status did not change.
     */
    public void updateDeploymentStatus(Long deploymentID, int deploymentStatus) {
        try {
            DataObject deploymentDO = OSDUtil.getInstance().getPersistence().get("DeploymentDetails", new Criteria(Column.getColumn("DeploymentDetails", "DEPLOYMENT_ID"), deploymentID, QueryConstants.EQUAL));
            if (deploymentDO.isEmpty()) {
                osdLogger.log(Level.INFO, "No deployment with ID {0} to update", deploymentID);
                return;
            }
            Row deploymentRow = deploymentDO.getFirstRow("DeploymentDetails");
            deploymentRow.set("DEPLOYMENT_STATUS", deploymentStatus);
            // updateRow marks the changed row in the DataObject; the persistence update that
            // follows writes only what was marked, so skipping it would leave the database
            // unchanged.
            deploymentDO.updateRow(deploymentRow);
            OSDUtil.getInstance().getPersistence().update(deploymentDO);
            // Runs after the save and receives the row already carrying the new status.
            OSDDeploymentUtil.getInstance().addOrUpdateOSDCurrentDeploymentTargets(deploymentRow);
        } catch (Exception e) {
            osdLogger.log(Level.WARNING, "Exception in updateDeploymentStatus : ", e);
        }
    }

    /**
     * The licence type the template needs: the OS type (1 server, 2 workstation) of the computer
     * its image was taken from; workstation when that is not known.
     */
    public int getOSTypeForTemplate(Long templateID) {
        try {
            SelectQuery query = new SelectQueryImpl(Table.getTable("DeploymentTemplate"));
            // Both joins are inner joins. A template without an image, or an image without a
            // resource, yields no rows and so falls back to the desktop type.
            query.addJoin(new Join("DeploymentTemplate", "ImageDetails", new String[]{"IMAGE_ID"}, new String[]{"IMAGE_ID"}, Join.INNER_JOIN));
            query.addJoin(new Join("ImageDetails", "OSDResource", new String[]{"OSD_RESOURCE_ID"}, new String[]{"OSD_RESOURCE_ID"}, Join.INNER_JOIN));
            query.addSelectColumn(Column.getColumn(null, "*"));
            query.setCriteria(new Criteria(Column.getColumn("DeploymentTemplate", "TEMPLATE_ID"), templateID, QueryConstants.EQUAL));
            DataObject templateDO = OSDUtil.getInstance().getPersistence().get(query);
            if (!templateDO.isEmpty()) {
                Object osType = templateDO.getFirstValue("OSDResource", "OS_TYPE");
                // Only an OS_TYPE equal to SERVER_OS_STATUS gives the server type. A null or other
                // value, a missing row or a non-numeric value gives DESKTOP_OS_STATUS; a
                // non-numeric value does so through the catch below.
                if (osType != null && Integer.parseInt(osType.toString()) == OSDConstants.SERVER_OS_STATUS) {
                    return OSDConstants.SERVER_OS_STATUS;
                }
            }
        } catch (Exception e) {
            osdLogger.log(Level.WARNING, "Exception in getOSTypeForTemplate : ", e);
        }
        return OSDConstants.DESKTOP_OS_STATUS;
    }

    /**
     * The multicast client row of the deployment (DeploymentTaskClientDetails).
     */
    public DataObject getTaskClientDetailsDO(Long deploymentID) {
        try {
            return OSDUtil.getInstance().getPersistence().get("DeploymentTaskClientDetails", new Criteria(Column.getColumn("DeploymentTaskClientDetails", "DEPLOYMENT_ID"), deploymentID, QueryConstants.EQUAL));
        } catch (Exception e) {
            osdLogger.log(Level.WARNING, "Exception in getTaskClientDetailsDO : ", e);
            return new WritableDataObject();
        }
    }

    /**
     * Answers an agent asking for its task (ACTIVE_APPLICATION 5, REQUEST_TYPE 8). The newest task
     * deployment of its MAC address that still waits for the target is handed over: the agent is
     * recorded as the deployment's client, the deployment becomes "target connected" and the reply
     * carries its IDs. Without such a deployment the reply says no task is available.
     */
    public void processAgentforTask(Hashtable<String, Object> requestHash, Long clientID) {
        try {
            JSONObject taskResponse = new JSONObject();
            // Defaults to false, so the same reply shape is sent when nothing is found.
            taskResponse.put("IS_TASK_AVAILABLE", false);
            Object macAddress = requestHash.get("MAC_ADDRESS");
            // A request without a MAC address skips the query and takes the no-task branch.
            DataObject deploymentDO = macAddress == null ? new WritableDataObject() : getWaitingTaskDeploymentDO(macAddress.toString());
            if (!deploymentDO.isEmpty()) {
                // getWaitingTaskDeploymentDO sorts by DEPLOYMENT_ID descending, so the first row
                // is the newest deployment; with waiting deployments 40 and 52, deployment 52 is
                // handed out.
                Row deploymentRow = deploymentDO.getFirstRow("DeploymentDetails");
                Long deploymentID = Long.valueOf(deploymentRow.get("DEPLOYMENT_ID").toString());
                // The DataObject can hold mapping rows for several matched deployments, so the
                // criteria picks the row of this deployment.
                Object taskStatusID = deploymentDO.getValue("OSDTaskToAuditMapping", "TASK_STATUS_ID", new Criteria(Column.getColumn("OSDTaskToAuditMapping", "DEPLOYMENT_ID"), deploymentID, QueryConstants.EQUAL));
                taskResponse.put("IS_TASK_AVAILABLE", true);
                taskResponse.put("DEPLOYMENT_ID", deploymentID);
                taskResponse.put("TEMPLATE_ID", deploymentRow.get("TEMPLATE_ID"));
                taskResponse.put("TASK_STATUS_ID", taskStatusID);
                taskResponse.put("MAC_ADDRESS", macAddress);

                OSDDeploymentUtil.getInstance().addClientData(deploymentID, clientID);
                // Moving the status out of the waiting set means the next request from the same
                // MAC address will not pick this deployment again.
                deploymentRow.set("DEPLOYMENT_STATUS", TARGET_CONNECTED);
                deploymentDO.updateRow(deploymentRow);
                OSDUtil.getInstance().getPersistence().update(deploymentDO);
                OSDDeploymentUtil.getInstance().addOrUpdateOSDCurrentDeploymentTargets(deploymentRow);
                osdLogger.log(Level.INFO, "Deployment {0} handed to agent {1} for {2}", new Object[]{deploymentID, clientID, macAddress});
            } else {
                osdLogger.log(Level.INFO, "No task deployment waiting for {0}", macAddress);
            }
            JSONObject responseObj = new JSONObject();
            responseObj.put("OSDTaskResponse", taskResponse);
            // The reply is sent in both branches; an exception earlier in the method skips it, and
            // the agent then gets no answer.
            OSDAgentUtil.getInstance().sendDataToAgent(clientID, responseObj.toString());
        } catch (Exception e) {
            osdLogger.log(Level.WARNING, "Exception in processAgentforTask : ", e);
        }
    }

    private DataObject getWaitingTaskDeploymentDO(String macAddress) throws Exception {
        SelectQuery query = new SelectQueryImpl(Table.getTable("DeploymentDetails"));
        query.addJoin(new Join("DeploymentDetails", "DeployedMACAddresses", new String[]{"MAC_ADDRESS_ID"}, new String[]{"MAC_ADDRESS_ID"}, Join.INNER_JOIN));
        // The inner join to OSDTaskToAuditMapping keeps only deployments tied to a task run, so
        // deployments started outside a task are never handed out here.
        query.addJoin(new Join("DeploymentDetails", "OSDTaskToAuditMapping", new String[]{"DEPLOYMENT_ID"}, new String[]{"DEPLOYMENT_ID"}, Join.INNER_JOIN));
        query.addSelectColumn(Column.getColumn(null, "*"));
        // The MAC address is normalized before comparing: " AA-BB-CC-DD-EE-FF" becomes
        // "AA:BB:CC:DD:EE:FF".
        Criteria criteria = new Criteria(Column.getColumn("DeployedMACAddresses", "MAC_ADDRESS"), macAddress.trim().replaceAll("-", ":"), QueryConstants.EQUAL, false);
        criteria = criteria.and(new Criteria(Column.getColumn("DeploymentDetails", "DEPLOYMENT_STATUS"), WAITING_TASK_DEPLOYMENT_STATUSES, QueryConstants.IN));
        query.setCriteria(criteria);
        query.addSortColumn(new SortColumn(Column.getColumn("DeploymentDetails", "DEPLOYMENT_ID"), false));
        DataObject deploymentDO = OSDUtil.getInstance().getPersistence().get(query);
        if (!deploymentDO.isEmpty()) {
            // The rows are also sorted inside the DataObject, so getFirstRow in
            // processAgentforTask does not rely on the query's sort order alone.
            deploymentDO.sortRows("DeploymentDetails", new SortColumn[]{new SortColumn("DeploymentDetails", "DEPLOYMENT_ID", false)});
        }
        return deploymentDO;
    }
}
