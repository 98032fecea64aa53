package com.me.osd.server.util;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.i18n.I18N;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.me.devicemanagement.framework.server.factory.ApiFactoryProvider;
import com.me.devicemanagement.framework.server.util.I18NUtil;
import com.me.osd.server.admin.OSDShareRepository;
import com.me.osd.server.agent.AgentInstallServiceProvider;
import com.me.osd.server.constants.OSDConstants;
import com.me.osd.winaccess.OSDWinAccessProvider;

import java.io.File;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.logging.Level;
import java.util.logging.Logger;

public class OSDUsmtBackupUtil {

    private Logger osdLogger = Logger.getLogger("OSDLogger");

    public void initiateOSDAgentInstallation(Long usmtBackupID) {
        try {
            DataObject backupDetailsDO = getUSMTBackupDetailsDO(usmtBackupID);
            if (backupDetailsDO == null || backupDetailsDO.isEmpty()) {
                osdLogger.log(Level.INFO, "start usmt backup failed due to invalid usmtBackupID : {0}", new Object[]{usmtBackupID});
                return;
            }
            // The location's share repository decides which branch office serves the agent
            // install. Without a repository row, remoteOfficeID stays 1, and 1 is treated as the
            // local office further down.
            Long locationID = Long.parseLong(backupDetailsDO.getFirstValue("USMTBackupDetails", "USMT_LOCATION_ID").toString());

            DataObject shareDO = OSDShareRepository.getInstance().getShareRepositoryDO(locationID);
            Long remoteOfficeID = 1L;
            if (shareDO != null && !shareDO.isEmpty()) {
                remoteOfficeID = Long.parseLong(shareDO.getFirstValue("ShareRepoToBranchOfficeRel", "BRANCH_OFFICE_ID").toString());
            }

            Long osdResID = Long.parseLong(backupDetailsDO.getFirstValue("USMTBackupDetails", "OSD_RESOURCE_ID").toString());
            DataObject osdResourceDO = OSDUtil.getInstance().getOSDResourceDO(osdResID);
            if (osdResourceDO == null || osdResourceDO.isEmpty()) {
                osdLogger.log(Level.WARNING, "start usmt backup failed due to invalid osdResourceID : {0} usmtBackupID : {1} ", new Object[]{osdResID, usmtBackupID});
                return;
            }

            /** Check if another imaging operation is in progress */
            if (OSDImagingUtil.getInstance().isImagingProgressInResource(osdResID)) {
                osdLogger.log(Level.WARNING, "Imaging inprogress in resource osdResourceID : {0} usmtBackupID : {1}", new Object[]{osdResID, usmtBackupID});
                updateUsmtBackupStatus(usmtBackupID, 0, I18N.getMsg("osd.usmtLib.ANOTHER_IMAGING_INPROGRESS"));
                return;
            }

            // Status 12 is written before any agent work starts. Both the unprocessed-installation
            // scan and the fifteen-minute timeout select on this value.
            updateUsmtBackupStatus(usmtBackupID, 12, I18N.getMsg("osd.usmtLib.AGENT_INSTALL_INPROGRESS"));

            Row osdResRow = osdResourceDO.getFirstRow("OSDResource");
            String computerName = osdResRow.get("COMPUTER_NAME").toString();
            String computerDomainName = osdResRow.get("COMPUTER_DOMAIN_NAME").toString();
            String computerIP = osdResRow.get("IP_ADDRESS").toString();
            // A stored IP of "--" means no address. It becomes null so that the installers below
            // get null rather than that text.
            computerIP = (computerIP.compareToIgnoreCase("--") == 0) ? null : computerIP;
            Long resourceCredID = null;

            // A credential mapped to this resource takes precedence. Otherwise the root credential
            // of the computer's domain is used.
            DataObject resourceCredentialDO = OSDUtil.getInstance().getOSDResourceCredentialDO(osdResID, null);
            if (resourceCredentialDO != null && !resourceCredentialDO.isEmpty()) {
                resourceCredID = Long.parseLong(resourceCredentialDO.getFirstValue("ResourceCredentialMapping", "CREDENTIAL_ID").toString());
            } else {
                resourceCredID = OSDUtil.getInstance().getRootCredentialIDForDomain(computerDomainName);
            }
            // A reachable agent of the current version gets the profile-info request directly. An
            // older agent is reinstalled instead, and that path does not send the backup request
            // here.
            if (OSDAgentUtil.getInstance().isAgentReachable(osdResID)) {
                if (!OSDUtil.getInstance().isOldVersionAgentInstalled(osdResID)) {
                    OSDAgentUtil.getInstance().sendUSMTUserProfileInfoRequest(usmtBackupID);
                } else {
                    OSDAgentUtil.getInstance().sendReInstallRequest(osdResID, true, remoteOfficeID);
                    osdLogger.log(Level.INFO, "OSD agent re-installation initiated for resource osdResourceID : {0} computerName : {1}", new Object[]{osdResID, computerName});
                }
            } else {
                // DC Agent
                boolean isDcAgentInstalled = OSDUtil.getInstance().pushOSDAgentThroughDCAgent(computerName, computerDomainName, remoteOfficeID);
                if (isDcAgentInstalled) {
                    osdLogger.log(Level.INFO, "OSD agent installation initiated through DC Agentfor resource osdResourceID : {0} computerName : {1}", new Object[]{osdResID, computerName});
                } else {
                    // IDs above LOCAL_OFFICE are queued with the remote office to install later.
                    // Only the local office copies and installs the agent from this server.
                    if (remoteOfficeID > OSDConstants.LOCAL_OFFICE) {
                        OSDRemoteOfficeUtil.getInstance().installAgent(computerName, computerDomainName, computerIP, null, null, resourceCredID, remoteOfficeID, "usmtRemoteOffice");
                        osdLogger.log(Level.INFO, "OSD agent installation entry added to remote office for resource osdResourceID : {0} computerName : {1}", new Object[]{osdResID, computerName});
                    } else {
                        int errorCode = 0;
                        String errorMsg = "";
                        AgentInstallServiceProvider agentinstall = new AgentInstallServiceProvider(osdResID, resourceCredID, null, computerIP, null, null, remoteOfficeID, "usmtAutomatic");
                        Hashtable<String, Object> copyResult = agentinstall.copyAgentFiles();
                        // Install is attempted only after the files have been copied. Copy failure
                        // sets status -2 and install failure sets status -3. Each failure also
                        // records its code and sends a tracking event tagged with its stage.
                        if ((Boolean) copyResult.get("OSD_AGENT_COPY_STATUS")) {
                            Hashtable<String, Object> installResult = agentinstall.validateAndInstallAgent(remoteOfficeID, osdResID);
                            if ((Boolean) installResult.get("OSD_AGENT_INSTALL_STATUS")) {
                                osdLogger.log(Level.INFO, "OSD agent installation initiated for resource osdResourceID : {0} computerName : {1}", new Object[]{osdResID, computerName});
                            } else {
                                osdLogger.log(Level.WARNING, "OSD agent installation failed for resource osdResourceID : {0} computerName : {1}", new Object[]{osdResID, computerName});
                                errorCode = Integer.parseInt(installResult.get("OSD_AGENT_INSTALL_CODE").toString());
                                errorMsg = I18N.getMsg("osd.usmtLib.AGENT_INSTALL_FAILED") + " - " + installResult.get("OSD_AGENT_INSTALL_REMARKS").toString();
                                updateUsmtBackupStatus(usmtBackupID, -3, errorMsg);
                                updateUSMTBackupErrorCode(usmtBackupID, errorCode,0,-1,-1,-1,-1,-1);
                                OSDMETrackUtil.getInstance().invokeAgentInstallationFailedMETrackListener("INSTALLATION_FAILED", errorCode, remoteOfficeID, "usmtAutomatic");
                            }
                        } else {
                            osdLogger.log(Level.WARNING, "OSD agent copy failed for resource osdResourceID : {0} computerName : {1}", new Object[]{osdResID, computerName});
                            errorCode = Integer.parseInt(copyResult.get("OSD_AGENT_COPY_CODE").toString());
                            errorMsg = I18N.getMsg("osd.usmtLib.AGENT_COPY_FAILED") + " - " + copyResult.get("OSD_AGENT_COPY_REMARKS").toString();
                            updateUsmtBackupStatus(usmtBackupID, -2, errorMsg);
                            updateUSMTBackupErrorCode(usmtBackupID, errorCode,0,-1,-1,-1,-1,-1);
                            OSDMETrackUtil.getInstance().invokeAgentInstallationFailedMETrackListener("COPY_FAILED", errorCode, remoteOfficeID, "usmtAutomatic");
                        }
                    }
                }
            }
        } catch (Exception ex) {
            osdLogger.log(Level.WARNING, "Exception in initiateOSDAgentInstallation : ", ex);
        }
    }

    /**
     * Fetches Report.json from the target machine into the client data directory under the
     * resource ID, using the resource's own mapped credential. Only an error that
     * isAgentInstallationFailed accepts is written to the USMT backup status. A report with any
     * other task or error code is ignored.
     */
    private void checkforErrorReportJsonFromAgent(Long osdResourceID) throws Exception {
        try {
            osdLogger.log(Level.INFO, "Checking for Error JSON File from Agent... ");
            String errorFilePath = OSDImagingUtil.getInstance().getOSDClientDataDir() + File.separator + osdResourceID + File.separator + "Report.json";
            Row res = OSDUtil.getInstance().getOSDResourceDO(osdResourceID).getFirstRow("OSDResource");
            String ComputerName = res.get("COMPUTER_NAME").toString();
            String DomainName = res.get("COMPUTER_DOMAIN_NAME").toString();
            DataObject resCredDO = OSDUtil.getInstance().getOSDResourceCredentialDO(osdResourceID, null);
            // When no credential is mapped to the resource, the report is not fetched at all. The
            // domain-root fallback used for installation is not tried here.
            if (!resCredDO.isEmpty()) {
                Long credentialID = (Long) resCredDO.getFirstValue("ResourceCredentialMapping", "CREDENTIAL_ID");
                String credential[] = OSDUtil.getInstance().getCredentialDetails(credentialID);

                // credential[1] is decrypted with the key type parsed from credential[2] before it
                // is passed to copyReport.
                boolean isErrorResponseReceived = OSDWinAccessProvider.getInstance().copyReport(ComputerName, errorFilePath, credential[0], DomainName, ApiFactoryProvider.getCryptoAPI().decrypt(credential[1], Integer.parseInt(credential[2])));
                osdLogger.log(Level.INFO, "Error JSON File written for osdRsource : {0} isErrorFileWritten : {1}", new Object[]{osdResourceID, isErrorResponseReceived});
                if (isErrorResponseReceived) {
                    Hashtable<String, Object> fileErrorHash = OSDAgentUtil.getInstance().getErrorHashFromFileWritten(errorFilePath);
                    int errorCode = Integer.valueOf(fileErrorHash.get("OSD_ERROR_CODE").toString());
                    int taskID = Integer.parseInt(fileErrorHash.get("OSD_TASK_ID").toString());
                    osdLogger.log(Level.INFO, "Error JSON File written for osdRsource : {0} taskID : {1} errorCode : {2}", new Object[]{osdResourceID, taskID, errorCode});
                    if (OSDAgentUtil.getInstance().isAgentInstallationFailed(taskID, errorCode)) {
                        String errorMsg = fileErrorHash.get("OSD_ERROR_MESSAGE").toString();
                        OSDUsmtBackupUtil.getInstance().updateAgentInstallErrorinUsmtBackupStatus(osdResourceID, taskID, errorCode, errorMsg);
                    }
                }
            }
        } catch (Exception e) {
            osdLogger.log(Level.WARNING, "Exception caught while terminating for unprocessed usmt backups : ", e);
        }
    }

    public void checkForUnprocessedUsmtAgentInstallation() throws Exception {
        try {
            // Selects every backup that is still at status 12, agent install in progress, and
            // checks each one's resource for an error report.
            Criteria unprocessedUsmtBackupCriteria =  new Criteria(Column.getColumn("USMTBackupDetails", "USMT_BACKUP_STATUS"), 12, 0);
            DataObject unprocessedUsmtBackupDO = getUSMTBackupDetailsDO(unprocessedUsmtBackupCriteria);
            Iterator<Row> unprocessedUsmtBackupRows = unprocessedUsmtBackupDO.getRows("USMTBackupDetails");
            while (unprocessedUsmtBackupRows.hasNext()) {
                Row unprocessedRow = unprocessedUsmtBackupRows.next();
                Long osdResourceID = Long.parseLong(unprocessedRow.get("OSD_RESOURCE_ID").toString());
                checkforErrorReportJsonFromAgent(osdResourceID);
            }
        } catch (Exception e) {
            osdLogger.log(Level.WARNING, "Exception caught in checkUnprocessedUsmtAgentInstallation : ", e);
        }
    }

    public void processUsmtAgentInstallationTasks() throws Exception {
        try {
            // Status 14 marks backups that are waiting to have their agent installation started by
            // this scheduled run.
            Criteria usmtBackupCriteria = new Criteria(Column.getColumn("USMTBackupDetails", "USMT_BACKUP_STATUS"), 14, 0);
            DataObject usmtBackupDO = getUSMTBackupDetailsDO(usmtBackupCriteria);
            Iterator<Row> usmtBackupRows = usmtBackupDO.getRows("USMTBackupDetails");
            long lastCheckTimeForUnprocessedStatus = System.currentTimeMillis();
            while (usmtBackupRows.hasNext()) {
                // The flag is set to true on every row and reset to false only in the finally
                // block. It therefore stays true for the whole run, even when one row's
                // installation throws.
                ApiFactoryProvider.getCacheAccessAPI().putCache("USMT_AGENT_INSTALL_SCHEDULE_INPROGRESS_CACHE", true);
                Row usmtRow = usmtBackupRows.next();
                Long usmtBackupID = Long.parseLong(usmtRow.get("USMT_BACKUP_ID").toString());
                osdLogger.log(Level.INFO, "Initiating OSD Agent Installation Task for usmtBackupID : " + usmtBackupID);

                initiateOSDAgentInstallation(usmtBackupID);

                // Checks for agent error reports at most once every two minutes of elapsed loop
                // time, and only after a backup has been handled. A run that finishes inside two
                // minutes never reaches this check. 120000 ms is 1000 * 60 * 2.
                if (System.currentTimeMillis() - lastCheckTimeForUnprocessedStatus > 1000 * 60 * 2) { // Running check every 2 minutes
                    checkForUnprocessedUsmtAgentInstallation();
                    lastCheckTimeForUnprocessedStatus = System.currentTimeMillis();
                }
            }
        } catch (Exception e) {
            osdLogger.log(Level.WARNING, "Exception caught in processUsmtAgentInstallationTasks : ", e);
        } finally {
            // Runs even when the loop throws, so the in-progress flag never remains true after
            // this method exits.
            ApiFactoryProvider.getCacheAccessAPI().putCache("USMT_AGENT_INSTALL_SCHEDULE_INPROGRESS_CACHE", false);
        }
    }

    public void terminateUnprocessedUsmtBackup() throws Exception {
        try {
            // These are the statuses treated as still unfinished. Statuses 0, -2 and -3, which
            // this class writes on failure, are not in the list, so a row that has already failed
            // is never picked up again.
            int[] listOfUsmtBackupStatuses = new int[]{-1, 2, 6, 7, 8, 9, 12, 13};
            Criteria unprocessedUsmtBackupCriteria = new Criteria(Column.getColumn("USMTBackupDetails", "USMT_BACKUP_STATUS"), listOfUsmtBackupStatuses, 8);
            // Only rows whose LAST_UPDATED_TIME is older than fifteen minutes are picked up. Every
            // status write refreshes that time, so a backup that is still advancing is left alone.
            unprocessedUsmtBackupCriteria = unprocessedUsmtBackupCriteria.and(new Criteria(Column.getColumn("USMTBackupDetails", "LAST_UPDATED_TIME"), System.currentTimeMillis() - 15 * 60 * 1000, 6));
            DataObject unprocessedUsmtBackupDO = getUSMTBackupDetailsDO(unprocessedUsmtBackupCriteria);
            Iterator<Row> unprocessedUsmtBackupRows = unprocessedUsmtBackupDO.getRows("USMTBackupDetails");
            while (unprocessedUsmtBackupRows.hasNext()) {
                Row unprocessedRow = unprocessedUsmtBackupRows.next();
                Long usmtBackupID = Long.parseLong(unprocessedRow.get("USMT_BACKUP_ID").toString());
                // Status 12 is the agent-install-in-progress value set by
                // initiateOSDAgentInstallation. A timeout there is recorded as install failure
                // (-3). Any other listed status is recorded as backup failure (0).
                if (Integer.parseInt(unprocessedRow.get("USMT_BACKUP_STATUS").toString()) == 12) {
                    unprocessedRow.set("USMT_BACKUP_STATUS", -3);
                    unprocessedRow.set("IS_USMT_FILE_AVAILABLE", false);
                    unprocessedRow.set("REMARKS", I18N.getMsg("osd.usmtLib.AGENT_INSTALL_FAILED_TIME_OUT"));
                    unprocessedRow.set("REMARKS_EN", I18NUtil.transformRemarksInEnglish(I18N.getMsg("osd.usmtLib.AGENT_INSTALL_FAILED_TIME_OUT"),null));
                    DataObject shareDO = OSDShareRepository.getInstance().getShareRepositoryDO(Long.parseLong(unprocessedRow.get("USMT_LOCATION_ID").toString()));
                    Long remoteOfficeID = 1L;
                    if (shareDO != null && !shareDO.isEmpty()) {
                        remoteOfficeID = Long.parseLong(shareDO.getFirstValue("ShareRepoToBranchOfficeRel", "BRANCH_OFFICE_ID").toString());
                    }
                    // Uses the same office split as initiateOSDAgentInstallation, with 1 as the
                    // local office. This keeps the timeout tracking event tagged with the install
                    // path that was taken.
                    String agentInstallationType = remoteOfficeID > 1L ? "usmtRemoteOffice" : "usmtAutomatic";
                    OSDMETrackUtil.getInstance().invokeAgentInstallationFailedMETrackListener("INSTALLATION_FAILED", 61001, remoteOfficeID, agentInstallationType);
                } else {
                    unprocessedRow.set("USMT_BACKUP_STATUS", 0);
                    unprocessedRow.set("IS_USMT_FILE_AVAILABLE", false);
                    unprocessedRow.set("REMARKS", I18N.getMsg("osd.usmtLib.USMT_BACKUP_FAILED_TIME_OUT"));
                    unprocessedRow.set("REMARKS_EN", I18NUtil.transformRemarksInEnglish(I18N.getMsg("osd.usmtLib.USMT_BACKUP_FAILED_TIME_OUT"),null));
                    getInstance().updateUSMTBackupFailureMETracking(usmtBackupID, 61001,0);
                }
                unprocessedRow.set("LAST_UPDATED_TIME", System.currentTimeMillis());
                // BACKUP_CREATED_TIME is also reset to the moment of termination.
                unprocessedRow.set("BACKUP_CREATED_TIME", System.currentTimeMillis());
                unprocessedUsmtBackupDO.updateRow(unprocessedRow);
                osdLogger.log(Level.WARNING, "Usmt backup marked as failed as no response from agent usmtBackupID : {0}", new Object[]{usmtBackupID});                        
                // Every timed-out row records error code 61001 with the same trailing -1 fields as
                // the copy and install failures above.
                getInstance().updateUSMTBackupErrorCode(usmtBackupID,61001,0,-1,-1,-1,-1,-1);
            }
            // All rows changed in the loop are written back in a single persistence update at the
            // end. If an exception is thrown partway, none of the row changes reach storage.
            // Error-code and tracking calls already made inside the loop are kept.
            OSDUtil.getInstance().getPersistence().update(unprocessedUsmtBackupDO);
        } catch (Exception e) {
            osdLogger.log(Level.WARNING, "Exception caught while terminating for unprocessed usmt backups : ", e);
        }
    }

    /**
     * To get String value for USMT Backup Phase
     *
     * @param lastPhase USMT phase number
     * @return phase value
     *
     */
    public String getUSMTPhaseValue(int lastPhase) {
        String phase = null;
        try {
            // Phases 1 through 6 map to their own messages. Any other number, including 0 and
            // negative values, gets the not-defined message. If the lookup throws, the method
            // returns null.
            switch (lastPhase) {
                case 1:
                    phase = I18N.getMsg("osd.usmt.phase.INITIALIZING");//Initializing
                    break;
                case 2:
                    phase = I18N.getMsg("osd.usmt.phase.SCANNING");//Scanning
                    break;
                case 3:
                    phase = I18N.getMsg("osd.usmt.phase.ESTIMATING");//Estimating
                    break;
                case 4:
                    phase = I18N.getMsg("osd.usmt.phase.COLLECTING");//Collecting
                    break;
                case 5:
                    phase = I18N.getMsg("osd.usmt.phase.SAVING");//Saving
                    break;
                case 6:
                    phase = I18N.getMsg("osd.usmt.phase.APPLYING");//Applying to Target
                    break;
                default:
                    phase = I18N.getMsg("osd.usmt.phase.NOT_DEFINED");//Not yet defined
                    break;
            }
        } catch (Exception e) {
            osdLogger.log(Level.WARNING, "Exception caught while getting phase values : ", e);
        }
        return phase;
    }

}
