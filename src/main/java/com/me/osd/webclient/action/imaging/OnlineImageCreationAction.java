/*
 * Serves one Struts request per call and chooses its work from the actionToCall parameter: filling
 * the attributes page for a computer, validating a network share, pre-validating a planned image's
 * size, starting image creation, or returning a disk drive type name. The share check first needs
 * a matching CSRF salt and a write role. Starting an image parses the selected partitions into
 * image, attribute, partition, progress and shrink rows held in one DataObject. It persists them
 * only after pre-validation passes, then hands a JSON OSDRequest to
 * OSDImagingUtil.processImageDetails. Branches that write the response themselves return null; the
 * rest forward to named views.
 */
package com.me.osd.webclient.action.imaging;

import com.adventnet.client.view.web.WebViewAPI;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.i18n.I18N;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.me.devicemanagement.framework.server.authentication.DMUserHandler;
import com.me.devicemanagement.framework.server.customer.CustomerInfoUtil;
import com.me.devicemanagement.framework.server.eventlog.DCEventLogUtil;
import com.me.devicemanagement.framework.server.factory.ApiFactoryProvider;
import com.me.devicemanagement.framework.server.util.DMIAMEncoder;
import com.me.devicemanagement.framework.server.util.I18NUtil;
import com.me.devicemanagement.framework.server.util.SoMADUtil;
import com.me.devicemanagement.framework.webclient.common.ProductUrlLoader;
import com.me.devicemanagement.framework.webclient.common.SYMClientUtil;
import com.me.osd.server.admin.OSDDriverLibrary;
import com.me.osd.server.admin.OSDShareRepository;
import com.me.osd.server.constants.OSDAgentConstants;
import com.me.osd.server.util.DCOSDUtil;
import com.me.osd.server.util.JSONCreator;
import com.me.osd.server.util.JSONParser;
import com.me.osd.server.util.OSDAgentUtil;
import com.me.osd.server.util.OSDImagingUtil;
import com.me.osd.server.util.OSDLogUtil;
import com.me.osd.server.util.OSDMETrackUtil;
import com.me.osd.server.util.OSDUtil;

import java.io.IOException;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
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
 * Struts action with no instance state besides the logger, so one instance can serve concurrent
 * requests; every branch reads its input only from the request.
 */
public class OnlineImageCreationAction extends Action
{
	/**
	 * Shared OSD logger; each branch logs through it, and so does the catch at the end of execute,
	 * which logs any exception that escapes a branch.
	 */
	private Logger logger = Logger.getLogger("OSDLogger");

	/**
	 * Dispatches on actionToCall, compared without regard to case. A null or unknown value falls
	 * through to the empty WebViewAPI response at the end. Any exception, including a
	 * NumberFormatException from a missing or non-numeric parameter, is caught by the outer
	 * handler and forwarded to osdError.
	 */
	public ActionForward execute(ActionMapping mapping, ActionForm form, HttpServletRequest request, HttpServletResponse response){
		try{

			String actionToCall = request.getParameter("actionToCall");
			logger.log(Level.INFO,"OnlineImageCreationAction::execute -> ActionToCall: "+actionToCall);
			// These two session attributes are set on every call, before the branch is chosen, so
			// even the JSON branches mark the imaging library as the current tab and tree node.
			request.getSession().setAttribute("selectedTab","OSDeployer");
			request.getSession().setAttribute("selectedTreeElem","ImagingLibrary");
			
			if((actionToCall!=null)&&(actionToCall.equalsIgnoreCase("getAdditionalAttributes"))){

				// resID must be numeric; Long.valueOf throws on a null or blank value, and the
				// outer catch then forwards to osdError.
				Long osdResourceID	=	Long.valueOf(request.getParameter("resID"));
				
				// update Partition details cache to false while refreshing the detail page.
				String partitionDetailsCacheName = osdResourceID + "_" + "PARTITION_DETAILS_CACHE";
				// The cache key joins the resource ID and a suffix, so for resID 42 the key is
				// "42_PARTITION_DETAILS_CACHE".
				ApiFactoryProvider.getCacheAccessAPI().putCache(partitionDetailsCacheName,false);
				logger.log(Level.INFO, "Updated Partition details Cache as false for resourceID : "+osdResourceID);
								
				DataObject osdResourceDO	=	OSDUtil.getInstance().getOSDResourceDO(osdResourceID);
				// The branch office ID is read from the resource's branch relation. It is used
				// both to resolve the office name shown on the page and, at the end of this
				// branch, to pick that office's share repositories.
				Long remoteOfficeID			=	(Long)osdResourceDO.getFirstValue("OSDResourceBranchOfficeRel","BRANCH_OFFICE_ID");
				String remoteOfficeName		=	DCOSDUtil.getInstance().getRemoteOfficeName(remoteOfficeID);
				
				String trackingCode = ProductUrlLoader.getInstance().getValue("trackingcode");
				request.setAttribute("trackingCode",trackingCode);;
				request.setAttribute("imageName", request.getParameter("imageName"));
				request.setAttribute("imgType",request.getParameter("imgType"));
				request.setAttribute("resID",osdResourceID);
				request.setAttribute("resName",request.getParameter("resName"));
				request.setAttribute("domainName",request.getParameter("domainName"));
				request.setAttribute("reCreateType", request.getParameter("reCreateType"));
				request.setAttribute("oldImageID", request.getParameter("oldImageID"));
				request.setAttribute("ro",remoteOfficeName);
				request.setAttribute("isLibraryConfigured", OSDDriverLibrary.getInstance().isShareConfigured());
				
				// compDetails arrives as JSON text and is turned into a Hashtable. The page reads
				// DISK_PROPERTIES from it, and also the whole table.
				Object jsonObj=JSONCreator.getInstance().getJson(request.getParameter("compDetails"));
				Hashtable<String,Object> parsedJson=JSONParser.getInstance().parseJson(jsonObj,new Hashtable<String, Object>());
				// The parsed table must contain COMPUTER_NAME and OS_NAME, or get returns null and
				// equals throws. Blank values are filled from the resName parameter and from the
				// stored OSDResource row.
				if(parsedJson.get("COMPUTER_NAME").equals("")){
					parsedJson.replace("COMPUTER_NAME",request.getParameter("resName"));
				}
				if(parsedJson.get("OS_NAME").equals("")){
					parsedJson.replace("OS_NAME",OSDUtil.getInstance().getOSDResourceDO(osdResourceID).getFirstValue("OSDResource","OS_NAME"));
				}
				// Looks up the manufacturer and model rows mapped to this resource. The Criteria
				// matches on OSD_RESOURCE_ID.
				Criteria imageComputerDetailsCriteria	=	new Criteria(Column.getColumn("OSDImageComputerMapping","OSD_RESOURCE_ID"),osdResourceID,0);
				DataObject imageComputerDetailsDO		=	OSDUtil.getInstance().getResourceComputerDetails(imageComputerDetailsCriteria);
				request.setAttribute("DISK_PROPS",parsedJson.get("DISK_PROPERTIES"));
				request.setAttribute("compDetailsHash",parsedJson);
				
				// When no mapping exists the attributes are set to empty strings rather than left
				// unset, so the page always receives both keys.
				if(!imageComputerDetailsDO.isEmpty()){
					request.setAttribute("MANUFACTURER_NAME",imageComputerDetailsDO.getFirstValue("Manufacturer","MANUFACTURER_NAME"));
					request.setAttribute("MODEL_NAME",imageComputerDetailsDO.getFirstValue("Model","MODEL_NAME"));
				}else{
					request.setAttribute("MANUFACTURER_NAME", "");
					request.setAttribute("MODEL_NAME", "");
				}
				
				request.setAttribute("shareDetailsHash", OSDShareRepository.getInstance().getShareRepositoryHashUI(remoteOfficeID));
				
				return mapping.findForward("additionalAttributes");
			}else if((actionToCall!=null)&&(actionToCall.equalsIgnoreCase("validateShare"))){
				
				// The salt kept in the cache must equal the one posted with the request. If either
				// is missing or they differ, the else branch at the end refuses the request with
				// 403.
				String csrfPreventionSaltFromSession = (String)ApiFactoryProvider.getCacheAccessAPI().getCache("shareCsrfPreventionSalt", 4);
				String csrfPreventionSaltFromRequest = request.getParameter("shareCsrfPreventionSalt");
				if(csrfPreventionSaltFromSession != null && csrfPreventionSaltFromRequest != null && csrfPreventionSaltFromSession.equals(csrfPreventionSaltFromRequest)){
					Long loginID = ApiFactoryProvider.getAuthUtilAccessAPI().getLoginID();
					Long userID = DMUserHandler.getUserIdForLoginId(loginID);
					// Only users holding the deployment-write or imaging-write role may validate
					// shares; others are forwarded to osdNotAuthorized with the footer hidden.
					if(DMUserHandler.isUserInRole(loginID,"OSD_Deployment_Write") || DMUserHandler.isUserInRole(loginID,"OSD_Imaging_Write")){ // Permission handled
						
						String sharePath = request.getParameter("sharePath");
						String isFilePathStr = request.getParameter("isFilePath");
						String ipAddress=request.getParameter("ipAddress");
						String computerName = request.getParameter("computerName");
						String fqdn = request.getParameter("fqdn");
						// Keeps the path after the host part. For "\\srv\images\win" the search
						// for a backslash from index 2 finds the one after "srv", giving
						// "\images\win". A path with no backslash after the host makes substring
						// throw, and the outer catch handles it.
						String folderpath = sharePath.substring(sharePath.indexOf("\\", 2));
						int lastAccess = 1;
						boolean isFilePath = false;
						// isFilePath and checkWriteAccess default to false and are parsed only
						// when their parameters are present.
						if(isFilePathStr != null && isFilePathStr != ""){
							isFilePath = Boolean.parseBoolean(isFilePathStr);
						}
						String checkWriteAccessStr = request.getParameter("checkWriteAccess");
						boolean checkWriteAccess = false;
						if(checkWriteAccessStr != null && checkWriteAccessStr != ""){
							checkWriteAccess = Boolean.parseBoolean(checkWriteAccessStr);
						}
						Long credentialID=Long.valueOf(request.getParameter("credentialID"));
						// Non-admin users must have a UserCredentialMapping row linking their user
						// ID to the chosen credential; without it the request gets a 403 and no
						// share access is tried.
						if(!DMUserHandler.isUserInAdminRole(loginID)){ // checking for credential map permission
							Criteria criteria = new Criteria(Column.getColumn("UserCredentialMapping","USER_ID"),userID,0);
							criteria=criteria.and(new Criteria(Column.getColumn("UserCredentialMapping","CREDENTIAL_ID"),credentialID,0));
							DataObject dataObject=OSDUtil.getInstance().getPersistence().get("UserCredentialMapping",criteria);
							if(dataObject.isEmpty()){
								logger.log(Level.INFO, "User not mapped with the credential.");
								try {
									response.sendError(403, "Request Refused");
								} catch (IOException e) {
									logger.log(Level.SEVERE,"Error rejecting request ", e);
								}
								return null;
							}
						}
						
						// Tries up to three host forms of the same folder in order: computer name,
						// IP address, FQDN. Each is tried only if it is non-empty and every
						// earlier attempt did not return text that Boolean.valueOf reads as true.
						// lastAccess records the last form tried: if the name fails and the IP
						// succeeds, the reply carries lastAccess 2. If all three are empty, no
						// check runs and the reply is "true" with lastAccess 1.
						String returnVal = "true";
						// computerName, ipAddress and fqdn must all be sent as parameters; a
						// missing one is null and equalsIgnoreCase throws, which ends in the
						// osdError forward.
						if(!computerName.equalsIgnoreCase("")){
							sharePath = "\\\\" + computerName + folderpath;
							returnVal = OSDShareRepository.getInstance().validateShare(sharePath, credentialID, isFilePath, checkWriteAccess);
						}
						if(!ipAddress.equalsIgnoreCase("") && !Boolean.valueOf(returnVal)){
							sharePath="\\\\"+ipAddress+ folderpath;
							lastAccess = 2;
							returnVal = OSDShareRepository.getInstance().validateShare(sharePath, credentialID, isFilePath, checkWriteAccess);
						}
						if(!fqdn.equalsIgnoreCase("") && !Boolean.valueOf(returnVal)){
							sharePath="\\\\"+fqdn+ folderpath;
							lastAccess = 3;
							returnVal = OSDShareRepository.getInstance().validateShare(sharePath, credentialID, isFilePath, checkWriteAccess);
						}
						JSONObject repoValidation = new JSONObject();
						repoValidation.put("isNetworkError", false);
						// A failed check returns HTML holding a hidden errorCode input. The number
						// is cut out from between value=" and the following ">, so value="53">
						// gives 53. The text is then split on &nbsp;: the first part becomes the
						// reply message and the second is added to the link text.
						if(returnVal.contains("hidden") && returnVal.contains("errorCode")){
							int validInt = Integer.parseInt(returnVal.substring(returnVal.indexOf("value=\"")+7,returnVal.indexOf("\">")));
							String[] errorMsgs= returnVal.split("&nbsp;");
							returnVal =errorMsgs[0];
							// For error codes in the network error list, the reply also names the
							// server this product is installed on and sets isNetworkError. Every
							// parsed error code is reported to OSDMETrackUtil, network or not.
							if(Arrays.asList(OSDAgentConstants.NETWORK_ERROR_CODES).contains(validInt)){
								HashMap<String,Object> serverInfo = OSDUtil.getInstance().getServerDetailsHash();
								String serverInstalled = I18N.getMsg("osd.common.INSTALLED_SERVER_OSD");
								// The server label differs between product editions, so the
								// message names the right installed server.
								if(CustomerInfoUtil.isDC()){
									serverInstalled = I18N.getMsg("osd.common.INSTALLED_SERVER_DC");
								}
								repoValidation.put("serverNameMsg", I18N.getMsg("osd.sharerepository.NOT_ACCESSIBLE_FROM_SERVER")+" "+serverInstalled+" ( "+serverInfo.get("SERVER_MAC_NAME")+" ).");
								repoValidation.put("readKbLink", I18N.getMsg("osd.sharerepository.TRY_WITH_IP")+" "+errorMsgs[1]);
								repoValidation.put("isNetworkError", true);
							}
							OSDMETrackUtil.getInstance().invokeShareRepositoryAddFailure(validInt,"SHARE_ERROR");
						}
						repoValidation.put("MSG", returnVal);
						repoValidation.put("lastAccess", lastAccess);
						// Writes the JSON by hand as UTF-8 bytes and returns null, so Struts does
						// not forward anywhere after the body is written.
						response.addHeader("Content-Type", "application/json");
						response.getOutputStream().write(repoValidation.toString().getBytes( "UTF-8" ) );
						return null;
					}
					else{
							request.setAttribute("setFooter","false");
							return mapping.findForward("osdNotAuthorized");  
					}
				}
				else{
					logger.log(Level.INFO, "CSRF attack. Going to reject the request.");
					try {
						response.sendError(403, "Request Refused");
					} catch (IOException e) {
						logger.log(Level.SEVERE,"Error rejecting request ", e);
					}
					return null;
				}
			}else if((actionToCall!=null)&&(actionToCall.equalsIgnoreCase("preValidateImageDetails"))){
				// Pre-validation uses the same partition string format as startImaging, but stores
				// nothing; it only sums the image size and prints the validator's answer.
				String imageName				=	request.getParameter("imageName");
				Long resourceID					=	Long.valueOf(request.getParameter("resID"));
				int compressionLevel			=	Integer.parseInt(request.getParameter("compressionLevel"));
				Long shareRepositoryID			=	Long.valueOf(request.getParameter("shareRepositoryID"));
				
				// The save location and credential come from the stored share repository row, not
				// from the request. getRow returns null when no repository has this ID, and the
				// following get then throws.
				DataObject shareRepositoryDO	=	OSDUtil.getInstance().getPersistence().get("ShareRepository",new Criteria(Column.getColumn("ShareRepository", "SHARE_REPOSITORY_ID"),shareRepositoryID,0));
				Row shareRepositoryRow	 		=	shareRepositoryDO.getRow("ShareRepository");				
				String saveLocation				=	shareRepositoryRow.get("STORAGE_LOCATION").toString();
				Long credentialID				=	(Long)shareRepositoryRow.get("SHARE_CREDENTIAL_ID");
				String partitionsStr			=	request.getParameter("partitionsSelected");
				// Partitions are separated by "###" and fields by "@@@". Field 8 is the encryption
				// flag. An encrypted partition counts its full capacity (field 3), any other its
				// used space (field 4). For "C@@@C:@@@NTFS@@@100@@@40@@@1@@@0@@@100@@@0" the total
				// grows by 40; with a final "1" it would grow by 100.
				String[] partitions				=	partitionsStr.split("###");
				Long overallImageSize			=	(long)0;
				for(String partition:partitions)
				{
					if(partition!=null&&!partition.equals(""))
					{
						String[] partitionValue	=	partition.split("@@@");
						if(partitionValue[8].equalsIgnoreCase("1"))
						{
							overallImageSize	+=	Long.valueOf(partitionValue[3]);
						}
						else
						{
							overallImageSize	+=	Long.valueOf(partitionValue[4]);
						}
					}
				}
				// The value 1 is passed where startImaging passes the PreValidation request
				// parameter, and the compression level is passed unchanged whether or not a
				// partition is encrypted.
				String preValidationStr			=	OSDImagingUtil.getInstance().preValidateImageCreation(saveLocation,credentialID,overallImageSize,imageName,shareRepositoryID,Integer.parseInt("1"),resourceID,compressionLevel);
				response.getWriter().print(preValidationStr); 
				return null;
			}else if((actionToCall!=null)&&(actionToCall.equalsIgnoreCase("startImaging"))){
				
				OSDUtil.getInstance().addOrUpdatePageClickCount("OS_DEPLOYMENT", "START_IMAGING");				
				Long resID						=	Long.valueOf(request.getParameter("resID"));
				int imgType 					=	Integer.parseInt(request.getParameter("imgType"));
				String imageName				=	request.getParameter("imageName");
				String physicalDisk				=	request.getParameter("physicalDisk");
				String partitionsStr			=	request.getParameter("partitionsSelected");
				String osName					=	request.getParameter("osName");
				Long shareRepositoryID			=	Long.valueOf(request.getParameter("shareRepositoryID"));
				Long clientID					=	Long.valueOf(request.getParameter("clientID"));
				int compressionLevel			=	Integer.parseInt(request.getParameter("compressionLevel"));    
				int memoryUsageLevel			=	Integer.parseInt(request.getParameter("memoryUsageLevel")); 
				String biosMode					=	request.getParameter("BIOS_MODE");
				String hardDiskSize 			=	request.getParameter("HARD_DISK_SIZE");
				String diskStyle				=	request.getParameter("DISK_STYLE");
				int diskDriverType 				= 	Integer.parseInt(request.getParameter("DISK_DRIVER_TYPE"));
				int secureBoot 					= 	Integer.parseInt(request.getParameter("SECURED_BOOT_MODE"));
				int reCreateType				= 	Integer.parseInt(request.getParameter("reCreateType"));
				Long oldImageID					= 	Long.parseLong(request.getParameter("oldImageID"));
				
				// Shrink details are optional. When present they form a JSON object keyed by
				// partition letter, and it is read only for partitions whose letter is a key.
				boolean isShrinkAvailable   	= OSDUtil.getInstance().requestContains(request.getParameterNames(), "shrinkPartitionsJSON");
				JSONObject shrinkPartitionsJSON = null;
				if(isShrinkAvailable){
					shrinkPartitionsJSON = new JSONObject(request.getParameter("shrinkPartitionsJSON"));	
				}
				
			
				// All rows for the new image are collected in this in-memory DataObject and
				// written in one add call after validation succeeds. Until then nothing is
				// persisted.
				DataObject imageDO				=	OSDUtil.getInstance().getPersistence().constructDataObject();
				Row imageDetailsRow				=	new Row("ImageDetails");
				
				JSONObject responseJSON			=	new JSONObject();

				try
				{
					imageDetailsRow.set("OSD_RESOURCE_ID",resID);
					imageDetailsRow.set("IMAGE_NAME",imageName);
					imageDetailsRow.set("IMAGE_TYPE",imgType);
					imageDetailsRow.set("IMAGE_CREATED_BY",request.getUserPrincipal().getName());
					imageDetailsRow.set("IMAGE_INITIATED_TIME",System.currentTimeMillis());
					imageDetailsRow.set("LAST_UPDATED_TIME",System.currentTimeMillis());
					imageDetailsRow.set("IMAGE_LOCATION_ID",shareRepositoryID);
					imageDetailsRow.set("CAPTURED_OS",osName);
					imageDetailsRow.set("IS_IMAGE_AVAILABLE",false);
					/**To get the disk number chosen by the user during the image creation*/
					imageDetailsRow.set("DISK_NUMBER",Integer.parseInt(physicalDisk));
					imageDetailsRow.set("BIOS_MODE",biosMode);
					imageDetailsRow.set("HARD_DISK_SIZE",hardDiskSize);
					imageDetailsRow.set("DISK_DRIVE_TYPE",diskDriverType);
					imageDetailsRow.set("SECURE_BOOT",secureBoot);
					imageDetailsRow.set("DISK_STYLE",diskStyle);
					imageDetailsRow.set("RECREATE_TYPE",reCreateType);
					imageDO.addRow(imageDetailsRow);

					Row imagingAttributesRow		=	new Row("OSImagingAttributes");
					// Each child row copies whatever IMAGE_ID the unsaved details row holds. The
					// code relies on that shared value to link the rows when the whole DataObject
					// is added, and reads it back as a Long after the add.
					imagingAttributesRow.set("IMAGE_ID",imageDetailsRow.get("IMAGE_ID"));
					imagingAttributesRow.set("COMPRESSION_TYPE",compressionLevel);
					imagingAttributesRow.set("MEMORY_USAGE_LEVEL",memoryUsageLevel);
					imageDO.addRow(imagingAttributesRow);
					
					// A non-zero reCreateType adds a row linking the new image to oldImageID.
					// oldImageID is parsed in all cases, so the parameter must be numeric even for
					// a fresh image.
					if(reCreateType != 0) {
						Row imageRecreationRow = new Row("ImageRecreationDetails");
						imageRecreationRow.set("IMAGE_ID", imageDetailsRow.get("IMAGE_ID"));
						imageRecreationRow.set("RECREATED_IMAGE_ID", oldImageID);
						imageDO.addRow(imageRecreationRow);
					}

					// Each partition gives one ImagePartitions row and one ImageInProgress row.
					// The progress size follows the same rule as in pre-validation: capacity when
					// encrypted, used space otherwise. Counters start at zero.
					String[] partitions				=	partitionsStr.split("###");
					int isEncrypted					=	0;
					Long overallImageSize			=	(long)0;
					for(String partition:partitions)
					{
						if(partition!=null&&!partition.equals(""))
						{
							String[] partitionValue =	partition.split("@@@");

							Row partitionRow		=	new Row("ImagePartitions");
							partitionRow.set("IMAGE_ID",imageDetailsRow.get("IMAGE_ID"));
							partitionRow.set("PARTITION_NAME",partitionValue[0]);
							partitionRow.set("PARTITION_LETTER",partitionValue[1]);
							partitionRow.set("PARTITION_FILE_TYPE",partitionValue[2]);
							partitionRow.set("PARTITION_CAPACITY",Long.valueOf(partitionValue[3]));
							partitionRow.set("PARTITION_USED_SPACE",Long.valueOf(partitionValue[4]));
							partitionRow.set("PARTITION_TYPE",Integer.parseInt(partitionValue[5]));
							partitionRow.set("PARTITION_START_OFFSET",Long.valueOf(partitionValue[6]));
							partitionRow.set("PARTITION_END_OFFSET",Long.valueOf(partitionValue[7]));
							partitionRow.set("IS_ENCRYPTED",partitionValue[8].equalsIgnoreCase("1"));
							imageDO.addRow(partitionRow);

							if(partitionValue[8].equalsIgnoreCase("1"))
							{
								// isEncrypted turns to 1 if any partition is encrypted and never
								// goes back to 0. It later makes pre-validation receive -1 as the
								// compression level.
								isEncrypted			=	1;
							}

							Row partitionInProgressRow	=	new Row("ImageInProgress");
							partitionInProgressRow.set("IMAGE_ID",imageDetailsRow.get("IMAGE_ID"));
							partitionInProgressRow.set("PARTITION_ID",partitionRow.get("PARTITION_ID"));
							partitionInProgressRow.set("INPROGRESS_TYPE",4);
							
							if(partitionValue[8].equalsIgnoreCase("1"))
							{
								partitionInProgressRow.set("IMAGE_SIZE",Long.valueOf(partitionValue[3]));
								overallImageSize	+=	Long.valueOf(partitionValue[3]);
							}
							else
							{
								partitionInProgressRow.set("IMAGE_SIZE",Long.valueOf(partitionValue[4]));
								overallImageSize	+=	Long.valueOf(partitionValue[4]);
							}
							partitionInProgressRow.set("COMPLETED_SIZE",0);
							partitionInProgressRow.set("COMPLETED_PERCENT",0.0f);
							partitionInProgressRow.set("ESTIMATED_TIME",0);
							partitionInProgressRow.set("SPEED",0);

							imageDO.addRow(partitionInProgressRow);
							
							// Partitions with an empty letter never get shrink rows. With
							// IS_SHRINK_AVAILABLE 0, or a SHRINK_STATE other than 2 or 3, nothing
							// is added. State 2 adds a status 1 row with the success remark; state
							// 3 adds a status -1 row carrying the sent error message, plus a row
							// of internal and system error details.
							if(isShrinkAvailable && !partitionRow.get("PARTITION_LETTER").toString().equalsIgnoreCase("") && shrinkPartitionsJSON.has(partitionRow.get("PARTITION_LETTER").toString())) {
								JSONObject shrinkPartitionJSON = shrinkPartitionsJSON.getJSONObject(partitionRow.get("PARTITION_LETTER").toString());
								int shrinkAvailable = Integer.parseInt(shrinkPartitionJSON.get("IS_SHRINK_AVAILABLE").toString());
								if(shrinkAvailable != 0) {
									int shrinkStatus = Integer.parseInt(shrinkPartitionJSON.get("SHRINK_STATE").toString());
									if(shrinkStatus == 2) {
										Row shrinkPartitionRow	=	new Row("ShrinkPartitionDetails");
										shrinkPartitionRow.set("PARTITION_ID",partitionRow.get("PARTITION_ID"));
										shrinkPartitionRow.set("SHRINK_STATUS",1);
										shrinkPartitionRow.set("MAX_SHRINK_SIZE",shrinkPartitionJSON.get("MAX_SHRINK_SIZE"));
										shrinkPartitionRow.set("SIZE_AFTER_SHRINK",shrinkPartitionJSON.get("SIZE_AFTER_SHRINK"));
										shrinkPartitionRow.set("REMARKS", I18N.getMsg("osd.imaging.shrink.SHRINK_SUCCESS"));
										imageDO.addRow(shrinkPartitionRow);
									}else if(shrinkStatus == 3) {
										Row shrinkPartitionRow	=	new Row("ShrinkPartitionDetails");
										shrinkPartitionRow.set("PARTITION_ID",partitionRow.get("PARTITION_ID"));
										shrinkPartitionRow.set("SHRINK_STATUS",-1);
										shrinkPartitionRow.set("MAX_SHRINK_SIZE",shrinkPartitionJSON.get("MAX_SHRINK_SIZE"));
										shrinkPartitionRow.set("SIZE_AFTER_SHRINK",shrinkPartitionJSON.get("SIZE_AFTER_SHRINK"));
										shrinkPartitionRow.set("REMARKS", shrinkPartitionJSON.get("ERROR_MESSAGE"));
										imageDO.addRow(shrinkPartitionRow);
										
										Row shrinkPartitionErrorRow	 = new Row("ShrinkPartitionErrorCode");
										shrinkPartitionErrorRow.set("PARTITION_ID",partitionRow.get("PARTITION_ID"));
										shrinkPartitionErrorRow.set("INTERNAL_ERROR_CODE",shrinkPartitionJSON.get("INTERNAL_ERROR_CODE"));
										shrinkPartitionErrorRow.set("INTERNAL_MODULE",shrinkPartitionJSON.get("INTERNAL_MODULE"));
										shrinkPartitionErrorRow.set("INTERNAL_LINE_NUMBER",shrinkPartitionJSON.get("INTERNAL_LINE_NUM"));
										shrinkPartitionErrorRow.set("SYSTEM_ERROR_CODE",shrinkPartitionJSON.get("SYSTEM_ERROR_CODE"));
										shrinkPartitionErrorRow.set("SYSTEM_MODULE",shrinkPartitionJSON.get("SYSTEM_MODULE"));
										shrinkPartitionErrorRow.set("SYSTEM_LINE_NUMBER",shrinkPartitionJSON.get("SYSTEM_LINE_NUM"));
										imageDO.addRow(shrinkPartitionErrorRow);
									}
								}
							
							}

						}
					}

					// The row with PARTITION_ID -1 tracks the whole image; its IMAGE_SIZE is the
					// sum built in the partition loop.
					Row overallInProgressRow		=	new Row("ImageInProgress");
					overallInProgressRow.set("IMAGE_ID",imageDetailsRow.get("IMAGE_ID"));
					overallInProgressRow.set("INPROGRESS_TYPE",4);
					overallInProgressRow.set("PARTITION_ID",-1);
					overallInProgressRow.set("IMAGE_SIZE",overallImageSize);
					overallInProgressRow.set("COMPLETED_SIZE",0);
					overallInProgressRow.set("COMPLETED_PERCENT",0.0f);
					overallInProgressRow.set("ESTIMATED_TIME",0);
					overallInProgressRow.set("SPEED",0);

					imageDO.addRow(overallInProgressRow);
					DataObject shareRepositoryDO		=	OSDUtil.getInstance().getPersistence().get("ShareRepository",new Criteria(Column.getColumn("ShareRepository", "SHARE_REPOSITORY_ID"),shareRepositoryID,0));
					Row shareRepositoryRow	 			=	shareRepositoryDO.getRow("ShareRepository");
					String saveLocation					=	shareRepositoryRow.get("STORAGE_LOCATION").toString();
					Long credentialID					=	(Long)shareRepositoryRow.get("SHARE_CREDENTIAL_ID");
				
					String preValidationStr				=	"true";

					// Validation runs only when postValidation is sent and is not "true". If the
					// parameter is absent, preValidationStr stays "true" and the image is stored
					// without this check. PreValidation must then be numeric.
					if(request.getParameter("postValidation")!=null&&(!request.getParameter("postValidation").equalsIgnoreCase("true")))
					{
						preValidationStr=OSDImagingUtil.getInstance().preValidateImageCreation(saveLocation,credentialID,
								overallImageSize,imageName,shareRepositoryID,Integer.parseInt(request.getParameter("PreValidation")),
								resID,(isEncrypted==0)?compressionLevel:-1);
					}

					if(preValidationStr.equalsIgnoreCase("true"))
					{

						// Only the "true" answer, compared without regard to case, stores the
						// rows. Any other answer is sent back as REMARKS with IMAGE_ID -1, and
						// nothing is written.
						OSDUtil.getInstance().getPersistence().add(imageDO);
						Iterator partitionsIterator=imageDO.getRows("ImagePartitions");
						JSONArray partitionsArray = new JSONArray();
						while(partitionsIterator.hasNext())
						{
							Row partitionRow = (Row)partitionsIterator.next();
							JSONObject partitionObj	= new JSONObject();
							
							partitionObj.put("PARTITION_ID",partitionRow.get("PARTITION_ID"));
							partitionObj.put("DRIVE_NAME",partitionRow.get("PARTITION_NAME"));
							partitionObj.put("DRIVE_LETTER",partitionRow.get("PARTITION_LETTER"));
							partitionObj.put("IMAGE_PART_START_OFFSET",partitionRow.get("PARTITION_START_OFFSET"));
							partitionObj.put("IMAGE_PART_END_OFFSET",partitionRow.get("PARTITION_END_OFFSET"));
							
							Criteria shrinkCriteria	 = new Criteria(Column.getColumn("ShrinkPartitionDetails", "PARTITION_ID"), partitionRow.get("PARTITION_ID"), 0);
							shrinkCriteria			 = shrinkCriteria.and(new Criteria(Column.getColumn("ShrinkPartitionDetails", "SHRINK_STATUS"),Integer.valueOf(1),0));
							// The shrink row is looked up in the in-memory DataObject, not the
							// database, and only a status 1 row counts. Failed shrinks are
							// therefore sent as IS_SHRINK_AVAILABLE 0.
							Row shrinkPartitionRow	 = imageDO.getRow("ShrinkPartitionDetails",shrinkCriteria);
							if(shrinkPartitionRow != null){
								partitionObj.put("IS_SHRINK_AVAILABLE", 1);
								partitionObj.put("MAX_SHRINK_SIZE", shrinkPartitionRow.get("MAX_SHRINK_SIZE"));
								partitionObj.put("SIZE_AFTER_SHRINK", shrinkPartitionRow.get("SIZE_AFTER_SHRINK"));
							}else {
								partitionObj.put("IS_SHRINK_AVAILABLE", 0);	
							}
							
							partitionsArray.put(partitionObj);
						}
						JSONObject requestObj = new JSONObject();
						JSONObject imageCreationObj = new JSONObject();
						JSONObject selectedItems = new JSONObject();
						
						selectedItems.put("IMAGE_ID", imageDetailsRow.get("IMAGE_ID"));
						JSONObject physicalDiskObj = new JSONObject();
						// DISK_INFO is an array holding one object keyed by the chosen disk
						// number, such as [{"0":[partition objects]}].
						physicalDiskObj.put(physicalDisk,partitionsArray);
						selectedItems.put("DISK_INFO", new JSONArray().put(physicalDiskObj));
						
						int storageType=1;
						
						// The repository is marked available and saved before the request is
						// built.
						shareRepositoryRow.set("IS_SHARE_AVAILABLE",true);
						shareRepositoryDO.updateRow(shareRepositoryRow);
						OSDUtil.getInstance().getPersistence().update(shareRepositoryDO);
					
						JSONObject storageDetails = new JSONObject();
						storageDetails.put("SHARE_REPOSITORY_ID", shareRepositoryID);
						storageDetails.put("STORAGE_TYPE", storageType);
						storageDetails.put("SAVE_LOCATION", saveLocation);
						
						String ipAddress			=	shareRepositoryRow.get("IP_ADDRESS").toString();
						String fqdn					=	shareRepositoryRow.get("FQDN").toString();
						int lastAccess				=	Integer.parseInt(shareRepositoryRow.get("LAST_ACCESS").toString());
						
						storageDetails.put("IP_ADDRESS",ipAddress);
						storageDetails.put("FQDN",fqdn);
						storageDetails.put("LAST_ACCESS",lastAccess);
						storageDetails.put("FILE_NAME", imageName+".osdi");
						
						// storageType is fixed at 1 above, so this credential block always runs.
						if(storageType==1){
							String[] credentialDetails = OSDUtil.getInstance().getCredentialDetails(credentialID);
							Criteria credentialCri = new Criteria(Column.getColumn("ManagedDomainCredentialRel","CREDENTIAL_ID"),credentialID,0);
							DataObject domainDO = SoMADUtil.getInstance().getManagedDomainsDO(credentialCri);
							String computerName = "";
							// Takes the host from the save location. "\\srv\img" has a backslash
							// at index 5, giving substring(2,5) = "srv"; "\\srv" has none after
							// the host, so everything after the leading two backslashes is taken.
							if(saveLocation.indexOf("\\", 2) == -1){
								computerName = saveLocation.substring(saveLocation.indexOf("\\\\")+2);
							}else{
								computerName = saveLocation.substring(saveLocation.indexOf("\\\\")+2,saveLocation.indexOf("\\", 2));
							}
							storageDetails.put("ID", credentialID);
							// getFirstValue returns null when no managed domain uses this
							// credential, and toString then throws into the catch below, which
							// marks the image as failed.
							storageDetails.put("DOMAIN_NAME",domainDO.getFirstValue("Resource","DOMAIN_NETBIOS_NAME").toString());
							storageDetails.put("COMPUTER_NAME",computerName);
							storageDetails.put("NAME",credentialDetails[0]);
							storageDetails.put("DESCRIPTION",credentialDetails[1]);
							storageDetails.put("ENC_TYPE",Integer.parseInt(credentialDetails[2]));
						}
						selectedItems.put("STORAGE_DETAILS", storageDetails);	
						selectedItems.put("MEMORY_USAGE_LEVEL", memoryUsageLevel);
						selectedItems.put("COMPRESSION_LEVEL", compressionLevel);
						selectedItems.put("COMPRESSION_LIBRARY", 0);
						// Driver collection is on unless the stored setting equals "false" in any
						// case.
						selectedItems.put("AUTOMATIC_DRIVER_COLLECTION", !OSDUtil.getInstance().getAutomaticDriverCollection().equalsIgnoreCase("false"));

						// The request body has the form
						// {"OSDRequest":{"ACTIVE_APPLICATION":4,"REQUEST_TYPE":1,"ImageCreation":{...}}}.
						imageCreationObj.put("ACTIVE_APPLICATION", 4);
						imageCreationObj.put("REQUEST_TYPE", 1);
						imageCreationObj.put("ImageCreation", selectedItems);
						
						requestObj.put("OSDRequest", imageCreationObj);
						
						OSDImagingUtil.getInstance().processImageDetails(requestObj.toString(),resID,clientID);
						
						OSDLogUtil.getInstance().logImageCreation((Long)imageDetailsRow.get("IMAGE_ID"), imageName, OSDUtil.getInstance().getOSDResourceDO(resID).getFirstValue("OSDResource", "COMPUTER_NAME").toString(), (Long) imageDetailsRow.get("IMAGE_INITIATED_TIME"), "REQUEST_SENT", null);
							
						responseJSON.put("IMAGE_ID",Long.valueOf(imageDetailsRow.get("IMAGE_ID").toString()));
						
						// After the request is handed off, the ImagingAgentInstalled rows for this
						// resource are deleted.
						OSDUtil.getInstance().getPersistence().delete(new Criteria(Column.getColumn("ImagingAgentInstalled","OSD_RESOURCE_ID"),resID,0));
						DataObject resDO = OSDUtil.getInstance().getOSDResourceDO(resID);
						if(!resDO.isEmpty()){
							// "--" is skipped; any other install type is reported to the tracking
							// listener.
							String agentInstallType = resDO.getFirstValue("OSDResource", "AGENT_INSTALL_TYPE").toString();
							if(!agentInstallType.equalsIgnoreCase("--")){
								OSDMETrackUtil.getInstance().invokeAgentInstallTypeMETrackListener(agentInstallType);
							}
						}
						response.getOutputStream().print(responseJSON.toString());
						
						String i18NKey="osd.imgLib.imaging.IMAGE_START_EVENT";
						Object i18Nargs = imageName.toString();
						// The event is logged only after the JSON reply is written, with the image
						// name as its single argument.
						DCEventLogUtil.getInstance().addEvent(10000, SYMClientUtil.getCurrentlyLoggedInUserName(request), null, i18NKey, i18Nargs, false);
					}
					else
					{
						responseJSON.put("IMAGE_ID",-1);
						responseJSON.put("REMARKS",preValidationStr);
						response.getOutputStream().print(responseJSON.toString());
					}
				}
				catch(Exception e)
				{
					logger.log(Level.WARNING,"Exception while starting Image Creation...",e);
					// The failure is recorded on the same details row: status 0, a finish time,
					// and a localized communication-failed remark with an English form built from
					// a different message key. The image also gets error code 61001. The client
					// receives IMAGE_ID -1 with that remark.
					imageDetailsRow.set("IMAGE_STATUS",0);
					imageDetailsRow.set("IMAGE_CREATED_TIME",System.currentTimeMillis());
					imageDetailsRow.set("LAST_UPDATED_TIME",System.currentTimeMillis());
					imageDetailsRow.set("REMARKS",I18N.getMsg("osd.common.COMMUNICATION_FAILED"));
					imageDetailsRow.set("REMARKS_EN",I18NUtil.transformRemarksInEnglish(I18N.getMsg("osd.common.WS_NOT_CONNECTED"),null));
					imageDO.updateRow(imageDetailsRow);
					OSDUtil.getInstance().getPersistence().update(imageDO);

					OSDAgentUtil.getInstance().updateImageErrorCode(Long.valueOf(imageDetailsRow.get("IMAGE_ID").toString()), 61001, 0,-1,-1,-1,-1,-1);

					responseJSON.put("IMAGE_ID",-1);
					responseJSON.put("REMARKS",I18N.getMsg("osd.common.COMMUNICATION_FAILED"));
					response.getOutputStream().print(responseJSON.toString());
				}
				finally
				{
					// The finally block flushes whatever was printed, whether the image was
					// started, rejected or failed.
					response.getOutputStream().flush();
				}
				return null;
			}
			else if((actionToCall!=null)&&(actionToCall.equalsIgnoreCase("diskDriveDetails"))){
				
				// DISK_DRIVE_TYPE must be numeric. The name is HTML-encoded before it is written
				// as text/html.
				Long diskDriveType = Long.valueOf(request.getParameter("DISK_DRIVE_TYPE"));
				response.setContentType("text/html");
				response.getWriter().print(DMIAMEncoder.encodeHTML(OSDUtil.getInstance().getDiskDriveType(diskDriveType).getFirstValue("DiskDriveType","DISK_DRIVE_NAME").toString()));
				return null;
			}
			// Reached only when actionToCall is null or matches no branch.
			return WebViewAPI.sendResponse(request,response,false,"",null);
		}catch(Exception exp){
			// The exception is appended to the message as text, so its stack trace is not logged.
			logger.log(Level.WARNING,"Exception in OnlineImageCreationAction execute method..."+exp);
			return mapping.findForward("osdError");
		}
	}
}
