/*
 * Runs read-only lookups over OSDResource and AgentCommunicationError through the persistence
 * handed out by OSDCommonUtil. Each of the three resource methods takes a Criteria built by the
 * caller. It attaches that Criteria to a query rooted at OSDResource with a fixed set of joins,
 * selects every column and sorts on OSD_RESOURCE_ID. The two communication-error helpers build
 * their own Criteria and pass it to getResourceCommunicationErrorDO. Every lookup logs a
 * DataAccessException and returns null instead of throwing, so callers must check the result for
 * null.
 */
package com.me.osd.common.core;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.SortColumn;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.me.osd.common.utils.OSDCommonUtil;

import java.util.logging.Level;
import java.util.logging.Logger;

public class ResourceUtil {

    Logger osdLogger = Logger.getLogger("OSDLogger");
    private static ResourceUtil resourceUtil = null;

    private ResourceUtil() {

    }

    /**
     * Creates the instance on the first call and returns that same object on later calls. The
     * constructor is private, so this is the only way to get one.
     */
    public static ResourceUtil getInstance() {
        resourceUtil = (resourceUtil == null) ? new ResourceUtil() : resourceUtil;
        return resourceUtil;
    }

    /**
     * Returns OSDResource rows matching the criteria, together with their
     * OSDResourceBranchOfficeRel and ResourceCredentialMapping rows, or null if the query fails.
     * The two joins use different join type codes, 2 and 1. getResourceDetailsDO uses code 1 for
     * every join.
     */
    public DataObject getResourceDO( Criteria criteria) {
        DataObject resourceDO = null;
        try {
            SelectQuery query = new SelectQueryImpl(Table.getTable("OSDResource"));
            query.addJoin(new Join("OSDResource", "OSDResourceBranchOfficeRel",
                    new String[]{"OSD_RESOURCE_ID"}, new String[]{"OSD_RESOURCE_ID"}, 2));
            query.addJoin(new Join("OSDResource", "ResourceCredentialMapping",
                    new String[]{"OSD_RESOURCE_ID"}, new String[]{"OSD_RESOURCE_ID"}, 1));
            query.addSelectColumn(new Column(null, "*"));
            query.addSortColumn(new SortColumn(Column.getColumn("OSDResource", "OSD_RESOURCE_ID"), false));

            query.setCriteria(criteria);

            resourceDO = OSDCommonUtil.getInstance().getPersistence().get(query);
        } catch (DataAccessException ex) {
            osdLogger.log(Level.WARNING, "Exception occurred while getting Resource DO", ex);
        }

        return resourceDO;
    }

    /**
     * Has the same shape as getResourceDO but joins only ImagingAgentInstalled. The result holds
     * OSDResource rows with their ImagingAgentInstalled rows under the caller's criteria, or null
     * on DataAccessException.
     */
    public DataObject getNonImagedInstalledResourceDO( Criteria criteria) {
        DataObject resourceDO = null;
        try {
            SelectQuery query = new SelectQueryImpl(Table.getTable("OSDResource"));
            query.addJoin(new Join("OSDResource", "ImagingAgentInstalled",
                    new String[]{"OSD_RESOURCE_ID"}, new String[]{"OSD_RESOURCE_ID"}, 2));
            query.addSelectColumn(new Column(null, "*"));
            query.addSortColumn(new SortColumn(Column.getColumn("OSDResource", "OSD_RESOURCE_ID"), false));

            query.setCriteria(criteria);

            resourceDO = OSDCommonUtil.getInstance().getPersistence().get(query);
        } catch (DataAccessException ex) {
            osdLogger.log(Level.WARNING, "Exception occurred while getting Non Imaged Installed Resource DO", ex);
        }

        return resourceDO;
    }
    
    /**
     * This is the widest resource query, and every join in it uses join type code 1. Branch
     * office, credential mapping and image-computer mapping are joined off OSDResource.
     */
    public DataObject getResourceDetailsDO( Criteria criteria) {
        DataObject resourceDO = null;
        try {
            SelectQuery query = new SelectQueryImpl(Table.getTable("OSDResource"));
            query.addJoin(new Join("OSDResource", "OSDResourceBranchOfficeRel",
                    new String[]{"OSD_RESOURCE_ID"}, new String[]{"OSD_RESOURCE_ID"}, 1));
            query.addJoin(new Join("OSDResource", "ResourceCredentialMapping",
                    new String[]{"OSD_RESOURCE_ID"}, new String[]{"OSD_RESOURCE_ID"}, 1));
            query.addJoin(new Join("OSDResource", "OSDImageComputerMapping",
                    new String[]{"OSD_RESOURCE_ID"}, new String[]{"OSD_RESOURCE_ID"}, 1));
            // Manufacturer and Model are keyed by MANUFACTURER_ID and MODEL_ID of
            // OSDImageComputerMapping, not of OSDResource, so they are chained through that
            // mapping join.
            query.addJoin(new Join("OSDImageComputerMapping", "Manufacturer",
                    new String[]{"MANUFACTURER_ID"}, new String[]{"MANUFACTURER_ID"}, 1));
            query.addJoin(new Join("OSDImageComputerMapping", "Model",
                    new String[]{"MODEL_ID"}, new String[]{"MODEL_ID"}, 1));
            query.addSelectColumn(new Column(null, "*"));
            query.addSortColumn(new SortColumn(Column.getColumn("OSDResource", "OSD_RESOURCE_ID"), false));

            query.setCriteria(criteria);

            resourceDO = OSDCommonUtil.getInstance().getPersistence().get(query);
        } catch (DataAccessException ex) {
            osdLogger.log(Level.WARNING, "Exception occurred while getting Resource details DO", ex);
        }

        return resourceDO;
    }

    /**
     * Reads AgentCommunicationError rows directly by table name with the given criteria, with no
     * joins and no sorting. Both helpers below build their criteria for this method.
     */
    public DataObject getResourceCommunicationErrorDO( Criteria criteria) {
        DataObject resourceDO = null;
        try {
            resourceDO = OSDCommonUtil.getInstance().getPersistence().get("AgentCommunicationError", criteria);
        } catch (DataAccessException ex) {
            osdLogger.log(Level.WARNING, "Exception occurred while getting Resource communication error DO", ex);
        }

        return resourceDO;
    }

    public DataObject getResourceCommunicationErrorDOForInstallation(Long resourceID, Long initiatedTime) {
        Criteria installationStatus = new Criteria(Column.getColumn("AgentCommunicationError", "STATUS_ID"), Integer.valueOf(1), QueryConstants.EQUAL);
        // The two status checks are combined into one OR group before being ANDed with the
        // resource id. So a row must belong to this resource and have status 1 or 2. For example,
        // resource 10 with status 2 matches, but resource 11 with status 1 does not.
        installationStatus = installationStatus.or(new Criteria(Column.getColumn("AgentCommunicationError", "STATUS_ID"), Integer.valueOf(2), QueryConstants.EQUAL));
        Criteria criteria = new Criteria(Column.getColumn("AgentCommunicationError", "OSD_RESOURCE_ID"), resourceID, QueryConstants.EQUAL);
        criteria = criteria.and(installationStatus);
        // UPDATED_TIME is compared with initiatedTime using operator code 5, which further limits
        // the rows by their update time.
        criteria = criteria.and(new Criteria(Column.getColumn("AgentCommunicationError", "UPDATED_TIME"), initiatedTime, 5));

        return getResourceCommunicationErrorDO(criteria);
    }

    /**
     * Works like the installation lookup but with the single status value 3. The filter is
     * resource id AND status 3 AND the same UPDATED_TIME comparison with initiatedTime.
     */
    public DataObject getResourceCommunicationErrorDOForDiskInfo(Long resourceID, Long initiatedTime) {
        Criteria criteria = new Criteria(Column.getColumn("AgentCommunicationError", "OSD_RESOURCE_ID"), resourceID, QueryConstants.EQUAL);
        criteria = criteria.and(new Criteria(Column.getColumn("AgentCommunicationError", "STATUS_ID"), Integer.valueOf(3), QueryConstants.EQUAL));
        criteria = criteria.and(new Criteria(Column.getColumn("AgentCommunicationError", "UPDATED_TIME"), initiatedTime, 5));

        return getResourceCommunicationErrorDO(criteria);
    }
}
