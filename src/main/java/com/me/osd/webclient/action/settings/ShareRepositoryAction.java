/*
 * Handles the share repository settings screen of the OS deployment module as a Struts action:
 * execute reads the actionToCall parameter and either renders the repository page itself or hands
 * off to one private handler. Handlers come in two kinds: those that fill request attributes and
 * return a named forward for a view, and those that write a response body directly (JSON,
 * "true"/"false" or message text) and return null so Struts adds nothing further. Every handler
 * that creates, updates or deletes repositories first requires either OSD_Deployment_Write or
 * OSD_Imaging_Write for the login id that execute obtains once per request. Repository rows live
 * in the ShareRepository table and are read and written through OSDShareRepository; successful
 * adds and updates also write an event log entry. Apart from the logger, no state is kept between
 * requests.
 */
package com.me.osd.webclient.action.settings;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.i18n.I18N;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.me.devicemanagement.framework.server.authentication.DMUserHandler;
import com.me.devicemanagement.framework.server.customer.CustomerInfoUtil;
import com.me.devicemanagement.framework.server.eventlog.DCEventLogUtil;
import com.me.devicemanagement.framework.server.exception.SyMException;
import com.me.devicemanagement.framework.webclient.common.SYMClientUtil;
import com.me.devicemanagement.onpremise.server.factory.ApiFactoryProvider;
import com.me.osd.server.admin.OSDCredentialManager;
import com.me.osd.server.admin.OSDDriverLibrary;
import com.me.osd.server.admin.OSDShareRepository;
import com.me.osd.server.constants.OSDConstants;
import com.me.osd.server.constants.OSDWebConstants;
import com.me.osd.server.util.DCOSDUtil;
import com.me.osd.server.util.OSDMETrackUtil;
import com.me.osd.server.util.OSDRemoteOfficeUtil;
import com.me.osd.server.util.OSDUtil;
import com.me.osd.server.util.OSDWebClientUtil;
import com.me.osd.winaccess.OSDWinAccessProvider;

import java.io.File;
import java.io.IOException;
import java.io.PrintWriter;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.lang.RandomStringUtils;
import org.apache.struts.action.Action;
import org.apache.struts.action.ActionForm;
import org.apache.struts.action.ActionForward;
import org.apache.struts.action.ActionMapping;
import org.json.JSONObject;

/**
 * Keeps no per-request fields; all input comes from request parameters and all output goes to
 * request attributes or the response writer.
 */
public class ShareRepositoryAction extends Action {

    /**
     * Most handlers catch their own exceptions and log them here at WARNING instead of rethrowing,
     * so the client often gets an empty body on failure.
     */
    private Logger osdlogger = Logger.getLogger("OSDLogger");

    //Dispatches the request according to the actionToCall parameter

    public ActionForward execute(ActionMapping mapping, ActionForm form, HttpServletRequest request, HttpServletResponse response) {

        try {
            // A missing actionToCall makes the string switch below throw NullPointerException,
            // which the outer catch turns into the osdError forward.
            String actionToCall = request.getParameter("actionToCall");
            // Default navigation attributes for the page; the showShareRepository branch may
            // overwrite selectedTab.
            request.setAttribute("selectedTab", "OSDeployer");
            request.setAttribute("selectedTreeElem", "shareRepository");
            request.setAttribute("innerTabComponent", "ImageRepository");
            String treeElem = null;
            ActionForward actionForward = null;
            // Fetched once and handed to each handler, which uses it for its own role checks.
            Long loginId = ApiFactoryProvider.getAuthUtilAccessAPI().getLoginID();

            boolean isOSDProduct = CustomerInfoUtil.isOSDProduct();

            if (OSDUtil.getInstance().requestContains(request.getParameterNames(), "selectedTreeElem")) {
                treeElem = request.getParameter("selectedTreeElem");
            }

            // Each case matches exactly (case-sensitive); any unknown value falls through to the
            // osdError forward.
            switch (actionToCall) {
                case "addShareRepo":
                    actionForward = addRepository(request, response, loginId);
                    break;
                case "updateShareRepo":
                    actionForward = updateRepository(request, response, loginId);
                    break;
                case "showShareRepository": {
                    // Builds a 20-character letters-and-digits value from a SecureRandom, stores
                    // it in the cache under shareCsrfPreventionSalt and exposes the same value to
                    // the page, so later form posts can be compared against the cached copy.
                    String salt = RandomStringUtils.random(20, 0, 0, true, true, null, new SecureRandom());
                    ApiFactoryProvider.getCacheAccessAPI().putCache("shareCsrfPreventionSalt", salt, 4);
                    request.setAttribute("shareCsrfPreventionSalt", salt);

                    Long customerId = CustomerInfoUtil.getInstance().getCustomerId();
                    // License checks for the current customer run before the role check, so they
                    // apply even when the user is then sent to the not-authorized page.
                    OSDUtil.getInstance().licenseCheck(request, customerId);
                    OSDUtil.getInstance().trialLicenseMsg(request, customerId);

                    // Viewing needs at least one of the two read roles; without both, the
                    // not-authorized view is shown with its footer suppressed.
                    if (!(DMUserHandler.isUserInRole(loginId, "OSD_Deployment_Read")) && !(DMUserHandler.isUserInRole(loginId, "OSD_Imaging_Read"))) {
                        request.setAttribute("setFooter", "false");
                        actionForward = mapping.findForward("osdNotAuthorized");
                    } else {
                        Long customerID = CustomerInfoUtil.getInstance().getCustomerId();
                        OSDWebClientUtil.getInstance().showFeatureRequestMsgBox(request, customerID);
                        OSDWebClientUtil.getInstance().showDomainsWithoutCredentialMsgBox(request, customerID);
                        String tabComponent = request.getParameter("tab");
                        // A tab value of "admin", in any letter case, selects the admin layout and
                        // skips the empty-state query below.
                        if (tabComponent != null && tabComponent.equalsIgnoreCase("admin")) {
                            request.setAttribute("selectedTab", "Admin");
                            request.setAttribute("tab", "admin");
                            actionForward = mapping.findForward("AdminImageRepo");
                        }
                        else {
                            // Matches share-type repositories whose STATUS is 0; the result only
                            // decides whether the empty-state view is shown.
                            Criteria imageRepositoryCriteria = new Criteria(Column.getColumn("ShareRepository", "STORAGE_TYPE"), OSDConstants.STORAGE_TYPE_SHARE, QueryConstants.EQUAL);
                            imageRepositoryCriteria = imageRepositoryCriteria.and(new Criteria(Column.getColumn("ShareRepository", "STATUS"), Integer.valueOf(0), QueryConstants.EQUAL));

                            Hashtable imageRepoEmptyStateProperties = new Hashtable();
                            // showImageRepo is true when no matching repository exists, which lets
                            // the view render its empty state instead of the list.
                            imageRepoEmptyStateProperties.put("showImageRepo", OSDShareRepository.getInstance().getShareRepositoryDO(imageRepositoryCriteria).isEmpty());
                            request.setAttribute("emptyState", imageRepoEmptyStateProperties);
                            request.setAttribute("module", "OSDImages");
                            request.setAttribute("selectedTab", isOSDProduct ? "OSDImages" : "OSDeployer");
                            // Non-OSD products use a prefixed forward, so the name becomes
                            // "dcOSDshowShareRepository" instead of "showShareRepository".
                            actionForward = mapping.findForward(isOSDProduct ? "showShareRepository" : "dcOSD" + "showShareRepository");
                        }
                    }
                    break;
                }
                case "validateshareName":
                    actionForward = validateShareName(request, response, loginId);
                    break;
                case "showImages":
                    actionForward = showImages(request, response, loginId);
                    break;
                case "deleteRepository":
                    actionForward = deleteRepository(request, response, loginId);
                    break;
                case "createNewShare":
                    actionForward = createNewShare(request, response, loginId);
                    break;
                case "getServerShareLocation":
                    actionForward = getServerShareLocation(request, response, mapping);
                    break;
                default:
                    actionForward = mapping.findForward("osdError");
                    break;
            }

            return actionForward;

        } catch (Exception exp) {
            // Any exception from dispatch or from a handler that rethrows ends here and yields the
            // generic error forward.
            this.osdlogger.log(Level.WARNING, "Exception while showing OSD - shareRepository tab...", exp);
            return mapping.findForward("osdError");
        }
    }

    /**
     * Prepares the dialog for creating a share on the server itself. It checks whether an enabled
     * driver-library repository exists, loads the login's domain credentials, and takes the server
     * computer name. It then suggests a folder on the local drive with the most free space, and
     * echoes the address fields back so the dialog keeps them. When isFrom is present, values from
     * the earlier form replace the suggested ones.
     */
    private ActionForward getServerShareLocation(HttpServletRequest request, HttpServletResponse response, ActionMapping mapping) {
        String shareName = request.getParameter("shareName");
        String isFrom = request.getParameter("isFrom");
        String sharePath = request.getParameter("sharePath");
        String ipAddress = request.getParameter("ipAddress");
        String fqdn = request.getParameter("fqdn");
        String computerName = request.getParameter("computerName");
        // Stays -1 only when the request carries isFrom; otherwise it is replaced by the required
        // credentialId parameter.
        Long credentialId = -1L;
        Boolean isconfigureDriverRepo = true;
        String serverComputerName = "";
        ArrayList<String> driveList = null;
        String drive = null; //variable to set the drive to store the driver

        try {
            Criteria automaticDriverCri = new Criteria(Column.getColumn("ShareRepository", "STORAGE_TYPE"), OSDConstants.STORAGE_TYPE_DRIVER_LIBRARY, QueryConstants.EQUAL);
            automaticDriverCri = automaticDriverCri.and(new Criteria(Column.getColumn("ShareRepository", "STATUS"), OSDConstants.STORAGE_STATUS_ENABLED, QueryConstants.EQUAL));
            DataObject driverRepoExist = OSDShareRepository.getInstance().getShareRepositoryDO(automaticDriverCri);
            request.setAttribute("isDriverRepoExist", !driverRepoExist.isEmpty());
            request.setAttribute("credentials", new OSDCredentialManager().getDomainUserCredentialDOProps(ApiFactoryProvider.getAuthUtilAccessAPI().getLoginID()));

            HashMap<String, Object> serverInfo = OSDUtil.getInstance().getServerDetailsHash();
            serverComputerName = serverInfo.get("SERVER_MAC_NAME").toString();
            driveList = OSDWinAccessProvider.getInstance().getLocalDriveList();
            drive = OSDShareRepository.getInstance().getDriveWithMoreFreeSpace(driveList);
        } catch (SyMException e) {
            this.osdlogger.log(Level.WARNING, "SymException while fetching drive List, setting default C drive ", e);
            drive = "C:\\";
        } catch (Exception e) {
            this.osdlogger.log(Level.WARNING, "Exception in getting server share location", e);
        }

        // The drive string is concatenated directly, so it must already end with a separator, for
        // example "D:\" becomes "D:\OSDRepository".
        drive = drive + "OSDRepository";

        request.setAttribute("folderLocation", drive);
        request.setAttribute("shareName", shareName);
        if (isFrom != null) {
            isconfigureDriverRepo = Boolean.parseBoolean(request.getParameter("isconfigureDriverRepo"));
            // Overrides the suggested folder set just above with the value from the earlier form.
            request.setAttribute("folderLocation", request.getParameter("folderLocation"));
            request.setAttribute("createShareName", request.getParameter("createShareName"));
            request.setAttribute("isFrom", isFrom);
        } else {
            // Outside the try, so a missing or non-numeric credentialId throws
            // NumberFormatException up to execute and yields the osdError forward.
            credentialId = Long.valueOf(request.getParameter("credentialId"));
        }
        request.setAttribute("serverComputerName", serverComputerName);
        request.setAttribute("sharePath", sharePath);
        request.setAttribute("ipAddress", ipAddress);
        request.setAttribute("fqdn", fqdn);
        request.setAttribute("computerName", computerName);
        request.setAttribute("credentialId", credentialId);
        // The same id is exposed under two attribute names for the view.
        request.setAttribute("shareCredential", credentialId);
        request.setAttribute("isconfigureDriverRepo", isconfigureDriverRepo);
        return mapping.findForward("serverShareLocation");
    }

    /**
     * Creates a Windows network share on the server for the chosen folder and registers it as an
     * image share repository. If requested, it also registers the same share as the automatic
     * driver library. The result is written as JSON with STATUS, Error and Message keys, plus
     * shareName, sharePath and shareId on success, and the method returns null.
     */
    private ActionForward createNewShare(HttpServletRequest request, HttpServletResponse response, Long loginId) {
        String repoName = request.getParameter("shareName");
        String folderLocation = request.getParameter("folderLocation");
        String serverComputerName = request.getParameter("serverComputerName");
        // Parsed before the try, so a missing or bad credentialId escapes to execute and produces
        // the osdError forward instead of a JSON reply.
        Long credentialId = Long.valueOf(request.getParameter("credentialId"));
        Boolean isConfigureDriverRepo = Boolean.valueOf(request.getParameter("isConfigureDriverRepo"));
        // The share name is derived from the resolved folder's last path element; for example, a
        // folder of D:\OSDRepository gives "OSDRepository", tried first as "OSDRepository-1".
        File folderPath = OSDShareRepository.getInstance().getShareFolderPath(folderLocation);
        folderLocation = folderPath.toString();
        String sharePath = null;
        Long shareId = null;
        String shareName = folderPath.getName();
        int shareNamePostFix = 1;

        try {
            JSONObject responseJSON = new JSONObject();
            // Without either write role, a JSON reply with STATUS false and the unauthorized
            // message is written and nothing is created.
            if (!(DMUserHandler.isUserInRole(loginId, "OSD_Deployment_Write")) && !(DMUserHandler.isUserInRole(loginId, "OSD_Imaging_Write"))) {
                responseJSON.put("STATUS", false);
                responseJSON.put("Message", I18N.getMsg("osd.repository.share.UNAUTH_SHARE_ADD_REQ"));
                response.getWriter().print(responseJSON.toString());
                return null;
            }
            // try the next name suffix while share creation fails with error 2118
            for (; shareNamePostFix < 50; shareNamePostFix++) {
                // The loop stops on the first success or on any error other than 2118, with
                // shareNamePostFix holding the suffix that was used. If suffixes 1 to 49 all fail
                // with 2118, it ends with shareNamePostFix at 50 and responseJSON holding the last
                // failure.
                responseJSON = OSDShareRepository.getInstance().createNetworkShare(repoName, shareName + "-" + shareNamePostFix, credentialId, isConfigureDriverRepo, folderLocation);
                if (!Boolean.valueOf(responseJSON.get("STATUS").toString()) && Long.parseLong(responseJSON.get("Error").toString()) == 2118) {

                } else {
                    break;
                }
            }
            // STATUS is read through its string form, so only a value whose text is "true" counts
            // as success.
            if (Boolean.valueOf(responseJSON.get("STATUS").toString())) {
                HashMap<String, Object> serverInfo = OSDUtil.getInstance().getServerDetailsHash();
                String ipAddress = serverInfo.get("SERVER_MAC_IPADDR").toString();
                String fqdn = serverInfo.get("SERVER_FQDN").toString();
                // Builds the UNC path from the submitted server name and the suffixed share name,
                // for example \\SRV01\OSDRepository-1.
                sharePath = "\\\\" + serverComputerName + "\\" + shareName + "-" + shareNamePostFix;
                // The new share is stored as an image share under office id LONG_ONE, with the
                // server's own IP address and FQDN as its addresses.
                shareId = OSDShareRepository.getInstance().addShareRepository(repoName, sharePath, credentialId, OSDConstants.STORAGE_TYPE_SHARE, OSDConstants.LONG_ONE, ipAddress, fqdn, 1);
                if (isConfigureDriverRepo) {
                    // The driver library gets the name "AutomaticCollection" plus the same suffix,
                    // for example AutomaticCollection1, and points at the same share path.
                    OSDDriverLibrary.getInstance().isShareValid(-1L, "AutomaticCollection" + shareNamePostFix, sharePath, credentialId, true, true, SYMClientUtil.getCurrentlyLoggedInUserName(request), ipAddress, fqdn, serverComputerName);
                }
                responseJSON.put("shareName", shareName + "-" + shareNamePostFix);
                responseJSON.put("sharePath", sharePath);
                responseJSON.put("shareId", shareId);

                Properties listenerProperties = new Properties();
                listenerProperties.put("STATUS", "CREATE_SUCCESS");
                OSDMETrackUtil.getInstance().invokeOSDMETrackListeners(listenerProperties, 10);
            } else {
                // Failures are reported to the tracking listeners with the numeric error code;
                // error 1332 additionally replaces Message with the invalid-credential text.
                OSDMETrackUtil.getInstance().invokeShareRepositoryAddFailure(Integer.parseInt(responseJSON.get("Error").toString()), "CREATE_SHARE_ERROR");
                if (Long.parseLong(responseJSON.get("Error").toString()) == 1332L) {
                    responseJSON.put("Message", I18N.getMsg("osd.common.INVALID_CREDENTIAL"));
                }
            }
            // Written for both success and failure, so the caller always gets the create result as
            // JSON unless an exception was thrown.
            response.getWriter().print(responseJSON.toString());
        } catch (IOException e) {
            this.osdlogger.log(Level.WARNING, "Exception while creating network share ", e);
        } catch (Exception e) {
            this.osdlogger.log(Level.WARNING, "Exception adding repository after share creation ", e);
        }
        return null;
    }

    /**
     * Writes the file listing of one repository as JSON, taken from OSDWebClientUtil by repository
     * id. A missing repository parameter yields the unknown-repository message as plain text. A
     * non-numeric id throws inside the try, is logged, and leaves the body empty.
     */
    private ActionForward showImages(HttpServletRequest request, HttpServletResponse response, Long loginId) {

        try {
            String repositoryId = request.getParameter("repository");
            PrintWriter out = response.getWriter();

            if (repositoryId != null) {
                request.setAttribute("SHARE_REPOSITORY_ID", repositoryId);

                response.setContentType("application/json");

                out.print(OSDWebClientUtil.getInstance().getRepositoryFiles(Long.valueOf(repositoryId)));
            } else {
                out.print(I18N.getMsg("osd.repository.UNKNOWN_REPOSITORY"));
            }

        } catch (Exception ex) {
            this.osdlogger.log(Level.WARNING, "Exception in showImages() " + ex);
        }

        return null;
    }

    /**
     * Deletes a share repository together with its remote-office id and passes the deleteImages
     * flag through. It writes "true" when done. Without either write role it writes "false" and
     * deletes nothing. A missing or non-numeric repositoryID or roID throws during parsing, is
     * logged, and leaves the body empty.
     */
    private ActionForward deleteRepository(HttpServletRequest request, HttpServletResponse response, Long loginId) {
        try {
            if (!(DMUserHandler.isUserInRole(loginId, "OSD_Deployment_Write")) && !(DMUserHandler.isUserInRole(loginId, "OSD_Imaging_Write"))) {
                response.getWriter().write("false");
                return null;
            }
            Long repositoryId = Long.parseLong(request.getParameter("repositoryID"));
            Long roID = Long.parseLong(request.getParameter("roID"));
            // Boolean.parseBoolean treats a missing or unrecognised value as false.
            boolean deleteImages = Boolean.parseBoolean(request.getParameter("deleteImages"));
            PrintWriter out = response.getWriter();
            if (repositoryId != null) {
                OSDShareRepository.getInstance().deleteShareRepository(repositoryId, roID, deleteImages);
            }
            out.write("true");
        } catch (Exception ex) {
            this.osdlogger.log(Level.WARNING, "Exception in deleteRepository() " + ex);
        }
        return null;
    }

    /**
     * Checks whether a share name may be used for a new repository of the requested type. It
     * writes "true" when no active or validation-pending repository of that type has the name,
     * "false" when one does, and a message text when the name is reserved or empty.
     */
    private ActionForward validateShareName(HttpServletRequest request, HttpServletResponse response, Long loginId) {

        try {
            // A missing shareName parameter throws NullPointerException on trim, which is logged,
            // and the response stays empty.
            String shareName = request.getParameter("shareName").trim();
            // The type starts as an image share; a shareType of "driverRepo" or "driverLibrary"
            // (any letter case) switches it, and any other value keeps the default.
            int shareType = OSDConstants.STORAGE_TYPE_SHARE;
            if (request.getParameter("shareType") != null) {
                if (request.getParameter("shareType").equalsIgnoreCase("driverRepo")) {
                    shareType = OSDConstants.STORAGE_TYPE_DRIVER_REPOSITORY;
                } else if (request.getParameter("shareType").equalsIgnoreCase("driverLibrary")) {
                    shareType = OSDConstants.STORAGE_TYPE_DRIVER_LIBRARY;
                }
            }

            PrintWriter out = response.getWriter();
            if ((shareName != null) && (!shareName.isEmpty())) {
                // The reserved-name check uses List.contains and so compares names exactly,
                // including letter case.
                if (Arrays.asList(OSDWebConstants.DISALLOWED_SHARE_NAMES).contains(shareName)) {
                    out.print(I18N.getMsg("osd.common.DISALLOWED_SHARE_NAME", new Object[]{shareName}));
                } else {

                    Criteria criteria = new Criteria(Column.getColumn("ShareRepository", "SHARE_REPOSITORY_NAME"), shareName, QueryConstants.EQUAL, false);
                    criteria = criteria.and(Column.getColumn("ShareRepository", "STORAGE_TYPE"), Integer.valueOf(shareType), QueryConstants.EQUAL);
                    // Only rows whose status is active or validation-pending count as taken, so
                    // rows in any other status do not block reuse of a name.
                    criteria = criteria.and(Column.getColumn("ShareRepository", "STATUS"), new int[]{OSDConstants.ACTIVE_SHARE_STATUS, OSDConstants.VALIDATION_PENDING_SHARE_STATUS}, QueryConstants.IN);
                    DataObject dObj = OSDShareRepository.getInstance().getShareRepositoryDO(criteria);

                    out.print(dObj.isEmpty());

                }
            } else {
                out.print(I18N.getMsg("osd.common.EMPTY_SHARE_NAME"));
            }

        } catch (Exception e) {
            this.osdlogger.log(Level.WARNING, "Exception in validateShareName() " + e);
        }

        return null;
    }

    /**
     * Registers an existing network share as an image repository. For a remote-office request it
     * first rejects a path already used for that office. It then rejects any path that
     * validateSharePathAI finds already registered. Otherwise it stores the row, links it to the
     * remote office when one is given, and logs a creation event. The outcome goes back as JSON
     * with a ShareRepository boolean and an Error field.
     */
    private ActionForward addRepository(HttpServletRequest request, HttpServletResponse response, Long loginId) throws Exception {
        try {

            JSONObject responseJSON = new JSONObject();

            if (!(DMUserHandler.isUserInRole(loginId, "OSD_Deployment_Write")) && !(DMUserHandler.isUserInRole(loginId, "OSD_Imaging_Write"))) {
                responseJSON.put("ShareRepository", Boolean.valueOf(false));
                responseJSON.put("Error", I18N.getMsg("osd.repository.share.UNAUTH_SHARE_ADD_REQ"));
                response.getWriter().print(responseJSON.toString());
            } else {
                // Each of these parameters is required; a missing one throws NullPointerException
                // on trim, which is logged, and no JSON is written.
                String shareName = request.getParameter("shareName").trim();
                String sharePath = request.getParameter("sharePath").trim();
                String ipAddress = request.getParameter("ipAddress").trim();
                String computerName = request.getParameter("computerName").trim();
                String fqdn = request.getParameter("fqdn").trim();
                int lastAccess = Integer.parseInt(request.getParameter("lastAccess"));

                Long credentialId = Long.valueOf(request.getParameter("credentialId"));

                if (!computerName.isEmpty()) {
                    String folderPath = sharePath.substring(sharePath.indexOf("\\", 2));
                    sharePath = "\\\\" + computerName + folderPath;
                }
                // The request is treated as a remote-office share whenever an RO parameter is
                // present; otherwise the office id stays 1.
                boolean isRemoteOfficeShare = OSDUtil.getInstance().requestContains(request.getParameterNames(), "RO");
                Long remoteOfficeId = 1L;
                if (isRemoteOfficeShare) {
                    remoteOfficeId = Long.valueOf(request.getParameter("RO"));
                    // When the path is not new for that office, the reply names the remote office
                    // and the method returns before any row is added.
                    boolean isNewPath = OSDShareRepository.getInstance().validateRemoteOfficeSharePath(sharePath, remoteOfficeId, OSDConstants.STORAGE_TYPE_SHARE, ipAddress, fqdn);
                    if (!isNewPath) {
                        responseJSON.put("ShareRepository", Boolean.valueOf(false));
                        responseJSON.put("Error", I18N.getMsg("osd.repository.share.EXISTS_IN_DRIVER", DCOSDUtil.getInstance().getRemoteOfficeName(remoteOfficeId)));
                        response.getWriter().print(responseJSON.toString());
                        return null;
                    }
                }

                // An empty result means no existing repository matches this path or its addresses,
                // so the share may be added.
                DataObject shareDO = OSDShareRepository.getInstance().validateSharePathAI(sharePath, OSDConstants.STORAGE_TYPE_SHARE, isRemoteOfficeShare, ipAddress, computerName, fqdn);
                if (shareDO.isEmpty()) {
                    String remoteOfficeName = I18N.getMsg("osd.common.LOCAL_OFFICE");
                    Long sharepathID;
                    if (isRemoteOfficeShare) {
                        // A remote-office share is stored under its office id and also added to
                        // the office's own repository list, and the office name is used in the
                        // event text.
                        sharepathID = OSDShareRepository.getInstance().addShareRepository(shareName, sharePath, credentialId, OSDConstants.STORAGE_TYPE_SHARE, remoteOfficeId, ipAddress, fqdn, lastAccess);
                        OSDRemoteOfficeUtil.getInstance().addRepositoryToRO(shareName, sharePath, credentialId, OSDConstants.STORAGE_TYPE_SHARE, remoteOfficeId);
                        remoteOfficeName = I18N.getMsg("osd.common.REMOTE_OFFICE") + " - " + DCOSDUtil.getInstance().getRemoteOfficeName(remoteOfficeId);
                    } else {
                        sharepathID = OSDShareRepository.getInstance().addShareRepository(shareName, sharePath, credentialId, OSDConstants.STORAGE_TYPE_SHARE, OSDConstants.LONG_ONE, ipAddress, fqdn, lastAccess);
                    }
                    responseJSON.put("ShareRepository", Boolean.valueOf(true));
                    // On success the Error key carries the new repository id, not an error
                    // message.
                    responseJSON.put("Error", sharepathID);

                    // Runs after the row is stored; an exception from here on, such as a missing
                    // credential row, is logged and leaves the repository added with no JSON
                    // written.
                    String credentialName = OSDUtil.getInstance().getPersistence().get("Credential", new Criteria(Column.getColumn("Credential", "CREDENTIAL_ID"), credentialId, QueryConstants.EQUAL)).getFirstValue("Credential", "CREDENTIAL_NAME").toString();
                    String i18nKey;
                    Object i18nArgs;
                    i18nKey = "osd.repository.share.IMAGE_REPO_CREATED_EVENT";
                    // Event arguments are joined with "@@@" in the order name, path, office text
                    // and credential name, for example Images@@@\\SRV01\images@@@<office
                    // text>@@@admin.
                    i18nArgs = shareName + "@@@" + sharePath + "@@@" + remoteOfficeName + "@@@" + credentialName;
                    DCEventLogUtil.getInstance().addEvent(10008, SYMClientUtil.getCurrentlyLoggedInUserName(request), null, i18nKey, i18nArgs, false);

                } else {
                    // A duplicate path is reported with the name of the repository that already
                    // uses it.
                    String existShareName = shareDO.getFirstValue("ShareRepository", "SHARE_REPOSITORY_NAME").toString();
                    responseJSON.put("ShareRepository", Boolean.valueOf(false));
                    responseJSON.put("Error", I18N.getMsg("osd.repository.share.EXISTS_IN_DRIVER", new Object[]{existShareName}));
                }
            }

            response.getWriter().print(responseJSON.toString());

        } catch (Exception ex) {
            this.osdlogger.log(Level.WARNING, "Exception in addRepository() " + ex);
        }
        return null;
    }

    /**
     * Updates the path, addresses and credential of an existing repository. It validates the path
     * using the computer name, then the IP address, then the FQDN as host. If the stored location
     * changes, it checks that the share's known files exist at the new location. It then saves the
     * row and logs a modification event. The reply is plain text: "true", the validation result, a
     * missing-files list, or a message text.
     */
    private ActionForward updateRepository(HttpServletRequest request, HttpServletResponse response, Long loginId) throws Exception {
        try {
            if (!(DMUserHandler.isUserInRole(loginId, "OSD_Deployment_Write")) && !(DMUserHandler.isUserInRole(loginId, "OSD_Imaging_Write"))) {
                response.getWriter().print(I18N.getMsg("osd.repository.share.UNAUTH_SHARE_UPDATE_REQ"));
            } else {
                JSONObject responseJson = new JSONObject();
                responseJson.put("STATUS", -1);
                Long shareID = Long.valueOf(request.getParameter("shareID"));
                Long credentialId = Long.valueOf(request.getParameter("credentialID"));
                boolean updateEvent = Boolean.parseBoolean(request.getParameter("updateEvent"));
                Boolean.parseBoolean(request.getParameter("isShareAvailable"));
                boolean shareUpated = false;
                String sharePath = request.getParameter("sharePath");
                String ipAddress = request.getParameter("ipAddress");
                String computerName = request.getParameter("computerName");
                String fqdn = request.getParameter("fqdn");
                String remoteOfficeName = "";

                // RO is required here; a missing value throws NumberFormatException, which is
                // logged, and the response stays empty.
                Long remoteOfficeId = Long.valueOf(request.getParameter("RO"));
                // The folder part after the host, for example "\images" from \\SRV01\images, is
                // reused to rebuild the path with each candidate host.
                String folderPath = sharePath.substring(sharePath.indexOf("\\", 2));

                // Runs on the path as submitted, before the host is rewritten; an exception it
                // throws ends the update through the catch below.
                OSDShareRepository.getInstance().checkDuplicateRepository(shareID, sharePath, computerName, ipAddress, fqdn, remoteOfficeId);
                if (!computerName.equals("")) {
                    sharePath = "\\\\" + computerName + folderPath;
                }

                // The share check returns a string; only text equal to "true" (any letter case)
                // counts as valid, and any other text is later sent to the client as the reason.
                String isValidShare = OSDShareRepository.getInstance().validateShare(sharePath, credentialId, false, false);

                if (!Boolean.valueOf(isValidShare) && !ipAddress.isEmpty()) {
                    sharePath = "\\\\" + ipAddress + folderPath;
                    isValidShare = OSDShareRepository.getInstance().validateShare(sharePath, credentialId, false, false);
                }
                if (!Boolean.valueOf(isValidShare) && !fqdn.isEmpty()) {
                    sharePath = "\\\\" + fqdn + folderPath;
                    isValidShare = OSDShareRepository.getInstance().validateShare(sharePath, credentialId, false, false);
                }

                if (!Boolean.valueOf(isValidShare)) {
                    response.getWriter().print(isValidShare);
                    return null;
                } else if (!sharePath.equals(getSharePath(shareID))) {
                    ArrayList<String> filesNotfound = OSDShareRepository.getInstance().getMissingFiles(shareID, sharePath, credentialId);
                    // Any missing file stops the update without saving and returns the list of
                    // missing files as text.
                    if (filesNotfound.size() > 0) {
                        if (!computerName.equals("")) {
                            sharePath = "\\\\" + computerName + folderPath;
                        }
                        responseJson.put("STATUS", -3);
                        responseJson.put("IP_ADDRESS", ipAddress);
                        responseJson.put("COMPUTER_NAME", computerName);
                        responseJson.put("FQDN", fqdn);
                        responseJson.put("sharePath", sharePath);
                        responseJson.put("shareId", sharePath);
                        response.getWriter().print("files not found or missing" + filesNotfound.toString());
                        return null;
                    }
                }
                if (!computerName.equals("")) {
                    sharePath = "\\\\" + computerName + folderPath;
                }
                shareUpated = OSDShareRepository.getInstance().updateShareDetails(shareID, credentialId, false, remoteOfficeId, sharePath, ipAddress, fqdn);

                remoteOfficeName = DCOSDUtil.getInstance().getRemoteOfficeName(remoteOfficeId);

                if (shareUpated) {
                    String credentialName = OSDUtil.getInstance().getPersistence().get("Credential", new Criteria(Column.getColumn("Credential", "CREDENTIAL_ID"), credentialId, QueryConstants.EQUAL)).getFirstValue("Credential", "CREDENTIAL_NAME").toString();
                    // Event text is built from the saved row rather than from the request, so it
                    // shows the stored name and location.
                    DataObject shareDetailsDO = OSDUtil.getInstance().getPersistence().get("ShareRepository", new Criteria(Column.getColumn("ShareRepository", "SHARE_REPOSITORY_ID"), shareID, QueryConstants.EQUAL));
                    Object i18nArgs = (shareDetailsDO.getFirstValue("ShareRepository", "SHARE_REPOSITORY_NAME").toString() + "@@@" + shareDetailsDO.getFirstValue("ShareRepository", "STORAGE_LOCATION").toString() + "@@@" + remoteOfficeName + "@@@" + credentialName);
                    // Events are written only when updateEvent is true: storage type 0 logs the
                    // image-repository event, type 1 logs the manual driver repository event, and
                    // any other type logs nothing.
                    if (updateEvent) {
                        long shareType = Long.parseLong(shareDetailsDO.getFirstValue("ShareRepository", "STORAGE_TYPE").toString());
                        if (shareType == 0L) {
                            String i18nKey = "osd.repository.share.IMAGE_REPO_MODIFIED_EVENT";
                            DCEventLogUtil.getInstance().addEvent(10009, SYMClientUtil.getCurrentlyLoggedInUserName(request), null, i18nKey, i18nArgs, false);
                        } else if (shareType == 1L) {
                            String i18nKey = "osd.repository.driver.MANUAL_REPOSITORY_MODIFIED_EVENT";
                            DCEventLogUtil.getInstance().addEvent(10011, SYMClientUtil.getCurrentlyLoggedInUserName(request), null, i18nKey, i18nArgs, false);
                        }
                    }
                    response.getWriter().print("true");
                } else {
                    response.getWriter().print(I18N.getMsg("osd.repository.share.UPDATE_SHARE_CREDENTIAL_ERROR"));
                }
            }
        } catch (Exception e) {
            this.osdlogger.log(Level.WARNING, "Exception in updateRepository() " + e);
        }

        return null;
    }

    /**
     * Returns the stored STORAGE_LOCATION for the id. With no matching row it returns the literal
     * "false", which cannot equal a UNC path, so the caller treats the share as moved.
     */
    private String getSharePath(Long shareID) throws DataAccessException {
        String sharePath = "false";
        Criteria shareCriteria = new Criteria(Column.getColumn("ShareRepository", "SHARE_REPOSITORY_ID"), shareID, QueryConstants.EQUAL, false);
        DataObject dataObject = OSDUtil.getInstance().getPersistence().get("ShareRepository", shareCriteria);
        if (dataObject.isEmpty()) {
            return sharePath;
        }
        sharePath = dataObject.getRow("ShareRepository").get("STORAGE_LOCATION").toString();
        return sharePath;
    }
}
