/*
 * Reads package rows and their linked data from the persistence layer as DataObjects through one
 * lazily created shared instance. Single-ID and ID-list overloads build a PACKAGE_ID criteria and
 * hand it to a criteria-based method. The "active" variants also add an IS_DELETED not-equal-1
 * filter before querying. Database failures are logged to the shared logger and come back as null,
 * so callers must check for null. Runtime exceptions raised while the ID overloads build their
 * criteria are logged and rethrown.
 */
package com.me.osd.customizedeployment.core;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.me.osd.common.utils.OSDCommonUtil;

import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

public class ApplicationsUtil
{
	private static Logger osdLogger = Logger.getLogger("OSDLogger");
	/**
	 * Holds the instance created on the first getInstance call; it stays null until then.
	 */
	private static ApplicationsUtil applicationsUtil = null;
	
	private ApplicationsUtil() {}
	
	public static ApplicationsUtil getInstance()
	{
		// Creates the instance only when none exists yet, so every later call returns the same
		// object.
		applicationsUtil = (applicationsUtil == null) ? new ApplicationsUtil() : applicationsUtil;
		return applicationsUtil;
	}
	
	/**
	 * Reads every OSDPackage row matching the criteria, with no deleted-row filter; a
	 * DataAccessException is logged and yields null.
	 */
	public DataObject getApplicationsDO(Criteria criteria)
	{
		DataObject applicationsDO = null;
		
		try
		{
			applicationsDO = OSDCommonUtil.getInstance().getPersistence().get("OSDPackage", criteria);
		}
		catch (DataAccessException e)
		{
			osdLogger.log(Level.WARNING, "Exception occurred while getting Applications DO", e);
		}
		
		return applicationsDO;
	}
	
	public DataObject getActiveApplicationsDO(Criteria criteria)
	{
		DataObject applicationsDO = null;
		
		try
		{
			// Rows whose IS_DELETED is 1 count as deleted; any other value passes this filter.
			Criteria activeApplicationsCriteria = new Criteria(Column.getColumn("OSDPackage", "IS_DELETED"), Integer.valueOf(1), QueryConstants.NOT_EQUAL);
			// With no caller criteria the filter stands alone. For example, passing null returns
			// every package whose IS_DELETED is not 1.
			criteria = (criteria != null) ? criteria.and(activeApplicationsCriteria) : activeApplicationsCriteria;
			
			applicationsDO = getApplicationsDO(criteria);
		}
		catch(Exception e)
		{
			osdLogger.log(Level.WARNING, "Exception occurred while getting Applications DO", e);
		}
		
		return applicationsDO;
	}
	
	/**
	 * Builds PACKAGE_ID = applicationsID. The catch can rethrow e without a throws clause because
	 * only unchecked exceptions can reach it. Database errors are already absorbed below and
	 * surface as null.
	 */
	public DataObject getActiveApplicationsDO(Long applicationsID)
	{
		try
		{
			Criteria criteria = new Criteria(Column.getColumn("OSDPackage", "PACKAGE_ID"), applicationsID, QueryConstants.EQUAL);
			return getActiveApplicationsDO(criteria);
		}
		catch(Exception e)
		{
			osdLogger.log(Level.WARNING, "Exception occurred while getting Applications DO", e);
			throw e;
		}
	}
	
	public DataObject getActiveApplicationFilesDO(Long applicationsID)
	{
		try
		{
			Criteria criteria = new Criteria(Column.getColumn("OSDPackage", "PACKAGE_ID"), applicationsID, QueryConstants.EQUAL);
			return getActiveApplicationFilesDO(criteria);
		}
		catch(Exception e)
		{
			osdLogger.log(Level.WARNING, "Exception occurred while getting Application Files DO", e);
			throw e;
		}
	}
	
	/**
	 * Joins OSDPackage to OSDPackageSourceURL on PACKAGE_ID using join type code 2. It adds the
	 * same IS_DELETED filter as getActiveApplicationsDO. Only DataAccessException is caught here.
	 */
	public DataObject getActiveApplicationFilesDO(Criteria criteria)
	{
		DataObject applicationTemplateMappingDO = null;
		
		try
		{
			SelectQuery applicationsQuery = new SelectQueryImpl(Table.getTable("OSDPackage"));
			applicationsQuery.addJoin(new Join("OSDPackage", "OSDPackageSourceURL", new String[]{"PACKAGE_ID"}, new String[]{"PACKAGE_ID"}, 2));
			
			Criteria activeApplicationsCriteria = new Criteria(Column.getColumn("OSDPackage", "IS_DELETED"), Integer.valueOf(1), QueryConstants.NOT_EQUAL);
			criteria = (criteria != null) ? criteria.and(activeApplicationsCriteria) : activeApplicationsCriteria;
			
			applicationsQuery.setCriteria(criteria);
			// A column named "*" with no table selects all columns of every joined table, so the
			// DataObject holds both package and source URL rows.
			applicationsQuery.addSelectColumn(new Column(null, "*"));
			applicationTemplateMappingDO = OSDCommonUtil.getInstance().getPersistence().get(applicationsQuery);
		}
		catch(DataAccessException e)
		{
			osdLogger.log(Level.WARNING, "Exception occurred while getting Application Files DO", e);
		}
		
		return applicationTemplateMappingDO;
	}
	
	public DataObject getApplicationsDO(Long applicationsID)
	{
		try
		{
			Criteria criteria = new Criteria(Column.getColumn("OSDPackage", "PACKAGE_ID"), applicationsID, QueryConstants.EQUAL);
			return getApplicationsDO(criteria);
		}
		catch(Exception e)
		{
			osdLogger.log(Level.WARNING, "Exception occurred while getting Applications DO", e);
			throw e;
		}
	}
	
	/**
	 * A null list fails at toArray with a NullPointerException, which is logged and rethrown. Each
	 * element becomes one value of the IN list.
	 */
	public DataObject getApplicationsDO(List applicationsIDList)
	{
		try
		{
			Criteria criteria = new Criteria(Column.getColumn("OSDPackage", "PACKAGE_ID"), applicationsIDList.toArray(), QueryConstants.IN);
			return getApplicationsDO(criteria);
		}
		catch(Exception e)
		{
			osdLogger.log(Level.WARNING, "Exception occurred while getting Applications DO", e);
			throw e;
		}
	}
	
	/**
	 * Follows OSDPackage to PackageToTemplateMapping on PACKAGE_ID, then to PostDeploymentActions
	 * on ACTIONS_ID, then to DeploymentTemplate on TEMPLATE_ID. Each join uses type code 1. No
	 * IS_DELETED filter is added, so deleted packages are included when the criteria matches them.
	 */
	public DataObject getApplicationsTemplatesMappingDO(Criteria criteria)
	{
		DataObject applicationTemplateMappingDO = null;
		
		try
		{
			SelectQuery applicationsQuery = new SelectQueryImpl(new Table("OSDPackage"));
			applicationsQuery.addJoin(new Join("OSDPackage", "PackageToTemplateMapping", new String[]{"PACKAGE_ID"}, new String[]{"PACKAGE_ID"}, 1));
			applicationsQuery.addJoin(new Join("PackageToTemplateMapping", "PostDeploymentActions", new String[]{"ACTIONS_ID"}, 
					new String[]{"ACTIONS_ID"}, 1));
			applicationsQuery.addJoin(new Join("PostDeploymentActions", "DeploymentTemplate", new String[]{"TEMPLATE_ID"}, 
					new String[]{"TEMPLATE_ID"}, 1));
			applicationsQuery.setCriteria(criteria);
			applicationsQuery.addSelectColumn(new Column(null, "*"));
			applicationTemplateMappingDO = OSDCommonUtil.getInstance().getPersistence().get(applicationsQuery);
		}
		catch(DataAccessException e)
		{
			osdLogger.log(Level.WARNING, "Exception occurred while getting Applications & Templates Mapping DO", e);
		}
		
		return applicationTemplateMappingDO;
	}
	
	public DataObject getApplicationsTemplatesMappingDO(List applicationsIDList)
	{
		try
		{
			Criteria criteria = new Criteria(Column.getColumn("OSDPackage", "PACKAGE_ID"), applicationsIDList.toArray(), QueryConstants.IN);
			return getApplicationsTemplatesMappingDO(criteria);
		}
		catch(Exception e)
		{
			osdLogger.log(Level.WARNING, "Exception occurred while getting Applications & Templates Mapping DO", e);
			throw e;
		}
	}
	
	/**
	 * Uses the same source URL join as getActiveApplicationFilesDO but filters only on PACKAGE_ID,
	 * so a deleted package's files are still returned.
	 */
	public DataObject getApplicationsFilesDO(Long applicationsID)
	{
		DataObject applicationFilesDO = null;
		
		try
		{
			SelectQuery applicationsQuery = new SelectQueryImpl(new Table("OSDPackage"));
			applicationsQuery.addJoin(new Join("OSDPackage", "OSDPackageSourceURL", new String[]{"PACKAGE_ID"}, new String[]{"PACKAGE_ID"}, 2));
			applicationsQuery.setCriteria(new Criteria(Column.getColumn("OSDPackage", "PACKAGE_ID"), applicationsID, QueryConstants.EQUAL));
			applicationsQuery.addSelectColumn(new Column(null, "*"));
			applicationFilesDO = OSDCommonUtil.getInstance().getPersistence().get(applicationsQuery);
		}
		catch(DataAccessException e)
		{
			osdLogger.log(Level.WARNING, "Exception occurred while getting Applications & Files DO", e);
		}
		
		return applicationFilesDO;
	}
	
	/**
	 * Reads HTTPRepositoryHistory rows matching the criteria; a DataAccessException is logged and
	 * yields null.
	 */
	public DataObject getHTTPRepositoryDO(Criteria criteria)
	{
		DataObject httpRepoDO = null;
		
		try
		{
			httpRepoDO = OSDCommonUtil.getInstance().getPersistence().get("HTTPRepositoryHistory", criteria);
		}
		catch (DataAccessException e)
		{
			osdLogger.log(Level.WARNING, "Exception occurred while getting HTTP Repo DO", e);
		}
		
		return httpRepoDO;
	}
}
