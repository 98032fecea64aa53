/*
 * Serves the computer-specific, MAC-address-keyed deployment settings screens: listing, add and
 * modify forms, user account views, bulk user assignment, removal, CSV import and a MAC lookup.
 * execute dispatches on the actionToCall parameter after role checks, and isOSDProduct chooses
 * between two sets of tab names and forward names. Each helper either fills request attributes for
 * the JSP that the returned forward renders, or writes straight to the response, in which case
 * execute returns null. Most helpers log and swallow their own exceptions so the page still
 * forwards. showUserAccounts rethrows instead, and execute's catch turns anything that escapes
 * into the osdError forward.
 */
package com.me.osd.webclient.action.settings;

import au.com.bytecode.opencsv.CSVReader;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.i18n.I18N;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.json.Do2JsonConverter;
import com.me.devicemanagement.framework.server.admin.DomainHandler;
import com.me.devicemanagement.framework.server.authentication.DMUserHandler;
import com.me.devicemanagement.framework.server.customer.CustomerInfoUtil;
import com.me.devicemanagement.framework.server.factory.ApiFactoryProvider;
import com.me.devicemanagement.onpremise.webclient.file.UploadedFile;
import com.me.osd.server.admin.MacDeploymentSettings;
import com.me.osd.server.admin.OSDCredentialManager;
import com.me.osd.server.constants.OSDConstants;
import com.me.osd.server.util.JSONCreator;
import com.me.osd.server.util.JSONParser;
import com.me.osd.server.util.OSDDeploymentUtil;
import com.me.osd.server.util.OSDUsmtBackupUtil;
import com.me.osd.server.util.OSDUtil;
import com.me.osd.server.util.OSDWebClientUtil;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;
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
 * Apart from the logger the class holds no per-request state, so one instance can serve concurrent
 * requests, as Struts 1 reuses action instances.
 */
public class CompSettingsAction extends Action {

    private Logger osdLogger = Logger.getLogger("OSDLogger");

    @Override
    public ActionForward execute(ActionMapping mapping, ActionForm form, HttpServletRequest request, HttpServletResponse
            response) {
        try {
            // A missing actionToCall makes trim throw, which the outer catch turns into the
            // osdError forward.
            String actionToCall = request.getParameter("actionToCall").trim();
            OSDWebClientUtil.getInstance().setNavigation("OSDeployer", "OSDMACSettings",request);
            Long userId = ApiFactoryProvider.getAuthUtilAccessAPI().getUserID();
            boolean isOSDProduct=CustomerInfoUtil.isOSDProduct();
            request.setAttribute("selectedTreeElem", "OSDMACSettings");
            // The read role opens only the two view actions. Any other action falls through to the
            // write check, so a read-only user gets osdNotAuthorized there, and a write-only user
            // asking for a view action reaches the default branch and gets osdError.
            if(DMUserHandler.isUserInRole(userId, "OSD_Deployment_Read")){
            switch(actionToCall) {
                case "showMacSettings":
                   // The flag is true when the MACToComputerSettings table has no rows, and the
                   // JSP receives it under the key showMACSettings.
                   boolean isMachineSettingsAdded = OSDUtil.getInstance().getPersistence().get("MACToComputerSettings",
                            (Criteria)(null)).isEmpty();
                   Hashtable machineSettingsEmptyStateProperties = new Hashtable();
                   machineSettingsEmptyStateProperties.put("showMACSettings",isMachineSettingsAdded);
                   // Arriving with a usmtBackupID (for example, from a USMT backup page) makes the
                   // JSP show a way back to that backup.
                   if (request.getParameter("usmtBackupID")!=null) {
                       request.setAttribute("usmtBackupID",request.getParameter("usmtBackupID"));
                       request.setAttribute("backToUsmtBackups",true);
                   }
                   request.setAttribute("emptyState",machineSettingsEmptyStateProperties);
                   request.setAttribute("selectedTab",isOSDProduct ? "OSDImages" : "OSDeployer");
                   request.setAttribute("module","OSDImages");
                   return mapping.findForward(isOSDProduct ? "showMacSettings":"dcOSDshowMacSettings");
                case "showUserAccounts":
                    showUserAccounts(request, response);
                    return mapping.findForward("userAccountsView");
            }
            }
            // Either the deployment write role or the imaging write role unlocks every remaining
            // action, and having neither leads to the not-authorized page.
            if(DMUserHandler.isUserInRole(userId, "OSD_Deployment_Write")||
                    DMUserHandler.isUserInRole(userId, "OSD_Imaging_Write")) {
                switch(actionToCall) {
                    case "showAddComputer":
                        showAddComputer(request);
                        request.setAttribute("selectedTab",isOSDProduct ? "OSDImages" : "OSDeployer");
                        request.setAttribute("module","OSDImages");
                        request.setAttribute("backToTemplates",false);
                        return mapping.findForward(isOSDProduct ? "showAddComputer":"dcOSDshowAddComputer");
                    // The singular name removes one setting given by macSettingsId, while the
                    // plural name on the next case removes a comma-separated macSettingsIds list.
                    case "removeMACSetting":
                        removeMACSettings(request,false);
                    request.setAttribute("selectedTab",isOSDProduct ? "OSDImages" : "OSDeployer");
                    request.setAttribute("module","OSDImages");
                        return mapping.findForward(isOSDProduct ? "showAddComputer":"dcOSDshowAddComputer");
                    case "removeMACSettings":
                        removeMACSettings(request,true);
                    request.setAttribute("selectedTab",isOSDProduct ? "OSDImages" : "OSDeployer");
                    request.setAttribute("module","OSDImages");
                        return mapping.findForward(isOSDProduct ? "showAddComputer":"dcOSDshowAddComputer");
                    case "getExistingUser":
                        request.setAttribute("UsersList", OSDDeploymentUtil.getInstance().getDeploymentUsersDOProps());
                        return mapping.findForward("exitingList");
                    case "uploadMACNames":
                        // The helper writes a JSON status itself, so a null forward stops Struts
                        // from rendering a page on top of it.
                        uploadMACFromFile(request,response);
                        return null;
                    case "addMacSetting":
                        // The Boolean is printed as the text "true" or "false" for the caller to
                        // read.
                        Boolean success = MacDeploymentSettings.getInstance().addMACSettings(request);
                        response.getWriter().print(success);
                        return null;
                    // Bulk modify uses the same form as add, and only backToTemplates differs.
                    case "showBulkModify":
                        showAddComputer(request);
                        request.setAttribute("selectedTab",isOSDProduct ? "OSDImages" : "OSDeployer");
                        request.setAttribute("module","OSDImages");
                        request.setAttribute("backToTemplates", true);
                        return mapping.findForward(isOSDProduct ? "showAddComputer":"dcOSDshowAddComputer");
                    case "showUsers":
                        showUsers(request);
                        return mapping.findForward("macSettingsUsers");
                    case "modifyMacSettings":
                        // This fills computerSettingsValues2, and the following lines repeat the
                        // attribute setup of showAddComputer, apart from the page click count.
                        modifyComputerSpecificSettings(request);
                        request.setAttribute("domainList", OSDUtil.getInstance().getManagedDomainDOProps());
                        request.setAttribute("DomainCredential", new OSDCredentialManager().getDomainUserCredentialDOJSON(ApiFactoryProvider.getAuthUtilAccessAPI().getLoginID()));
                        request.setAttribute("UsersList", OSDDeploymentUtil.getInstance().getDeploymentUsersDOProps());
                        request.setAttribute("backToTemplates",false);
                        JSONArray usmtArray=OSDUsmtBackupUtil.getInstance().getUsmtBackupDetailsForUI(1l);
                    Hashtable usmtBackupList=new Hashtable();
                    usmtBackupList=JSONParser.getInstance().parseJson(usmtArray, usmtBackupList);
                    // JSONParser flattens the backup array into a Hashtable, and only its "head"
                    // entry reaches the page.
                    request.setAttribute("usmtBackupList",usmtBackupList.get("head"));
                        request.setAttribute("selectedTab",isOSDProduct ? "OSDImages" : "OSDeployer");
                        request.setAttribute("module","OSDImages");
                        return mapping.findForward(isOSDProduct ? "showAddComputer":"dcOSDshowAddComputer");
                    case "bulkAdd":
                        addMacSettingUsers(request);
                        return mapping.findForward("macSettingsUsers");
                    case "checkMACAddr":
                        // Upper-casing makes "aa:bb:cc:dd:ee:ff" and "AA:BB:CC:DD:EE:FF" look up
                        // the same record.
                        String macAddress=request.getParameter("macAddress").toUpperCase();
                        // The address id comes from addDeployedMACAddress with the not-deployed
                        // status, and is then used to look up the setting id.
                        Long macAddressId=OSDDeploymentUtil.getInstance().addDeployedMACAddress(macAddress,OSDConstants.TARGET_NOT_DEPLOYED_STATUS);
                        Long macSettingId=MacDeploymentSettings.getInstance().getMacSettingId(macAddressId);
                        PrintWriter out=response.getWriter();
                        // getMacSettingId returns -1 when the address has no setting, and the Long
                        // is unboxed for this comparison.
                        if(macSettingId!=-1) {
                            out.print("true");
                        }else{
                            out.print("false");
                        }
                        return null;
                    default:
                        return mapping.findForward("osdError");
                }
            }else {
                    request.setAttribute("setFooter","false");
                    return mapping.findForward("osdNotAuthorized");
            }
        } catch(Exception e) {
            // Only the exception's text is logged, at INFO and with no stack trace.
            osdLogger.log(Level.INFO, "Exception in CompSettingsAction : "+e);
            return mapping.findForward("osdError");
        }
    }

    /**
     * If any lookup fails, the attributes set before it stay and the rest are missing, yet the
     * caller still forwards to the form.
     */
    private void showAddComputer(HttpServletRequest request) {
        try {
            OSDUtil.getInstance().addOrUpdatePageClickCount("OS_DEPLOYMENT", "ADD_COMPUTER_SETTINGS");
            request.setAttribute("domainList", OSDUtil.getInstance().getManagedDomainDOProps());
            request.setAttribute("DomainCredential", new OSDCredentialManager().getDomainUserCredentialDOJSON(ApiFactoryProvider.getAuthUtilAccessAPI().getLoginID()));
            request.setAttribute("UsersList", OSDDeploymentUtil.getInstance().getDeploymentUsersDOProps());
            JSONArray usmtArray=OSDUsmtBackupUtil.getInstance().getUsmtBackupDetailsForUI(1l);
            Hashtable usmtBackupList=new Hashtable();
            usmtBackupList=JSONParser.getInstance().parseJson(usmtArray, usmtBackupList);
            request.setAttribute("usmtBackupList",usmtBackupList.get("head"));
        } catch (Exception ex) {
            osdLogger.log(Level.WARNING, "Exception in showing add computer", ex);
        }
    }

    /**
     * The JSON is stored only when the DataObject for macSettingId has rows. A bad or missing id
     * is logged, and the form opens without computerSettingsValues2.
     */
    private void modifyComputerSpecificSettings(HttpServletRequest request) {
        try {
            Long macSettingsId = Long.parseLong(request.getParameter("macSettingId").toString());
            DataObject dataObject = MacDeploymentSettings.getInstance().getAllComputerSettingsDO(macSettingsId);
            if (dataObject != null && !dataObject.isEmpty()) {
                // every backslash in the serialized JSON is doubled
                String computerSettingsValues = Do2JsonConverter.getSerializedJsonString(dataObject).replaceAll("\\\\", "\\\\\\\\");
                request.setAttribute("computerSettingsValues2",computerSettingsValues);
            }
        } catch (Exception e) {
            osdLogger.log(Level.SEVERE, " Exception in showing modifyComputer", e);
        }
    }

    /**
     * Local users, domain users and USMT profile details are fetched for one macSettingId and
     * exposed alongside the domainName that was passed in.
     */
    private void showUserAccounts(HttpServletRequest request, HttpServletResponse response) throws Exception{
        try {
            String domainName=request.getParameter("domainName");
            Long macSettingsId = Long.parseLong(request.getParameter("macSettingId"));
            ArrayList<Hashtable<String, String>> localUsersList = MacDeploymentSettings.getInstance().localUsersList(macSettingsId);
            ArrayList<Hashtable<String, String>> domainUsersList = MacDeploymentSettings.getInstance().domainUsersList(macSettingsId);
            request.setAttribute("usmtUserDetails",MacDeploymentSettings.getInstance().getUsmtUserProfileDetails(macSettingsId));
            request.setAttribute("domainUsersList", domainUsersList);
            request.setAttribute("localUsersList", localUsersList);
            request.setAttribute("macSettingId", macSettingsId);
            request.setAttribute("domainName",domainName);
        } catch (Exception ex) {
            osdLogger.log(Level.WARNING, "Exception in showing user account details", ex);
            // Rethrowing lets execute's catch send the user to osdError instead of a half-filled
            // userAccountsView.
            throw ex;
        }
    }

    /**
     * Failures are only logged, so execute forwards to the add page whether or not anything was
     * removed.
     */
    private void removeMACSettings(HttpServletRequest request,boolean isbulkRemove) {
        try {
            if(!isbulkRemove){
            String macSettingsId = request.getParameter("macSettingsId");
            MacDeploymentSettings.getInstance().removeMacSettings(Long.parseLong(macSettingsId));
            }else{
                // With input such as ",3,5", split yields "", "3" and "5", and the empty piece is
                // skipped by the check below.
                String[] macSettingsIds=request.getParameter("macSettingsIds").split(",");
                for(String macSettingsId:macSettingsIds){
                    // Ids are removed one at a time, so a bad id such as "x" stops the loop with
                    // earlier ids already removed.
                    if(!macSettingsId.equals(""))
                        MacDeploymentSettings.getInstance().removeMacSettings(Long.parseLong(macSettingsId));
                }
            }
        } catch (Exception ex) {
            osdLogger.log(Level.WARNING, "Exception in removing MAC Settings", ex);
        }
    }

    /**
     * Every outcome is reported as a JSON object with a statusMessage key, and no exception leaves
     * this method except from writing the response.
     */
    private void uploadMACFromFile(HttpServletRequest request, HttpServletResponse response) throws Exception{
        InputStreamReader is = null;
        BufferedReader br = null;
        JSONObject responseJSON = new JSONObject();
        String actionToCall=request.getParameter("actionToCall");
        try {
            // Only the first uploaded file in the multipart list is read.
            ArrayList<UploadedFile> mfList = (ArrayList<UploadedFile>) request.getAttribute("MULTIPART_FORM_REQUEST");
            File csvTargetFile = mfList.get(0).getUploadedFile();
            is = new InputStreamReader(new FileInputStream(csvTargetFile.getAbsoluteFile()));
            br = new BufferedReader(is);
            CSVReader csvReader = new CSVReader(br);
            // opencsv's readAll returns every row as a String[], and a header row, if present, is
            // included unchanged.
            List listOfValues = csvReader.readAll();
            // The success text is fetched before validation, but if validateMacImport throws, the
            // catch replaces it with the exception's message.
            String message = I18N.getMsg("osd.mac.SUCCESSFULLY_ADDED_SETTINGS");
            MacDeploymentSettings.getInstance().validateMacImport(listOfValues);
            responseJSON.put("statusMessage", message);
        } catch (Exception e) {
            String message = e.getMessage();
            responseJSON.put("statusMessage", message);
        }finally{
            try {
                // execute calls this method only for uploadMACNames, so these two names never
                // match here, and the response is written and the readers closed inside this
                // guard.
                if (!(actionToCall.equalsIgnoreCase("getExistingUser")||actionToCall.equalsIgnoreCase("showUsers"))) {
                    response.getWriter().print(responseJSON.toString());
                    if (is!=null) {
                        is.close();
                    }
                    if (br!=null) {
                        br.close();
                    }
                }
            } catch (IOException ex) {
                osdLogger.log(Level.SEVERE, "Exception occured while closing connection...", ex);
            }
        }
    }

    /**
     * macSettingsIds is passed through untouched so that the user form can post it back to
     * bulkAdd.
     */
    private void showUsers(HttpServletRequest request){
        try {
            String macSettingIds=request.getParameter("macSettingsIds");
            request.setAttribute("macSettingsIds",macSettingIds);
            request.setAttribute("domainList", OSDUtil.getInstance().getManagedDomainDOProps());
            request.setAttribute("UsersList", OSDDeploymentUtil.getInstance().getDeploymentUsersDOProps());
        }catch(Exception e){
            osdLogger.log(Level.WARNING, "Exception in showing users", e);
         }
    }
    /**
     * Applies the chosen domain, users, OU and USMT profiles to every listed setting id. One
     * exception stops the loop and is only logged, and the ids already handled keep their changes.
     */
    private void addMacSettingUsers(HttpServletRequest request) {
        try {
            String[] macSettingIds = request.getParameter("macSettingsIds").split(",");
            Long domainSelectId = Long.parseLong(request.getParameter("domainSelect"));
            String usersAdded = request.getParameter("usersAdded");
            String credSelect = request.getParameter("credSelect");
            String ouLabel = request.getParameter("ouLabel").trim();
            String ouValue = request.getParameter("ouValue").trim();
            Long usmtBackupId=null;
            List usmtBackupUserIDArray=null;
            String usersProfilesAdded=request.getParameter("UsmtBackupUserIDArray");
            // The USMT_BACKUP_ID parameter is parsed only when a profile list was posted, so it
            // may be absent otherwise.
            if(usersProfilesAdded!=null && !usersProfilesAdded.isEmpty()){
                Object userProfiles=JSONParser.getInstance().parseJson(JSONCreator.getInstance().getJson(usersProfilesAdded), new Hashtable()).get("head");
                if(userProfiles!=null) {
                    usmtBackupUserIDArray= (ArrayList)userProfiles;
                }
                // A profile list given without a numeric USMT_BACKUP_ID throws here, before any
                // setting is changed.
                usmtBackupId=Long.parseLong(request.getParameter("USMT_BACKUP_ID"));
            }
            // The domain name is resolved once and reused for every id in the loop.
            String domainName = DomainHandler.getInstance().getDomainInfo(domainSelectId).getProperty("NAME");
            for (int i = 0; i < macSettingIds.length; i++) {
                Long macSettingId = Long.parseLong(macSettingIds[i]);
                // An id of -1 is skipped, so "12,-1,15" updates only 12 and 15.
                if (macSettingId != -1) {
                    if (!domainName.trim().isEmpty()) {
                        MacDeploymentSettings.getInstance().addMACSettingsTargetDomain(domainName, credSelect, macSettingId);
                    }
                    if (!usersAdded.trim().isEmpty()) {
                        // Rows in both user mapping tables for this MAC_SETTINGS_ID are deleted
                        // before addMacSettingUsers runs. Reversing the order would let the
                        // deletes act on whatever that call writes.
                        Criteria macSettingCriteria = new Criteria(Column.getColumn("MacToDomainUserMapping", "MAC_SETTINGS_ID"), macSettingId, 0);
                        OSDUtil.getInstance().getPersistence().delete(macSettingCriteria);
                        macSettingCriteria = new Criteria(Column.getColumn("MacToUserMapping", "MAC_SETTINGS_ID"), macSettingId, 0);
                        OSDUtil.getInstance().getPersistence().delete(macSettingCriteria);
                        MacDeploymentSettings.getInstance().addMacSettingUsers(usersAdded, macSettingId,domainSelectId);
                    }
                    // The OU value "--" leaves this setting's OU alone.
                    if (!"--".equals(ouValue)) {
                        MacDeploymentSettings.getInstance().addMacOUSettings(ouLabel, ouValue, macSettingId);
                    }
                    // Existing profiles are removed for each id even when no new profiles are
                    // supplied, so posting without a profile list clears them.
                    MacDeploymentSettings.getInstance().removeExistingUserProfilesinMacSettings(macSettingId);
                    if(usmtBackupId!=null && usmtBackupUserIDArray!=null&&!usmtBackupUserIDArray.isEmpty()){
                        MacDeploymentSettings.getInstance().addUserProfilesinMacSettings(macSettingId, usmtBackupId, usmtBackupUserIDArray);
                    }else{
                        usmtBackupId=0L;
                    }
                }
            }
        } catch (Exception e) {
            osdLogger.log(Level.WARNING, "Exception in adding MAC Settings", e);
        }
    }
}
