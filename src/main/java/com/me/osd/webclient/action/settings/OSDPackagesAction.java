/*
 * Serves the package pages of the OSD module through Struts DispatchAction, which picks a method
 * by name from a request parameter set in the action mapping. Read handlers require a read role,
 * and the handlers that show or change packages require a write role. The page handlers set
 * session and request attributes that choose the highlighted tab and tree node, then forward to a
 * view chosen by product type and the "tab" parameter. showAddPackages and showAddSelectPackages
 * issue a random token into a shared cache entry, and addPackages accepts a submission only when
 * it sends that same token, so one of them must run before each add. addPackages, modifyPackages
 * and checkPackName write a JSON or boolean body directly and return null, so Struts renders no
 * view.
 */
package com.me.osd.webclient.action.settings;

import com.me.devicemanagement.framework.server.authentication.DMUserHandler;
import com.me.devicemanagement.framework.server.customer.CustomerInfoUtil;
import com.me.devicemanagement.onpremise.server.factory.ApiFactoryProvider;
import com.me.osd.server.admin.OSDPackage;
import com.me.osd.server.util.OSDHttpRepositoryUtil;
import com.me.osd.server.util.OSDUtil;
import com.me.osd.server.util.OSDWebClientUtil;

import java.io.IOException;
import java.io.PrintWriter;
import java.security.SecureRandom;
import java.util.Hashtable;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.lang.RandomStringUtils;
import org.apache.struts.action.ActionForm;
import org.apache.struts.action.ActionForward;
import org.apache.struts.action.ActionMapping;
import org.apache.struts.actions.DispatchAction;
import org.json.JSONObject;

public class OSDPackagesAction extends DispatchAction {

    /**
     * Every failure in this class is logged to this shared named logger.
     */
    private Logger osdLogger = Logger.getLogger("OSDLogger");

    public ActionForward listPackages(ActionMapping mapping, ActionForm form, HttpServletRequest request, HttpServletResponse response) throws Exception {
        Long loginID = ApiFactoryProvider.getAuthUtilAccessAPI().getLoginID();
        Long customerID = CustomerInfoUtil.getInstance().getCustomerId();
        // Either read role is enough; without one, the not-authorized view is shown with the page
        // footer turned off.
        boolean isOSDAuthorized  = DMUserHandler.isUserInRole(loginID, "OSD_Deployment_Read") || DMUserHandler.isUserInRole(loginID, "OSD_Imaging_Read");
        if(!isOSDAuthorized) {
            request.setAttribute("setFooter", "false");
            return mapping.findForward("osdNotAuthorized");
        }
        boolean isOSDProduct = CustomerInfoUtil.isOSDProduct();
        try {

            OSDWebClientUtil.getInstance().showFeatureRequestMsgBox(request, customerID);
            request.getSession().setAttribute("selectedTab", "OSDeployer");
            request.getSession().setAttribute("selectedTreeElem", "Packages");
            String httpRepoEditInProgress = OSDUtil.getInstance().getOSDParameter("http_repo_edit_in_progress");
            Long customerId = CustomerInfoUtil.getInstance().getCustomerId();
            OSDUtil.getInstance().licenseCheck(request, customerId);
            OSDUtil.getInstance().trialLicenseMsg(request, customerId);
            
            // no HTTP repository configured yet, so send the user to set it up first
            if ("".equals(OSDHttpRepositoryUtil.getInstance().getOSDHttpBaseDir())) {
				    // Returning null after sendRedirect tells Struts the response is already
				    // handled, so no forward is rendered on top of the redirect.
				    response.sendRedirect("/httpRepository.do?actionToCall=showHTTPRepository");
				    return null;
            } else {		
            	request.setAttribute("httpRepoEditInProgress", httpRepoEditInProgress);
            }  
        } catch (Exception ex) {
            osdLogger.log(Level.WARNING, "Exception while showing OSDPackages tab");
            // Any failure in the setup above, including the license checks, ends on the generic
            // error view instead of the list.
            return mapping.findForward("osdError");
        }
        // The admin tab check runs only after the repository check, so an admin request is also
        // redirected when no repository is set; the comparison ignores case.
        String tabComponent = request.getParameter("tab");
        if(null != tabComponent && tabComponent.equalsIgnoreCase("admin")) {
            request.getSession().setAttribute("selectedTab", "Admin");
            request.setAttribute("tab", "admin");
            return mapping.findForward("AdminOSDPackages");
        }
        request.setAttribute("module", "OSDImages");
        // The product flag read before the try block picks both the highlighted tab and the list
        // view.
        request.setAttribute("selectedTab", isOSDProduct ? "OSDImages" : "OSDeployer");
        return mapping.findForward(isOSDProduct ? "osdListPackages" : "dcOSDListPackages");
    }

    /**
     * Opens the add-package form: issues a new form token and, for the normal page, a default
     * label taken from a stored counter.
     */
    public ActionForward showAddPackages(ActionMapping mapping, ActionForm form, HttpServletRequest request, HttpServletResponse response) throws Exception {
        Long loginID = ApiFactoryProvider.getAuthUtilAccessAPI().getLoginID();
        boolean isOSDAuthorized = DMUserHandler.isUserInRole(loginID, "OSD_Deployment_Write") || DMUserHandler.isUserInRole(loginID, "OSD_Imaging_Write");
        if(!isOSDAuthorized) {
            request.setAttribute("setFooter", "false");
            return mapping.findForward("osdNotAuthorized");
        }
        OSDUtil.getInstance().addOrUpdatePageClickCount("OS_DEPLOYMENT", "CREATE_PACKAGES");
        boolean isOSDProduct = CustomerInfoUtil.isOSDProduct();
        try {
            // Twenty characters drawn from letters and digits, with start and end of 0 meaning the
            // whole character range filtered to alphanumerics, using SecureRandom as the source.
            String salt = RandomStringUtils.random(20, 0, 0, true, true, null, new SecureRandom());
            // Stored under a fixed key and cache type 4, the same pair addPackages reads, so each
            // new form overwrites the token and only the most recently issued one matches.
            ApiFactoryProvider.getCacheAccessAPI().putCache("packageCsrfPreventionSalt", salt, 4);
            request.setAttribute("packageCsrfPreventionSalt", salt);
            request.getSession().setAttribute("selectedTreeElem", "Packages");
            request.setAttribute("isModified", false);
            String tabComponent = request.getParameter("tab");
            // Boolean.valueOf is true only for "true" in any case; any other value falls through
            // to the normal page. The popup return comes before the counter update, so it does not
            // use up a label number.
            if(request.getParameter("isPopup") != null) {
                boolean isAnywhere = Boolean.valueOf(request.getParameter("isPopup"));
                if(isAnywhere) {
                    return mapping.findForward("showAddPackagesInPopup");
                }
            }
            if(null != tabComponent && tabComponent.equalsIgnoreCase("admin")) {
                request.getSession().setAttribute("selectedTab", "Admin");
                request.setAttribute("tab", "admin");
                // The admin forward also returns before the counter update below.
                return mapping.findForward("OSDShowAddpackages");
            }
            String applicationNameSuffix = OSDUtil.getInstance().getOSDParameter("application-suffix");
            // A missing counter starts at 0. For a stored "3" the label is Application3 and "4" is
            // saved; a non-numeric value makes parseInt throw, which ends on the error view.
            if (applicationNameSuffix == null) {
            	applicationNameSuffix = "0";
            }
            request.setAttribute("LABEL", "Application"+applicationNameSuffix);
            OSDUtil.getInstance().updateOSDParameter("application-suffix", Integer.toString(Integer.parseInt(applicationNameSuffix)+1));

        } catch (Exception ex) {
            osdLogger.log(Level.WARNING, "Exception while showing OSDPackages tab");
            return mapping.findForward("osdError");
        }
        request.setAttribute("module", "OSDImages");
        request.setAttribute("selectedTab", isOSDProduct ? "OSDImages" : "OSDeployer");
        return mapping.findForward(isOSDProduct ? "showAddPackages" : "dcOSDshowAddPackages");
    }

    /**
     * Issues a fresh form token like showAddPackages and hands the existing packages to the popup
     * form; the label counter advances only when no package exists yet.
     */
    public ActionForward showAddSelectPackages(ActionMapping mapping, ActionForm form, HttpServletRequest request, HttpServletResponse response) throws Exception {
        Long loginID = ApiFactoryProvider.getAuthUtilAccessAPI().getLoginID();
        boolean isOSDAuthorized = DMUserHandler.isUserInRole(loginID, "OSD_Deployment_Write") || DMUserHandler.isUserInRole(loginID, "OSD_Imaging_Write");
        if(!isOSDAuthorized) {
            request.setAttribute("setFooter", "false");
            return mapping.findForward("osdNotAuthorized");
        }
        try {
            String salt = RandomStringUtils.random(20, 0, 0, true, true, null, new SecureRandom());
            ApiFactoryProvider.getCacheAccessAPI().putCache("packageCsrfPreventionSalt", salt, 4);
            request.setAttribute("packageCsrfPreventionSalt", salt);
            request.getSession().setAttribute("selectedTab", "OSDeployer");
            request.getSession().setAttribute("selectedTreeElem", "Packages");
            request.setAttribute("isModified", false);
            Hashtable<Long,String> packagesHash = OSDPackage.getInstance().fetchAllOSDPackagesUI();
            request.setAttribute("packagesList", packagesHash);
            // When the map is empty the form gets a default label; otherwise LABEL is not set and
            // only the package map is provided.
            if(packagesHash.isEmpty()) {
	            String applicationNameSuffix = OSDUtil.getInstance().getOSDParameter("application-suffix");
	            if (applicationNameSuffix == null) {
	            	applicationNameSuffix = "0";
	            }
	            request.setAttribute("LABEL", "Application"+applicationNameSuffix);
	            OSDUtil.getInstance().updateOSDParameter("application-suffix", Integer.toString(Integer.parseInt(applicationNameSuffix)+1));
            }
            } catch (Exception ex) {
            osdLogger.log(Level.WARNING, "Exception while showing OSDPackages tab");
            return mapping.findForward("osdError");
        }
        // This handler always forwards to the popup view, whatever the product type or tab
        // parameter.
        return mapping.findForward("showAddPackagesInPopup");
    }
    
    /**
     * Adds a package from the submitted form and writes the resulting JSON as the response body. A
     * missing write role gets HTTP 403 instead of a view, since the normal output is a body and
     * not a page.
     */
    public ActionForward addPackages(ActionMapping mapping, ActionForm form, HttpServletRequest request, HttpServletResponse response) throws Exception {
        Long loginID = ApiFactoryProvider.getAuthUtilAccessAPI().getLoginID();
        boolean isOSDAuthorized = DMUserHandler.isUserInRole(loginID, "OSD_Deployment_Write") || DMUserHandler.isUserInRole(loginID, "OSD_Imaging_Write");
        if(!isOSDAuthorized) {
            response.sendError(HttpServletResponse.SC_FORBIDDEN, "Request Refused");
            return null;
        }
        try {
            String csrfPreventionSaltFromSession = (String) ApiFactoryProvider.getCacheAccessAPI().getCache("packageCsrfPreventionSalt", 4);
            String csrfPreventionSaltFromRequest = request.getParameter("packageCsrfPreventionSalt");
            // The request is refused when either token is absent or when they differ; the
            // comparison is exact and case-sensitive.
            if (csrfPreventionSaltFromSession == null || csrfPreventionSaltFromRequest == null || !csrfPreventionSaltFromSession.equals(csrfPreventionSaltFromRequest)) {
                osdLogger.log(Level.INFO, "CSRF attack. Going to reject the request.");
                // Only an IOException from sendError is caught here, so a failed refusal is logged
                // as severe and still returns null instead of reaching the error view.
                try {
                    response.sendError(HttpServletResponse.SC_FORBIDDEN, "Request Refused");
                    return null;
                } catch (IOException e) {
                    osdLogger.log(Level.SEVERE, "Error rejecting request ", e);
                    return null;
                }
            }
            request.getSession().setAttribute("selectedTab", "OSDeployer");
            request.getSession().setAttribute("selectedTreeElem", "Packages");
            // addPackageToRepository reads the form fields from the request itself; the returned
            // JSONObject is printed through its text form.
            JSONObject status = OSDPackage.getInstance().addPackageToRepository(request);
            PrintWriter out = response.getWriter();
            out.print(status);
            return null;
        } catch (Exception ex) {
            osdLogger.log(Level.WARNING, "Exception while showing OSDPackages tab");
            return mapping.findForward("osdError");
        }
    }

    /**
     * Saves changes to an existing package and writes the resulting JSON; unlike the handlers
     * above, its failure log includes the stack trace.
     */
    public ActionForward modifyPackages(ActionMapping mapping, ActionForm form, HttpServletRequest request, HttpServletResponse response) throws Exception {
        Long loginID = ApiFactoryProvider.getAuthUtilAccessAPI().getLoginID();
        boolean isOSDAuthorized = DMUserHandler.isUserInRole(loginID, "OSD_Deployment_Write") || DMUserHandler.isUserInRole(loginID, "OSD_Imaging_Write");
        if(!isOSDAuthorized) {
            response.sendError(HttpServletResponse.SC_FORBIDDEN, "Request Refused");
            return null;
        }
        try {
            request.getSession().setAttribute("selectedTab", "OSDeployer");
            request.getSession().setAttribute("selectedTreeElem", "Packages");
            JSONObject status  = OSDPackage.getInstance().updatePackageToRepository(request);
            PrintWriter out = response.getWriter();
            out.print(status);
            return null;
        } catch (Exception ex) {
            osdLogger.log(Level.SEVERE, "Exception while showing OSDPackages tab", ex);
            return mapping.findForward("osdError");
        }
    }

    /**
     * Prints true when the name lookup returns a result and false when it returns null, as a
     * plain-text body.
     */
    public ActionForward checkPackName(ActionMapping mapping, ActionForm form, HttpServletRequest request, HttpServletResponse response) throws Exception {
        try {
            String packageName = request.getParameter("packageName");
            // The lookup is made with customer id 1.
            Long customerId = 1l;
            PrintWriter out = response.getWriter();
            if(OSDPackage.getInstance().checkPackName(packageName, customerId) != null)
            {
                out.print(true);
            }
            else
            {
                out.print(false);
            }
            return null;
        } catch (Exception ex) {
            osdLogger.log(Level.SEVERE, "Exception while showing OSDPackages tab", ex);
            return mapping.findForward("osdError");
        }
    }
}
