/*
 * Builds and runs read-only select queries that fetch remote-office data as DataObjects through
 * the persistence handle from OSDCommonUtil. Each query method starts from a base table and adds a
 * fixed chain of joins on BRANCH_OFFICE_ID, POLICY_ID or SHARE_REPOSITORY_ID. It then applies the
 * caller's Criteria, selects all columns and returns what persistence gives back. A
 * DataAccessException is logged at WARNING and the method returns null, so callers must handle
 * null. One instance is created lazily by getInstance and reused.
 */
package com.me.osd.common.core;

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

public class OSDRemoteOfficeUtil {

	/**
	 * Every message goes to the logger named "OSDLogger", which is shared with RepositoryUtil.
	 */
	Logger osdLogger = Logger.getLogger("OSDLogger");
	private static OSDRemoteOfficeUtil remoteOfficeUtil = null;

	private OSDRemoteOfficeUtil() {
	}

	public static OSDRemoteOfficeUtil getInstance() {
		// Creates the instance on the first call; later calls return the same object.
		remoteOfficeUtil = (remoteOfficeUtil == null) ? new OSDRemoteOfficeUtil() : remoteOfficeUtil;
		return remoteOfficeUtil;
	}

	/**
	 * Both joins here are inner, so only offices that have both an OSDDSDetails row and a
	 * BranchOfficeDetails row are returned. The criteria may test columns of either table.
	 */
	public DataObject getRemoteOfficeDO(Criteria criteria) {
		DataObject remoteOfficeDO = null;
		try {
			SelectQuery query = new SelectQueryImpl(Table.getTable("OSDDSDetails"));

			query.addJoin(new Join("OSDDSDetails", "BranchOfficeDetails", new String[] { "BRANCH_OFFICE_ID" },
					new String[] { "BRANCH_OFFICE_ID" }, Join.INNER_JOIN));

			query.setCriteria(criteria);
			// A null table with "*" selects every column of every joined table, so the DataObject
			// holds rows from each one.
			query.addSelectColumn(new Column(null, "*"));

			remoteOfficeDO = OSDCommonUtil.getInstance().getPersistence().get(query);

		} catch (DataAccessException e) {
			osdLogger.log(Level.WARNING, "Exception occurred while get Remote Office DO", e);
		}
		return remoteOfficeDO;
	}

	/**
	 * Extends getRemoteOfficeDO with replication policy and share repository data. The policy
	 * joins are inner, so an office with no OSDPolicyToBranchOfficeRel row, or whose POLICY_ID has
	 * no ReplicationPolicyDetails row, is dropped.
	 */
	public DataObject getCompleteRemoteOfficeDO(Criteria criteria) {
		DataObject remoteOfficeDO = null;
		try {
			SelectQuery query = new SelectQueryImpl(Table.getTable("OSDDSDetails"));

			query.addJoin(new Join("OSDDSDetails", "BranchOfficeDetails", new String[] { "BRANCH_OFFICE_ID" },
					new String[] { "BRANCH_OFFICE_ID" }, Join.INNER_JOIN));

			query.addJoin(new Join("OSDDSDetails", "OSDPolicyToBranchOfficeRel",
					new String[] { "BRANCH_OFFICE_ID" }, new String[] { "BRANCH_OFFICE_ID" }, Join.INNER_JOIN));

			query.addJoin(new Join("OSDPolicyToBranchOfficeRel", "ReplicationPolicyDetails",
					new String[] { "POLICY_ID" }, new String[] { "POLICY_ID" }, Join.INNER_JOIN));

			// These joins are left joins, so an office with no linked share repository is still
			// returned, with no ShareRepository rows.
			query.addJoin(new Join("OSDDSDetails", "ShareRepoToBranchOfficeRel", new String[] { "BRANCH_OFFICE_ID" },
					new String[] { "BRANCH_OFFICE_ID" }, Join.LEFT_JOIN));

			query.addJoin(new Join("ShareRepoToBranchOfficeRel", "ShareRepository",
					new String[] { "SHARE_REPOSITORY_ID" }, new String[] { "SHARE_REPOSITORY_ID" }, Join.LEFT_JOIN));

			query.setCriteria(criteria);
			query.addSelectColumn(new Column(null, "*"));

			remoteOfficeDO = OSDCommonUtil.getInstance().getPersistence().get(query);

		} catch (DataAccessException e) {
			osdLogger.log(Level.WARNING, "Exception occurred while get Remote Office DO", e);
		}
		return remoteOfficeDO;
	}

	/**
	 * Starts from BranchOfficeDetails and uses only left joins. Every branch office matching the
	 * criteria is returned even when it has no status, distribution server, OSD, policy,
	 * repository, PE media or HTTP repository rows.
	 */
	public DataObject getCompleteDCRemoteOfficeDO(Criteria criteria) {
		DataObject remoteOfficeDO = null;
		try {
			SelectQuery query = new SelectQueryImpl(Table.getTable("BranchOfficeDetails"));

			query.addJoin(new Join("BranchOfficeDetails", "BranchOfficeStatusForOSD",
					new String[] { "BRANCH_OFFICE_ID" }, new String[] { "BRANCH_OFFICE_ID" }, Join.LEFT_JOIN));

			query.addJoin(new Join("BranchOfficeDetails", "DisServerDetails", new String[] { "BRANCH_OFFICE_ID" },
					new String[] { "BRANCH_OFFICE_ID" }, Join.LEFT_JOIN));

			query.addJoin(new Join("DisServerDetails", "Resource", new String[] { "RESOURCE_ID" },
					new String[] { "RESOURCE_ID" }, Join.LEFT_JOIN));

			// The joins that follow start from OSDDSDetails, so for an office without an
			// OSDDSDetails row none of them finds a match.
			query.addJoin(new Join("BranchOfficeDetails", "OSDDSDetails", new String[] { "BRANCH_OFFICE_ID" },
					new String[] { "BRANCH_OFFICE_ID" }, Join.LEFT_JOIN));

			query.addJoin(new Join("OSDDSDetails", "OSDPolicyToBranchOfficeRel",
					new String[] { "BRANCH_OFFICE_ID" }, new String[] { "BRANCH_OFFICE_ID" }, Join.LEFT_JOIN));

			query.addJoin(new Join("OSDPolicyToBranchOfficeRel", "ReplicationPolicyDetails",
					new String[] { "POLICY_ID" }, new String[] { "POLICY_ID" }, Join.LEFT_JOIN));

			query.addJoin(new Join("OSDDSDetails", "ShareRepoToBranchOfficeRel", new String[] { "BRANCH_OFFICE_ID" },
					new String[] { "BRANCH_OFFICE_ID" }, Join.LEFT_JOIN));

			query.addJoin(new Join("ShareRepoToBranchOfficeRel", "ShareRepository",
					new String[] { "SHARE_REPOSITORY_ID" }, new String[] { "SHARE_REPOSITORY_ID" }, Join.LEFT_JOIN));

			query.addJoin(new Join("OSDDSDetails", "PeMediaToBranchOfficeRel", new String[] { "BRANCH_OFFICE_ID" },
					new String[] { "BRANCH_OFFICE_ID" }, Join.LEFT_JOIN));

			query.addJoin(new Join("PeMediaToBranchOfficeRel", "PEMediaDetails", new String[] { "PE_MEDIA_ID" },
					new String[] { "PE_MEDIA_ID" }, Join.LEFT_JOIN));

			query.addJoin(new Join("OSDDSDetails", "OSDHTTPRepositoryDetails", new String[] { "BRANCH_OFFICE_ID" },
					new String[] { "BRANCH_OFFICE_ID" }, Join.LEFT_JOIN));

			query.setCriteria(criteria);
			query.addSelectColumn(new Column(null, "*"));

			remoteOfficeDO = OSDCommonUtil.getInstance().getPersistence().get(query);

		} catch (DataAccessException e) {
			osdLogger.log(Level.WARNING, "Exception occurred while get Remote Office DO", e);
		}
		return remoteOfficeDO;
	}

	/**
	 * Inner joins require both an OSDDSDetails row and a ShareRepoToBranchOfficeRel row. The
	 * replication join is a left join, so a repository with no ImageReplicationDetails rows still
	 * appears.
	 */
	public DataObject getRemoteOfficeReplicationsDO(Criteria criteria) {
		DataObject remoteOfficeDO = null;
		try {
			SelectQuery query = new SelectQueryImpl(Table.getTable("OSDDSDetails"));

			query.addJoin(new Join("OSDDSDetails", "BranchOfficeDetails", new String[] { "BRANCH_OFFICE_ID" },
					new String[] { "BRANCH_OFFICE_ID" }, Join.INNER_JOIN));

			query.addJoin(new Join("OSDDSDetails", "ShareRepoToBranchOfficeRel", new String[] { "BRANCH_OFFICE_ID" },
					new String[] { "BRANCH_OFFICE_ID" }, Join.INNER_JOIN));

			query.addJoin(new Join("ShareRepoToBranchOfficeRel", "ImageReplicationDetails",
					new String[] { "SHARE_REPOSITORY_ID" }, new String[] { "SHARE_REPOSITORY_ID" }, Join.LEFT_JOIN));

			query.setCriteria(criteria);
			query.addSelectColumn(new Column(null, "*"));

			remoteOfficeDO = OSDCommonUtil.getInstance().getPersistence().get(query);

		} catch (DataAccessException e) {
			osdLogger.log(Level.WARNING, "Exception occurred while get Remote Office replications DO", e);
		}
		return remoteOfficeDO;
	}

	/**
	 * Only inner joins are used and BranchOfficeDetails is not joined: it returns just offices
	 * that have a linked share repository, plus that repository's rows.
	 */
	public DataObject getRemoteOfficeRepositoryDO(Criteria criteria) {
		DataObject remoteOfficeDO = null;
		try {
			SelectQuery query = new SelectQueryImpl(Table.getTable("OSDDSDetails"));

			query.addJoin(new Join("OSDDSDetails", "ShareRepoToBranchOfficeRel", new String[] { "BRANCH_OFFICE_ID" },
					new String[] { "BRANCH_OFFICE_ID" }, Join.INNER_JOIN));

			query.addJoin(new Join("ShareRepoToBranchOfficeRel", "ShareRepository",
					new String[] { "SHARE_REPOSITORY_ID" }, new String[] { "SHARE_REPOSITORY_ID" }, Join.INNER_JOIN));

			query.setCriteria(criteria);
			query.addSelectColumn(new Column(null, "*"));

			remoteOfficeDO = OSDCommonUtil.getInstance().getPersistence().get(query);

		} catch (DataAccessException e) {
			osdLogger.log(Level.WARNING, "Exception occurred while get Remote Office repository DO", e);
		}
		return remoteOfficeDO;
	}
}
