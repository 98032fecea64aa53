/*
 * Exposes the OS deployment module's common settings and actions as service calls that return a
 * small result map or a file-download Response. State lives in three places: delete-confirmation
 * alerts in the shared cache, PXE and secure-communication state in the OSDSettings table, and
 * on/off switches and name counters as OSD parameters read and written through OSDCommonUtil. A
 * typical public method checks its input, delegates to a private helper or utility, and puts the
 * outcome under a single key. Most endpoints turn an APIException into a WebApplicationException
 * carrying APIResponse.errorResponse, and log any other exception before rethrowing it as a bare
 * WebApplicationException. The only instance state is the logger, so calls need no particular
 * order.
 */
package com.me.osd.common.api.v1.service;

import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.UpdateQuery;
import com.adventnet.ds.query.UpdateQueryImpl;
import com.adventnet.persistence.DataObject;
import com.me.devicemanagement.framework.server.exception.SyMException;
import com.me.devicemanagement.framework.server.factory.ApiFactoryProvider;
import com.me.devicemanagement.onpremise.server.util.SyMUtil;
import com.me.ems.framework.common.api.response.APIResponse;
import com.me.ems.framework.common.api.utils.APIException;
import com.me.osd.common.utils.OSDCommonUtil;
import com.me.osd.server.constants.OSDEvaluatorConstants;
import com.me.osd.server.license.OSDLicenseUtil;
import com.me.osd.server.util.DCOSDUtil;
import com.me.osd.server.util.OSDDeploymentUtil;
import com.me.osd.server.util.OSDUtil;
import com.me.osd.winaccess.OSDWinAccessProvider;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.http.HttpServletRequest;
import javax.ws.rs.WebApplicationException;
import javax.ws.rs.core.NewCookie;
import javax.ws.rs.core.Response;

public class OSDCommonService {
    /**
     * Receives the warnings logged before failures become web errors, and the stored and requested
     * addresses traced in saveOSDServerIP.
     */
    Logger osdLogger = Logger.getLogger("OSDLogger");
    /**
     * Null or empty alertType gives GENERIC0003 naming the parameter, and an unknown type gives
     * OSDCOMMON0012 from getAlertCacheName. Both reach the caller as an error response. Runtime
     * exceptions are not caught here.
     */
    public Map getAlertStatus(String alertType) {
        try {
            Map alertMap = new HashMap();
            if(alertType == null || alertType.isEmpty()){
                throw new APIException("GENERIC0003",null, new String[]{"alertType"});
            }
            alertMap.put("isAlertEnabled",isAlertEnabled(alertType));
            return  alertMap;
        } catch (APIException e) {
            throw new WebApplicationException(APIResponse.errorResponse(e));
        }
    }

    /**
     * Once this runs, getAlertStatus reports false for the same type, because isAlertEnabled
     * treats a stored FALSE as disabled.
     */
    public Map disableAlert(String alertType) {
        try {
            Map alertMap = new HashMap();
            if(alertType == null || alertType.isEmpty()){
                throw new APIException("GENERIC0003",null, new String[]{"alertType"});
            }
            alertMap.put("isAlertDisabled", disableAlertStatus(alertType));

            return  alertMap;
        } catch (APIException e) {
            throw new WebApplicationException(APIResponse.errorResponse(e));
        }
    }

    /**
     * Returns TRUE whenever the cache write returns. Its only failure path is the APIException for
     * an unknown type.
     */
    private Boolean disableAlertStatus(String alertType) throws APIException {
        String alertCache=getAlertCacheName(alertType);
        ApiFactoryProvider.getCacheAccessAPI().putCache(alertCache, Boolean.FALSE);

        return Boolean.TRUE;
    }

    /**
     * A missing or TRUE cache value counts as enabled, and only an explicit FALSE disables.
     * Example: an empty cache returns null for IMAGE_DELETE_ALERT_CACHE, so "imageDelete" reports
     * true until disableAlert is called.
     */
    private Boolean isAlertEnabled(String alertType) throws APIException {
        String alertCache=getAlertCacheName(alertType);
        Boolean isDeleteAlertEnabled = (Boolean) ApiFactoryProvider.getCacheAccessAPI().getCache(alertCache);
        if(isDeleteAlertEnabled!=null && !isDeleteAlertEnabled){
            return Boolean.FALSE;
        }
        return Boolean.TRUE;
    }

    /**
     * A switch on String compares with equals, so the four accepted values are exact and
     * case-sensitive. For example, "ImageDelete" is rejected with OSDCOMMON0012.
     */
    private String getAlertCacheName(String alertType) throws APIException {
        String alertCache;
        switch (alertType) {
            case "imageDelete":
                alertCache="IMAGE_DELETE_ALERT_CACHE";
                break;
            case "templateDelete" :
                alertCache="TEMPLATE_DELETE_ALERT_CACHE";
                break;
            case "applicationDelete":
                alertCache="SOFTWARE_PACKAGE_ALERT_CACHE";
                break;
            case "deploymentDelete":
                alertCache="DEPLOYMENT_STATUS_ALERT_CACHE";
                break;
            default:
                throw new APIException("OSDCOMMON0012");
        }
        return alertCache;
    }

    /**
     * Reads the live state of the PXE server Windows service, not the stored
     * PXE_SERVER_RUNNING_STATE setting, so the two can differ if the service is changed outside
     * this class.
     */
    public Map getPXEServerRunningStatus() {
        try {
            Map pxeServerMap = new HashMap();
            pxeServerMap.put("isPXEServerRunning",OSDCommonUtil.getInstance().checkWindowsServiceState("ManageEngine OS Deployer PXE Server"));
            return  pxeServerMap;
        } catch (Exception e) {
            osdLogger.log(Level.WARNING, "Exception occurred while getting PXE Server status..", e);
            throw new WebApplicationException();
        }
    }

    public Map startPXEServer() {
        try {
            Map pxeServerMap = new HashMap();
            // The script runs only when the service is not already running, so repeated starts do
            // nothing more. The running state is stored, and success returned, only when the
            // script exits with 0.
            Boolean isStarted = Boolean.TRUE;
            if (!OSDCommonUtil.getInstance().checkWindowsServiceState("ManageEngine OS Deployer PXE Server")) {
                isStarted = tftpBatCmd(" -t");
                if (isStarted) {
                    OSDUtil.getInstance().changeOSDSetting("PXE_SERVER_RUNNING_STATE", String.valueOf(Boolean.TRUE), false);
                }
            }
            pxeServerMap.put("isPXEServerStarted",isStarted);
            return  pxeServerMap;
        } catch (Exception e) {
            osdLogger.log(Level.WARNING, "Exception occurred while starting PXE Server..", e);
            throw new WebApplicationException();
        }
    }

    public Map stopPXEServer() {
        try {
            Map pxeServerMap = new HashMap();
            // Mirrors startPXEServer: the script runs only while the service is running, and the
            // setting changes only when the script exits with 0.
            Boolean isStopped = Boolean.TRUE;
            if (OSDCommonUtil.getInstance().checkWindowsServiceState("ManageEngine OS Deployer PXE Server")) {
                isStopped = tftpBatCmd(" -p");
                if (isStopped) {
                    OSDUtil.getInstance().changeOSDSetting("PXE_SERVER_RUNNING_STATE", String.valueOf(Boolean.FALSE), false);
                }
            }
            pxeServerMap.put("isPXEServerStopped",isStopped);
            return  pxeServerMap;
        } catch (Exception e) {
            osdLogger.log(Level.WARNING, "Exception occurred while stopping PXE Server..", e);
            throw new WebApplicationException();
        }
    }

    /**
     * Appends the option to the batch call, so " -t" gives "cmd /c osd-tftp.bat -t". The leading
     * space in each option separates it from the script name. Any exit code other than 0 yields
     * FALSE.
     */
    private Boolean tftpBatCmd(String option) {
        String runCmd = "cmd /c osd-tftp.bat";
        runCmd = runCmd.concat(option);
        if (OSDCommonUtil.getInstance().executeRuntimeCmd(runCmd).exitValue() != 0) {
            return Boolean.FALSE;
        }
        return Boolean.TRUE;
    }

    /**
     * Returns the first ENABLE_SECURE_COMM value from the loaded OSDSettings rows exactly as
     * stored, without converting it to a Boolean.
     */
    public Map getSecureCommunicationStatus() {
        try {
            Map pxeServerMap = new HashMap();
            pxeServerMap.put("secureCommunicationStatus", getOSDSettingsDO().getFirstValue("OSDSettings", "ENABLE_SECURE_COMM"));
            return  pxeServerMap;
        } catch (Exception e) {
            osdLogger.log(Level.WARNING, "Exception occurred while getting Secure Communication status..", e);
            throw new WebApplicationException();
        }
    }

    /**
     * Loads OSDSettings with no criteria. A failure is logged and rethrown unchanged, so each
     * caller applies its own error mapping.
     */
    public DataObject getOSDSettingsDO() throws Exception {
        DataObject dobj = null;
        try {
            dobj=OSDCommonUtil.getInstance().getPersistence().get("OSDSettings", (Criteria)null);
            return dobj;
        } catch (Exception ex) {
            osdLogger.log(Level.WARNING, "Exception in Settings DO " + ex);
            throw ex;
        }
    }

    /**
     * Works like getOSDSettingsDO but for the OSDServerInfo table, which holds the server address
     * and computer name used below.
     */
    public DataObject getOSDServerInfoDO() throws Exception {
        DataObject dobj = null;
        try {
            dobj=OSDCommonUtil.getInstance().getPersistence().get("OSDServerInfo", (Criteria)null);
            return dobj;
        } catch (Exception ex) {
            osdLogger.log(Level.WARNING, "Exception in Settings DO " + ex);
            throw ex;
        }
    }

    /**
     * Reports TRUE whenever changeOSDSetting returns without an exception. The reply does not
     * reread the stored setting.
     */
    public Map enableSecureCommunication() {
        try {
            Map secureCommMap = new HashMap();
            OSDUtil.getInstance().changeOSDSetting("ENABLE_SECURE_COMM", String.valueOf(Boolean.TRUE), true);
            secureCommMap.put("isSecureCommunicationEnabled", Boolean.TRUE);
            return  secureCommMap;
        } catch (Exception e) {
            osdLogger.log(Level.WARNING, "Exception occurred while enabling Secure Communication..", e);
            throw new WebApplicationException();
        }
    }

    public Map disableSecureCommunication() {
        try {
            Map secureCommMap = new HashMap();
            // Same flow as enabling, but stores FALSE under ENABLE_SECURE_COMM.
            OSDUtil.getInstance().changeOSDSetting("ENABLE_SECURE_COMM", String.valueOf(Boolean.FALSE), true);
            secureCommMap.put("isSecureCommunicationDisabled", Boolean.TRUE);
            return  secureCommMap;
        } catch (Exception e) {
            osdLogger.log(Level.WARNING, "Exception occurred while disabling Secure Communication..", e);
            throw new WebApplicationException();
        }
    }

    /**
     * Reads SERVER_MAC_IPADDR, the same OSDServerInfo column that saveOSDServerIP compares against
     * before writing.
     */
    public Map getServerInfo() {
        try {
            Map serverInfoMap = new HashMap();
            serverInfoMap.put("serverIPAddress",getOSDServerInfoDO().getFirstValue("OSDServerInfo", "SERVER_MAC_IPADDR"));
            return serverInfoMap;
        } catch (Exception e) {
            osdLogger.log(Level.WARNING, "Exception occurred while getting Server info..", e);
            throw new WebApplicationException();
        }
    }

    /**
     * Requires a non-empty map that contains serverIPAddress. The value is turned into text with
     * toString and validated as text. Validation codes from saveOSDServerIP reach the caller as
     * error responses, and so do database failures, which arrive already wrapped as GENERIC0005.
     */
    public Map updateServerInfo(Map serverInfoMap) {
        try{
            if(serverInfoMap.isEmpty()){
                throw APIException.noDataAvailable();
            }
            Map serverInfoStatusMap = new HashMap();
            if(!serverInfoMap.containsKey("serverIPAddress")){
                throw new APIException("GENERIC0003",null,new String[]{"serverIPAddress"});
            }
            serverInfoStatusMap.put("isServerInfoUpdated",saveOSDServerIP(serverInfoMap.get("serverIPAddress").toString()));
            return serverInfoStatusMap;
        } catch (APIException e) {
            throw new WebApplicationException(APIResponse.errorResponse(e));
        }catch (Exception e) {
            osdLogger.log(Level.WARNING, "Exception occurred while updating Server Info..", e);
            throw new WebApplicationException();
        }
    }

    private Boolean saveOSDServerIP(String serverIPFromUI) throws Exception {
        Boolean isIPChanged=Boolean.FALSE;
        try {
            if(validateIPAddress(serverIPFromUI)) {
                String serverIPFromDB = getOSDServerInfoDO().getFirstValue("OSDServerInfo", "SERVER_MAC_IPADDR").toString();
                osdLogger.log(Level.INFO, "ServerIP from DB :" + serverIPFromDB);
                osdLogger.log(Level.INFO, "ServerIP from UI :" + serverIPFromUI);
                if (!serverIPFromDB.equals(serverIPFromUI)) {
                    // The new address goes to DCServerInfo. The server info cache is then reloaded
                    // from the database so that it holds the written value, and only after that is
                    // OSDUtil told of the change, so these steps must keep this order.
                    UpdateQuery dcServerInfo = new UpdateQueryImpl("DCServerInfo");
                    dcServerInfo.setUpdateColumn("SERVER_MAC_IPADDR",serverIPFromUI);
                    OSDCommonUtil.getInstance().getPersistence().update(dcServerInfo);
                    SyMUtil.addOrUpdateDCServerInfoCache(SyMUtil.getDCServerInfoFromDB());
                    OSDUtil.getInstance().dcServerInfoModified();
                    isIPChanged=Boolean.TRUE;
                }
            }
            return isIPChanged;
        } catch (APIException e) {
            throw e;
        } catch (Exception e) {
            osdLogger.log(Level.WARNING, "Exception occurred while updating Server Ip Address...", e);
            throw new APIException("GENERIC0005", e.getMessage(), new String[0]);
        }
    }

    /**
     * Either returns TRUE or throws, never returns FALSE: OSDCOMMON0014 for null or empty input,
     * OSDCOMMON0013 for anything that is not a dotted quad.
     */
    public Boolean validateIPAddress(String ipAddress) throws APIException {
        if(ipAddress == null || ipAddress.isEmpty()){
            throw new APIException("OSDCOMMON0014");
        }
        String regex = "^(([0-9]|[1-9][0-9]|1[0-9]{2}|2[0-4][0-9]|25[0-5])\\.){3}([0-9]|[1-9][0-9]|1[0-9]{2}|2[0-4][0-9]|25[0-5])$";
        if(!ipAddress.matches(regex)){
            throw new APIException("OSDCOMMON0013");
        }
        return Boolean.TRUE;
    }

    public Map getAutomaticDriverCollectionStatus() {
        try {
            Map automaticDriverCollectionMap = new HashMap();
            automaticDriverCollectionMap.put("automaticDriverCollectionStatus",isAutomaticDriverCollectionEnabled());
            return automaticDriverCollectionMap;
        } catch (Exception e) {
            osdLogger.log(Level.WARNING, "Exception occurred while getting AutomaticDriverCollection status..", e);
            throw new WebApplicationException();
        }
    }

    /**
     * Enabled only when the parameter text equals "true", ignoring case. A missing parameter or
     * any other text counts as disabled, which is the opposite default from the computer-name AD
     * check.
     */
    public Boolean isAutomaticDriverCollectionEnabled() {
        Boolean isAutomaticDriverCollectionEnabled = Boolean.FALSE;
        String automaticDriverCollection = OSDCommonUtil.getInstance().getOSDParameter("AUTOMATIC_DRIVER_COLLECTION");
        if (automaticDriverCollection != null && automaticDriverCollection.equalsIgnoreCase(Boolean.TRUE.toString())) {
            isAutomaticDriverCollectionEnabled = Boolean.TRUE;
        }
        return isAutomaticDriverCollectionEnabled;
    }

    public Map enableAutomaticDriverCollection() {
        try {
            Map automaticDriverCollectionMap = new HashMap();
            // Stores the text "true", the form that isAutomaticDriverCollectionEnabled reads back.
            // The reply is TRUE whenever no exception occurs.
            OSDCommonUtil.getInstance().updateOSDParameter("AUTOMATIC_DRIVER_COLLECTION", Boolean.TRUE.toString());
            automaticDriverCollectionMap.put("isAutomaticDriverCollectionEnabled", Boolean.TRUE);
            return  automaticDriverCollectionMap;
        } catch (Exception e) {
            osdLogger.log(Level.WARNING, "Exception occurred while enabling AutomaticDriverCollection..", e);
            throw new WebApplicationException();
        }
    }

    public Map disableAutomaticDriverCollection() {
        try {
            Map automaticDriverCollectionMap = new HashMap();
           OSDCommonUtil.getInstance().updateOSDParameter("AUTOMATIC_DRIVER_COLLECTION", Boolean.FALSE.toString());
            automaticDriverCollectionMap.put("isAutomaticDriverCollectionDisabled", Boolean.TRUE);
            return automaticDriverCollectionMap;
        } catch (Exception e) {
            osdLogger.log(Level.WARNING, "Exception occurred while disabling AutomaticDriverCollection..", e);
            throw new WebApplicationException();
        }
    }

    public Map getComputerNameADCheckStatus() {
        try {
            Map computerNameADCheckMap = new HashMap();
            Boolean isComputerNameADCheckEnabled = Boolean.FALSE;
            String computerNameADCheck = OSDCommonUtil.getInstance().getOSDParameter("COMPUTER_AD_CHECK");
            // Here a missing COMPUTER_AD_CHECK parameter counts as enabled, so the check stays on
            // until some text other than "true" is stored.
            if (computerNameADCheck == null || computerNameADCheck.equalsIgnoreCase(Boolean.TRUE.toString())) {
                isComputerNameADCheckEnabled = Boolean.TRUE;
            }
            computerNameADCheckMap.put("computerNameADCheckStatus", isComputerNameADCheckEnabled);
            return computerNameADCheckMap;
        } catch (Exception e) {
            osdLogger.log(Level.WARNING, "Exception occurred while getting ComputerNameADCheck status..", e);
            throw new WebApplicationException();
        }
    }

    public Map enableComputerNameADCheck() {
        try {
            Map computerNameADCheckMap = new HashMap();
            OSDCommonUtil.getInstance().updateOSDParameter("COMPUTER_AD_CHECK", Boolean.TRUE.toString());
            computerNameADCheckMap.put("isComputerNameADCheckEnabled", Boolean.TRUE);
            return  computerNameADCheckMap;
        } catch (Exception e) {
            osdLogger.log(Level.WARNING, "Exception occurred while enabling ComputerNameADCheck..", e);
            throw new WebApplicationException();
        }
    }

    public Map disableComputerNameADCheck() {
        try {
            Map computerNameADCheckMap = new HashMap();
            // Stores "false", so getComputerNameADCheckStatus reports false from then on.
            OSDCommonUtil.getInstance().updateOSDParameter("COMPUTER_AD_CHECK", Boolean.FALSE.toString());
            computerNameADCheckMap.put("isComputerNameADCheckDisabled", Boolean.TRUE);
            return computerNameADCheckMap;
        } catch (Exception e) {
            osdLogger.log(Level.WARNING, "Exception occurred while disabling ComputerNameADCheck..", e);
            throw new WebApplicationException();
        }
    }

    /**
     * Hands out sequential default names by reading the counter stored under moduleSuffix,
     * appending it to moduleName, and storing the counter plus one. Example: with "3" stored and
     * moduleName "Image", it returns "Image3" and stores "4". With nothing stored, it returns
     * "Image0" and stores "1". A non-numeric stored value makes Integer.parseInt throw before
     * anything is written.
     */
    public String getNextDefaultName(String moduleName,String moduleSuffix) {
        String moduleNameSuffix= OSDCommonUtil.getInstance().getOSDParameter(moduleSuffix);
        if(moduleNameSuffix==null){
            moduleNameSuffix="0";
        }
        OSDCommonUtil.getInstance().updateOSDParameter(moduleSuffix, Integer.toString(Integer.parseInt(moduleNameSuffix) + 1 ));
        return moduleName+moduleNameSuffix;
    }

    /**
     * Requires a non-empty map that contains macAddressIDs. That value is cast to ArrayList, so
     * any other list type fails the cast and ends as a bare WebApplicationException.
     */
    public Map retireLicense(Map licenseMap) {
        try{
            if(licenseMap.isEmpty()){
                throw APIException.noDataAvailable();
            }
            Map retireLicenseStatusMap = new HashMap();
            if(!licenseMap.containsKey("macAddressIDs")){
                throw new APIException("GENERIC0003",null,new String[]{"macAddressIDs"});
            }
            List macAddressIDList=(ArrayList) licenseMap.get("macAddressIDs");
            retireLicenseStatusMap.put("isLicenseRetired",retireLicense(macAddressIDList));
            return retireLicenseStatusMap;
        } catch (APIException e) {
            throw new WebApplicationException(APIResponse.errorResponse(e));
        }catch (Exception e) {
            osdLogger.log(Level.WARNING, "Exception occurred while retiring license..", e);
            throw new WebApplicationException();
        }
    }

    /**
     * Goes ahead only when checkIfRetiredEnabled returns a negative number for the requested
     * count. Zero or more throws OSDCOMMON0016 before any ID is retired. Each ID is turned into
     * text and parsed, so 42 and "42" both work. A non-numeric entry raises NumberFormatException,
     * which is wrapped as GENERIC0005.
     */
    private Boolean retireLicense(List macAddressIDList) throws APIException {
        try {
            int retirementsPending=OSDLicenseUtil.getInstance().checkIfRetiredEnabled(macAddressIDList.size());
            if (retirementsPending>=0){
                throw new APIException("OSDCOMMON0016");
            }
            Iterator iterator=macAddressIDList.iterator();
            while (iterator.hasNext()){
                OSDDeploymentUtil.getInstance().retireLicenses(Long.valueOf(Long.parseLong(iterator.next().toString())));
            }
            return Boolean.TRUE;
        }
        catch (APIException e) {
            throw e;
        }
        catch (Exception e) {
            osdLogger.log(Level.WARNING, "Exception occurred while retiring license...", e);
            throw new APIException("GENERIC0005", e.getMessage(), new String[0]);
        }
    }

    /**
     * Null remoteOfficeID gives GENERIC0003. IDs above 1 are first checked by
     * OSDRemoteOfficeService, whose failures go through the same catches. IDs of 1 or lower skip
     * that check. The office name becomes part of the zip name, which downloadZip then cleans.
     */
    public Response downloadImageCreatorComponent(Long remoteOfficeID,String downloadToken , HttpServletRequest servletRequest) {
        try{
            if(remoteOfficeID==null){
                throw new APIException("GENERIC0003",null,new String[]{"remoteOfficeID"});
            }
            if(remoteOfficeID>1){
                OSDRemoteOfficeService osdRemoteOfficeService=new OSDRemoteOfficeService();
                osdRemoteOfficeService.validateExistingRemoteOffice(remoteOfficeID);
            }
            String zipFileName = "OSDImageCreator_"+ DCOSDUtil.getInstance().getRemoteOfficeName(remoteOfficeID);
            return downloadZip(downloadToken,servletRequest,zipFileName,OSDUtil.getInstance().createDynamicImageCreatorZip(remoteOfficeID,"download"));
        } catch (APIException e) {
            throw new WebApplicationException(APIResponse.errorResponse(e));
        }catch (Exception e) {
            osdLogger.log(Level.WARNING, "Exception occurred while downloading Image creator component..", e);
            throw new WebApplicationException();
        }

    }

    public Response downloadZip(String downloadToken,HttpServletRequest servletRequest,String zipFileName,byte[] bytesToDownload){
        // Removes every character outside A-Z, a-z and 0-9. For example, "OSDImageCreator_Main
        // Office" becomes "OSDImageCreatorMainOffice" and is sent as
        // "OSDImageCreatorMainOffice.zip".
        zipFileName = zipFileName.replaceAll("[^A-Za-z0-9]", "");
        Response.ResponseBuilder response = Response.ok();
        response.header("Pragma", "public");
        response.header("Cache-Control", "must-revalidate, post-check=0, pre-check=0");
        response.header("Expires", "0");
        response.header("Cache-Control", "public");
        response.header("Content-Description", "File Transfer");
        response.header("Content-Transfer-Encoding", "binary");
        response.header("Content-Disposition", "attachment; filename=" + zipFileName + ".zip");
        response.header("X-FileName", zipFileName);
        response.entity(bytesToDownload);
        // Without a token, the current time in milliseconds is used, so a DownloadToken cookie is
        // always set. It lives for 600 seconds and is marked secure exactly when the request came
        // over a secure connection.
        if (downloadToken == null) {
            downloadToken = String.valueOf(System.currentTimeMillis());
        }
        NewCookie cookie = new NewCookie("DownloadToken", downloadToken, null, null, null, 600, servletRequest.isSecure());
        response.cookie(new NewCookie[]{cookie});
        return response.build();
    }

    /**
     * Unknown names give OSDCOMMON0020, and accepted clicks are counted under the OS_DEPLOYMENT
     * module. Only APIException is caught, so a runtime failure while counting propagates as is.
     */
    public Map addPageClick(String pageClick) {
        try {
            if(pageClick == null || pageClick.isEmpty()){
                throw new APIException("GENERIC0003",null, new String[]{"pageClick"});
            }
            // Only field names declared in OSDEvaluatorConstants are accepted as page clicks
            List<String> pageClickList = new ArrayList<String>();
            // getDeclaredFields returns private and static fields alike, and the list is rebuilt
            // on every call. Matching uses field names, not field values, and is case-sensitive.
            Field[] fields = OSDEvaluatorConstants.class.getDeclaredFields();
            for (Field field : fields) {
                pageClickList.add(field.getName());
            }
            if(!pageClickList.contains(pageClick)){
                throw new APIException("OSDCOMMON0020");
            }
            OSDUtil.getInstance().addOrUpdatePageClickCount("OS_DEPLOYMENT", pageClick);
            Map responseMap = new HashMap();
            responseMap.put("isPageClickAdded", Boolean.TRUE);
            return  responseMap;
        } catch (APIException e) {
            throw new WebApplicationException(APIResponse.errorResponse(e));
        }
    }

    /**
     * Looks up the server's computer name in OSDServerInfo, asks the Windows access provider for
     * that machine's domain, and returns domainName, isADDomain and adDomainName.
     * domainControllerName is added only for an AD domain.
     */
    public Map fetchServerDomainDetails() {
        try {
            Map serverDomainInfoMap = new HashMap();
            String serverComputerName = getOSDServerInfoDO().getFirstValue("OSDServerInfo", "SERVER_MAC_NAME").toString();
            Hashtable<String, String> domainDetails = OSDWinAccessProvider.getInstance().getMachineDomainDetails(serverComputerName);
            String domainName = domainDetails.get("DomainName");
            // Boolean.parseBoolean gives false for a missing IsDomain entry or any text other than
            // "true", so such a reply is treated as not an AD domain.
            Boolean isADDomain = Boolean.parseBoolean(domainDetails.get("IsDomain"));
            serverDomainInfoMap.put("domainName", domainName);
            serverDomainInfoMap.put("isADDomain", isADDomain);
            serverDomainInfoMap.put("adDomainName", domainDetails.get("DomainDNSName"));
            if (isADDomain) {
                String domainControllerName = "";
                // A failed controller lookup is logged and swallowed, so the reply still succeeds,
                // with domainControllerName left as an empty string.
                try {
                    Hashtable<String, String> adDomainDetails = OSDWinAccessProvider.getInstance().getDomainControllerDetails(domainName);
                    domainControllerName = adDomainDetails.get("DomainControllerName");
                } catch (SyMException e) {
                    osdLogger.log(Level.WARNING, "Exception occurred while fetching Server domain controller details..", e);
                }
                serverDomainInfoMap.put("domainControllerName", domainControllerName);
            }
            return serverDomainInfoMap;
        }catch (SyMException e) {
            osdLogger.log(Level.WARNING, "Exception occurred while fetching Server domain details..", e);
            throw new WebApplicationException(APIResponse.errorResponse(new APIException("GENERIC0005", e.getMessage(), new String[0])));
        }catch (Exception e) {
            osdLogger.log(Level.WARNING, "Exception occurred while fetching Server domain details..", e);
            throw new WebApplicationException();
        }
    }
}
