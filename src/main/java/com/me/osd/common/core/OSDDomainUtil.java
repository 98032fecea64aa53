/*
 * Lazily created singleton with persistence reads for domain credentials and domain OUs.
 * getUserCredentialCriteria builds an optional per-user filter that can be passed to
 * getDomainCredentialDO, which adds its own status filter and runs a joined query. Each
 * DataAccessException path logs a warning and returns null, so callers must be ready for a null
 * DataObject.
 */
package com.me.osd.common.core;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.me.devicemanagement.framework.server.authentication.DMUserHandler;
import com.me.ems.framework.uac.api.v1.model.User;
import com.me.osd.common.utils.OSDCommonUtil;

import java.util.logging.Level;
import java.util.logging.Logger;

public class OSDDomainUtil {

	private static Logger osdLogger = Logger.getLogger("OSDLogger");
	private static OSDDomainUtil osdDomainUtil = null;

	private OSDDomainUtil() {
	}

	public static OSDDomainUtil getInstance() {
		// Created on the first call and returned again afterwards; the private constructor stops
		// other classes from making their own.
		osdDomainUtil = (osdDomainUtil == null) ? new OSDDomainUtil() : osdDomainUtil;
		return osdDomainUtil;
	}
	
	public DataObject getDomainCredentialDO(Criteria criteria){
		DataObject credentialDO = null;  
		
		try {
			SelectQuery query = new SelectQueryImpl(Table.getTable("Credential"));
			query.addJoin(new Join("Credential","ManagedDomainCredentialRel", new String[] {"CREDENTIAL_ID"},new String[] {"CREDENTIAL_ID"},Join.INNER_JOIN));  
			query.addJoin(new Join("ManagedDomainCredentialRel","ManagedDomain", new String[] {"DOMAINRESOURCE_ID"},new String[] {"RESOURCE_ID"},Join.INNER_JOIN));			
			query.addJoin(new Join("ManagedDomain","Resource", new String[] {"RESOURCE_ID"},new String[] {"RESOURCE_ID"},Join.INNER_JOIN));
			// A left join, so credentials with no user mapping still appear unless a USER_ID
			// filter is applied, since a missing mapping cannot equal a user ID.
			query.addJoin(new Join("Credential","UserCredentialMapping", new String[] {"CREDENTIAL_ID"},new String[] {"CREDENTIAL_ID"},Join.LEFT_JOIN));
			
			// only active credentials
			Criteria activeCredentialCriteria = new Criteria(Column.getColumn("Credential", "CRD_STATUS"), 1, QueryConstants.EQUAL);
			// With no caller criteria the query filters only on CRD_STATUS = 1; otherwise that
			// filter is ANDed on, so the status check is never dropped.
			criteria = (criteria != null) ? criteria.and(activeCredentialCriteria) : activeCredentialCriteria;
			
			query.setCriteria(criteria);
			query.addSelectColumn(new Column(null, "*"));
			
			credentialDO = (DataObject) OSDCommonUtil.getInstance().getPersistence().get(query); 
		} catch (DataAccessException e) {
			osdLogger.log(Level.WARNING,"Exception occurred while get Credential DO",e);
		}
		
		return credentialDO;
	}
	
	public Criteria getUserCredentialCriteria(User user) {
		Criteria criteria = null;
		// A null user or an admin gets null, meaning no per-user restriction, so
		// getDomainCredentialDO returns all active credentials. Any other user is limited to
		// credentials mapped to their user ID.
		if( user !=null && !(DMUserHandler.isUserInAdminRole((user.getLoginID()))) ) {
			criteria = new Criteria(Column.getColumn("UserCredentialMapping", "USER_ID"), user.getUserID(), QueryConstants.EQUAL);
		}
		return criteria;
	}

	public DataObject getDomainOUDO(Criteria criteria) {
		DataObject domainOUDO = null;
		
		try {
			domainOUDO = (DataObject) OSDCommonUtil.getInstance().getPersistence().get("DomainOU", criteria);
		} catch (DataAccessException e) {
			osdLogger.log(Level.WARNING,"Exception occurred while getting Domain OU DO",e);
		}
		
		return domainOUDO;
	}
	
	public DataObject getDomainOUDO(String ouName, String distinguishedName) {
		try {
		
			Criteria criteria = new Criteria(Column.getColumn("DomainOU", "OU_LABEL_NAME"), ouName, QueryConstants.EQUAL, false);
			criteria = criteria.and(new Criteria(Column.getColumn("DomainOU", "OU_DISTINGUISHED_NAME"), distinguishedName, QueryConstants.EQUAL, false));
			
			// The overload already catches DataAccessException, so this catch sees other
			// exceptions, such as those raised while building the criteria, and logs them before
			// rethrowing the same exception.
			return getDomainOUDO(criteria);
		}
		catch(Exception e) {
			osdLogger.log(Level.WARNING,"Exception occurred while getting Domain OU DO",e);
			throw e;
		}
	}

}
