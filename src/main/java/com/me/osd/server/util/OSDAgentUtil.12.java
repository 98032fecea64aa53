package com.me.osd.server.util;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.SortColumn;
import com.adventnet.ds.query.Table;
import com.adventnet.i18n.I18N;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.me.devicemanagement.framework.server.eventlog.DCEventLogUtil;
import com.me.devicemanagement.framework.server.factory.ApiFactoryProvider;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.logging.Level;
import java.util.logging.Logger;
import org.json.JSONObject;

public class OSDAgentUtil {
    private Logger osdLogger = Logger.getLogger("OSDLogger");

    public void processOUJSON(int taskStatus, Long deploymentID, String remarks, int systemErrorCode, int internalErrorCode) throws Exception {
        try {
            DataObject ouDO = OSDDeploymentUtil.getInstance().getDomainOUDO(deploymentID);
            // This expects one PDDomainOUManagement row for the deployment. If there is none, the
            // set call throws and the exception is only logged.
            Row ouRow = ouDO.getRow("PDDomainOUManagement",
                        new Criteria(Column.getColumn("PDDomainOUManagement", "DEPLOYMENT_ID"), deploymentID, 0));
            // Agent status 1 maps to stored STATUS 2 (in progress), 4 maps to 1 (completed) and 3
            // maps to 0 (failed). Any other value still rewrites the row unchanged.
            if (taskStatus == 1) {
                ouRow.set("STATUS", 2);
                ouRow.set("REMARKS", I18N.getMsg("osd.common.INPROGRESS", new Object[0]));
            }
            else if (taskStatus == 4) {
                ouRow.set("STATUS", 1);
                ouRow.set("REMARKS", I18N.getMsg("osd.common.COMPLETED", new Object[0]));
                OSDMETrackUtil.getInstance().invokePDSuccessMETrackListener("OU_");
            }
            else if (taskStatus == 3) {
                ouRow.set("STATUS", 0);
                ouRow.set("REMARKS", remarks);
                ouRow.set("SYSTEM_ERROR_CODE", systemErrorCode);
                ouRow.set("INTERNAL_ERROR_CODE", internalErrorCode);
                OSDMETrackUtil.getInstance().invokePDFailedMETrackListener("OU_", systemErrorCode, internalErrorCode);
            }
            ouDO.updateRow(ouRow);
            OSDUtil.getInstance().getPersistence().update(ouDO);
        }
        catch (Exception e) {
            osdLogger.log(Level.WARNING, "Caught exception in processOUJSON", e);
        }
    }

    public void processDriverInstallationJSON(int taskStatus, Long deploymentID) throws Exception {
        try {
            DataObject driverInstallationInProgressDO = OSDDeploymentUtil.getInstance().getDriverInstallationInProgressDO(deploymentID);
            // If no driver installation is in progress for the deployment, nothing is written.
            if (!driverInstallationInProgressDO.isEmpty()) {
                Row driverInstallationInProgressRow = driverInstallationInProgressDO.getFirstRow("PDDriverInProgress");
                // Here the completed agent status is 5, not the 4 used for OU processing.
                if (taskStatus == 1) {
                    driverInstallationInProgressRow.set("STATUS", 2);
                    driverInstallationInProgressRow.set("REMARKS", I18N.getMsg("osd.common.INPROGRESS", new Object[0]));
                }
                else if (taskStatus == 5) {
                    driverInstallationInProgressRow.set("STATUS", 1);
                    driverInstallationInProgressRow.set("REMARKS", I18N.getMsg("osd.common.COMPLETED", new Object[0]));
                }
                driverInstallationInProgressDO.updateRow(driverInstallationInProgressRow);
                OSDUtil.getInstance().getPersistence().update(driverInstallationInProgressDO);
            }
        }
        catch (Exception e) {
            osdLogger.log(Level.WARNING, "Caught exception in processComputerNameChangeJSON", e);
        }
    }

    public void processPostDeploymentStatusJSON(Hashtable<String, Object> postDeploymentStatusHash) throws Exception {
        try {
            int taskID = Integer.parseInt(postDeploymentStatusHash.get("TASK_ID").toString());
            String macAddress = postDeploymentStatusHash.get("MAC_ADDRESS").toString();
            Long macAddressId = OSDUtil.getInstance().getMACAddressID(macAddress);
            Long timestamp = Long.valueOf(postDeploymentStatusHash.get("TIMESTAMP").toString());
            // -1 is passed when the agent sends no DEPLOYMENT_ID, and getDeploymentDetailsDO then
            // receives the MAC ID and timestamp together with -1.
            Long deploymentId = -1L;
            if (postDeploymentStatusHash.containsKey("DEPLOYMENT_ID")) {
                deploymentId = Long.valueOf(postDeploymentStatusHash.get("DEPLOYMENT_ID").toString());
            }
            DataObject deploymentDO = OSDDeploymentUtil.getInstance().getDeploymentDetailsDO(macAddressId, timestamp, deploymentId);
            // Task IDs other than 1 and 2 are received but ignored.
            switch (taskID) {
                case 1:
                    osdLogger.log(Level.INFO, "Received JSON for SID change...");
                    OSDDeploymentUtil.getInstance().processSIDChange(postDeploymentStatusHash, deploymentDO);
                    break;
                case 2:
                    osdLogger.log(Level.INFO, "Received JSON for SATA Registry values...");
                    OSDImagingUtil.getInstance().processSATAControlSetValues(postDeploymentStatusHash, deploymentDO);
                    break;
                default:
                    break;
            }
        }
        catch (Exception e) {
            osdLogger.log(Level.WARNING, "Caught exception in processPostDeploymentStatusJSON", e);
        }
    }

    public void processDriverStatusJSON(Hashtable<String, Object> driverStatusHash) throws Exception {
        try {
            String macAddress = driverStatusHash.get("MAC_ADDRESS").toString();
            Long macAddressId = OSDUtil.getInstance().getMACAddressID(macAddress);
            Long timestamp = Long.valueOf(driverStatusHash.get("TIMESTAMP").toString());
            Long deploymentId = -1L;
            if (driverStatusHash.containsKey("DEPLOYMENT_ID")) {
                deploymentId = Long.parseLong(driverStatusHash.get("DEPLOYMENT_ID").toString());
            }
            DataObject deploymentDO = OSDDeploymentUtil.getInstance().getDeploymentDetailsDO(macAddressId, timestamp, deploymentId);
            // The first DeploymentDetails row is used. If no deployment matches, this throws and
            // no drivers are recorded.
            Long deploymentID = (Long) deploymentDO.getFirstValue("DeploymentDetails", "DEPLOYMENT_ID");
            ArrayList<Hashtable<String, Object>> installedDriverList = (ArrayList<Hashtable<String, Object>>) driverStatusHash.get("INSTALLED_DRIVER_LIST");
            ArrayList<Hashtable<String, Object>> missedDriverList = (ArrayList<Hashtable<String, Object>>) driverStatusHash.get("MISSING_DRIVER_LIST");
            // Installed drivers are stored with status 1 and missing drivers with status 0. A
            // missing list key gives null, which throws inside populateDrivers, and that exception
            // is logged there.
            populateDrivers(installedDriverList, 1, deploymentID);
            populateDrivers(missedDriverList, 0, deploymentID);
        }
        catch (Exception e) {
            osdLogger.log(Level.WARNING, "Caught exception in processDriverStatusJSON", e);
        }
    }

    public void processPartitionShrinkStatusJSON(Hashtable<String, Object> shrinkStatusHash, String incomingJSON) throws Exception {
        try {
            JSONObject shrinkJSON = new JSONObject(incomingJSON).getJSONObject("PartitionShrink");
            Long osdResourceID = Long.valueOf(shrinkStatusHash.get("OSD_RESOURCE_ID").toString());
            int reqType = Integer.parseInt(shrinkStatusHash.get("REQ_TYPE").toString());
            // Request type 5 is a revert; type 6 is ignored; others update the status cache
            if (reqType == 5) {
                processPartitionShrinkRevertStatusJSON(shrinkStatusHash, osdResourceID);
            }
            else if (reqType != 6) {
                // The cache key is the resource ID, an underscore and the suffix, e.g. resource 42
                // gives "42_SHRINK_PARTITION_CACHE". Each call overwrites the previous status for
                // that resource.
                String shrinkCacheName = osdResourceID + "_" + "SHRINK_PARTITION_CACHE";
                // The whole "PartitionShrink" object from the raw JSON is cached, not the parsed
                // hashtable, so readers of this cache see the agent's JSON layout.
                ApiFactoryProvider.getCacheAccessAPI().putCache(shrinkCacheName, shrinkJSON);
                osdLogger.log(Level.INFO, "Updated Shrink status cache for resourceID : " + osdResourceID);
                // Per-partition events are logged only for request type 4. Other non-revert types
                // just refresh the cache.
                if (reqType == 4) {
                    ArrayList<Hashtable<String, Object>> diskArray = (ArrayList<Hashtable<String, Object>>) shrinkStatusHash.get("DISK_INFO");
                    // Only the first disk entry is read. Its first key is parsed as the disk
                    // number, and that same string then selects the partition list. A key that is
                    // not numeric throws and ends in the catch below.
                    int diskNumber = Integer.parseInt((String) diskArray.get(0).keySet().iterator().next());
                    ArrayList<Hashtable<String, Object>> partitionArray = (ArrayList<Hashtable<String, Object>>) diskArray.get(0).get(Integer.toString(diskNumber));
                    for (Hashtable<String, Object> partitionHash : partitionArray) {
                        // Only partitions in shrink state 2 raise an event; partitions in any
                        // other state are skipped.
                        if (Integer.parseInt(partitionHash.get("SHRINK_STATE").toString()) == 2) {
                            String i18nKey;
                            int eventConstant;
                            if (Integer.parseInt(partitionHash.get("IS_SHRINK_ERROR").toString()) == 1) {
                                i18nKey = "osd.imgLib.shrink.SHRINK_FAILED_EVENT";
                                eventConstant = 10049;
                                Hashtable<String, Object> shrinkErrorHash = (Hashtable<String, Object>) partitionHash.get("Error");
                                OSDMETrackUtil.getInstance().invokeShrinkPartitionFailedMETrackListener(Integer.parseInt(shrinkErrorHash.get("SYSTEM_ERROR_CODE").toString()), Integer.parseInt(shrinkErrorHash.get("INTERNAL_ERROR_CODE").toString()));
                            }
                            else {
                                i18nKey = "osd.imgLib.shrink.SHRINK_COMPLETED_EVENT";
                                eventConstant = 10048;
                                OSDMETrackUtil.getInstance().invokeShrinkPartitionSuccessMETrackListener();
                            }
                            // The event arguments are joined with "@@@", e.g. drive name "Data",
                            // drive letter "D" and computer "PC1" give "Data@@@D@@@PC1". The order
                            // must match what the message key expects.
                            Object i18nArgs = partitionHash.get("DRIVE_NAME").toString() + "@@@" + partitionHash.get("DRIVE_LETTER").toString() + "@@@" + OSDUtil.getInstance().getOSDResourceDO(osdResourceID).getFirstValue("OSDResource", "COMPUTER_NAME").toString();
                            DCEventLogUtil.getInstance().addEvent(eventConstant, ApiFactoryProvider.getAuthUtilAccessAPI().getLoginName(), null, i18nKey, i18nArgs, false);
                        }
                    }
                }
            }
        }
        catch (Exception e) {
            osdLogger.log(Level.WARNING, "Caught exception in processPartitionShrinkStatusJSON...", e);
        }
    }

    public void processPartitionShrinkRevertStatusJSON(Hashtable<String, Object> shrinkStatusHash, Long osdResourceID) throws Exception {
        try {
            int eventConstant;
            osdLogger.log(Level.INFO, "Received Shrink revert status for resourceID : " + osdResourceID);
            DataObject imageDO = OSDImagingUtil.getInstance().getImageDO(new Criteria(Column.getColumn("ImageDetails", "OSD_RESOURCE_ID"), osdResourceID, 0));
            // The rows are sorted by IMAGE_ID descending, so the getFirstValue calls below read
            // the highest image ID for this resource.
            imageDO.sortRows("ImageDetails", new SortColumn[] { new SortColumn("ImageDetails", "IMAGE_ID", false) });
            // With no image for the resource, nothing is updated and no event is logged.
            if (!imageDO.isEmpty()) {
                int diskNumber = Integer.parseInt(imageDO.getFirstValue("ImageDetails", "DISK_NUMBER").toString());
                ArrayList<Hashtable<String, Object>> diskArray = (ArrayList<Hashtable<String, Object>>) shrinkStatusHash.get("DISK_INFO");
                // The partition list is looked up by the image's disk number, not by the first key
                // as in the non-revert path. If that disk is missing, get returns null and the
                // loop throws into the catch.
                ArrayList<Hashtable<String, Object>> partitionArray = (ArrayList<Hashtable<String, Object>>) diskArray.get(0).get(Integer.toString(diskNumber));
                DataObject shrinkPartitionDO = OSDImagingUtil.getInstance().getShrinkPartitionsDOForImage((Long) imageDO.getFirstValue("ImageDetails", "IMAGE_ID"));
                for (Hashtable<String, Object> partitionHash : partitionArray) {
                    if (Integer.parseInt(partitionHash.get("SHRINK_STATE").toString()) == 2) {
                        int shrinkStatus;
                        String i18nKey;
                        if (Integer.parseInt(partitionHash.get("IS_SHRINK_ERROR").toString()) == 1) {
                            // A failed revert stores shrink status -2; a completed one stores 2.
                            shrinkStatus = -2;
                            i18nKey = "osd.imgLib.shrink.SHRINK_REVERT_FAILED_EVENT";
                            eventConstant = 10051;
                            Hashtable<String, Object> shrinkErrorHash = (Hashtable<String, Object>) partitionHash.get("Error");
                            // Error details are kept as one ShrinkPartitionErrorCode row per
                            // PARTITION_ID. The existing row is updated, otherwise a new one is
                            // added.
                            Row shrinkPartitionErrorRow = shrinkPartitionDO.getRow("ShrinkPartitionErrorCode", new Criteria(Column.getColumn("ShrinkPartitionErrorCode", "PARTITION_ID"), partitionHash.get("PARTITION_ID"), 0));
                            if (shrinkPartitionErrorRow == null) {
                                shrinkPartitionErrorRow = new Row("ShrinkPartitionErrorCode");
                                shrinkPartitionErrorRow.set("PARTITION_ID", partitionHash.get("PARTITION_ID"));
                                shrinkPartitionErrorRow.set("INTERNAL_ERROR_CODE", shrinkErrorHash.get("INTERNAL_ERROR_CODE"));
                                shrinkPartitionErrorRow.set("INTERNAL_MODULE", shrinkErrorHash.get("INTERNAL_MODULE"));
                                // The agent sends the key INTERNAL_LINE_NUM, and it is stored in
                                // the column INTERNAL_LINE_NUMBER. The same applies to
                                // SYSTEM_LINE_NUM.
                                shrinkPartitionErrorRow.set("INTERNAL_LINE_NUMBER", shrinkErrorHash.get("INTERNAL_LINE_NUM"));
                                shrinkPartitionErrorRow.set("SYSTEM_ERROR_CODE", shrinkErrorHash.get("SYSTEM_ERROR_CODE"));
                                shrinkPartitionErrorRow.set("SYSTEM_MODULE", shrinkErrorHash.get("SYSTEM_MODULE"));
                                shrinkPartitionErrorRow.set("SYSTEM_LINE_NUMBER", shrinkErrorHash.get("SYSTEM_LINE_NUM"));
                                shrinkPartitionDO.addRow(shrinkPartitionErrorRow);
                            }
                            else {
                                shrinkPartitionErrorRow.set("INTERNAL_ERROR_CODE", shrinkErrorHash.get("INTERNAL_ERROR_CODE"));
                                shrinkPartitionErrorRow.set("INTERNAL_MODULE", shrinkErrorHash.get("INTERNAL_MODULE"));
                                shrinkPartitionErrorRow.set("INTERNAL_LINE_NUMBER", shrinkErrorHash.get("INTERNAL_LINE_NUM"));
                                shrinkPartitionErrorRow.set("SYSTEM_ERROR_CODE", shrinkErrorHash.get("SYSTEM_ERROR_CODE"));
                                shrinkPartitionErrorRow.set("SYSTEM_MODULE", shrinkErrorHash.get("SYSTEM_MODULE"));
                                shrinkPartitionErrorRow.set("SYSTEM_LINE_NUMBER", shrinkErrorHash.get("SYSTEM_LINE_NUM"));
                                shrinkPartitionDO.updateRow(shrinkPartitionErrorRow);
                            }
                            OSDMETrackUtil.getInstance().invokeShrinkPartitionRevertFailedMETrackListener(Integer.parseInt(shrinkErrorHash.get("SYSTEM_ERROR_CODE").toString()), Integer.parseInt(shrinkErrorHash.get("INTERNAL_ERROR_CODE").toString()));
                        }
                        else {
                            shrinkStatus = 2;
                            i18nKey = "osd.imgLib.shrink.SHRINK_REVERT_COMPLETED_EVENT";
                            eventConstant = 10050;
                            OSDMETrackUtil.getInstance().invokeShrinkPartitionRevertSuccessMETrackListener();
                        }
                        Row shrinkPartitionRow = shrinkPartitionDO.getRow("ShrinkPartitionDetails", new Criteria(Column.getColumn("ShrinkPartitionDetails", "PARTITION_ID"), partitionHash.get("PARTITION_ID"), 0));
                        // A partition with no ShrinkPartitionDetails row still gets its event and
                        // error row, but no status change.
                        if (shrinkPartitionRow != null) {
                            shrinkPartitionRow.set("SHRINK_STATUS", shrinkStatus);
                            shrinkPartitionDO.updateRow(shrinkPartitionRow);
                        }
                        Object i18nArgs = partitionHash.get("DRIVE_NAME").toString() + "@@@" + partitionHash.get("DRIVE_LETTER").toString() + "@@@" + OSDUtil.getInstance().getOSDResourceDO(osdResourceID).getFirstValue("OSDResource", "COMPUTER_NAME").toString();
                        // The event is attributed to the image's creator rather than the current
                        // login, unlike the non-revert path.
                        DCEventLogUtil.getInstance().addEvent(eventConstant, imageDO.getFirstValue("ImageDetails", "IMAGE_CREATED_BY").toString(), null, i18nKey, i18nArgs, false);
                    }
                }
                // The error and status rows for every partition are persisted together in one
                // update after the loop.
                OSDUtil.getInstance().getPersistence().update(shrinkPartitionDO);
            }
        }
        catch (Exception e) {
            osdLogger.log(Level.WARNING, "Caught exception in processPartitionShrinkStatusJSON...", e);
        }
    }


    public void populateDrivers(ArrayList<Hashtable<String, Object>> driversList, int driverStatus, Long deploymentID) throws Exception {
        try {
            Iterator<Hashtable<String, Object>> driversListIte = driversList.iterator();
            DataObject driverInstallationDO = OSDUtil.getInstance().getPersistence().constructDataObject();
            while (driversListIte.hasNext()) {
                Hashtable<String, Object> driverHash = driversListIte.next();
                String driverName = driverHash.get("DEVICE_NAME").toString();
                String driverDescription = driverHash.get("DEVICE_DESCRIPTION").toString();
                String primaryHardwareID = driverHash.get("PRIMARY_HARDWARE_ID").toString();
                // An absent list, or the literal "null", becomes an empty list, so
                // getIDListForDriver never iterates null for a missing key.
                ArrayList<String> hardwareIDList = getIDListForDriver(this.isNullValue(driverHash.get("HARDWARE_ID_LIST")) ? new ArrayList<>() : (ArrayList) driverHash.get("HARDWARE_ID_LIST"));
                ArrayList<String> compatibleIDList = getIDListForDriver(this.isNullValue(driverHash.get("COMPATIBLE_ID_LIST")) ? new ArrayList<>() : (ArrayList) driverHash.get("COMPATIBLE_ID_LIST"));
                DataObject deploymentDriverDO = OSDDeploymentUtil.getInstance().getDriverDetailsDO(driverName, driverDescription);
                if (!deploymentDriverDO.isEmpty()) {
                    Row driverIdRow = deploymentDriverDO.getRow("DeploymentDriverDetails");
                    int hardwareIDCountInDB = OSDDeploymentUtil.getInstance().getAdditionalDriverDetailsDO((Long) driverIdRow.get("DRIVER_ID"),
                                                                                                           hardwareIDList,
                                                                                                           1);

                    int compatibleIDCountInDB = OSDDeploymentUtil.getInstance().getAdditionalDriverDetailsDO((Long) driverIdRow.get("DRIVER_ID"),
                                                                                                               compatibleIDList,
                                                                                                               2);

                    // Reuse the known driver only when all of its hardware and compatible IDs are already stored
                    if (hardwareIDCountInDB == hardwareIDList.size() && compatibleIDCountInDB == compatibleIDList.size()) {
                        // The installation row links the existing DRIVER_ID, so no new
                        // DeploymentDriverDetails row is created for this driver.
                        driverInstallationDO.addRow(addDriverInstallationRow(driverIdRow, hardwareIDList, compatibleIDList, deploymentID, driverStatus));
                    }
                    else {
                        // addNewDriver returns the data object to keep collecting into. Its result
                        // replaces driverInstallationDO, so rows added earlier in this loop must
                        // be carried in the returned object.
                        driverInstallationDO = addNewDriver(driverName, driverDescription, hardwareIDList, compatibleIDList, driverStatus, deploymentID,
                                                            driverInstallationDO, primaryHardwareID);
                    }
                }
                else {
                    driverInstallationDO = addNewDriver(driverName, driverDescription, hardwareIDList, compatibleIDList, driverStatus, deploymentID,
                                                        driverInstallationDO, primaryHardwareID);
                }
            }
            // All installation rows for this list go to persistence in one add after the loop, and
            // the remote office pre-bundle step runs only after that add returns.
            OSDUtil.getInstance().getPersistence().add(driverInstallationDO);
            OSDDriverRemoteRepositoryUtil.getInstance().handlePreBundleForRemoteOfficeDriverReplication(deploymentID);
        }
        catch (Exception e) {
            osdLogger.log(Level.WARNING, "Caught exception in populateDrivers", e);
        }
    }

    // The agent may send the literal string "null" for an absent value
    private boolean isNullValue(final Object object) {
        // A value of "null" (any case other than lowercase is not matched) is treated the same as
        // a missing value.
        return object == null || (object instanceof String && "null".equals(object));
    }

    public DataObject getAdditonalDriversDO(Criteria additionalDriverDetailsCriteria) throws Exception {
        try {
            SelectQuery additionalDriverDetailsSelQuery = new SelectQueryImpl(Table.getTable("AdditionalDriverDetails"));
            additionalDriverDetailsSelQuery.addSelectColumn(Column.getColumn("AdditionalDriverDetails", "*"));
            additionalDriverDetailsSelQuery.setCriteria(additionalDriverDetailsCriteria);
            return OSDUtil.getInstance().getPersistence().get(additionalDriverDetailsSelQuery);
        }
        catch (Exception ex) {
            osdLogger.log(Level.WARNING, "Exception in getDriverDetailsID() : ", ex);
            // The exception is rethrown after logging, unlike the process methods, which swallow
            // it.
            throw ex;
        }
    }

    public ArrayList<String> getIDListForDriver(ArrayList<Hashtable<String, Object>> idHashList) throws Exception {
        try {
            ArrayList<String> idList = new ArrayList<String>();
            Iterator<Hashtable<String, Object>> hardwareIDIte = idHashList.iterator();
            while (hardwareIDIte.hasNext()) {
                Hashtable<String, Object> hardwareIDHash = hardwareIDIte.next();
                // Only the keys of each hashtable are taken as IDs; the values are ignored. A
                // hashtable with several keys adds all of them, in hashtable order.
                idList.addAll(hardwareIDHash.keySet());
            }
            return idList;
        }
        catch (Exception e) {
            osdLogger.log(Level.WARNING, "Caught exception in getIDListForDriver", e);
            throw e;
        }
    }
}
