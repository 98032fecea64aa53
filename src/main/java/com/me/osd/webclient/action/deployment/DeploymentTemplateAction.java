/*
 * A Struts action that serves the deployment template pages and their AJAX calls. execute reads
 * the actionToCall parameter, sets the shared tab, module, license and message attributes on the
 * request, then dispatches to one private handler. Page handlers fill request attributes and
 * return a named forward, while AJAX handlers write a plain body (true/false, JSON, an ID or a
 * message) and return null so Struts renders nothing more. Handlers log and rethrow failures, and
 * execute turns every exception into the osdError forward.
 */
package com.me.osd.webclient.action.deployment;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.i18n.I18N;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.persistence.json.Do2JsonConverter;
import com.me.devicemanagement.framework.server.authentication.DMUserHandler;
import com.me.devicemanagement.framework.server.customer.CustomerInfoUtil;
import com.me.devicemanagement.framework.server.eventlog.DCEventLogUtil;
import com.me.devicemanagement.framework.server.factory.ApiFactoryProvider;
import com.me.devicemanagement.framework.server.util.DMIAMEncoder;
import com.me.devicemanagement.framework.webclient.common.ProductUrlLoader;
import com.me.devicemanagement.framework.webclient.common.SYMClientUtil;
import com.me.osd.server.admin.OSDCredentialManager;
import com.me.osd.server.admin.OSDDriverRepository;
import com.me.osd.server.admin.OSDPackage;
import com.me.osd.server.util.JSONCreator;
import com.me.osd.server.util.JSONParser;
import com.me.osd.server.util.OSDDeploymentUtil;
import com.me.osd.server.util.OSDImagingUtil;
import com.me.osd.server.util.OSDUsmtBackupUtil;
import com.me.osd.server.util.OSDUtil;
import com.me.osd.server.util.OSDWebClientUtil;

import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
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
 * Keeps no per-request state; its only field is the logger, so one instance can serve concurrent
 * requests.
 */
public class DeploymentTemplateAction extends Action {

	/**
	 * java.util.logging returns the same Logger for the same name, so this writes to the log
	 * shared by everything that asks for "OSDLogger".
	 */
	private Logger osdlogger = Logger.getLogger("OSDLogger");

	/**
	 * If actionToCall is missing, switching on the null string throws NullPointerException, which
	 * the catch below turns into the osdError forward.
	 */
	public ActionForward execute(ActionMapping mapping, ActionForm form,
			HttpServletRequest request, HttpServletResponse response) throws Exception {
		try {
			String actionToCall = request.getParameter("actionToCall");
			osdlogger.log(Level.INFO, "{0}::execute -> ActionToCall: {1}", new Object[]{"DeploymentTemplateAction", actionToCall});
			// Login and customer are resolved once here and passed down, so handlers taking them
			// as arguments see the same values.
			Long loginId = ApiFactoryProvider.getAuthUtilAccessAPI().getLoginID();
			Long customerId = CustomerInfoUtil.getInstance().getCustomerId();
			boolean isOSDProduct = CustomerInfoUtil.isOSDProduct();
			request.setAttribute("selectedTab", isOSDProduct ? "OSDImages" : "OSDeployer");
			request.setAttribute("module", "OSDImages");
			request.setAttribute("selectedTreeElem", "DeploymentTemplate");
			// These license and message flags are set for every action, including AJAX ones whose
			// handlers write the body directly and never render a page.
			OSDUtil.getInstance().licenseCheck(request, customerId);
			OSDUtil.getInstance().trialLicenseMsg(request, customerId);

			OSDUtil.getInstance().enableDisableAddRepositoryMsg(request, customerId);
			// When the image lookup with a null criteria comes back empty, the no-image message is
			// enabled and hideMainBox is forced to false.
			if (OSDImagingUtil.getInstance().getImageDO((Criteria) null).isEmpty()) {
				OSDUtil.getInstance().enableDisableNoImageCreatedMsg(request, customerId);
				request.setAttribute("hideMainBox", false);
			}
			OSDUtil.getInstance().enableDisableNoSuccessfulImageMsg(request, customerId);

			// Any value not matched below falls through to the osdError forward after the switch.
			switch (actionToCall) {
				case "showTemplates":
					return showDeploymentTemplates(request, response, loginId, customerId, isOSDProduct, mapping);
				case "addDeploymentTemplate":
					return addDeploymentTemplate(request, loginId, mapping, isOSDProduct);
				case "ouDetailsEdit":
					return getOUDetails(request, mapping);
				case "ListImagePartitions":
					return getPartitionsForImage(request, response);
				case "createDeploymentTemplate":
					return createDeploymentTemplate(request, response);
				case "modifyDeploymentTemplate":
					return modifyDeploymentTemplate(request, response);
				case "validateTemplateName":
					return validateTemplateName(request, response);
				case "validatePartitionsWithImage":
					return validatePartitionsWithImage(request, response);
				case "showDeploymentTemplate":
					return showDeploymentTemplate(request, mapping, isOSDProduct);
				case "isDeleteAlertEnabled":
					return getDeploymentTemplateDeleteEnabledStatus(response);
				case "deleteTemplates":
					// updateTemplateStatus writes the response itself, so returning null stops
					// Struts from forwarding.
					updateTemplateStatus(request, response);
					return null;
				case "getTemplateID":
					return getTemplateId(request, response);
			}
			
			return mapping.findForward("osdError");

		} catch (Exception exp) {
			osdlogger.log(Level.WARNING, "Exception while showing osd-deployment tab...", exp);
			return mapping.findForward("osdError");
		}
	}

	/**
	 * Writes the HTML-encoded TEMPLATE_ID of the first template whose TEMPLATE_NAME matches the
	 * trimmed parameter, and leaves the body empty when nothing matches. A missing parameter fails
	 * in trim() and is only logged, so the caller also gets an empty body.
	 */
	private ActionForward getTemplateId(HttpServletRequest request, HttpServletResponse response) {
		try {
			String templateName = request.getParameter("templateName").trim();
			if (!templateName.isEmpty() && templateName != null && !templateName.equalsIgnoreCase(" ")) {
				Criteria templateCriteria = new Criteria(Column.getColumn("DeploymentTemplate", "TEMPLATE_NAME"), templateName, 0,false);
				DataObject templateDO = OSDDeploymentUtil.getInstance().getDeploymentTemplateDO(templateCriteria);
				if (!templateDO.isEmpty()) {
					response.setContentType("text/html");
					response.getWriter().print(DMIAMEncoder.encodeHTML(templateDO.getFirstValue("DeploymentTemplate", "TEMPLATE_ID").toString()));
				}
			}
		}
		catch(Exception e){
			osdlogger.log(Level.WARNING, "Exception in getting template Id...", e);
		}
		return null;
	}

	/**
	 * Prints false only when the cache holds an explicit Boolean false; an absent entry (null) or
	 * true prints true, so the delete alert counts as enabled by default.
	 */
	private ActionForward getDeploymentTemplateDeleteEnabledStatus(HttpServletResponse response) {
		try {
			PrintWriter out = response.getWriter();
			Boolean isDeleteAlertEnabled = (Boolean)ApiFactoryProvider.getCacheAccessAPI().getCache("TEMPLATE_DELETE_ALERT_CACHE");
			if (isDeleteAlertEnabled != null && isDeleteAlertEnabled == false) {
				out.print(false);
			}
			else {
				out.print(true);
			}
			response.getWriter().close();
		} catch (Exception e) {
			osdlogger.log(Level.WARNING, "Exception in getting template delete enabled status : ", e);
		}
		return null;
	}

	/**
	 * Copies the template details into request attributes for the view, keeping the keys as the
	 * details table names them, except OSDPackages, which becomes the OSDPackage attribute. A
	 * non-numeric or missing templateID fails in Long.valueOf and is rethrown.
	 */
	private ActionForward showDeploymentTemplate(HttpServletRequest request, ActionMapping mapping, boolean isOSDProduct) throws Exception {
		try {
			Long templateID = Long.valueOf(request.getParameter("templateID"));
			try
			{
				Hashtable templateDetails = OSDDeploymentUtil.getInstance().getTemplateDetailsUI(templateID);
				request.setAttribute("PostDeploymentSettings", templateDetails.get("PostDeploymentSettings"));
				request.setAttribute("STORAGE_DETAILS",templateDetails.get("STORAGE_DETAILS"));
				request.setAttribute("DISK_INFO", templateDetails.get("DISK_INFO"));
				request.setAttribute("TargetDiskSettings", templateDetails.get("TargetDiskSettings"));
				request.setAttribute("DEPLOYMENT_TYPE", templateDetails.get("DEPLOYMENT_TYPE"));
				request.setAttribute("MANUAL_COMPUTER_NAME", templateDetails.get("MANUAL_COMPUTER_NAME"));
				request.setAttribute("TEMPLATE_NAME", templateDetails.get("TEMPLATE_NAME"));
				request.setAttribute("DELETE_EXISITING_USERS", templateDetails.get("DELETE_EXISITING_USERS"));
				request.setAttribute("IMAGE_NAME", templateDetails.get("IMAGE_NAME"));
				request.setAttribute("CAPTURED_OS", templateDetails.get("CAPTURED_OS"));
				request.setAttribute("DRIVER_REPOSITORY_NAME", templateDetails.get("DRIVER_REPOSITORY_NAME"));
				request.setAttribute("OSDPackage", templateDetails.get("OSDPackages"));
				request.setAttribute("isImageAvailable", templateDetails.get("isImageAvailable"));
				// USER_MIGRATION_STATE goes through toString, so a missing entry throws
				// NullPointerException. Only the value 1 adds the USMT backup attributes below.
				Integer usmtMigrationState = Integer.parseInt(templateDetails.get("USER_MIGRATION_STATE").toString());
				request.setAttribute("USER_MIGRATION_STATE", usmtMigrationState);
				if(usmtMigrationState == 1){
					request.setAttribute("UsmtUserProfileDetails", templateDetails.get("UsmtUserProfileDetails"));
					request.setAttribute("USMT_BACKUP_NAME", templateDetails.get("USMT_BACKUP_NAME"));
					request.setAttribute("USMT_CAPTURED_OS", templateDetails.get("USMT_CAPTURED_OS"));
					request.setAttribute("USMT_FILE_LOCATION", templateDetails.get("USMT_FILE_LOCATION"));
					request.setAttribute("isUsmtFileAvailable", templateDetails.get("isUsmtFileAvailable"));
				}
				request.setAttribute("templateID", templateID);
			}
			catch(Exception ex){
				// Logs only the exception text; the outer catch logs it again with the stack trace
				// before rethrowing, so one failure produces two log entries.
				osdlogger.log(Level.WARNING, "Exception while fetching templateDetails  : "+ex);
				throw ex;
			}
			String isPop = request.getParameter("isPop");
			// isPop "0" selects the popup view and "2" the task view, and both set the isPop
			// attribute to 0. Any other value, or none, falls through to the product-specific
			// template view.
			if(isPop!=null && isPop.equalsIgnoreCase("0")){
				request.setAttribute("isPop", 0);
				return mapping.findForward("osdTemplatePop");
			}else if(isPop!=null && isPop.equalsIgnoreCase("2")){
				request.setAttribute("isPop", 0);
				return mapping.findForward("taskTemplateView");
			}
			return mapping.findForward(isOSDProduct ? "osdTemplateView" : "dcOSDTemplateView");
		} catch (Exception e) {
			osdlogger.log(Level.WARNING, "Exception in showDeploymentTemplate...", e);	
			throw e;
		}
	}

	/**
	 * Prints the boolean from isTemplateNameExists for a usable name; a null, empty or
	 * single-space name prints the localized empty-name message instead. Only an exact single
	 * space is rejected, so a name of two spaces is still checked.
	 */
	private ActionForward validateTemplateName(HttpServletRequest request, HttpServletResponse response) throws Exception {
		try {
			String templateName = request.getParameter("templateName");
			PrintWriter out = response.getWriter();
			if(templateName!= null && !templateName.isEmpty() && !templateName.equals(" ")) {
				out.print(OSDDeploymentUtil.getInstance().isTemplateNameExists(templateName));
			} else {
				out.print(I18N.getMsg("osd.deployment.template.EMPTY_TEMPLATE_NAME"));
			}
			return null;
		} catch (Exception e) {
			osdlogger.log(Level.WARNING, "Exception in validateTemplateName...", e);
			throw e;
		}
	}

	/**
	 * Expects deploymentDetails to hold IMAGE_ID and a PARTITION_ID list of objects that each
	 * carry their own PARTITION_ID. For example, [{PARTITION_ID:5},{PARTITION_ID:7}] becomes
	 * [5,7], which is checked against the image. An empty list prints the select-partitions
	 * message, and a missing IMAGE_ID or list throws and is rethrown.
	 */
	private ActionForward validatePartitionsWithImage(HttpServletRequest request, HttpServletResponse response) throws Exception {
		try {
			String jsonReq = request.getParameter("deploymentDetails");
			Hashtable<String, Object> templateJSONHash = JSONParser.getInstance()
					.parseJson(JSONCreator.getInstance().getJson(jsonReq), new Hashtable<>());
			Long imageID = Long.valueOf(templateJSONHash.get("IMAGE_ID").toString());
			List<Hashtable<String, Object>> partitionIDHashArray = (ArrayList)templateJSONHash.get("PARTITION_ID");
			List partitionIDArray = new ArrayList();
			for (Hashtable<String, Object> partitionIDHash : partitionIDHashArray) {
				partitionIDArray.add(partitionIDHash.get("PARTITION_ID"));
			}
			PrintWriter out = response.getWriter();
			if(!partitionIDArray.isEmpty()) {
				out.print(OSDImagingUtil.getInstance().isPartitionsOfSameImage(imageID, partitionIDArray));
			} else { 
				out.print(I18N.getMsg("osd.deployment.template.SELECT_PARTITIONS"));
			}
			return null;
		} catch (Exception e) {
			osdlogger.log(Level.WARNING, "Exception in validatePartitionsWithImage...", e);
			throw e;
		}
	}

	/**
	 * Same as createDeploymentTemplate except that the last flag passed to addOrModifyTemplate is
	 * true. true is printed only after that call returns; on failure nothing is printed and the
	 * exception propagates to execute.
	 */
	private ActionForward modifyDeploymentTemplate(HttpServletRequest request, HttpServletResponse response) throws Exception {
		try
		{
			String jsonReq = request.getParameter("deploymentDetails");
			OSDDeploymentUtil.getInstance().addOrModifyTemplate(jsonReq, CustomerInfoUtil.getInstance().getCustomerId(),
					SYMClientUtil.getCurrentlyLoggedInUserName(request),true);
			response.getWriter().print(true);
			return null;
		} catch (Exception e) {
			osdlogger.log(Level.WARNING, "Exception in modifyDeploymentTemplate...", e);	

			throw e;
		}
	}

	/**
	 * Passes false as the last flag of addOrModifyTemplate, which is the only difference from
	 * modifyDeploymentTemplate.
	 */
	private ActionForward createDeploymentTemplate(HttpServletRequest request, HttpServletResponse response) throws Exception {
		try {
			String jsonReq = request.getParameter("deploymentDetails");
			OSDDeploymentUtil.getInstance().addOrModifyTemplate(jsonReq, CustomerInfoUtil.getInstance().getCustomerId(),
					SYMClientUtil.getCurrentlyLoggedInUserName(request),false);
			response.getWriter().print(true);
			return null;
		} catch (Exception e) {
			osdlogger.log(Level.WARNING, "Exception in creating deployment template...", e);

			throw e;
		}
	}

	/**
	 * Prints a JSON object whose ImagePartitions entry is either the serialized partition rows of
	 * the image or the number 404 when it has none, e.g. {"ImagePartitions":404}. A missing or
	 * non-numeric imageID throws in Long.valueOf and is rethrown.
	 */
	private ActionForward getPartitionsForImage(HttpServletRequest request, HttpServletResponse response) throws Exception {
		try {
			Long imageId = Long.valueOf(request.getParameter("imageID").trim());
			PrintWriter out = response.getWriter();
			if (imageId != null) {
				JSONObject imageDetailsJSON = new JSONObject();
				DataObject dObj = OSDImagingUtil.getInstance().getImagePartitionDO(new Criteria(Column.getColumn("ImagePartitions", "IMAGE_ID"), imageId, 0));
				if (!dObj.isEmpty()) {
					imageDetailsJSON.put("ImagePartitions", Do2JsonConverter.getSerializedJsonString(dObj));
				} else {
					imageDetailsJSON.put("ImagePartitions", 404);
				}
				out.print(imageDetailsJSON.toString());
			}else {
				osdlogger.log(Level.WARNING, "INVALID IMAGE_ID FOUND : "+imageId);
				out.print(404);
			}
			
		}catch(Exception ex){
			osdlogger.log(Level.WARNING, "Exception in getting partition details for image...", ex);
			throw ex;
		}
		return null;
	}

	/**
	 * Loads the managed domain list and the current login's domain credential JSON for the OU
	 * editing view.
	 */
	private ActionForward getOUDetails(HttpServletRequest request, ActionMapping mapping) throws Exception {
		try
		{
			request.setAttribute("domainList", OSDUtil.getInstance().getManagedDomainDOProps());
			request.setAttribute("DomainCredential",
					new OSDCredentialManager().getDomainUserCredentialDOJSON(ApiFactoryProvider.getAuthUtilAccessAPI().getLoginID()));
			return mapping.findForward("ouDetailsEdit");
		} catch (Exception e) {
			osdlogger.log(Level.WARNING, "Exception in getting OU Details...", e);

			throw e;
		}
	}

	/**
	 * Needs either the OSD_Deployment_Write or the OSD_Imaging_Write role; otherwise it forwards
	 * to osdNotAuthorized with the footer hidden. A templateID parameter switches the form into
	 * modify mode and preloads that template; without it the form opens for a new template.
	 */
	private ActionForward addDeploymentTemplate(HttpServletRequest request, long loginId, ActionMapping mapping, boolean isOSDProduct) throws Exception {
		try {
			if (DMUserHandler.isUserInRole(loginId, "OSD_Deployment_Write") || DMUserHandler.isUserInRole(loginId, "OSD_Imaging_Write")) {
				String trackingCode;
				if (request.getParameter("templateID") != null) {
					request.setAttribute("modify", true);
					request.setAttribute("templateID", request.getParameter("templateID"));
					// backslashes are doubled so the JSON survives being embedded in the page
					request.setAttribute("templateDetails", Do2JsonConverter.getSerializedJsonString(OSDDeploymentUtil.getInstance().getCompleteDeploymentTemplateDO(Long.valueOf(request.getParameter("templateID")))).
							replaceAll("\\\\","\\\\\\\\"));
					// Same doubling as above: the regex pattern is one literal backslash and the
					// replacement two, so a stored path like C:\img reaches the page as C:\\img.
					request.setAttribute("partitionDetails", Do2JsonConverter.getSerializedJsonString(OSDDeploymentUtil.getInstance().getDeploymentPartitionsDO(Long.valueOf(request.getParameter("templateID")))).
							replaceAll("\\\\","\\\\\\\\"));
					request.setAttribute("usmtBackupDetails", OSDUsmtBackupUtil.getInstance().getUsmtBackupDetailsForTemplateUI(Long.valueOf(request.getParameter("templateID"))).
							toString().replaceAll("\\\\","\\\\\\\\"));
					// Modify and the two create paths below each bump a different page click
					// counter, and the create paths tell a visit from the getting-started page
					// apart.
					OSDUtil.getInstance().addOrUpdatePageClickCount("OS_DEPLOYMENT", "MODIFY_TEMPLATE");
				}
				else {
					request.setAttribute("modify", false);
					if(request.getParameter("from") != null && request.getParameter("from").equalsIgnoreCase("gettingStarted"))
					{
						OSDUtil.getInstance().addOrUpdatePageClickCount("OS_DEPLOYMENT", "CREATE_TEMPLATE_HOME");
					}
					else {
						OSDUtil.getInstance().addOrUpdatePageClickCount("OS_DEPLOYMENT", "CREATE_TEMPLATE");
					}
					// Suggests a default name from a stored counter that starts at "0" when unset.
					// With a stored value of "4", LABEL becomes Template4 and "5" is written back.
					// The counter moves on every opening of the create form, even if no template
					// is saved, and a non-numeric stored value throws in parseInt.
					String templateNameSuffix = OSDUtil.getInstance().getOSDParameter("template-suffix");
					if (templateNameSuffix == null) {
						templateNameSuffix = "0";
					}

					request.setAttribute("LABEL", "Template"+templateNameSuffix);
					OSDUtil.getInstance().updateOSDParameter("template-suffix", Integer.toString(Integer.parseInt(templateNameSuffix)+1));
				}
				trackingCode = ProductUrlLoader.getInstance().getValue("trackingcode");
				request.setAttribute("trackingCode", trackingCode);

				request.setAttribute("imageID", request.getParameter("imageID"));
				request.setAttribute("ImgList", OSDImagingUtil.getInstance().getImageHash());
				request.setAttribute("domainList", OSDUtil.getInstance().getManagedDomainDOProps());
				request.setAttribute("DomainCredential", new OSDCredentialManager().getDomainUserCredentialDOJSON(
						ApiFactoryProvider.getAuthUtilAccessAPI().getLoginID()));
				request.setAttribute("driverList", OSDDriverRepository.getInstance().getDriverRepositosyUI());
				request.setAttribute("packagesList", OSDPackage.getInstance().fetchAllOSDPackagesUI());              
				// The task name and description are passed through only when both parameters are
				// present.
				if(request.getParameter("taskName") != null && request.getParameter("description") !=null) {
					request.setAttribute("taskName", request.getParameter("taskName"));
					request.setAttribute("description", request.getParameter("description"));
				}
				// The USMT backup JSON array is converted to a Hashtable, and only its "head"
				// entry is exposed to the view as usmtBackupList.
				JSONArray usmtArray = OSDUsmtBackupUtil.getInstance().getUsmtBackupDetailsForUI(1L);
				Hashtable usmtBackupList = new Hashtable();
				usmtBackupList = JSONParser.getInstance().parseJson(usmtArray, usmtBackupList);				
				request.setAttribute("usmtBackupList", usmtBackupList.get("head"));
				// Module and tab are set again here even though execute already set them, so the
				// forward gets them whatever ran in between.
				request.setAttribute("module", "OSDImages");
				request.setAttribute("selectedTab", isOSDProduct ? "OSDImages" : "OSDeployer");
				return mapping.findForward(isOSDProduct ? "addDeploymentTemplate" : "dcOSDaddDeploymentTemplate");
			}
			else {
				request.setAttribute("setFooter", "false");
				return mapping.findForward("osdNotAuthorized");
			}
		} catch (Exception e) {
			osdlogger.log(Level.WARNING, "Exception in showing addDeploymentTemplate...", e);	
			throw e;
		}
	}

	/**
	 * Needs either the OSD_Deployment_Read or the OSD_Imaging_Read role; otherwise it forwards to
	 * osdNotAuthorized. It repeats the license and image checks done in execute and adds the
	 * template, media, task, feature-request and domain-credential message flags used by the list
	 * page.
	 */
	private ActionForward showDeploymentTemplates(HttpServletRequest request, HttpServletResponse response, long loginId, long customerID, boolean isOSDProduct, ActionMapping mapping) throws Exception {
		try {
			if (DMUserHandler.isUserInRole(loginId, "OSD_Deployment_Read") || DMUserHandler.isUserInRole(loginId, "OSD_Imaging_Read")) {

				OSDUtil.getInstance().licenseCheck(request, customerID);
				OSDUtil.getInstance().trialLicenseMsg(request, customerID);
				OSDWebClientUtil.getInstance().showFeatureRequestMsgBox(request, customerID);
				OSDWebClientUtil.getInstance().showDomainsWithoutCredentialMsgBox(request, customerID);

				OSDUtil.getInstance().enableDisableNoTemplateCreatedMsg(request, customerID);
				OSDUtil.getInstance().enableDisableCreateMediaMsg(request, customerID);
				OSDUtil.getInstance().enableDisableCreateTaskMsg(request, customerID);
				OSDUtil.getInstance().enableDisableAddRepositoryMsg(request, customerID);
				if (OSDImagingUtil.getInstance().getImageDO((Criteria) null).isEmpty()) {
					OSDUtil.getInstance().enableDisableNoImageCreatedMsg(request, customerID);
					request.setAttribute("hideMainBox", false);
				}
				OSDUtil.getInstance().enableDisableNoSuccessfulImageMsg(request, customerID);

				// The recently-created template count for the success banner is taken over the
				// configured message view timing for the current login.
				Long messageViewTiming = OSDWebClientUtil.getInstance().getOneLineMessageBoxViewTiming();
				request.setAttribute("SUCCESS_MESSAGE_PROPS", OSDDeploymentUtil.getInstance()
						.getTemplateCreatedCount(messageViewTiming, ApiFactoryProvider.getAuthUtilAccessAPI().getLoginID()));

				request.setAttribute("dTempRoList", OSDDeploymentUtil.getInstance().getTemplatesAssociatedRoDetails(null));
				// Optional parameters are echoed back, and the backTo flags let the page offer a
				// return link to the image or USMT backup it came from.
				if(request.getParameter("dTempRoName")!=null) {
					request.setAttribute("dTempRoName", request.getParameter("dTempRoName"));
				}
				request.setAttribute("templateStatus", 1);
				if(request.getParameter("imageID")!=null) {
					request.setAttribute("imageID", request.getParameter("imageID"));
					request.setAttribute("backToImages",true);
				}
				if(request.getParameter("usmtBackupID")!=null) {
					request.setAttribute("usmtBackupID", request.getParameter("usmtBackupID"));
					request.setAttribute("backToUsmtBackups",true);
				}
				
				// Despite its name, this is true when no template with STATUS 1 exists
				// (updateTemplateStatus sets hidden ones to 0), so showtemplate true means the
				// empty state is shown.
				boolean isDeploymentTemplateCreated = OSDDeploymentUtil.getInstance().getDeploymentTemplateDO(new Criteria(Column.getColumn("DeploymentTemplate", "STATUS"), 1, 0)).isEmpty();
				Hashtable templateEmptyStateProperties = new Hashtable();
				templateEmptyStateProperties.put("showtemplate", isDeploymentTemplateCreated);
				request.setAttribute("emptyState", templateEmptyStateProperties);
				request.setAttribute("module", "OSDImages");
				request.setAttribute("selectedTab", isOSDProduct ? "OSDImages" : "OSDeployer");
				return mapping.findForward(isOSDProduct ? "showTemplates" : "dcOSDshowTemplates");
			}
			else {
				request.setAttribute("setFooter", "false");
				return mapping.findForward("osdNotAuthorized");
			}
		} catch (Exception ex) {
			osdlogger.log(Level.WARNING, "Exception in showing deployment templates...", ex);
			throw ex;
		}
	}
	
	/**
	 * Removes the comma-separated templateIDs together with all their versions. A missing
	 * parameter throws before the try, so nothing is printed; a non-numeric ID throws inside it,
	 * prints false and is rethrown.
	 */
	public void updateTemplateStatus(HttpServletRequest request, HttpServletResponse response) throws Exception {
		String[] templateIDs = request.getParameter("templateIDs").split(",");
		PrintWriter out = response.getWriter();
		try
		{
			String outResponse = "";
			List<Long> templatesToHide = new ArrayList<Long>();
			List<Long> templatesToDelete = new ArrayList<Long>();
			// Each ID is classified by getTemplateConfiguredStatus over all its versions: 500
			// stops the loop, 501 queues the versions for hiding and any other code queues them
			// for deletion. For example, for "3,8", where 3 gives 501 with versions [2,3] and 8
			// gives 0 with [8], versions 2 and 3 are hidden and 8 is deleted.
			for(String tempID : templateIDs)
			{
				Long templateID = Long.valueOf(tempID);
				List<Long> previousVersions = OSDDeploymentUtil.getInstance().getAllTemplateVersions(templateID);
				int templateResponseCheck = OSDDeploymentUtil.getInstance().getTemplateConfiguredStatus(templateID, previousVersions);
				if(templateResponseCheck == 500) {
					outResponse = Long.toString(templateResponseCheck);
					break;
				}
				else if(templateResponseCheck == 501) // these versions are hidden instead of deleted
				{
					templatesToHide.addAll(previousVersions);
				}
				else
				{
					templatesToDelete.addAll(previousVersions);
				}
			}

			// Nothing is written to the store until the loop ends, so a 500 for any ID prints
			// "500" and leaves every template untouched.
			if(!outResponse.equalsIgnoreCase(""))
			{
				out.print(outResponse);
			}
			else
			{
				// Names are read for the requested IDs only, not their earlier versions, and
				// before the deletes below while the rows still exist, so the event can list them.
				Iterator templateRowsIterator = OSDUtil.getInstance().getPersistence().get("DeploymentTemplate", new Criteria(Column.getColumn("DeploymentTemplate", "TEMPLATE_ID"), templateIDs, 8)).getRows("DeploymentTemplate");
				StringJoiner templateNames = new StringJoiner(",");
				while (templateRowsIterator.hasNext())
				{
					Row templateRow  = (Row)templateRowsIterator.next();
					templateNames.add(templateRow.get("TEMPLATE_NAME").toString());
				}
				// All rows matched for hiding get STATUS 0 in one update, which drops them from
				// the STATUS 1 lookups used elsewhere in this action.
				DataObject hideTemplateDO =  OSDUtil.getInstance().getPersistence().get("DeploymentTemplate", new Criteria(Column.getColumn("DeploymentTemplate", "TEMPLATE_ID"), templatesToHide.toArray(), 8));
				hideTemplateDO.set("DeploymentTemplate", "STATUS", 0);
				OSDUtil.getInstance().getPersistence().update(hideTemplateDO);
				// Task info rows that point at the deleted templates and have COMMITTED -1 are
				// removed before the template rows; rows with other COMMITTED values are left as
				// they are.
				OSDUtil.getInstance().getPersistence().delete(new Criteria(Column.getColumn("OSDDeploymentTaskInfo", "TEMPLATE_ID"), templatesToDelete.toArray(), 8).and(new Criteria(Column.getColumn("OSDDeploymentTaskInfo", "COMMITTED"), -1, 0)));
				OSDUtil.getInstance().getPersistence().delete(new Criteria(Column.getColumn("DeploymentTemplate", "TEMPLATE_ID"), templatesToDelete.toArray(), 8));
				String i18nKey= "osd.deployment.template.TEMPLATE_DELETED_EVENT";
				Object i18nArgs = templateNames.toString();
				 // One event is logged for the whole request, naming the requested templates and
				 // the current user.
				 DCEventLogUtil.getInstance().addEvent(10007, SYMClientUtil.getCurrentlyLoggedInUserName(request), null, i18nKey, i18nArgs, false);
				out.print(true);
			}
		}catch (Exception ex) {
			osdlogger.log(Level.WARNING, "Exception in updateTemplateStatus() : "+ex);
			out.print(false);
			throw ex;
		}
	}
}
