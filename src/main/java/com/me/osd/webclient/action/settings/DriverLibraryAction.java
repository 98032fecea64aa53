/*
 * Dispatches driver library requests on the actionToCall parameter. Each branch either fills
 * request attributes and forwards to a page, or writes a text or JSON reply itself and returns
 * null. The showLibrary path checks the user's roles and runs customer-scoped license and message
 * helpers. It then forwards to a page whose name depends on CustomerInfoUtil.isOSDProduct. The
 * other paths validate, migrate, select or delete the library share, mostly by delegating to the
 * OSDDriverLibrary and OSDShareRepository singletons. Exceptions not caught inside a branch are
 * logged and forwarded to osdError.
 */
package com.me.osd.webclient.action.settings;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.i18n.I18N;
import com.adventnet.persistence.DataObject;
import com.me.devicemanagement.framework.server.authentication.DMUserHandler;
import com.me.devicemanagement.framework.server.customer.CustomerInfoUtil;
import com.me.devicemanagement.framework.server.eventlog.DCEventLogUtil;
import com.me.devicemanagement.framework.webclient.common.SYMClientUtil;
import com.me.devicemanagement.framework.webclient.message.MessageProvider;
import com.me.devicemanagement.onpremise.server.factory.ApiFactoryProvider;
import com.me.osd.server.admin.OSDDriverLibrary;
import com.me.osd.server.admin.OSDShareRepository;
import com.me.osd.server.constants.OSDConstants;
import com.me.osd.server.util.OSDUtil;
import com.me.osd.server.util.OSDWebClientUtil;

import java.io.PrintWriter;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.struts.action.Action;
import org.apache.struts.action.ActionForm;
import org.apache.struts.action.ActionForward;
import org.apache.struts.action.ActionMapping;
import org.json.JSONObject;

public class DriverLibraryAction extends Action {

    private Logger osdlogger = Logger.getLogger("OSDLogger");

    /**
     * loginId and isOSDProduct are read before dispatch, so a failure there sends every action to
     * osdError. Missing or unmatched actions, and selectNewLibrary after writing its reply, all
     * reach the final return null.
     */
    public ActionForward execute(ActionMapping mapping, ActionForm form, HttpServletRequest request, HttpServletResponse response) throws Exception {
        try {
            String actionToCall = request.getParameter("actionToCall");
            Long loginId = ApiFactoryProvider.getAuthUtilAccessAPI().getLoginID();
            boolean isOSDProduct = CustomerInfoUtil.isOSDProduct();
            request.setAttribute("selectedTab", "OSDeployer");
            request.setAttribute("selectedTreeElem", "DriverLibrary");
            osdlogger.log(Level.INFO, "{0}::execute -> ActionToCall: {1}", new Object[]{"DriverLibraryAction", actionToCall});
            if ((actionToCall != null) && (actionToCall.equalsIgnoreCase("showLibrary"))) {
                // The user needs at least one of the two read roles. With neither role, the footer
                // is hidden and the request goes to osdNotAuthorized.
                if (!DMUserHandler.isUserInRole(loginId, "OSD_Deployment_Read") && !DMUserHandler.isUserInRole(loginId, "OSD_Imaging_Read")) {
                    request.setAttribute("setFooter", "false");
                    return mapping.findForward("osdNotAuthorized");
                }
                // The helpers below each receive the request before the forward, so any attributes
                // they set are visible to the library page.
                Long customerID = CustomerInfoUtil.getInstance().getCustomerId();
                OSDWebClientUtil.getInstance().showFeatureRequestMsgBox(request, CustomerInfoUtil.getInstance().getCustomerId());
                request.setAttribute("innerTabComponent", "automateDrivers");
                OSDUtil.getInstance().enableDisableAddRepositoryMsg(request, customerID);
                Long customerId = CustomerInfoUtil.getInstance().getCustomerId();
                OSDUtil.getInstance().licenseCheck(request, customerId);
                OSDUtil.getInstance().trialLicenseMsg(request, customerId);
                
                request.setAttribute("module", "OSDDrivers");
                // The selectedTab value set before dispatch is overwritten here. The forward name
                // follows the same isOSDProduct flag.
                request.setAttribute("selectedTab", isOSDProduct ? "OSDDrivers" : "OSDeployer");
                return mapping.findForward(isOSDProduct ? "showLibrary" : "dcOSDshowLibrary");
            } else if ((actionToCall != null) && (actionToCall.equalsIgnoreCase("showLibrarySettings"))) {
                request.setAttribute("hideShareValue", request.getParameter("hideShareValue"));
                request.setAttribute("sharePathList", OSDShareRepository.getInstance().getShareRepositoryHashUI(OSDConstants.LONG_ONE));
                return mapping.findForward("showLibrarySettings");
            } else if ((actionToCall != null) && (actionToCall.equalsIgnoreCase("showLibraryDeleteAlert"))) {
                request.setAttribute("libraryID", request.getParameter("libraryID"));
                // libraryID must parse as a long. A missing or non-numeric value throws
                // NumberFormatException and ends at osdError.
                request.setAttribute("sharePathList", OSDDriverLibrary.getInstance().getDriverLibraryHashUI(Long.valueOf(request.getParameter("libraryID"))));
                return mapping.findForward("showLibraryDeleteAlert");
            } else if ((actionToCall != null) && (actionToCall.equalsIgnoreCase("showLibrarySelectAlert"))) {
                request.setAttribute("libraryID", request.getParameter("libraryID"));
                return mapping.findForward("showLibrarySelectAlert");
            } else if ((actionToCall != null) && (actionToCall.equalsIgnoreCase("checkShare"))) {
                // All five text parameters are required, because trim on a missing one throws.
                // Boolean.valueOf turns a missing checkWriteAccess or migrate into false.
                String shareName = request.getParameter("shareName").trim();
                String sharePath = request.getParameter("sharePath").trim();
                String ipAddress = request.getParameter("ipAddress").trim();
                String fqdn = request.getParameter("fqdn").trim();
                String computerName = request.getParameter("computerName").trim();
                Long credentialId = Long.valueOf(request.getParameter("credentialId"));
                boolean checkWriteAccess = Boolean.valueOf(request.getParameter("checkWriteAccess"));
                // The lookup result decides the reply. An empty DataObject lets isShareValid build
                // the JSON, using the current driver library id as the old share and marking
                // ShareRepository true.
                DataObject shareRepositoryDO = OSDShareRepository.getInstance().validateSharePathAI(sharePath, OSDConstants.STORAGE_TYPE_DRIVER_LIBRARY, false, ipAddress, computerName, fqdn);
                if (shareRepositoryDO.isEmpty()) {
                    Long oldShareID = OSDDriverLibrary.getInstance().getCurrentDriverLibraryID();
                    boolean migrate = Boolean.valueOf(request.getParameter("migrate"));
                    JSONObject responseJSON = OSDDriverLibrary.getInstance().isShareValid(oldShareID, shareName, sharePath, credentialId, migrate, checkWriteAccess, SYMClientUtil.getCurrentlyLoggedInUserName(request), ipAddress, fqdn, computerName);
                    responseJSON.put("ShareRepository", true);
                    response.setContentType("application/json");
                    response.getWriter().print(responseJSON.toString());
                    return null;
                }
                // A non-empty lookup yields ShareRepository false plus a localized error. Its
                // argument is the share name that getShareName returns for the same path and host
                // details.
                JSONObject errorResponse = new JSONObject();
                errorResponse.put("ShareRepository", false);
                errorResponse.put("Error", I18N.getMsg("osd.repository.share.EXISTS_IN_DRIVER", new Object[]{OSDShareRepository.getInstance().getShareName(sharePath, OSDConstants.STORAGE_TYPE_DRIVER_LIBRARY.intValue(), ipAddress, fqdn, computerName)}));
                response.setContentType("application/json");
                response.getWriter().print(errorResponse.toString());
                return null;
            } else if ((actionToCall != null) && (actionToCall.equalsIgnoreCase("moveDrivers"))) {
                response.setContentType("application/json");
                response.getWriter().print(OSDDriverLibrary.getInstance().migrateDrivers(SYMClientUtil.getCurrentlyLoggedInUserName(request)));
                return null;
            } else if ((actionToCall != null) && (actionToCall.equalsIgnoreCase("checkdriverShareConfigured"))) {
                // Prints the boolean from isShareConfigured as plain text.
                response.getWriter().print(OSDDriverLibrary.getInstance().isShareConfigured());
                return null;
            } else if ((actionToCall != null) && (actionToCall.equalsIgnoreCase("getCurrentLibraryPath"))) {
                response.setContentType("application/json");
                response.getWriter().print(OSDDriverLibrary.getInstance().getLibraryPath());
                return null;
            } else if ((actionToCall != null) && (actionToCall.equalsIgnoreCase("deleteLibrary"))) {
                long libraryID = Long.valueOf(request.getParameter("libraryID"));
                
                PrintWriter out = response.getWriter();
                try {
                   
                    // The row is read before the delete so its name and storage location are still
                    // available for the event log entry. The two values are joined with @@@ into a
                    // single argument.
                    Criteria deleteLibraryCriteria = new Criteria(Column.getColumn("ShareRepository", "SHARE_REPOSITORY_ID"), Long.valueOf(libraryID), 0);
                    DataObject deleteLibraryDO = OSDUtil.getInstance().getPersistence().get("ShareRepository", deleteLibraryCriteria);
                    
                    OSDUtil.getInstance().getPersistence().delete(deleteLibraryCriteria);
                    
                    String i18nKey = "osd.drivers.library.AUTOMATIC_DRIVER_REPOSITORY_DELETED";
                    Object i18nArgs = deleteLibraryDO.getFirstValue("ShareRepository", "SHARE_REPOSITORY_NAME").toString() + "@@@" + deleteLibraryDO.getFirstValue("ShareRepository", "STORAGE_LOCATION").toString();
                    DCEventLogUtil.getInstance().addEvent(10014, SYMClientUtil.getCurrentlyLoggedInUserName(request), null, i18nKey, i18nArgs, false);
                    
                    // Any failure in the read, delete or logging steps prints false instead of
                    // reaching the outer osdError forward, so the client gets a boolean either
                    // way.
                    out.print(true);
                } catch (Exception ex) {
                    out.print(false);
                }
                return null;
            } else if ((actionToCall != null) && (actionToCall.equalsIgnoreCase("migrateAndDelete"))) {
                // migrateToLibraryID is read from the shareId parameter. Both ids must parse as
                // longs.
                long libraryID = Long.valueOf(request.getParameter("libraryID"));
                long migrateToLibraryID = Long.valueOf(request.getParameter("shareId"));
                
                PrintWriter out = response.getWriter();
                out.write(OSDDriverLibrary.getInstance().migrateAndDelete(libraryID, migrateToLibraryID, SYMClientUtil.getCurrentlyLoggedInUserName(request)).toString());
                
                return null;
            } else if ((actionToCall != null) && (actionToCall.equalsIgnoreCase("showOldLibrary"))) {
                
                request.setAttribute("module", "OSDDrivers");
                request.setAttribute("selectedTab", isOSDProduct ? "OSDDrivers" : "OSDeployer");
                return mapping.findForward(isOSDProduct ? "showOldLibrary" : "dcOSDshowOldLibrary");
            } else if ((actionToCall != null) && (actionToCall.equalsIgnoreCase("selectNewLibrary"))) {
                long libraryID = Long.valueOf(request.getParameter("libraryID"));
                // The current library id is looked up on the server and passed along with the
                // requested one, so the client never supplies it. This branch has no return of its
                // own and reaches the final return null after writing.
                long currentLibraryID = OSDDriverLibrary.getInstance().getCurrentDriverLibraryID();
                PrintWriter out = response.getWriter();
                out.write(OSDDriverLibrary.getInstance().selectNewLibrary(libraryID, currentLibraryID, SYMClientUtil.getCurrentlyLoggedInUserName(request)).toString());
            }
            return null;
        } catch (Exception ex) {
            osdlogger.log(Level.WARNING, "Exception while showing Driver Library tab...", ex);
            return mapping.findForward("osdError");
        }
    }
    
    /**
     * Hides the DRIVER_LIBRARY message for the customer when a share is configured and unhides it
     * otherwise. It then stores the DRIVER_LIBRARY_MSG properties in the driverLibraryMessage
     * request attribute. Exceptions are logged and rethrown to the caller.
     */
    public void enableDisableDriverLibraryMsg(final HttpServletRequest req, final Long customerID) throws Exception {
        try {
            MessageProvider msgPro = MessageProvider.getInstance();
            if(OSDDriverLibrary.getInstance().isShareConfigured()) {
                msgPro.hideMessage("DRIVER_LIBRARY", customerID);
            } else {
                msgPro.unhideMessage("DRIVER_LIBRARY", customerID);
            }
            Properties msgProperty = msgPro.getPropertiesList("DRIVER_LIBRARY_MSG", null, customerID,req);
            req.setAttribute("driverLibraryMessage", msgProperty);
        } catch (Exception e) {
            osdlogger.log(Level.WARNING, "Exception in enableDisableDriverLibraryMsg : ", e);
            throw e;
        }
    }
}
