/*
 * Reads deployment and driver records through the persistence layer from OSDCommonUtil: each
 * method builds one SelectQuery rooted at DeploymentDetails or DeploymentDriverDetails, adds joins
 * to related tables, selects every column, filters by an ID or a caller's Criteria and returns the
 * matched rows as one DataObject. The methods differ mainly in which joins they add, from the
 * plain MAC address join to the wide status query over post-deployment and profile-restore tables.
 * Callers take the shared instance from getInstance and must expect null back, since a
 * DataAccessException is logged and not rethrown.
 */
package com.me.osd.deployment.core;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.me.osd.common.utils.OSDCommonUtil;

import java.util.logging.Level;
import java.util.logging.Logger;

public class DeploymentUtil {
  
  /**
   * Every failure in this class is logged here at WARNING together with its exception.
   */
  private static Logger osdLogger = Logger.getLogger("OSDLogger");
  
  private static DeploymentUtil deploymentUtil = null;
  
  private DeploymentUtil() {
    
  }

  /**
   * Creates the instance on the first call; later calls return that same object, which holds no
   * state of its own.
   */
  public static DeploymentUtil getInstance() {
    deploymentUtil = (deploymentUtil == null) ? new DeploymentUtil() : deploymentUtil;
    return deploymentUtil;
  }
  
  /**
   * Joins DeploymentDriverDetails to AdditionalDriverDetails on DRIVER_ID with join type 1; a null
   * driverID sets a null criteria instead of a DRIVER_ID match, so the query is built without an
   * ID filter.
   */
  public DataObject getDeploymentDriverDetailsDO(Long driverID) {
    DataObject driverDO = null;
    try {
      SelectQuery query = new SelectQueryImpl(new Table("DeploymentDriverDetails"));
      query.addJoin(new Join("DeploymentDriverDetails", "AdditionalDriverDetails",
          new String[] { "DRIVER_ID" }, new String[] { "DRIVER_ID" }, 1));
      query.addSelectColumn(new Column(null, "*"));
      Criteria criteria = null;
      if (driverID != null) {
        criteria = new Criteria(Column.getColumn("DeploymentDriverDetails",
            "DRIVER_ID"), driverID, 0);
      }
      query.setCriteria(criteria);
      // On a DataAccessException driverDO stays null, so the caller receives null and must check
      // for it.
      driverDO = OSDCommonUtil.getInstance().getPersistence().get(query);
    } catch (DataAccessException e) {
      osdLogger.log(Level.WARNING, "Caught exception in getDriverDetailsDO", e);
    }
    return driverDO;
  }
  
  /**
   * Wraps the Criteria overload with a DEPLOYMENT_ID match using comparator 0, as every ID match
   * in this class does; it catches any Exception, so a runtime failure from the inner query also
   * ends as a logged warning and a null result.
   */
  public DataObject getDeploymentDetailsDO(Long deploymentID){
    DataObject deploymentDO = null;
    try {
      Criteria criteria = new Criteria(Column.getColumn("DeploymentDetails", "DEPLOYMENT_ID"), deploymentID, 0);
      deploymentDO = getDeploymentDetailsDO(criteria);
    } catch (Exception e) {
      osdLogger.log(Level.WARNING, "Exception occurred while getting Deployment DO...", e);
    }
    return deploymentDO;
  }
  
  public DataObject getDeploymentDetailsDO(Criteria criteria) {
    DataObject deploymentDO = null;
    try {
      
      // Only the MAC address join is added, with join type 2, so the result holds
      // DeploymentDetails and DeployedMACAddresses rows for whatever criteria the caller passes.
      SelectQuery query = new SelectQueryImpl(Table.getTable("DeploymentDetails"));
      query.addJoin(new Join("DeploymentDetails", "DeployedMACAddresses", new String[]{ "MAC_ADDRESS_ID" }, new String[]{ "MAC_ADDRESS_ID" }, 2));      
      query.setCriteria(criteria);
      query.addSelectColumn(Column.getColumn(null, "*"));
      deploymentDO = OSDCommonUtil.getInstance().getPersistence().get(query);
    } catch (DataAccessException e) {
      osdLogger.log(Level.WARNING, "Exception occurred while getting Deployment DO...", e);
    }
    return deploymentDO;
  }

  public DataObject getDeploymentDO(Long deploymentID) {
    DataObject deploymentDO = null;
    try {
      SelectQuery query = new SelectQueryImpl(new Table("DeploymentDetails"));
      
      query.addJoin(new Join("DeploymentDetails","DeployedMACAddresses",new String[]{"MAC_ADDRESS_ID"},new String[]{"MAC_ADDRESS_ID"},2));
      // Adds audit-mapping and computer-mapping joins of type 1, keyed on DEPLOYMENT_ID and
      // MAC_ADDRESS_ID, to the same MAC address join used above.
      query.addJoin(new Join("DeploymentDetails", "OSDTaskToAuditMapping", new String[]{"DEPLOYMENT_ID"}, new String[]{"DEPLOYMENT_ID"}, 1));
      query.addJoin(new Join("DeploymentDetails", "MacAddrComputerMapping", new String[]{"MAC_ADDRESS_ID"}, new String[]{"MAC_ADDRESS_ID"}, 1));
      // Manufacturer and Model join from MacAddrComputerMapping rather than DeploymentDetails, so
      // they are added after that table enters the query.
      query.addJoin(new Join("MacAddrComputerMapping", "Manufacturer", new String[]{"MANUFACTURER_ID"}, new String[]{"MANUFACTURER_ID"}, 1));
      query.addJoin(new Join("MacAddrComputerMapping", "Model", new String[] { "MODEL_ID" }, new String[] { "MODEL_ID" }, 1));
      
      query.addSelectColumn(new Column(null, "*"));
      Criteria criteria = new Criteria(Column.getColumn("DeploymentDetails",
          "DEPLOYMENT_ID"), deploymentID, 0);
      query.setCriteria(criteria);
      deploymentDO = OSDCommonUtil.getInstance().getPersistence().get(query);
    } catch (DataAccessException e) {
      osdLogger.log(Level.WARNING, "Exception occurred while getting Deployment DO...", e);
    }
    return deploymentDO;
  }

	public DataObject getCompleteDeploymentDO(Long deploymentID) {
		DataObject deploymentDO = null;
		try {
			SelectQuery query = new SelectQueryImpl(new Table("DeploymentDetails"));
			    	
		    // Walks DeploymentDetails to DeploymentTemplate, ImageDetails and OSDResource through
		    // type 2 joins, each keyed on the previous table's ID column.
		    query.addJoin(new Join("DeploymentDetails", "DeploymentTemplate", new String[]{"TEMPLATE_ID"}, new String[]{"TEMPLATE_ID"}, 2));
		    query.addJoin(new Join("DeploymentTemplate", "ImageDetails", new String[]{"IMAGE_ID"}, new String[]{"IMAGE_ID"}, 2));
		    query.addJoin(new Join("ImageDetails", "OSDResource", new String[]{"OSD_RESOURCE_ID"}, new String[]{"OSD_RESOURCE_ID"}, 2));
		    // Here Manufacturer and Model hang off OSDImageComputerMapping through type 1 joins,
		    // unlike getDeploymentDO, which reaches them through MacAddrComputerMapping.
		    query.addJoin(new Join("OSDResource", "OSDImageComputerMapping", new String[]{"OSD_RESOURCE_ID"}, new String[]{"OSD_RESOURCE_ID"}, 1));
		    query.addJoin(new Join("OSDImageComputerMapping", "Manufacturer", new String[]{"MANUFACTURER_ID"}, new String[]{"MANUFACTURER_ID"}, 1));
		    query.addJoin(new Join("OSDImageComputerMapping", "Model", new String[] { "MODEL_ID" }, new String[] { "MODEL_ID" }, 1));
		    
			query.addSelectColumn(new Column(null, "*"));
			Criteria criteria = new Criteria(Column.getColumn("DeploymentDetails",
					"DEPLOYMENT_ID"), deploymentID, 0);
			query.setCriteria(criteria);
			deploymentDO = OSDCommonUtil.getInstance().getPersistence().get(query);
		} catch (DataAccessException e) {
			osdLogger.log(Level.WARNING, "Exception occurred while getting Deployment DO...", e);
		}
		return deploymentDO;
	}

    public DataObject getDeploymentStatusDO(Long deploymentID) {
        DataObject deploymentDO = null;
        try {
            SelectQuery query = new SelectQueryImpl(new Table("DeploymentDetails"));
            // Gathers the progress view in one query: DeploymentTemplate and DeploymentInProgress
            // through type 2 joins, then branch office, error code and each PD table on
            // DEPLOYMENT_ID through type 1 joins.
            query.addJoin(new Join("DeploymentDetails", "DeploymentTemplate", new String[]{"TEMPLATE_ID"}, new String[]{"TEMPLATE_ID"}, 2));
            query.addJoin(new Join("DeploymentDetails", "DeploymentInProgress", new String[] { "DEPLOYMENT_ID" }, new String[] { "DEPLOYMENT_ID" }, 2));
            query.addJoin(new Join("DeploymentDetails", "DeploymentToBranchOfficeRel", new String[] { "DEPLOYMENT_ID" }, new String[] { "DEPLOYMENT_ID" }, 1));
            query.addJoin(new Join("DeploymentToBranchOfficeRel", "BranchOfficeDetails", new String[] { "BRANCH_OFFICE_ID" }, new String[] { "BRANCH_OFFICE_ID" }, 1));
            query.addJoin(new Join("DeploymentDetails", "DeploymentErrorCode", new String[] { "DEPLOYMENT_ID" }, new String[] { "DEPLOYMENT_ID" }, 1));
            query.addJoin(new Join("DeploymentDetails", "PDSIDChange", new String[] { "DEPLOYMENT_ID" }, new String[] { "DEPLOYMENT_ID" }, 1));
            query.addJoin(new Join("DeploymentDetails", "PDComputerNameChange", new String[] { "DEPLOYMENT_ID" }, new String[] { "DEPLOYMENT_ID" }, 1));
            query.addJoin(new Join("DeploymentDetails", "PDDomainChange", new String[] { "DEPLOYMENT_ID" }, new String[] { "DEPLOYMENT_ID" }, 1));
            query.addJoin(new Join("DeploymentDetails", "PDDomainOUManagement", new String[] { "DEPLOYMENT_ID" }, new String[] { "DEPLOYMENT_ID" }, 1));
            query.addJoin(new Join("DeploymentDetails", "PDUserManagement", new String[] { "DEPLOYMENT_ID" }, new String[] { "DEPLOYMENT_ID" }, 1));
            query.addJoin(new Join("DeploymentDetails", "PDDomainUserManagement", new String[] { "DEPLOYMENT_ID" }, new String[] { "DEPLOYMENT_ID" }, 1));
            query.addJoin(new Join("DeploymentDetails", "PDPackageManagement", new String[] { "DEPLOYMENT_ID" }, new String[] { "DEPLOYMENT_ID" }, 1));
            // The profile-restore chain runs PDUsmtRestore to USMTRestoreDetails, then to
            // RestoreUserProfileRel and its USMTRestoreInProgress, and to USMTRestoreErrorCode;
            // each link keys on a column of a table already joined, so these calls follow the
            // chain in order.
            query.addJoin(new Join("DeploymentDetails", "PDUsmtRestore", new String[] { "DEPLOYMENT_ID" }, new String[] { "DEPLOYMENT_ID" }, 1));
            query.addJoin(new Join("PDUsmtRestore", "USMTRestoreDetails", new String[] { "USMT_RESTORE_ID" }, new String[] { "USMT_RESTORE_ID" }, 1));
            query.addJoin(new Join("USMTRestoreDetails", "RestoreUserProfileRel", new String[] { "USMT_RESTORE_ID" }, new String[] { "USMT_RESTORE_ID" }, 1));
            query.addJoin(new Join("RestoreUserProfileRel", "USMTRestoreInProgress", new String[] { "USMT_RESTORE_USER_ID" }, new String[] { "USMT_RESTORE_USER_ID" }, 1));
            query.addJoin(new Join("USMTRestoreDetails", "USMTRestoreErrorCode", new String[] { "USMT_RESTORE_ID" }, new String[] { "USMT_RESTORE_ID" }, 1));
            query.addSelectColumn(new Column(null, "*"));
            Criteria criteria = new Criteria(Column.getColumn("DeploymentDetails", "DEPLOYMENT_ID"), deploymentID, 0);
            query.setCriteria(criteria);

            deploymentDO = OSDCommonUtil.getInstance().getPersistence().get(query);
        } catch (DataAccessException e) {
            osdLogger.log(Level.WARNING, "Exception occurred while getting Deployment DO...", e);
        }
        return deploymentDO;
    }

}
