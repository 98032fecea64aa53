/*
 * Serves the operating-system-deployment driver repository screens and their AJAX calls from a
 * single Struts action, choosing the work by the actionToCall request parameter. Each branch first
 * checks the login's read or write role through DMUserHandler. It then either forwards to a named
 * view through the ActionMapping, or writes text or JSON straight to the response and returns null
 * so that no view is rendered. Creating a repository validates the share path, stores the share
 * and the driver repository, answers with JSON and records an event. Any exception thrown inside
 * execute is logged and sent to the osdError forward.
 */
package com.me.osd.webclient.action.settings;

import com.adventnet.client.view.web.WebViewAPI;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.i18n.I18N;
import com.adventnet.persistence.DataObject;
import com.me.devicemanagement.framework.server.authentication.DMUserHandler;
import com.me.devicemanagement.framework.server.customer.CustomerInfoUtil;
import com.me.devicemanagement.framework.server.eventlog.DCEventLogUtil;
import com.me.devicemanagement.framework.server.exception.SyMException;
import com.me.devicemanagement.framework.webclient.common.SYMClientUtil;
import com.me.devicemanagement.onpremise.server.factory.ApiFactoryProvider;
import com.me.osd.server.admin.OSDDriverRepository;
import com.me.osd.server.admin.OSDShareRepository;
import com.me.osd.server.constants.OSDConstants;
import com.me.osd.server.util.DCOSDUtil;
import com.me.osd.server.util.OSDRemoteOfficeUtil;
import com.me.osd.server.util.OSDUtil;
import com.me.osd.server.util.OSDWebClientUtil;
import com.me.osd.winaccess.OSDWinAccessProvider;

import java.io.PrintWriter;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.lang.RandomStringUtils;
import org.apache.struts.action.Action;
import org.apache.struts.action.ActionForm;
import org.apache.struts.action.ActionForward;
import org.apache.struts.action.ActionMapping;
import org.json.JSONArray;
import org.json.JSONObject;

public class DriverRepositoryAction extends Action
{
	
	/**
	 * Shared by execute and getRepositoryFiles for warnings and severe errors, including the full
	 * SyMException details.
	 */
	private Logger osdlogger = Logger.getLogger("OSDLogger");
	/**
	 * Passed as the fileExtension argument when the listRepositoryFiles branch calls
	 * getRepositoryFiles.
	 */
	private static final String INF_FILES = "inf";
	/**
	 * Stored as selectedTreeElem by the missedDrivers branch, overriding the default set at the
	 * start of execute.
	 */
	private static final String LIST_MISSING_DRIVERS = "missedDrivers";
	
    @Override
    public ActionForward execute(ActionMapping mapping, ActionForm form, HttpServletRequest request, HttpServletResponse response) throws Exception
    {
        try
        {
        	//Get All Parameter from Request...
            String actionToCall = request.getParameter("actionToCall");
            // These defaults are set before any branch runs; the view-rendering branches may later
            // overwrite selectedTab, for example with Admin or OSDDrivers.
            request.setAttribute("selectedTab", "OSDeployer");
            request.setAttribute("selectedTreeElem","DriverRepository");
            boolean isOSDProduct = CustomerInfoUtil.isOSDProduct();
            Long loginID = ApiFactoryProvider.getAuthUtilAccessAPI().getLoginID();
            String treeElem = null;
            // treeElem stays null unless the parameter is present; addDriver only uses it to
            // decide whether to echo the new repository's name and id back to a DeploymentTemplate
            // caller.
            if (OSDUtil.getInstance().requestContains(request.getParameterNames(), "selectedTreeElem")) {
				treeElem = request.getParameter("selectedTreeElem");
			}
			
            if(actionToCall!=null && actionToCall.equalsIgnoreCase("addDriver"))
			{
				if (DMUserHandler.isUserInRole(loginID, "OSD_Deployment_Write") || DMUserHandler.isUserInRole(loginID, "OSD_Imaging_Write")) {
					//Get Parameter from Requets...
					String driverName = request.getParameter("driverName").trim();
					String ipAddress = request.getParameter("ipAddress").trim();
					String fqdn = request.getParameter("fqdn").trim();
					String computerName = request.getParameter("computerName").trim();
					int lastAccess = Integer.parseInt(request.getParameter("lastAccess"));
					JSONObject jsonOut = new JSONObject();
					String sharePath = request.getParameter("sharePath").trim();
					Long credentialId = Long.valueOf(request.getParameter("credentialId"));
					boolean isRemoteOfficeShare = OSDUtil.getInstance().requestContains(request.getParameterNames(), "RO");
					// The share counts as remote only when RO is present and not 1, so RO=5 gives
					// a remote share with remoteOfficeId 5, while RO=1 or no RO keeps the local
					// office id of 1.
					isRemoteOfficeShare = isRemoteOfficeShare && Long.valueOf(request.getParameter("RO")) != 1l;
					Long remoteOfficeId = 1l;

					if (isRemoteOfficeShare) {
						remoteOfficeId = Long.valueOf(request.getParameter("RO"));
						// A remote share gets an extra per-office path check first; if it fails,
						// the JSON error naming that office is written and the method returns
						// before the general path validation.
						boolean isNewPath = OSDShareRepository.getInstance().validateRemoteOfficeSharePath
								(sharePath, remoteOfficeId, OSDConstants.STORAGE_TYPE_DRIVER_REPOSITORY,ipAddress,fqdn);
						if (!isNewPath) {
							jsonOut.put("ShareRepository", false);
							jsonOut.put("Error", I18N.getMsg("osd.repository.share.EXISTS_IN_DRIVER", new Object[]{DCOSDUtil.getInstance().getRemoteOfficeName(remoteOfficeId)}));
							response.getWriter().print(jsonOut.toString());
							return null;
						}
					}
					// An empty DataObject means no existing share matches this path and host, so
					// only then are new rows created; otherwise the else branch reports the name
					// of the share already using the path.
					DataObject shareDo = OSDShareRepository.getInstance().
							validateSharePathAI(sharePath, OSDConstants.STORAGE_TYPE_DRIVER_REPOSITORY,isRemoteOfficeShare,
							ipAddress,computerName,fqdn);
					// Starts as the local-office label and is replaced with the remote office name
					// only in the remote branch; it is used only in the event text below.
					String remoteOfficeName = I18N.getMsg("osd.common.LOCAL_OFFICE", new Object[0]);
					if (shareDo.isEmpty()) {
						Long sharePathId;
						if (isRemoteOfficeShare){
							// A remote share is stored under its office id and also registered
							// with the remote office, whereas the local branch stores it under
							// OSDConstants.LONG_ONE.
							sharePathId = OSDShareRepository.getInstance().addShareRepository
									(driverName, sharePath, credentialId, OSDConstants.STORAGE_TYPE_DRIVER_REPOSITORY, remoteOfficeId,
											ipAddress,fqdn,lastAccess);
							OSDRemoteOfficeUtil.getInstance().addRepositoryToRO
									(driverName, sharePath, credentialId, OSDConstants.STORAGE_TYPE_DRIVER_REPOSITORY,
											remoteOfficeId);
							remoteOfficeName = I18N.getMsg("osd.common.REMOTE_OFFICE", new Object[0]) + " - " + DCOSDUtil.getInstance().getRemoteOfficeName(remoteOfficeId);
						} else {
							sharePathId = OSDShareRepository.getInstance().addShareRepository(driverName, sharePath, credentialId, OSDConstants.STORAGE_TYPE_DRIVER_REPOSITORY, OSDConstants.LONG_ONE,
									ipAddress,fqdn,lastAccess);
						}
						// The new driver repository is linked to the share row just created
						// through sharePathId, and to the same office id.
						Long driverID = OSDDriverRepository.getInstance().addDriverRepository(driverName, 1, null, sharePathId, remoteOfficeId);
						if (driverID==null) {
							jsonOut.put("ERROR",false);
						}
						// The id and name are only added for the DeploymentTemplate tree element,
						// so that caller can select the new repository without another request.
						if (treeElem != null && treeElem.equalsIgnoreCase("DeploymentTemplate")) {
							jsonOut.put("selectedTreeElem", "DeploymentTemplate");
							jsonOut.put("DRIVER_REPOSITORY_NAME", driverName);
							jsonOut.put("DRIVER_REPOSITORY_ID", driverID);
						}
						jsonOut.put("ShareRepository", true);
					} else {
						jsonOut.put("ShareRepository", false);
						jsonOut.put("Error", I18N.getMsg("osd.repository.share.EXISTS_IN_DRIVER", new Object[]{OSDShareRepository.getInstance().getShareName(sharePath,OSDConstants.STORAGE_TYPE_DRIVER_REPOSITORY.intValue(),
								ipAddress,fqdn,computerName)}));
					}
					// The JSON body is written before the credential lookup and event logging
					// below, so the client's reply does not depend on those later steps.
					response.addHeader("Content-Type", "application/json");
					response.getWriter().print(jsonOut);
					String credentialName = OSDUtil.getInstance().getPersistence().get("Credential",
							new Criteria(Column.getColumn("Credential", "CREDENTIAL_ID"),credentialId,0)).getFirstValue("Credential","CREDENTIAL_NAME").toString();
					String i18nKey = "osd.repository.driver.MANUAL_REPOSITORY_CREATED_EVENT";
					// The event arguments are joined into one string with "@@@" between fields,
					// for example name, office label, share path and credential name in that
					// order.
					Object i18nArgs = (Object) driverName +"@@@"+remoteOfficeName+"@@@"+sharePath+"@@@"+credentialName;
					DCEventLogUtil.getInstance().addEvent(10010, SYMClientUtil.getCurrentlyLoggedInUserName(request), null, i18nKey, i18nArgs, false);
					return null;
				}
			}
            else if(actionToCall!=null && actionToCall.equalsIgnoreCase("deleteDriverRepository"))
            {
            	if (DMUserHandler.isUserInRole(loginID, "OSD_Deployment_Write") || DMUserHandler.isUserInRole(loginID, "OSD_Imaging_Write")) {
					//Get Parameter from Requets...
					Long shareID = Long.parseLong(request.getParameter("repositoryID"));
					// Deletes the ShareRepository row whose id is the repositoryID parameter and
					// answers the plain text "true"; without a write role the response body is
					// left empty.
					OSDUtil.getInstance().getPersistence().delete(new Criteria(Column.getColumn("ShareRepository", "SHARE_REPOSITORY_ID"), shareID, 0));
					response.getWriter().write("true");
					return null;
				} else {
					return null;
				}
            }
			else if (actionToCall != null && actionToCall.equalsIgnoreCase("showDriverRepository"))
			{
				if (DMUserHandler.isUserInRole(loginID, "OSD_Deployment_Read") || DMUserHandler.isUserInRole(loginID, "OSD_Imaging_Read")) {
					// A 20-character letters-and-digits salt drawn from SecureRandom is cached
					// under shareCsrfPreventionSalt and also put on the request, so the page is
					// rendered with the same value the cache holds.
					String salt = RandomStringUtils.random(20,0,0,true,true,null,new SecureRandom());
					ApiFactoryProvider.getCacheAccessAPI().putCache("shareCsrfPreventionSalt", salt, 4);
					request.setAttribute("shareCsrfPreventionSalt", salt);
				// Customer-specific notices and license messages are attached to the request
				// before the branch picks its view.
				OSDWebClientUtil.getInstance().showFeatureRequestMsgBox(request,CustomerInfoUtil.getInstance().getCustomerId());
					request.setAttribute("innerTabComponent", "manualDrivers");
					// shareExists holds the result of isEmpty, so it is true when no share
					// repository of the driver storage type is stored.
					request.setAttribute("shareExists",OSDShareRepository.getInstance().getShareRepositoryDO(new Criteria(Column.getColumn("ShareRepository","STORAGE_TYPE"),OSDConstants.STORAGE_TYPE_DRIVER_REPOSITORY,0)).isEmpty());
					// Gives the page the scan flag that rescanDrivers sets to true before a rescan
					// and back to false after it.
					request.setAttribute("DRIVER_SCAN_DETAILS", OSDUtil.getInstance().getOSDParameter("DRIVER_SCAN_DETAILS"));
					Long customerId = CustomerInfoUtil.getInstance().getCustomerId();
					OSDUtil.getInstance().licenseCheck(request,customerId);
					OSDUtil.getInstance().trialLicenseMsg(request,customerId);
					String tabComponent = request.getParameter("tab");
					// tab=admin sends the page to the admin-tab view; otherwise the view name
					// depends on whether this deployment is the standalone OSD product.
					if(tabComponent!=null && tabComponent.equalsIgnoreCase("admin")){
						request.setAttribute("selectedTab", "Admin");
						request.setAttribute("tab", "admin");
						return mapping.findForward("AdminDriverRepo");
					}else{
						request.setAttribute("module","OSDDrivers");
						request.setAttribute("selectedTab", isOSDProduct ? "OSDDrivers" : "OSDeployer");
						return mapping.findForward(isOSDProduct ? "showDriverRepository" : "dcOSDshowDriverRepository");
					}
				} else {
					request.setAttribute("setFooter", "false");
					return mapping.findForward("osdNotAuthorized");
				}
			}
			else if (actionToCall != null && actionToCall.equalsIgnoreCase("showDrivers"))
			{
				//Log the AddtionalParam count...
				OSDUtil.getInstance().addOrUpdatePageClickCount("OS_DEPLOYMENT","VIEW_INF_DRIVERS");
				// Opening this page is counted through addOrUpdatePageClickCount before the role
				// check, so it is counted even when the viewer is refused.
				if (DMUserHandler.isUserInRole(loginID, "OSD_Deployment_Read") || DMUserHandler.isUserInRole(loginID, "OSD_Imaging_Read")) {
					request.setAttribute("infID", request.getParameter("infID"));
					request.setAttribute("module","OSDDrivers");
					request.setAttribute("selectedTab", isOSDProduct ? "OSDDrivers" : "OSDeployer");
					return mapping.findForward(isOSDProduct ? "showDrivers" : "dcOSDshowDrivers");
				} else {
					request.setAttribute("setFooter", "false");
					return mapping.findForward("osdNotAuthorized");
				}
			}
			else if(actionToCall!=null && actionToCall.equalsIgnoreCase("updateDrivers"))
			{
				//Update All Drivers Available in DB...
				if (DMUserHandler.isUserInRole(loginID, "OSD_Deployment_Read") || DMUserHandler.isUserInRole(loginID, "OSD_Imaging_Read")) {
					// Prints whatever updateAllDriversInDB returns; the false first argument
					// separates this plain update from the rescan branch, which passes true.
					response.getWriter().print(OSDDriverRepository.getInstance().updateAllDriversInDB(false,null));
					return null;
				} else {
					return null;
				}
			}
			else if(actionToCall!=null && actionToCall.equalsIgnoreCase("checkScanStatus"))
			{
				if (DMUserHandler.isUserInRole(loginID, "OSD_Deployment_Read") || DMUserHandler.isUserInRole(loginID, "OSD_Imaging_Read")) {
					response.setContentType("application/json");
					response.getWriter().print(OSDDriverRepository.getInstance().getScanInProgress());
					return null;
				} else {
					return null;
				}
			}
			else if(actionToCall!=null && actionToCall.equalsIgnoreCase("rescanDrivers"))
			{
				//Log the AddtionalParam count...
				OSDUtil.getInstance().addOrUpdatePageClickCount("OS_DEPLOYMENT","RE_SCAN_REPOSITORY");
	    		// The page click is counted before the role check here too.
	    		if (DMUserHandler.isUserInRole(loginID, "OSD_Deployment_Read") || DMUserHandler.isUserInRole(loginID, "OSD_Imaging_Read")) {
					//Making Scan in Progress to true...
					OSDUtil.getInstance().updateOSDParameter("DRIVER_SCAN_DETAILS", "true");
					//Rescan Parmaeters...
					if(request.getParameter("selectedRepo")!=null && !request.getParameter("selectedRepo").equalsIgnoreCase("")){
						//Rescan only Repository Selected...
						response.getWriter().print(OSDDriverRepository.getInstance().updateAllDriversInDB(true,request.getParameter("selectedRepo").toString().split(",")));
					}else{						
						//Update All Drivers Available in DB...
						response.getWriter().print(OSDDriverRepository.getInstance().updateAllDriversInDB(true,null));
					}
					//Setting Scan in Progress to false...					
					OSDUtil.getInstance().updateOSDParameter("DRIVER_SCAN_DETAILS", "false");
					return null;
				} else {
					return null;
				}
			}
			else if(actionToCall!=null && actionToCall.equalsIgnoreCase("validatedriverName"))
			{
				//Get Parameter from Request
				if (DMUserHandler.isUserInRole(loginID, "OSD_Deployment_Write") || DMUserHandler.isUserInRole(loginID, "OSD_Imaging_Write")) {
					String driverName = request.getParameter("driverName");
					PrintWriter out = response.getWriter();
					// Null, "" and a single space are rejected with a fixed message; other names
					// print true when no repository with that name exists and false when one does.
					if (driverName != null && !driverName.equals("") && !driverName.equals(" ")) {
						Criteria criteria = new Criteria(Column.getColumn("DriverRepository", "DRIVER_REPOSITORY_NAME"), driverName, 0, false);
						DataObject dObj = OSDDriverRepository.getInstance().getDriverRepositoryDO(criteria);
						out.print(dObj.isEmpty());
						return null;
					} else {
						out.print("Empty Share Name");
						return null;
					}
				}
			}
			else if (actionToCall != null && actionToCall.equalsIgnoreCase("listDrivers")) {
				if (DMUserHandler.isUserInRole(loginID, "OSD_Deployment_Write") || DMUserHandler.isUserInRole(loginID, "OSD_Imaging_Write")) {
					// The browse dialog receives the full driver list together with the caller's
					// current selection and architecture, and the checks below can replace the
					// dialog with an alert.
					request.setAttribute("driverList", OSDDriverRepository.getInstance().getDriverRepositosyUI());
					//Setting Already Selected Drivers...
					request.setAttribute("selectedDrivers", request.getParameter("selectedDrivers"));
					request.setAttribute("architecture", request.getParameter("architecture"));
					//If No Share Repository is Configured, thrown an Alert to User to Create Repository.
					if (OSDUtil.getInstance().getPersistence().get("ShareRepository", new Criteria(Column.getColumn("ShareRepository", "STORAGE_TYPE"), new int[]{1, 2}, 8)).isEmpty()) {
						request.setAttribute("noRepository", true);
						return mapping.findForward("driverRepoAlert");
					} else if (!OSDDriverRepository.getInstance().isDriverAvailableForMedia()) {
						//If Driver Not Available for Media.
						request.setAttribute("noDriver", true);
						return mapping.findForward("driverRepoAlert");
					}
					return mapping.findForward("browseDriverRepo");
				} else {
					request.setAttribute("setFooter", "false");
					return mapping.findForward("osdNotAuthorized");
				}
			}
			else if (actionToCall != null && actionToCall.equalsIgnoreCase("listRepositoryFiles"))
			{
				if (DMUserHandler.isUserInRole(loginID, "OSD_Deployment_Write") || DMUserHandler.isUserInRole(loginID, "OSD_Imaging_Write")) {
					String driverRepositoryId = request.getParameter("id");
					// The branch writes the file list itself and returns null; without a write
					// role it does not return here and reaches the fallback response instead.
					getRepositoryFiles(driverRepositoryId, INF_FILES, request, response);
					return null;
				}
			}else if (actionToCall != null && actionToCall.equalsIgnoreCase("missedDrivers"))
			{
				// Unlike the other branches, this one applies no role check before building the
				// missing-drivers page.
				OSDWebClientUtil.getInstance().showFeatureRequestMsgBox(request, CustomerInfoUtil.getInstance().getCustomerId());
				request.setAttribute("innerTabComponent", "missingDrivers");
				request.setAttribute("selectedTreeElem",LIST_MISSING_DRIVERS);
				request.setAttribute("module","OSDDrivers");
				request.setAttribute("selectedTab", isOSDProduct ? "OSDDrivers" : "OSDeployer");
				OSDUtil.getInstance().licenseCheck(request,CustomerInfoUtil.getInstance().getCustomerId());
				return mapping.findForward(isOSDProduct ? "missingDrivers" : "dcOSDmissingDrivers");
			}
			// Reached when actionToCall is missing or unknown, and also when addDriver,
			// validatedriverName or listRepositoryFiles fail their role check, since those
			// branches have no else.
			return WebViewAPI.sendResponse(request, response, false, "", null);
        }
        catch (Exception exp)
        {
            // Parse failures and missing parameters from any branch end here as well, which can
            // happen after a branch has already written part of a response.
            osdlogger.log(Level.WARNING, "Exception while showing OSD - DriverRepository tab...", exp);
            return mapping.findForward("osdError");
		}
    }
	
	/**
	 * Looks up the details for the single repository id, converts them to a JSON string and passes
	 * it to OSDWinAccessProvider.getDriverList, then prints the returned names as a JSON array.
	 * The fileExtension argument is not read in this method.
	 */
	public void getRepositoryFiles(String driverRepositoryID, String fileExtension,
			HttpServletRequest request, HttpServletResponse response) throws Exception
	{
		try
		{
			JSONArray driverRepositoryDetailsJSON = new JSONArray();
			OSDUtil.getInstance().getDriverRepositoryDetails(new String[] { driverRepositoryID }, driverRepositoryDetailsJSON);
			ArrayList<String> driversList = OSDWinAccessProvider.getInstance().getDriverList(driverRepositoryDetailsJSON.toString());
			response.getWriter().print(new JSONArray(driversList));
		}
		catch (SyMException ex)
		{
			// A SyMException's message goes back to the client as plain text and its key, code and
			// info are logged; any other exception is only logged, so the client receives an empty
			// body.
			response.getWriter().print(ex.getMessage());
			osdlogger.log(Level.SEVERE, "ERROR MESSAGE : "+ex.getMessage() + " -- ERROE KEY : "+ex.getErrorKey()+" -- ERROR CODE : "+ex.getErrorCode()+" -- ERROR INFO : "+ex.getErrorInfo());
		}
		catch (Exception ex)
		{
			osdlogger.log(Level.SEVERE,"Exception in getting  Files from Repository",ex);
		}
	}	
}
