/*
 * Fills request attributes for the OS deployment pages and answers a few requests with JSON.
 * Message boxes go through setMessage, which can first hide or unhide a message for the customer
 * in MessageProvider and then publishes its properties under an attribute name. The page-level
 * methods setOSDDashboardMessages and setOSDHomePageMessages call several of these in turn on the
 * same request. The domain boxes read one joined DataObject of managed domains, their resources
 * and credential relations. The getting-started panel combines status queries with a per-user
 * closed flag. Many methods catch and log their exceptions, so a failure leaves an attribute unset
 * or a JSON answer partial.
 */
package com.me.osd.server.util;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Persistence;
import com.adventnet.persistence.Row;
import com.me.devicemanagement.framework.server.customer.CustomerInfoUtil;
import com.me.devicemanagement.framework.server.factory.ApiFactoryProvider;
import com.me.devicemanagement.framework.webclient.message.MessageProvider;
import com.me.devicemanagement.onpremise.server.util.SyMUtil;
import com.me.osd.server.constants.OSDWebConstants;

import java.net.InetAddress;
import java.net.NetworkInterface;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.struts.action.ActionForm;
import org.apache.struts.action.ActionForward;
import org.apache.struts.action.ActionMapping;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Request attributes shared by the module's pages: message boxes, navigation, the getting-started
 * panel and a few JSON answers.
 */
public class OSDWebClientUtil {

    /**
     * Failures caught in this class are logged here at WARNING level, and the method carries on or
     * returns.
     */
    private static Logger osdLogger = Logger.getLogger("OSDLogger");

    /**
     * Created lazily by the first getInstance call and kept from then on.
     */
    private static OSDWebClientUtil osdWebClientUtil = null;

    // Templates created within this time are announced in the one-line message box.
    private static final long ONE_LINE_MESSAGE_VIEW_PERIOD = 24L * 60L * 60L * 1000L;

    private static final String OSD_RO_APACHE_RESTART = "OSD_RO_APACHE_RESTART";

    /**
     * Synchronized so that concurrent first calls create only one instance; the class keeps no
     * per-request state, so that one instance serves every request.
     */
    public static synchronized OSDWebClientUtil getInstance() {
        if (osdWebClientUtil == null) {
            osdWebClientUtil = new OSDWebClientUtil();
        }
        return osdWebClientUtil;
    }

    /**
     * A null value removes that attribute, as the servlet API defines for setAttribute.
     */
    public void setNavigation(String selectedTab, String selectedTreeElem, HttpServletRequest request) {
        request.setAttribute(OSDWebConstants.SELECTED_TAB, selectedTab);
        request.setAttribute(OSDWebConstants.SELECTED_TREE_ELEM, selectedTreeElem);
    }

    /**
     * Counts by consuming the iterator, so the caller cannot use it again afterwards; a null
     * iterator counts as 0.
     */
    public int getIteratorSize(Iterator iterator) {
        int size = 0;
        while (iterator != null && iterator.hasNext()) {
            iterator.next();
            size++;
        }
        return size;
    }

    /** The time from which created templates are announced: one day back from now. */
    public Long getOneLineMessageBoxViewTiming() {
        // For example, at now = 1,000,000,000 ms this returns 1,000,000,000 - 86,400,000 =
        // 913,600,000.
        return Long.valueOf(System.currentTimeMillis() - ONE_LINE_MESSAGE_VIEW_PERIOD);
    }

    public void showFeatureRequestMsgBox(HttpServletRequest request, Long customerID) {
        // Passes show as null, so the message's hidden state is left as it is and only its
        // properties are published.
        setMessage(request, OSDWebConstants.OSD_FEATURE_REQUEST_MESSAGE_BOX, OSDWebConstants.OSD_FEATURE_REQUEST_MESSAGE_BOX, customerID, null);
    }

    /** The feature message shows until the user hides it (user parameter OSD_FEATURE_MSG). */
    public void setOSDFeatureReqMsg(HttpServletRequest request) {
        // The attribute is true unless the parameter reads true for the logged-in user; a failed
        // read counts as not set, so the message shows.
        request.setAttribute("showOSDFeatureMsg", !isUserParameterSet("OSD_FEATURE_MSG"));
    }

    /**
     * Lists the managed domains that have no credential, and shows the message box asking for one
     * while there is any.
     */
    public void showDomainsWithoutCredentialMsgBox(HttpServletRequest request, Long customerID) {
        try {
            List<String> domainsWithoutCredential = new ArrayList<String>();
            // One query brings the domains, their Resource rows and any credential relations, so
            // the loop below looks rows up in memory instead of querying once per domain.
            DataObject domainDO = getManagedDomainDO(customerID);
            Iterator<Row> domainRows = domainDO.getRows("ManagedDomain");
            while (domainRows.hasNext()) {
                Row domainRow = domainRows.next();
                // Found only when the left-joined relation has a row for this domain's
                // RESOURCE_ID; null marks a domain without a credential.
                Row credentialRow = domainDO.getRow("ManagedDomainCredentialRel",
                        new Criteria(Column.getColumn("ManagedDomainCredentialRel", "DOMAINRESOURCE_ID"), domainRow.get("RESOURCE_ID"), 0));
                if (credentialRow == null) {
                    domainsWithoutCredential.add(getDomainName(domainDO, domainRow));
                }
            }
            request.setAttribute("domainsWithoutCredential", domainsWithoutCredential);
            // True unhides the message while at least one domain lacks a credential, and false
            // hides it once all have one, so the box goes away without user action. For example,
            // two domains with one lacking a credential give a list of one name and an unhidden
            // message.
            setMessage(request, OSDWebConstants.OSD_NO_DOMAIN_CREDENTIAL_SPECIFIED, OSDWebConstants.OSD_NO_DOMAIN_CREDENTIAL_SPECIFIED, customerID,
                    !domainsWithoutCredential.isEmpty());
        } catch (Exception e) {
            // On failure neither the list attribute nor the message attribute is set.
            osdLogger.log(Level.WARNING, "Caught exception while checking domains without credential : ", e);
        }
    }

    /** The managed domains of the customer, for adding the image creator computer to one. */
    public void setAddToSoMDomainDetails(HttpServletRequest request, long customerID) {
        try {
            JSONArray domains = new JSONArray();
            // Same joined query as the credential message box, so hasCredential is decided the
            // same way there and here.
            DataObject domainDO = getManagedDomainDO(customerID);
            Iterator<Row> domainRows = domainDO.getRows("ManagedDomain");
            while (domainRows.hasNext()) {
                Row domainRow = domainRows.next();
                JSONObject domain = new JSONObject();
                domain.put("domainID", domainRow.get("RESOURCE_ID"));
                domain.put("domainName", getDomainName(domainDO, domainRow));
                // org.json's put removes the key when the value is null, so a missing IS_AD_DOMAIN
                // leaves the key out of the entry.
                domain.put("isADDomain", domainRow.get("IS_AD_DOMAIN"));
                domain.put("hasCredential", domainDO.getRow("ManagedDomainCredentialRel",
                        new Criteria(Column.getColumn("ManagedDomainCredentialRel", "DOMAINRESOURCE_ID"), domainRow.get("RESOURCE_ID"), 0)) != null);
                domains.put(domain);
            }
            // Stored as JSON text for the page to read; on failure the attribute is left unset.
            request.setAttribute(OSDWebConstants.ADD_TO_SOM_DOMAIN, domains.toString());
        } catch (Exception e) {
            osdLogger.log(Level.WARNING, "Caught exception while setting the domains to add the computer to : ", e);
        }
    }

    /**
     * Shows the server IP message box when the IP kept in the data base is not an address of this
     * machine any more, so agents and boot media would look for the server at the old address.
     */
    public void setServerIPMediaVersionMessage(HttpServletRequest request, Long customerID) {
        Object serverIPFromDB = OSDUtil.getInstance().getServerIPFromDB();
        boolean isServerIPChanged = serverIPFromDB != null && !serverIPFromDB.toString().isEmpty() && !isLocalAddress(serverIPFromDB.toString());
        request.setAttribute("isServerIPChanged", isServerIPChanged);
        // The same flag unhides or hides the message, so the box stays in step with the attribute.
        setMessage(request, OSDWebConstants.OSD_SERVER_IP_CHANGE, OSDWebConstants.OSD_SERVER_IP_CHANGE_MSG, customerID, isServerIPChanged);
    }

    public void showApacheServerRestartMsgBox(HttpServletRequest request) {
        // Uses the current customer instead of a passed one, and null show leaves the hidden state
        // alone; the properties go under "apacheMsg".
        setMessage(request, OSD_RO_APACHE_RESTART, "apacheMsg", CustomerInfoUtil.getInstance().getCustomerId(), null);
    }

    /** Shows the message box while applications wait for replication to the remote offices. */
    public void showOSDAppReplicationMsgBox(HttpServletRequest request, Long customerID) {
        List yetToReplicatePackages = OSDPackageUtil.getInstance().getYetToReplicatePackages();
        boolean isReplicationPending = yetToReplicatePackages != null && !yetToReplicatePackages.isEmpty();
        // A null list counts as nothing pending, which gives a count of 0 and a hidden message.
        request.setAttribute("yetToReplicateAppsCount", isReplicationPending ? yetToReplicatePackages.size() : 0);
        setMessage(request, OSDWebConstants.OSD_YET_TO_REPLICATE_APPS, OSDWebConstants.OSD_YET_TO_REPLICATE_APPS, customerID, isReplicationPending);
    }

    /** True when no remote office has its distribution server ready for OSD (DS_STATUS 1). */
    public void showOSDRemoteOfficeNotAvailMsg(HttpServletRequest request) {
        try {
            DataObject dsDO = getPersistence().get("OSDDSDetails", new Criteria(Column.getColumn("OSDDSDetails", "DS_STATUS"), Integer.valueOf(1), 0));
            // The flag is set only after the query succeeds; if the query throws, the attribute
            // stays unset.
            request.setAttribute("showOSDRemoteOfficeNotAvailMsg", dsDO.isEmpty());
        } catch (Exception e) {
            osdLogger.log(Level.WARNING, "Caught exception while checking the OSD remote offices : ", e);
        }
    }

    /**
     * Collects the dashboard's message attributes: licence and trial notices from OSDUtil, then
     * the feature message and the domain credential box from this class.
     */
    public void setOSDDashboardMessages(HttpServletRequest request, Long loginID, Long customerID) {
        OSDUtil.getInstance().licenseCheck(request, customerID);
        OSDUtil.getInstance().trialLicenseMsg(request, customerID);
        setOSDFeatureReqMsg(request);
        showDomainsWithoutCredentialMsgBox(request, customerID);
    }

    /**
     * Collects the home page's four message boxes; each publishes its own attributes on the same
     * request.
     */
    public void setOSDHomePageMessages(HttpServletRequest request, Long loginID, Long customerID) {
        showFeatureRequestMsgBox(request, customerID);
        setServerIPMediaVersionMessage(request, customerID);
        showDomainsWithoutCredentialMsgBox(request, customerID);
        showOSDAppReplicationMsgBox(request, customerID);
    }

    /**
     * The getting-started steps (a repository, an image, a template, a deployment) with whether
     * each is done, and whether the panel shows: not when all are done or the user closed it.
     */
    public void setGettingStarted(HttpServletRequest request) {
        Map<String, Boolean> steps = getGettingStartedSteps();
        // containsValue(FALSE) means some step is not done. If the step check failed before
        // putting anything, the map is empty, counts as all done, and the panel is hidden. For
        // example, with repository and image done but template and deployment not, isAllDone is
        // false and the panel shows unless the user closed it.
        boolean isAllDone = !steps.containsValue(Boolean.FALSE);
        request.setAttribute(OSDWebConstants.OSD_GETTING_STARTED, steps);
        request.setAttribute(OSDWebConstants.GETTING_STARTED_DISPLAYED, !isAllDone && !isUserParameterSet(OSDWebConstants.GETTING_STARTED_USER_CLOSED));
    }

    /**
     * Answers the getting-started panel with its state as JSON; the parameter close=true first
     * records that the user closed it.
     */
    public ActionForward showGettingStarted(ActionMapping mapping, ActionForm form, HttpServletRequest request, HttpServletResponse response) {
        try {
            // Only a close value of "true", in any case, records the flag; a missing parameter
            // parses as false.
            if (Boolean.parseBoolean(request.getParameter("close"))) {
                // Written before setGettingStarted runs, so this same answer already reports
                // isDisplayed as false.
                SyMUtil.updateUserParameter(ApiFactoryProvider.getAuthUtilAccessAPI().getUserID(), OSDWebConstants.GETTING_STARTED_USER_CLOSED, "true");
            }
            setGettingStarted(request);
            JSONObject gettingStarted = new JSONObject();
            // Rebuilt from the map setGettingStarted just stored, holding one boolean per step.
            gettingStarted.put("steps", new JSONObject((Map) request.getAttribute(OSDWebConstants.OSD_GETTING_STARTED)));
            gettingStarted.put("isDisplayed", request.getAttribute(OSDWebConstants.GETTING_STARTED_DISPLAYED));
            response.setContentType("application/json");
            response.getWriter().print(gettingStarted.toString());
        } catch (Exception e) {
            osdLogger.log(Level.WARNING, "Caught exception while showing getting started : ", e);
        }
        // Null tells Struts not to forward, since the answer has been written to the response;
        // after a failure nothing is written.
        return null;
    }

    /** The remote office with its replication policy, as JSON text ("{}" when not found). */
    public String getOSDRODetailsForModify(Long remoteOfficeID) {
        JSONObject remoteOfficeDetails = new JSONObject();
        try {
            // Looked up by branch office ID; the first BranchOfficeDetails row and the first
            // ReplicationPolicyDetails row are read below.
            DataObject remoteOfficeDO = DCOSDUtil.getInstance().getOSDRemoteOfficeDetailsDO(
                    new Criteria(Column.getColumn("BranchOfficeDetails", "BRANCH_OFFICE_ID"), remoteOfficeID, 0));
            if (remoteOfficeDO != null && !remoteOfficeDO.isEmpty()) {
                Row branchOfficeRow = remoteOfficeDO.getFirstRow("BranchOfficeDetails");
                Row policyRow = remoteOfficeDO.getFirstRow("ReplicationPolicyDetails");
                remoteOfficeDetails.put("BRANCH_OFFICE_ID", branchOfficeRow.get("BRANCH_OFFICE_ID"));
                remoteOfficeDetails.put("BRANCH_OFFICE_NAME", branchOfficeRow.get("BRANCH_OFFICE_NAME"));
                // Columns are copied under their own names, and null values leave their keys out.
                // If there is no policy row, this loop throws and the answer keeps only the branch
                // office fields.
                for (String column : new String[]{"POLICY_ID", "POLICY_NAME", "DATA_TRANSFER_RATE", "REP_DAYS_OF_WEEK", "REP_WINDOW_START_TIME", "REP_WINDOW_END_TIME"}) {
                    remoteOfficeDetails.put(column, policyRow.get(column));
                }
            }
        } catch (Exception e) {
            osdLogger.log(Level.WARNING, "Caught exception while getting remote office " + remoteOfficeID + " for modify : ", e);
        }
        // Returned even after a failure, holding whatever was put before it.
        return remoteOfficeDetails.toString();
    }

    /** The images kept in the repository, as a JSON array text. */
    public String getRepositoryFiles(Long repositoryID) {
        JSONArray images = new JSONArray();
        try {
            DataObject imageDO = getPersistence().get("ImageDetails", new Criteria(Column.getColumn("ImageDetails", "IMAGE_LOCATION_ID"), repositoryID, 0));
            Iterator<Row> imageRows = imageDO.getRows("ImageDetails");
            while (imageRows.hasNext()) {
                Row imageRow = imageRows.next();
                JSONObject image = new JSONObject();
                image.put("IMAGE_ID", imageRow.get("IMAGE_ID"));
                image.put("IMAGE_NAME", imageRow.get("IMAGE_NAME"));
                image.put("IMAGE_STATUS", imageRow.get("IMAGE_STATUS"));
                Object imageSize = imageRow.get("IMAGE_SIZE");
                // A missing size shows as "--"; otherwise the byte count is turned into text by
                // OSDUtil.getSizeString. A non-numeric value throws, and the array returned then
                // holds only the images before it.
                image.put("IMAGE_SIZE", imageSize == null ? "--" : OSDUtil.getInstance().getSizeString(Long.parseLong(imageSize.toString()), true));
                images.put(image);
            }
        } catch (Exception e) {
            osdLogger.log(Level.WARNING, "Caught exception while getting the files of repository " + repositoryID + " : ", e);
        }
        return images.toString();
    }

    // Sets the message's properties as a request attribute; when show is given, the message is
    // first unhidden (true) or hidden (false) for the customer.
    private void setMessage(HttpServletRequest request, String messageName, String attributeName, Long customerID, Boolean show) {
        try {
            MessageProvider messageProvider = MessageProvider.getInstance();
            // Comparing with Boolean.TRUE and Boolean.FALSE avoids unboxing null, so a null show
            // leaves the hidden state unchanged.
            if (Boolean.TRUE.equals(show)) {
                messageProvider.unhideMessage(messageName, customerID);
            } else if (Boolean.FALSE.equals(show)) {
                messageProvider.hideMessage(messageName, customerID);
            }
            Properties messageProperties = messageProvider.getPropertiesList(messageName, null, customerID, request);
            // A null result leaves any earlier value of the attribute in place.
            if (messageProperties != null) {
                request.setAttribute(attributeName, messageProperties);
            }
        } catch (Exception e) {
            osdLogger.log(Level.WARNING, "Caught exception while setting the message " + messageName + " : ", e);
        }
    }

    private boolean isUserParameterSet(String parameterName) {
        try {
            Object value = SyMUtil.getUserParameter(ApiFactoryProvider.getAuthUtilAccessAPI().getUserID(), parameterName);
            // Only the text "true", in any case, counts as set; null or any other value does not.
            return value != null && Boolean.parseBoolean(value.toString());
        } catch (Exception e) {
            osdLogger.log(Level.WARNING, "Caught exception while reading the user parameter " + parameterName + " : ", e);
            // A failed read counts as not set, so the feature message and the getting-started
            // panel fall back to showing.
            return false;
        }
    }

    private Map<String, Boolean> getGettingStartedSteps() {
        // LinkedHashMap keeps the step order repository, image, template, deployment in the
        // request attribute.
        Map<String, Boolean> steps = new LinkedHashMap<String, Boolean>();
        try {
            // A repository counts only when STORAGE_TYPE is 0 and STATUS is 0 together.
            Criteria repositoryCriteria = new Criteria(Column.getColumn("ShareRepository", "STORAGE_TYPE"), Integer.valueOf(0), 0);
            repositoryCriteria = repositoryCriteria.and(new Criteria(Column.getColumn("ShareRepository", "STATUS"), Integer.valueOf(0), 0));
            // Each step is true when at least one row matches its status value.
            steps.put("repositoryAdded", !getPersistence().get("ShareRepository", repositoryCriteria).isEmpty());
            steps.put("imageCreated", !getPersistence().get("ImageDetails",
                    new Criteria(Column.getColumn("ImageDetails", "IMAGE_STATUS"), Integer.valueOf(1), 0)).isEmpty());
            steps.put("templateCreated", !getPersistence().get("DeploymentTemplate",
                    new Criteria(Column.getColumn("DeploymentTemplate", "STATUS"), Integer.valueOf(1), 0)).isEmpty());
            steps.put("deploymentCompleted", !getPersistence().get("DeploymentDetails",
                    new Criteria(Column.getColumn("DeploymentDetails", "DEPLOYMENT_STATUS"), Integer.valueOf(1), 0)).isEmpty());
        } catch (Exception e) {
            // Steps after the failing query are missing from the map instead of being false.
            osdLogger.log(Level.WARNING, "Caught exception while checking the getting started steps : ", e);
        }
        return steps;
    }

    // ManagedDomain with its Resource row and, where there is one, its credential relation.
    private DataObject getManagedDomainDO(Long customerID) throws Exception {
        // The DataObject holds rows of all three tables, which the two domain methods then match
        // up by RESOURCE_ID.
        SelectQuery query = new SelectQueryImpl(Table.getTable("ManagedDomain"));
        // Inner join, so a domain appears only together with its Resource row.
        query.addJoin(new Join("ManagedDomain", "Resource", new String[]{"RESOURCE_ID"}, new String[]{"RESOURCE_ID"}, Join.INNER_JOIN));
        // Left join, so domains that have no credential relation are kept.
        query.addJoin(new Join("ManagedDomain", "ManagedDomainCredentialRel", new String[]{"RESOURCE_ID"}, new String[]{"DOMAINRESOURCE_ID"}, Join.LEFT_JOIN));
        query.addSelectColumn(new Column(null, "*"));
        // Without a customer ID, the domains of every customer are returned.
        if (customerID != null) {
            query.setCriteria(new Criteria(Column.getColumn("Resource", "CUSTOMER_ID"), customerID, 0));
        }
        return getPersistence().get(query);
    }

    private String getDomainName(DataObject domainDO, Row domainRow) throws Exception {
        Row resourceRow = domainDO.getRow("Resource", new Criteria(Column.getColumn("Resource", "RESOURCE_ID"), domainRow.get("RESOURCE_ID"), 0));
        // Falls back to the domain's RESOURCE_ID as text when no Resource row matches.
        return resourceRow == null ? String.valueOf(domainRow.get("RESOURCE_ID")) : String.valueOf(resourceRow.get("NAME"));
    }

    private boolean isLocalAddress(String ipAddress) {
        try {
            // Checks every address of every interface, loopback included, against the stored IP.
            for (NetworkInterface networkInterface : Collections.list(NetworkInterface.getNetworkInterfaces())) {
                for (InetAddress address : Collections.list(networkInterface.getInetAddresses())) {
                    // Compared as text with getHostAddress; ignoring case lets IPv6 hex digits
                    // match in either case.
                    if (ipAddress.equalsIgnoreCase(address.getHostAddress())) {
                        return true;
                    }
                }
            }
        } catch (Exception e) {
            osdLogger.log(Level.WARNING, "Caught exception while reading the addresses of this machine : ", e);
            // If the addresses cannot be read, the IP is treated as local, so the IP-change
            // message stays hidden instead of being shown because of the error.
            return true;
        }
        return false;
    }

    private Persistence getPersistence() {
        // Every query in this class goes through OSDUtil's Persistence.
        return OSDUtil.getInstance().getPersistence();
    }
}
