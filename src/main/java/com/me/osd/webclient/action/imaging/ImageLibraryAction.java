/*
 * Serves the imaging library pages and the polling endpoints behind online image creation as one
 * Struts action. execute reads the actionToCall parameter, sets shared page attributes and
 * dispatches to a private handler. Each handler either forwards to a named view or writes JSON or
 * text straight to the response and returns null. Agent validation, copy, install and uninstall
 * are started by one request and then polled by the get...JSON handlers, which read per-resource
 * cache entries keyed "<resourceId>_<NAME>" and remove a cached result hash after reporting it, so
 * each result is reported once. When no cached result exists, three of these pollers look for a
 * Report.json from the agent, but only during a five-second window each minute. The shrink
 * handlers need the OSD_Imaging_Write role and pair a request with a status poll over the same
 * shrink cache key.
 */
package com.me.osd.webclient.action.imaging;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.UpdateQuery;
import com.adventnet.ds.query.UpdateQueryImpl;
import com.adventnet.i18n.I18N;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.me.devicemanagement.framework.server.authentication.DMUserHandler;
import com.me.devicemanagement.framework.server.customer.CustomerInfoUtil;
import com.me.devicemanagement.framework.server.factory.ApiFactoryProvider;
import com.me.devicemanagement.framework.webclient.common.ProductUrlLoader;
import com.me.osd.server.admin.OSDCredentialManager;
import com.me.osd.server.admin.OSDDriverLibrary;
import com.me.osd.server.admin.OSDShareRepository;
import com.me.osd.server.agent.AgentInstallServiceProvider;
import com.me.osd.server.constants.OSDAgentConstants;
import com.me.osd.server.constants.OSDConstants;
import com.me.osd.server.util.DCOSDUtil;
import com.me.osd.server.util.OSDAgentUtil;
import com.me.osd.server.util.OSDImagingUtil;
import com.me.osd.server.util.OSDLogUtil;
import com.me.osd.server.util.OSDMETrackUtil;
import com.me.osd.server.util.OSDRemoteOfficeUtil;
import com.me.osd.server.util.OSDUsmtBackupUtil;
import com.me.osd.server.util.OSDUtil;
import com.me.osd.server.util.OSDWebClientUtil;
import com.me.osd.server.websocket.ImageCreationClientManager;
import com.me.osd.webclient.action.settings.OSDSettingsAction;
import com.me.osd.winaccess.OSDWinAccessProvider;

import java.io.File;
import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Hashtable;
import java.util.List;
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
 * The only field is the logger, so the class keeps no per-request state and one instance can serve
 * concurrent requests, as Struts reuses action instances.
 */
public class ImageLibraryAction extends Action {

    /**
     * Looked up by name, so it writes to the same java.util.logging logger as any other code that
     * asks for "OSDLogger".
     */
    private Logger logger = Logger.getLogger("OSDLogger");
    
    /**
     * Returns a view forward for page requests and null when a handler has already written the
     * response body. It returns osdError for an unknown action, a missing role, or any exception a
     * handler throws. Because actionToCall is switched on as a String, a request without it throws
     * NullPointerException, which lands in the same catch and also yields osdError.
     */
    @Override
    public ActionForward execute(ActionMapping mapping, ActionForm form, HttpServletRequest request, HttpServletResponse response) {        
        try {                                    
            String actionToCall = request.getParameter("actionToCall");
            logger.log(Level.INFO, "{0}::execute -> ActionToCall: {1}",new Object[]{"ImageLibraryAction", actionToCall});
            // The tracking code, login id, customer id and product flag are fetched on every
            // request, JSON endpoints included, because createImage, getUnInstallAgentJSON and the
            // role checks below need them.
            String trackingCode = ProductUrlLoader.getInstance().getValue("trackingcode");
            Long loginId = ApiFactoryProvider.getAuthUtilAccessAPI().getLoginID();
            Long customerID = CustomerInfoUtil.getInstance().getCustomerId();
            boolean isOSDProduct = CustomerInfoUtil.isOSDProduct();
            // The tab name depends on the product flag, and the forwards further down use the same
            // flag to choose between plain and "dcOSD" view names.
            request.setAttribute("selectedTab", isOSDProduct?"OSDImages":"OSDeployer");
            request.setAttribute("module", "OSDImages");
            request.setAttribute("selectedTreeElem", "ImagingLibrary");
            OSDUtil.getInstance().enableDisableAddRepositoryMsg(request, customerID);
            // hideMainBox is set only here, and only to false, when no driver library share is
            // configured; otherwise the attribute is absent for the view.
            if (!OSDDriverLibrary.getInstance().isShareConfigured()) {
                request.setAttribute("hideMainBox", false);
            }
            
            // Cases that end in break have written to the response themselves, or write nothing,
            // and fall through to the final return null.
            switch(actionToCall){
                case "createImage":
                        // imgType 2 is checked before the role check, so any logged-in user can
                        // open the offline image page. Every other type needs OSD_Imaging_Write
                        // and goes through showPreImageCreation, which parses imgType again. A
                        // non-numeric imgType throws NumberFormatException and ends in osdError.
                        int imgType = Integer.parseInt(request.getParameter("imgType"));
                        if(imgType == 2){
                            request.setAttribute("imgType", imgType);
                            request.setAttribute("selectedTreeElem", "offlineImg");
                            return mapping.findForward(isOSDProduct?"offlineImg":"dcOSDofflineImg");
                        }else if (DMUserHandler.isUserInRole(loginId, "OSD_Imaging_Write")) {
                            return showPreImageCreation(request, response, trackingCode, customerID, isOSDProduct, mapping);
                        } else {                        
                            request.setAttribute("setFooter", "false");                    
                            return mapping.findForward("osdNotAuthorized");
                        }
                case "validateImageProgress":
                    return validateImageProgress(request, response);
                case "validateAgent":
                    return validateAgent(request, response);
                case "copyAgent":
                    return copyAgent(request, response);
                case "getCopyAgentJSON":
                    return getCopyAgentJSON(request, response);
                case "installOrUninstallAgent":
                    return toggleInstallation(request, response);
                case "installAgent":
                    return installAgent(request, response);
                case "getValidateAgentJSON":
                    return getValidateJSON(request, response);
                case "getInstallationJSON":
                    return getInstallationJSON(request, response);
                case "getUnInstallAgentJSON":
                    return getUnInstallAgentJSON(request, response, trackingCode);
                case "getComputerDetails":
                    return getComputerDetails(request, response);
                case "sendPartitionRequest":
                    // Asks the agent for disk information, with null as the second argument, and
                    // writes nothing back, so the client gets an empty body.
                    Long osdResourceID = Long.valueOf(request.getParameter("resID"));
                    OSDAgentUtil.getInstance().sendDiskInfoRequestDataToAgent(osdResourceID, null);
                    break;
                case "getImagingLogFromAgent":
                    return getImagingLogs(request, response);
                case "viewImageLog":
                    request.setAttribute("imageId", request.getParameter("imageId"));
                    return mapping.findForward("viewImageLog");
                case "isImageCreationInProgress":
                    // Prints the boolean as plain text rather than JSON, through the writer.
                    response.getWriter().print(OSDImagingUtil.getInstance().isImageCreationInProgress());
                    break;
                case "getResourceJSON":
                    // This is the only case here that sets a content type before using the writer;
                    // the body is whatever getOSDResourceJSONForImage returns for the image id.
                    Long imageID = Long.valueOf(request.getParameter("imageID"));
                    response.setContentType("application/json");                    
                    response.getWriter().print(OSDUtil.getInstance().getOSDResourceJSONForImage(imageID));
                    break;
                case "isWSReachable":
                    return isWebSocketConnectionReachable(request, response);
                case "checkForDCAgent":
                    return checkForDCAgent(request, response);
                case "downloadThroughDCAgent":
                    return downloadImageCreatorThroughDCAgent(request, response);
                case "agentTimeOutMETracker":
                    String status = request.getParameter("status");
                    long remoteOfficeId = Long.parseLong(request.getParameter("remoteOfficeID"));
                    // Office ids above 1 are tracked as "remoteOffice" and any other id as
                    // "automatic". For example, remoteOfficeID 3 gives "remoteOffice" and 1 gives
                    // "automatic". The same rule is repeated in several handlers below.
                    String agentInstallType = (remoteOfficeId > 1L) ? "remoteOffice" : "automatic";
                    // The client-supplied status is sent together with the fixed code 80006 and
                    // the office-based install type.
                    OSDMETrackUtil.getInstance().invokeAgentInstallationFailedMETrackListener(status, 80006, remoteOfficeId, agentInstallType);
                    break;
                case "getImageAgentInstalledList":
                    request.setAttribute("imageAgentInstalledList", OSDImagingUtil.getInstance().getimageAgentInstalledList());
                    return mapping.findForward("imageAgentInstalledList");
                default:
                    // The shrink actions are reachable only through this nested switch, so they
                    // need OSD_Imaging_Write. An unknown action, or a shrink action requested
                    // without the role, falls out of the inner switch to the osdError forward.
                    if(DMUserHandler.isUserInRole(loginId, "OSD_Imaging_Write")){
                        switch(actionToCall){
                            case "isShrinkAvailable":
                                return sendPartitionShrinkRequest(request,response);
                            case "showShrink":
                                return showShrinkPartitions(request,response,mapping);
                            case "initiateShrink":
                                return sendDoShrink(request,response);
                            case "shrinkStatus":
                                return checkPartitionShrinkStatus(request,response);
                        }
                    }
                    return mapping.findForward("osdError");
            }           
        } catch (Exception ex) {
            logger.log(Level.WARNING, "Exception in ImageLibraryAction execute method...", ex);
            return mapping.findForward("osdError");
        }
        return null;
    }

    /**
     * Builds the online image creation flow for imgType 1 in two stages. If no computer has been
     * chosen yet (neither "computerSelected" nor "resID" is present) and resources exist, it
     * forwards to the computer selection page. Otherwise it fills the creation form attributes and
     * forwards to the online image page. imgType 2 forwards to the offline page, and any other
     * type returns osdError. Exceptions are logged and rethrown to execute.
     */
    private ActionForward showPreImageCreation(HttpServletRequest request, HttpServletResponse response, String trackingCode, long customerID, boolean isOSDProduct, ActionMapping mapping) throws Exception {
        try {
            int imgType = Integer.parseInt(request.getParameter("imgType"));
            request.setAttribute("imgType", imgType);
            if(imgType == 1){                
                // The click counter tells entries from the getting-started page ("from" equal to
                // gettingStarted, in any case) apart from all other entries.
                if ((request.getParameter("from") != null) && (request.getParameter("from").equalsIgnoreCase("gettingStarted"))) {
                    OSDUtil.getInstance().addOrUpdatePageClickCount("OS_DEPLOYMENT", "CREATE_IMAGE_HOME");
                } else {
                    OSDUtil.getInstance().addOrUpdatePageClickCount("OS_DEPLOYMENT", "CREATE_IMAGE");
                }
                request.setAttribute("SHOW_TREE_NAVIGATION", false);
                request.setAttribute("disableTreeNavigation", false);
                request.setAttribute("trackingCode", trackingCode);

                List<Properties> osdResourceList = OSDUtil.getInstance().getOSDResourceDOProps(null);
                // Either parameter counts as coming from the selection page, even
                // "computerSelected=false"; the parameter's value is read only later, in the form
                // branch.
                boolean isFromComputerSelection = OSDUtil.getInstance().requestContains(request.getParameterNames(), "computerSelected") || OSDUtil.getInstance().requestContains(request.getParameterNames(), "resID");

                ArrayList remoteOffices = OSDRemoteOfficeUtil.getInstance().getOSDRemoteOffices();
                request.setAttribute("ro", remoteOffices);
                // Defaults to true for the selection page; the form branch overwrites it from the
                // tracking data.
                request.setAttribute("imagesExist", true);
                if (!osdResourceList.isEmpty() && !isFromComputerSelection) {
                    // Lists of more than six computers are split into two columns at round(n/2).
                    // For 7 resources, 3.5 rounds to 4, so ComputerList holds indexes 0 to 3 and
                    // ComputerList1 holds 4 to 6. For 9 resources, 4.5 rounds to 5, giving 5 and
                    // 4. The size is held as a float so the division keeps the half before
                    // rounding.
                    float noOfComputers = osdResourceList.size();
                    if (noOfComputers > 6) {
                        request.setAttribute("ComputerList", osdResourceList.subList(0, Math.round(noOfComputers / 2)));
                        request.setAttribute("ComputerList1", osdResourceList.subList(Math.round(noOfComputers / 2), (int) noOfComputers));
                    } else {
                        request.setAttribute("ComputerList", osdResourceList);
                    }
                    return mapping.findForward(isOSDProduct ? "selectComputer" : "dcOSDselectComputer");
                } else {
                    // Only emptiness of this tracking lookup matters: an empty result sets
                    // imagesExist to false, and any row sets it to true.
                    DataObject meTrackDo = OSDMETrackUtil.getInstance().getMETrackDo(2, "SUCCESS");
                    request.setAttribute("imagesExist", !meTrackDo.isEmpty());
                    request.setAttribute("downloadCardFlag", true);
                    // When the request carries no reCreateType or oldImageID, the defaults 0 and
                    // -1 are stored as Integers, while supplied values stay Strings.
                    if (OSDUtil.getInstance().requestContains(request.getParameterNames(), "reCreateType")) {
                        request.setAttribute("reCreateType", request.getParameter("reCreateType"));
                    } else {
                        request.setAttribute("reCreateType", 0);
                    }
                    if (OSDUtil.getInstance().requestContains(request.getParameterNames(), "oldImageID")) {
                        request.setAttribute("oldImageID", request.getParameter("oldImageID"));
                    } else {
                        request.setAttribute("oldImageID", -1);
                    }
                    request.setAttribute("DomainCredential", new OSDCredentialManager().getDomainUserCredentialDOProps(ApiFactoryProvider.getAuthUtilAccessAPI().getLoginID()));
                    request.setAttribute("isLibraryConfigured", OSDDriverLibrary.getInstance().isShareConfigured());

                    if (isFromComputerSelection) {
                        // computerSelected defaults to true when only resID is present. An
                        // explicit "computerSelected=false" skips the resource lookups below and
                        // only stores the flag.
                        boolean computerSelected = true;
                        if (OSDUtil.getInstance().requestContains(request.getParameterNames(), "computerSelected")) {
                            computerSelected = Boolean.parseBoolean(request.getParameter("computerSelected"));
                        }
                        request.setAttribute("computerSelected", computerSelected);

                        if (computerSelected) {
                            Long osdResourceId;
                            String selectedComputerDetails;
                            // With resID, the details string is rebuilt from the stored resource
                            // as resID/resName/domainName/dnsName/ipAddress/credentialID, taking
                            // the first element of the lookup for that single id.
                            if (OSDUtil.getInstance().requestContains(request.getParameterNames(), "resID")) {
                                osdResourceId = Long.parseLong(request.getParameter("resID"));
                                Properties osdResourceProps = (Properties) OSDUtil.getInstance().getOSDResourceDOProps(Collections.singletonList(osdResourceId)).get(0);
                                selectedComputerDetails = osdResourceProps.getProperty("resID") + "/" +
                                    osdResourceProps.getProperty("resName") + "/" +
                                    osdResourceProps.getProperty("domainName") + "/" +
                                    osdResourceProps.getProperty("dnsName") + "/" +
                                    osdResourceProps.getProperty("ipAddress") + "/" +
                                    osdResourceProps.getProperty("credentialID");                                
                            } else {
                                // Without resID, the client's own computerDetails string is used,
                                // and the resource id is the trimmed text before the first slash.
                                // For example, "17 /PC-1/corp/..." gives 17. A first segment that
                                // is not a number throws NumberFormatException.
                                selectedComputerDetails = request.getParameter("computerDetails");
                                osdResourceId = Long.parseLong((selectedComputerDetails).split("/")[0].trim());                            
                            }
                            // The form gets the live websocket state for the resource and its
                            // BRANCH_OFFICE_ID from OSDResourceBranchOfficeRel, stored as
                            // webSocketConnectionStatus and roID.
                            boolean isWebSocketConnectionALive = ImageCreationClientManager.isClientAvailable(osdResourceId);
                            request.setAttribute("webSocketConnectionStatus", isWebSocketConnectionALive);
                            request.setAttribute("computerDetails", selectedComputerDetails);
                            request.setAttribute("roID", OSDUtil.getInstance().getOSDResourceDO(osdResourceId).getFirstValue("OSDResourceBranchOfficeRel", "BRANCH_OFFICE_ID"));
                        }
                    }

                    // The default label comes from a stored counter. An absent "image-suffix"
                    // counts as "0", so the label is Image0 and 1 is stored; with "5" the label is
                    // Image5 and 6 is stored. The counter advances every time this form is shown,
                    // whether or not an image is then created, and a non-numeric value makes
                    // parseInt throw.
                    String imageNameSuffix = OSDUtil.getInstance().getOSDParameter("image-suffix");
                    if (imageNameSuffix == null) { imageNameSuffix = "0"; }
                    request.setAttribute("LABEL", "Image" + imageNameSuffix);
                    OSDWebClientUtil.getInstance().setAddToSoMDomainDetails(request, customerID);
                    OSDUtil.getInstance().updateOSDParameter("image-suffix", (Integer.toString(Integer.parseInt(imageNameSuffix) + 1)));
                    return mapping.findForward(isOSDProduct ? "onlineImg" : "dcOSDonlineImg");
                }
            } else if(imgType == 2){
                request.setAttribute("selectedTreeElem", "offlineImg");
                return mapping.findForward(isOSDProduct?"offlineImg":"dcOSDofflineImg");
            }
        } catch (Exception e) {
            logger.log(Level.WARNING, "Exception in showing image pre creation...", e);
            throw e;
        }
        return mapping.findForward("osdError");
    }
    
    /**
     * Answers a pre-check with JSON. If validateImageName returns true for the name (with -1 as
     * the id), IMAGE_NAME_AVAILABLE is set to false and the resource is checked for work in
     * progress. Otherwise IMAGE_NAME_AVAILABLE is true and a localised message is added.
     * updateServerInstallTime runs first on every call.
     */
    private ActionForward validateImageProgress(HttpServletRequest request, HttpServletResponse response) throws Exception{
        try {
            OSDUtil.getInstance().updateServerInstallTime();
            JSONObject jsonObj = new JSONObject();
            String imageName = request.getParameter("imageName");
            if (OSDImagingUtil.getInstance().validateImageName(imageName, -1L)) {
                jsonObj.put("IMAGE_NAME_AVAILABLE", false);
                String resName = request.getParameter("resName");
                String domainName = request.getParameter("domainName");
                // The resource is only looked up by name and domain here, whereas validateAgent
                // adds it through addOSDResource.
                Long resID = OSDUtil.getInstance().getOSDResourceID(resName, domainName);
                jsonObj.put("OSD_RESOURCE_ID", resID);
                // The USMT check runs only when no imaging is in progress, so
                // USMT_BACKUP_INPROGRESS is absent whenever IMAGE_INPROGRESS is true.
                // validateAgent and installAgent use the same order.
                if(OSDImagingUtil.getInstance().isImagingProgressInResource(resID)) {
                    jsonObj.put("IMAGE_INPROGRESS", true);
                } else {
                    jsonObj.put("IMAGE_INPROGRESS", false);
                    if(OSDUsmtBackupUtil.getInstance().isUSMTBackupInprogressInResource(resID)) {
                        jsonObj.put("USMT_BACKUP_INPROGRESS", true);
                    } else {
                        jsonObj.put("USMT_BACKUP_INPROGRESS", false);
                    }
                }
            } else {
                jsonObj.put("IMAGE_NAME_AVAILABLE", true);
                jsonObj.put("OSD_ERROR_MESSAGE", I18N.getMsg("osd.imaging.online.IMAGE_NAME_EXISTS", new Object[0])); 
            }
            // The body is written as UTF-8 bytes through the output stream and flushed; the other
            // stream-writing handlers repeat this header, encoding and flush pattern.
            response.addHeader("Content-Type", "application/json");
            response.getOutputStream().write((jsonObj.toString()).getBytes("UTF-8"));
            response.getOutputStream().flush();
        } catch (Exception ex) {
            logger.log(Level.WARNING, "Exception in validating image progress...", ex);
            throw ex;
        }

        return null;
    }

    /**
     * Adds the resource through addOSDResource, using the returned id, and reports whether it is
     * busy. The agent is validated only when neither imaging nor a USMT backup is running.
     * installType 7 sends a validation request through OSDAgentUtil, 8 builds a fixed successful
     * result locally, and any other type validates through AgentInstallServiceProvider with the
     * caller's credential, addresses and user name.
     */
    private ActionForward validateAgent(HttpServletRequest request, HttpServletResponse response) throws Exception{
        try{
            String resName = request.getParameter("resName");
            String domainName = request.getParameter("domainName");
            Long credentialID = Long.valueOf(request.getParameter("domainCredential"));
            String primaryIP = request.getParameter("primaryIP");
            String secondaryIP = request.getParameter("secondaryIP");                    
            String fqdn = request.getParameter("fqdn");
            int installType = Integer.parseInt(request.getParameter("installType"));
            Long remoteOfficeID = Long.valueOf(request.getParameter("ro"));
            // Unlike copyAgent, which always passes 1, the client's installType and office id are
            // passed when adding the resource.
            Long resID = OSDUtil.getInstance().addOSDResource(resName, domainName, remoteOfficeID, installType);
            // The request needs an authenticated principal; without one, getName throws and
            // execute returns osdError.
            String userName  = request.getUserPrincipal().getName();
            JSONObject jsonObj = new JSONObject();
            boolean isResourceFree = false;
            if(OSDImagingUtil.getInstance().isImagingProgressInResource(resID)) {
                jsonObj.put("IMAGE_INPROGRESS", true);
            } else {
                jsonObj.put("IMAGE_INPROGRESS", false);
                if(OSDUsmtBackupUtil.getInstance().isUSMTBackupInprogressInResource(resID)) {
                    jsonObj.put("USMT_BACKUP_INPROGRESS", true);
                } else {
                    jsonObj.put("USMT_BACKUP_INPROGRESS", false);
                    isResourceFree = true;
                }
            }                
            // When the resource is busy, only the progress flags are returned and the client sees
            // no validation keys.
            if(isResourceFree){
                Hashtable<String, Object> agentValidationResult = new Hashtable<>();
                if (installType == 7) {
                    agentValidationResult = OSDAgentUtil.getInstance().sendValidationRequest(resID, remoteOfficeID);
                } else if (installType == 8) {
                    // Type 8 skips any agent call and reports code 0, a true status and the
                    // localised success remark, tagged with agent type 8.
                    agentValidationResult = new Hashtable<>();
                    agentValidationResult.put("OSD_AGENT_TYPE", 8);
                    agentValidationResult.put("OSD_AGENT_VALIDATE_CODE", 0);
                    agentValidationResult.put("OSD_AGENT_VALIDATE_STATUS", true);
                    agentValidationResult.put("OSD_AGENT_VALIDATE_REMARKS", I18N.getMsg("osd.agent.install.AGENT_VALIDATION_SUCCESS", new Object[0]));
                } else {
                    String agentInstallType = (remoteOfficeID > 1L) ? "remoteOffice" : "automatic";
                    AgentInstallServiceProvider agentInstallServiceProvider = new AgentInstallServiceProvider(resID,credentialID, userName, primaryIP,secondaryIP,fqdn, remoteOfficeID, agentInstallType);
                    agentValidationResult = agentInstallServiceProvider.validateAgent(installType);
                }
                // For an office id above LOCAL_OFFICE, the code is forced to 0 and status and
                // remarks are sent as empty strings, so the KB lookup runs for code 0 and its text
                // is dropped. For the local office, the provider's code, status and remarks are
                // used, with the KB text appended to the remarks.
                int agentValidateCode = (remoteOfficeID > OSDConstants.LOCAL_OFFICE) ? 0 : Integer.parseInt((agentValidationResult.get("OSD_AGENT_VALIDATE_CODE")).toString());
                String kbUrl = OSDUtil.getInstance().getReadKBForErrorCode(agentValidateCode,"IMAGE CREATION");
                jsonObj.put("OSD_AGENT_VALIDATE_STATUS",(remoteOfficeID > OSDConstants.LOCAL_OFFICE) ? "" : agentValidationResult.get("OSD_AGENT_VALIDATE_STATUS"));    
                jsonObj.put("OSD_AGENT_VALIDATE_CODE", agentValidateCode);
                jsonObj.put("OSD_AGENT_VALIDATE_REMARKS",(remoteOfficeID > OSDConstants.LOCAL_OFFICE) ? "" : (agentValidationResult.get("OSD_AGENT_VALIDATE_REMARKS")+kbUrl));
                jsonObj.put("OSD_RESOURCE_ID", resID);
                jsonObj.put("OSD_AGENT_TYPE", agentValidationResult.get("OSD_AGENT_TYPE"));
            }            
            response.addHeader("Content-Type", "application/json");
            response.getOutputStream().write((jsonObj.toString()).getBytes("UTF-8"));
            response.getOutputStream().flush();
        }catch(Exception e){
            logger.log(Level.WARNING,"Exception in validating agent...",e);
            throw e;
        }
        return null;
    }
    
    /**
     * Adds the resource with install type 1, then splits by office. For LOCAL_OFFICE, the agent
     * files are copied directly with an "automatic" provider, and the result becomes JSON with a
     * KB link and an error icon. For any other office, the install is handed to
     * OSDRemoteOfficeUtil as "remoteOffice" and the response only echoes RO.
     */
    private ActionForward copyAgent(HttpServletRequest request, HttpServletResponse response) throws Exception{
        try {
            String resName = request.getParameter("resName");
            String domainName = request.getParameter("domainName");
            Long credentialID = Long.valueOf(request.getParameter("domainCredential"));
            String primaryIP = request.getParameter("primaryIP");
            String secondaryIP = request.getParameter("secondaryIP");
            String fqdn = request.getParameter("fqdn");
            Long remoteOffice = Long.valueOf(request.getParameter("ro"));
            JSONObject jsonObj = new JSONObject();
            Long resID = OSDUtil.getInstance().addOSDResource(resName, domainName, remoteOffice, 1);
            if(remoteOffice == OSDConstants.LOCAL_OFFICE){
                String userName  = request.getUserPrincipal().getName();
                AgentInstallServiceProvider agentInstallServiceProvider = new AgentInstallServiceProvider(resID,credentialID, userName, primaryIP,secondaryIP,fqdn, remoteOffice, "automatic");
                Hashtable<String, Object> agentCopyResult = agentInstallServiceProvider.copyAgentFiles();    
                int agentCopyCode = Integer.parseInt((agentCopyResult.get("OSD_AGENT_COPY_CODE")).toString());
                String kbUrl = OSDUtil.getInstance().getReadKBForErrorCode(agentCopyCode,"AGENT INSTALLATION");
                jsonObj.put("OSD_AGENT_COPY_STATUS", agentCopyResult.get("OSD_AGENT_COPY_STATUS"));
                jsonObj.put("OSD_AGENT_COPY_READ_KB", kbUrl);
                jsonObj.put("OSD_AGENT_COPY_CODE", agentCopyCode);
                // Only copy code 32 carries a task id back to the client.
                if (agentCopyCode == 32) {
                    jsonObj.put("OSD_TASK_ID", agentCopyResult.get("OSD_TASK_ID"));
                }
                jsonObj.put("OSD_RESOURCE_ID", resID);
                jsonObj.put("OSD_AGENT_TYPE", agentCopyResult.get("OSD_AGENT_TYPE"));
                jsonObj.put("SHOW_DOWNLOAD_IMAGE_CREATOR", true);
                String errorImg = "", errorMsg = "";
                // Codes in NETWORK_ERROR_CODES get the network icon, plus a hint only when no
                // primary IP was given. Codes in CREDENTIAL_ERROR_CODES get the credential icon
                // and a message formatted with the credential id. Every other code gets the
                // generic alert icon and no extra message.
                if (Arrays.asList(OSDAgentConstants.NETWORK_ERROR_CODES).contains(agentCopyCode)) {  //show the info to check the computer name and the ip address.
                   errorImg = "<img src=\"/images/osdeployer/network-not-found.png\" width=\"30\" height=\"30\" align=\"absmiddle\">";
                   if (primaryIP == null || primaryIP.trim().equalsIgnoreCase("")) {
                       errorMsg = "<br><br><span style=\"color: #000;font: 700 12px 'Lato', sans-serif;\">"+I18N.getMsg("osd.agent.install.NW_ERROR_WITHOUT_IP", new Object[0])+"</span>";     
                   }
                } else if (Arrays.asList(OSDAgentConstants.CREDENTIAL_ERROR_CODES).contains(agentCopyCode)) {
                   errorImg = "<img src=\"/images/osdeployer/wrong-credential.png\" width=\"30\" height=\"30\" align=\"absmiddle\">";
                   errorMsg = "<br><br><span class=\"bodytext\">"+I18N.getMsg("osd.common.CREDENTIAL_ERROR", new Object[]{credentialID})+"</span>";
                } else {
                    errorImg = "<img src=\"/images/alert-small.gif\" width=\"30\" height=\"30\" align=\"absmiddle\">";
                }
                jsonObj.put("OSD_ERROR_IMG", errorImg);
                // The remark is the provider's remark followed by the extra HTML message, which
                // stays empty unless one of the two error branches set it.
                jsonObj.put("OSD_AGENT_COPY_REMARKS", agentCopyResult.get("OSD_AGENT_COPY_REMARKS") + errorMsg);                
            }
            else{
                // A fresh OSDSettingsAction is created reflectively just to call hideOSDFeatureMsg
                // on this request.
                OSDSettingsAction.class.newInstance().hideOSDFeatureMsg(request);
                OSDRemoteOfficeUtil.getInstance().installAgent(resName, domainName, primaryIP, secondaryIP, fqdn, credentialID, remoteOffice, "remoteOffice");            
                jsonObj.put("RO", remoteOffice);
            }
            response.addHeader("Content-Type", "application/json");
            response.getOutputStream().write((jsonObj.toString()).getBytes("UTF-8"));
            response.getOutputStream().flush();
        } catch (Exception e) {
            logger.log(Level.WARNING, "Exception in copying agent...", e);
            throw e;
        }
        return null;
    }
    
    /**
     * Installs or uninstalls the agent according to "agentInstall". Type 7 goes through
     * OSDAgentUtil.sendReInstallRequest, and type 8 gets a locally built success result with an
     * install or uninstall message. Other types run through AgentInstallServiceProvider only for
     * LOCAL_OFFICE; a different office with another type leaves the result empty. The resource id
     * is only looked up here, not added.
     */
    private ActionForward toggleInstallation(HttpServletRequest request, HttpServletResponse response) throws Exception{
        try{
            String resName = request.getParameter("resName");
            String domainName = request.getParameter("domainName");
            Long credentialID = Long.valueOf(request.getParameter("domainCredential"));
            Long remoteOffice = Long.valueOf(request.getParameter("ro"));
            // Boolean.parseBoolean gives false for an absent value or anything other than "true"
            // in any case, so such a request is handled as an uninstall.
            boolean installAgent = Boolean.parseBoolean(request.getParameter("agentInstall"));
            String primaryIP = request.getParameter("primaryIP");
            String secondaryIP = request.getParameter("secondaryIP");
            String fqdn = request.getParameter("fqdn");
            int installType = Integer.parseInt(request.getParameter("installType"));
            Long resID = OSDUtil.getInstance().getOSDResourceID(resName, domainName);
            String userName  = request.getUserPrincipal().getName();
            Hashtable<String, Object> agentInstallationResult = new Hashtable<>();
            if (installType == 7) {
                agentInstallationResult = OSDAgentUtil.getInstance().sendReInstallRequest(resID, installAgent, remoteOffice);
            } else if (installType == 8) {
                agentInstallationResult = new Hashtable<>();
                agentInstallationResult.put("OSD_AGENT_TYPE", 8);
                agentInstallationResult.put("OSD_AGENT_INSTALL_CODE", 0);
                agentInstallationResult.put("OSD_AGENT_INSTALL_STATUS", true);
                if (installAgent) {
                    agentInstallationResult.put("OSD_AGENT_INSTALL_REMARKS", I18N.getMsg("osd.agent.install.AGENT_INSTALL_SUCCESS", new Object[0]));
                } else {
                    agentInstallationResult.put("OSD_AGENT_INSTALL_REMARKS", I18N.getMsg("osd.agent.install.AGENT_UNINSTALL_SUCCESS", new Object[0]));
                }
            } else if(remoteOffice == OSDConstants.LOCAL_OFFICE){
                AgentInstallServiceProvider agentInstallServiceProvider = new AgentInstallServiceProvider(resID,credentialID, userName, primaryIP,secondaryIP,fqdn, remoteOffice, "automatic");
                agentInstallationResult = agentInstallServiceProvider.installOrUninstallAgent(installType,installAgent);
            }
            // Unless the office equals LOCAL_OFFICE and a result exists, the client receives these
            // defaults: status true, code 0 and remarks null. So for another office even a type 7
            // or 8 result is not read back; for example, ro=3 with installType 7 returns true, 0
            // and null.
            String installationRemarksFromAgent = null;
            int installationCodeFromAgent = 0;
            boolean installationStatusFromAgent = true;
            if(remoteOffice == OSDConstants.LOCAL_OFFICE && !agentInstallationResult.isEmpty()){
                // The status is cast to Boolean, so the result must hold a Boolean under
                // OSD_AGENT_INSTALL_STATUS; the code is parsed from its string form.
                installationStatusFromAgent = (Boolean)agentInstallationResult.get("OSD_AGENT_INSTALL_STATUS");
                installationCodeFromAgent = Integer.parseInt((agentInstallationResult.get("OSD_AGENT_INSTALL_CODE")).toString());
                String kbUrl = OSDUtil.getInstance().getReadKBForErrorCode(installationCodeFromAgent,"AGENT INSTALLATION");
                installationRemarksFromAgent = agentInstallationResult.get("OSD_AGENT_INSTALL_REMARKS").toString() + kbUrl;
            }
            JSONObject jsonObj = new JSONObject();
            jsonObj.put("AGENT_INSTALLATION_STATUS", installationStatusFromAgent);
            jsonObj.put("AGENT_INSTALLATION_CODE", installationCodeFromAgent);
            jsonObj.put("AGENT_INSTALLATION_REMARKS", installationRemarksFromAgent);
            jsonObj.put("OSD_RESOURCE_ID", resID);
            response.addHeader("Content-Type", "application/json");
            response.getOutputStream().write((jsonObj.toString()).getBytes("UTF-8"));
            response.getOutputStream().flush();
        }
        catch(Exception e){
            logger.log(Level.WARNING,"Exception in install/Uninstalltion...",e);
            throw e;
        }
        return null;
    }
    
    /**
     * Installs the agent synchronously through AgentInstallServiceProvider, with "remoteOffice" as
     * the install type for office ids above 1 and "automatic" otherwise. It records the outcome on
     * the resource row before answering with JSON.
     */
    private ActionForward installAgent(HttpServletRequest request, HttpServletResponse response) throws Exception{
        try {
            String resName = request.getParameter("resName");
            String domainName = request.getParameter("domainName");
            String primaryIP = request.getParameter("primaryIP");
            String secondaryIP = request.getParameter("secondaryIP");                    
            String fqdn = request.getParameter("fqdn");
            Long remoteOfficeID = Long.valueOf(request.getParameter("ro"));
            Long credentialID = Long.valueOf(request.getParameter("domainCredential"));
            Long resID = OSDUtil.getInstance().getOSDResourceID(resName, domainName);
            String userName  = request.getUserPrincipal().getName();
            String agentInstallType = (remoteOfficeID > 1L) ? "remoteOffice" : "automatic";
            AgentInstallServiceProvider agentInstallServiceProvider = new AgentInstallServiceProvider(resID,credentialID, userName, primaryIP,secondaryIP,fqdn, remoteOfficeID, agentInstallType);
            Hashtable<String, Object> agentInstallationResult = agentInstallServiceProvider.installAgent();
            boolean installationStatusFromAgent = (Boolean)agentInstallationResult.get("OSD_AGENT_INSTALL_STATUS");
            String installationRemarksFromAgent = agentInstallationResult.get("OSD_AGENT_INSTALL_REMARKS").toString();
            
            // One update on OSDResource, limited by the criteria below to this resource's row,
            // writes AGENT_INSTALLATION_STATUS 1 on success or -1 on failure, together with the
            // remarks. Only success also saves the resource-to-credential mapping.
            UpdateQuery updateQuery = new UpdateQueryImpl("OSDResource");
            if(installationStatusFromAgent){
                OSDUtil.getInstance().updateResourceToCredentialMapping(resID,credentialID);
                updateQuery.setUpdateColumn("AGENT_INSTALLATION_STATUS", 1);
                updateQuery.setUpdateColumn("REMARKS", installationRemarksFromAgent);
            }else {
                updateQuery.setUpdateColumn("AGENT_INSTALLATION_STATUS", -1);
                updateQuery.setUpdateColumn("REMARKS", installationRemarksFromAgent);
            }
            Criteria resCri = new Criteria(new Column("OSDResource", "OSD_RESOURCE_ID"), resID, 0);
            updateQuery.setCriteria(resCri);
            OSDUtil.getInstance().getPersistence().update(updateQuery);
            
            JSONObject jsonObj = new JSONObject();
            jsonObj.put("AGENT_INSTALLATION_STATUS", installationStatusFromAgent);
            // The install code is sent as a string here, while the other handlers send numeric
            // codes.
            jsonObj.put("AGENT_INSTALLATION_CODE", agentInstallationResult.get("OSD_AGENT_INSTALL_CODE").toString());
            jsonObj.put("AGENT_INSTALLATION_REMARKS", installationRemarksFromAgent);
            jsonObj.put("OSD_RESOURCE_ID", resID);
            // The busy flags are computed after the row update, in the same order as
            // validateAgent.
            if(OSDImagingUtil.getInstance().isImagingProgressInResource(resID)) {
                jsonObj.put("IMAGE_INPROGRESS", true);
            } else {
                jsonObj.put("IMAGE_INPROGRESS", false);
                if(OSDUsmtBackupUtil.getInstance().isUSMTBackupInprogressInResource(resID)) {
                    jsonObj.put("USMT_BACKUP_INPROGRESS", true);
                } else {
                    jsonObj.put("USMT_BACKUP_INPROGRESS", false);
                }
            }            
            response.addHeader("Content-Type", "application/json");
            response.getOutputStream().write((jsonObj.toString()).getBytes("UTF-8"));
            response.getOutputStream().flush();
        } catch (Exception ex) {
            logger.log(Level.WARNING, "Exception in installing agent...", ex);
            throw ex;
        }
        return null;
    }
    
    /**
     * Polls for the result of an agent file copy stored under "<resID>_OSD_AGENT_COPY_CACHE", for
     * example "42_OSD_AGENT_COPY_CACHE" for resource 42. If an entry is found, it is removed and
     * mapped into the same JSON shape copyAgent builds, with the agent type fixed to 1. Otherwise
     * only COPY_AGENT_JSON_RECEIVED false and the tracking code are returned.
     */
    private ActionForward getCopyAgentJSON(HttpServletRequest request, HttpServletResponse response) throws Exception{
        try {
            Long osdResourceID = Long.valueOf(request.getParameter("resID"));
            Long copyStartTime = Long.valueOf(request.getParameter("copyStartTime"));
            Long remoteOfficeID = Long.valueOf(request.getParameter("ro"));
            Long credentialID = Long.valueOf(request.getParameter("credentialID"));            
            String primaryIP = request.getParameter("primaryIP");
            String secondaryIP = request.getParameter("secondaryIP");                    
            String fqdn = request.getParameter("fqdn");
            String kbUrl;
            String trackingCode = ProductUrlLoader.getInstance().getValue("trackingcode");
            JSONObject jsonObj = new JSONObject();            
            String agentCopyCacheName = osdResourceID + "_" + "OSD_AGENT_COPY_CACHE";
            Object agentCopyCacheHash = ApiFactoryProvider.getCacheAccessAPI().getCache(agentCopyCacheName);
            logger.log(Level.INFO,"Agent Copy Cache : {0} : {1}",new Object[]{agentCopyCacheName,agentCopyCacheHash});
            if(agentCopyCacheHash != null){                
                Hashtable<String, Object> agentVaidationHashtable = (Hashtable<String, Object>) agentCopyCacheHash;
                jsonObj.put("COPY_AGENT_JSON_RECEIVED", true);
                // The entry is removed before its fields are read, so a failure while building the
                // JSON still consumes the result, and the next poll reports it as not received.
                ApiFactoryProvider.getCacheAccessAPI().removeCache(agentCopyCacheName);
                String userName  = request.getUserPrincipal().getName();
                // The code comes from SYSTEM_ERROR_CODE and the remark from OSD_ERROR_MSG, keys
                // that differ from those copyAgent reads from its result.
                int agentCopyCode = Integer.parseInt((agentVaidationHashtable.get("SYSTEM_ERROR_CODE")).toString());
                kbUrl = OSDUtil.getInstance().getReadKBForErrorCode(agentCopyCode,"AGENT INSTALLATION");
                jsonObj.put("OSD_AGENT_COPY_STATUS",agentVaidationHashtable.get("STATUS"));   
                jsonObj.put("OSD_AGENT_COPY_READ_KB", kbUrl);   
                jsonObj.put("OSD_AGENT_COPY_CODE", agentCopyCode);
                jsonObj.put("OSD_RESOURCE_ID", osdResourceID);
                jsonObj.put("OSD_AGENT_TYPE", 1);
                jsonObj.put("SHOW_DOWNLOAD_IMAGE_CREATOR", true);
                String errorImg = "", errorMsg = "";
                if (Arrays.asList(OSDAgentConstants.NETWORK_ERROR_CODES).contains(agentCopyCode)) {
                   errorImg = "<img src=\"/images/osdeployer/network-not-found.png\" width=\"30\" height=\"30\" align=\"absmiddle\">";
                   if (primaryIP == null || primaryIP.trim().equalsIgnoreCase("")) {  
                       errorMsg = "<br><br><span class=\"bodytext\">"+I18N.getMsg("osd.agent.install.NW_ERROR_WITHOUT_IP", new Object[0])+"</span>";
                    }
                } else if (Arrays.asList(OSDAgentConstants.CREDENTIAL_ERROR_CODES).contains(agentCopyCode)) {
                   errorImg = "<img src=\"/images/osdeployer/wrong-credential.png\" width=\"30\" height=\"30\" align=\"absmiddle\">";
                   errorMsg = "<br><br><span class=\"bodytext\">"+I18N.getMsg("osd.common.CREDENTIAL_ERROR", new Object[]{credentialID})+"</span>";
                } else {
                    errorImg = "<img src=\"/images/alert-small.gif\" width=\"30\" height=\"30\" align=\"absmiddle\">";                    
                }                
                jsonObj.put("OSD_ERROR_IMG", errorImg);
                jsonObj.put("OSD_AGENT_COPY_REMARKS", agentVaidationHashtable.get("OSD_ERROR_MSG") + errorMsg);              
                // Only copy code 0 saves the credential against the resource.
                if (agentCopyCode == 0) {
                    OSDUtil.getInstance().updateResourceToCredentialMapping(osdResourceID,credentialID);
                }
            }
            else{
                jsonObj.put("COPY_AGENT_JSON_RECEIVED", false);                    
            }
            // The tracking code is fetched here again rather than passed in from execute.
            jsonObj.put("trackingCode",trackingCode);
            response.addHeader("Content-Type", "application/json");
            response.getOutputStream().write((jsonObj.toString()).getBytes("UTF-8"));
            response.getOutputStream().flush();
            
        } catch (Exception ex) {
            logger.log(Level.WARNING, "Exception in getCopyJSON...", ex);
            throw ex;
        }
        return null;
    }
    
    /**
     * Polls for the agent's validation answer in "<resID>_OSD_AGENT_VALIDATION_CACHE". A cached
     * hash is translated by getAgentValidationJSON and then removed. Without one, the agent's
     * Report.json may be fetched during the time window, and it is treated as a validation error
     * only for specific task and code pairs.
     */
    private ActionForward getValidateJSON(HttpServletRequest request, HttpServletResponse response) throws Exception{
        try {
            Long osdResourceID = Long.valueOf(request.getParameter("resID"));
            Long validateStartTime = Long.valueOf(request.getParameter("validateStartTime"));
            Long remoteOfficeID = Long.valueOf(request.getParameter("ro"));
            JSONObject jsonObj = new JSONObject();
            String agentValidationCacheName = osdResourceID + "_" + "OSD_AGENT_VALIDATION_CACHE";
            Object agentValidationCacheHash = ApiFactoryProvider.getCacheAccessAPI().getCache(agentValidationCacheName);
            logger.log(Level.INFO,"Cache : {0} : {1}",new Object[]{agentValidationCacheName,agentValidationCacheHash});
            if(agentValidationCacheHash != null){                
                Hashtable<String, Object> agentVaidationHashtable = (Hashtable<String, Object>) agentValidationCacheHash;
                jsonObj.put("VALIDATE_AGENT_JSON_RECEIVED", true);      
                // The code is parsed from its string form, so both an Integer and a numeric String
                // stored in the cache work.
                Integer statusCode = Integer.valueOf(agentVaidationHashtable.get("OSD_ERROR_CODE").toString());
                jsonObj = getAgentValidationJSON(statusCode, agentVaidationHashtable.get("OSD_ERROR_MESSAGE").toString(), jsonObj, remoteOfficeID);
                ApiFactoryProvider.getCacheAccessAPI().removeCache(agentValidationCacheName);
            }
            else{
                jsonObj.put("VALIDATE_AGENT_JSON_RECEIVED", false);
                // only look for the agent's error report between 5 and 10 seconds into each minute
                long time = (System.currentTimeMillis()-validateStartTime)%60000L;
                if(time >= 5000L && time < 10000L ){
                   logger.log(Level.INFO, "Checking for Error JSON File from Agent... ");
                    Long credentialID = Long.valueOf(request.getParameter("credentialID"));
                    // Report.json is expected under the client data directory, in a folder named
                    // by the resource id, for example <dir>/42/Report.json. For the local office
                    // it is copied there from the computer with the given credential; for other
                    // offices the code only checks whether it already exists.
                    String errorFilePath = OSDImagingUtil.getInstance().getOSDClientDataDir() + File.separator + osdResourceID + File.separator + "Report.json"; 
                    boolean errorFileWritten = false;
                    if(remoteOfficeID == OSDConstants.LOCAL_OFFICE) {
                        errorFileWritten = OSDAgentUtil.getInstance().copyErrorReport(osdResourceID, credentialID, errorFilePath);                    
                        logger.log(Level.INFO, "Error JSON File written : {0}", errorFileWritten);
                    } else {
                        errorFileWritten = new File(errorFilePath).exists();
                        logger.log(Level.INFO, "Error JSON File available for remote office agent : {0}", errorFileWritten);
                    }
                    // If no report is available, AGENT_ERROR_JSON_WRITTEN is left out of the
                    // response.
                    if(errorFileWritten)
                    {                           
                        Hashtable<String,Object> errorHash = OSDAgentUtil.getInstance().getErrorHashFromFileWritten(errorFilePath);
                        Integer errorCode = Integer.valueOf(errorHash.get("OSD_ERROR_CODE").toString());
                        int taskID = Integer.parseInt(errorHash.get("OSD_TASK_ID").toString());
                        String jsonString = errorHash.get("OSD_ERROR_MESSAGE").toString();
                        // Only task 3 with any code except 80007, or task 4 with any code except
                        // 80005, counts as a validation error. A report from another task, or with
                        // those excluded codes, sets AGENT_ERROR_JSON_WRITTEN to false. For
                        // example, task 3 with code 1 reports an error, while task 3 with 80007
                        // does not.
                        if((taskID == 3 && errorCode != 80007) || (taskID == 4 && errorCode != 80005)) {
                            jsonObj.put("AGENT_ERROR_JSON_WRITTEN", true);     
                            jsonObj = getAgentValidationJSON(errorCode, jsonString, jsonObj, remoteOfficeID);
                        } else {
                            jsonObj.put("AGENT_ERROR_JSON_WRITTEN", false);    
                        }
                    } 
                } else {
                    jsonObj.put("AGENT_ERROR_JSON_WRITTEN", false);
                }
            }            
            response.addHeader("Content-Type", "application/json");
            response.getOutputStream().write((jsonObj.toString()).getBytes("UTF-8"));
            response.getOutputStream().flush();
            
        } catch (Exception ex) {
            logger.log(Level.WARNING, "Exception in getValidateJSON...", ex);
            throw ex;
        }
        return null;
    }

    /**
     * Maps an agent validation code onto three flags in the given JSON object and returns that
     * same object. Codes 0, 2, 80004 and 1638 count as success with nothing more to do. 80002 and
     * 80003 count as success with a disk request to send, and 80001 as success with an agent
     * install needed. Any other code is a failure: it adds the message with its KB text and
     * reports a VALIDATION_FAILED tracking event with the office-based install type.
     */
    public JSONObject getAgentValidationJSON(int errorCode, String jsonString, JSONObject jsonObj, Long remoteOfficeID) throws Exception {
        try {
            if(errorCode == 0 || errorCode == 2 || errorCode == 80004 || errorCode == 1638){
                jsonObj.put("VALIDATE_AGENT_SUCCESS", true);
                jsonObj.put("INSTALL_AGENT",false);
                jsonObj.put("SEND_DISK_REQUEST",false);
            }
            else if(errorCode == 80003 || errorCode == 80002){
                jsonObj.put("VALIDATE_AGENT_SUCCESS",true);
                jsonObj.put("INSTALL_AGENT",false);
                jsonObj.put("SEND_DISK_REQUEST",true);
            }
            else if(errorCode == 80001)
            {
                jsonObj.put("VALIDATE_AGENT_SUCCESS",true);    
                jsonObj.put("INSTALL_AGENT",true);  
                jsonObj.put("SEND_DISK_REQUEST",false);
            }
            else
            {                    
                jsonObj.put("VALIDATE_AGENT_SUCCESS", false);
                jsonObj.put("INSTALL_AGENT",false);   
                jsonObj.put("SEND_DISK_REQUEST",false);
                String kbUrl = OSDUtil.getInstance().getReadKBForErrorCode(errorCode,"AGENT INSTALLATION");
                jsonObj.put("VALIDATE_AGENT_MESSAGE",jsonString+kbUrl);                
                String agentInstallType = (remoteOfficeID > 1L) ? "remoteOffice" : "automatic";
                OSDMETrackUtil.getInstance().invokeAgentInstallationFailedMETrackListener("VALIDATION_FAILED", errorCode, remoteOfficeID, agentInstallType);
                
            }  
        } catch (Exception e) {
            logger.log(Level.WARNING, "Exception in getting Agent Validation JSON...", e);
            throw e;
        }
        return jsonObj;
    } 
    
    /**
     * Polls install progress in three steps and stops at the first that answers. It checks first
     * for an AgentCommunicationError row for this resource, then the install flag and error hash
     * in the cache, then the agent's Report.json during the time window. Rows are matched on
     * OSD_RESOURCE_ID, STATUS_ID 1 or 2, and UPDATED_TIME compared with agentStartTime.
     */
    private ActionForward getInstallationJSON(HttpServletRequest request, HttpServletResponse response) throws Exception{
        try {
            Long osdResourceID = Long.valueOf(request.getParameter("resID"));
            Long agentStartTime = Long.valueOf(request.getParameter("agentStartTime"));
            Long remoteOfficeID = Long.valueOf(request.getParameter("ro"));
            JSONObject jsonObj = new JSONObject();
            Criteria statusCriteria = new Criteria(Column.getColumn("AgentCommunicationError", "STATUS_ID"), Integer.valueOf(1), 0);
            statusCriteria = statusCriteria.or(new Criteria(Column.getColumn("AgentCommunicationError", "STATUS_ID"), Integer.valueOf(2), 0));
            Criteria criteria = new Criteria(Column.getColumn("AgentCommunicationError", "OSD_RESOURCE_ID"), osdResourceID, 0);
            // The criteria combine as resource AND (status 1 OR status 2) AND time; the OR is
            // built first so it acts as one term.
            criteria = criteria.and(statusCriteria);
            criteria = criteria.and(new Criteria(Column.getColumn("AgentCommunicationError", "UPDATED_TIME"), agentStartTime, 5));
            DataObject errorDO = OSDUtil.getInstance().getPersistence().get("AgentCommunicationError", criteria);
            if(!errorDO.isEmpty()) {
                jsonObj.put("AGENT_ERROR_JSON_WRITTEN", true);     
                jsonObj.put("AGENT_ERROR_JSON_MESSAGE", errorDO.getFirstValue("AgentCommunicationError", "ERROR_MESSAGE"));
            }
            else{
                String agentInstallationCacheName = osdResourceID + "_" + "OSD_AGENT_INSTALLATION_CACHE";
                // The flag cache holds a Boolean. getComputerDetails stores false in it on each
                // call, and only a true value reports AGENT_INSTALLATION_JSON_RECEIVED. This entry
                // is never removed here.
                Boolean isAgentInstallationReceived = (Boolean) ApiFactoryProvider.getCacheAccessAPI().getCache(agentInstallationCacheName);
                String agentInstallationErrorCacheName = osdResourceID + "_" + "OSD_AGENT_INSTALLATION_ERROR_CACHE";
                Object agentInstallationCacheHash = ApiFactoryProvider.getCacheAccessAPI().getCache(agentInstallationErrorCacheName);
                logger.log(Level.INFO,"Cache : {0} : {1}",new Object[]{agentInstallationErrorCacheName,agentInstallationCacheHash});
                // The flag takes precedence over the error hash: when both are present, the hash
                // stays in the cache for a later poll.
                if(isAgentInstallationReceived != null && isAgentInstallationReceived){
                    jsonObj.put("AGENT_INSTALLATION_JSON_RECEIVED", true);
                }else if(agentInstallationCacheHash != null){
                    Hashtable<String, Object> agentInstallationHashtable = (Hashtable<String, Object>) agentInstallationCacheHash;
                    Integer statusCode = Integer.valueOf(agentInstallationHashtable.get("OSD_ERROR_CODE").toString());    
                    // A nonzero code is reported as an install failure with its KB text and an
                    // INSTALLATION_FAILED event. Code 0 records success on the resource instead
                    // and leaves the response as an empty object. The hash is removed in both
                    // cases.
                    if(statusCode != 0){
                        jsonObj.put("AGENT_ERROR_JSON_WRITTEN", true);
                        String kbUrl = OSDUtil.getInstance().getReadKBForErrorCode(statusCode,"AGENT INSTALLATION");
                        jsonObj.put("AGENT_ERROR_JSON_MESSAGE", (agentInstallationHashtable.get("OSD_ERROR_MESSAGE").toString()) + kbUrl);
                        String agentInstallType = (remoteOfficeID > 1L) ? "remoteOffice" : "automatic";
                        OSDMETrackUtil.getInstance().invokeAgentInstallationFailedMETrackListener("INSTALLATION_FAILED", statusCode, remoteOfficeID, agentInstallType);
                    }
                    else{
                        OSDUtil.getInstance().updateAgentInstallUninstallSuccess(true, osdResourceID, agentInstallationHashtable.get("OSD_ERROR_MESSAGE").toString());                        
                    }
                    ApiFactoryProvider.getCacheAccessAPI().removeCache(agentInstallationErrorCacheName);
                }
                else{
                    jsonObj.put("AGENT_INSTALLATION_JSON_RECEIVED", false);                    
                    // Same minute window as getValidateJSON, measured from agentStartTime.
                    long time = (System.currentTimeMillis()-agentStartTime)%60000L;
                    if(time >= 5000L && time < 10000L ){
                        logger.log(Level.INFO, "Checking for Error JSON File from Agent... ");
                        Long credentialID = Long.valueOf(request.getParameter("credentialID"));
                        String errorFilePath = OSDImagingUtil.getInstance().getOSDClientDataDir() + File.separator + osdResourceID + File.separator + "Report.json"; 
                        boolean errorFileWritten = false;
                        // For the local office, the report is copied using the stored computer and
                        // domain names and the credential's user name and decrypted password.
                        // credentialDetails[2], parsed as an int, is passed to decrypt together
                        // with the encrypted value in credentialDetails[1].
                        if(remoteOfficeID == OSDConstants.LOCAL_OFFICE) {
                            Row osdResourceRow = OSDUtil.getInstance().getOSDResourceDO(osdResourceID).getFirstRow("OSDResource");
                            String osdResourceName = osdResourceRow.get("COMPUTER_NAME").toString();
                            String domainName = osdResourceRow.get("COMPUTER_DOMAIN_NAME").toString();
                            String[] credentialDetails = OSDUtil.getInstance().getCredentialDetails(credentialID);
                            errorFileWritten = OSDWinAccessProvider.getInstance().copyReport(osdResourceName, errorFilePath, credentialDetails[0], domainName, ApiFactoryProvider.getCryptoAPI().decrypt(credentialDetails[1], Integer.parseInt(credentialDetails[2])));                    
                            logger.log(Level.INFO, "Error JSON File written : {0}", errorFileWritten);    
                        } else {
                            errorFileWritten = new File(errorFilePath).exists();
                            logger.log(Level.INFO, "Error JSON File available for remote office agent : {0}", errorFileWritten);
                        }
                        if(errorFileWritten)
                        {                           
                            Hashtable<String,Object> errorHash = OSDAgentUtil.getInstance().getErrorHashFromFileWritten(errorFilePath);
                            Integer errorCode = Integer.valueOf(errorHash.get("OSD_ERROR_CODE").toString());
                            int taskID = Integer.parseInt(errorHash.get("OSD_TASK_ID").toString());
                            String jsonString = errorHash.get("OSD_ERROR_MESSAGE").toString();
                            // For installs, only task 1 with code 0 or 80007 counts as no error,
                            // and a report from any other task is shown as an install failure. For
                            // example, a task 3 report with code 0 still sets
                            // AGENT_ERROR_JSON_WRITTEN to true.
                            if(taskID == 1 && (errorCode == 0 || errorCode == 80007)) {
                                jsonObj.put("AGENT_ERROR_JSON_WRITTEN", false);    
                            } else {
                                jsonObj.put("AGENT_ERROR_JSON_WRITTEN", true); 
                                String kbUrl = OSDUtil.getInstance().getReadKBForErrorCode(errorCode,"AGENT INSTALLATION");
                                jsonObj.put("AGENT_ERROR_JSON_MESSAGE", jsonString + kbUrl);
                                String agentInstallType = (remoteOfficeID > 1L) ? "remoteOffice" : "automatic";
                                OSDMETrackUtil.getInstance().invokeAgentInstallationFailedMETrackListener("INSTALLATION_FAILED", errorCode, remoteOfficeID, agentInstallType);
                            }
                        } 
                    } else {
                        jsonObj.put("AGENT_ERROR_JSON_WRITTEN", false);
                    }
                }
            }
            response.addHeader("Content-Type", "application/json");
            response.getOutputStream().write((jsonObj.toString()).getBytes("UTF-8"));
            response.getOutputStream().flush();
        } catch (Exception e) {
            logger.log(Level.WARNING, "Exception in getting insallation JSON...", e);
            throw e;
        }
        return null;
    }
    
    /**
     * Polls for the uninstall result in "<resID>_OSD_AGENT_UNINSTALLATION_CACHE". Codes 0 and 1605
     * count as success, which records the uninstall on the resource; any other code is a failure
     * with its KB text and an UNINSTALLATION_FAILED event. The hash is removed after reading, and
     * the tracking code from execute is added to every response this method writes.
     */
    private ActionForward getUnInstallAgentJSON(HttpServletRequest request, HttpServletResponse response, String trackingCode) throws Exception{
        try {
            Long osdResourceID = Long.valueOf(request.getParameter("resID"));
            Long uninstallStartTime = Long.valueOf(request.getParameter("uninstallStartTime"));
            Long remoteOfficeID = Long.valueOf(request.getParameter("ro"));
            JSONObject jsonObj = new JSONObject();
            String agentUninstallationCacheName = osdResourceID + "_" + "OSD_AGENT_UNINSTALLATION_CACHE";
            Object agentUninstallationCacheHash = ApiFactoryProvider.getCacheAccessAPI().getCache(agentUninstallationCacheName);
            logger.log(Level.INFO,"Cache : {0} : {1}",new Object[]{agentUninstallationCacheName,agentUninstallationCacheHash});
            if(agentUninstallationCacheHash != null){
                Hashtable<String, Object> agentUninstallationHashtable = (Hashtable<String, Object>) agentUninstallationCacheHash;
                jsonObj.put("UNINSTALL_AGENT_JSON_RECEIVED", true);
                Integer statusCode = Integer.valueOf(agentUninstallationHashtable.get("OSD_ERROR_CODE").toString());
                if(statusCode != 0 && statusCode != 1605){
                    jsonObj.put("UNINSTALL_AGENT_SUCCESS", false);
                    String kbUrl = OSDUtil.getInstance().getReadKBForErrorCode(statusCode,"AGENT INSTALLATION");
                    jsonObj.put("UNINSTALL_AGENT_MESSAGE", (agentUninstallationHashtable.get("OSD_ERROR_MESSAGE").toString()) + kbUrl);
                    String agentInstallType = (remoteOfficeID > 1L) ? "remoteOffice" : "automatic";
                    OSDMETrackUtil.getInstance().invokeAgentInstallationFailedMETrackListener("UNINSTALLATION_FAILED", statusCode, remoteOfficeID, agentInstallType);
                }
                else{
                    jsonObj.put("UNINSTALL_AGENT_SUCCESS", true);
                    OSDUtil.getInstance().updateAgentInstallUninstallSuccess(false, osdResourceID, agentUninstallationHashtable.get("OSD_ERROR_MESSAGE").toString());     
                }
                ApiFactoryProvider.getCacheAccessAPI().removeCache(agentUninstallationCacheName);
            }
            else{
                jsonObj.put("UNINSTALL_AGENT_JSON_RECEIVED", false);
                // With uninstallStartTime 1,000,000 and the current time 1,127,000, 127,000 %
                // 60,000 is 7,000, which falls inside the window.
                long time = (System.currentTimeMillis()-uninstallStartTime)%60000L;
                if(time >= 5000L && time < 10000L ){
                    logger.log(Level.INFO, "Checking for Error JSON File from Agent... ");
                     Long credentialID = Long.valueOf(request.getParameter("credentialID"));
                     String errorFilePath = OSDImagingUtil.getInstance().getOSDClientDataDir() + File.separator + osdResourceID + File.separator + "Report.json"; 
                     boolean errorFileWritten = false;
                     if(remoteOfficeID == OSDConstants.LOCAL_OFFICE) {
                         errorFileWritten = OSDAgentUtil.getInstance().copyErrorReport(osdResourceID, credentialID, errorFilePath);                    
                         logger.log(Level.INFO, "Error JSON File written : {0}", errorFileWritten);
                     } else {
                         errorFileWritten = new File(errorFilePath).exists();
                         logger.log(Level.INFO, "Error JSON File available for remote office agent : {0}", errorFileWritten);
                     }
                     if(errorFileWritten)
                     {                           
                         Hashtable<String,Object> errorHash = OSDAgentUtil.getInstance().getErrorHashFromFileWritten(errorFilePath);
                         Integer errorCode = Integer.valueOf(errorHash.get("OSD_ERROR_CODE").toString());
                         int taskID = Integer.parseInt(errorHash.get("OSD_TASK_ID").toString());
                         String jsonString = errorHash.get("OSD_ERROR_MESSAGE").toString();
                         // Only a task 2 report with a code other than 0, 1605 and 80007 is an
                         // uninstall failure; reports from other tasks set
                         // AGENT_ERROR_JSON_WRITTEN to false here.
                         if(taskID == 2 && (errorCode != 0 && errorCode != 1605 && errorCode != 80007)) {
                             jsonObj.put("AGENT_ERROR_JSON_WRITTEN", true);     
                             String kbUrl = OSDUtil.getInstance().getReadKBForErrorCode(errorCode,"AGENT INSTALLATION");
                             jsonObj.put("AGENT_ERROR_JSON_MESSAGE", jsonString + kbUrl);
                             String agentInstallType = (remoteOfficeID > 1L) ? "remoteOffice" : "automatic";
                             OSDMETrackUtil.getInstance().invokeAgentInstallationFailedMETrackListener("UNINSTALLATION_FAILED", errorCode, remoteOfficeID, agentInstallType);

                         } else {
                             jsonObj.put("AGENT_ERROR_JSON_WRITTEN", false); 
                         }
                     } 
                 } else {
                     jsonObj.put("AGENT_ERROR_JSON_WRITTEN", false);
                 }
            }  
            jsonObj.put("trackingCode",trackingCode);
            response.addHeader("Content-Type", "application/json");
            response.getOutputStream().write((jsonObj.toString()).getBytes("UTF-8"));
            response.getOutputStream().flush();
        } catch (Exception ex) {
            logger.log(Level.WARNING, "Exception in getting unInstall agent JSON...", ex);
            throw ex;
        }
        return null;
    }
    
    /**
     * Polls for the partition details the agent sends back. When "<resID>_PARTITION_DETAILS_CACHE"
     * is true, it returns the resource's JSON string from the shared
     * PARTITION_DETAILS_HASHTABLE_CACHE. Otherwise it looks for an AgentCommunicationError row
     * with STATUS_ID 3 and UPDATED_TIME compared with startTime to report a failure. Neither cache
     * flag is removed here.
     */
    private ActionForward getComputerDetails(HttpServletRequest request, HttpServletResponse response) throws Exception{
        try {
            String jsonStr="";
            Long osdResourceID = Long.valueOf(request.getParameter("resID"));
            Long startTime = Long.valueOf(request.getParameter("startTime"));
            Long remoteOfficeID = Long.parseLong(request.getParameter("ro"));
            
            String agentInstallationCacheName = osdResourceID + "_" + "OSD_AGENT_INSTALLATION_CACHE";
            // Storing false on every call means getInstallationJSON reads false, not a leftover
            // true, until the flag is set true again.
            ApiFactoryProvider.getCacheAccessAPI().putCache(agentInstallationCacheName, false);
            
            String partitionDetailsCacheName = osdResourceID + "_" + "PARTITION_DETAILS_CACHE";
            Boolean isPartitionDetailsReceived = (Boolean) ApiFactoryProvider.getCacheAccessAPI().getCache(partitionDetailsCacheName);
            JSONObject jsonObj = new JSONObject();
            OSDUtil.getInstance().addOrUpdatePageClickCount("OS_DEPLOYMENT", "GET_COMPUTER_DETAILS");
            if(isPartitionDetailsReceived != null && isPartitionDetailsReceived ){
                jsonObj.put("COMPUTER_DETAILS_FROM_AGENT_STATUS", true);
                // The shared hashtable is keyed by the Long resource id, so the lookup uses
                // osdResourceID as parsed above.
                Hashtable<Long,String> partitionDetailsHashtable = (Hashtable<Long,String>) ApiFactoryProvider.getCacheAccessAPI().getCache("PARTITION_DETAILS_HASHTABLE_CACHE");
                jsonStr = partitionDetailsHashtable.get(osdResourceID);
                jsonObj.put("COMPUTER_DETAILS_FROM_AGENT_JSON",jsonStr);
            }
            else{
                jsonObj.put("COMPUTER_DETAILS_FROM_AGENT_STATUS", false);                    
                    Criteria criteria = new Criteria(Column.getColumn("AgentCommunicationError", "OSD_RESOURCE_ID"), osdResourceID, 0);
                    criteria = criteria.and(new Criteria(Column.getColumn("AgentCommunicationError", "STATUS_ID"), Integer.valueOf(3), 0));
                    criteria = criteria.and(new Criteria(Column.getColumn("AgentCommunicationError", "UPDATED_TIME"), startTime , 5));
                    DataObject errorDO = OSDUtil.getInstance().getPersistence().get("AgentCommunicationError", criteria);
                    if(errorDO.isEmpty())
                    {
                        jsonObj.put("COMPUTER_DETAILS_FROM_AGENT_FAILED", false);        
                    }
                    else{
                        // The ERROR_CODE of the first matching row picks the KB text and is
                        // reported with a FETCH_PARTITION_FAILED event.
                        int errorCode = Integer.parseInt(errorDO.getFirstValue("AgentCommunicationError", "ERROR_CODE").toString());
                        String kbUrl = OSDUtil.getInstance().getReadKBForErrorCode(errorCode,"AGENT INSTALLATION");
                        jsonObj.put("COMPUTER_DETAILS_FROM_AGENT_FAILED",true);
                        jsonObj.put("COMPUTER_DETAILS_FROM_AGENT_REMARKS",errorDO.getFirstValue("AgentCommunicationError", "ERROR_MESSAGE") + kbUrl);
                        String agentInstallType = (remoteOfficeID > 1L) ? "remoteOffice" : "automatic";
                        OSDMETrackUtil.getInstance().invokeAgentInstallationFailedMETrackListener("FETCH_PARTITION_FAILED", errorCode, remoteOfficeID, agentInstallType);
                    }
            }
            response.addHeader("Content-Type", "application/json");
            response.getOutputStream().write((jsonObj.toString()).getBytes("UTF-8"));
            response.getOutputStream().flush();
        } catch (Exception e) {
            logger.log(Level.WARNING, "Exception in getting Computer details...", e);
            throw e;
        }
        return null;
    }
    
    /**
     * Returns the text of the imaging0.log file under <install
     * path>/logs/osDeployer/imagingLogs/<imageId>/; for imageId 12 the file is
     * .../imagingLogs/12/imaging0.log. The text is written as UTF-8 bytes, unchanged, under a JSON
     * content type.
     */
    private ActionForward getImagingLogs(HttpServletRequest request, HttpServletResponse response) throws Exception {
        try {
            Long imageID = Long.parseLong(request.getParameter("imageId"));
            String logFilePath = OSDUtil.getInstance().getServerInstallationPath() + File.separator + "logs" + File.separator
                                + "osDeployer" + File.separator + "imagingLogs"+ File.separator + imageID + File.separator + "imaging" + 0 + ".log";  
            String logString = OSDLogUtil.getInstance().getStringFromFileWritten(logFilePath);
            response.addHeader("Content-Type", "application/json");
            response.getOutputStream().write((logString).getBytes("UTF-8"));
            response.getOutputStream().flush();
        } catch (Exception e) {
            logger.log(Level.WARNING, "Exception in getting imagging logs from agent...", e);
            throw e;
        }
        return null;
    }
    
    /**
     * Reports whether the agent on a resource is reachable and whether its agent version differs
     * from the product's. OSD_AGENT_VERSION carries a boolean. It is true when the stored version
     * is set and not equal, ignoring case, to "osdagentversion", false when the stored version is
     * "--" or empty, and true when no resource row exists. For example, a stored "2.1" with a
     * current "2.2" gives true.
     */
    private ActionForward isWebSocketConnectionReachable(HttpServletRequest request, HttpServletResponse response) throws Exception {
        try {
            Long osdResourceID = Long.valueOf(request.getParameter("resID"));
            Criteria resourceCriteria = new Criteria(Column.getColumn("OSDResource", "OSD_RESOURCE_ID"), osdResourceID, 0);
            DataObject osdResourceDO = OSDUtil.getInstance().getOSDResourceDO(resourceCriteria);
            boolean isOldOsdAgentVersionInstalled = true;
            if(!osdResourceDO.isEmpty()) {
                String osdAgentInstalledVersion = osdResourceDO.getFirstValue("OSDResource", "OSD_AGENT_VERSION").toString().trim();
                String currentAgentVersion = OSDUtil.getInstance().getOSDProductProperty("osdagentversion");
                if(!osdAgentInstalledVersion.equalsIgnoreCase("--") && !osdAgentInstalledVersion.isEmpty()) {
                    isOldOsdAgentVersionInstalled = !osdAgentInstalledVersion.equalsIgnoreCase(currentAgentVersion); //not same (older version)
                } else {
                    isOldOsdAgentVersionInstalled = false; //not available (fresh agent installation)                    
                }
            }
            JSONObject responseJSONObject = new JSONObject();
            responseJSONObject.put("webSocketConnectionStatus", OSDAgentUtil.getInstance().isAgentReachable(osdResourceID));
            responseJSONObject.put("OSD_AGENT_VERSION", isOldOsdAgentVersionInstalled);
            // This handler prints through the writer rather than the output stream and sets no
            // content type.
            response.getWriter().print(responseJSONObject);
        } catch (Exception e) {
            logger.log(Level.WARNING,"Exception in checking web socket connection reachability...", e);
            throw e;
        }
        return null;
    }
    
    /**
     * Prints true only when CustomerInfoUtil.isDC() is true and DCOSDUtil.installImageCreator
     * returns true for the computer; otherwise it prints false. Unlike the other handlers, it does
     * not rethrow: an exception is only logged, an exception before the print leaves the body
     * empty, and execute returns null.
     */
    private ActionForward checkForDCAgent(HttpServletRequest request, HttpServletResponse response) throws Exception {
        try {
            String resName = request.getParameter("resName");
            String domainName = request.getParameter("domainName");
            Long remoteOfficeID = Long.valueOf(request.getParameter("ro"));
            boolean isDCAgentAvailable = false;
            if (CustomerInfoUtil.isDC()) {
                isDCAgentAvailable = DCOSDUtil.getInstance().installImageCreator(resName, domainName, remoteOfficeID);
                if (isDCAgentAvailable) {
                    logger.log(Level.INFO, "Image creator installation initiated through DC Agent.");
                } else {
                    logger.log(Level.INFO, "Image creator installation cannot be initiated through DC Agent.");
                }
            }
            response.getWriter().print(isDCAgentAvailable);            
        } catch (Exception ex) {
            logger.log(Level.WARNING, "Exception in checking for DC Agent in imageCreation machine...", ex);
        }
        return null;
    }
    
    /**
     * Polls "<resID>_DC_AGENT_TASK_CACHE". A found hash is returned as OSD_ERROR_CODE and
     * OSD_ERROR_MESSAGE and then removed, so a second poll reports DOWNLOAD_AGENT_JSON_RECEIVED
     * false.
     */
    private ActionForward downloadImageCreatorThroughDCAgent(HttpServletRequest request, HttpServletResponse response) throws Exception {
        try {
            Long osdResourceID = Long.valueOf(request.getParameter("resID"));
            JSONObject jsonObj = new JSONObject();
            String downloadThroughDCAgentCacheName = osdResourceID + "_" + "DC_AGENT_TASK_CACHE";
            Object downloadThroughDCAgentCacheHash = ApiFactoryProvider.getCacheAccessAPI().getCache(downloadThroughDCAgentCacheName);
            logger.log(Level.INFO,"Cache : {0} : {1}",new Object[]{downloadThroughDCAgentCacheName,downloadThroughDCAgentCacheHash});
            if(downloadThroughDCAgentCacheHash != null){                
                Hashtable<String, Object> downloadThroughDCAgentHashtable = (Hashtable<String, Object>) downloadThroughDCAgentCacheHash;
                jsonObj.put("DOWNLOAD_AGENT_JSON_RECEIVED", true);      
                Integer statusCode = Integer.valueOf(downloadThroughDCAgentHashtable.get("OSD_ERROR_CODE").toString());
                jsonObj.put("OSD_ERROR_CODE", statusCode);
                jsonObj.put("OSD_ERROR_MESSAGE", downloadThroughDCAgentHashtable.get("OSD_ERROR_MESSAGE").toString());
                ApiFactoryProvider.getCacheAccessAPI().removeCache(downloadThroughDCAgentCacheName);
            }
            else{
                jsonObj.put("DOWNLOAD_AGENT_JSON_RECEIVED", false);
            }
            response.addHeader("Content-Type", "application/json");
            response.getOutputStream().write((jsonObj.toString()).getBytes("UTF-8"));
            response.getOutputStream().flush();
        } catch (Exception e) {
            logger.log(Level.WARNING, "Exception in downloading image creator through DC Agent...", e);
            throw e;
        }
        return null;
    }
       /**
        * Starts a shrink data request for resource "res" using the JSON in "SHRINK". The writer is
        * taken before the try so the catch can print an ERROR message; the exception is still
        * rethrown, so execute also returns osdError. An absent or empty SHRINK only counts the
        * page click and writes nothing.
        */
       private ActionForward sendPartitionShrinkRequest(HttpServletRequest request, HttpServletResponse response) throws Exception {
        PrintWriter out = response.getWriter();
        try{   
                OSDUtil.getInstance().addOrUpdatePageClickCount("OS_DEPLOYMENT","SHOW_SHRINK_IMAGE");
                String imageDetails = request.getParameter("SHRINK");
                Long resID = Long.valueOf(request.getParameter("res"));
                if(imageDetails != null && !imageDetails.isEmpty())
                {
                    JSONObject shrinkDetails = new JSONObject(imageDetails);
                    // Clearing the earlier answer under "<res>_SHRINK_PARTITION_CACHE" before
                    // sending keeps checkPartitionShrinkStatus from returning a result left by a
                    // previous request.
                    ApiFactoryProvider.getCacheAccessAPI().removeCache(resID+"_"+"SHRINK_PARTITION_CACHE");
                    OSDImagingUtil.getInstance().sendGetShrinkDataRequest(resID, shrinkDetails);
                }          
        }
        catch(Exception ex){
            logger.log(Level.WARNING,"Exception in initiating image shrink...",ex);
            out.print(new JSONObject().put("ERROR", I18N.getMsg("osd.imaging.online.shrink.UNABLE_TO_SEND_REQUEST", new Object[0])));
            throw ex;
        }
        return null;
    }
       
    /**
     * Sends the shrink itself: the "shrink" parameter must hold a JSON object, which is parsed and
     * sent for "resID". A null or empty value does nothing, and nothing is written to the response
     * in either case.
     */
    private ActionForward sendDoShrink(HttpServletRequest request, HttpServletResponse response)throws Exception {
        try{
          Object doShrink = request.getParameter("shrink");  
          if(doShrink != null && !"".equals(doShrink))
            {
                    OSDUtil.getInstance().addOrUpdatePageClickCount("OS_DEPLOYMENT","SHRINK_AND_START_IMAGING");
                    String shrinkDetails = doShrink.toString();
                    JSONObject shrinkDataObj = new JSONObject(shrinkDetails);
                    Long osdResourceID = Long.valueOf(request.getParameter("resID"));                    
                    OSDImagingUtil.getInstance().sendDoShrinkRequest(osdResourceID, shrinkDataObj);
           }
        }
        catch(Exception ex){
            logger.log(Level.WARNING,"Exception in sending doShrink request...",ex);
            throw ex;
        }
        return null;
       
    }
    
    /**
     * Answers two kinds of polls for resource "res", kept as the raw parameter string. With a
     * "type" parameter, it returns the partition details from the shared hashtable once
     * "<res>_PARTITION_DETAILS_CACHE" is true, and prints nothing before that. Without it, it
     * prints whatever is cached under "<res>_SHRINK_PARTITION_CACHE", which is the text null when
     * nothing is cached.
     */
    private ActionForward checkPartitionShrinkStatus(HttpServletRequest request, HttpServletResponse response) throws Exception {
        try
            {
            Object osdResourceID = request.getParameter("res");
            String shrinkCacheName = osdResourceID+"_"+"SHRINK_PARTITION_CACHE";
            if(OSDUtil.getInstance().requestContains(request.getParameterNames(), "type"))
            {
                String partitionDetailsCacheName = osdResourceID + "_" + "PARTITION_DETAILS_CACHE";
                Boolean isPartitionDetailsReceived = (Boolean) ApiFactoryProvider.getCacheAccessAPI().getCache(partitionDetailsCacheName);
                if(isPartitionDetailsReceived != null && isPartitionDetailsReceived){
                     Hashtable<Long,String> partitionDetailsHashtable = (Hashtable<Long,String>) ApiFactoryProvider.getCacheAccessAPI().getCache("PARTITION_DETAILS_HASHTABLE_CACHE");
                     // The hashtable is keyed by Long, so the string parameter is converted before
                     // the lookup.
                     String jsonStr = partitionDetailsHashtable.get(Long.valueOf(osdResourceID.toString()));
                     JSONObject shrinkJSON = new JSONObject(jsonStr);
                     response.getWriter().print(shrinkJSON);
                }
            }
            else
            {
                Object shrinkResponse = ApiFactoryProvider.getCacheAccessAPI().getCache(shrinkCacheName);   
                response.getWriter().print(shrinkResponse);
            }
            // Runs for both kinds of poll. For example, with res "42", a poll with "type" still
            // removes 42_SHRINK_PARTITION_CACHE even though it read only partition data.
            ApiFactoryProvider.getCacheAccessAPI().removeCache(shrinkCacheName);
        }
        catch(Exception ex)
        {
            logger.log(Level.WARNING,"Exception in getting partition shrink status...",ex);
            throw ex;
        }        
        return null;
    }
    
    /**
     * Renders the shrink partition page from the request's "partitions", "shrink" and
     * "configureDriver" values; all are stored unparsed except the flag. Boolean.valueOf gives
     * false for an absent configureDriver or anything other than "true". The share repository
     * details come from getShareRepositoryHashUI with OSDConstants.LONG_ONE.
     */
    private ActionForward showShrinkPartitions(HttpServletRequest request, HttpServletResponse response, ActionMapping mapping) throws Exception{
        try{
            String patitionsToImage = request.getParameter("partitions");
            String patitionsToShrink = request.getParameter("shrink");
            boolean configureDriverCollection = Boolean.valueOf(request.getParameter("configureDriver"));
            request.setAttribute("partitions", patitionsToImage);
            request.setAttribute("shrink", patitionsToShrink);
            request.setAttribute("configureDriver", configureDriverCollection);
            request.setAttribute("shareDetailsHash",OSDShareRepository.getInstance().getShareRepositoryHashUI(OSDConstants.LONG_ONE));
            return mapping.findForward("shrinkPartition");
        }
        catch(Exception ex){
            logger.log(Level.WARNING,"Exception in showing shrink partitions UI", ex);
            throw ex;
        }
    }
}
