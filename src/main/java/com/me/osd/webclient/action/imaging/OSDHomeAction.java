/*
 * Dispatches a Struts request on its "actionToCall" parameter to the OS deployment dashboard, its
 * messages, the getting-started view, the imaging library and, only outside the standalone
 * product, module settings and trial licensing. execute reads the product flag, login id and
 * customer id once and passes them to private handlers. The handlers fill request or session
 * attributes and return a named forward, or write straight to the response and return null. A
 * handler that logs and rethrows ends in the "osdError" forward through execute's catch.
 */
package com.me.osd.webclient.action.imaging;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.me.devicemanagement.framework.server.authentication.DMUserHandler;
import com.me.devicemanagement.framework.server.customer.CustomerInfoUtil;
import com.me.devicemanagement.framework.server.exception.SyMException;
import com.me.devicemanagement.framework.server.util.Encoder;
import com.me.devicemanagement.framework.webclient.common.ProductUrlLoader;
import com.me.devicemanagement.framework.webclient.zohoCharts.DefaultChartThemeGenerator;
import com.me.devicemanagement.onpremise.server.factory.ApiFactoryProvider;
import com.me.osd.server.admin.OSDShareRepository;
import com.me.osd.server.constants.OSDConstants;
import com.me.osd.server.license.OSDExtendedTrial;
import com.me.osd.server.license.OSDLicenseUtil;
import com.me.osd.server.util.OSDChartsUtil;
import com.me.osd.server.util.OSDDeploymentUtil;
import com.me.osd.server.util.OSDImagingUtil;
import com.me.osd.server.util.OSDUtil;
import com.me.osd.server.util.OSDWebClientUtil;

import java.security.SecureRandom;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.LinkedHashMap;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.lang.RandomStringUtils;
import org.apache.struts.action.Action;
import org.apache.struts.action.ActionForm;
import org.apache.struts.action.ActionForward;
import org.apache.struts.action.ActionMapping;
import org.json.simple.JSONObject;

public class OSDHomeAction extends Action {
    /**
     * Instance logger shared by every handler; the class keeps no other state between requests.
     */
    private Logger logger = Logger.getLogger("OSDLogger");
    
    @Override
    public ActionForward execute(ActionMapping mapping, ActionForm form, HttpServletRequest request, HttpServletResponse response) {
        try {
            // A missing parameter gives null, and a switch on a null String throws
            // NullPointerException, which the catch below turns into the "osdError" forward.
            String actionToCall = request.getParameter("actionToCall");
            boolean isOSDProduct = CustomerInfoUtil.isOSDProduct();
            Long loginId = ApiFactoryProvider.getAuthUtilAccessAPI().getLoginID();
            Long customerId = CustomerInfoUtil.getInstance().getCustomerId();
            logger.log(Level.INFO, "OSDHomeAction::execute -> ActionToCall: "+actionToCall);
            // Set before dispatch so every page reached from here can read the demo flag as the
            // string "true" or "false".
            request.setAttribute("isDemoMode", String.valueOf(ApiFactoryProvider.getDemoUtilAPI().isDemoMode()));
            // The cases in this switch are served in both the standalone product and the module;
            // any name not listed falls to default.
            switch(actionToCall) {
                case "dashboard":
                    return setDashboardContent(request, response, loginId, customerId, mapping, isOSDProduct);
                case "dashboardMsg":
                    return setHomePageMessages(request, response, mapping, customerId, loginId,
                            isOSDProduct);
                case "gettingStarted":
                    return  OSDWebClientUtil.getInstance().showGettingStarted(mapping, form, request, response);
                case "changeDisplayOrder":
                    return changeDashboardChartDisplayOrder(request, loginId);
                case "showOSDeployerTab":
                    return showImagingLibrary(request, response, loginId, customerId, isOSDProduct, mapping);
                case "HomeMsg":
                    OSDWebClientUtil.getInstance().setOSDHomePageMessages(request, loginId, customerId);
                    return mapping.findForward("HomeMsg");
                default:
                    // Module settings and trial license apply only when OSD runs as a module
                    if(!isOSDProduct) {
                        // A name the inner switch does not match, or any of these names while
                        // isOSDProduct is true, reaches the "osdError" forward below.
                        switch (actionToCall) {
                        case "ConfigureOsd":
                            return showOSDModuleStatus(request, response, loginId, customerId, mapping);
                        case "saveOsdSettings":
                            return toggleOSDModuleStatus(request, response, loginId, customerId, mapping);
                        case "setTrialLicense":
                            // Boolean.valueOf gives true only for "true" in any letter case, so a
                            // missing or other value skips the follow-up mail.
                            Boolean allowFollowUp = Boolean.valueOf(request.getParameter("allowFollowUp"));
                            if(allowFollowUp) {
                                // The mail is sent before the trial license is set, with the
                                // current time in milliseconds.
                                OSDExtendedTrial.getInstance().sendSupportMail(System.currentTimeMillis());
                            }
                            OSDLicenseUtil.getInstance().setTrialLicense();
                            // The reply is the plain text "true"; returning null tells Struts the
                            // response is already written, so no forward is used.
                            response.getWriter().print("true");
                            return null;
                        }
                    }
            }
            return mapping.findForward("osdError");
        }
        catch (Exception exp) {
            logger.log(Level.WARNING, "Exception while showing OSDeployer tab...", exp);
            return mapping.findForward("osdError");
        }
    }
    private ActionForward setDashboardContent(HttpServletRequest request, HttpServletResponse response, Long loginId,
            Long customerId, ActionMapping mapping, boolean isOSDProduct) throws Exception {
        try
        {
            // The feature request message is set before the branch, so both dashboard views
            // receive it.
            OSDWebClientUtil.getInstance().setOSDFeatureReqMsg(request);
            Criteria deployCri = null;
            // A null Criteria is passed in; the dashboard counts as having deployments when the
            // returned data object is not empty.
            boolean isDeploymentCompleted = !OSDDeploymentUtil.getInstance().getDeploymentDetailsDO(deployCri).isEmpty();
            if(isDeploymentCompleted)
            {
                // Only the dashboard with deployments gets the chart map, the drag icon and the
                // chart theme; the other branch gets the message box details instead.
                LinkedHashMap lkHashMap = OSDChartsUtil.getInstance().getDashboardCharts();
                request.setAttribute("homepageComponent", lkHashMap);
                request.setAttribute("showDragIcon", "true");
                DefaultChartThemeGenerator defaultChartTheme = new DefaultChartThemeGenerator();
                JSONObject userTheme = defaultChartTheme.constructChartData();
                // The theme JSON is converted with Encoder.convertToNewBase before the page
                // receives it, not as raw JSON text.
                request.setAttribute("userChartTheme", Encoder.convertToNewBase(userTheme.toString()));
            }
            else
            {
                HashMap<String, String> messageDetails = OSDUtil.getInstance().getMessageBoxDetails();
                request.setAttribute("messageBoxDetails", messageDetails);
            }
            // Set in both branches so the page can choose between the charts and the message box.
            request.setAttribute("isDeploymentCompleted",isDeploymentCompleted);
            OSDWebClientUtil.getInstance().setGettingStarted(request);
            // The standalone product and the module use separate forwards and tab names for the
            // same dashboard data.
            if (isOSDProduct)
            {
                request.setAttribute("module", "Home");
                request.setAttribute("selectedTab","Home");
                return mapping.findForward("homepage");
            }
            request.setAttribute("module", "dashboard");
            request.setAttribute("selectedTab","OSDeployer");
            return mapping.findForward("dcOSDhomepage");
        }
        catch (Exception ex) {
            // The product label and the exception fill the {0} and {1} placeholders; the exception
            // is rethrown so execute picks the error forward.
            logger.log(Level.WARNING, "Exception while settings dashboard content for {0} : {1}", new Object[]{isOSDProduct ? "OSDP" : "OSD", ex});
            throw ex;
        }
    }
    private ActionForward showImagingLibrary(HttpServletRequest request, HttpServletResponse response, long loginId,
            long customerId, boolean isOSDProduct, ActionMapping mapping) throws Exception {
        try {
            // Without the "OSD_Imaging_Read" role none of the library data is loaded, and the
            // not-authorized page is shown with its footer turned off.
            if(DMUserHandler.isUserInRole(loginId, "OSD_Imaging_Read")) {
                // RandomStringUtils with start and end both 0 draws from the whole character range
                // but keeps only letters and digits, giving a 20-character salt from SecureRandom.
                String salt = RandomStringUtils.random(20, 0, 0, true, true, (char[]) null, new SecureRandom());
                ApiFactoryProvider.getCacheAccessAPI().putCache("shareCsrfPreventionSalt", salt, 4);
                // The page receives the same salt that was just put in the cache under the key
                // "shareCsrfPreventionSalt".
                request.setAttribute("shareCsrfPreventionSalt", salt);
                OSDUtil.getInstance().enableDisableAddRepositoryMsg(request, customerId);
                OSDUtil.getInstance().enableDisableNoTemplateCreatedMsg(request, customerId);
                request.setAttribute("osList", OSDImagingUtil.getInstance().getOSList());
                request.setAttribute("showRefreshView",  OSDImagingUtil.getInstance().isImageCreationInProgress());
                request.setAttribute("trackingCode",ProductUrlLoader.getInstance().getValue("trackingcode"));
                request.setAttribute("innerTabComponent","ImageDetails");
                request.setAttribute("selectedTreeElem", "ImagingLibrary");
                // Three Boolean flags from getImageLibraryEmptyState tell the page which
                // empty-state hints to show.
                request.setAttribute("emptyState",getImageLibraryEmptyState());
                request.setAttribute("imageAgentInstalledList", OSDImagingUtil.getInstance().getimageAgentInstalledList());
                
                // Both branches set module to "OSDImages"; only the selected tab and the forward
                // name differ.
                if(isOSDProduct) {
                    request.setAttribute("module", "OSDImages");
                    request.setAttribute("selectedTab","OSDImages");
                    return mapping.findForward("images");
                }
                request.setAttribute("module", "OSDImages");
                request.setAttribute("selectedTab","OSDeployer");
                return mapping.findForward("dcOSDImages");
            }
            request.setAttribute("setFooter", "false");
            return mapping.findForward("osdNotAuthorized");
        }
        catch (Exception ex) {
            logger.log(Level.WARNING, "Exception in showing image library...", ex);
            throw ex;
        }
    }
    private ActionForward showOSDModuleStatus(HttpServletRequest request, HttpServletResponse response, long loginId,
            long customerId, ActionMapping mapping) throws Exception {
        try {
            String tabComponent = request.getParameter("tab");
            // Only a "tab" value of "admin", in any letter case, opens the settings page; any
            // other value or none ends in the "osdError" forward.
            if(tabComponent != null && tabComponent.equalsIgnoreCase("admin")) {
                // These go into the session, not the request, so they last for later requests in
                // the same session.
                request.getSession().setAttribute("selectedTab", "Admin");
                request.getSession().setAttribute("selectedTreeElem", "ConfigureOsd");
                request.setAttribute("tab", "admin");
                return mapping.findForward("ConfigureOsd");
            }
        }
        catch(Exception ex) {
            logger.log(Level.WARNING, "Exception in showing OSD Module active status...", ex);
            throw ex;
        }
        return mapping.findForward("osdError");
    }
    private ActionForward toggleOSDModuleStatus(HttpServletRequest request, HttpServletResponse response, long loginId,
            long customerId, ActionMapping mapping) throws Exception {
        try {
            // parseBoolean gives false for a missing or unrecognised value, so such a request
            // turns the module off.
            boolean enableOSD = Boolean.parseBoolean(request.getParameter("enableOSD"));
            OSDUtil.getInstance().updateOSDModuleState(enableOSD);
            // The state is saved before the session is invalidated, so the change stays even
            // though the user's session ends here.
            request.getSession().invalidate();
            if(enableOSD) {
                // The client receives a path to load next; it is written before the tftpBatCmd
                // calls, so it is already sent if one of them throws.
                response.getWriter().print("/webclient#/uems/osd/images/list/image-list");
                OSDUtil.getInstance().tftpBatCmd(" -i");
                OSDUtil.getInstance().tftpBatCmd(" -t");
            }
            else {
                response.getWriter().print("/homePage.do?actionToCall=homePageDetails");
                OSDUtil.getInstance().tftpBatCmd(" -p");
                OSDUtil.getInstance().tftpBatCmd(" -r");
            }
        }
        catch(Exception ex) {
            logger.log(Level.WARNING, "Exception in saving OSD Module active status...", ex);
            throw ex;
        }
        return null;
    }
    private Hashtable getImageLibraryEmptyState() throws Exception {
        Hashtable onlineImgEmptyStateProperites = new Hashtable();
        try
        {
            // STATUS 0 is added to both repository criteria below, so each query counts only
            // repositories with that status.
            Criteria activeRepositoryCriteria = new Criteria(Column.getColumn("ShareRepository", "STATUS"), Integer.valueOf(0), 0);
            Criteria imageRepositoryCriteria = new Criteria(Column.getColumn("ShareRepository", "STORAGE_TYPE"), OSDConstants.STORAGE_TYPE_SHARE, 0); 
            imageRepositoryCriteria = imageRepositoryCriteria.and(activeRepositoryCriteria);
            Criteria automatedDriverRepository = new Criteria(Column.getColumn("ShareRepository", "STORAGE_TYPE"), OSDConstants.STORAGE_TYPE_DRIVER_LIBRARY, 0);
            automatedDriverRepository = automatedDriverRepository.and(activeRepositoryCriteria);
            // showImageRepo is true when no share-type repository with STATUS 0 exists;
            // showDriverLib works the same way for the driver-library storage type.
            onlineImgEmptyStateProperites.put("showImageRepo", OSDShareRepository.getInstance().getShareRepositoryDO(imageRepositoryCriteria).isEmpty());
            onlineImgEmptyStateProperites.put("showDriverLib", OSDShareRepository.getInstance().getShareRepositoryDO(automatedDriverRepository).isEmpty()); 
            // imgCreated is the opposite sense: true when at least one ImageDetails row has STATUS
            // 1.
            onlineImgEmptyStateProperites.put("imgCreated", !OSDImagingUtil.getInstance().getImageDO(new Criteria(Column.getColumn("ImageDetails", "STATUS"), Integer.valueOf(1), 0)).isEmpty());
            return onlineImgEmptyStateProperites;
        }
        catch (Exception ex) {
            logger.log(Level.WARNING, "Exception in getting empty state properties for image library...", ex);
            throw ex;
        }
    }
    private ActionForward changeDashboardChartDisplayOrder(HttpServletRequest request, Long loginId) throws Exception {
        try
        {
            String dragDivision = request.getParameter("dragDiv");
            String dropDivision = request.getParameter("dropDiv");
            String summaryList = request.getParameter("summaryList");
            // summaryList is not checked here and may reach updateChartDisplayOrder as null.
            if (loginId == null || dragDivision == null || dropDivision == null) {
                throw new SyMException(1002, "Any of given input is null", null);
            }
            // Each id is the text after the first colon, so a dragDiv of "chart:12" gives 12; a
            // value with no colon or a non-numeric id throws and is caught below.
            String[] dragDiv = dragDivision.split(":");
            Long dragID = Long.parseLong(dragDiv[1]);    
            String[] dropDiv = dropDivision.split(":");
            Long dropID = Long.parseLong(dropDiv[1]);
            // For dragDiv "x:3" and dropDiv "x:7" this call receives dragID 3 and dropID 7 with
            // the caller's login id.
            OSDChartsUtil.getInstance().updateChartDisplayOrder(loginId, summaryList, dragID, dropID);
        }
        catch (Exception exp) {
            logger.log(Level.WARNING, "Exception while updating order.......", exp);
            // The failure is only logged and noted in the request; nothing is rethrown, so execute
            // never takes its error forward for this action.
            request.setAttribute("alertMessage", "Exception while updating order");
        }
        // Null in every case, success or failure, so Struts renders no page for this request.
        return null;
    }
    private ActionForward setHomePageMessages(HttpServletRequest request, HttpServletResponse response,
            ActionMapping mapping, Long customerId, Long loginId, boolean isOSDProduct)
            throws Exception {
        try {
            OSDWebClientUtil.getInstance().setOSDDashboardMessages(request,loginId,customerId);
        }
        catch (Exception ex) {
            // The exception is swallowed, so the "osdMessages" forward is returned even when the
            // messages could not be set.
            logger.log(Level.WARNING, "Exception in setting HomePageMessages...", ex);
        }
        return mapping.findForward("osdMessages");
    }
    
}
