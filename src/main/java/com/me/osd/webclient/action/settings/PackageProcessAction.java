/*
 * Routes package requests by the "actionToCall" parameter to three private handlers: one reports
 * whether a delete confirmation should be shown, one deletes a package, and one loads a package
 * into the add form for editing. Tab, module and tree attributes are set before dispatch, so every
 * handler's view sees them. Each handler logs its own failure and rethrows it, and execute turns
 * it into the error view. The deletePackage handler turns the confirmation off through a cache
 * flag that the status handler later reads.
 */
package com.me.osd.webclient.action.settings;

import com.me.devicemanagement.framework.server.authentication.DMUserHandler;
import com.me.devicemanagement.framework.server.customer.CustomerInfoUtil;
import com.me.devicemanagement.framework.server.factory.ApiFactoryProvider;
import com.me.devicemanagement.framework.webclient.common.SYMClientUtil;
import com.me.osd.server.admin.OSDPackage;
import com.me.osd.server.util.JSONParser;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Hashtable;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.struts.action.Action;
import org.apache.struts.action.ActionForm;
import org.apache.struts.action.ActionForward;
import org.apache.struts.action.ActionMapping;
import org.json.JSONObject;

public class PackageProcessAction extends Action {

	private Logger osdLogger = Logger.getLogger("OSDLogger");
	private static final String CLASS_NAME = "PackageProcessAction";

	public ActionForward execute(ActionMapping mapping, ActionForm form, HttpServletRequest request, HttpServletResponse response) {
		try {
			String actionToCall = request.getParameter("actionToCall");
			osdLogger.log(Level.INFO, "{0}::execute -> ActionToCall: {1}", new Object[]{CLASS_NAME, actionToCall});
			// The login id is read once here but only the modify handler checks roles with it.
			Long loginID = ApiFactoryProvider.getAuthUtilAccessAPI().getLoginID();
            boolean isOSDProduct = CustomerInfoUtil.isOSDProduct();
            request.setAttribute("selectedTab", isOSDProduct ? "OSDImages" : "OSDeployer");
            request.setAttribute("module", "OSDImages");
            request.getSession().setAttribute("selectedTreeElem", "Packages");
			// A switch on a null String throws NullPointerException, so a request without
			// actionToCall ends on the error view through the catch below.
			switch(actionToCall){
			case "isDeleteAlertEnabled":
				return getPackageDeleteEnabledStatus(request, response);
			case "deletePackage":
				return deletePackage(request, response);
			case "modifyPackage":
				return modifyPackage(request, response, loginID, mapping, isOSDProduct);
			default:
				return mapping.findForward("osdError");
			}
		} catch (Exception ex) {
            osdLogger.log(Level.WARNING, "Exception in PackageProcessAction execute method...", ex);
            return mapping.findForward("osdError");
		}
	}
	private ActionForward getPackageDeleteEnabledStatus(HttpServletRequest request, HttpServletResponse response) throws Exception {
		try {
			Boolean isDeleteAlertEnabled = (Boolean) ApiFactoryProvider.getCacheAccessAPI().getCache("SOFTWARE_PACKAGE_ALERT_CACHE");
            // Only a flag explicitly stored as false turns the confirmation off; an absent entry
            // (null) reports true.
            if(isDeleteAlertEnabled != null && isDeleteAlertEnabled == false) {
                response.getWriter().print(false);
            }
            else {
                response.getWriter().print(true);
            }
            // Closing the writer finishes the response body, which is why null is returned.
            response.getWriter().close();
            return null;
		} catch (Exception ex) {
			osdLogger.log(Level.WARNING, "Exception in getting package's delete enabled status...", ex);
			throw ex;
		}
	}
	private ActionForward deletePackage(HttpServletRequest request, HttpServletResponse response) throws Exception {
		try {
			String packageId = request.getParameter("packageId");
            // parseBoolean gives false for null or any value but "true" in any case, so this path
            // can only turn the confirmation off, never back on.
            Boolean alertCheckBox = Boolean.parseBoolean(request.getParameter("checkBoxSelected"));
            if(alertCheckBox == true)
            {
                ApiFactoryProvider.getCacheAccessAPI().putCache("SOFTWARE_PACKAGE_ALERT_CACHE", false);
            }
            // The logged-in user's name is passed with the raw id string, and the resulting JSON
            // is written as the body.
            JSONObject status = OSDPackage.getInstance().deletePackage(packageId, SYMClientUtil.getCurrentlyLoggedInUserName(request));
            response.getWriter().print(status);
            return null;
		} catch (Exception ex) {
			osdLogger.log(Level.WARNING, "Exception in deleting package...", ex);
			throw ex;
		}
	}
	
	/**
	 * Loads an existing package and reuses the add form with isModified set, so the form opens in
	 * edit mode. A missing or non-numeric packageId makes parseLong throw, which is rethrown and
	 * ends on the error view.
	 */
	private ActionForward modifyPackage(HttpServletRequest request, HttpServletResponse response, long loginID, ActionMapping mapping, boolean isOSDProduct) throws Exception {
		try {
			boolean isOSDAuthorized = DMUserHandler.isUserInRole(loginID, "OSD_Deployment_Write") || DMUserHandler.isUserInRole(loginID, "OSD_Imaging_Write");
			if (isOSDAuthorized) {
				String packageId = request.getParameter("packageId");
				osdLogger.log(Level.INFO, "modify package request recieve for " + packageId);
				JSONObject packageProperties = OSDPackage.getInstance().fetchModifyOSDPackage(Long.parseLong(packageId));
				Hashtable pckgProperties = new Hashtable();
				pckgProperties = JSONParser.getInstance().parseJson(packageProperties, pckgProperties);
				request.setAttribute("packageName", packageProperties.get("packageName"));
				request.setAttribute("packageId", packageId);
				request.setAttribute("installCommands",
						packageProperties.get("installCommands"));
				request.setAttribute("packageType",packageProperties.get("packageType"));
				// strip the JSON array brackets and quotes to get the plain file names
				String[] files = packageProperties.get("uploadedFiles").toString().replaceAll( "\\[\"", "" ).replaceAll( "\"\\]", "" ).split( "\",\"" );
				// For uploadedFiles text ["a.iso","b.wim"] the steps give a.iso","b.wim"], then
				// a.iso","b.wim, and splitting on "," yields the list [a.iso, b.wim].
				request.setAttribute("uploadedFiles", new ArrayList<String>(Arrays.asList(files)));
				request.setAttribute("isModified", true);
				String tabComponent = request.getParameter("tab");
				// As in the add handlers, the admin tab (any case) switches to the admin form and
				// the admin tab highlight.
				if (null != tabComponent && tabComponent.equalsIgnoreCase("admin")) {
					request.getSession().setAttribute("selectedTab", "Admin");
					request.setAttribute("tab", "admin");
					return mapping.findForward("OSDShowAddpackages");
				}
				return mapping.findForward(isOSDProduct ? "showAddPackages" : "dcOSDshowAddPackages");
			} else {
				request.setAttribute("setFooter", "false");
				return mapping.findForward("osdNotAuthorized");
			}
		} catch (Exception e) {
			osdLogger.log(Level.WARNING, "Exception in updating package...", e);
			throw e;
		}
	}

}
