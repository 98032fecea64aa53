/*
 * Prepares the share-repository and file-browser page for the OS deployment screens. Only the
 * showManageDomain action does real work. It issues a fresh random salt, copies request parameters
 * back as request attributes, proposes a default repository name from a persistent counter, fills
 * edit-mode details for an existing share, and forwards to domainsLayout. Every other action
 * value, including a missing one, goes to WebViewAPI.sendResponse. Any exception along the way is
 * logged and turns into the osdError forward.
 */
package com.me.osd.webclient.action.settings;

import com.adventnet.client.view.web.WebViewAPI;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.i18n.I18N;
import com.adventnet.persistence.DataObject;
import com.me.devicemanagement.onpremise.server.factory.ApiFactoryProvider;
import com.me.devicemanagement.onpremise.server.util.SyMUtil;
import com.me.osd.server.admin.OSDCredentialManager;
import com.me.osd.server.admin.OSDDriverLibrary;
import com.me.osd.server.admin.OSDShareRepository;
import com.me.osd.server.util.OSDDriverLibraryUtil;
import com.me.osd.server.util.OSDUtil;

import java.security.SecureRandom;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.lang.RandomStringUtils;
import org.apache.struts.action.Action;
import org.apache.struts.action.ActionForm;
import org.apache.struts.action.ActionForward;
import org.apache.struts.action.ActionMapping;

public class OSDBrowserUtilAction extends Action
{
	/**
	 * Shared by every request this action instance serves; the OSDLogger name puts its output in
	 * the same log as the other OS deployment actions.
	 */
	private Logger logger;
	public OSDBrowserUtilAction()
    {
		logger = Logger.getLogger("OSDLogger");
	}
	
	/**
	 * actionToCall and isFrom are read first. isFrom, held as reqFrom, decides which parameters
	 * are echoed back and whether a new default repository name is generated, so the reqFrom
	 * checks below must match the values the calling pages send.
	 */
	public ActionForward execute(final ActionMapping mapping, final ActionForm form, final HttpServletRequest request, final HttpServletResponse response) {
        try {
            final String actionToCall = request.getParameter("actionToCall");
            this.logger.log(Level.INFO, "OSDBrowserUtilAction::execute -> ActionToCall: " + actionToCall);
            // Set on the session rather than the request, so the OSDeployer tab stays selected for
            // later pages in the same session.
            request.getSession().setAttribute("selectedTab", (Object)"OSDeployer");
            String reqFrom = null;
            // reqFrom stays null unless isFrom is among the parameter names, and the later null
            // checks depend on that.
            if (OSDUtil.getInstance().requestContains(request.getParameterNames(), "isFrom")) {
                reqFrom = request.getParameter("isFrom");
                request.setAttribute("reqFrom", (Object)reqFrom);
            }
            if (actionToCall != null && actionToCall.equalsIgnoreCase("showManageDomain")) {
                // Twenty characters drawn from letters and digits only, with a SecureRandom
                // source. The same value goes into the cache under shareCsrfPreventionSalt and
                // into the request, and each visit writes a new salt under that key.
                final String salt = RandomStringUtils.random(20, 0, 0, true, true, (char[])null, new SecureRandom());
                ApiFactoryProvider.getCacheAccessAPI().putCache("shareCsrfPreventionSalt", (Object)salt, 4);
                request.setAttribute("shareCsrfPreventionSalt", (Object)salt);
                OSDUtil.getInstance().addOrUpdatePageClickCount("OS_DEPLOYMENT", "ADD_REPOSITORY");
                final Long userID = ApiFactoryProvider.getAuthUtilAccessAPI().getUserID();
                request.setAttribute("showShareMsg", (Object)SyMUtil.getUserParameter(userID, "OSD_SHARE_ACCESS_MSG"));
                // Both return paths carry the image identifiers back. Credential also restores the
                // share fields the user had already entered.
                if (reqFrom != null && (reqFrom.equalsIgnoreCase("modifyImageRepo") || reqFrom.equalsIgnoreCase("Credential"))) {
                    request.setAttribute("imageID", (Object)request.getParameter("imageID"));
                    request.setAttribute("imageLocationID", (Object)request.getParameter("imageLocationID"));
                    request.setAttribute("imageName", (Object)request.getParameter("imageName"));
                    if (reqFrom.equalsIgnoreCase("Credential")) {
                        final String sharePath = request.getParameter("sharePath");
                        final String shareName = request.getParameter("shareName");
                        final String credential = request.getParameter("selectCredential");
                        request.setAttribute("shareName", (Object)shareName);
                        request.setAttribute("ipAddress", (Object)request.getParameter("ipAddress"));
                        request.setAttribute("fqdn", (Object)request.getParameter("fqdn"));
                        request.setAttribute("computerName", (Object)request.getParameter("computerName"));
                        // Stored as sharepath with a lowercase p although it is read from
                        // sharePath. The driver library branch below reads a sharepath parameter,
                        // so both spellings are in use.
                        request.setAttribute("sharepath", (Object)sharePath);
                        request.setAttribute("selectCredential", (Object)credential);
                    }
                }
                // Boolean.valueOf gives true only for the text true in any letter case, so a
                // missing or different isNew means false.
                boolean newShare = Boolean.valueOf(request.getParameter("isNew"));
                final boolean goBack = Boolean.valueOf(request.getParameter("isDForm"));
                boolean isFromRepo = false;
                if (newShare) {
                    // Looks up ShareRepository rows whose STORAGE_TYPE and STATUS are both
                    // compared with 0. showCreateShare is true only when no such row exists.
                    Criteria shareRepoCriteria = new Criteria(Column.getColumn("ShareRepository", "STORAGE_TYPE"), (Object)0, 0);
                    shareRepoCriteria = shareRepoCriteria.and(new Criteria(Column.getColumn("ShareRepository", "STATUS"), (Object)0, 0));
                    final DataObject stepsDataObject = OSDShareRepository.getInstance().getShareRepositoryDO(shareRepoCriteria);
                    request.setAttribute("showCreateShare", (Object)stepsDataObject.isEmpty());
                }
                // isFromRepo defaults to false and is always written, so the view never finds it
                // absent.
                if (request.getParameter("isFromRepo") != null) {
                    isFromRepo = Boolean.valueOf(request.getParameter("isFromRepo"));
                }
                request.setAttribute("isFromRepo", (Object)isFromRepo);
                request.setAttribute("isDForm", (Object)goBack);
                // Writes reqFrom again. When isFrom was missing the value is null, which the
                // servlet API treats as removing the attribute.
                if (goBack) {
                    request.setAttribute("reqFrom", (Object)reqFrom);
                }
                request.setAttribute("isNewShare", (Object)newShare);
                final String isFilePath = request.getParameter("isFilePath");
                String fileType = request.getParameter("fileType");
                String browseType = "File";
                String browseType_i18n = I18N.getMsg("osd.common.FILE", new Object[0]);
                // A missing or empty fileType becomes Script. Folder switches both browse labels
                // to the folder text. Any other value passes through unchanged while browsing
                // stays on File.
                if (fileType == null || fileType.equals("")) {
                    fileType = "Script";
                }
                else if (fileType.equals("Folder")) {
                    fileType = "Folder";
                    browseType = "Folder";
                    browseType_i18n = I18N.getMsg("osd.common.FOLDER", new Object[0]);
                }
                request.setAttribute("fileType", (Object)fileType);
                request.setAttribute("browseType", (Object)browseType);
                request.setAttribute("browseType_i18n", (Object)browseType_i18n);
                request.setAttribute("isFilePath", (Object)isFilePath);
                final String parameterName = request.getParameter("parameterName");
                if (parameterName != null && !parameterName.equals("")) {
                    request.setAttribute("parameterName", (Object)parameterName);
                }
                // The credential list is loaded for the current login ID on every showManageDomain
                // visit, whatever the other parameters are.
                request.setAttribute("credentials", (Object)new OSDCredentialManager().getDomainUserCredentialDOProps(ApiFactoryProvider.getAuthUtilAccessAPI().getLoginID()));
                if (request.getParameter("shareType") != null) {
                    final String shareType = request.getParameter("shareType");
                    request.setAttribute("shareType", (Object)request.getParameter("shareType"));
                    if (request.getParameter("shareType").equalsIgnoreCase("driverLibrary")) {
                        request.setAttribute("isLibraryConfigured", (Object)OSDDriverLibrary.getInstance().isShareConfigured());
                        if (request.getParameter("imageValidation") != null) {
                            request.setAttribute("imageValidation", (Object)request.getParameter("imageValidation"));
                        }
                        final DataObject currentLibraryDO = OSDDriverLibraryUtil.getInstance().getCurrentShareDO();
                        // The stored values of the current driver library are used unless there is
                        // none or the user is returning from the Credential page. In those cases
                        // the just-posted shareName, sharepath and selectCredential are shown
                        // instead.
                        if (currentLibraryDO != null && (reqFrom == null || (reqFrom != null && !reqFrom.equalsIgnoreCase("Credential")))) {
                            request.setAttribute("driverLibraryName", currentLibraryDO.getFirstValue("ShareRepository", "SHARE_REPOSITORY_NAME"));
                            request.setAttribute("driverLibraryPath", currentLibraryDO.getFirstValue("ShareRepository", "STORAGE_LOCATION"));
                            request.setAttribute("driverLibraryCred", currentLibraryDO.getFirstValue("ShareRepository", "SHARE_CREDENTIAL_ID"));
                        }
                        else {
                            request.setAttribute("driverLibraryName", (Object)request.getParameter("shareName"));
                            request.setAttribute("driverLibraryPath", (Object)request.getParameter("sharepath"));
                            request.setAttribute("driverLibraryCred", (Object)request.getParameter("selectCredential"));
                        }
                    }
                    // Name generation is skipped on the Credential return so the name the user
                    // entered is kept. Example: with automatic-repo-suffix stored as 3, the driver
                    // library is proposed as AutomaticCollection3 and the stored suffix becomes 4.
                    // Other share types use ManualCollection and manual-repo-suffix.
                    if (reqFrom == null || !reqFrom.equalsIgnoreCase("Credential")) {
                        String repositoryName = null;
                        String repositorySuffix = null;
                        if (shareType.equalsIgnoreCase("driverLibrary")) {
                            repositoryName = "AutomaticCollection";
                            repositorySuffix = "automatic-repo-suffix";
                        }
                        else {
                            repositoryName = "ManualCollection";
                            repositorySuffix = "manual-repo-suffix";
                        }
                        String repositoryNameSuffix = OSDUtil.getInstance().getOSDParameter(repositorySuffix);
                        // An unset suffix starts numbering at 0. A stored value that is not an
                        // integer makes parseInt throw, which ends in the osdError forward.
                        if (repositoryNameSuffix == null) {
                            repositoryNameSuffix = "0";
                        }
                        if (shareType.equalsIgnoreCase("driverLibrary")) {
                            request.setAttribute("driverLibraryName", (Object)(repositoryName + repositoryNameSuffix));
                        }
                        else {
                            request.setAttribute("shareName", (Object)(repositoryName + repositoryNameSuffix));
                        }
                        // The counter advances every time this branch runs, before any share is
                        // saved.
                        OSDUtil.getInstance().updateOSDParameter(repositorySuffix, Integer.toString(Integer.parseInt(repositoryNameSuffix) + 1));
                    }
                }
                else if (reqFrom == null || (!reqFrom.equalsIgnoreCase("modifyImageRepo") && !reqFrom.equalsIgnoreCase("Credential"))) {
                    String imageRepoSuffix = OSDUtil.getInstance().getOSDParameter("image-repo-suffix");
                    if (imageRepoSuffix == null) {
                        imageRepoSuffix = "0";
                    }
                    request.setAttribute("shareName", (Object)("ImageRepository" + imageRepoSuffix));
                    OSDUtil.getInstance().updateOSDParameter("image-repo-suffix", Integer.toString(Integer.parseInt(imageRepoSuffix) + 1));
                }
                // Edit mode overwrites the shareName and sharepath attributes set above with the
                // values of the existing share.
                if (request.getParameter("editShare") != null) {
                    request.setAttribute("editShare", (Object)request.getParameter("editShare"));
                    String sharePath = request.getParameter("sharePath");
                    final String shareName = request.getParameter("shareName");
                    final String credential = request.getParameter("credential");
                    final String ipAddress = request.getParameter("ipAddress");
                    final String fqdn = request.getParameter("fqdn");
                    String computerName = "";
                    // computerName is filled only when the path names the host by neither the IP
                    // address nor the FQDN, and otherwise stays empty. Example: for the path with
                    // two leading backslashes then PC1 then a backslash then Images, doubling
                    // gives four leading backslashes at indexes 0 to 3. The substring from index 4
                    // to the next backslash is PC1, and the second replace undoes the doubling.
                    if (!sharePath.contains(ipAddress) && !sharePath.contains(fqdn)) {
                        sharePath = sharePath.replace("\\", "\\\\");
                        computerName = sharePath.substring(4, sharePath.indexOf("\\", 4));
                        sharePath = sharePath.replace("\\\\", "\\");
                    }
                    final String shareID = request.getParameter("shareID");
                    // shareID must parse as a long. The ro attribute takes the first branch office
                    // ID linked to this share.
                    final DataObject shareDO = OSDShareRepository.getInstance().getShareRepositoryDO(Long.valueOf(shareID));
                    final String editShareType = request.getParameter("editShareType");
                    request.setAttribute("editShareType", (Object)editShareType);
                    request.setAttribute("shareName", (Object)shareName);
                    request.setAttribute("sharepath", (Object)sharePath);
                    request.setAttribute("ipAddress", (Object)ipAddress);
                    request.setAttribute("fqdn", (Object)fqdn);
                    request.setAttribute("computerName", (Object)computerName);
                    request.setAttribute("shareCredential", (Object)credential);
                    request.setAttribute("shareID", (Object)shareID);
                    request.setAttribute("ro", shareDO.getFirstValue("ShareRepoToBranchOfficeRel", "BRANCH_OFFICE_ID"));
                }
                return mapping.findForward("domainsLayout");
            }
            // Any actionToCall other than showManageDomain, including a missing one, skips all of
            // the above and goes straight to WebViewAPI.sendResponse.
            return WebViewAPI.sendResponse(request, response, false, "", (String)null);
        }
        catch (final Exception exp) {
            // The exception is passed to the logger, so its stack trace is kept with the warning.
            this.logger.log(Level.WARNING, "Exception while showing OSDeployer tab...", exp);
            return mapping.findForward("osdError");
        }
    }

}
