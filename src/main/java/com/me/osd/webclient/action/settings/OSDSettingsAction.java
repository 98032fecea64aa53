/*
 * Serves the OS deployment settings, user and credential screens as a Struts action: execute reads
 * the actionToCall parameter and hands the request to one private handler per value. A handler
 * either fills request attributes and returns a forward for a view to render, or writes a
 * plain-text or JSON answer straight to the response and returns null so Struts renders nothing
 * more. The real work is passed to singleton utilities such as OSDUtil, OSDDeploymentUtil and
 * SoMADUtil. The class holds no state except its logger. Many handlers log and swallow their
 * errors; others rethrow them, and execute's catch then sends the user to the osdError forward.
 */
package com.me.osd.webclient.action.settings;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.i18n.I18N;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.me.devicemanagement.framework.server.admin.CredentialManager;
import com.me.devicemanagement.framework.server.admin.DomainHandler;
import com.me.devicemanagement.framework.server.common.DMApplicationHandler;
import com.me.devicemanagement.framework.server.customer.CustomerInfoUtil;
import com.me.devicemanagement.framework.server.eventlog.DCEventLogUtil;
import com.me.devicemanagement.framework.server.exception.SyMException;
import com.me.devicemanagement.framework.server.factory.ApiFactoryProvider;
import com.me.devicemanagement.framework.server.util.DMIAMEncoder;
import com.me.devicemanagement.framework.server.util.SoMADUtil;
import com.me.devicemanagement.framework.webclient.common.SYMClientUtil;
import com.me.devicemanagement.onpremise.server.metrack.METrackerUtil;
import com.me.devicemanagement.onpremise.server.util.SyMUtil;
import com.me.devicemanagement.onpremise.winaccess.ADAccessProvider;
import com.me.osd.server.admin.OSDCredentialManager;
import com.me.osd.server.admin.OSDShareRepository;
import com.me.osd.server.constants.OSDConstants;
import com.me.osd.server.license.OSDLicenseImpl;
import com.me.osd.server.util.DCOSDUtil;
import com.me.osd.server.util.OSDDeploymentUtil;
import com.me.osd.server.util.OSDImagingUtil;
import com.me.osd.server.util.OSDPEMediaUtil;
import com.me.osd.server.util.OSDRemoteOfficeUtil;
import com.me.osd.server.util.OSDTaskConfigUtil;
import com.me.osd.server.util.OSDUtil;
import com.me.osd.server.util.OSDWebClientUtil;
import com.me.osd.winaccess.OSDWinAccessProvider;

import java.io.IOException;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.struts.action.Action;
import org.apache.struts.action.ActionForm;
import org.apache.struts.action.ActionForward;
import org.apache.struts.action.ActionMapping;
import org.json.JSONObject;

/**
 * Each public entry point takes the request and response of one call and keeps nothing between
 * calls, so handlers depend only on request parameters and the singleton utilities they call.
 */
public class OSDSettingsAction extends Action {

    /**
     * Every handler logs through this one named logger, so all messages from this action show up
     * together with other output under the same logger name.
     */
    private Logger logger = Logger.getLogger("OSDLogger");

    @Override
    public ActionForward execute(ActionMapping mapping, ActionForm form, HttpServletRequest request, HttpServletResponse response) {
        try {
            // A switch on a String throws NullPointerException when actionToCall is missing; the
            // catch below turns that into the osdError forward.
            String actionToCall = request.getParameter("actionToCall");
            switch (actionToCall) {
                case "addOrModifyCredential":
                    return addOrUpdateCredential(request, response);
                case "showCredentialDetails":
                    return showCredentials(request, response, mapping);
                case "hideShareAccessMsg":
                    hideShareAccessMessage(request);
                    // A null forward with nothing written leaves an empty response; the caller
                    // only needs the per-user flag to be stored.
                    return null;
                case "toggleOSDMsg":
                    hideOSDFeatureMsg(request);
                    return null;
                case "showComputers":
                    return showComputers(request, response, mapping);
                case "unblockPort":
                    return unBlockPort(request, response);
                case "showAddUser":
                    return showAddUser(request, response, mapping);
                case "addNewUser":
                    return addNewUser(request, response, mapping);
                case "deleteUser":
                    return deleteUser(request, response);
                case "ListDomains":
                    response.setContentType("application/json");
                    // The managed-domain list is written as JSON directly, and the content type is
                    // set before the writer is obtained so the body carries it.
                    response.getWriter().print(OSDUtil.getInstance().getManagedDomainJson(null));
                    return null;
                case "getShareFreeSpace":
                    return getShareFreeSpace(request, response);
                case "updateCredentialsInComputersPage":
                    // A missing domainName makes trim throw, and execution goes to the osdError
                    // forward instead of returning JSON.
                    String domainName = request.getParameter("domainName").trim();
                    response.addHeader("Content-Type", "application/json");
                    response.getWriter().print(OSDUtil.getInstance().getRootCredentialDetailsForDomain(domainName));
                    return null;
                case "showOSDSettings":
                    return showOSDSettings(request, response, mapping);
                case "changeOSDSetting":
                    return updateOSDSettings(request, response);
                case "changeServerIPAddress":
                    return updateServerIPAddress(request, response);
                case "downloadImageCreatorZip":
                    return downloadImageCreatorComponentsZIP(request, response);
                case "downloadBranchOfficeZip":
                    return downloadBranchOfficeComponentsZIP(request, response);
                case "getMediaStatus":
                    return setIpPeMediaVersionMsgBox(request, response, mapping);
                case "getDomainDetails":
                    return setDomainDetails(request, response, mapping);
                case "getOSDDetails":
                    return getOSDInfoForCustomer(response);
                case "stopPXEService":
                    return togglePXEServerState(request, response);
                case "removeDomainFromOSD":
                    return removeDomainMappingsFromOSD(request, response);
                case "changeAutoDriverCollectionSetting":
                    return updateAutoDriverCollectionStatus(request, response);
                case "computerNameADAllow":
                    return toggleAdCheckState(request, response);
                case "waitTimeForManualComputername":
                    return updateWaitTimeForManualComputerName(request, response);
                case "addDomain":
                    return addDomian(request, response, mapping);
                case "featureRequest":
                    // The feature-request box uses the same message-box forward as the PE media
                    // status check and differs only in the attributes the utility sets.
                    OSDWebClientUtil.getInstance().showFeatureRequestMsgBox(request, CustomerInfoUtil.getInstance().getCustomerId());
                    return mapping.findForward("PE_MEDIA_MESSAGE_BOX");
                default:
                    // Any value that matches no case, including a misspelled one, ends up on the
                    // error view.
                    return mapping.findForward("osdError");
            }
        } catch (Exception exp) {
            // Catches both failures raised here and exceptions that handlers rethrow, so a broken
            // handler still produces a rendered error page.
            logger.log(Level.WARNING, "Exception while showing OSDeployer tab...", exp);
            return mapping.findForward("osdError");
        }
    }

    /**
     * Prepares the add-domain view. When no AD managed domain exists yet, it pre-fills the domain
     * of the machine this server runs on; otherwise it only echoes the navigation parameters.
     */
    private ActionForward addDomian(HttpServletRequest request, HttpServletResponse response, ActionMapping mapping) {
        String goBack = request.getParameter("goBack");
        String previousDomainName = request.getParameter("previousDomainName");
        String fromPage = request.getParameter("fromPage");
        // The navigation parameters go back to the view as they were received, null included, so
        // the form can return to the page it was opened from.
        request.setAttribute("goBack",goBack);
        request.setAttribute("previousDomainName",previousDomainName);
        request.setAttribute("fromPage",fromPage);
        // Starts as false and becomes true only after the server is confirmed to belong to a
        // domain and its controller was looked up.
        request.setAttribute("isDomainPresent",false);
        try {
            // The criteria select managed domains whose IS_AD_DOMAIN column holds true; an empty
            // result means no AD domain is configured, and only then does the server lookup run.
            Criteria domainCri = new Criteria(Column.getColumn("ManagedDomain", "IS_AD_DOMAIN"), true, 0);
            DataObject domainDO = SoMADUtil.getInstance().getManagedDomainsDO(domainCri);
            if (domainDO.isEmpty()) {
                HashMap<String, Object> serverInfo = OSDUtil.getInstance().getServerDetailsHash();
                String serverComputerName = serverInfo.get("SERVER_MAC_NAME").toString();
                Hashtable<String, String> serverDetails = OSDWinAccessProvider.getInstance().getMachineDomainDetails(serverComputerName);
                // Boolean.valueOf gives false for a missing IsDomain entry or any text other than
                // "true", so the controller lookup is skipped in those cases.
                if (Boolean.valueOf(serverDetails.get("IsDomain"))) {
                    Hashtable<String, String> domainDetails = OSDWinAccessProvider.getInstance().getDomainControllerDetails(serverDetails.get("DomainName"));
                    request.setAttribute("domainControllerName", domainDetails.get("DomainControllerName"));
                    request.setAttribute("isDomainPresent",true);
                }
                // The domain and DNS names are set even when the server is not a domain member, so
                // the form still shows whatever the lookup returned.
                request.setAttribute("domainName", serverDetails.get("DomainName"));
                request.setAttribute("domainDNSName", serverDetails.get("DomainDNSName"));
            }
        } catch (Exception e) {
            // A failed lookup is logged at INFO only; the view still opens, with isDomainPresent
            // false and no pre-filled values.
            logger.log(Level.INFO, "Exception while getting server domain and controller details ", e);
        }
        return mapping.findForward("addDomain");
    }

    private ActionForward updateWaitTimeForManualComputerName(HttpServletRequest request, HttpServletResponse response) {
        try {
            String waitTimeInMinutes = request.getParameter("time");
            // The time parameter is stored as received, with no check that it is numeric; on
            // success the client gets "true", on failure an empty body.
            OSDUtil.getInstance().updateOSDParameter("MANUAL_COMPUTER_NAME_WAIT_TIME_IN_MINS", waitTimeInMinutes);
            response.getWriter().print("true");
        } catch (Exception e) {
            logger.log(Level.WARNING, "Exception in updating wait time for manual computer name : ", e);
        }
        return null;
    }

    /**
     * Stores the status parameter as the automatic driver collection setting and answers "true";
     * on failure the exception is rethrown so execute shows the error view.
     */
    private ActionForward updateAutoDriverCollectionStatus(HttpServletRequest request, HttpServletResponse response) throws Exception {
        try {
            String status = request.getParameter("status");
            OSDUtil.getInstance().updateOSDParameter("AUTOMATIC_DRIVER_COLLECTION", status);
            response.getWriter().print("true");
            return null;
        } catch (Exception e) {
            logger.log(Level.WARNING, "Exception in updateAutoDriverCollectionStatus() : ", e);
            throw e;
        }
    }

    /**
     * Starts or stops the PXE server Windows service. It runs the command only when the current
     * service state differs from the one asked for, and answers "true" or "false".
     */
    private ActionForward togglePXEServerState(HttpServletRequest request, HttpServletResponse response) throws Exception {
        try {
            // Boolean.valueOf returns true only for "true" in any case, so a missing or other
            // isStop value is read as a start request.
            Boolean isStopOperation = Boolean.valueOf(request.getParameter("isStop"));
            boolean isDone = true;
            // Example: isStop=true while the service is already stopped matches neither branch, so
            // no command runs and isDone stays true, giving "true".
            if (isStopOperation && OSDUtil.getInstance().checkWindowsServiceState("ManageEngine OS Deployer PXE Server")) {
                // The stored running-state flag is changed only when the command exits with 0;
                // otherwise the response says "false".
                isDone = OSDUtil.getInstance().tftpBatCmd(" -p");
                if (isDone) {
                    OSDUtil.getInstance().changeOSDSetting("PXE_SERVER_RUNNING_STATE", "false", false);
                }
            } else if (!isStopOperation && !OSDUtil.getInstance().checkWindowsServiceState("ManageEngine OS Deployer PXE Server")) {
                // The start path mirrors the stop path: the tftpBatCmd argument changes, and the
                // stored state becomes "true" only if the command reports success.
                isDone = OSDUtil.getInstance().tftpBatCmd(" -t");
                if (isDone) {
                    OSDUtil.getInstance().changeOSDSetting("PXE_SERVER_RUNNING_STATE", "true", false);
                }
            }
            response.getWriter().print(String.valueOf(isDone));
            return null;
        } catch (Exception e) {
            logger.log(Level.WARNING, "Exception in togglePXEServerState() : ", e);
            throw e;
        }
    }

    private ActionForward toggleAdCheckState(HttpServletRequest request, HttpServletResponse response) throws Exception {
        try {
            // Any value other than "true" (case-insensitive), including a missing one, stores
            // "false" for the AD check on computer names.
            boolean allowADCheck = Boolean.valueOf(request.getParameter("allowADCheck"));
            if (allowADCheck) {
                OSDUtil.getInstance().updateOSDParameter("COMPUTER_AD_CHECK", "true");
            } else {
                OSDUtil.getInstance().updateOSDParameter("COMPUTER_AD_CHECK", "false");
            }
            // "true" is written once either update completes, so the client learns only that no
            // exception occurred, not which value was stored.
            response.getWriter().print("true");
            return null;
        } catch (Exception e) {
            logger.log(Level.WARNING, "Exception in togglePXEServerState() : ", e);
            throw e;
        }
    }

    private ActionForward removeDomainMappingsFromOSD(HttpServletRequest request, HttpServletResponse response) throws Exception {
        try {
            // A missing domainName makes trim throw, which is logged and rethrown to execute.
            String domainName = request.getParameter("domainName").trim();
            // The body is the text of removeDomainFromOSD's result with "true" written right after
            // it, in one response.
            response.getWriter().print(OSDUtil.getInstance().removeDomainFromOSD(domainName));
            response.getWriter().print("true");
            return null;
        } catch (Exception e) {
            logger.log(Level.WARNING, "Exception in removeDomainMappingsFromOSD() : ", e);
            throw e;
        }
    }

    /**
     * Streams a generated image creator ZIP for one remote office as an attachment. Failures are
     * only logged, so the client may get an empty or partial download.
     */
    private ActionForward downloadImageCreatorComponentsZIP(HttpServletRequest request, HttpServletResponse response) {
        try {
            // The click is counted before any parameter is read, so a download that later fails is
            // still counted.
            OSDUtil.getInstance().addOrUpdatePageClickCount("OS_DEPLOYMENT", "DOWNLOAD_IMAGE_CREATOR");
            String agentInstallType = request.getParameter("agentInstallType");
            if (agentInstallType == null || agentInstallType.isEmpty()) {
                agentInstallType = "download";
            }
            // The ro parameter is required; when it is missing or not numeric, Long.valueOf throws
            // and the handler ends after logging.
            Long remoteOfficeID = Long.valueOf(request.getParameter("ro"));
            // Every character that is not an ASCII letter or digit is removed; for example, an
            // office named "Branch #2 (East)" gives the file name OSDImageCreator_Branch2East.zip.
            String zipFileName = "OSDImageCreator_" + DCOSDUtil.getInstance().getRemoteOfficeName(remoteOfficeID).replaceAll("[^A-Za-z0-9]", "");
            // The stream is fetched before the headers are set; the headers still take effect
            // because nothing is written until the ZIP bytes are ready.
            OutputStream out = response.getOutputStream();
            response.setHeader("Pragma", "public");
            response.setHeader("Cache-Control", "must-revalidate, post-check=0, pre-check=0");
            response.setHeader("Expires", "0");
            // setHeader replaces the earlier Cache-Control value, so the response goes out with
            // "public" only.
            response.setHeader("Cache-Control", "public");
            response.setHeader("Content-Description", "File Transfer");
            response.setContentType("application/zip");
            response.setHeader("Content-Transfer-Encoding", "binary");
            response.setHeader("Content-Disposition", "attachment; filename=" + zipFileName + ".zip");
            // The whole ZIP is built in memory as one byte array and written in one call, after
            // which the stream is flushed and closed.
            out.write(OSDUtil.getInstance().createDynamicImageCreatorZip(remoteOfficeID, agentInstallType));
            out.flush();
            out.close();
        } catch (Exception e) {
            logger.log(Level.WARNING, "Exception in downloading image creator components zip...", e);
        }
        return null;
    }

    /**
     * Streams a generated ZIP for one branch office. Only IOException is caught here, so a bad
     * numeric id or a missing branch office name goes on to execute and the osdError forward.
     */
    private ActionForward downloadBranchOfficeComponentsZIP(HttpServletRequest request, HttpServletResponse response) {
        try {
            // customerID and branchOfficeID must both be numeric; Long.parseLong throws
            // NumberFormatException for a missing or non-numeric value.
            Long customerID = Long.parseLong(request.getParameter("customerID"));
            Long branchOfficeID = Long.parseLong(request.getParameter("branchOfficeID"));
            String branchOfficeName = request.getParameter("branchOfficeName");
            OSDUtil.getInstance().addOrUpdatePageClickCount("OS_DEPLOYMENT", "DOWNLOAD_BRANCH_OFFICE");
            OutputStream out = response.getOutputStream();
            response.setHeader("Pragma", "public");
            response.setHeader("Cache-Control", "must-revalidate, post-check=0, pre-check=0");
            response.setHeader("Expires", "0");
            response.setHeader("Cache-Control", "public");
            response.setHeader("Content-Description", "File Transfer");
            response.setContentType("application/zip");
            response.setHeader("Content-Transfer-Encoding", "binary");
            // The file name is the branch office name with every non-alphanumeric character
            // stripped; for example, "HQ-1 West" gives HQ1West.zip.
            response.setHeader("Content-Disposition", "attachment; filename=" + branchOfficeName.replaceAll("[^A-Za-z0-9]", "") + ".zip");
            out.write(OSDRemoteOfficeUtil.getInstance().createDynamicBranchOfficeZip(branchOfficeID, branchOfficeName, customerID));
            out.flush();
            out.close();
        } catch (IOException e) {
            logger.log(Level.WARNING, "Exception in downloading branch office components zip...", e);
        }
        return null;
    }

    private ActionForward updateOSDSettings(HttpServletRequest request, HttpServletResponse response) {
        try {
            String settingType = request.getParameter("settingType");
            String settingValue = request.getParameter("settingValue");
            // Any setting type and value from the request are passed straight through, with the
            // third argument set to true, which differs from the PXE state update that passes
            // false.
            OSDUtil.getInstance().changeOSDSetting(settingType, settingValue, true);
            // "true" is printed only when the change did not throw; on failure the body stays
            // empty.
            response.getWriter().print(true);
        } catch (Exception e) {
            logger.log(Level.WARNING, "Exception in updating OSD settings...", e);
        }
        return null;
    }

    private ActionForward updateServerIPAddress(HttpServletRequest request, HttpServletResponse response) {
        try {
            // A missing serverIPFromUI parameter makes trim throw; the error is logged and the
            // client gets an empty body.
            String serverIPFromUI = request.getParameter("serverIPFromUI").trim();
            // The client gets whatever saveOSDServerIP returns, converted to text by print.
            response.getWriter().print(OSDUtil.getInstance().saveOSDServerIP(serverIPFromUI));
        } catch (Exception e) {
            logger.log(Level.WARNING, "Exception in updating OSD settings...", e);
        }
        return null;
    }

    /**
     * Collects the current OSD setting values as request attributes and picks the settings view.
     * The tab parameter and the product type together decide which forward is used.
     */
    private ActionForward showOSDSettings(HttpServletRequest request, HttpServletResponse response, ActionMapping mapping) throws Exception {
        logger.log(Level.INFO, "Entering showOSDSettings");
        try {
            OSDWebClientUtil.getInstance().showFeatureRequestMsgBox(request, CustomerInfoUtil.getInstance().getCustomerId());
            request.setAttribute("isSecureCommEnabled", OSDUtil.getInstance().getSecureCommunicationStatus());
            // The PXE running flag comes from the live Windows service state, not from the stored
            // PXE_SERVER_RUNNING_STATE value.
            request.setAttribute("isPXERunning", OSDUtil.getInstance().checkWindowsServiceState("ManageEngine OS Deployer PXE Server"));
            request.setAttribute("serverIPFromDB", OSDUtil.getInstance().getServerIPFromDB());
            request.setAttribute("isAutoDriverCollectionEnabled", OSDUtil.getInstance().getAutomaticDriverCollection());
            request.setAttribute("isADAllowed", OSDUtil.getInstance().getAdCheckValue());
            request.setAttribute("waitingTimeforComputername", OSDUtil.getInstance().getWaitTimeforManualComputerName());
            request.setAttribute("isUSMTExpirePass", OSDUtil.getInstance().getUSMTExpirePasswordStatus());
            request.setAttribute("usmtUserPassword", OSDUtil.getInstance().getUSMTDefaultUserPassword());
            String tabComponent = request.getParameter("tab");
            boolean isOSDProduct = CustomerInfoUtil.isOSDProduct();
            // Gives the default tab when no admin tab is requested: "Admin" in the standalone OSD
            // product, "OSDeployer" when OSD is a module of a larger product.
            request.setAttribute("selectedTab", isOSDProduct ? "Admin" : "OSDeployer");
            request.setAttribute("module", "OSDSettings");
            request.setAttribute("selectedTreeElem", "Settings");
            // tab=admin (case-insensitive) overrides the product-based choice; for example, it
            // opens adminOSDSettings with selectedTab "Admin" even outside the standalone product.
            if (tabComponent != null && tabComponent.equalsIgnoreCase("admin")) {
                request.setAttribute("selectedTab", "Admin");
                request.setAttribute("tab", "admin");
                return mapping.findForward("adminOSDSettings");
            }else{
                 return mapping.findForward(isOSDProduct ? "showOSDSettings" : "dcOSDshowOSDSettings");
            }
        } catch (Exception e) {
            logger.log(Level.WARNING, "Exception in showing OSD Settings...", e);
            throw e;
        }
    }

    /**
     * Answers with JSON describing a share's free space. The space is measured through an image
     * creator resource, or directly when res is -1.
     */
    private ActionForward getShareFreeSpace(HttpServletRequest request, HttpServletResponse response) {
        try {
            Long shareID = Long.valueOf(request.getParameter("shareID"));
            String isImageRepo = request.getParameter("isImageRepo");
            // When the flag is missing it is treated as "false"; any other value is later parsed
            // with Boolean.valueOf.
            if (isImageRepo == null) {
                isImageRepo = "false";
            }
            response.setContentType("application/json");
            Long osdResourceID = Long.valueOf(request.getParameter("res"));
            // osdResourceID is unboxed for the comparison with -1, so the check compares values,
            // not Long object identity.
            if (osdResourceID != -1) {
                response.getWriter().print(OSDShareRepository.getInstance().getShareFreeSpaceFromImageCreator(osdResourceID, shareID, Boolean.valueOf(isImageRepo)));
            } else {
                response.getWriter().print(OSDShareRepository.getInstance().getShareFreeSpaceInfo(shareID, Boolean.valueOf(isImageRepo)));
            }
        } catch (Exception e) {
            logger.log(Level.WARNING, "Exception in getting share free space...", e);
        }
        return null;
    }

    private ActionForward deleteUser(HttpServletRequest request, HttpServletResponse response) {
        try {
            // A missing or non-numeric userID makes parseLong throw; the error is logged and no
            // "true" is written.
            Long userID = Long.parseLong(request.getParameter("userID"));
            OSDDeploymentUtil.getInstance().deleteDeploymentUser(userID);
            response.getWriter().print(true);
        } catch (Exception ex) {
            logger.log(Level.WARNING, "Exception in deletinf user...", ex);
        }
        return null;
    }

    /**
     * Adds a deployment user after validation, and writes the add result or a localized hint as
     * plain text.
     */
    private ActionForward addNewUser(HttpServletRequest request, HttpServletResponse response, ActionMapping mapping) {
        try {
            String userName = request.getParameter("userName").trim();
            String password = request.getParameter("password").trim();
            String groupName = request.getParameter("groupName").trim();
            // Every parameter is trimmed first, so a missing one throws NullPointerException; the
            // error is logged and the response stays empty.
            boolean isComplexPassword = Boolean.parseBoolean(request.getParameter("complexPassword").trim());
            // The account check runs before the length checks, so a name that fails it gets
            // USERNAME_EXISTS even if it is also too long.
            if (OSDDeploymentUtil.getInstance().validateUserAccount(userName, groupName)) {
                // User names must be 1 to 20 characters after trimming; a 21-character name gets
                // VALID_USER_NAME_HINT.
                if (userName.length() > 0 && userName.length() < 21) {
                    // Passwords must be 1 to 126 characters after trimming; leading and trailing
                    // spaces are removed before the password is stored.
                    if (password.length() > 0 && password.length() < 127) {
                        response.getWriter().print(OSDDeploymentUtil.getInstance().addDeploymentUser(userName, password, groupName, isComplexPassword));
                    } else {
                        response.getWriter().print(I18N.getMsg("osd.deployment.template.VALID_PASSWORD_HINT"));
                    }
                } else {
                    response.getWriter().print(I18N.getMsg("osd.deployment.template.VALID_USER_NAME_HINT"));
                }
            } else {
                response.getWriter().print(I18N.getMsg("osd.common.USERNAME_EXISTS"));
            }
        } catch (Exception e) {
            logger.log(Level.WARNING, "Exception in adding new user...", e);
        }
        return null;
    }

    private ActionForward showAddUser(HttpServletRequest request, HttpServletResponse response, ActionMapping mapping) {
        // The domain list is built only when macSettingsId is present, and only then are AD
        // domains made available to the view.
        String macAddressId = request.getParameter("macSettingsId");
        if (macAddressId != null) {
            request.setAttribute("macSettingsId", macAddressId);
            List<Properties> domainList = OSDUtil.getInstance().getManagedDomainDOProps();
            List<Properties> adDomainList = new ArrayList<>();
            for (Properties domain : domainList) {
                // Entries without isADDomain, or with any value other than "true", are left out of
                // the list.
                if (Boolean.valueOf(domain.getProperty("isADDomain"))) {
                    adDomainList.add(domain);
                }
            }
            request.setAttribute("domainList", adDomainList);
        }
        // The user list is always set, whether or not a MAC settings id was given.
        request.setAttribute("UsersList", OSDDeploymentUtil.getInstance().getDeploymentUsersDOProps());
        return mapping.findForward("showAddUser");
    }

    private ActionForward unBlockPort(HttpServletRequest request, HttpServletResponse response) throws Exception {
        try {
            String protocol = request.getParameter("protocol");
            // A missing protocol makes trim throw; the exception is rethrown and the error view is
            // shown.
            if ("webSocket".equalsIgnoreCase(protocol.trim())) {
                logger.log(Level.INFO, "Entering unblockWSPort...");
                response.getWriter().print(OSDUtil.getInstance().openWebSocketPort());
                response.getWriter().close();
            } else if ("tftpPort".equalsIgnoreCase(protocol.trim())) {
                logger.log(Level.INFO, "Entering unblockTFTPPort...");
                // Port 69 is the standard TFTP port; the client gets the result of the firewall
                // call as text.
                response.getWriter().print(OSDUtil.getInstance().openFirewallPort(69));
                response.getWriter().close();
            }
            // A protocol other than webSocket or tftpPort writes nothing and returns null, leaving
            // an empty response.
            return null;
        } catch (Exception e) {
            logger.log(Level.WARNING, "Exception in unBlocking TFTP port...", e);
            throw e;
        }
    }

    private ActionForward showComputers(HttpServletRequest request, HttpServletResponse response, ActionMapping mapping) throws Exception {
        logger.log(Level.INFO, "Entering showComputers...");
        try {
            // The computer list and the managed domain list are loaded on every call; addedDomain
            // is passed back as received.
            request.setAttribute("ComputerList", OSDUtil.getInstance().getOSDResourceDOProps(null));
            request.setAttribute("ManagedDomainList", OSDUtil.getInstance().getManagedDomainDOProps());
            request.setAttribute("addedDomain", request.getParameter("addedDomain"));
            return mapping.findForward("selectComputer");
        } catch (Exception e) {
            logger.log(Level.WARNING, "Exception in showing computers...", e);
            throw e;
        }
    }

    private void hideShareAccessMessage(HttpServletRequest request) {
        try {
            // The flag is stored per user, so hiding the message affects only the currently
            // logged-in user.
            Long userID = ApiFactoryProvider.getAuthUtilAccessAPI().getUserID();
            SyMUtil.updateUserParameter(userID, "OSD_SHARE_ACCESS_MSG", "true");
        } catch (Exception e) {
            logger.log(Level.WARNING, "Exception in updating share access message status...", e);
        }
    }

    public void hideOSDFeatureMsg(HttpServletRequest request) {
        try {
            Long userID = ApiFactoryProvider.getAuthUtilAccessAPI().getUserID();
            // Works like hideShareAccessMessage but stores a different per-user parameter,
            // OSD_FEATURE_MSG.
            SyMUtil.updateUserParameter(userID, "OSD_FEATURE_MSG", "true");
        } catch (Exception e) {
            logger.log(Level.WARNING, "Exception in updating feature message status...", e);
        }
    }

    /**
     * <p>
     * This method will add or modify the credential depending on the credential
     * ID.<br>
     * If the credential ID is <code>null</code>, then the credential properties
     * will be added into the database and if it is not <code>null</code> then
     * it is a modify credential operation which will be modifying the
     * credential data in database with new data. For AD credentials the
     * password is validated against the domain first.
     * </p>
     *
     * @param request - {@link HttpServletRequest} request.
     * @return null; the result is written to the response as JSON.
     */
    private ActionForward addOrUpdateCredential(HttpServletRequest request, HttpServletResponse response) {
        // When the parameter is missing, String.valueOf turns it into the text "null"; JSON
        // parsing then fails, and the catch below logs it without writing a response.
        Object credentialData = request.getParameter("CredentialData");
        try {
            logger.log(Level.INFO, "Entering addOrModifyCredential...");
            JSONObject credJSON = new JSONObject(String.valueOf(credentialData));
            Map<String, Object> credMap = SyMUtil.jsonToMap(credJSON);
            // An empty JSON object writes nothing, so the client gets an empty body instead of a
            // JSON result.
            if (credMap.isEmpty()) {
                logger.log(Level.SEVERE, "Cannot add or modify credential data, Data received is empty..");
                return null;
            }
            // The presence of CREDENTIALID decides between update and add; a non-numeric value
            // makes parseLong throw and the request is logged and dropped.
            Long credentialID = credMap.get("CREDENTIALID") != null ? Long.parseLong(credMap.get("CREDENTIALID").toString()) : null;
            Properties credProps = new Properties();
            String credentialName = (String) credMap.get("CREDENTIALNAME");
            String userName = (String) credMap.get("USERNAME");
            String password = (String) credMap.get("PASSWORD");
            String credType = (String) credMap.get("CREDENTIALTYPE");
            String description = (String) credMap.get("DESCRIPTION");
            String domainName = (String) credMap.get("DOMAINNAME");
            credProps.put("CredentialName", credentialName);
            credProps.put("UserName", userName);
            // A password is passed on only when one was sent; an update without a password leaves
            // it out of the properties.
            if (password != null) {
                credProps.put("PassWord", password);
            }
            // 301 = AD, 302 = workgroup, anything else 303
            credProps.put("CredentialType", String.valueOf(credType.equalsIgnoreCase("AD") ? 301
                    : (credType.equalsIgnoreCase("WG") ? 302 : 303)));
            credProps.put("DomainName", domainName);
            if (description != null && !description.equals("")) {
                credProps.put("Description", description);
            }
            credProps.put("CustomerID", CustomerInfoUtil.getInstance().getCustomerId());
            Long credId = null;
            // This failure text is the default answer; it is replaced only after a successful save
            // or by a domain validation error.
            String displayMessage = I18N.getMsg("osd.common.CREDENTIAL_ADD_PROBLEM");
            Boolean verifyRes = Boolean.TRUE;
            // AD credentials are checked against the domain when a new password is given, or when
            // an existing credential is updated without one.
            if (credType.equalsIgnoreCase("AD") && (password != null || credentialID != null)) {
                try {
                    // On an update without a password, the stored encrypted password is read and
                    // decrypted with its recorded encryption type, so the current password is
                    // validated.
                    if (password == null) {
                        DataObject credDO = new CredentialManager().getCredentialDO(new Criteria(Column.getColumn("Credential", "CREDENTIAL_ID"), credentialID, 0));
                        password = ApiFactoryProvider.getCryptoAPI().decrypt((String) credDO.getFirstValue("Credential", "CRD_PASSWORD"), Integer.parseInt(credDO.getFirstValue("Credential", "CRD_ENC_TYPE").toString()));
                    }
                    Properties domainProps = SoMADUtil.getInstance().getManagedDomainInfo(domainName);
                    // The check runs only for a known managed domain flagged as AD; otherwise
                    // verifyRes stays true and the credential is saved without checking.
                    if (domainProps != null && (boolean) domainProps.get("IS_AD_DOMAIN")) {
                        String adDomainName = domainProps.getProperty("AD_DOMAIN_NAME");
                        String dcName = domainProps.getProperty("DC_NAME");
                        Boolean isSSL = (Boolean) domainProps.get("USE_SSL");
                        Integer portNo = (Integer) domainProps.get("PORT_NO");
                        int errorCode = ADAccessProvider.getInstance().validatePasswordWithErrorCode(domainName, adDomainName, dcName, userName, password, isSSL, portNo);
                        // A non-zero code from the directory check is turned into a readable
                        // message, and the save is skipped.
                        if (errorCode != 0) {
                            displayMessage = DomainHandler.getInstance().getErrorMessageForErrorID(errorCode);
                            verifyRes = Boolean.FALSE;
                        }
                    }
                } catch (Exception ex) {
                    // Any failure during validation, such as a missing stored credential or a
                    // missing domain property, blocks the save and keeps the default failure text.
                    verifyRes = Boolean.FALSE;
                    logger.log(Level.SEVERE, "Exception in validating the password for domain " + domainName, ex);
                }
            }
            if (verifyRes) {
                CredentialManager crMgr = new OSDCredentialManager();
                if (credentialID != null) {
                    logger.log(Level.INFO, "Updating credential of credential name " + credentialName + " with " + "userName " + userName + " and credential type " + credType);
                    credProps.put("CredentialID", credentialID);
                    credId = crMgr.addOrUpdateCredential(credProps);
                    // If the save returns no id, the earlier failure text is kept instead of the
                    // update success text.
                    displayMessage = credId == null ? displayMessage : I18N.getMsg("osd.common.CREDENTIAL_UPDATE_SUCCESS", new Object[]{credentialName});
                } else {
                    logger.log(Level.INFO, "Adding credential of credential name " + credentialName + " with " + "userName " + userName + " and credential type " + credType);
                    // Adding requires a password; without one the handler returns before writing
                    // any JSON, so the client gets an empty body.
                    if (password == null) {
                        logger.log(Level.SEVERE, "Cannot add credential, since password is not given..");
                        return null;
                    }
                    credId = crMgr.addOrUpdateCredential(credProps);
                    displayMessage = credId == null ? displayMessage : I18N.getMsg("osd.common.CREDENTIAL_SUCCESS", new Object[]{credentialName});
                }
                // An audit event is recorded only when the save returned an id; its argument joins
                // the credential name and the login name with "@@@".
                if (credId != null) {
                    String loginName = SYMClientUtil.getCurrentlyLoggedInUserName(request);
                    DCEventLogUtil.getInstance().addEvent(4001, loginName, null, "osd.common.CREDENTIAL_MODIFIED_BY", credentialName + "@@@" + loginName, false, CustomerInfoUtil.getInstance().getCustomerId());
                }
            }
            // Always reports three fields; for example, a rejected AD password gives isSuccess
            // false, credentialID "null" from string concatenation, and the directory error
            // message.
            JSONObject outputJSON = new JSONObject();
            outputJSON.put("isSuccess", credId != null);
            outputJSON.put("credentialID", credId + "");
            outputJSON.put("displayMessage", displayMessage);
            response.getWriter().print(outputJSON);
        } catch (Exception ex) {
            logger.log(Level.SEVERE, "IOException in addOrModifyCredential", ex);
        }
        return null;
    }

    /**
     * <p>
     * This method will show the credential details and its properties in the
     * view component of MVC implementation. show all the credentials details
     * present along with it. if the credential ID is <code>null</code> then the
     * user is about to add a new credential..
     * </p>
     *
     * @param request - {@link HttpServletRequest} request. @param response -
     * {@link HttpServletResponse} response. @param mapping - {@link  ActionMapping}
     * mapping.
     *
     * @return {@link ActionForward} to the credentials page, or null when no
     * credential exists for the given ID.
     *
     * @throws Exception
     */
    private ActionForward showCredentials(final HttpServletRequest request, final HttpServletResponse response, ActionMapping mapping) throws Exception {
        logger.log(Level.INFO, "Entering showCredentialDetails...");
        Object credentialID = request.getParameter("credential_id");
        // A non-numeric credential_id makes parseLong throw outside the try below, so it goes to
        // execute and the error view.
        credentialID = credentialID != null ? Long.parseLong(credentialID.toString()) : credentialID;
        try {
            if (credentialID != null) {
                DataObject credentialDO = new OSDCredentialManager().getCredentialDO(new Criteria(Column.getColumn("Credential", "CREDENTIAL_ID"), credentialID, 0));
                // An unknown credential id returns null with nothing written, so the client gets
                // an empty response, not the credentials page.
                if (credentialDO.isEmpty()) {
                    logger.log(Level.SEVERE, "CredentialDO is empty for the credential ID " + credentialID);
                    return null;
                }
                Row credRow = credentialDO.getRow("Credential");
                // The credential row is used to fetch its domain mapping rows; when a mapping
                // exists, the view is told the linked domain and whether this is the domain's root
                // account.
                DataObject domainCredDO = SyMUtil.getPersistence().get("ManagedDomainCredentialRel", credRow);
                if (!domainCredDO.isEmpty()) {
                    Long domainId = (Long) domainCredDO.getFirstValue("ManagedDomainCredentialRel", "DOMAINRESOURCE_ID");
                    DataObject domainDO = SoMADUtil.getInstance().getManagedDomainsDO(new Criteria(Column.getColumn("ManagedDomain", "RESOURCE_ID"), domainId, 0));
                    request.setAttribute("SelectedDomain", (String) domainDO.getFirstValue("Resource", "NAME"));
                    // IS_ROOT is stored as an integer, and only 1 counts as a root account.
                    request.setAttribute("rootAccCred", (int) domainCredDO.getFirstValue("ManagedDomainCredentialRel", "IS_ROOT") == 1);
                }
                Properties props = SyMUtil.getRowAsProp(credRow);
                // "--" marks empty remarks and is removed so the form shows a blank field; missing
                // remarks make equals throw, and the generic catch below handles it.
                if (props.get("REMARKS").equals("--")) {
                    props.remove("REMARKS");
                }
                request.setAttribute("CredentialProps", props);
            } else {
                logger.log(Level.INFO, "Showing Add Credential Window...");
            }
            request.setAttribute("allCredentials", new OSDCredentialManager().getCredentialDOProps());
            request.setAttribute("allDomains", SoMADUtil.getInstance().getAllManagedDomains(null));
            String reqFrom = null;
            String fromDomain = null;
            // requestContains is checked before the parameters are read, so trim never runs on a
            // missing isFrom or fromDomain parameter.
            if (OSDUtil.getInstance().requestContains(request.getParameterNames(), "isFrom")) {
                reqFrom = request.getParameter("isFrom").trim();
            }
            if (OSDUtil.getInstance().requestContains(request.getParameterNames(), "fromDomain")) {
                fromDomain = request.getParameter("fromDomain").trim();
            }
            // Share and driver flows pass their full context through the credential page, so the
            // view can go back to the calling form with its fields filled.
            if ((reqFrom != null) && ((reqFrom.equalsIgnoreCase("shareRepo")) || (reqFrom.equalsIgnoreCase("driverRepo")) || (reqFrom.equalsIgnoreCase("driverLibrary")))) {
                String driverName = request.getParameter("driverName");
                String sharePath = request.getParameter("sharePath");
                String shareName = request.getParameter("shareName");
                String fileType = request.getParameter("fileType");
                String filePath = request.getParameter("filePath");
                boolean isNew = Boolean.valueOf(request.getParameter("isNewShare"));
                boolean goback = Boolean.valueOf(request.getParameter("showgoBack"));
                boolean isDForm = Boolean.valueOf(request.getParameter("isDForm"));
                request.setAttribute("isDForm", isDForm);
                request.setAttribute("reqFrom", reqFrom);
                request.setAttribute("driverName", driverName);
                request.setAttribute("sharePath", sharePath);
                request.setAttribute("shareName", shareName);
                request.setAttribute("fileType", fileType);
                request.setAttribute("isFilePath", filePath);
                request.setAttribute("isNewShare", isNew);
                request.setAttribute("showgoback", goback);
                request.setAttribute("ipAddress", request.getParameter("ipAddress"));
                request.setAttribute("fqdn", request.getParameter("fqdn"));
                request.setAttribute("computerName", request.getParameter("computerName"));
            } else if ((reqFrom != null) && ((reqFrom.equalsIgnoreCase("editOU")))) {
                request.setAttribute("reqFrom", reqFrom);
                boolean goback = Boolean.valueOf(request.getParameter("showgoBack"));
                request.setAttribute("showgoback", goback);
            } else if ((reqFrom != null) && ((reqFrom.equalsIgnoreCase("createShare")))) {
                request.setAttribute("reqFrom", reqFrom);
                boolean goback = Boolean.valueOf(request.getParameter("showgoBack"));
                String createShareName = request.getParameter("createShareName");
                String folderLocation = request.getParameter("folderLocation");
                String sharePath = request.getParameter("sharePath");
                String shareName = request.getParameter("shareName");
                Boolean isconfigureDriverRepo = Boolean.parseBoolean(request.getParameter("isconfigureDriverRepo"));
                String createShareCredentialId = request.getParameter("createShareCredentialId");
                // selectCredential must be numeric; otherwise parseLong throws, the attributes
                // below are skipped, and the generic catch still lets the page open.
                Long selectCredentialId = Long.parseLong(request.getParameter("selectCredential"));
                request.setAttribute("showgoback", goback);
                request.setAttribute("createShareName", createShareName);
                request.setAttribute("folderLocation", folderLocation);
                request.setAttribute("sharePath", sharePath);
                request.setAttribute("selectCredential", selectCredentialId);
                request.setAttribute("shareName", shareName);
                request.setAttribute("createShareCredentialId", createShareCredentialId);
                request.setAttribute("isconfigureDriverRepo", isconfigureDriverRepo);
                request.setAttribute("ipAddress", request.getParameter("ipAddress"));
                request.setAttribute("fqdn", request.getParameter("fqdn"));
                request.setAttribute("computerName", request.getParameter("computerName"));
            }
            // When opened from a domain form, the values already entered, including the password,
            // are returned as attributes so the credential form can be pre-filled.
            if ((fromDomain != null) && fromDomain.equalsIgnoreCase("true")) {
                request.setAttribute("credentialName", request.getParameter("credentialName"));
                request.setAttribute("domainTypeSelected", request.getParameter("domainTypeSelected"));
                request.setAttribute("domainNameSelected", request.getParameter("domainNameSelected"));
                request.setAttribute("userName", request.getParameter("userName"));
                request.setAttribute("password", request.getParameter("password"));
                request.setAttribute("description", request.getParameter("description"));
                request.setAttribute("fillCredentialInfo", true);
            }
            // The edit-share context is added whenever editShare is present, whatever the isFrom
            // value.
            if (request.getParameter("editShare") != null) {
                request.setAttribute("editShare", request.getParameter("editShare"));
                String sharePath = request.getParameter("sharePath");
                String shareName = request.getParameter("shareName");
                String credential = request.getParameter("shareCredential");
                String shareID = request.getParameter("shareID");
                String editShareType = request.getParameter("editShareType");
                request.setAttribute("editShareType", editShareType);
                request.setAttribute("shareName", shareName);
                request.setAttribute("sharepath", sharePath);
                request.setAttribute("shareCredential", credential);
                request.setAttribute("shareID", shareID);
            }
        } catch (DataAccessException ex) {
            logger.log(Level.SEVERE, "Exception in getting the managed credential DO of credential ID " + credentialID, ex);
        } catch (SyMException ex) {
            logger.log(Level.SEVERE, "Exception in converting the rows as properties for credential ID " + credentialID, ex);
        } catch (Exception ex) {
            logger.log(Level.SEVERE, "Exception in getting all the credentials for credential id" + credentialID, ex);
        }
        // shareType is set outside the try, so it reaches the view even after a failure above.
        if (request.getParameter("shareType") != null) {
            request.setAttribute("shareType", request.getParameter("shareType"));
        }
        return mapping.findForward("showcredentials");
    }

    /**
     * Writes a pipe-delimited usage summary of licence limits, created objects and deployed
     * machines, followed by a tracking id.
     */
    private ActionForward getOSDInfoForCustomer(HttpServletResponse response) throws Exception {
        try {
            // A null licence count is reported as "unlimited", the same as an explicit unlimited
            // value in any case.
            String licensedServerCount = ((OSDLicenseImpl) OSDLicenseImpl.class.newInstance()).getLicensedMachineCount(OSDConstants.SERVER_OS_STATUS);
            if (licensedServerCount == null || licensedServerCount.equalsIgnoreCase("unlimited")) {
                licensedServerCount = "unlimited";
            }
            String licensedWorkStationCount = ((OSDLicenseImpl) OSDLicenseImpl.class.newInstance()).getLicensedMachineCount(OSDConstants.DESKTOP_OS_STATUS);
            if (licensedWorkStationCount == null || licensedWorkStationCount.equalsIgnoreCase("unlimited")) {
                licensedWorkStationCount = "unlimited";
            }
            int deployedServerMachineCount = OSDDeploymentUtil.getInstance().getDeployedMACCount(OSDConstants.SERVER_OS_STATUS);
            int deployedWorkStationCount = OSDDeploymentUtil.getInstance().getDeployedMACCount(OSDConstants.DESKTOP_OS_STATUS);
            // A count of -1 from the deployment lookup is reported as 0, so the summary never
            // shows a negative machine count.
            deployedWorkStationCount = deployedWorkStationCount == -1 ? 0 : deployedWorkStationCount;
            deployedServerMachineCount = deployedServerMachineCount == -1 ? 0 : deployedServerMachineCount;
            int createdImageCount = OSDImagingUtil.getInstance().getImageSuccessCount();
            int createdDeploymentTemplateCount = OSDDeploymentUtil.getInstance().getDeploymentTemplateCount();
            int createdDeployImageCount = OSDTaskConfigUtil.getInstance().getTaskCount();
            int createdBootableMediaCount = OSDPEMediaUtil.getInstance().getMediaSuccessCount();
            // For example, with 5 server licences and unlimited workstations the text begins
            // "|lwk-unlimited|lsr-5|img-" and ends with "meTr-" followed by the tracking id.
            String customerOSDUsedDetails = "|";
            customerOSDUsedDetails += "lwk-" + licensedWorkStationCount + "|";
            customerOSDUsedDetails += "lsr-" + licensedServerCount + "|";
            customerOSDUsedDetails += "img-" + createdImageCount + "|";
            customerOSDUsedDetails += "dtmp-" + createdDeploymentTemplateCount + "|";
            customerOSDUsedDetails += "dimg-" + createdDeployImageCount + "|";
            customerOSDUsedDetails += "bm-" + createdBootableMediaCount + "|";
            customerOSDUsedDetails += "dsr-" + deployedServerMachineCount + "|";
            customerOSDUsedDetails += "dwk-" + deployedWorkStationCount + "|";
            String meTrID = METrackerUtil.getMEDCTrackId();
            customerOSDUsedDetails += "meTr-" + meTrID;
            PrintWriter out = response.getWriter();
            out.print(customerOSDUsedDetails);
        } catch (Exception e) {
            // The exception is joined to the message as text, so only its toString is logged,
            // without a stack trace.
            logger.log(Level.WARNING, "Exception getOSDInfoForCustomer() : " + e);
        }
        return null;
    }

    /**
     * The utility fills the message-box attributes for the server IP and PE media version;
     * failures are rethrown so execute shows the error view.
     */
    public ActionForward setIpPeMediaVersionMsgBox(HttpServletRequest request, HttpServletResponse response, ActionMapping actionMapping) throws Exception {
        try {
            OSDWebClientUtil.getInstance().setServerIPMediaVersionMessage(request, CustomerInfoUtil.getInstance().getCustomerId());
            return actionMapping.findForward("PE_MEDIA_MESSAGE_BOX");
        } catch (Exception ex) {
            logger.log(Level.WARNING, "Exception in setIpPeMediaVersionMsgBox : ", ex);
            throw ex;
        }
    }

    /**
     * Loads one managed domain for the modify-domain view, by RESOURCE_ID if present or else by
     * domainName. The view is forwarded to even when nothing is found or loading fails.
     */
    public ActionForward setDomainDetails(HttpServletRequest request, HttpServletResponse response, ActionMapping mapping) throws Exception {
        try {
            Properties props = null;
            String domainName = request.getParameter("domainName");
            String resID = request.getParameter("RESOURCE_ID");
            if (resID != null) {
                // A non-numeric RESOURCE_ID throws; the catch below logs it, and the view opens
                // without domainDetails.
                Long resourceID = new Long(resID);
                props = (Properties) constructDomainProps(resourceID);
            } else if (domainName != null) {
                props = (Properties) constructDomainProps(domainName);
            }
            if (props != null) {
                // The actionToPerform chosen by constructDomainProps is replaced here: "edit" by
                // default, or "editAndSelectComputers" when both a user name and a password are
                // non-empty.
                props.put("actionToPerform", "edit");
                props.put("currentPage", "editCredPage");
                if (props.get("USER_NAME") != null && (!props.get("USER_NAME").equals("")) && (props.get("PASSWORD") != null) && (!props.get("PASSWORD").equals(""))) {
                    props.put("actionToPerform", "editAndSelectComputers");
                    String encodedUsrName = (String) props.get("USER_NAME");
                    props.setProperty("USER_NAME", encodedUsrName);
                }
                // In the MDM product the domain is always shown as AD, and isShowAD "No" tells the
                // view to hide that choice.
                if (DMApplicationHandler.isMdmProduct()) {
                    props.put("IS_AD_DOMAIN", "true");
                    request.setAttribute("isShowAD", "No");
                }
                if (props.get("DOMAIN_NETBIOS_NAME") != null) {
                    // The NetBIOS name and NAME are HTML-attribute encoded before they reach the
                    // view, because the view places them inside attributes.
                    String encodedDomainName = DMIAMEncoder.encodeHTMLAttribute((String) props.get("DOMAIN_NETBIOS_NAME"));
                    props.put("DOMAIN_NETBIOS_NAME", encodedDomainName);
                }
                if (props.get("NAME") != null) {
                    String encodedName = DMIAMEncoder.encodeHTMLAttribute((String) props.get("NAME"));
                    props.put("NAME", encodedName);
                }
                request.setAttribute("domainDetails", props);
                String domParam = request.getParameter("domParam");
                // domParam is passed on only when it is non-empty.
                if (domParam != null && (!domParam.equals(""))) {
                    request.setAttribute("domParam", domParam);
                }
            }
        } catch (Exception exp) {
            logger.log(Level.WARNING, "Exception in setDomainDetails : ", exp);
        }
        return mapping.findForward("modifyDomain");
    }

    /**
     * Adds tree-building flags and a next action to a domain's stored properties, looked up by
     * resource id. Null, empty and "--" all count as an unset value.
     */
    private Properties constructDomainProps(Long resourceID) throws Exception {
        Properties props = (Properties) DomainHandler.getInstance().getDomainInfo(resourceID);
        String adDomainName = (String) props.get("AD_DOMAIN_NAME");
        String dcName = (String) props.get("DC_NAME");
        String userName = (String) props.get("USER_NAME");
        String password = (String) props.get("PASSWORD");
        // The current domain details are set before the flags below are added.
        SoMADUtil.getInstance().setCurrentDomainDetails(props);
        // Both tree flags start as "false", so at most one of them becomes "true".
        props.put("buildADTree", "false");
        props.put("buildWGTree", "false");
        // An AD tree needs a controller, a user name and a password all set; IS_AD_DOMAIN is then
        // forced to "true".
        if ((dcName != null && !dcName.equals("") && !dcName.equals("--")) && (userName != null && !userName.equals("") && !userName.equals("--")) && (password != null && !password.equals("") && !password.equals("--"))) {
            props.put("buildADTree", "true");
            props.put("IS_AD_DOMAIN", "true");
        } else if ((dcName == null || dcName.equals("") || dcName.equals("--")) && (userName != null && !userName.equals("") && !userName.equals("--")) && (password != null && !password.equals("") && !password.equals("--"))) {
            props.put("buildWGTree", "true");
            props.put("IS_AD_DOMAIN", "false");
        }
        // Example: a controller set but no user name gives buildADTree "false" and actionToPerform
        // "showComputer"; adding a user name and password gives "showComputerAndEditCred".
        if ((adDomainName != null && !adDomainName.equals("") && !adDomainName.equals("--")) || (dcName != null && !dcName.equals("") && !dcName.equals("--")) || (userName != null && !userName.equals("") && !userName.equals("--")) || (password != null && !password.equals("") && !password.equals("--"))) {
            if ((userName != null && !userName.equals("") && !userName.equals("--")) && (password != null && !password.equals("") && !password.equals("--"))) {
                props.put("actionToPerform", "showComputerAndEditCred");
            } else {
                props.put("actionToPerform", "showComputer");
            }
        } else {
            props.put("actionToPerform", "showComputer");
            // When all four values are unset, the current domain details are set again, now with
            // the added keys.
            SoMADUtil.getInstance().setCurrentDomainDetails(props);
        }
        return props;
    }

    /**
     * Does the same for a lookup by name, except that it does not set the current domain details a
     * second time when all values are unset.
     */
    private Properties constructDomainProps(String domainName) throws SyMException, Exception {
        Properties props = (Properties) DomainHandler.getInstance().getDomainInfo(domainName);
        String adDomainName = (String) props.get("AD_DOMAIN_NAME");
        String dcName = (String) props.get("DC_NAME");
        String userName = (String) props.get("USER_NAME");
        String password = (String) props.get("PASSWORD");
        SoMADUtil.getInstance().setCurrentDomainDetails(props);
        props.put("buildADTree", "false");
        props.put("buildWGTree", "false");
        if ((dcName != null && !dcName.equals("") && !dcName.equals("--")) && (userName != null && !userName.equals("") && !userName.equals("--")) && (password != null && !password.equals("") && !password.equals("--"))) {
            props.put("buildADTree", "true");
            props.put("IS_AD_DOMAIN", "true");
        } else if ((dcName == null || dcName.equals("") || dcName.equals("--")) && (userName != null && !userName.equals("") && !userName.equals("--")) && (password != null && !password.equals("") && !password.equals("--"))) {
            props.put("buildWGTree", "true");
            props.put("IS_AD_DOMAIN", "false");
        }
        if ((adDomainName != null && !adDomainName.equals("") && !adDomainName.equals("--")) || (dcName != null && !dcName.equals("") && !dcName.equals("--")) || (userName != null && !userName.equals("") && !userName.equals("--")) || (password != null && !password.equals("") && !password.equals("--"))) {
            if ((userName != null && !userName.equals("") && !userName.equals("--")) && (password != null && !password.equals("") && !password.equals("--"))) {
                props.put("actionToPerform", "showComputerAndEditCred");
            } else {
                props.put("actionToPerform", "showComputer");
            }
        } else {
            props.put("actionToPerform", "showComputer");
        }
        return props;
    }
}
