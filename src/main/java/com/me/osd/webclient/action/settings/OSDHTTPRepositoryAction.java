/*
 * Serves the HTTP repository screens of OS deployment by dispatching on actionToCall. A call that
 * names an action first checks the license and trial state, then the caller's roles.
 * showHTTPRepository needs a read role; creating the store, showing save settings and restarting
 * the service need a write role. A failed role check forwards to osdNotAuthorized with the footer
 * hidden. The OSD parameter http_repo_edit_in_progress links the actions: while it exists,
 * showHTTPRepository redirects to showHttpSaveSettings, and createHTTPRepo deletes it when the
 * save returns a non-zero status. Whether the product is the OSD product decides the forward and
 * tab names.
 */
package com.me.osd.webclient.action.settings;

import com.me.devicemanagement.framework.server.authentication.DMUserHandler;
import com.me.devicemanagement.framework.server.customer.CustomerInfoUtil;
import com.me.devicemanagement.onpremise.server.factory.ApiFactoryProvider;
import com.me.osd.server.admin.OSDHttpRepository;
import com.me.osd.server.util.OSDHttpRepositoryUtil;
import com.me.osd.server.util.OSDUtil;

import java.io.File;
import java.io.PrintWriter;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.struts.action.Action;
import org.apache.struts.action.ActionForm;
import org.apache.struts.action.ActionForward;
import org.apache.struts.action.ActionMapping;
import org.json.JSONObject;

public class OSDHTTPRepositoryAction extends Action {

    private Logger osdLogger = Logger.getLogger("OSDLogger");
    
    @Override
    public ActionForward execute(ActionMapping mapping, ActionForm form, HttpServletRequest request, HttpServletResponse response) throws Exception {
        try {
            String actionToCall = request.getParameter("actionToCall");
            Long loginId = ApiFactoryProvider.getAuthUtilAccessAPI().getLoginID();	
            boolean isOSDProduct = CustomerInfoUtil.isOSDProduct();
            request.setAttribute("selectedTab", "OSDeployer");
            request.setAttribute("selectedTreeElem", "HTTPRepository");
            osdLogger.log(Level.INFO, "{0}::execute -> ActionToCall: {1}",new Object[]{"OSDHTTPRepositoryAction",actionToCall});

            // A missing action returns null with no forward, before any license or role check.
            if (actionToCall == null) {
                return null;
            }
            /* Check the license and set the trial license message */
            Long customerId = CustomerInfoUtil.getInstance().getCustomerId();
            // Runs for any non-null action, including names that match no branch below.
            OSDUtil.getInstance().licenseCheck(request, customerId);
            OSDUtil.getInstance().trialLicenseMsg(request, customerId);
            
            if (actionToCall.equalsIgnoreCase("showHTTPRepository")) {
                // Either read role is enough.
                if (!(DMUserHandler.isUserInRole(loginId, "OSD_Deployment_Read")
						|| DMUserHandler.isUserInRole(loginId, "OSD_Imaging_Read"))) {
					request.setAttribute("setFooter", "false");
					return mapping.findForward("osdNotAuthorized");
				}
                // Resolves the HTTP base directory to its canonical form. An I/O failure here ends
                // in the osdError forward.
                request.setAttribute("Current_location", new File(OSDHttpRepositoryUtil.getInstance().getOSDHttpBaseDir()).getCanonicalPath());
                String httpRepoEditInProgress = OSDUtil.getInstance().getOSDParameter("http_repo_edit_in_progress");
                // While an edit is marked in progress, the listing page is replaced by a redirect
                // to the save-settings action.
                if (httpRepoEditInProgress != null) {
                    response.sendRedirect("/httpRepository.do?actionToCall=showHttpSaveSettings");
                    return null;
                } else {
                    // Only reached when the parameter is null, so this sets a null value, which
                    // the servlet API treats as removing the attribute.
                    request.setAttribute("httpRepoEditInProgress", httpRepoEditInProgress);
                    request.setAttribute("module", "OSDImages");
                    request.setAttribute("selectedTab",isOSDProduct ? "OSDImages" : "OSDeployer");
                    return mapping.findForward(isOSDProduct ? "osdHTTPRepository" : "dcOSDHTTPRepository");
                }
            } else if (actionToCall.equalsIgnoreCase("createHTTPRepo")) {
            	if (!(DMUserHandler.isUserInRole(loginId, "OSD_Deployment_Write")
						|| DMUserHandler.isUserInRole(loginId, "OSD_Imaging_Write"))) {
					request.setAttribute("setFooter", "false");
					return mapping.findForward("osdNotAuthorized");
				}
                // The JSON status is printed straight into the response body before the forward is
                // returned.
                JSONObject status = OSDHttpRepository.getInstance().checkAndSaveHTTPStore(request);
                PrintWriter output = response.getWriter();
                output.print(status);
                // status must hold an integer-valued entry, or the parse throws and ends in
                // osdError. A non-zero value clears the edit-in-progress marker, while 0 leaves it
                // in place.
                if (Integer.parseInt(status.get("status").toString()) != 0) {
                    OSDUtil.getInstance().deleteOSDParameter("http_repo_edit_in_progress");
                }
                return mapping.findForward("createHTTPRepository");
            } else if (actionToCall.equalsIgnoreCase("showHttpSaveSettings")) {
            	if (DMUserHandler.isUserInRole(loginId, "OSD_Deployment_Write") || DMUserHandler.isUserInRole(loginId, "OSD_Imaging_Write")) {
                    // The local request is replaced by the object setHTTPSettings returns, and the
                    // attributes below are set on that object.
                    request = OSDHttpRepository.getInstance().setHTTPSettings(request);
                    request.setAttribute("module", "OSDImages");
					request.setAttribute("selectedTab", isOSDProduct ? "OSDImages" : "OSDeployer");
                    return mapping.findForward(isOSDProduct ? "osdHTTPRepository" : "dcOSDHTTPRepository");
                }
                request.setAttribute("setFooter", "false");
                return mapping.findForward("osdNotAuthorized");
            } else if (actionToCall.equalsIgnoreCase("restartOsdService")) {
            	if (!(DMUserHandler.isUserInRole(loginId, "OSD_Deployment_Write")
						|| DMUserHandler.isUserInRole(loginId, "OSD_Imaging_Write"))) {
					request.setAttribute("setFooter", "false");
					return mapping.findForward("osdNotAuthorized");
				}
            	 osdLogger.log(Level.INFO,"going to re-start osd service");
            	// After the restart is triggered, control falls through to the final return null,
            	// so no page is forwarded.
            	OSDUtil.getInstance().triggerServiceRestart();
            }
        } catch (Exception ex) {
            osdLogger.log(Level.WARNING, "Exception while showing HTTPRepository tab");
            return mapping.findForward("osdError");
        }
        // Reached for restartOsdService and for any unmatched action name; a null forward tells
        // Struts that no view is rendered.
        return null;
    }
    
}
