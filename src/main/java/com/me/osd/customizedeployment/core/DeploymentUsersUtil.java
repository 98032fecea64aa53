/*
 * Reads, adds and deletes deployment users and reads domain user accounts, using the persistence
 * object from OSDCommonUtil. The Criteria getters log a DataAccessException and return null. The
 * name getters build matches over several columns, delegate to those getters, and log and rethrow
 * runtime exceptions. Adding a user writes one DeploymentUsers row built from a map and returns
 * the saved object. The only state is the lazily created single instance.
 */
package com.me.osd.customizedeployment.core;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.me.osd.common.utils.OSDCommonUtil;

import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

public class DeploymentUsersUtil{
	private static Logger osdLogger = Logger.getLogger("OSDLogger");
	private static DeploymentUsersUtil deploymentUsersUtil = null;

	private DeploymentUsersUtil(){

	}

	/**
	 * Creates the instance on the first call and reuses it on every later call.
	 */
	public static DeploymentUsersUtil getInstance(){
		deploymentUsersUtil = (deploymentUsersUtil == null) ? new DeploymentUsersUtil() : deploymentUsersUtil;
		return deploymentUsersUtil;
	}

	public DataObject getDeploymentUsersDO(Criteria criteria){
		DataObject deploymentUsersDO = null;
		try{
			deploymentUsersDO = OSDCommonUtil.getInstance().getPersistence().get("DeploymentUsers", criteria);
		}catch(DataAccessException e){
			osdLogger.log(Level.WARNING, "Exception occurred while getting DeploymentUsers DO", e);
		}
		return deploymentUsersDO;
	}

	/**
	 * User name, group name and DEPLOYMENT_USER_STATUS equal to 1 must all match. The trailing
	 * false on the two name conditions is passed to Criteria unchanged. A null result comes from a
	 * failed read.
	 */
	public DataObject getDeploymentUsersDO(String userName, String groupName){
		try{
			Criteria criteria = new Criteria(Column.getColumn("DeploymentUsers", "USER_NAME"), userName, 0, false);
			criteria = criteria.and(new Criteria(Column.getColumn("DeploymentUsers", "GROUP_NAME"), groupName, 0, false));
			criteria = criteria.and(new Criteria(Column.getColumn("DeploymentUsers", "DEPLOYMENT_USER_STATUS"), Integer.valueOf(1), 0));
			return getDeploymentUsersDO(criteria);
		}catch(Exception e){
			osdLogger.log(Level.WARNING, "Exception occurred while getting DeploymentUsers DO", e);
			// No checked exception can arise in this try block, so rethrowing Exception compiles
			// without a throws clause and passes on only runtime exceptions.
			throw e;
		}
	}

	/**
	 * Reads the map keys userName, password, groupName and isPasswordComplexityEnabled, and stores
	 * the password value exactly as it is given.
	 */
	public DataObject addUser(Map userMap) throws Exception{
		DataObject userDO = null;
		try{
			userDO = OSDCommonUtil.getInstance().getPersistence().constructDataObject();
			Row userRow = new Row("DeploymentUsers");
			userRow.set("USER_NAME", userMap.get("userName"));
			userRow.set("PASSWORD",userMap.get("password"));
			userRow.set("GROUP_NAME",userMap.get("groupName"));
			// A new user always starts with status 1, the same value the name lookup above filters
			// on.
			userRow.set("DEPLOYMENT_USER_STATUS",1);
			// toString is called on the map value, so a missing key throws NullPointerException,
			// which is not caught here. parseBoolean gives 1 only for "true" in any letter case:
			// for example, "TRUE" gives 1 and "yes" gives 0.
			int passwordComplexityEnabledStatus = Boolean.parseBoolean(userMap.get("isPasswordComplexityEnabled").toString()) ? 1 : 0;
			userRow.set("PASSWORD_COMLPEXITY", passwordComplexityEnabledStatus);
			userDO.addRow(userRow);
			// The returned DataObject is the same object that was passed to add.
			OSDCommonUtil.getInstance().getPersistence().add(userDO);
		}catch(DataAccessException e){
			osdLogger.log(Level.WARNING, "Exception occurred while adding Deployment User.", e);
			throw e;
		}
		return userDO;
	}

	/**
	 * Deletes by DEPLOYMENT_USER_ID. TRUE means the delete call returned without a
	 * DataAccessException, FALSE means one was logged, and any other exception propagates.
	 */
	public Boolean deleteDeploymentUser(Long userID){
		try{
			Criteria criteria = new Criteria(Column.getColumn("DeploymentUsers", "DEPLOYMENT_USER_ID"),userID, 0);
			OSDCommonUtil.getInstance().getPersistence().delete(criteria);
			return Boolean.TRUE;
		}catch(DataAccessException e){
			osdLogger.log(Level.WARNING, "Exception occurred while deleting Deployment User", e);
		}
		return Boolean.FALSE;
	}

//Domain user methods

	public DataObject getDomainUsersDO(Criteria criteria) {
        DataObject domainUsersDO = null;
        try {
            // Unlike the deployment-user lookups, domain account lookups apply no status filter.
            domainUsersDO = OSDCommonUtil.getInstance().getPersistence().get("DomainUserAccounts", criteria);
        } catch (DataAccessException e) {
            osdLogger.log(Level.WARNING, "Exception occurred while getting Domain Users DO", e);
        }
        return domainUsersDO;
    }

    /**
     * Account name, group name, DOMAIN_NAME and DOMAIN_DNS_NAME must all match. Failures behave as
     * in the deployment-user name lookup: null on a read error, and runtime exceptions logged and
     * rethrown.
     */
    public DataObject getDomainUsersDO(String userName, String groupName, String domainName, String adDomainName) {
        try {
            Criteria criteria = new Criteria(Column.getColumn("DomainUserAccounts", "USER_ACCOUNT_NAME"), userName, 0, false);
            criteria = criteria.and(new Criteria(Column.getColumn("DomainUserAccounts", "USER_ACCOUNT_GROUP_NAME"), groupName, 0, false));
            criteria = criteria.and(new Criteria(Column.getColumn("DomainUserAccounts", "DOMAIN_NAME"), domainName, 0, false));
            criteria = criteria.and(new Criteria(Column.getColumn("DomainUserAccounts", "DOMAIN_DNS_NAME"), adDomainName, 0, false));
            return getDomainUsersDO(criteria);
        } catch (Exception e) {
            osdLogger.log(Level.WARNING, "Exception occurred while getting Domain Users DO", e);
            throw e;
        }
    }
}
