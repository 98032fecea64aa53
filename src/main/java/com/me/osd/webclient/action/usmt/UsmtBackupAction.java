/*
 * Serves the web endpoints for backing up user profiles with USMT from computers: one Struts
 * action reads the actionToCall request parameter and, after a role check, hands the request to a
 * private handler. Handlers that render pages set request attributes and return a named forward.
 * The rest write JSON or plain text straight to the response and return null, so Struts forwards
 * nowhere. Most handlers parse IDs and call the OSD utility singletons for persistence, agent
 * messaging, share access and event logging. Adding targets runs on a background thread and is
 * joined to later polling requests through cache entries keyed by a timestamp; the delete-alert
 * choice also lives in the shared cache.
 */
package com.me.osd.webclient.action.usmt;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.i18n.I18N;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.me.devicemanagement.framework.server.authentication.DMUserHandler;
import com.me.devicemanagement.framework.server.customer.CustomerInfoUtil;
import com.me.devicemanagement.framework.server.eventlog.DCEventLogUtil;
import com.me.devicemanagement.framework.server.exception.SyMException;
import com.me.devicemanagement.framework.server.factory.ApiFactoryProvider;
import com.me.devicemanagement.framework.server.license.LicenseProvider;
import com.me.devicemanagement.framework.server.util.Utils;
import com.me.devicemanagement.framework.webclient.common.SYMClientUtil;
import com.me.devicemanagement.framework.winaccess.ADAccessProvider;
import com.me.osd.server.admin.OSDCredentialManager;
import com.me.osd.server.admin.OSDShareRepository;
import com.me.osd.server.constants.OSDConstants;
import com.me.osd.server.util.DCOSDUtil;
import com.me.osd.server.util.JSONCreator;
import com.me.osd.server.util.JSONParser;
import com.me.osd.server.util.OSDAgentUtil;
import com.me.osd.server.util.OSDImagingUtil;
import com.me.osd.server.util.OSDPEMediaUtil;
import com.me.osd.server.util.OSDRemoteOfficeUtil;
import com.me.osd.server.util.OSDUsmtBackupUtil;
import com.me.osd.server.util.OSDUtil;
import com.me.osd.server.util.OSDWebClientUtil;
import com.me.osd.winaccess.OSDNetworkElementProvider;
import com.me.osd.winaccess.OSDWinAccessProvider;

import java.io.PrintWriter;
import java.math.BigDecimal;
import java.math.RoundingMode;
import java.nio.charset.StandardCharsets;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Properties;
import java.util.StringJoiner;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.struts.action.Action;
import org.apache.struts.action.ActionForm;
import org.apache.struts.action.ActionForward;
import org.apache.struts.action.ActionMapping;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Struts action for the USMT backup pages. Struts 1 reuses one action instance across requests, so
 * every handler keeps its per-request data in locals and request attributes; the logger is the
 * only field.
 */
public class UsmtBackupAction extends Action {

    /**
     * Each constant is a value of the actionToCall request parameter. Whether an action needs the
     * write role or the read role is decided by which switch in execute holds it, not by its place
     * in this list, so a new action must be added both here and to the right switch.
     */
    private static final String START_USMT_BACKUP_PROCESS = "startBackup";
    private static final String STOP_USMT_BACKUP_PROCESS = "stopBackup";
    private static final String PAUSE_USMT_BACKUP_PROCESS = "pauseBackup";
    private static final String RESUME_USMT_BACKUP_PROCESS = "resumeBackup";
    private static final String RETRY_USMT_BACKUP_PROCESS = "retryBackup";
    private static final String DELETE_USMT_BACKUP_DETAILS = "deleteBackup";
    private static final String USMT_HOME_DETAILS = "showBackups";
    private static final String CREATE_BACKUP = "create";
    private static final String SHARE_REPO_LIST = "shareRepoList";
    private static final String MANAGED_DOMAIN_LIST = "domainList";
    private static final String GET_DOMAIN_COMPUTERS_LIST = "computerList";
    private static final String VALIDATE_TARGETS = "validateTargets";
    private static final String ADD_TARGETS = "addTargets";
    private static final String GET_ADD_TARGET_RESPONSE = "addTargetResponse";
    private static final String TOGGLE_TARGET_IP = "toggleTargetIP";
    private static final String REMOVE_TARGET = "removeTarget";
    private static final String REMOVE_MULTIPLE_TARGETS  = "removeMultipleTargets";
    private static final String CHECK_IF_RESOURCE_INPROGRESS  = "resInprogress";
    private static final String CHECK_IF_USMT_COMPONENTS_EXISTS = "checkUSMTComponents";
    private static final String SEND_USER_PROFILE_DETAILS_REQ = "sendUsersReq";
    private static final String GET_USMT_BACKUP_DELETE_ALERT_STATE = "deleteAlertState";
    private static final String GET_MAPPED_SETTINGS_FOR_USMT_BACKUP = "mappedSettings";
    private static final String GET_USMT_BACKUP_LIST = "usmtBackupList";
    private static final String GET_BACKUP_USER_PROFILE_DEATILS = "userProfileDetails";
    private static final String GET_COMPUTER_USMT_DETAILS = "getUSMTDetails";
    private static final String GET_RETRY_DETAILS = "getRetryDetails";
	private static final String GET_USMT_USER_PASSWORD = "usmtUserKey";
	private static final String SHOW_USMT_BACKUP_DETAILS = "backupDetails";
    private static final String REFRESH_USMT_BACKUP_DETAILS = "refreshBackupDetails";

    /**
     * Logger.getLogger returns the same named logger for every caller, so this field shares its
     * handlers and level with the rest of the OSD code that logs to "OSDLogger".
     */
    private Logger osdLogger = Logger.getLogger("OSDLogger");


    @Override
    public ActionForward execute(ActionMapping mapping, ActionForm form, HttpServletRequest request, HttpServletResponse response) {
        try {
            String actionToCall = request.getParameter("actionToCall");

            // Rejected before any login or role lookup, with an INFO log rather than a warning.
            if (actionToCall == null) {
                osdLogger.log(Level.INFO, "UsmtBackupLibraryAction::execute returned due to action call is null ");
                return mapping.findForward("osdError");
            }

            // The login ID comes from the framework's auth API, not from request parameters, so a
            // client cannot name the user whose roles are checked.
            Long loginId = ApiFactoryProvider.getAuthUtilAccessAPI().getLoginID();

            if (DMUserHandler.isUserInRole(loginId, "OSD_Imaging_Write")) {
                // This switch has no default case: a write-role user's action that is not listed
                // here drops through to the read-role check below instead of failing at once.
                switch (actionToCall) {
                    case START_USMT_BACKUP_PROCESS:
                        return startUsmtBackup(request, response);
                    case STOP_USMT_BACKUP_PROCESS:
                        return stopUsmtBackup(request, response);
                    case PAUSE_USMT_BACKUP_PROCESS:
                        return pauseUsmtBackup(request, response);
                    case RESUME_USMT_BACKUP_PROCESS:
                        return resumeUsmtBackup(request, response);
                    case RETRY_USMT_BACKUP_PROCESS:
                        return retryUsmtBackup(request, response);
                    case DELETE_USMT_BACKUP_DETAILS:
                        return deleteUsmtBackup(request, response);
                    case CREATE_BACKUP:
                        return getRemoteOfficeList(request, response, mapping);
                    case GET_RETRY_DETAILS:
                        return getRetryDetailsForBackup(request, response, mapping);
                    case VALIDATE_TARGETS:
                        return validateTargets(request, response);
                    case ADD_TARGETS:
                        return addTargets(request, response);
                    case GET_ADD_TARGET_RESPONSE:
                        return getAddTargetResponse(request, response);
                    case TOGGLE_TARGET_IP:
                        return toggleTargetIP(request, response);
                    case REMOVE_TARGET:
                        return removeTarget(request, response);
                    case REMOVE_MULTIPLE_TARGETS:
                        return removeMultipleTargets(request, response);
                    case SEND_USER_PROFILE_DETAILS_REQ:
                        return sendUserProfileDetailsRequest(request, response);
					case GET_USMT_USER_PASSWORD:
						return getUsmtUserPassword(request, response);
                }
            }
            // Checked independently of the first block, so a user holding both roles reaches every
            // action; a user holding only the read role reaches just these cases.
            if (DMUserHandler.isUserInRole(loginId, "OSD_Imaging_Read")) {
                switch (actionToCall) {
                    case USMT_HOME_DETAILS:
                        return getUsmtHomeDetails(request, response, mapping);
                    case SHARE_REPO_LIST:
                        return getShareRepoList(request, response, mapping);
                    case MANAGED_DOMAIN_LIST:
                        return getManagedDomainList(request, response, mapping);
                    case GET_DOMAIN_COMPUTERS_LIST:
                        return getDomainComputersList(request, response);
                    case SHOW_USMT_BACKUP_DETAILS:
                        return showUsmtBackupDetails(request, response, mapping);
                    case REFRESH_USMT_BACKUP_DETAILS:
                        return refreshUsmtBackupDetails(request, response);
                    case CHECK_IF_RESOURCE_INPROGRESS:
                        return checkifResourceInprogress(request, response);
                    case CHECK_IF_USMT_COMPONENTS_EXISTS:
                        return checkifUSMTComponentsExists(request, response);
                    case GET_USMT_BACKUP_DELETE_ALERT_STATE:
                        return getUsmtBackupDeleteAlertState(request, response);
                    case GET_MAPPED_SETTINGS_FOR_USMT_BACKUP:
                        return getMappedSettingsForUsmtBackup(request, response);
                    case GET_USMT_BACKUP_LIST:
                        return getUsmtBackupList(request, response);
                    case GET_BACKUP_USER_PROFILE_DEATILS:
                        return getBackupUserProfileDetails(request, response);
                    case GET_COMPUTER_USMT_DETAILS:
                        return getComputerUSMTDetails(request, response);
                }
            }
            // Reached when the action matches no case that the user's roles allow. This also
            // covers a write action sent by a read-only user, which is logged as an invalid action
            // rather than as a denied one.
            osdLogger.log(Level.WARNING, "UsmtBackupAction::execute -> Invalid ActionToCall: " + actionToCall);
            return mapping.findForward("osdError");
        } catch (Exception exp) {
            // Only handlers that rethrow land here; handlers that catch and log their own
            // exceptions return their own forward or null instead.
            osdLogger.log(Level.WARNING, "Exception in UsmtBackupAction execute method...", exp);
        }
        return mapping.findForward("osdError");
    }


    /**
     * Wraps the multi-computer start. The helper writes the JSON reply itself and returns nothing,
     * so this returns null and Struts does not forward.
     */
    private ActionForward startUsmtBackup(HttpServletRequest request, HttpServletResponse response) throws Exception {
        try {
            startUSMTBackupMultiComputer(request, response);
        } catch (Exception ex) {
            osdLogger.log(Level.WARNING, "Exception in startUsmtBackup : ", ex);
            throw ex;
        }
        return null;
    }

    /**
     * Stops a running backup in three steps: store the request-sent status, message the agent on
     * the backup's computer, then write an audit event naming the backup. The status is stored
     * before the agent call, so if sending fails the stored status is not undone here and the
     * exception reaches execute.
     */
    private ActionForward stopUsmtBackup(HttpServletRequest request, HttpServletResponse response) throws Exception {
        try {
            // usmtBackupID must be a numeric string; a missing or malformed value throws
            // NumberFormatException, which is logged, rethrown and ends on the error forward.
            Long usmtBackupID = Long.parseLong(request.getParameter("usmtBackupID"));
            OSDUsmtBackupUtil.getInstance().updateUsmtBackupStatusForRequestSent(usmtBackupID, 2);
            // The stored status code and the agent request type are separate codes. For stop they
            // differ (status 2, request type 5), while pause and resume pass the same number to
            // both calls.
            sendUSMTUserProfileReqtoAgent(usmtBackupID, 5);
            // The backup name is read after the agent request and used only for the audit event
            // and the log line.
            String usmtBackupName = OSDUsmtBackupUtil.getInstance().getUSMTBackupDetailsDO(usmtBackupID).getFirstValue("USMTBackupDetails", "USMT_BACKUP_NAME").toString();

            String i18nKey = "osd.usmtLib.USMT_BACKUP_STOP_EVENT";
            Object i18nArgs = usmtBackupName;

            // Each control action writes its own event ID with the backup name as the single i18n
            // argument, attributed to the user logged in on this request.
            DCEventLogUtil.getInstance().addEvent(10053, SYMClientUtil.getCurrentlyLoggedInUserName(request), null, i18nKey, i18nArgs, false);
            osdLogger.log(Level.INFO, "Stop usmt backup request sent to agent Usmt Backup ID {0} Usmt Backup {1}", new Object[]{usmtBackupID, usmtBackupName});

        } catch (Exception ex) {
            osdLogger.log(Level.WARNING, "Exception in stopUsmtBackup : ", ex);
            throw ex;
        }
        return null;
    }

    /**
     * Pause follows the same sequence as stop, with status and request type both 3 and a separate
     * event ID and i18n key.
     */
    private ActionForward pauseUsmtBackup(HttpServletRequest request, HttpServletResponse response) throws Exception {
        try {
            Long usmtBackupID = Long.parseLong(request.getParameter("usmtBackupID"));
            OSDUsmtBackupUtil.getInstance().updateUsmtBackupStatusForRequestSent(usmtBackupID, 3);
            sendUSMTUserProfileReqtoAgent(usmtBackupID, 3);
            String usmtBackupName = OSDUsmtBackupUtil.getInstance().getUSMTBackupDetailsDO(usmtBackupID).getFirstValue("USMTBackupDetails", "USMT_BACKUP_NAME").toString();

            String i18nKey = "osd.usmtLib.USMT_BACKUP_PAUSE_EVENT";
            Object i18nArgs = usmtBackupName;

            DCEventLogUtil.getInstance().addEvent(10054, SYMClientUtil.getCurrentlyLoggedInUserName(request), null, i18nKey, i18nArgs, false);
            osdLogger.log(Level.INFO, "Pause usmt backup request sent to agent Usmt Backup ID {0} Usmt Backup {1}", new Object[]{usmtBackupID, usmtBackupName});

        } catch (Exception ex) {
            osdLogger.log(Level.WARNING, "Exception in pauseUsmtBackup : ", ex);
            throw ex;
        }
        return null;
    }

    /**
     * Resume follows the same sequence as stop and pause, with status and request type both 4 and
     * its own event ID and i18n key.
     */
    private ActionForward resumeUsmtBackup(HttpServletRequest request, HttpServletResponse response) throws Exception {
        try {
            Long usmtBackupID = Long.parseLong(request.getParameter("usmtBackupID"));
            OSDUsmtBackupUtil.getInstance().updateUsmtBackupStatusForRequestSent(usmtBackupID, 4);
            sendUSMTUserProfileReqtoAgent(usmtBackupID, 4);
            String usmtBackupName = OSDUsmtBackupUtil.getInstance().getUSMTBackupDetailsDO(usmtBackupID).getFirstValue("USMTBackupDetails", "USMT_BACKUP_NAME").toString();

            String i18nKey = "osd.usmtLib.USMT_BACKUP_RESUME_EVENT";
            Object i18nArgs = usmtBackupName;

            DCEventLogUtil.getInstance().addEvent(10055, SYMClientUtil.getCurrentlyLoggedInUserName(request), null, i18nKey, i18nArgs, false);
            osdLogger.log(Level.INFO, "Resume usmt backup request sent to agent Usmt Backup ID {0} Usmt Backup {1}", new Object[]{usmtBackupID, usmtBackupName});

        } catch (Exception ex) {
            osdLogger.log(Level.WARNING, "Exception in resumeUsmtBackup : ", ex);
            throw ex;
        }
        return null;
    }

    /**
     * Opens the retry page for a failed backup. If the computer's agent answers, the retry is
     * started at once and the page only reports that. Otherwise the page gets the data it needs to
     * ask for a new IP address and credential, which retryUsmtBackup later applies. In both cases
     * the "retry" forward is returned, and any exception gives the error forward.
     */
    private ActionForward getRetryDetailsForBackup(HttpServletRequest request, HttpServletResponse response, ActionMapping mapping) throws Exception {
        try {
            Long usmtBackupID = Long.parseLong(request.getParameter("usmtBackupID"));

            // Navigation attributes shared by the page handlers of this class, so the layout
            // highlights the USMT tree element; the tab name depends on
            // CustomerInfoUtil.isOSDProduct().
            request.setAttribute("module", "OSDImages");
            request.setAttribute("selectedTab", CustomerInfoUtil.isOSDProduct() ? "OSDImages" : "OSDeployer");
            request.setAttribute("selectedTreeElem", "usmt");
            DataObject usmtBackupDetailsDO;
            // Stays -1 when the resource has no credential mapping row, and the page receives that
            // -1 as credentialID.
            long credentialID = -1;
            // Stays empty when the resource row is missing; the page then shows no current IP
            // address.
            String ipAddress = "";
            Long osdResourceID;

            usmtBackupDetailsDO = OSDUsmtBackupUtil.getInstance().getUSMTBackupDetailsDO(usmtBackupID);
            osdResourceID = Long.parseLong(usmtBackupDetailsDO.getFirstValue("USMTBackupDetails", "OSD_RESOURCE_ID").toString());

            // Reachability decides the branch. The reachable branch starts the agent installation
            // here and sets only isAgentReachable; the other branch fills the retry form
            // attributes and starts nothing.
            boolean isAgentReachable = OSDAgentUtil.getInstance().isAgentReachable(osdResourceID);
            if(isAgentReachable) {
                osdLogger.log(Level.INFO, "Agent reachable for resource osdResourceID : {0}", new Object[]{osdResourceID});
                osdLogger.log(Level.INFO, "Retry usmt backup initiated for usmtBackupID : {0}", new Object[]{usmtBackupID});
                OSDUsmtBackupUtil.getInstance().initiateOSDAgentInstallation(usmtBackupID);
            } else {
                osdLogger.log(Level.INFO, "Agent is not reachable for resource osdResourceID : {0}", new Object[]{osdResourceID});
                Row osdResourceRow;
                DataObject osdResourceDO = OSDUtil.getInstance().getOSDResourceDO(osdResourceID);
                if (osdResourceDO != null && !osdResourceDO.isEmpty()) {
                    osdResourceRow = osdResourceDO.getFirstRow("OSDResource");
                    ipAddress = osdResourceRow.get("IP_ADDRESS").toString();
                } else {
                    // A missing resource is only logged; the handler goes on with an empty IP
                    // address instead of failing.
                    osdLogger.log(Level.WARNING, "Invalid osdResourceID : ", osdResourceID);
                }

                DataObject osdResourceCredentialDO = OSDUtil.getInstance().getOSDResourceCredentialDO(osdResourceID, null);
                if (osdResourceCredentialDO != null && !osdResourceCredentialDO.isEmpty()) {
                    credentialID = Long.parseLong(osdResourceCredentialDO.getFirstValue("ResourceCredentialMapping", "CREDENTIAL_ID").toString());
                }

                String readKbUrl = "";
                DataObject usmtBackupErrorCodeDO = OSDUsmtBackupUtil.getInstance().getUSMTBackupErrorCodeDO(usmtBackupID);
                // The KB link is looked up under the "AGENT INSTALLATION" category and appended to
                // the remarks only when an error-code row exists, so remarks "Access denied" with
                // a link string L become "Access denied" followed directly by L with no separator.
                if (usmtBackupErrorCodeDO != null && !usmtBackupErrorCodeDO.isEmpty()) {
                    int errorCode = Integer.parseInt(usmtBackupErrorCodeDO.getFirstValue("USMTBackupErrorCode", "SYSTEM_ERROR_CODE").toString());
                    readKbUrl = OSDUtil.getInstance().getReadKBForErrorCode(errorCode, "AGENT INSTALLATION");
                    // errorCode is set only when an error row exists, so the page must cope with
                    // the attribute being absent.
                    request.setAttribute("errorCode", errorCode);
                }

                request.setAttribute("usmtBackupRemarks", usmtBackupDetailsDO.getFirstValue("USMTBackupDetails", "REMARKS").toString() + readKbUrl);
                request.setAttribute("usmtBackupID", usmtBackupID);
                request.setAttribute("ipAddress", ipAddress);
                request.setAttribute("credentialID", credentialID);
                // Domain credentials of the current login, offered on the retry form next to the
                // mapped credentialID.
                request.setAttribute("DomainCredential", new OSDCredentialManager().getDomainUserCredentialDOProps(ApiFactoryProvider.getAuthUtilAccessAPI().getLoginID()));
            }

            // Set in both branches so the single "retry" page can choose which view to show.
            request.setAttribute("isAgentReachable", isAgentReachable);
            return mapping.findForward("retry");

        } catch (Exception ex) {
            osdLogger.log(Level.WARNING, "Exception in getRetryDetailsForBackup : ", ex);
        }
        return mapping.findForward("osdError");
    }

    /**
     * Handles the retry form: rebinds the resource to the chosen credential, stores the new IP
     * address if one was given and valid, starts the agent installation again and writes "true" as
     * the reply body.
     */
    private ActionForward retryUsmtBackup(HttpServletRequest request, HttpServletResponse response) throws Exception {
        try {
            Long usmtBackupID = Long.parseLong(request.getParameter("usmtBackupID"));
            // credentialID is required; a missing or non-numeric value throws before any update is
            // made.
            Long credentialID = Long.parseLong(request.getParameter("credentialID"));
            String ipAddress = request.getParameter("ipAddress");
            Long osdResourceID;

            // The resource is found through the backup record, so the client cannot point the
            // update at a different computer than the one the backup belongs to.
            osdResourceID = Long.parseLong(OSDUsmtBackupUtil.getInstance().getUSMTBackupDetailsDO(usmtBackupID).getFirstValue("USMTBackupDetails", "OSD_RESOURCE_ID").toString());
            if (credentialID != null) {
                OSDUtil.getInstance().updateResourceToCredentialMapping(osdResourceID, credentialID);
            }

            // A missing or invalid IP address is skipped silently: the stored address is kept and
            // the retry still goes ahead.
            if (ipAddress != null && (OSDUtil.getInstance().validateIP(ipAddress))) {
                DataObject osdResourceDO = OSDUtil.getInstance().getOSDResourceDO(osdResourceID);
                Row osdResourceRow;
                if (osdResourceDO != null && !osdResourceDO.isEmpty()) {
                    osdResourceRow = osdResourceDO.getFirstRow("OSDResource");
                    osdResourceRow.set("IP_ADDRESS", ipAddress);
                    osdResourceDO.updateRow(osdResourceRow);
                    OSDUtil.getInstance().getPersistence().update(osdResourceDO);
                    osdLogger.log(Level.INFO, "Toggle target ip success :", osdResourceRow.get("COMPUTER_NAME").toString());
                } else {
                    osdLogger.log(Level.WARNING, "Invalid osdResourceID : ", osdResourceID);
                }
            }

            osdLogger.log(Level.INFO, "Retry usmt backup initiated for Usmt Backup ID {0}", new Object[]{usmtBackupID});
            // Runs after the credential mapping and the IP address are persisted, so the
            // installation starts from the updated resource data.
            OSDUsmtBackupUtil.getInstance().initiateOSDAgentInstallation(usmtBackupID);
            // The body is the text "true"; any failure throws before this point, so the client
            // sees either "true" or the error forward.
            response.getOutputStream().print(true);
            response.getOutputStream().flush();

        } catch (Exception ex) {
            osdLogger.log(Level.WARNING, "Exception in retryUsmtBackup : ", ex);
            throw ex;
        }
        return null;
    }

    /**
     * Deletes a comma-separated batch of backups as one request: refuses the whole batch if any
     * backup is used by a template, otherwise removes each backup's file from its share, removes
     * the database rows, writes a success marker and logs one audit event listing every deleted
     * name.
     */
    private ActionForward deleteUsmtBackup(HttpServletRequest request, HttpServletResponse response) throws Exception {
        try {
            Long usmtBackupID;
            PrintWriter out = response.getWriter();
            // When the user ticks the checkbox, the cache flag is set to false;
            // getUsmtBackupDeleteAlertState then reports the alert as disabled for later
            // deletions.
            boolean alertCheckBox = Boolean.parseBoolean(request.getParameter("checkBoxSelected"));

            if(alertCheckBox) {
                ApiFactoryProvider.getCacheAccessAPI().putCache("USMT_BACKUP_DELETE_ALERT_CACHE", false);
            }

            // IDs are split on commas, so "12,15" gives ["12","15"]; a missing parameter throws
            // before anything is deleted.
            String[] usmtBackupIDs = request.getParameter("usmtBackupIDs").split(",");
            // The check covers the whole batch: if any one backup is used by a template, none are
            // deleted and the client receives "multiplebackupDeletionFailed".
            if (OSDUsmtBackupUtil.getInstance().isUsmtBackupsUsedinTemplates(usmtBackupIDs)) {
                osdLogger.log(Level.WARNING, "Usmt Backup deletion failed as backups were used in templates usmtBackupIDs - {0} ", new Object[]{usmtBackupIDs});
                out.print("multiplebackupDeletionFailed");
                return null;
            }

            // Names are read before deletion because the rows are gone afterwards; they are joined
            // with commas, for example "PC1_a,PC2_b", and become the single argument of the audit
            // event.
            Iterator<String> usmtBackupNamesItr = OSDUtil.getInstance().getPersistence().get("USMTBackupDetails", new Criteria(Column.getColumn("USMTBackupDetails", "USMT_BACKUP_ID"), usmtBackupIDs, 8)).get("USMTBackupDetails", "USMT_BACKUP_NAME");
            StringJoiner usmtBackupNames = new StringJoiner(",");
            while (usmtBackupNamesItr.hasNext()) {
                usmtBackupNames.add(usmtBackupNamesItr.next());
            }

            // Files are removed from the share one ID at a time before the database rows go in one
            // call. If a file removal throws, no rows are deleted and the files removed earlier in
            // the loop stay removed.
            for (String usmtBackupIDStr : usmtBackupIDs) {
                usmtBackupID = Long.valueOf(usmtBackupIDStr);
                OSDUsmtBackupUtil.getInstance().deleteUsmtBackupFileFromShare(usmtBackupID);
            }
            OSDUsmtBackupUtil.getInstance().deleteUsmtBackupFromDB(usmtBackupIDs);
            // The success marker is written before the audit event, so a failure while logging the
            // event comes after the client already has its reply.
            out.print("multipleUsmtBackupDeletionSuccess");

            String i18nKey = "osd.usmtLib.USMT_BACKUP_DELETED_EVENT";
            Object i18nArgs = usmtBackupNames.toString();
            DCEventLogUtil.getInstance().addEvent(10058, SYMClientUtil.getCurrentlyLoggedInUserName(request), null, i18nKey, i18nArgs, false);

            osdLogger.log(Level.INFO, "Usmt Backup deletion success usmtBackupIDs - {0} ", new Object[]{usmtBackupIDs});

        } catch (Exception ex) {
            osdLogger.log(Level.WARNING, "Exception in deleteUsmtBackup : ", ex);
            throw ex;
        }
        return null;
    }


    /**
     * Renders the USMT home page: whether USMT components exist, whether any backup is present,
     * the PE tool download state, the license flag and the remote offices. Which download
     * attributes are set depends on whether a download is running now or a finished download still
     * has a status to show.
     */
    private ActionForward getUsmtHomeDetails(HttpServletRequest request, HttpServletResponse response, ActionMapping mapping) throws Exception {
        try {
            // Read once and reused for both the attribute and the branch below, so both agree
            // within this request.
            boolean isToolDownloadInProgress = OSDPEMediaUtil.getInstance().isToolDownloadInProgress();

            request.setAttribute("module", "OSDImages");
            request.setAttribute("selectedTab", CustomerInfoUtil.isOSDProduct() ? "OSDImages" : "OSDeployer");
            request.setAttribute("selectedTreeElem", "usmt");
            request.setAttribute("winPEtool10Exists", OSDUsmtBackupUtil.getInstance().checkifUSMTComponentsExists());
            request.setAttribute("isToolDownloading", isToolDownloadInProgress);
            // emptyState is true when no version-details row has STATUS 1; the page uses it to
            // decide whether there is anything to list.
            request.setAttribute("emptyState", OSDUsmtBackupUtil.getInstance().getUSMTBackupVersionDetailsDO(new Criteria(Column.getColumn("USMTBackupVersionDetails", "STATUS"), 1, 0)).isEmpty());

            if (isToolDownloadInProgress) {
                // The running download row is found by PE_TOOL_STATUS matched against the values 2
                // and 3; if no row matches, only updateToolDownload is set in this branch.
                DataObject currentToolDownloadDO = OSDUtil.getInstance().getPersistence().get("PEToolInstallationDetails", new Criteria(Column.getColumn("PEToolInstallationDetails", "PE_TOOL_STATUS"), new int[]{2, 3}, 8));
                if (!currentToolDownloadDO.isEmpty()) {
                    request.setAttribute("DOWNLOAD_PERCENT", currentToolDownloadDO.getFirstValue("PEToolInstallationDetails", "COMPLETED_PERCENT"));
                    request.setAttribute("DOWNLOAD_STATUS", currentToolDownloadDO.getFirstValue("PEToolInstallationDetails", "PE_TOOL_STATUS"));
                    request.setAttribute("toolID", currentToolDownloadDO.getFirstValue("PEToolInstallationDetails", "PE_TOOL_ID"));
                    int toolVersion = Integer.parseInt(currentToolDownloadDO.getFirstValue("PEToolInstallationDetails", "PE_TOOL_VERSION").toString());
                    // The default equals the version-10 size, so a tool version not listed below
                    // falls back to that size.
                    long toolSize = 3273289168l;
                    if (toolVersion == 10) {
                        toolSize = 3273289168l;
                    } else if (toolVersion == 5) {
                        toolSize = 3193704940l;
                    } else if (toolVersion == 4) {
                        toolSize = 2742838552l;
                    }
                    // Converts the byte count to GiB rounded half-up to two places: a size of
                    // 2147483648 bytes gives 2147483648 / 1073741824 = 2.0, and 1610612736 bytes
                    // gives 1.5.
                    request.setAttribute("toolSize", new BigDecimal(toolSize / (1024.0 * 1024.0 * 1024.0)).setScale(2, RoundingMode.HALF_UP).doubleValue());
                    request.setAttribute("toolVersion", toolVersion);
                }
                request.setAttribute("updateToolDownload", true);
            } else {

                // A one-shot parameter holding the ID of a finished download. Its remarks are
                // shown once, then the parameter is deleted so later visits do not repeat the
                // message. The stored value must be numeric or parsing throws.
                if (OSDUtil.getInstance().getOSDParameter("showMediaToolDownloadStatus") != null) {
                    long toolID = Long.parseLong(OSDUtil.getInstance().getOSDParameter("showMediaToolDownloadStatus"));
                    DataObject currentToolDownloadDO = OSDUtil.getInstance().getPersistence().get("PEToolInstallationDetails", new Criteria(Column.getColumn("PEToolInstallationDetails", "PE_TOOL_ID"), toolID, 0));

                    if (!currentToolDownloadDO.isEmpty()) {
                        request.setAttribute("SHOW_DOWNLOAD_REMARKS", currentToolDownloadDO.getFirstValue("PEToolInstallationDetails", "REMARKS"));
                    }
                    OSDUtil.getInstance().deleteOSDParameter("showMediaToolDownloadStatus");
                    request.setAttribute("toolDownload", true);
                }

                // False in this branch and true in the other, so the page can tell whether a
                // download is still running.
                request.setAttribute("updateToolDownload", false);
            }
            request.setAttribute("isUsmtEnabled", isUsmtEnabledForCurrentLicense());
            // Remote offices go to the page as the raw list from OSDRemoteOfficeUtil under "ro".
            ArrayList remoteOffices = OSDRemoteOfficeUtil.getInstance().getOSDRemoteOffices();
            request.setAttribute("ro", remoteOffices);

            return mapping.findForward("usmtHome");
        } catch (Exception ex) {
            osdLogger.log(Level.WARNING, "Exception in getUsmtHomeDetails : ", ex);
        }
        return mapping.findForward("osdError");
    }

    /**
     * Computes whether USMT is allowed under the current license. License type "T" allows it for
     * any product type. Otherwise the product type must be "Enterprise" (or also "UEM" when
     * isOSDProduct() is false) and the license type must not be "F". Comparisons ignore case:
     * "uem" with license type "R" gives false for the OSD product and true otherwise. Any
     * exception while reading the license leaves the result false.
     */
    private boolean isUsmtEnabledForCurrentLicense() {
        boolean isUsmtEnabled = false;
        try {
            String productType = LicenseProvider.getInstance().getProductType();
            String licenseType = LicenseProvider.getInstance().getLicenseType();
            if (CustomerInfoUtil.isOSDProduct()) {
                isUsmtEnabled = (licenseType.equalsIgnoreCase("T") || ((productType.equalsIgnoreCase("Enterprise")) && (!licenseType.equalsIgnoreCase("F"))));
            } else {
                isUsmtEnabled = (licenseType.equalsIgnoreCase("T") || ((productType.equalsIgnoreCase("Enterprise") || productType.equalsIgnoreCase("UEM")) && (!licenseType.equalsIgnoreCase("F"))));
            }
        } catch (Exception ex) {
            osdLogger.log(Level.WARNING, "Exception in checking for usmt enabled status : ", ex);
        }
        return isUsmtEnabled;
    }

    /**
     * Serves the "create" action: renders the remote office list for starting a backup, with the
     * demo-mode flag as a string, the USMT component check, and a message box for domains without
     * credentials under the current customer.
     */
    private ActionForward getRemoteOfficeList(HttpServletRequest request, HttpServletResponse response, ActionMapping mapping) throws Exception {
        try {
            request.setAttribute("module", "OSDImages");
            request.setAttribute("selectedTab", CustomerInfoUtil.isOSDProduct() ? "OSDImages" : "OSDeployer");
            request.setAttribute("selectedTreeElem", "usmt");
            request.setAttribute("remoteOfficeList", OSDRemoteOfficeUtil.getInstance().getAllOSDRemoteOffices());
            request.setAttribute("isDemoMode", String.valueOf(ApiFactoryProvider.getDemoUtilAPI().isDemoMode()));
            request.setAttribute("winPEtool10Exists", OSDUsmtBackupUtil.getInstance().checkifUSMTComponentsExists());
            OSDWebClientUtil.getInstance().showDomainsWithoutCredentialMsgBox(request, CustomerInfoUtil.getInstance().getCustomerId());
            return mapping.findForward("roList");
        } catch (Exception ex) {
            osdLogger.log(Level.WARNING, "Exception in getRemoteOfficeList : ", ex);
        }
        return mapping.findForward("osdError");
    }

    /**
     * Renders the backup settings page for the chosen remote office: its share repositories, the
     * password expiry status and the default USMT user password. osdResourceIDs and remoteOfficeID
     * are passed through unchanged for the next step. remoteOfficeID must be numeric or the error
     * forward is returned.
     */
    private ActionForward getShareRepoList(HttpServletRequest request, HttpServletResponse response, ActionMapping mapping) throws Exception {
        try {
            request.setAttribute("module", "OSDImages");
            request.setAttribute("selectedTab", CustomerInfoUtil.isOSDProduct() ? "OSDImages" : "OSDeployer");
            request.setAttribute("selectedTreeElem", "usmt");
            Long roID = Long.parseLong(request.getParameter("remoteOfficeID"));
            request.setAttribute("sharePathList", OSDShareRepository.getInstance().getShareRepositoryHashUI(roID));

            request.setAttribute("osdResourceIDs", request.getParameter("osdResourceIDs"));
            request.setAttribute("remoteOfficeID", request.getParameter("remoteOfficeID"));
            request.setAttribute("isDemoMode", String.valueOf(ApiFactoryProvider.getDemoUtilAPI().isDemoMode()));
            request.setAttribute("winPEtool10Exists", OSDUsmtBackupUtil.getInstance().checkifUSMTComponentsExists());
            request.setAttribute("isUSMTExpirePass",OSDUtil.getInstance().getUSMTExpirePasswordStatus());
            request.setAttribute("usmtUserPassword",OSDUtil.getInstance().getUSMTDefaultUserPassword());


            return mapping.findForward("usmtSettings");

        } catch (Exception ex) {
            osdLogger.log(Level.WARNING, "Exception in getShareRepoList : ", ex);
        }
        return mapping.findForward("osdError");
    }

    /**
     * Renders the domain picker. Only managed domains whose root credential lookup returns
     * something other than -1 are listed, so domains without a root credential never appear; the
     * filtered array is converted by JSONParser and its "head" entry is what the page gets.
     */
    private ActionForward getManagedDomainList(HttpServletRequest request, HttpServletResponse response, ActionMapping mapping) throws Exception {
        try {
            request.setAttribute("module", "OSDImages");
            request.setAttribute("selectedTab", CustomerInfoUtil.isOSDProduct() ? "OSDImages" : "OSDeployer");
            request.setAttribute("selectedTreeElem", "usmt");

            JSONArray domainWithRootCredentials = new JSONArray();
            JSONArray managedDomainArray = OSDUtil.getInstance().getManagedDomainJson(null);
            for (int index = 0; index < managedDomainArray.length(); index++) {
                JSONObject resourceJsonObj = managedDomainArray.getJSONObject(index);
                if (OSDUtil.getInstance().getRootCredentialIDForDomain(resourceJsonObj.getString("domainName")) != -1) {
                    domainWithRootCredentials.put(resourceJsonObj);
                }
            }

            request.setAttribute("managedDomainList", (JSONParser.getInstance().parseJson(domainWithRootCredentials , new Hashtable<>()).get("head")));
            return mapping.findForward("domainList");
        } catch (Exception ex) {
            osdLogger.log(Level.WARNING, "Exception in getManagedDomainList : ", ex);
        }
        return mapping.findForward("osdError");
    }

    /**
     * Lists a domain's computers as JSON split into managed and unmanaged groups. AD domains are
     * searched through ADAccessProvider; other domains are enumerated as network elements and
     * filtered by name here. Non-desktop systems are dropped, each remaining computer is matched
     * against the domain's managed computers, and the reply carries both lists, the distinct OS
     * names of each, their counts and the managed domain list.
     */
    private ActionForward getDomainComputersList(HttpServletRequest request, HttpServletResponse response) throws Exception {
        try {
            JSONObject responseJson = new JSONObject();
            String domainName = request.getParameter("domainName");
            boolean isADDomain = Boolean.parseBoolean(request.getParameter("isADDomain"));
            String searchString = request.getParameter("searchString");
            List computerList = new ArrayList();

            // Put only for a non-empty search; the same key is overwritten when the full response
            // is built below.
            if(searchString != null && !searchString.isEmpty()) {
                responseJson.put("searchString", searchString);
            }

            if(isADDomain) {
                // An AD search with no term uses "All", so in that case the response's
                // searchString is "All" rather than empty.
                searchString = (searchString == null || searchString.isEmpty()) ? "All" : searchString;
                List listAttr = new ArrayList();
                listAttr.add("name");
                listAttr.add("objectGUID");
                listAttr.add("operatingSystem");
                // AD results are property sets carrying the three requested attributes: name,
                // objectGUID and operatingSystem.
                computerList = ADAccessProvider.getInstance().searchAndFetchADObject(domainName, 1, listAttr, searchString);
            } else {

                try {
                    // The filter is a case-insensitive substring test: "lab" matches "LAB-PC07"
                    // and "Lab2", but not "LB-01".
                    boolean isSearchEnabled = (searchString != null && !searchString.isEmpty());
                    List computerListNE = OSDWinAccessProvider.getInstance().addNEChildren(domainName, domainName, "", 2);
                    for (Object computerListNEP : computerListNE) {
                        OSDNetworkElementProvider nep = (OSDNetworkElementProvider) computerListNEP;
                        // The first two characters of each network element name are dropped before
                        // it is used as the computer name; the remainder is what is filtered and
                        // returned.
                        String computerName = nep.name.substring(2);
                        if (isSearchEnabled && !computerName.toUpperCase().contains(searchString.toUpperCase())) {
                            continue;
                        }
                        Properties computerProperties = new Properties();
                        computerProperties.put("name", computerName);
                        // Placeholders for data that network enumeration does not give: GUID "--"
                        // and OS "-". An OS of "-" passes the desktop filter below, so no non-AD
                        // computer is dropped there.
                        computerProperties.put("objectGUID", "--");
                        computerProperties.put("operatingSystem", "-");
                        computerList.add(computerProperties);
                    }
                } catch (SyMException e) {
                    osdLogger.log(Level.WARNING, "Exception occurred while fetching computers...: ", e);
                }
            }
            if (computerList != null) {
                JSONArray managedComputerArray = new JSONArray();
                JSONArray unmanagedComputerArray = new JSONArray();

                List managedComputerOSList = new ArrayList();
                List unmanagedComputerOSList = new ArrayList();
                // Loaded once for the domain, outside the loop, and used to look up each
                // computer's managed ID.
                DataObject managedComputerDO = DCOSDUtil.getInstance().getManagedComputerDO(domainName);

                for (Object itr : computerList) {
                    Properties computerProperties = (Properties) itr;
                    Long managedComputerID;

                    String computerName = null;
                    String computerGUID = null;
                    String operatingSystem = null;

                    Object tempobj = computerProperties.get("name");
                    if (tempobj != null) {
                        computerName = tempobj.toString();
                    }
                    tempobj = computerProperties.get("objectGUID");
                    if (tempobj != null) {
                        computerGUID = tempobj.toString();
                    }

                    tempobj = computerProperties.get("operatingSystem");
                    if (tempobj != null) {
                        operatingSystem = tempobj.toString();
                        // Keeps an OS that contains "windows", "unknown" or "-" unless it also
                        // contains "server", ignoring case: "Windows 10 Pro" is kept and "Windows
                        // Server 2019" is skipped. A computer with no OS attribute is kept, and
                        // any OS name with a hyphen passes the first test.
                        if ((operatingSystem.toLowerCase().contains("windows")
                                || operatingSystem.toLowerCase().contains("unknown")
                                || operatingSystem.toLowerCase().contains("-"))
                                && !operatingSystem.toLowerCase().contains("server")) {
                            // Support only Desktops to manage in OSD
                        } else {
                            continue;
                        }
                    }

                    JSONObject jsonObj = new JSONObject();
                    jsonObj.put("name", computerName);
                    jsonObj.put("OS_NAME", operatingSystem);
                    managedComputerID = -1L;

                    // Stays -1 when the domain has no managed computers, so every computer then
                    // goes to the unmanaged group.
                    if (managedComputerDO != null && !managedComputerDO.isEmpty()) {
                        managedComputerID = DCOSDUtil.getInstance().getManagedComputerID(computerName, computerGUID, managedComputerDO);
                    }

                    // Managed entries carry RESOURCE_ID; addTargets uses that key to link the new
                    // OSD resource to the managed one.
                    if (managedComputerID != -1) {
                        jsonObj.put("RESOURCE_ID", managedComputerID);
                        managedComputerArray.put(jsonObj);
                        // Lists hold each OS name once in first-seen order; a null OS from a
                        // computer without that attribute can be added as well.
                        if (!managedComputerOSList.contains(operatingSystem)) {
                            managedComputerOSList.add(operatingSystem);
                        }
                    } else {
                        unmanagedComputerArray.put(jsonObj);
                        if (!unmanagedComputerOSList.contains(operatingSystem)) {
                            unmanagedComputerOSList.add(operatingSystem);
                        }
                    }
                }

                responseJson.put("domainName", domainName);
                responseJson.put("searchString", searchString);
                responseJson.put("managedComputerList", managedComputerArray);
                responseJson.put("unmanagedComputerList", unmanagedComputerArray);
                responseJson.put("managedComputerOSList", managedComputerOSList);
                responseJson.put("unmanagedComputerOSList", unmanagedComputerOSList);
                responseJson.put("managedComputerCount", managedComputerArray.length());
                responseJson.put("unmanagedComputerCount", unmanagedComputerArray.length());
                // The full managed domain list is sent with every reply, so the client can refresh
                // its domain selector from the same response.
                responseJson.put("managedDomainList", OSDUtil.getInstance().getManagedDomainJson(null));
            }

            // JSON is written as UTF-8 bytes through the output stream; the same pattern is used
            // by the other JSON handlers here.
            response.addHeader("Content-Type", "application/json");
            response.getOutputStream().write(responseJson.toString().getBytes(StandardCharsets.UTF_8));
            response.getOutputStream().flush();

        } catch (Exception ex) {
            osdLogger.log(Level.WARNING, "Exception in getDomainComputersList : ", ex);
            throw ex;
        }
        return null;
    }

    /**
     * Sorts the submitted computers into valid, invalid, backup-in-progress and
     * imaging-in-progress lists, each name landing in exactly one. A name is invalid when it is
     * empty after trimming, or when its domain is AD and the name is not a valid AD object there.
     * The reply lists names only, not resource IDs.
     */
    private ActionForward validateTargets(HttpServletRequest request, HttpServletResponse response) throws Exception {
        try {
            JSONArray computerList = new JSONArray(request.getParameter("computerList"));
            JSONArray validTargetList = new JSONArray();
            JSONArray invalidTargetList = new JSONArray();
            JSONArray usmtBackupInprogressTargetList = new JSONArray();
            JSONArray imageInprogressTargetList = new JSONArray();

            for (int index = 0; index < computerList.length(); index++) {
                JSONObject jsonObject = computerList.getJSONObject(index);
                // Names are trimmed, so "  " becomes empty and is reported as invalid.
                String computerName = jsonObject.get("name").toString().trim();
                String domainName = jsonObject.get("domainName").toString();
                Long credentialID = 1L;
                boolean isADDomain = Boolean.parseBoolean(jsonObject.get("isADDomain").toString());
                // Names in non-AD domains are checked only for emptiness; no lookup confirms that
                // they exist.
                if ((isADDomain && !ADAccessProvider.getInstance().isValidADObjectName(domainName, computerName, 1)) || computerName.isEmpty()) {
                    invalidTargetList.put(computerName);
                } else {
                    DataObject osdResourceDO = OSDUtil.getInstance().getOSDResourceDO(computerName, domainName);
                    // A computer not yet known as an OSD resource has nothing to check and counts
                    // as valid.
                    if(osdResourceDO != null && !osdResourceDO.isEmpty()) {
                        Long osdResourceID = Long.parseLong(osdResourceDO.getFirstValue("OSDResource", "OSD_RESOURCE_ID").toString());
                        // The backup check runs first: a computer that is both backing up and
                        // imaging appears only in the backup list.
                        if (OSDUsmtBackupUtil.getInstance().isUSMTBackupInprogressInResource(osdResourceID)) {
                            usmtBackupInprogressTargetList.put(computerName);
                            continue;
                        }
                        if (OSDImagingUtil.getInstance().isImagingProgressInResource(osdResourceID)) {
                            imageInprogressTargetList.put(computerName);
                            continue;
                        }
                    }
                    validTargetList.put(computerName);
                }
            }
            JSONObject responseJson = new JSONObject();
            responseJson.put("validTargetList", validTargetList);
            responseJson.put("invalidTargetList", invalidTargetList);
            responseJson.put("usmtBackupInprogressTargetList", usmtBackupInprogressTargetList);
            responseJson.put("imageInprogressTargetList", imageInprogressTargetList);
            response.addHeader("Content-Type", "application/json");
            response.getOutputStream().write(responseJson.toString().getBytes(StandardCharsets.UTF_8));
            response.getOutputStream().flush();

        } catch (Exception ex) {
            osdLogger.log(Level.WARNING, "Exception in validateTargets : ", ex);
            throw ex;
        }
        return null;
    }

    /**
     * Adds the chosen computers as OSD resources on a background thread and replies at once with a
     * timestamp. The timestamp names a cache flag that is true while the work runs; the client
     * passes it to getAddTargetResponse, which returns the new resource IDs once the flag reads
     * false.
     */
    private ActionForward addTargets(HttpServletRequest request, HttpServletResponse response) throws Exception {
        try {
            Long timestamp = System.currentTimeMillis();
            // For timestamp 1700000000000 the key is
            // "1700000000000_USMT_ADD_TARGETS_PROGRESS_STATE_CACHE"; getAddTargetResponse rebuilds
            // the same key from the timestamp the client sends back.
            String usmtAddComputerInprogressStateCache = timestamp + "_" + "USMT_ADD_TARGETS_PROGRESS_STATE_CACHE";
            // Set to true before the thread starts, so a poll that arrives early sees the work as
            // still in progress.
            ApiFactoryProvider.getCacheAccessAPI().putCache(usmtAddComputerInprogressStateCache, true);
            osdLogger.log(Level.INFO, "Updated Add targets progress state Cache as true for timestamp : " + timestamp);
            // Both inputs are parsed on the request thread, so malformed JSON or a bad
            // remoteOfficeID fails this request itself and no thread is started.
            JSONArray computerList = new JSONArray(request.getParameter("computerList"));
            Long remoteOfficeID = Long.parseLong(request.getParameter("remoteOfficeID"));
            new Thread(() -> {
                try {
                    JSONArray osdResourceIDArray = new JSONArray();
                    // Credential lookups are cached per domain within this batch: three computers
                    // in one domain cost one lookup, and a -1 result is cached like any other.
                    Hashtable<String, Long> domainCredentialHash = new Hashtable<>();
                    for (int index = 0; index < computerList.length(); index++) {
                        JSONObject jsonObject = computerList.getJSONObject(index);
                        String computerName = jsonObject.get("name").toString();
                        String domainName = jsonObject.get("domainName").toString();
                        if(!computerName.isEmpty() && !domainName.isEmpty()){
                            Long credentialID;
                            if(domainCredentialHash.containsKey(domainName)) {
                                credentialID = domainCredentialHash.get(domainName);
                            } else {
                                credentialID = OSDUtil.getInstance().getRootCredentialIDForDomain(domainName);
                                domainCredentialHash.put(domainName, credentialID);
                            }
                            // Creates the resource with agent type 4 under the given remote
                            // office, then reads the row back so the OS name can be set on it.
                            Long osdResourceID = OSDUtil.getInstance().addOSDResource(computerName, domainName, remoteOfficeID, 4);
                            DataObject resourceDO = OSDUtil.getInstance().getOSDResourceDO(osdResourceID);
                            Row osdResourceRow = resourceDO.getFirstRow("OSDResource");

                            if(jsonObject.has("OS_NAME")) {
                                String operatingSystem = jsonObject.get("OS_NAME").toString();
                                // The "-" placeholder that non-AD listings send is not stored, nor
                                // is an empty OS name, so the stored OS is kept in those cases.
                                if (operatingSystem != null && !operatingSystem.isEmpty() && operatingSystem.compareToIgnoreCase("-") != 0) {
                                    osdResourceRow.set("OS_NAME", operatingSystem);
                                }
                            }
                            resourceDO.updateRow(osdResourceRow);
                            OSDUtil.getInstance().getPersistence().update(resourceDO);
                            // A credential mapping is added only when the domain has a root
                            // credential and the resource has no mapping yet, so an existing
                            // mapping is kept.
                            if(credentialID != -1) {
                                DataObject osdResourceCredentialDO = OSDUtil.getInstance().getOSDResourceCredentialDO(osdResourceID, null);
                                if(osdResourceCredentialDO == null || osdResourceCredentialDO.isEmpty()) {
                                    OSDUtil.getInstance().updateResourceToCredentialMapping(osdResourceID, credentialID);
                                }
                            }
                            // RESOURCE_ID is present only for computers listed as managed by
                            // getDomainComputersList; for those the new OSD resource is linked to
                            // the managed resource.
                            if(jsonObject.has("RESOURCE_ID")) {
                                long dcResourceID = Long.parseLong(jsonObject.get("RESOURCE_ID").toString());
                                DCOSDUtil.getInstance().mapOSDAndDCResource(osdResourceID, dcResourceID, -1);
                            }
                            osdResourceIDArray.put(osdResourceID);
                        } else {
                            osdLogger.log(Level.WARNING, "Add targets failed due to empty inputs Computer name : {0} Domain Name : {1} ", new Object[]{computerName, domainName});
                        }
                    }
                    // The collected resource IDs are stored as a JSON array string under the
                    // timestamp, for example "[101,102]"; computers skipped for empty inputs are
                    // not included.
                    OSDUsmtBackupUtil.getInstance().setUsmtAddTargetResultCache(timestamp, osdResourceIDArray.toString());
                } catch (Exception ex1) {
                    osdLogger.log(Level.WARNING, "Exception in addTargets thread: ", ex1);
                    // On failure the flag is set to false so polling stops; it is set after the
                    // log call, in the catch only.
                    ApiFactoryProvider.getCacheAccessAPI().putCache(usmtAddComputerInprogressStateCache, false);
                    osdLogger.log(Level.INFO, "Updated Add targets progress state Cache as false for timestamp : " + timestamp);
                }

            }).start();

            JSONObject responseJson = new JSONObject();
            responseJson.put("TIMESTAMP", timestamp);
            response.addHeader("Content-Type", "application/json");
            response.getOutputStream().write(responseJson.toString().getBytes(StandardCharsets.UTF_8));
            response.getOutputStream().flush();
        } catch (Exception ex) {
            osdLogger.log(Level.WARNING, "Exception in addTargets : ", ex);
            throw ex;
        }
        return null;
    }

    /**
     * Polling endpoint for addTargets. While the flag for the given timestamp is not the text
     * "false" it replies {"inprogressState":true}; once it is, the stored result string is parsed
     * and returned under OSDResourceIDs with inprogressState false.
     */
    private ActionForward getAddTargetResponse(HttpServletRequest request, HttpServletResponse response) throws Exception {
        try {
            JSONObject responseJson = new JSONObject();
            Long timestamp = Long.parseLong(request.getParameter("TIMESTAMP"));
            String usmtAddComputerInprogressStateCache = timestamp + "_" + "USMT_ADD_TARGETS_PROGRESS_STATE_CACHE";
            // The flag is compared as text, case-insensitively, after toString, so both a Boolean
            // and a string "false" end the wait.
            if(ApiFactoryProvider.getCacheAccessAPI().getCache(usmtAddComputerInprogressStateCache).toString().equalsIgnoreCase("false")) {
                String responseString = OSDUsmtBackupUtil.getInstance().getUsmtAddTargetsResultCache(timestamp);
                responseJson.put("OSDResourceIDs", JSONCreator.getInstance().getJson(responseString));
                responseJson.put("inprogressState", false);
            } else {
                responseJson.put("inprogressState", true);
            }
            response.addHeader("Content-Type", "application/json");
            response.getOutputStream().write(responseJson.toString().getBytes(StandardCharsets.UTF_8));
            response.getOutputStream().flush();

        } catch (Exception ex) {
            osdLogger.log(Level.WARNING, "Exception in getAddTargetResponse : ", ex);
            throw ex;
        }
        return null;
    }

    /**
     * Sets a resource's stored IP address. It accepts an address that passes validateIP or the
     * literal "--"; the update happens only when the stored computer name equals the submitted one
     * ignoring case. The body is "true" only when the row was updated, otherwise "false".
     */
    private ActionForward toggleTargetIP(HttpServletRequest request, HttpServletResponse response) throws Exception {
        try {
            Long osdResourceID = Long.parseLong(request.getParameter("resID"));
            String ipAddress = request.getParameter("ipAddress");
            String computerName = request.getParameter("computerName");
            Boolean isIPChanged = Boolean.FALSE;
            if (OSDUtil.getInstance().validateIP(ipAddress) || ipAddress.equals("--")) {
                Row osdResourceRow;
                DataObject osdResourceDO = OSDUtil.getInstance().getOSDResourceDO(osdResourceID);
                if (osdResourceDO != null && !osdResourceDO.isEmpty()) {
                    osdResourceRow = osdResourceDO.getFirstRow("OSDResource");
                    // The name check guards against an ID that points to a different computer than
                    // the one shown to the user; on a mismatch nothing is written.
                    if (osdResourceRow.get("COMPUTER_NAME").toString().equalsIgnoreCase(computerName)) {
                        osdResourceRow.set("IP_ADDRESS", ipAddress);
                        osdResourceDO.updateRow(osdResourceRow);
                        OSDUtil.getInstance().getPersistence().update(osdResourceDO);
                        isIPChanged = Boolean.TRUE;
                        osdLogger.log(Level.INFO, "Toggle target ip success :", computerName);
                    } else {
                        osdLogger.log(Level.WARNING, "Toggle target ip failed resource ID and computer name does not match :", computerName);
                    }
                } else {
                    osdLogger.log(Level.WARNING, "Invalid osdResourceID : ", osdResourceID);
                }
            } else {
                osdLogger.log(Level.WARNING, "Invalid IP Address to toggle :", ipAddress);
            }
            response.getOutputStream().print(isIPChanged);
            response.getOutputStream().flush();
        } catch (Exception ex) {
            osdLogger.log(Level.WARNING, "Exception in modifyComputersList : ", ex);
            throw ex;
        }
        return null;
    }

    /**
     * Removes a target by lowering its AGENT_TYPE rather than deleting the resource: 4 becomes 0,
     * 5 becomes 1, 6 becomes 2 and 7 becomes 3. Other values are written back unchanged, so
     * removing the same target twice does no further change. The body is "true" only when the
     * stored computer name matched the submitted one.
     */
    private ActionForward removeTarget(HttpServletRequest request, HttpServletResponse response) throws Exception {
        try {
            Long osdResourceID = Long.parseLong(request.getParameter("resID"));
            String computerName = request.getParameter("computerName");
            Boolean isTargetRemoved = Boolean.FALSE;
            Row osdResourceRow;
            DataObject osdResourceDO = OSDUtil.getInstance().getOSDResourceDO(osdResourceID);
            if (osdResourceDO != null && !osdResourceDO.isEmpty()) {
                osdResourceRow = osdResourceDO.getFirstRow("OSDResource");
                if (osdResourceRow.get("COMPUTER_NAME").toString().equalsIgnoreCase(computerName)) {
                    int agentType = Integer.parseInt(osdResourceRow.get("AGENT_TYPE").toString());
                    switch (agentType) {
                        case 4:
                            agentType = 0;
                            break;
                        case 5:
                            agentType = 1;
                            break;
                        case 6:
                            agentType = 2;
                            break;
                        case 7:
                            agentType = 3;
                            break;
                    }
                    // Written even when the switch left the value unchanged, so the row is updated
                    // in every matching case.
                    osdResourceRow.set("AGENT_TYPE", agentType);
                    osdResourceDO.updateRow(osdResourceRow);
                    OSDUtil.getInstance().getPersistence().update(osdResourceDO);
                    isTargetRemoved = Boolean.TRUE;
                    osdLogger.log(Level.INFO, "remove target success :", computerName);
                } else {
                    osdLogger.log(Level.WARNING, "Remove target failed resource ID and computer name does not match :", computerName);
                }
            } else {
                osdLogger.log(Level.WARNING, "Invalid osdResourceID : ", osdResourceID);
            }
            response.getOutputStream().print(isTargetRemoved);
            response.getOutputStream().flush();
        } catch (Exception ex) {
            osdLogger.log(Level.WARNING, "Exception in modifyComputersList : ", ex);
            throw ex;
        }
        return null;
    }

    /**
     * Applies the same AGENT_TYPE lowering to a JSON array of resource IDs without a computer-name
     * check. A missing ID makes the reply "false" but does not stop the loop: for [11,99] with 99
     * unknown, 11 is updated and the body is "false".
     */
    private ActionForward removeMultipleTargets(HttpServletRequest request, HttpServletResponse response) throws Exception {
        try {
            Boolean isAllTargetsRemoved = Boolean.TRUE;
            JSONArray osdResourceIDArray = new JSONArray(request.getParameter("osdResourceIDs"));
            for(int index = 0; index < osdResourceIDArray.length(); index++) {
                Long osdResourceID = Long.parseLong(osdResourceIDArray.get(index).toString());
                DataObject osdResourceDO = OSDUtil.getInstance().getOSDResourceDO(osdResourceID);
                if (osdResourceDO != null && !osdResourceDO.isEmpty()) {
                    Row osdResourceRow = osdResourceDO.getFirstRow("OSDResource");
                    int agentType = Integer.parseInt(osdResourceRow.get("AGENT_TYPE").toString());
                    switch (agentType) {
                        case 4:
                            agentType = 0;
                            break;
                        case 5:
                            agentType = 1;
                            break;
                        case 6:
                            agentType = 2;
                            break;
                        case 7:
                            agentType = 3;
                            break;
                    }
                    osdResourceRow.set("AGENT_TYPE", agentType);
                    osdResourceDO.updateRow(osdResourceRow);
                    OSDUtil.getInstance().getPersistence().update(osdResourceDO);
                    osdLogger.log(Level.INFO, "remove target success :", osdResourceRow.get("COMPUTER_NAME").toString());
                } else {
                    osdLogger.log(Level.WARNING, "Invalid osdResourceID : ", osdResourceID);
                    isAllTargetsRemoved = Boolean.FALSE;
                }
            }
            response.getOutputStream().print(isAllTargetsRemoved);
            response.getOutputStream().flush();
        } catch (Exception ex) {
            osdLogger.log(Level.WARNING, "Exception in modifyComputersList : ", ex);
            throw ex;
        }
        return null;
    }

    /**
     * Reports whether imaging or a USMT backup is running on the resource named by resName and
     * domainName. USMT_BACKUP_INPROGRESS is put only when imaging is false, so when
     * IMAGE_INPROGRESS is true that key is absent from the reply.
     */
    private ActionForward checkifResourceInprogress(HttpServletRequest request, HttpServletResponse response) throws Exception {
        try {
            String resName = request.getParameter("resName");
            String domainName = request.getParameter("domainName");
            Long resourceID = OSDUtil.getInstance().getOSDResourceID(resName,domainName);
            JSONObject jsonObj = new JSONObject();
            jsonObj.put("OSD_RESOURCE_ID", resourceID);
            if(OSDImagingUtil.getInstance().isImagingProgressInResource(resourceID)) {
                jsonObj.put("IMAGE_INPROGRESS", true);
            } else {
                jsonObj.put("IMAGE_INPROGRESS", false);
                if(OSDUsmtBackupUtil.getInstance().isUSMTBackupInprogressInResource(resourceID)) {
                    jsonObj.put("USMT_BACKUP_INPROGRESS", true);
                } else {
                    jsonObj.put("USMT_BACKUP_INPROGRESS", false);
                }
            }
            response.addHeader("Content-Type", "application/json");
            response.getOutputStream().write(jsonObj.toString().getBytes(StandardCharsets.UTF_8));
            response.getOutputStream().flush();

        } catch (Exception ex) {
            osdLogger.log(Level.WARNING, "Exception in checkifResourceInprogress : ", ex);
            throw ex;
        }
        return null;
    }

    /**
     * Writes the result of the USMT component check as "true" or "false" through the writer and
     * closes it.
     */
    private ActionForward checkifUSMTComponentsExists(HttpServletRequest request, HttpServletResponse response) throws Exception {
        try {
            PrintWriter out = response.getWriter();
            out.print(OSDUsmtBackupUtil.getInstance().checkifUSMTComponentsExists());
            out.close();
        } catch (Exception ex) {
            osdLogger.log(Level.WARNING, "Exception in checkifUSMTComponentsExists : ", ex);
            throw ex;
        }
        return null;
    }

    /**
     * Asks the agent for the user profiles of the backup's computer; nothing is written to the
     * response, so the client gets an empty body on success.
     */
    private ActionForward sendUserProfileDetailsRequest(HttpServletRequest request, HttpServletResponse response) throws Exception {
        try {
            Long usmtBackupID = Long.valueOf(request.getParameter("usmtBackupID"));
            OSDAgentUtil.getInstance().sendUSMTUserProfileInfoRequest(usmtBackupID);
        } catch (Exception ex) {
            osdLogger.log(Level.WARNING, "Exception in sendUserProfileDetailsRequest : ", ex);
            throw ex;
        }
        return null;
    }

    /**
     * Reports whether the delete confirmation should be shown: "false" only when the cache holds
     * Boolean false, which deleteUsmtBackup stores when the user ticks its checkbox; a missing
     * entry gives "true".
     */
    private ActionForward getUsmtBackupDeleteAlertState(HttpServletRequest request, HttpServletResponse response) throws Exception {
        try{
            PrintWriter out = response.getWriter();
            Boolean isDeleteAlertEnabled = (Boolean) ApiFactoryProvider.getCacheAccessAPI().getCache("USMT_BACKUP_DELETE_ALERT_CACHE");
            if(isDeleteAlertEnabled != null && isDeleteAlertEnabled == false) {
                out.print(false);
            }else {
                out.print(true);
            }
            response.getWriter().close();

        }catch (Exception ex) {
            osdLogger.log(Level.WARNING, "Exception in getUsmtBackupDeleteAlertState : ", ex);
            throw ex;
        }
        return null;
    }

    /**
     * Replies with the templates and MAC settings that use the backup, as
     * {"mappedTemplates":{id:name}, "mappedMACSettings":{id:mac}}; either object is empty when
     * nothing is mapped.
     */
    private ActionForward getMappedSettingsForUsmtBackup(HttpServletRequest request, HttpServletResponse response) throws Exception {
        try {
            Long usmtBackupID = Long.parseLong(request.getParameter("usmtBackupID"));
            JSONObject responseJson = new JSONObject();
            responseJson.put("mappedTemplates", getMappedTemplatesforUsmtBackup(usmtBackupID));
            responseJson.put("mappedMACSettings", getMappedMACSettingforUsmtBackup(usmtBackupID));
            response.addHeader("Content-Type", "application/json");
            response.getOutputStream().write(responseJson.toString().getBytes(StandardCharsets.UTF_8));
            response.getOutputStream().flush();
        } catch (Exception ex) {
            osdLogger.log(Level.WARNING, "Exception in getMappedSettingsForUsmtBackup : ", ex);
            throw ex;
        }
        return null;
    }

    /**
     * Lists backups for the remote offices relevant to an image. Without imageID only office 1 is
     * used. With imageID, the image's storage office is looked up: if it is office 1, the offices
     * the image is replicated to are fetched and office 1 is added; otherwise only that office is
     * used. An image with no storage row gives an empty office list.
     */
    private ActionForward getUsmtBackupList(HttpServletRequest request, HttpServletResponse response) throws Exception {
        try {
            JSONObject jsonObject = new JSONObject();
            List remoteOfficeList = new ArrayList();

            if(request.getParameter("imageID") == null) {
                remoteOfficeList.add(1L);
            } else {
                // The image ID is trimmed before parsing, so " 42 " is read as 42.
                Long imageID = Long.valueOf(request.getParameter("imageID").trim());

                DataObject imageStorageRODO = OSDImagingUtil.getInstance().getImageROStorageDO(new Criteria(Column.getColumn("ImageDetails", "IMAGE_ID"), imageID, 0));
                if (imageStorageRODO != null && !imageStorageRODO.isEmpty()) {
                    long remoteOfficeID = Long.parseLong(imageStorageRODO.getFirstValue("BranchOfficeDetails", "BRANCH_OFFICE_ID").toString());

                    if (remoteOfficeID == 1) {
                        List imageIDList = new ArrayList();
                        imageIDList.add(Long.valueOf(request.getParameter("imageID").trim()));
                        remoteOfficeList = OSDRemoteOfficeUtil.getInstance().getImageReplicatedRemoteOffices(imageIDList);
                    }
                    remoteOfficeList.add(remoteOfficeID);
                }
            }

            jsonObject.put("usmtBackupList", OSDUsmtBackupUtil.getInstance().getUsmtBackupDetailsForUI(remoteOfficeList));
            response.setContentType("application/json");
            response.getWriter().print(jsonObject.toString());

        } catch (Exception ex) {
            osdLogger.log(Level.WARNING, "Exception in getUsmtBackupList : ", ex);
            throw ex;
        }
        return null;
    }

    /**
     * Replies with a backup's branch office name and its user profile details. The profile
     * details, the default-password flag and the password-expiry status are included only when the
     * backup has profile rows; otherwise the reply may be empty or hold only the branch office
     * name.
     */
    private ActionForward getBackupUserProfileDetails(HttpServletRequest request, HttpServletResponse response) throws Exception {
        try {
            // The ID is trimmed before parsing; a missing or non-numeric value throws and reaches
            // execute.
            Long usmtBackupID = Long.valueOf(request.getParameter("usmtBackupID").trim());

            if (usmtBackupID != null) {
                JSONObject jsonObject = new JSONObject();
                DataObject usmtBackupDO = OSDUsmtBackupUtil.getInstance().getUsmtBackupVersionStorageDO(new Criteria(Column.getColumn("USMTBackupDetails", "USMT_BACKUP_ID"), usmtBackupID, 0));
                if (usmtBackupDO != null && !usmtBackupDO.isEmpty()) {
                    jsonObject.put("BRANCH_OFFICE_NAME", usmtBackupDO.getFirstValue("BranchOfficeDetails", "BRANCH_OFFICE_NAME"));
                }

                DataObject backupUserProfileRelDO = OSDUsmtBackupUtil.getInstance().getBackupUserProfileRelDO(usmtBackupID);
                if (backupUserProfileRelDO != null && !backupUserProfileRelDO.isEmpty()) {

                    jsonObject.put("UserProfileDetails", OSDUsmtBackupUtil.getInstance().getUserProfileDetailsForUSMTBackupUI(backupUserProfileRelDO));
                    // defaultPwd is true when the default USMT user password is a non-empty
                    // string; the password itself is not put in this reply.
                    jsonObject.put("defaultPwd", !(OSDUtil.getInstance().getUSMTDefaultUserPassword()).isEmpty());
                    jsonObject.put("pwdIsExpiry",OSDUtil.getInstance().getUSMTExpirePasswordStatus());
                }

                response.setContentType("application/json");
                response.getWriter().print(jsonObject.toString());

            } else {
                osdLogger.log(Level.WARNING, "INVALID USMT_BACKUP_ID FOUND : " + usmtBackupID);
                response.getWriter().print(404);
            }

        } catch (Exception ex) {
            osdLogger.log(Level.WARNING, "Exception in getBackupUserProfileDetails : ", ex);
            throw ex;
        }
        return null;
    }

	/**
	 * Returns one stored USMT user password as JSON. The parameter present picks the source,
	 * checked in this order: templateID, then macSettingsID, then deploymentID, and USMT_USER_ID
	 * names the user in each case. With none of them the reply is the empty object "{}".
	 */
	private ActionForward getUsmtUserPassword(HttpServletRequest request, HttpServletResponse response) throws  Exception {
        try {
            JSONObject jsonObject = new JSONObject();

            if (request.getParameter("templateID") != null) {
                Long userProfileMappingID = Long.valueOf(request.getParameter("USMT_USER_ID"));
                jsonObject.put("USMT_USER_PASSWORD", OSDUsmtBackupUtil.getInstance().getTemplateUsmtUserPassoword(userProfileMappingID));

            } else if (request.getParameter("macSettingsID") != null) {
                Long userMACMappingID = Long.valueOf(request.getParameter("USMT_USER_ID"));
                jsonObject.put("USMT_USER_PASSWORD", OSDUsmtBackupUtil.getInstance().getMACSettingsUsmtUserPassoword(userMACMappingID));

            } else if (request.getParameter("deploymentID") != null) {
                Long deploymentID = Long.valueOf(request.getParameter("deploymentID"));
                Long usmtRestoreUserID = Long.valueOf(request.getParameter("USMT_USER_ID"));
                jsonObject.put("USMT_USER_PASSWORD", OSDUsmtBackupUtil.getInstance().getDeploymentUsmtUserPassoword(deploymentID, usmtRestoreUserID));
            } else {
                osdLogger.log(Level.WARNING, "Invalid inputs to getUsmtUserPassowrd");
            }


            response.setContentType("application/json");
            response.getWriter().print(jsonObject.toString());
        } catch (Exception ex) {
            osdLogger.log(Level.WARNING, "Exception in getUsmtUserPassword : ", ex);
			throw ex;
        }
		return null;
	}

    /**
     * Polled while the agent collects a computer's user profiles. When the profile-details flag
     * for the resource is true, the reply carries the agent's JSON taken from a shared hashtable.
     * Otherwise it reports whether an agent communication error is recorded for the resource, with
     * the error message and a KB link when there is one.
     */
    private ActionForward getComputerUSMTDetails(HttpServletRequest request, HttpServletResponse response) throws Exception {
        try {
            String jsonStr = "";
            Long osdResourceID = Long.valueOf(request.getParameter("resID"));
            Long startTime = Long.valueOf(request.getParameter("startTime"));

            // Per-resource key, for example "42_OSD_AGENT_INSTALLATION_CACHE" for resource 42;
            // every poll resets this flag to false.
            String agentInstallationCacheName = osdResourceID+"_"+"OSD_AGENT_INSTALLATION_CACHE";
            ApiFactoryProvider.getCacheAccessAPI().putCache(agentInstallationCacheName, false);

            String userProfileDetailsCacheName = osdResourceID+"_"+"USER_PROFILE_DETAILS_CACHE";

            Boolean isUserProfileDetailsReceived = (Boolean) ApiFactoryProvider.getCacheAccessAPI().getCache(userProfileDetailsCacheName);
            JSONObject jsonObj = new JSONObject();
            // Only a stored Boolean true counts as received; a missing entry falls through to the
            // error lookup.
            if(isUserProfileDetailsReceived != null && isUserProfileDetailsReceived) {
                jsonObj.put("COMPUTER_USMT_DETAILS_FROM_AGENT_STATUS", true);
                Hashtable<Long, String> userProfileDetailsHashtable = (Hashtable<Long, String>)ApiFactoryProvider.getCacheAccessAPI().getCache("USER_PROFILE_DETAILS_HASHTABLE_CACHE");
                // The shared hashtable is keyed by resource ID, so several computers can be polled
                // at once; the value is returned as a JSON string, not a nested object.
                jsonStr = userProfileDetailsHashtable.get(osdResourceID);
                jsonObj.put("COMPUTER_USMT_DETAILS_FROM_AGENT_JSON", jsonStr);

            } else {
                jsonObj.put("COMPUTER_USMT_DETAILS_FROM_AGENT_STATUS", false);
                // Error rows are matched on this resource, STATUS_ID 7 and UPDATED_TIME compared
                // with the startTime the client sends, so the client chooses the time the error
                // check is measured from.
                Criteria criteria = new Criteria(Column.getColumn("AgentCommunicationError", "OSD_RESOURCE_ID"), osdResourceID, 0);
                criteria = criteria.and(new Criteria(Column.getColumn("AgentCommunicationError", "STATUS_ID"), 7, 0));
                criteria = criteria.and(new Criteria(Column.getColumn("AgentCommunicationError", "UPDATED_TIME"), startTime, 5));
                DataObject errorDO = OSDUtil.getInstance().getPersistence().get("AgentCommunicationError", criteria);
                if (errorDO.isEmpty()) {
                    jsonObj.put("COMPUTER_USMT_DETAILS_FROM_AGENT_FAILED", false);
                }else {
                    int errorCode = Integer.parseInt(errorDO.getFirstValue("AgentCommunicationError", "ERROR_CODE").toString());
                    String kbUrl = OSDUtil.getInstance().getReadKBForErrorCode(errorCode, "AGENT INSTALLATION");
                    jsonObj.put("COMPUTER_USMT_DETAILS_FROM_AGENT_FAILED", true);
                    // The agent's error message and the "AGENT INSTALLATION" KB link are joined
                    // with no separator.
                    jsonObj.put("COMPUTER_USMT_DETAILS_FROM_AGENT_REMARKS", errorDO.getFirstValue("AgentCommunicationError", "ERROR_MESSAGE") + kbUrl);
                }
            }
            response.addHeader("Content-Type", "application/json");
            response.getOutputStream().write(jsonObj.toString().getBytes(StandardCharsets.UTF_8));
            response.getOutputStream().flush();
        } catch (Exception ex) {
            osdLogger.log(Level.WARNING, "Exception in getComputerUSMTDetails : ", ex);
            throw ex;
        }
        return null;
    }

    /**
     * Sets the navigation attributes and the backup ID, lets the overload below fill the details,
     * and returns the "backupDetails" forward. The overload logs its own exceptions instead of
     * throwing, so the page is returned with whatever attributes were set before a failure.
     */
    private ActionForward showUsmtBackupDetails(HttpServletRequest request, HttpServletResponse response, ActionMapping mapping)  throws Exception {
        try {
            Long usmtBackupID = Long.valueOf(request.getParameter("usmtBackupID"));
            request.setAttribute("USMT_BACKUP_ID", usmtBackupID);
            request.setAttribute("module", "OSDImages");
            request.setAttribute("selectedTab", CustomerInfoUtil.isOSDProduct() ? "OSDImages" : "OSDeployer");
            request.setAttribute("selectedTreeElem", "usmt");
            showUsmtBackupDetails(request);
            return mapping.findForward("backupDetails");

        } catch (Exception ex) {
            osdLogger.log(Level.WARNING, "Exception in showUsmtBackupDetails : ", ex);
            throw ex;
        }
    }

    /**
     * JSON counterpart of the details page for periodic refresh: the start time text, duration,
     * status, overall and per-user progress, profile details and remarks, computed the same way as
     * in the overload below. Exceptions are logged and not rethrown, so a failed refresh returns
     * null with whatever was written so far.
     */
    private ActionForward refreshUsmtBackupDetails(HttpServletRequest request, HttpServletResponse response) throws Exception {
        try {
            Long usmtBackupID = Long.parseLong(request.getParameter("usmtBackupID"));

            DataObject usmtBackupDetailsDO = OSDUsmtBackupUtil.getInstance().getCompleteUSMTBackupDetailsDO(new Criteria(Column.getColumn("USMTBackupDetails", "USMT_BACKUP_ID"), usmtBackupID, 0));
            JSONObject jsonObj = new JSONObject();
            // A backup that no longer exists is answered with {"ErrorPageRedirect":"true"} and no
            // Content-Type header, and nothing else is computed.
            if (usmtBackupDetailsDO == null || usmtBackupDetailsDO.isEmpty()) {
                jsonObj.put("ErrorPageRedirect", "true");
                response.getOutputStream().write(jsonObj.toString().getBytes(StandardCharsets.UTF_8));
                response.getOutputStream().flush();
                return null;
            }

            Long todayStart = (Long) Utils.getStartAndEndDates("today").get("startDate");
            Long yesterdayStart = (Long) Utils.getStartAndEndDates("yesterday").get("startDate");

            Long initTime = (Long) usmtBackupDetailsDO.getFirstValue("USMTBackupDetails", "BACKUP_INITIATED_TIME");
            String timeStr = "";
            // Comparisons are strict: a backup started today at 09:05 gives the TODAY message
            // followed by ", 09:05 AM"; one started exactly at today's start falls into the
            // yesterday case; older backups use the event time format.
            if (initTime > todayStart) {
                timeStr = I18N.getMsg("osd.common.TODAY", new Object[0]) + ", " + Utils.getTime(initTime, "hh:mm a");
            } else if (initTime > yesterdayStart) {
                timeStr = I18N.getMsg("osd.common.YESTERDAY", new Object[0]) + ", " + Utils.getTime(initTime, "hh:mm a");
            } else {
                timeStr = Utils.getEventTime(initTime);
            }

            jsonObj.put("usmtBackupID", usmtBackupID);
            jsonObj.put("initiatedTime", timeStr);
            jsonObj.put("isUsmtFileAvailable", usmtBackupDetailsDO.getFirstValue("USMTBackupDetails", "IS_USMT_FILE_AVAILABLE"));

            long duration;
            Long createdTime = (Long) usmtBackupDetailsDO.getFirstValue("USMTBackupDetails", "BACKUP_CREATED_TIME");
            // A created time of -1 marks a backup that has not finished, so its duration runs up
            // to now; for a finished backup it is the gap between start and creation.
            if (createdTime == -1) {
                duration = System.currentTimeMillis() - initTime;
            } else {
                duration = createdTime - initTime;
            }
            // Minutes and seconds are taken modulo 60: a duration of 125000 ms gives 0 days, 2
            // minutes and 5 seconds, producing the MINUTES message after "2" and then the SECONDS
            // message after "5".
            long days = duration / (24 * 60 * 60 * 1000);
            long hours = duration / (60 * 60 * 1000);
            long mins = (duration / (60 * 1000)) % 60;
            long secs = (duration / (1000)) % 60;
            String durationStr = "";
            if (days > 1) {
                durationStr += days + " " + I18N.getMsg("osd.common.DAYS", new Object[0]) + " ";
            } else if (days == 1) {
                durationStr += days + " " + I18N.getMsg("osd.common.DAY", new Object[0]) + " ";
            }

            if (hours > 0) {
                if (hours == 1) {
                    durationStr = hours + " " + I18N.getMsg("osd.common.HOUR", new Object[0]) + " ";
                } else {
                    durationStr = hours + " " + I18N.getMsg("osd.common.HOURS", new Object[0]) + " ";
                }
            }
            if (mins > 1) {
                durationStr += mins + " " + I18N.getMsg("osd.common.MINUTES", new Object[0]) + " ";
            } else if (mins == 1) {
                durationStr += mins + " " + I18N.getMsg("osd.common.MINUTE", new Object[0]) + " ";
            }

            if (secs > 0) {
                durationStr += secs + " " + I18N.getMsg("osd.common.SECONDS", new Object[0]) + " ";
            }

            // A duration under one second leaves the text empty, so "0" followed by the SECOND
            // message is used instead.
            if (durationStr.isEmpty()) {
                durationStr = "0 " + I18N.getMsg("osd.common.SECOND", new Object[0]);
            }
            jsonObj.put("duration", durationStr);
            jsonObj.put("dur", duration);

            // Cast straight to int, so the column value must be an Integer; a null or other type
            // throws and ends in the catch.
            int usmtBackupStatus = (int) usmtBackupDetailsDO.getFirstValue("USMTBackupDetails", "USMT_BACKUP_STATUS");
            jsonObj.put("usmtBackupStatus", usmtBackupStatus);

            Criteria usmtBackupCriteria = new Criteria(Column.getColumn("USMTBackupInProgress", "USMT_BACKUP_ID"), usmtBackupID, 0);
            DataObject inProgressDO = OSDUtil.getInstance().getPersistence().get("USMTBackupInProgress", usmtBackupCriteria);

            JSONArray userProfilesArray = new JSONArray();
            Iterator<Row> backupInprogressRowItr = inProgressDO.getRows("USMTBackupInProgress");
            while (backupInprogressRowItr.hasNext()) {
                Row backupInprogressRow = backupInprogressRowItr.next();
                // The row with USMT_BACKUP_USER_ID -1 holds the overall progress and phase; every
                // other row is one user profile. Phase numbers are turned into display values by
                // getUSMTPhaseValue.
                if (Long.parseLong(backupInprogressRow.get("USMT_BACKUP_USER_ID").toString()) == -1L) {
                    jsonObj.put("overallCompletedPercent", backupInprogressRow.get("COMPLETED_PERCENT"));
                    jsonObj.put("overallPhase", OSDUsmtBackupUtil.getInstance().getUSMTPhaseValue(Integer.parseInt(backupInprogressRow.get("CURRENT_PHASE").toString())));
                } else {
                    JSONObject userObj = new JSONObject();
                    userObj.put("COMPLETED_PERCENT", backupInprogressRow.get("COMPLETED_PERCENT"));
                    userObj.put("CURRENT_PHASE", OSDUsmtBackupUtil.getInstance().getUSMTPhaseValue(Integer.parseInt(backupInprogressRow.get("CURRENT_PHASE").toString())));
                    userObj.put("USMT_BACKUP_USER_ID", backupInprogressRow.get("USMT_BACKUP_USER_ID"));
                    userProfilesArray.put(userObj);
                }
            }
            jsonObj.put("UserProfileProgress", userProfilesArray);

            DataObject backupUserProfileRelDO = OSDUsmtBackupUtil.getInstance().getBackupUserProfileRelDO(usmtBackupID);
            jsonObj.put("UsmtUserProfileDetails", OSDUsmtBackupUtil.getInstance().getUserProfileDetailsForUSMTBackupUI(backupUserProfileRelDO));
            String readKbUrl = "";
            // The KB link is added only when the status is 0 and the loaded object includes the
            // error-code table, using the "IMAGE CREATION" category; in every other case the
            // remarks are sent as stored.
            if (usmtBackupStatus == 0 && usmtBackupDetailsDO.containsTable("USMTBackupErrorCode")) {
                int errorCode = Integer.parseInt(usmtBackupDetailsDO.getFirstValue("USMTBackupErrorCode", "SYSTEM_ERROR_CODE").toString());
                readKbUrl = OSDUtil.getInstance().getReadKBForErrorCode(errorCode, "IMAGE CREATION");
            }

            jsonObj.put("usmtBackupRemarks", usmtBackupDetailsDO.getFirstValue("USMTBackupDetails", "REMARKS") + readKbUrl);

            response.addHeader("Content-Type", "application/json");
            response.getOutputStream().write(jsonObj.toString().getBytes(StandardCharsets.UTF_8));
            response.getOutputStream().flush();

        } catch (Exception ex) {
            osdLogger.log(Level.WARNING, "Exception in showUsmtBackupDetails : ", ex);
        }
        return null;
    }


    /**
     * Maps template ID to template name for every template row linked to the backup; the IDs
     * become string keys, so a repeated ID keeps the last name read.
     */
    private JSONObject getMappedTemplatesforUsmtBackup(Long usmtBackupID) throws Exception {
        JSONObject mappedTemplates = new JSONObject();
        try {
            DataObject usmtBackupTemplateDO = OSDUsmtBackupUtil.getInstance().getUsmtBackupTemplateDO(usmtBackupID);
            Iterator<Row> templateRows = usmtBackupTemplateDO.getRows("DeploymentTemplate");
            while (templateRows.hasNext()) {
                Row templateRow = templateRows.next();
                String templateID = templateRow.get("TEMPLATE_ID").toString();
                String templateName = templateRow.get("TEMPLATE_NAME").toString();
                mappedTemplates.put(templateID, templateName);
            }
        } catch (Exception ex) {
            osdLogger.log(Level.WARNING, "Exception in getting mapped template details for usmt backup...", ex);
            throw ex;
        }
        return mappedTemplates;
    }

    /**
     * Maps MAC settings ID to its MAC address, resolving each address from its MAC_ADDRESS_ID with
     * one lookup per row.
     */
    private JSONObject getMappedMACSettingforUsmtBackup(Long usmtBackupID) throws Exception {
        JSONObject mappedMACSettings = new JSONObject();
        try {
            DataObject usmtBackupMACSettingsDO = OSDUsmtBackupUtil.getInstance().getUsmtBackupMACSettingsDO(usmtBackupID);
            Iterator<Row> macSettingRows = usmtBackupMACSettingsDO.getRows("MACToComputerSettings");
            while (macSettingRows.hasNext()) {
                Row macSettingRow = macSettingRows.next();
                String macSettingsID = macSettingRow.get("MAC_SETTINGS_ID").toString();
                Long macAddressID = Long.parseLong(macSettingRow.get("MAC_ADDRESS_ID").toString());
                String macAddress = OSDUtil.getInstance().getMACAddressFromId(macAddressID);
                mappedMACSettings.put(macSettingsID, macAddress);
            }
        } catch (Exception ex) {
            osdLogger.log(Level.WARNING, "Exception in getting mapped MAC Settings details for usmt backup...", ex);
            throw ex;
        }
        return mappedMACSettings;
    }

    /**
     * Sends the agent a profile request for a backup. For backup 7 on resource 42 with type 3 the
     * message is
     * {"UserProfileReq":{"PROFILE_REQ_TYPE":3,"USMT_BACKUP_ID":7,"OSD_RESOURCE_ID":42}}. The
     * resource ID is cast straight to Long from the backup row.
     */
    private void sendUSMTUserProfileReqtoAgent(Long usmtBackupID, int profileReqType) throws Exception {
        try {

            Long osdResourceID = (Long) OSDUsmtBackupUtil.getInstance().getUSMTBackupDetailsDO(usmtBackupID).getFirstRow("USMTBackupDetails").get("OSD_RESOURCE_ID");

            JSONObject requestObj = new JSONObject();
            JSONObject innerObj = new JSONObject();
            innerObj.put("PROFILE_REQ_TYPE", profileReqType);
            innerObj.put("USMT_BACKUP_ID", usmtBackupID);
            innerObj.put("OSD_RESOURCE_ID", osdResourceID);
            requestObj.put("UserProfileReq", innerObj);

            OSDAgentUtil.getInstance().sendDataToAgent(osdResourceID, requestObj.toString());
        } catch (Exception e) {
            osdLogger.log(Level.WARNING, "Exception in USMT User Profile Request JSON Formation...", e);
            throw e;
        }
    }

    /**
     * Starts backups on several computers. It checks the share and the computers first; the reply
     * always carries the validation results, and usmtBackupIDs is added only when every check
     * passes. The start itself, with the share, user settings, the add-to-computer-settings choice
     * and the resource IDs, is done by OSDUsmtBackupUtil.
     */
    private void startUSMTBackupMultiComputer(HttpServletRequest request, HttpServletResponse response) {
        try {
            // The creator recorded on the backups is the container's user principal name, so this
            // needs an authenticated request.
            String backupCreatedBy = request.getUserPrincipal().getName();
            Long shareRepositoryID = Long.parseLong(request.getParameter("shareRepositoryID"));
            Integer usmtUserSettings = Integer.parseInt(request.getParameter("USMT_USER_SETTINGS"));
            // Boolean.valueOf gives false for a missing or unrecognised value, so the
            // computer-settings choice defaults to off.
            Boolean addComputerSettingsState = Boolean.valueOf(request.getParameter("ADD_TO_COMPUTER_SETTINGS"));
            JSONArray osdResourceIDArray = new JSONArray(request.getParameter("osdResourceIDs"));
            osdLogger.log(Level.INFO, "Initiating Usmt Backup for osdResourceIDs : " + osdResourceIDArray.toString());
            JSONObject responseJSON = new JSONObject();
            if(validatePreRequirements(shareRepositoryID, osdResourceIDArray, responseJSON)) {
                JSONArray usmtBackupIDs = OSDUsmtBackupUtil.getInstance().startUSMTBackupMultiComputer(shareRepositoryID, usmtUserSettings, addComputerSettingsState, osdResourceIDArray, backupCreatedBy);
                osdLogger.log(Level.INFO, "Usmt Backup Initiation task completed BackupIDs : " + usmtBackupIDs.toString());
                responseJSON.put("usmtBackupIDs", usmtBackupIDs);
            }  else {
                osdLogger.log(Level.INFO, "Validate pre requirements result for Usmt Backup : " + responseJSON.toString());
            }
            response.getOutputStream().write(responseJSON.toString().getBytes(StandardCharsets.UTF_8));
            response.getOutputStream().flush();
        } catch (Exception e) {
            osdLogger.log(Level.WARNING, "Exception in initiating usmt backup for multiple computers...", e);
        }
    }

    /**
     * Checks that the share is free for a backup, that it is reachable, and that no chosen
     * computer is already backing up or imaging. All checks run even after one fails, so
     * responseJSON reports every reason at once. Returns true only when all four pass.
     */
    private boolean validatePreRequirements(Long shareRepositoryID, JSONArray osdResourceIDArray, JSONObject responseJSON) {
        try {
            JSONArray usmtBackupInprogressResources, imageInprogressResources;
            boolean isImageRepositoryAvailable, isImageRepositoryFreeForUsmtBackup;
            String validateShareReturnValue;
            Long osdResourceID;
            isImageRepositoryFreeForUsmtBackup = OSDUsmtBackupUtil.getInstance().isImageRepositoryFreeForUsmtBackup(shareRepositoryID);
            if(!isImageRepositoryFreeForUsmtBackup) {
                osdLogger.log(Level.WARNING, "Share Repository is not free to start Usmt Backup, Repository ID : ", shareRepositoryID);
            }
            DataObject shareRepositoryDO = OSDUtil.getInstance().getPersistence().get("ShareRepository", new Criteria(Column.getColumn("ShareRepository", "SHARE_REPOSITORY_ID"), shareRepositoryID, 0));
            // A missing repository row throws here, and the catch below turns that into false with
            // no share fields in responseJSON.
            Row shareRepositoryRow = shareRepositoryDO.getRow("ShareRepository");
            String saveLocation = shareRepositoryRow.get("STORAGE_LOCATION").toString();
            Long credentialID = (Long)shareRepositoryRow.get("SHARE_CREDENTIAL_ID");
            validateShareReturnValue = OSDShareRepository.getInstance().validateShare(saveLocation, credentialID, false, true);
            // validateShare returns the text "true" on success and an error message otherwise; the
            // text goes to the client unchanged as validateShareReturnValue.
            isImageRepositoryAvailable = validateShareReturnValue.equalsIgnoreCase("true");
            if(!isImageRepositoryAvailable) {
                osdLogger.log(Level.WARNING, "Share Repository is not accessible to start Usmt Backup Repository ID : {0} errorMsg : {1}", new Object[]{shareRepositoryID, validateShareReturnValue});
            }
            usmtBackupInprogressResources = new JSONArray();
            imageInprogressResources = new JSONArray();
            for(int i = 0; i < osdResourceIDArray.length(); i++) {
                osdResourceID = Long.parseLong(osdResourceIDArray.get(i).toString());
                // A computer already backing up is not also checked for imaging, so each computer
                // lands in at most one of the two lists.
                if(OSDUsmtBackupUtil.getInstance().isUSMTBackupInprogressInResource(osdResourceID)) {
                    osdLogger.log(Level.WARNING, "Usmt Backup inprogress in resource, osdResourceID : ", osdResourceID);
                    usmtBackupInprogressResources.put(osdResourceID);
                } else if(OSDImagingUtil.getInstance().isImagingProgressInResource(osdResourceID)) {
                    osdLogger.log(Level.WARNING, "Image creation inprogress in resource, osdResourceID : ", osdResourceID);
                    imageInprogressResources.put(osdResourceID);
                }
            }
            responseJSON.put("isImageRepositoryAvailable", isImageRepositoryAvailable);
            responseJSON.put("validateShareReturnValue", validateShareReturnValue);
            responseJSON.put("isImageRepositoryFreeForUsmtBackup", isImageRepositoryFreeForUsmtBackup);
            responseJSON.put("usmtBackupInprogressResources", usmtBackupInprogressResources);
            responseJSON.put("imageInprogressResources", imageInprogressResources);
            if (isImageRepositoryAvailable && isImageRepositoryFreeForUsmtBackup && (usmtBackupInprogressResources.length() == 0) && (imageInprogressResources.length() == 0)) {
                return true;
            }
            osdLogger.log(Level.WARNING, "Exiting usmt backup creation task");
            return false;
        } catch (Exception e) {
            osdLogger.log(Level.WARNING, "Exception occurred in validatePreRequirements...", e);
            return false;
        }
    }

    private void startUSMTBackupSingleComputer(HttpServletRequest request, HttpServletResponse response) {
        try {
            String backupCreatedBy = request.getUserPrincipal().getName();
            Long currentTimeMillis = System.currentTimeMillis();
            Long shareRepositoryID = Long.parseLong(request.getParameter("shareRepositoryID"));
            Integer usmtUserSettings = Integer.parseInt(request.getParameter("USMT_USER_SETTINGS"));

            Long osdResourceID = Long.parseLong(request.getParameter("resID"));
            DataObject osdResourceDO = OSDUtil.getInstance().getOSDResourceDO(osdResourceID);
            String computerName = osdResourceDO.getFirstRow("OSDResource").get("COMPUTER_NAME").toString();

            Date currentDate = new Date(currentTimeMillis);
            DateFormat dataFormat = new SimpleDateFormat("ddMMMyyyy_HH-mm-ss");
            String usmtBackupName = computerName + "_" + dataFormat.format(currentDate);
            int lastUsmtVersion = 0;

            DataObject usmtBackupProcessDO = OSDUtil.getInstance().getPersistence().constructDataObject();
            Row usmtBackupDetailsRow = new Row("USMTBackupDetails");

            DataObject usmtResourceDetailsDO = OSDUsmtBackupUtil.getInstance().getUSMTResouceDetailsDO(osdResourceID);
            if(usmtResourceDetailsDO.isEmpty()) {
                Row usmtResourceDetailsRow = new Row("USMTResourceDetails");
                usmtResourceDetailsRow.set("OSD_RESOURCE_ID", osdResourceID);
                usmtResourceDetailsRow.set("LAST_USMT_VERSION", lastUsmtVersion+1);
                usmtBackupProcessDO.addRow(usmtResourceDetailsRow);
            }else {
                Row usmtResourceDetailsRow = usmtResourceDetailsDO.getRow("USMTResourceDetails");
                lastUsmtVersion = Integer.parseInt(usmtResourceDetailsRow.get("LAST_USMT_VERSION").toString());
                usmtResourceDetailsRow.set("LAST_USMT_VERSION", lastUsmtVersion+1);
                usmtResourceDetailsDO.updateRow(usmtResourceDetailsRow);
                OSDUtil.getInstance().getPersistence().update(usmtResourceDetailsDO);
            }

            Row usmtBackupVersionDetailsRow = new Row("USMTBackupVersionDetails");
            usmtBackupVersionDetailsRow.set("OSD_RESOURCE_ID", osdResourceID);
            usmtBackupVersionDetailsRow.set("STATUS", 1);
            usmtBackupVersionDetailsRow.set("USMT_VERSION", lastUsmtVersion+1);
            usmtBackupProcessDO.addRow(usmtBackupVersionDetailsRow);

            usmtBackupDetailsRow.set("USMT_BACKUP_ID", usmtBackupVersionDetailsRow.get("USMT_BACKUP_ID"));
            usmtBackupDetailsRow.set("OSD_RESOURCE_ID",osdResourceID);
            usmtBackupDetailsRow.set("USMT_BACKUP_NAME", usmtBackupName);
            usmtBackupDetailsRow.set("USMT_LOCATION_ID", shareRepositoryID);
            usmtBackupDetailsRow.set("USMT_USER_SETTINGS", usmtUserSettings);
            usmtBackupDetailsRow.set("BACKUP_CREATED_BY",backupCreatedBy);
            usmtBackupDetailsRow.set("BACKUP_INITIATED_TIME",currentTimeMillis);
            usmtBackupDetailsRow.set("LAST_UPDATED_TIME",currentTimeMillis);
            usmtBackupDetailsRow.set("USMT_BACKUP_MODE", 1);
            usmtBackupDetailsRow.set("IS_USMT_FILE_AVAILABLE",false);
            usmtBackupProcessDO.addRow(usmtBackupDetailsRow);

            JSONObject usmtBackupSettings = new JSONObject();
            usmtBackupSettings.put("OSD_RESOURCE_ID", osdResourceID);
            usmtBackupSettings.put("CLIENT_ID", osdResourceID);
            usmtBackupSettings.put("USMT_BACKUP_ID", usmtBackupVersionDetailsRow.get("USMT_BACKUP_ID"));

            JSONArray userProfilesSelectedArray = new JSONArray();
            String[] userProfiles = request.getParameter("userProfilesSelected").split("###");
            for(String userProfile : userProfiles) {
                if(userProfile != null && (!userProfile.equals(""))) {
                    String[] userProfileValues = userProfile.split("@@@");
                    JSONObject innerObj = new JSONObject();
                    JSONObject outerObj = new JSONObject();
                    innerObj.put("USER_NAME", userProfileValues[0]);
                    innerObj.put("GROUP_NAME", userProfileValues[1]);
                    innerObj.put("IS_DOMAIN_USER", userProfileValues[2]);
                    innerObj.put("DOMAIN_NAME", userProfileValues[3]);
                    innerObj.put("DOMAIN_DNS_NAME", userProfileValues[4]);
                    innerObj.put("TOTAL_SIZE", userProfileValues[5]);
                    outerObj.put("UserAccount", innerObj);
                    userProfilesSelectedArray.put(outerObj);
                }
            }
            usmtBackupSettings.put("UserAccounts", userProfilesSelectedArray);
            JSONArray diskPropertiesArray = new JSONArray();
            JSONObject diskProperties = new JSONObject();
            JSONObject innerobj = new JSONObject();
            innerobj.put("BIOS_MODE", request.getParameter("BIOS_MODE"));
            innerobj.put("HARD_DISK_SIZE", request.getParameter("HARD_DISK_SIZE"));
            innerobj.put("DISK_DRIVE_TYPE", request.getParameter("DISK_DRIVE_TYPE"));
            innerobj.put("SECURE_BOOT", request.getParameter("SECURE_BOOT"));
            innerobj.put("PARTITION_STYLE", request.getParameter("PARTITION_STYLE"));
            diskProperties.put("0", innerobj);
            diskPropertiesArray.put(diskProperties);
            usmtBackupSettings.put("DISK_PROPERTIES", diskPropertiesArray);
            Hashtable<String, Object> parsedJson = (Hashtable<String, Object>) (JSONParser.getInstance().parseJson(usmtBackupSettings, new Hashtable<>()));
            OSDUsmtBackupUtil.getInstance().startUSMTBackup(parsedJson);
            JSONObject responseJSON = new JSONObject();
            responseJSON.put("usmtBackupID", usmtBackupVersionDetailsRow.get("USMT_BACKUP_ID").toString());
            response.addHeader("Content-Type", "application/json");
            response.getOutputStream().print(responseJSON.toString());
            response.getOutputStream().flush();
        } catch (Exception e) {
            osdLogger.log(Level.WARNING, "Exception in initiating usmt backup...", e);
        }

    }

    /**
     * Loads the complete backup record together with its computer, manufacturer, model, share,
     * branch office, disk details and error code, and copies them into request attributes for the
     * details page, together with the start time, duration, progress, profile details and remarks.
     * Exceptions are logged and not rethrown.
     */
    private void showUsmtBackupDetails(HttpServletRequest request) throws Exception {
        try {
            Long usmtBackupID = Long.parseLong(request.getParameter("usmtBackupID"));

            DataObject usmtBackupDetailsDO = OSDUsmtBackupUtil.getInstance().getCompleteUSMTBackupDetailsDO(new Criteria(Column.getColumn("USMTBackupDetails", "USMT_BACKUP_ID"), usmtBackupID, 0));

            request.setAttribute("computerName", usmtBackupDetailsDO.getFirstValue("OSDResource", "COMPUTER_NAME"));
            request.setAttribute("domainName", usmtBackupDetailsDO.getFirstValue("OSDResource", "COMPUTER_DOMAIN_NAME"));
            request.setAttribute("macAddress", usmtBackupDetailsDO.getFirstValue("OSDResource", "MAC_ADDRESS"));
            request.setAttribute("ipAddress", usmtBackupDetailsDO.getFirstValue("OSDResource", "IP_ADDRESS"));
            request.setAttribute("MANUFACTURER_NAME", usmtBackupDetailsDO.getFirstValue("Manufacturer", "MANUFACTURER_NAME"));
            request.setAttribute("MODEL_NAME", usmtBackupDetailsDO.getFirstValue("Model", "MODEL_NAME"));
            String usmtBackupName = usmtBackupDetailsDO.getFirstValue("USMTBackupDetails", "USMT_BACKUP_NAME").toString();
            request.setAttribute("usmtBackupName", usmtBackupName);
            request.setAttribute("osName", usmtBackupDetailsDO.getFirstValue("USMTBackupDetails", "CAPTURED_OS"));
            // Architecture codes are compared with OSDConstants: the 64-bit code shows the AMD_64
            // message, the 32-bit code the X_86 message, and any other value shows "--".
            int architecture = Integer.parseInt(usmtBackupDetailsDO.getFirstValue("OSDResource", "OS_ARCHITECTURE").toString());
            if (architecture == OSDConstants.OS_ARCHITECTURE_64) {
                request.setAttribute("architecture", I18N.getMsg("osd.media.common.AMD_64", new Object[0]));
            } else if (architecture == OSDConstants.OS_ARCHITECTURE_32) {
                request.setAttribute("architecture", I18N.getMsg("osd.media.common.X_86", new Object[0]));
            } else {
                request.setAttribute("architecture", "--");
            }

            request.setAttribute("serviceTag", usmtBackupDetailsDO.getFirstValue("OSDResource", "SERIAL_NUMBER"));
            request.setAttribute("ramSize", usmtBackupDetailsDO.getFirstValue("OSDResource", "RAM_SIZE"));
            String usmtBackupLocation = usmtBackupDetailsDO.getFirstValue("ShareRepository", "STORAGE_LOCATION").toString();
            // The backup file path is the share location, the backup name, "USMT" and "USMT.MIG",
            // adding a backslash only when the location lacks a trailing one: "D:\Backups" and
            // "D:\Backups\" both give "D:\Backups\PC1_x\USMT\USMT.MIG" for backup PC1_x.
            if (usmtBackupLocation.lastIndexOf('\\') == usmtBackupLocation.length() - 1) {
                usmtBackupLocation = usmtBackupLocation + usmtBackupName + '\\' + "USMT" + '\\' + "USMT.MIG";
            } else {
                usmtBackupLocation = usmtBackupLocation + '\\' + usmtBackupName + '\\' + "USMT" + '\\' + "USMT.MIG";
            }
            request.setAttribute("usmtBackupLocation", usmtBackupLocation);
            request.setAttribute("usmtBackupLocationID", usmtBackupDetailsDO.getFirstValue("USMTBackupDetails", "USMT_LOCATION_ID"));
            request.setAttribute("usmtBackupFileSize", usmtBackupDetailsDO.getFirstValue("USMTBackupDetails", "USMT_BACKUP_FILE_SIZE"));
            request.setAttribute("createdBy", usmtBackupDetailsDO.getFirstValue("USMTBackupDetails", "BACKUP_CREATED_BY"));
            request.setAttribute("BRANCH_OFFICE_NAME", usmtBackupDetailsDO.getFirstValue("BranchOfficeDetails", "BRANCH_OFFICE_NAME"));
            request.setAttribute("isUsmtFileAvailable", usmtBackupDetailsDO.getFirstValue("USMTBackupDetails", "IS_USMT_FILE_AVAILABLE"));
            request.setAttribute("USMT_USER_SETTINGS", usmtBackupDetailsDO.getFirstValue("USMTBackupDetails", "USMT_USER_SETTINGS"));
            request.setAttribute("ADD_TO_COMPUTER_SETTINGS", usmtBackupDetailsDO.getFirstValue("USMTBackupDetails", "ADD_TO_COMPUTER_SETTINGS"));
            request.setAttribute("BIOS_MODE", usmtBackupDetailsDO.getFirstValue("USMTComputerDetails", "BIOS_MODE"));
            request.setAttribute("HARD_DISK_SIZE", usmtBackupDetailsDO.getFirstValue("USMTComputerDetails", "HARD_DISK_SIZE"));
            // The stored disk drive type is an ID; its display name is looked up in DiskDriveType
            // before being set.
            request.setAttribute("DISK_DRIVE_TYPE", OSDUtil.getInstance().getDiskDriveType((Long) usmtBackupDetailsDO.getFirstValue("USMTComputerDetails", "DISK_DRIVE_TYPE")).getFirstValue("DiskDriveType", "DISK_DRIVE_NAME").toString());
			request.setAttribute("SECURED_BOOT_MODE", usmtBackupDetailsDO.getFirstValue("USMTComputerDetails", "SECURE_BOOT"));
			request.setAttribute("DISK_STYLE", usmtBackupDetailsDO.getFirstValue("USMTComputerDetails", "DISK_STYLE"));

            request.setAttribute("PROCESSOR_NAME", usmtBackupDetailsDO.getFirstValue("OSDResource", "PROCESSOR_NAME"));

            Long todayStart = (Long) Utils.getStartAndEndDates("today").get("startDate");
            Long yesterdayStart = (Long) Utils.getStartAndEndDates("yesterday").get("startDate");

            Long initTime = (Long) usmtBackupDetailsDO.getFirstValue("USMTBackupDetails", "BACKUP_INITIATED_TIME");
            String timeStr = "";
            // Same start-time text as the refresh handler: strict comparisons against the starts
            // of today and yesterday, else the event time format.
            if (initTime > todayStart) {
                timeStr = I18N.getMsg("osd.common.TODAY", new Object[0]) + ", " + Utils.getTime(initTime, "hh:mm a");
            } else if (initTime > yesterdayStart) {
                timeStr = I18N.getMsg("osd.common.YESTERDAY", new Object[0]) + ", " + Utils.getTime(initTime, "hh:mm a");
            } else {
                timeStr = Utils.getEventTime(initTime);
            }
            request.setAttribute("initiatedTime", timeStr);
            long duration;
            Long createdTime = (Long) usmtBackupDetailsDO.getFirstValue("USMTBackupDetails", "BACKUP_CREATED_TIME");
            // -1 again marks an unfinished backup, whose duration runs up to now.
            if (createdTime == -1) {
                duration = System.currentTimeMillis() - initTime;
            } else {
                duration = createdTime - initTime;
            }

	        // Same duration text as the refresh handler, so both views of a backup show matching
	        // values.
	        long days = duration / (24 * 60 * 60 * 1000);
	        long hours = duration / (60 * 60 * 1000);
	        long mins = (duration / (60 * 1000)) % 60;
	        long secs = (duration / (1000)) % 60;
	        String durationStr = "";
	        if (days > 1) {
		        durationStr += days + " " + I18N.getMsg("osd.common.DAYS", new Object[0]) + " ";
	        } else if (days == 1) {
		        durationStr += days + " " + I18N.getMsg("osd.common.DAY", new Object[0]) + " ";
	        }

            if (hours > 0) {
                if (hours == 1) {
                    durationStr = hours + " " + I18N.getMsg("osd.common.HOUR", new Object[0]) + " ";
                } else {
                    durationStr = hours + " " + I18N.getMsg("osd.common.HOURS", new Object[0]) + " ";
                }
            }
            if (mins > 1) {
                durationStr += mins + " " + I18N.getMsg("osd.common.MINUTES", new Object[0]) + " ";
            } else if (mins == 1) {
                durationStr += mins + " " + I18N.getMsg("osd.common.MINUTE", new Object[0]) + " ";
            }

            if (secs > 0) {
                durationStr += secs + " " + I18N.getMsg("osd.common.SECONDS", new Object[0]) + " ";
            }

            if (durationStr.isEmpty()) {
                durationStr = "0 " + I18N.getMsg("osd.common.SECOND", new Object[0]);
            }
            request.setAttribute("duration", durationStr);
            request.setAttribute("dur", duration);
            int usmtBackupStatus = (int) usmtBackupDetailsDO.getFirstValue("USMTBackupDetails", "USMT_BACKUP_STATUS");
            request.setAttribute("usmtBackupStatus", usmtBackupStatus);

            Criteria usmtBackupCriteria = new Criteria(Column.getColumn("USMTBackupInProgress", "USMT_BACKUP_ID"), usmtBackupID, 0);
            DataObject inProgressDO = OSDUtil.getInstance().getPersistence().get("USMTBackupInProgress", usmtBackupCriteria);

            JSONArray userProfilesArray = new JSONArray();
            Iterator<Row> backupInprogressRowItr = inProgressDO.getRows("USMTBackupInProgress");
            while (backupInprogressRowItr.hasNext()) {
                Row backupInprogressRow = backupInprogressRowItr.next();
                // The -1 user ID row fills the overall attributes; the other rows become per-user
                // progress entries.
                if (Long.parseLong(backupInprogressRow.get("USMT_BACKUP_USER_ID").toString()) == -1L) {
                    request.setAttribute("overallCompletedPercent", backupInprogressRow.get("COMPLETED_PERCENT"));
                    request.setAttribute("overallPhase", OSDUsmtBackupUtil.getInstance().getUSMTPhaseValue(Integer.parseInt(backupInprogressRow.get("CURRENT_PHASE").toString())));
                } else {
                    JSONObject userObj = new JSONObject();
                    userObj.put("COMPLETED_PERCENT", backupInprogressRow.get("COMPLETED_PERCENT"));
                    userObj.put("CURRENT_PHASE", OSDUsmtBackupUtil.getInstance().getUSMTPhaseValue(Integer.parseInt(backupInprogressRow.get("CURRENT_PHASE").toString())));
                    userObj.put("USMT_BACKUP_USER_ID", backupInprogressRow.get("USMT_BACKUP_USER_ID"));
                    userProfilesArray.put(userObj);
                }
            }
            // The per-user progress array is converted by JSONParser and its "head" entry is
            // stored as a string for the page.
            request.setAttribute("UserProfileProgress", JSONParser.getInstance().parseJson(userProfilesArray, new Hashtable<>()).get("head").toString());

            DataObject backupUserProfileRelDO = OSDUsmtBackupUtil.getInstance().getBackupUserProfileRelDO(usmtBackupID);
            // Profile details are passed through the same JSONParser conversion, but stored as the
            // "head" object rather than as a string.
            request.setAttribute("UsmtUserProfileDetails", (JSONParser.getInstance().parseJson(OSDUsmtBackupUtil.getInstance().getUserProfileDetailsForUSMTBackupUI(backupUserProfileRelDO), new Hashtable<>()).get("head")));

            String readKbUrl = "";
            // The KB link rule matches the refresh handler: only with status 0 and an error-code
            // table, under "IMAGE CREATION".
            if (usmtBackupStatus == 0 && usmtBackupDetailsDO.containsTable("USMTBackupErrorCode")) {
                int errorCode = Integer.parseInt(usmtBackupDetailsDO.getFirstValue("USMTBackupErrorCode", "SYSTEM_ERROR_CODE").toString());
                readKbUrl = OSDUtil.getInstance().getReadKBForErrorCode(errorCode, "IMAGE CREATION");
            }
            request.setAttribute("usmtBackupRemarks", usmtBackupDetailsDO.getFirstValue("USMTBackupDetails", "REMARKS") + readKbUrl);
        } catch (Exception ex) {
            osdLogger.log(Level.WARNING, "Exception in showUsmtBackupDetails : ", ex);
        }
    }
}
