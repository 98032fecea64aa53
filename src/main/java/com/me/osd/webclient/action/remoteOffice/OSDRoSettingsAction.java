/*
 * Serves the OS deployment remote-office pages and JSON calls as a Struts action. execute reads
 * the action parameter, checks the user's roles and hands the request to one private handler.
 * Read-role actions either forward to a list or details view or write JSON about a task's remote
 * offices. Write-role actions return JSON about image replication, distribution server status, and
 * image and remote-office searches, or they change a replication. Handlers that write JSON return
 * null so that Struts does not forward, while view handlers fill request attributes and then name
 * a forward.
 */
package com.me.osd.webclient.action.remoteOffice;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.i18n.I18N;
import com.adventnet.persistence.DataObject;
import com.me.devicemanagement.framework.server.authentication.DMUserHandler;
import com.me.devicemanagement.framework.server.customer.CustomerInfoUtil;
import com.me.devicemanagement.framework.server.eventlog.DCEventLogUtil;
import com.me.devicemanagement.framework.server.factory.ApiFactoryProvider;
import com.me.devicemanagement.framework.server.license.LicenseProvider;
import com.me.devicemanagement.framework.server.resource.ResourceDataProvider;
import com.me.devicemanagement.framework.webclient.common.ProductUrlLoader;
import com.me.devicemanagement.framework.webclient.message.MessageProvider;
import com.me.osd.server.util.DCOSDUtil;
import com.me.osd.server.util.OSDDeploymentUtil;
import com.me.osd.server.util.OSDImagingUtil;
import com.me.osd.server.util.OSDPEMediaUtil;
import com.me.osd.server.util.OSDPackageUtil;
import com.me.osd.server.util.OSDRemoteOfficeUtil;
import com.me.osd.server.util.OSDTaskConfigUtil;
import com.me.osd.server.util.OSDUtil;
import com.me.osd.server.util.OSDWebClientUtil;

import java.io.PrintWriter;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Properties;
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

public class OSDRoSettingsAction extends Action{
	 /**
	  * Shared by every handler; failures are written to the logger named OSDLogger.
	  */
	 private Logger  osdLogger = Logger.getLogger("OSDLogger");
	/**
	 * Dispatches on the trimmed action parameter through two role-gated switches. A user with the
	 * deployment read role is served by the first switch when the action matches one of its cases.
	 * Otherwise control falls through to the second switch, which needs a deployment or imaging
	 * write role. Without a write role the request goes to osdNotAuthorized, even for a reader
	 * whose action matched no read case. With a write role, an unmatched action ends at osdError.
	 * A missing action parameter makes trim throw, and the outer catch maps that to osdError as
	 * well.
	 */
	@SuppressWarnings("deprecation")
	public ActionForward execute(ActionMapping actionmapping, ActionForm actionform, HttpServletRequest request, HttpServletResponse response) throws Exception {

		try {
			// Set before the action is read, so the error and unauthorized views also receive the
			// tracking code.
			request.setAttribute("trackingcode", ProductUrlLoader.getInstance().getValue("trackingcode"));
			String actionToCall = request.getParameter("action").trim();
			// userId drives both role checks and is passed on to the handlers, which use it when
			// recording replications.
			Long userId = ApiFactoryProvider.getAuthUtilAccessAPI().getUserID();
			Long customerId = CustomerInfoUtil.getInstance().getCustomerId();
			if(DMUserHandler.isUserInRole(userId, "OSD_Deployment_Read")) {
				switch(actionToCall){
				case "list":
					MessageProvider msgPro = MessageProvider.getInstance();
					Long customerID = CustomerInfoUtil.getInstance().getCustomerId();
						// Loads the message properties for the antivirus exclusion notice; the
						// list view reads them as roAntivirusExclusionMsg.
						Properties msgProperty = msgPro.getPropertiesList("RO_ANTIVIRUS_EXCLUSION", null, customerID,request);
						request.setAttribute("roAntivirusExclusionMsg", msgProperty);
						OSDWebClientUtil.getInstance().showApacheServerRestartMsgBox(request);
						OSDWebClientUtil.getInstance().showOSDRemoteOfficeNotAvailMsg(request);
						OSDWebClientUtil.getInstance().showOSDAppReplicationMsgBox(request, customerId);
						// hideOSDRO stays true only for the OSD product when the product type is
						// not Enterprise or the licence type is F. For example, an Enterprise
						// product on licence type F keeps the section hidden, while any non-OSD
						// product shows it.
						boolean hideOSDRemoteOffice = true;
						if(CustomerInfoUtil.isOSDProduct() ){
							String licenseType = LicenseProvider.getInstance().getLicenseType();
							String productType = LicenseProvider.getInstance().getProductType();
							if (productType.equalsIgnoreCase("Enterprise") && !licenseType.equalsIgnoreCase("F")) {
								hideOSDRemoteOffice = false;
							}
						}else {
							hideOSDRemoteOffice = false;
						}
	
						request.setAttribute("hideOSDRO", hideOSDRemoteOffice);
					// The Admin tab view is chosen when a tab parameter equal to Admin is present,
					// or whenever the product is the OSD product. The equals check runs only after
					// requestContains reports a tab parameter.
					if((OSDUtil.getInstance().requestContains(request.getParameterNames(), "tab") && request.getParameter("tab").equals("Admin")) || CustomerInfoUtil.isOSDProduct() ){
						request.setAttribute("selectedTab", "Admin");
						request.setAttribute("selectedTreeElem", "SOM");
						return actionmapping.findForward("listOsdRoAdmin");
					}
					request.setAttribute("selectedTab", "OSDeployer");
					request.setAttribute("selectedTreeElem", "OSD_RO");
					return actionmapping.findForward("listOsdRo");
				// Stores the restart message in the request and then writes the task's
				// remote-office JSON. Returning null stops Struts from forwarding after the body
				// has been written.
				case "apacheMsg":
					getServerRestartMessageBox(request);
					getTaskRemoteOfficeDetails(request,response);
					return null;
				case "taskDetails" :
					getTaskRemoteOfficeDetails(request,response);
					return null;
				case "roDetails":
					return getRemoteOfficeDetails(request,response,customerId,userId,actionmapping);					
				}
			}	
			// Reached when the read switch matched no case or the user lacks the read role.
			if(DMUserHandler.isUserInRole(userId, "OSD_Deployment_Write") || DMUserHandler.isUserInRole(userId, "OSD_Imaging_Write")) {
				switch (actionToCall) {
				case "syncImage":
					return showImageSyncToRO(request,response,customerId,userId,actionmapping);	
				case "syncImages":
					return  showSyncImages(request,response,customerId,userId,actionmapping);
				case "searchRO":
					return getOSDRemoteOffices(request,response,customerId,userId,actionmapping);
				case "searchImages":
					return getOSDImagesToSync(request,response,customerId,userId,actionmapping);
				case "replicateImage":
					return replicateToRO(request,response,customerId,userId,actionmapping);
				case "getOsdRo":
					// With a tab parameter, the img and RO parameters filter the search. Without
					// one, the result of getRemoteOfficeDetails with both arguments null is
					// written.
					if((OSDUtil.getInstance().requestContains(request.getParameterNames(), "tab"))){
						getRemoteOfficeDetailsForTask(request,response);
						return null;
					}
					response.setContentType("application/json");
					response.getWriter().print(OSDRemoteOfficeUtil.getInstance().getRemoteOfficeDetails(null, null));
					return null;
				case "DsStatus":
					return getOSDDStatus(request,response,customerId,userId,actionmapping);
				case "replicateActions":
					return  invokeReplicationActions(request,response,customerId,userId,actionmapping);
				case "getImage":
					return getImageDetails(request,response,actionmapping);
				case "roSettings":
					getOSDROModifyDetails(request,response);
					return null;
				case "osdRemoteOffices":
					response.setContentType("application/json");
					String jsonResp =       OSDRemoteOfficeUtil.getInstance().getAllOSDRemoteOfficesWithDS();
                    response.getWriter().print(jsonResp);
                    return null;
				case "getRO" :
					return getRemoteOfficesForTemplate(request,response);
				case "syncApps":
					return showSyncPackages(request,response,customerId,userId,actionmapping);
				case "AppActions":
					return  invokeAppReplicationActions(request,response,customerId,userId,actionmapping);
				}
			}else {
				// The footer flag is switched off before the not-authorized view is shown.
				request.setAttribute("setFooter", "false");
				return actionmapping.findForward("osdNotAuthorized");
			}
	
		}catch(Exception ex){osdLogger.log(Level.WARNING, "Exception in OSDROACTION : ",ex); return actionmapping.findForward("osdError");}
		// Reached when a write-role user sends an action that no case in the write switch handles.
		return actionmapping.findForward("osdError");
		}	
	
	/**
	 * Writes one JSON object for the image given in IMAGE_ID. If the image is unavailable, it
	 * sends IMAGE_STATUS 0 with the image name. If the image's share is hidden, it sends
	 * IMAGE_STATUS -1. Otherwise it sends the image id, RO_STATUS and OSD_RO. Unlike the other
	 * handlers, any exception here, including a missing or non-numeric IMAGE_ID, is logged and the
	 * SyncImage forward is returned instead of rethrowing.
	 */
	private ActionForward showImageSyncToRO(HttpServletRequest request,HttpServletResponse response,Long customerId,Long userId,ActionMapping mapping) throws Exception {
		try {
			PrintWriter out = response.getWriter();
	        response.setContentType("application/json");
			Long imageId = Long.parseLong(request.getParameter("IMAGE_ID"));
			Hashtable<String,Object> imageAvailabilityHash = OSDImagingUtil.getInstance().getImageAvailableStatus(imageId);
			// The hashtable values are read through toString, so IS_IMAGE_AVAILABLE and
			// IS_SHARE_HIDDEN may be stored as Boolean or as String.
			if (Boolean.parseBoolean(imageAvailabilityHash.get("IS_IMAGE_AVAILABLE").toString())) {
				JSONObject osdImageToROSyncDetails = new JSONObject();
				if (Boolean.parseBoolean(imageAvailabilityHash.get("IS_SHARE_HIDDEN").toString())) {
					osdImageToROSyncDetails.put("IMAGE_STATUS", -1);
				}
				else {
					// Looks up distribution server rows whose DS_STATUS is matched against 1. An
					// empty result sends RO_STATUS true with an empty OSD_RO, so the client has no
					// office to offer.
					Criteria osdDSInstalledRO = new Criteria(Column.getColumn("OSDDSDetails", "DS_STATUS"), Integer.valueOf(1), 0);
					DataObject dsDO = OSDRemoteOfficeUtil.getInstance().getDSDO(osdDSInstalledRO);
					if(dsDO.isEmpty()){
						osdImageToROSyncDetails.put("IMAGE_ID",imageId);
						osdImageToROSyncDetails.put("OSD_RO", "");
						osdImageToROSyncDetails.put("RO_STATUS", true);	

					}else{
						osdImageToROSyncDetails.put("IMAGE_ID",imageId);
						// The remote offices are fetched for this image with no office id filter.
						osdImageToROSyncDetails.put("OSD_RO",OSDRemoteOfficeUtil.getInstance().getRemoteOfficeDetails(null,imageId));
						osdImageToROSyncDetails.put("RO_STATUS",false);

					} 
				
				}
				out.print(osdImageToROSyncDetails);
			}
			else {
				String imageName = imageAvailabilityHash.get("IMAGE_NAME").toString();
				JSONObject imageAvailErr = new JSONObject();
				imageAvailErr.put("IMAGE_STATUS", 0);
				imageAvailErr.put("IMAGE_NAME", imageName != null ? imageName : "");
				out.print(imageAvailErr);
			}
		}catch(Exception ex) {
			osdLogger.log(Level.WARNING,"Exception in showImageSyncToRO : ",ex);
			return mapping.findForward("SyncImage");
		}
		return null;
		
	}

	/**
	 * Queries images using three criteria joined with and: image status, status and the
	 * branch-office relation. If none match, it writes IMG_SUCCESS true. Otherwise it writes
	 * IMG_SUCCESS false, the details of the office given in RO, and the image list for that
	 * office. Exceptions are logged and rethrown, so execute turns them into osdError.
	 */
	private  ActionForward showSyncImages (HttpServletRequest request,HttpServletResponse response,Long customerId,Long userId,ActionMapping mapping)throws Exception{
		try {
			Long remoteOfficeId = Long.parseLong(request.getParameter("RO"));
			Criteria imageCriteria = new Criteria(Column.getColumn("ImageDetails", "IMAGE_STATUS"), Integer.valueOf(1), 0);
			imageCriteria = imageCriteria.and(new Criteria(Column.getColumn("ImageDetails", "STATUS"), Integer.valueOf(1), 0));
			imageCriteria = imageCriteria.and(new Criteria(Column.getColumn("ShareRepoToBranchOfficeRel", "BRANCH_OFFICE_ID"), Long.valueOf(1L) ,0));
			DataObject imagesDO = OSDImagingUtil.getInstance().getImageDO(imageCriteria);	
			JSONObject roToImageSyncDetails = new JSONObject();
			if(imagesDO.isEmpty()){
				roToImageSyncDetails.put("IMG_SUCCESS", true);
			}else{
				roToImageSyncDetails.put("IMG_SUCCESS", false);
				roToImageSyncDetails.put("OSD_RO", OSDRemoteOfficeUtil.getInstance().getRemoteOfficeDetails(remoteOfficeId,null));
				roToImageSyncDetails.put("ImageDetails", OSDImagingUtil.getInstance().getImages(remoteOfficeId,null));
			}
			response.setContentType("application/json");
			response.getWriter().print(roToImageSyncDetails);
			return null;
		}catch(Exception ex) {
			osdLogger.log(Level.WARNING,"Exception in showImageSyncToRO : ",ex);
			throw ex;
		}
	}
	
	/**
	 * Writes the images for office RO, filtered by IMAGE_NAME. A missing name is passed through as
	 * null, and a missing RO fails parseLong and is rethrown.
	 */
	private ActionForward getOSDImagesToSync(HttpServletRequest request,HttpServletResponse response,Long customerId,Long userId,ActionMapping mapping) throws Exception{
		try {
			String imageName = request.getParameter("IMAGE_NAME");
			Long remoteOfficeId = Long.parseLong(request.getParameter("RO"));
			response.setContentType("application/json");
			response.getWriter().print(OSDImagingUtil.getInstance().getImages(remoteOfficeId,imageName));
			return null;
		}catch (Exception ex) {
			osdLogger.log(Level.WARNING,"Exception in getOSDImagesToSync : ",ex);
			throw ex;
		}
		
	}
	
	/**
	 * Writes the remote offices that match the OSD_RO name. The name may be null when the
	 * parameter is absent.
	 */
	private ActionForward getOSDRemoteOffices(HttpServletRequest request,HttpServletResponse response, Long customerId,Long userId,ActionMapping mapping) throws Exception{
		try {
			String remoteOfficeName = request.getParameter("OSD_RO");
			response.setContentType("application/json");
			response.getWriter().print(OSDRemoteOfficeUtil.getInstance().getRemoteOfficeDetailsJSON(remoteOfficeName));
			return null;
		}catch (Exception ex) {
			osdLogger.log(Level.WARNING,"Exception in getOSDRemoteOffices : ",ex);
			throw ex;
		}
	}	
	
	/**
	 * REPLICATE_DETAILS is a JSON array of offices; each office holds an ImageReplicationDetails
	 * array of objects with IMAGE_ID. Every image is checked, and the names of unavailable images
	 * and of images with hidden shares are gathered into two separate comma-joined lists. The
	 * replication is stored for userId only when both lists are empty. Otherwise nothing is
	 * stored, and the response carries the names with a localized message.
	 */
	private ActionForward replicateToRO(HttpServletRequest request,HttpServletResponse response, Long customerId,Long userId,ActionMapping mapping) throws Exception{
		try {
			String replicationDetails = request.getParameter("REPLICATE_DETAILS");
			JSONArray remoteOffices = new JSONArray(replicationDetails);
			
			String notAvailableImages = "";
			String hiddenImages = "";
			// An image listed under two offices is checked twice, so its name can appear twice in
			// a list.
			for (int i = 0; i < remoteOffices.length(); i++) {
				JSONObject remoteOffice = remoteOffices.getJSONObject(i);
				JSONArray images = remoteOffice.getJSONArray("ImageReplicationDetails");
				for (int j = 0; j < images.length(); j++) {
					JSONObject image = images.getJSONObject(j);
					Long imageId = image.getLong("IMAGE_ID");
					Hashtable<String,Object> imageAvailabilityHash = OSDImagingUtil.getInstance().getImageAvailableStatus(imageId);
					if(!Boolean.parseBoolean(imageAvailabilityHash.get("IS_IMAGE_AVAILABLE").toString())) {
						if(!notAvailableImages.equalsIgnoreCase(""))
							notAvailableImages = notAvailableImages + "," + imageAvailabilityHash.get("IMAGE_NAME").toString();
						else
							notAvailableImages = imageAvailabilityHash.get("IMAGE_NAME").toString();
					}
					if(Boolean.parseBoolean(imageAvailabilityHash.get("IS_SHARE_HIDDEN").toString())) {
						if(!hiddenImages.equalsIgnoreCase(""))
							hiddenImages = hiddenImages + "," + imageAvailabilityHash.get("IMAGE_NAME").toString();
						else
							hiddenImages = imageAvailabilityHash.get("IMAGE_NAME").toString();
					}
				}
			}
			response.setContentType("application/json");
			// Unavailable images take priority over hidden ones. For example, if image A is
			// unavailable and image B is hidden, the response is "A - " plus the not-available
			// message, and B is not reported.
			if(notAvailableImages.equalsIgnoreCase("") && hiddenImages.equalsIgnoreCase("")) {
				// 1 is printed before addImageReplicationDetails runs. If that call throws, the
				// exception is rethrown after 1 has already gone to the writer.
				response.getWriter().print(1);
				OSDRemoteOfficeUtil.getInstance().addImageReplicationDetails(remoteOffices,userId);
			}
			else if(notAvailableImages.equalsIgnoreCase("")) {
				response.getWriter().print(hiddenImages + " - " + I18N.getMsg("osd.imgLib.imaging.IMAGES_IN_HIDDEN_REPO", new Object[0]));
			}
			else {
				response.getWriter().print(notAvailableImages + " - " + I18N.getMsg("osd.imgLib.imaging.IMAGES_NOT_AVAILABLE", new Object[0]));	
			}
		}catch(Exception ex) {
			osdLogger.log(Level.WARNING,"Exception in replicateToRO() : ",ex);
			throw ex;
		}
		return null;
	}
	
	/**
	 * Writes three values. PEMediaDetails tells whether any PE media row matches type 1 and one of
	 * the media statuses 2, 5, 9, 14 and 13. The other two are the DS_STATUS and PXE_SERVER_STATUS
	 * of the distribution server for RO.
	 */
	private ActionForward getOSDDStatus(HttpServletRequest request,HttpServletResponse response, Long customerId,Long userId,ActionMapping mapping) throws Exception{
		try {
			Long remoteOfficeId = Long.valueOf(request.getParameter("RO"));	
			Criteria pxeMedia = new Criteria(Column.getColumn("PEMediaDetails", "PE_MEDIA_TYPE"), Integer.valueOf(1), 0);
			pxeMedia = pxeMedia.and(new Criteria(Column.getColumn("PEMediaDetails", "MEDIA_STATUS"),new int[]{2, 5, 9, 14, 13},8));	
			DataObject peMediaDetailsDO = OSDPEMediaUtil.getInstance().getMediaCreationDO(pxeMedia);
			DataObject osdDsDO = OSDRemoteOfficeUtil.getInstance().getDSDO(remoteOfficeId);
			// Both statuses stay -1 when the office has no distribution server row, which lets the
			// client tell that case apart.
			int dsStatus = -1;
			int pxeServerStatus = -1;
			if(!osdDsDO.isEmpty()){
				 // Only the first OSDDSDetails row is read, and both columns are cast to Integer.
				 dsStatus = (Integer)osdDsDO.getFirstValue("OSDDSDetails", "DS_STATUS");
				pxeServerStatus = (Integer)osdDsDO.getFirstValue("OSDDSDetails", "PXE_SERVER_STATUS");
			}
			JSONObject responseJSON = new JSONObject();
			responseJSON.put("PEMediaDetails", !peMediaDetailsDO.isEmpty());
			responseJSON.put("OSDDSDetails", dsStatus);
			responseJSON.put("PXE_SERVER_STATUS", pxeServerStatus);
			response.setContentType("application/json");
			response.getWriter().print(responseJSON);
			return null;
		} catch (Exception ex) {
			osdLogger.log(Level.WARNING,"Exception in getOSDDStatus : ",ex);
			throw ex;
		}
	}
	
	/**
	 * The type parameter, compared case-insensitively, selects delete, stop, pause, resume or
	 * replicate for replication REPLICATION at office RO. A successful delete, stop, pause or
	 * resume sets an i18n key and an event id, which lead to an event log entry further down.
	 * Replicate, an unknown type and a refused delete leave the key empty, so nothing is logged.
	 * Replicate and unknown types also return an empty JSON object. A missing type throws at
	 * equalsIgnoreCase, and the exception is rethrown.
	 */
	private ActionForward invokeReplicationActions(HttpServletRequest request,HttpServletResponse response,Long customerId,Long userId,ActionMapping mapping) throws Exception{
		try {
			Long replicationId = Long.valueOf(request.getParameter("REPLICATION"));
			Long remoteOfficeId = Long.valueOf(request.getParameter("RO"));	
			String action = request.getParameter("type");
			String i18nKey = "";
			int event = 0;
			Long imageID = null;
			JSONObject responseJSON = new JSONObject();
			if(action.equalsIgnoreCase("delete")){
				// A delete is refused with an ERROR message while the replicated image is used for
				// a deployment. The image id is read before deleteImageReplication runs, so the
				// event-log step does not have to query the replication after it has been removed.
				if(!OSDRemoteOfficeUtil.getInstance().isReplicatedImageUsedForDeployment(remoteOfficeId, replicationId)){
					imageID = (Long) OSDRemoteOfficeUtil.getInstance().getImageReplicationDO(replicationId).getFirstValue("ImageReplicationDetails","IMAGE_ID");
					OSDRemoteOfficeUtil.getInstance().deleteImageReplication(remoteOfficeId,replicationId);
					responseJSON.put("MESSAGE", I18N.getMsg("osd.ro.imagereplication.DELETED", new Object[0]));
					i18nKey = "osd.ro.imagereplication.DELETED_EVENT";
					event = 10047;
				}else{
					responseJSON.put("ERROR", I18N.getMsg("osd.ro.imagereplication.DEPLOYMENT", new Object[0]));
				}
			}else if(action.equalsIgnoreCase("stop")){
				OSDRemoteOfficeUtil.getInstance().stopImageReplication(remoteOfficeId,replicationId);
				responseJSON.put("MESSAGE", action);
				i18nKey = "osd.ro.imagereplication.STOPPED_EVENT";
				event = 10043;
			}else if(action.equalsIgnoreCase("pause")){
				OSDRemoteOfficeUtil.getInstance().pauseImageReplication(remoteOfficeId,replicationId);
				responseJSON.put("MESSAGE", action);
				i18nKey = "osd.ro.imagereplication.PAUSED_EVENT";
				event = 10045;
			}else if(action.equalsIgnoreCase("resume")){
				OSDRemoteOfficeUtil.getInstance().resumeImageReplication(remoteOfficeId,replicationId);
				responseJSON.put("MESSAGE", action);
				i18nKey = "osd.ro.imagereplication.RESUME_EVENT";
				event = 10046;
			}else if(action.equalsIgnoreCase("replicate")){
				OSDRemoteOfficeUtil.getInstance().invokeOnDemandImageReplication(remoteOfficeId ,replicationId);
			}
			if(!i18nKey.equalsIgnoreCase("")) {				
				// Stop, pause and resume fetch the image id here, because only delete has loaded
				// it already.
				if(imageID == null) {
					imageID = (Long) OSDRemoteOfficeUtil.getInstance().getImageReplicationDO(replicationId).getFirstValue("ImageReplicationDetails","IMAGE_ID");
				}
				String imageName = OSDImagingUtil.getInstance().getImageName(imageID);
				String remoteOfficeName = DCOSDUtil.getInstance().getRemoteOfficeName(remoteOfficeId);
				// The event arguments join the image and office names with @@@. For example, image
				// imgA at office officeB gives imgA@@@officeB.
				Object i18nArgs = imageName+ "@@@"  + remoteOfficeName;
				// The entry is recorded under the login name of the current user.
				DCEventLogUtil.getInstance().addEvent(event,	ApiFactoryProvider.getAuthUtilAccessAPI().getLoginName(), 	null, 	i18nKey, 	i18nArgs, 	false);
			}
			response.addHeader("Content-Type", "application/json");		
			response.getWriter().print(responseJSON);
			return null;
		} catch (Exception ex) {
			osdLogger.log(Level.WARNING,"Exception invokeReplicationActions : ",ex);
			throw ex;
		}
	}
		
	/**
	 * Fills request attributes for the details page of office RO, then forwards to roDetailsAdmin
	 * or roDetails using the same tab rule as the list action. The Resource NAME is set only when
	 * the office has a distribution server resource id other than -1 and the matching Resource row
	 * exists.
	 */
	private ActionForward getRemoteOfficeDetails(HttpServletRequest request,HttpServletResponse response,Long customerId,Long userId,ActionMapping mapping) throws Exception{
		try {
			request.setAttribute("selectedTreeElem", "OSD_RO");
			request.setAttribute("selectedTab", "OSDeployer");
			Long remoteOfficeId =Long.valueOf(request.getParameter("RO"));
			Long resoureId= DCOSDUtil.getInstance().getDSResourceIDForRemoteOffice(remoteOfficeId);
			Hashtable<String,String> appRepoDetails = OSDPackageUtil.getInstance().getDSAppRepoDetails(remoteOfficeId);
			request.setAttribute("APP_DETAILS", appRepoDetails);
			if(resoureId != null && resoureId != -1){
				Criteria somDomainCriteria = new Criteria(Column.getColumn("Resource", "RESOURCE_ID"), resoureId , 0);
				DataObject remoteOfficeDetailsDO =ResourceDataProvider.getResourceDO(somDomainCriteria);
				if(!remoteOfficeDetailsDO.isEmpty()){
					request.setAttribute("NAME", remoteOfficeDetailsDO.getFirstValue("Resource", "NAME"));
				}
			}
			// The policy row links the office to a replication policy. Its POLICY_ID is used to
			// read the policy's days of week, window start time, name and id, and the next
			// replication period is derived from the days and the start time.
			DataObject remoteOfficeDetailsDO = OSDRemoteOfficeUtil.getInstance().getROPolicyDO(remoteOfficeId);
			if(!remoteOfficeDetailsDO.isEmpty()){
				Hashtable replicationPolicyDetails = DCOSDUtil.getInstance().getReplicationPolicyDetails((Long)remoteOfficeDetailsDO.getFirstValue("OSDPolicyToBranchOfficeRel", "POLICY_ID"));
				String nextReplicationPeriod = OSDRemoteOfficeUtil.getInstance().getNextReplicationPeriod(replicationPolicyDetails.get("REP_DAYS_OF_WEEK").toString(),replicationPolicyDetails.get("REP_WINDOW_START_TIME").toString());
				request.setAttribute("POLICY_NAME",replicationPolicyDetails.get("POLICY_NAME"));
				request.setAttribute("POLICY_ID",replicationPolicyDetails.get("POLICY_ID"));
				request.setAttribute("NEXT_REPLICATION",nextReplicationPeriod);
			}	
			DataObject osdDSDO = OSDRemoteOfficeUtil.getInstance().getDSDO(remoteOfficeId);
			if(!osdDSDO.isEmpty()) {
				// DS_STATUS goes through toString into a Long. When the office has no server row,
				// -1 is set instead.
				Long dsStatus = Long.valueOf(osdDSDO.getFirstValue("OSDDSDetails", "DS_STATUS").toString());
				request.setAttribute("DS_STATUS", dsStatus);
			}
			else {
				request.setAttribute("DS_STATUS", -1);
			}
			request.setAttribute("PXEPEMedia",OSDRemoteOfficeUtil.getInstance().getPeMediaForRO(remoteOfficeId));
			request.setAttribute("TYPE","RO");
			request.setAttribute("RO_NAME",DCOSDUtil.getInstance().getRemoteOfficeName(remoteOfficeId));
			// RO_OSD_ENABLED is true exactly when no policy row was found for the office.
			request.setAttribute("RO_OSD_ENABLED",remoteOfficeDetailsDO.isEmpty());
			request.setAttribute("RO_ID",remoteOfficeId);
			request.setAttribute("OSD_RO",OSDRemoteOfficeUtil.getInstance().getImageReplicationStatus(null, remoteOfficeId, null,true));				
			// The tab attributes set at the start of the method are overwritten by whichever
			// branch runs here.
			if((OSDUtil.getInstance().requestContains(request.getParameterNames(), "tab") && request.getParameter("tab").equals("Admin")) || CustomerInfoUtil.isOSDProduct() ){
				request.setAttribute("selectedTab", "Admin");
				request.setAttribute("selectedTreeElem", "SOM");
				return mapping.findForward("roDetailsAdmin");
			}
			request.setAttribute("selectedTab", "OSDeployer");
			request.setAttribute("selectedTreeElem", "OSD_RO");
			return mapping.findForward("roDetails");	
		} catch (Exception ex) {
			osdLogger.log(Level.WARNING,"Exception getRemoteOfficeDetails : ",ex);
			throw ex;
		}
	}
	
	/**
	 * For the template in TEMPLATE_ID, writes its image id, whether any replication row for that
	 * image matches REPLICATION_STATUS 1, and a DS_STATUS code. An unknown template writes no body
	 * and only logs at INFO.
	 */
	private ActionForward getImageDetails(HttpServletRequest request,HttpServletResponse response,ActionMapping actionMapping) throws Exception{
		try {
			osdLogger.log(Level.INFO, "Action ==> Get image details");			
			Long templateID = Long.valueOf(request.getParameter("TEMPLATE_ID"));				
			Criteria templateDO = new Criteria(Column.getColumn("DeploymentTemplate","TEMPLATE_ID"), templateID, 0);
			DataObject deploymentTemplateDO = OSDDeploymentUtil.getInstance().getDeploymentTemplateDO(templateDO);			
			if(!deploymentTemplateDO.isEmpty()){
				Long imageID = (Long)deploymentTemplateDO.getFirstValue("DeploymentTemplate", "IMAGE_ID");		
				Criteria imageReplicatedCriteria = new Criteria(Column.getColumn("ImageDetails", "IMAGE_ID"), imageID, 0);
				imageReplicatedCriteria = imageReplicatedCriteria.and(new Criteria(Column.getColumn("ImageReplicationDetails", "REPLICATION_STATUS"),Integer.valueOf(1), 0));			
				DataObject imageReplicationDO = OSDRemoteOfficeUtil.getInstance().getImageReplicationDO(imageReplicatedCriteria);
				DataObject osdRemoteOfficeDO = OSDRemoteOfficeUtil.getInstance().getDSDO((Criteria)null);
				DataObject remoteOfficeDO = DCOSDUtil.getInstance().getRemoteOfficeDetailsDO((Criteria)null);
				// The code becomes 1 when the remote office query without criteria returns no
				// rows, and 0 when offices exist but there are no distribution server rows.
				// Otherwise it is 1 if any server row matches the DS_STATUS criterion built with
				// -1, and 2 if none do.
				int osdRoStatus = 3;
				if(remoteOfficeDO.isEmpty()){
					osdRoStatus = 1;
				} else if(osdRemoteOfficeDO.isEmpty()){
					osdRoStatus = 0;
				} else {
					Iterator rows=osdRemoteOfficeDO.getRows("OSDDSDetails",new Criteria(Column.getColumn("OSDDSDetails","DS_STATUS"),Integer.valueOf(-1),1));
					// getIteratorSize counts the rows that the filtered iterator yields.
					int osdDSInstalledRO=OSDWebClientUtil.getInstance().getIteratorSize(rows);
					if(osdDSInstalledRO > 0){
						osdRoStatus = 1;
					}else{
						osdRoStatus = 2;
					}
				}
				JSONObject imageReplicatedStatus = new JSONObject();
				imageReplicatedStatus.put("DS_STATUS", osdRoStatus);
				imageReplicatedStatus.put("IMAGE_ID", imageID);
				imageReplicatedStatus.put("IMAGE_STATUS", !imageReplicationDO.isEmpty());			
				response.setContentType("application/json");
				response.getWriter().print(imageReplicatedStatus);
			}else{
				osdLogger.log(Level.INFO, "Deployment template DO is empty");
			}
		}catch(Exception ex) {
			osdLogger.log(Level.WARNING,"Exception getImageDetails : ",ex);
			throw ex;
		}
		return null;
	}
	
	/**
	 * Resolves the template to its image, then writes ISLOCAL for that image and REMOTEOFFICES
	 * from a search with no office name. Exceptions, including a missing or non-numeric template
	 * parameter, are only logged here, so execute still receives null and the response body may
	 * stay empty.
	 */
	private ActionForward getRemoteOfficesForTemplate(HttpServletRequest request, HttpServletResponse response) throws Exception{
		try {
			Long templateID = Long.valueOf(request.getParameter("template"));
			Long imageID = OSDDeploymentUtil.getInstance().getImageIDForTemplateID(templateID);
			JSONObject remoteOfficeDetails = new JSONObject();
			remoteOfficeDetails.put("ISLOCAL",OSDImagingUtil.getInstance().isLocalOfficeImage(imageID));
			remoteOfficeDetails.put("REMOTEOFFICES",OSDRemoteOfficeUtil.getInstance().getRoDetailsForSearch(imageID, null));
			response.setContentType("application/json");
			response.getWriter().print(remoteOfficeDetails);
		}catch (Exception e) {
			osdLogger.log(Level.WARNING, "Exception in getting remote Offices for template...",e);
		}
		return null;
	}
	
	private ActionForward showSyncPackages(HttpServletRequest request,HttpServletResponse response,Long customerId,Long userId,ActionMapping mapping) throws Exception {
		try {
			Long remoteOfficeId = Long.parseLong(request.getParameter("RO"));	
		}catch(Exception ex) {
			osdLogger.log(Level.WARNING,"Exception in showImageSyncToRO : ",ex);
			throw ex;
		}
		return null;
	}
	
	private  ActionForward invokeAppReplicationActions(HttpServletRequest request,HttpServletResponse response,Long customerId,Long userId,ActionMapping mapping)throws Exception{
		try {
			Long remoteOfficeId = Long.parseLong(request.getParameter("RO"));	
		}catch(Exception ex) {
			osdLogger.log(Level.WARNING,"Exception in showImageSyncToRO : ",ex);
			throw ex;
		}
		return null;
	}	
		
	/**
	 * Picks the search filters from img and RO. When img is present, RO is passed as given if it
	 * is non-null, even when empty, and null if it is absent. Without img, only a non-empty RO is
	 * searched. When neither applies, only the content type is set and no body is written. A
	 * non-numeric img fails Long.valueOf and is rethrown.
	 */
	private void getRemoteOfficeDetailsForTask(HttpServletRequest request,HttpServletResponse response) throws Exception{
		try {
			Object image = request.getParameter("img");
			String remoteOffice = request.getParameter("RO");
			Long imageId = image != null ? Long.valueOf(image.toString()) : null;
			response.setContentType("application/json");
			if(imageId != null && remoteOffice != null){
				response.getWriter().print(OSDRemoteOfficeUtil.getInstance().getRoDetailsForSearch(imageId, remoteOffice.toString()));
			}else if(imageId != null && (remoteOffice == null || remoteOffice.equalsIgnoreCase(""))){
				response.getWriter().print(OSDRemoteOfficeUtil.getInstance().getRoDetailsForSearch(imageId, null));
			}else if(imageId == null && remoteOffice != null && !remoteOffice.equalsIgnoreCase("")){
				response.getWriter().print(OSDRemoteOfficeUtil.getInstance().getRoDetailsForSearch(null,remoteOffice));
			}			
		}catch(Exception ex) {
			osdLogger.log(Level.WARNING,"Exception in getting remote office details for task : ",ex);
			throw ex;
		}
	}
	
	/**
	 * Writes the modify-form details for office RO. A missing or non-numeric RO fails Long.valueOf
	 * and is rethrown to execute, which maps it to osdError.
	 */
	private void getOSDROModifyDetails(HttpServletRequest request,HttpServletResponse response) throws Exception{
		try {
			Long remoteOfficeID = Long.valueOf(request.getParameter("RO"));
			response.setContentType("application/json");
			response.getWriter().print(OSDWebClientUtil.getInstance().getOSDRODetailsForModify(remoteOfficeID));
		}
		catch(Exception ex) {
			osdLogger.log(Level.WARNING,"Exception in getting remote office details for modify : ",ex);
			throw ex;
		}
	}
	
	/**
	 * Runs the unhide call for OSD_RO_APACHE_RESTART for the current customer before reading that
	 * message's properties, then stores them as apacheMsg for the view.
	 */
	private void getServerRestartMessageBox(HttpServletRequest request) throws Exception{
		try {
			Long customerId = CustomerInfoUtil.getInstance().getCustomerId();
			MessageProvider messageProvider =MessageProvider.getInstance();
			messageProvider.unhideMessage("OSD_RO_APACHE_RESTART",customerId);
			Properties msgProperty = messageProvider.getPropertiesList("OSD_RO_APACHE_RESTART", null, customerId,request);
			request.setAttribute("apacheMsg", msgProperty);
			
		}catch(Exception ex) {
			osdLogger.log(Level.WARNING,"Exception in showing apache restart required message box",ex);
			throw ex;
		}
	}	
	
	/**
	 * Maps the task to its image through the TEMPLATE_ID of its OSDDeploymentTaskInfo row, then
	 * writes the task's remote-office JSON for that image. Failures are logged without the
	 * exception object and are not rethrown, so the apacheMsg and taskDetails cases still return
	 * null.
	 */
	private void getTaskRemoteOfficeDetails(HttpServletRequest request,HttpServletResponse response) throws Exception{
		try {
			Long taskID = Long.valueOf(request.getParameter("task"));
			DataObject taskDO = OSDTaskConfigUtil.getInstance().getTaskInfoDO(taskID);
			 Long imageId = OSDDeploymentUtil.getInstance().getImageIDForTemplateID(((Long)taskDO.getFirstValue("OSDDeploymentTaskInfo", "TEMPLATE_ID")).longValue());
			 response.setContentType("application/json");
			 response.getWriter().print(OSDRemoteOfficeUtil.getInstance().getTaskRemoteOfficeDetails(imageId,taskID));		 
		}
		catch(Exception ex) {
			osdLogger.log(Level.WARNING,"Exception in getting task's remote office details");
		}
	}
}
