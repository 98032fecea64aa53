/*
 * Runs the server side of user-state restores that belong to OS deployments. It builds the
 * migration payload sent to a client agent, and it records the agent's start, progress,
 * completion, pause, resume, stop and error reports as restore, progress and error-code rows. It
 * also builds the restore summary shown in the deployment UI, and it fails restores that have gone
 * quiet. Restore detail rows are read through queries that inner-join USMTRestoreDetails with
 * PDUsmtRestore, which is how each restore is tied to a deployment ID. State passes between calls
 * only through the numeric USMT_RESTORE_STATUS and LAST_UPDATED_TIME columns, the progress and
 * error-code rows, and two cache entries keyed by restore ID.
 */
package com.me.osd.server.util;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.i18n.I18N;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.me.devicemanagement.framework.server.eventlog.DCEventLogUtil;
import com.me.devicemanagement.framework.server.factory.ApiFactoryProvider;
import com.me.devicemanagement.framework.server.util.I18NUtil;
import com.me.devicemanagement.framework.server.util.SoMADUtil;

import java.util.ArrayList;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Keeps no per-restore data in fields. Every method reads and writes the persistence layer
 * directly, so one call sees another call's effects only through the stored rows and cache
 * entries.
 */
public class OSDUsmtRestoreUtil {

	/**
	 * Lazily created shared instance. It is only assigned inside the synchronized getInstance,
	 * which guards its first creation.
	 */
	private static OSDUsmtRestoreUtil osdUsmtRestoreUtil = null;
	/**
	 * Logger looked up by the name "OSDLogger". java.util.logging returns the same logger object
	 * for the same name, so these messages share handlers and level with any other class that uses
	 * that name.
	 */
	private Logger osdLogger = Logger.getLogger("OSDLogger");

	/**
	 * Synchronized so that concurrent first calls still create a single instance. Calls inside
	 * this class such as getInstance().getRestoreUserProfileRelDO reach this same object.
	 */
	public static synchronized OSDUsmtRestoreUtil getInstance() {
		if (osdUsmtRestoreUtil == null) {
			osdUsmtRestoreUtil = new OSDUsmtRestoreUtil();
		}
		return osdUsmtRestoreUtil;
	}

	/**
	 * The inner join to PDUsmtRestore drops any restore that has no deployment link row, so an
	 * unlinked restore reads as an empty result. A null criteria returns every linked restore.
	 * Only DataAccessException is logged here; other exceptions pass to the caller unlogged.
	 */
	public DataObject getUSMTRestoreDetailsDO(Criteria criteria) throws Exception {
		try {
			SelectQuery usmtRestoreQuery = new SelectQueryImpl(Table.getTable("USMTRestoreDetails"));
			usmtRestoreQuery.addJoin(new Join("USMTRestoreDetails", "PDUsmtRestore", new String[] { "USMT_RESTORE_ID" }, new String[] { "USMT_RESTORE_ID" }, Join.INNER_JOIN));
			usmtRestoreQuery.addSelectColumn(new Column(null, "*"));
			if (criteria != null) {
				usmtRestoreQuery.setCriteria(criteria);
			}
			return OSDUtil.getInstance().getPersistence().get(usmtRestoreQuery);
		} catch (DataAccessException e) {
			osdLogger.log(Level.WARNING, "Caught exception while getting Usmt Backup Details DO : ", e);
			throw e;
		}
	}

	/**
	 * Convenience overload that filters on USMTRestoreDetails.USMT_RESTORE_ID and delegates to the
	 * criteria version. The result holds both restore and PDUsmtRestore rows, and callers use the
	 * latter to find the deployment ID.
	 */
	public DataObject getUSMTRestoreDetailsDO(Long usmtRestoreID) throws Exception {
		try {
			Criteria usmtCriteria = new Criteria(Column.getColumn("USMTRestoreDetails", "USMT_RESTORE_ID"), usmtRestoreID, QueryConstants.EQUAL);
			return getUSMTRestoreDetailsDO(usmtCriteria);
		} catch (Exception e) {
			osdLogger.log(Level.WARNING, "Caught exception while getting Usmt Backup DO : ", e);
			throw e;
		}
	}

	/**
	 * Wider read used by the deployment UI. The inner joins to RestoreUserProfileRel and
	 * UserProfileDetails drop a restore that has no user profile rows. The left join keeps
	 * restores without an error row, so callers must check containsTable before reading
	 * USMTRestoreErrorCode.
	 */
	public DataObject getCompleteUSMTRestoreDetailsDO(Criteria criteria) throws Exception {
		try {
			SelectQuery usmtRestoreQuery = new SelectQueryImpl(Table.getTable("USMTRestoreDetails"));
			usmtRestoreQuery.addJoin(new Join("USMTRestoreDetails", "PDUsmtRestore", new String[] { "USMT_RESTORE_ID" }, new String[] { "USMT_RESTORE_ID" }, Join.INNER_JOIN));
			usmtRestoreQuery.addJoin(new Join("USMTRestoreDetails", "RestoreUserProfileRel", new String[] { "USMT_RESTORE_ID" }, new String[] { "USMT_RESTORE_ID" }, Join.INNER_JOIN));
			usmtRestoreQuery.addJoin(new Join("RestoreUserProfileRel", "UserProfileDetails", new String[] { "USER_PROFILE_ID" }, new String[] { "USER_PROFILE_ID" }, Join.INNER_JOIN));
			usmtRestoreQuery.addJoin(new Join("USMTRestoreDetails", "USMTRestoreErrorCode", new String[] { "USMT_RESTORE_ID" }, new String[] { "USMT_RESTORE_ID" }, Join.LEFT_JOIN));
			usmtRestoreQuery.addSelectColumn(new Column(null, "*"));
			if (criteria != null) {
				usmtRestoreQuery.setCriteria(criteria);
			}
			return OSDUtil.getInstance().getPersistence().get(usmtRestoreQuery);
		} catch (DataAccessException e) {
			osdLogger.log(Level.WARNING, "Caught exception while getting Complete USMT Restore Details DO : ", e);
			throw e;
		}
	}

	/**
	 * Reads restore-to-profile link rows together with their profile details. The inner join skips
	 * link rows whose USER_PROFILE_ID has no UserProfileDetails row.
	 */
	public DataObject getRestoreUserProfileRelDO(Criteria criteria) throws Exception {
		try {
			SelectQuery restoreUserProfileRelQuery = new SelectQueryImpl(Table.getTable("RestoreUserProfileRel"));
			restoreUserProfileRelQuery.addJoin(new Join("RestoreUserProfileRel", "UserProfileDetails", new String[] { "USER_PROFILE_ID" }, new String[] { "USER_PROFILE_ID" }, Join.INNER_JOIN));
			restoreUserProfileRelQuery.addSelectColumn(new Column(null, "*"));
			if (criteria != null) {
				restoreUserProfileRelQuery.setCriteria(criteria);
			}
			return OSDUtil.getInstance().getPersistence().get(restoreUserProfileRelQuery);
		} catch (DataAccessException e) {
			osdLogger.log(Level.WARNING, "Caught exception while getting Usmt Backup User Profile Rel DO : ", e);
			throw e;
		}
	}

	/**
	 * Private, but other methods here call it through getInstance(). The filter is on the link
	 * table's own USMT_RESTORE_ID column, so it returns every profile chosen for one restore.
	 */
	private DataObject getRestoreUserProfileRelDO(Long usmtRestoreID) throws Exception {
		try {
			Criteria usmtCriteria = new Criteria(Column.getColumn("RestoreUserProfileRel", "USMT_RESTORE_ID"), usmtRestoreID, QueryConstants.EQUAL);
			return getRestoreUserProfileRelDO(usmtCriteria);
		} catch (Exception e) {
			osdLogger.log(Level.WARNING, "Caught exception while getting Usmt Backup User Profile Rel DO : ", e);
			throw e;
		}
	}

	/**
	 * Turns each link row into an entry shaped {"UserAccount": {...}} for the agent payload. The
	 * profile details come from OSDUsmtBackupUtil, one query per row. Any failure, such as a null
	 * column reaching toString, is logged and rethrown, so the caller gets no partial array.
	 */
	private JSONArray getUsmtUserProfilesForMigration(Iterator<Row> restoreUserProfileRelItr) throws Exception {
		try {
			final JSONArray userProfilesArray = new JSONArray();

			while (restoreUserProfileRelItr.hasNext()) {
				Row restoreUserProfileRow = restoreUserProfileRelItr.next();
				Long userProfileID = (Long) restoreUserProfileRow.get("USER_PROFILE_ID");
				Boolean setDefaultPassword = (Boolean) restoreUserProfileRow.get("SET_DEFAULT_PASSWORD");
				// Only the first UserProfileDetails row is used. The criteria is an equality on
				// the profile ID.
				Row userProfileRow = OSDUsmtBackupUtil.getInstance().getUSMTUserProfileDetailsDO(new Criteria(Column.getColumn("UserProfileDetails", "USER_PROFILE_ID"), userProfileID, QueryConstants.EQUAL)).getFirstRow("UserProfileDetails");

				JSONObject userProfileObj = new JSONObject();

				final JSONObject userObj = new JSONObject();
				userObj.put("USER_PROFILE_ID", userProfileID);
				userObj.put("USER_NAME", userProfileRow.get("USER_NAME").toString());
				userObj.put("GROUP_NAME", userProfileRow.get("GROUP_NAME").toString());
				// IS_DOMAIN_USER goes through its string form, so the stored value is sent as an
				// int whatever numeric type the row returns.
				userObj.put("IS_DOMAIN_USER", Integer.parseInt(userProfileRow.get("IS_DOMAIN_USER").toString()));
				userObj.put("DOMAIN_NAME", userProfileRow.get("DOMAIN_NAME").toString());
				userObj.put("DOMAIN_DNS_NAME", userProfileRow.get("DOMAIN_DNS_NAME").toString());
				userObj.put("USMT_RESTORE_USER_ID", restoreUserProfileRow.get("USMT_RESTORE_USER_ID"));
				userObj.put("SET_DEFAULT_PASSWORD", setDefaultPassword);
				userObj.put("ENC_TYPE", 8);
				// Encrypted with type 8 to agree with the ENC_TYPE value put just above. The
				// stored password is read with toString, so a null password ends the whole build
				// in the catch block.
				userObj.put("PASSWORD", ApiFactoryProvider.getCryptoAPI().encrypt(restoreUserProfileRow.get("USMT_USER_PASSWORD").toString(), Integer.valueOf(8)));
				// Unboxing setDefaultPassword throws on a null column. The global expire-password
				// setting is sent only when a default password is used; otherwise the flag is
				// always false.
				if (setDefaultPassword) {
					userObj.put("USMT_EXPIRE_PASSWORD", OSDUtil.getInstance().getUSMTExpirePasswordStatus());
				} else {
					userObj.put("USMT_EXPIRE_PASSWORD", false);
				}
				userProfileObj.put("UserAccount", userObj);

				userProfilesArray.put(userProfileObj);
			}

			return userProfilesArray;
		} catch (Exception e) {
			osdLogger.log(Level.WARNING, "Caught exception in getUserAccountsForTemplate", e);
			throw e;
		}
	}

	/**
	 * Expects a data object that carries ShareRepository and USMTBackupDetails rows, as returned
	 * by getCompleteUSMTBackupDetailsDO. Only the first share repository row is used. The storage
	 * fields, the credential fields and the domain NetBIOS name are merged into one JSON object.
	 */
	private JSONObject getStorageDetailsForUsmtBackup(DataObject usmtBackupDO) throws Exception {
		try {
			Row shareRepoRow = usmtBackupDO.getFirstRow("ShareRepository");
			final String saveLocation = shareRepoRow.get("STORAGE_LOCATION").toString();
			final String ipAddress = shareRepoRow.get("IP_ADDRESS").toString();
			final String fqdn = shareRepoRow.get("FQDN").toString();
			// LAST_ACCESS is parsed from its string form, so a non-numeric value throws
			// NumberFormatException, which is logged and rethrown below.
			final int lastAccess = Integer.parseInt(shareRepoRow.get("LAST_ACCESS").toString());
			Long shareRepoID = (Long) shareRepoRow.get("SHARE_REPOSITORY_ID");
			Long credentialID = (Long) shareRepoRow.get("SHARE_CREDENTIAL_ID");
			JSONObject storageDetails = new JSONObject();
			storageDetails.put("SHARE_REPOSITORY_ID", shareRepoID);
			storageDetails.put("STORAGE_TYPE", 1);
			storageDetails.put("SAVE_LOCATION", saveLocation);
			storageDetails.put("IP_ADDRESS", ipAddress);
			storageDetails.put("FQDN", fqdn);
			storageDetails.put("LAST_ACCESS", lastAccess);
			storageDetails.put("FILE_NAME", usmtBackupDO.getFirstValue("USMTBackupDetails", "USMT_BACKUP_NAME"));
			// The array is read by position below: index 0 becomes NAME, index 1 becomes
			// DESCRIPTION and index 2 is parsed into ENC_TYPE.
			String[] credentialDetails = OSDUtil.getInstance().getCredentialDetails(credentialID);
			Criteria credentialCri = new Criteria(Column.getColumn("ManagedDomainCredentialRel", "CREDENTIAL_ID"), credentialID, QueryConstants.EQUAL);
			// Finds the managed domain that uses this share credential. DOMAIN_NAME is then taken
			// from that domain's Resource row.
			DataObject domainDO = SoMADUtil.getInstance().getManagedDomainsDO(credentialCri);
			String computerName = "";
			// Takes the host part of a UNC-style path. For \\host\share, the search from index 2
			// finds the backslash at index 6, so substring(2, 6) gives "host". For \\host with no
			// further backslash, the else branch is skipped and the rest after index 2 gives
			// "host".
			if (saveLocation.indexOf("\\", 2) == -1) {
				computerName = saveLocation.substring(saveLocation.indexOf("\\\\") + 2);
			} else {
				computerName = saveLocation.substring(saveLocation.indexOf("\\\\") + 2, saveLocation.indexOf("\\", 2));
			}

			storageDetails.put("ID", credentialID);
			storageDetails.put("DOMAIN_NAME", domainDO.getFirstValue("Resource", "DOMAIN_NETBIOS_NAME").toString());
			storageDetails.put("COMPUTER_NAME", computerName);
			storageDetails.put("NAME", credentialDetails[0]);
			storageDetails.put("DESCRIPTION", credentialDetails[1]);
			storageDetails.put("ENC_TYPE", Integer.parseInt(credentialDetails[2]));

			return storageDetails;
		} catch (Exception e) {
			osdLogger.log(Level.WARNING, "Caught exception in getStorageDetailsForImage", e);
			throw e;
		}
	}

	/**
	 * Sends the same wrapper as the full payload, but with USER_MIGRATION_STATE 0 and no restore
	 * data. Exceptions are logged and swallowed, so the calling method returns normally even when
	 * delivery fails.
	 */
	private void sendNoUSMTMigrationResponseToAgent(final Long clientID) throws Exception {
		try {
			JSONObject usmtMigDetailsObj = new JSONObject();
			usmtMigDetailsObj.put("PROFILE_REQ_TYPE", 6);
			usmtMigDetailsObj.put("USER_MIGRATION_STATE", 0);

			JSONObject responseObj = new JSONObject();
			responseObj.put("UserProfileReq", usmtMigDetailsObj);

			OSDAgentUtil.getInstance().sendDataToAgent(clientID, responseObj.toString());
		} catch (Exception e) {
			osdLogger.log(Level.WARNING, "Caught exception in send USMT Migration Details to Agent", e);
		}
	}

	/**
	 * Answers an agent's request for migration details. It resolves the deployment, finds its
	 * restore configuration and checks that the backup's branch office matches the deployment's.
	 * It then sends either the full payload or a no-migration reply. Every exception is logged and
	 * swallowed, so on any failure the agent gets nothing and updateClientData is not called.
	 */
	public void sendUSMTMigrationDetailsToAgent(final Long clientID, final Hashtable<String, Object> parsedJson) throws Exception {
		try {
			// DEPLOYMENT_ID, TEMPLATE_ID, MAC_ADDRESS and TIMESTAMP must all be present. A missing
			// key fails on toString and ends in the catch block below.
			Long deploymentID = Long.parseLong(parsedJson.get("DEPLOYMENT_ID").toString());
			Long templateID = Long.parseLong(parsedJson.get("TEMPLATE_ID").toString());
			String macAddress = parsedJson.get("MAC_ADDRESS").toString();
			Long macAddressId = OSDUtil.getInstance().getMACAddressID(macAddress);
			Long timestamp = Long.valueOf(parsedJson.get("TIMESTAMP").toString());
			DataObject deploymentDO = null;
			// The Long is unboxed for these comparisons. For -1 or 0, the deployment is looked up
			// by MAC address ID and timestamp, and deploymentID is replaced with the real ID, so
			// the restore query and updateClientData use the resolved value.
			if (deploymentID == -1 || deploymentID == 0) {
				deploymentDO = OSDDeploymentUtil.getInstance().getDeploymentDetailsDO(macAddressId, timestamp, -1L);
				deploymentID = (Long) deploymentDO.getFirstRow("DeploymentDetails").get("DEPLOYMENT_ID");
			} else {
				deploymentDO = OSDDeploymentUtil.getInstance().getDeploymentDetailsDO(deploymentID);
			}

			// PDUsmtRestore links the deployment to its restore. An empty result means no restore
			// is configured, and the agent is told so.
			DataObject usmtRestoreDetailsDO = getUSMTRestoreDetailsDO(new Criteria(Column.getColumn("PDUsmtRestore", "DEPLOYMENT_ID"), deploymentID, QueryConstants.EQUAL));

			if ((usmtRestoreDetailsDO == null) || usmtRestoreDetailsDO.isEmpty()) {
				osdLogger.log(Level.WARNING, "Usmt Backup not configured for this deployment  MAC Address {0} Deployment ID {1}", new Object[] { macAddress, deploymentID });
				sendNoUSMTMigrationResponseToAgent(clientID);
				return;
			}

			// Two backup reads serve different needs: the plain one supplies the backup name and
			// OSD_RESOURCE_ID, and the complete one supplies the branch-office relation and the
			// share repository used for storage details.
			Long usmtBackupID = (Long) usmtRestoreDetailsDO.getFirstValue("USMTRestoreDetails", "USMT_BACKUP_ID");
			final DataObject usmtBackupDO = OSDUsmtBackupUtil.getInstance().getUSMTBackupDetailsDO(usmtBackupID);
			final DataObject usmtBackupDetailsDO = OSDUsmtBackupUtil.getInstance().getCompleteUSMTBackupDetailsDO(new Criteria(Column.getColumn("USMTBackupDetails", "USMT_BACKUP_ID"), usmtBackupID, QueryConstants.EQUAL));

			// Compares branch office IDs as primitive longs. For example, deployment office 3 and
			// backup office 5 take the mismatch branch.
			final long deploymentROId = Long.parseLong(deploymentDO.getFirstValue("DeploymentToBranchOfficeRel", "BRANCH_OFFICE_ID").toString());
			final long usmtBackupROId = Long.parseLong(usmtBackupDetailsDO.getFirstValue("ShareRepoToBranchOfficeRel", "BRANCH_OFFICE_ID").toString());

			if (deploymentROId != usmtBackupROId) {
				Long usmtRestoreID = (Long) usmtRestoreDetailsDO.getFirstValue("USMTRestoreDetails", "USMT_RESTORE_ID");
				// Status -2 and the mismatch remark are stored through updateUsmtRestoreStatus,
				// which also stamps LAST_UPDATED_TIME. The agent then receives the no-migration
				// reply.
				OSDUsmtRestoreUtil.getInstance().updateUsmtRestoreStatus(usmtRestoreID, -2, I18N.getMsg("osd.usmtLib.USMT_RESTORE_RO_MISMATCH"));
				osdLogger.log(Level.WARNING, "Remote Office mismatch for Usmt Restore Backup RoId {0} Deployment RoId {1}", new Object[] { usmtBackupROId, deploymentROId });
				sendNoUSMTMigrationResponseToAgent(clientID);
				return;
			}

			// The iterator is used only once, by getUsmtUserProfilesForMigration below.
			final Iterator<Row> restoreUserProfileRelItr = getRestoreUserProfileRelDO((Long) usmtRestoreDetailsDO.getFirstValue("USMTRestoreDetails", "USMT_RESTORE_ID")).getRows("RestoreUserProfileRel");

			JSONObject usmtMigDetailsObj = new JSONObject();
			usmtMigDetailsObj.put("OSD_RESOURCE_ID", usmtBackupDO.getFirstValue("USMTBackupDetails", "OSD_RESOURCE_ID"));
			usmtMigDetailsObj.put("USMT_BACKUP_NAME", usmtBackupDO.getFirstValue("USMTBackupDetails", "USMT_BACKUP_NAME"));
			usmtMigDetailsObj.put("USMT_BACKUP_ID", usmtBackupID);
			usmtMigDetailsObj.put("TEMPLATE_ID", templateID);
			usmtMigDetailsObj.put("USMT_RESTORE_ID", usmtRestoreDetailsDO.getFirstValue("USMTRestoreDetails", "USMT_RESTORE_ID"));
			// Both helpers run before anything is sent. If either throws, the agent receives no
			// reply and the client is not recorded against the deployment.
			usmtMigDetailsObj.put("UserAccounts", getUsmtUserProfilesForMigration(restoreUserProfileRelItr));
			usmtMigDetailsObj.put("STORAGE_DETAILS", getStorageDetailsForUsmtBackup(usmtBackupDetailsDO));
			// Request type 6 matches the no-migration reply. USER_MIGRATION_STATE 1 is what tells
			// the two replies apart.
			usmtMigDetailsObj.put("PROFILE_REQ_TYPE", 6);
			usmtMigDetailsObj.put("USER_MIGRATION_STATE", 1);

			JSONObject responseObj = new JSONObject();
			responseObj.put("UserProfileReq", usmtMigDetailsObj);

			OSDAgentUtil.getInstance().sendDataToAgent(clientID, responseObj.toString());
			// Runs only after sendDataToAgent returns without throwing.
			OSDDeploymentUtil.getInstance().updateClientData(deploymentID, clientID);
		} catch (Exception e) {
			osdLogger.log(Level.WARNING, "Caught exception in send USMT Migration Details to Agent", e);
		}
	}

	/**
	 * Records that a stop, pause or resume request has gone to the agent. Request 2 gives status
	 * 7, request 3 gives status 6 and request 4 gives status 8, each with its pending remark. The
	 * agent's later reply is handled by processUSMTRestoreActionResponseJSON or
	 * processUSMTRestoreErrorResponseJSON.
	 */
	public void updateUsmtRestoreStatusForRequestSent(Long usmtRestoreID, int requestSent) throws Exception {
		try {
			int usmtRestoreStatus = -1;
			String remarks = "";
			switch (requestSent) {
			case 2:
				usmtRestoreStatus = 7;
				remarks = I18N.getMsg("osd.usmtLib.STOPPING_USMT_RESTORE");
				break;

			case 3:
				usmtRestoreStatus = 6;
				remarks = I18N.getMsg("osd.usmtLib.PAUSING_USMT_RESTORE");
				break;

			case 4:
				usmtRestoreStatus = 8;
				remarks = I18N.getMsg("osd.usmtLib.RESUMING_USMT_RESTORE");
				break;
			}

			// Any other requestSent value, for example 5, still writes status -1 with empty
			// remarks.
			updateUsmtRestoreStatus(usmtRestoreID, usmtRestoreStatus, remarks);
		} catch (Exception e) {
			osdLogger.log(Level.SEVERE, "Caught exception while updating USMT Restore status for request sent : ", e);
			throw e;
		}
	}

	/**
	 * Loads one restore by ID and overwrites its status, remarks and English remarks. It also
	 * stamps LAST_UPDATED_TIME, which is the column terminateUnprocessedUsmtRestore compares
	 * against, so each status change here restarts the timeout window for that restore.
	 */
	private void updateUsmtRestoreStatus(Long usmtRestoreID, int usmtRestoreStatus, String remarks) throws Exception {
		try {
			DataObject usmtRestoreDetailsDO = getUSMTRestoreDetailsDO(usmtRestoreID);
			Row usmtRestoreDetailRow = usmtRestoreDetailsDO.getFirstRow("USMTRestoreDetails");
			usmtRestoreDetailRow.set("USMT_RESTORE_STATUS", usmtRestoreStatus);
			usmtRestoreDetailRow.set("LAST_UPDATED_TIME", System.currentTimeMillis());
			usmtRestoreDetailRow.set("REMARKS", remarks);
			usmtRestoreDetailRow.set("REMARKS_EN", I18NUtil.transformRemarksInEnglish(remarks, null));
			usmtRestoreDetailsDO.updateRow(usmtRestoreDetailRow);
			OSDUtil.getInstance().getPersistence().update(usmtRestoreDetailsDO);
		} catch (Exception e) {
			osdLogger.log(Level.SEVERE, "Caught exception while updating USMT Restore status : ", e);
			throw e;
		}
	}

	/**
	 * Keeps two cache entries for a running restore: one shared Hashtable that maps restore ID to
	 * the latest raw progress JSON, and one per-restore flag set to true. The table is read,
	 * changed and put back as a whole, so the last putCache decides what is stored.
	 */
	public void updateUSMTRestoreInprogressCache(Long usmtRestoreID, String inprogressJSON) throws Exception {
		try {
			Object usmtRestoreInprogressCacheHash = ApiFactoryProvider.getCacheAccessAPI().getCache("USMT_RESTORE_INPROGRESS_HASHTABLE_CACHE");
			Hashtable<Long, String> usmtRestoreInprogressHashtable;
			// A null cache means no restore has stored progress yet, so a new table is started.
			if(usmtRestoreInprogressCacheHash != null) {
				usmtRestoreInprogressHashtable = (Hashtable<Long, String>) usmtRestoreInprogressCacheHash;
			} else {
				usmtRestoreInprogressHashtable = new Hashtable<Long, String>();
			}
			usmtRestoreInprogressHashtable.put(usmtRestoreID, inprogressJSON);
			ApiFactoryProvider.getCacheAccessAPI().putCache("USMT_RESTORE_INPROGRESS_HASHTABLE_CACHE", usmtRestoreInprogressHashtable);
			osdLogger.log(Level.INFO, "Updated Hashtable in Cache with the received JSON for usmtRestoreID : " + usmtRestoreID);
			
			// Builds the flag key from the restore ID; for example, ID 42 gives
			// "42_USMT_RESTORE_INPROGRESS_CACHE".
			String usmtRestoreInprogressCacheName = new StringBuilder().append(usmtRestoreID).append("_").append("USMT_RESTORE_INPROGRESS_CACHE").toString();
			ApiFactoryProvider.getCacheAccessAPI().putCache(usmtRestoreInprogressCacheName, true);
			osdLogger.log(Level.INFO, "Updated USMT Inprogress details Cache as true for usmtRestoreID : " + usmtRestoreID);
		} catch (Exception e) {
			osdLogger.log(Level.SEVERE, "Caught exception while updating USMT Restore inprogress cache : ", e);
			throw e;
		}
	}
	
	/**
	 * Reverses updateUSMTRestoreInprogressCache. It removes this restore's entry from the shared
	 * table and sets its flag to false.
	 */
	public void clearUSMTRestoreInprogressCache(Long usmtRestoreID) throws Exception {
		try {
			Object usmtRestoreInprogressCacheHash = ApiFactoryProvider.getCacheAccessAPI().getCache("USMT_RESTORE_INPROGRESS_HASHTABLE_CACHE");
			if(usmtRestoreInprogressCacheHash != null) {
				Hashtable<Long, String> usmtRestoreInprogressHashtable = (Hashtable<Long, String>) usmtRestoreInprogressCacheHash;
				usmtRestoreInprogressHashtable.remove(usmtRestoreID);
				ApiFactoryProvider.getCacheAccessAPI().putCache("USMT_RESTORE_INPROGRESS_HASHTABLE_CACHE", usmtRestoreInprogressHashtable);
				osdLogger.log(Level.INFO, "Removed USMT Inprogress details Hashtable in Cache for usmtRestoreID : " + usmtRestoreID);
			}
			
			// The flag is written as false even when the shared table was never created, so a
			// reader of the flag sees false after any clear.
			String usmtRestoreInprogressCacheName = new StringBuilder().append(usmtRestoreID).append("_").append("USMT_RESTORE_INPROGRESS_CACHE").toString();
			ApiFactoryProvider.getCacheAccessAPI().putCache(usmtRestoreInprogressCacheName, false);
			osdLogger.log(Level.INFO, "Updated USMT Inprogress details Cache as false for usmtRestoreID : " + usmtRestoreID);
		} catch (Exception e) {
			osdLogger.log(Level.SEVERE, "Caught exception while updating USMT Restore inprogress cache : ", e);
			throw e;
		}
	}
	
	/**
	 * Stores an agent progress report in the USMTRestoreInProgress table; no cache is involved.
	 * The first report for a restore inserts rows and later reports update them. Failures are only
	 * logged, so the caller goes on to update the restore row.
	 */
	private void processUSMTRestoreInprogressCacheData(Long usmtRestoreID, Hashtable<String, Object> parsedJson) throws Exception{
		try{
			// The report must hold an "InProgress" map for the whole restore and a
			// "UserProfileProgress" list. Each list item has its own "InProgress" map carrying
			// USMT_RESTORE_USER_ID.
			Hashtable<String, Object> overallInprogressJson = (Hashtable<String, Object>) parsedJson.get("InProgress");
			Long overallBackupSize = Long.valueOf(overallInprogressJson.get("BACKUP_SIZE").toString());
			Long overallCompletedSize = Long.valueOf(overallInprogressJson.get("COMPLETED_SIZE").toString());
			Float overallCompletedPercent = Float.valueOf(overallInprogressJson.get("COMPLETED_PERCENT").toString());
			String overallEstimatedTime = overallInprogressJson.get("ESTIMATED_TIME").toString();
			String overallSpeed = overallInprogressJson.get("SPEED").toString();
			Integer overallCurrentPhase = Integer.parseInt(overallInprogressJson.get("CURRENT_PHASE").toString());
			
			Criteria inProgressCriteria = new Criteria(Column.getColumn("USMTRestoreInProgress", "USMT_RESTORE_ID"), usmtRestoreID, QueryConstants.EQUAL);
			DataObject inProgressDO = OSDUtil.getInstance().getPersistence().get("USMTRestoreInProgress", inProgressCriteria);
			// No rows yet for this restore: one overall row and one row per reported profile are
			// inserted together in a single add.
			if(inProgressDO.isEmpty()){
				Row overallRow = new Row("USMTRestoreInProgress");
				overallRow.set("USMT_RESTORE_ID", usmtRestoreID);
				// The restore-wide row is told apart by USMT_RESTORE_USER_ID -1. Later updates
				// find it by this value, and the deployment UI lists it as USMT_USER_ID -1.
				overallRow.set("USMT_RESTORE_USER_ID", -1);
				overallRow.set("TOTAL_SIZE", overallBackupSize);
				overallRow.set("COMPLETED_SIZE", overallCompletedSize);
				overallRow.set("COMPLETED_PERCENT", overallCompletedPercent);
				overallRow.set("ESTIMATED_TIME", overallEstimatedTime);
				overallRow.set("SPEED", overallSpeed);
				overallRow.set("CURRENT_PHASE", overallCurrentPhase);
				inProgressDO.addRow(overallRow);
				
				ArrayList<Hashtable<String, Object>> userProfiles = (ArrayList<Hashtable<String, Object>>) parsedJson.get("UserProfileProgress");
				for(Hashtable<String, Object> userProfile : userProfiles){
					Hashtable<String, Object> profileInprogressJson = (Hashtable<String, Object>) userProfile.get("InProgress");
					Long usmtRestoreUserID = Long.valueOf(profileInprogressJson.get("USMT_RESTORE_USER_ID").toString());
					Long userProfileSize = Long.valueOf(profileInprogressJson.get("BACKUP_SIZE").toString());
					Long userProfileCompletedSize = Long.valueOf(profileInprogressJson.get("COMPLETED_SIZE").toString());
					Float userProfileCompletedPercent = Float.valueOf(profileInprogressJson.get("COMPLETED_PERCENT").toString());
					String userProfileEstimatedTime = profileInprogressJson.get("ESTIMATED_TIME").toString();
					String userProfileSpeed = profileInprogressJson.get("SPEED").toString();
					Integer userProfileCurrentPhase = Integer.parseInt(profileInprogressJson.get("CURRENT_PHASE").toString());
					Row userProfileRow = new Row("USMTRestoreInProgress");
					userProfileRow.set("USMT_RESTORE_ID", usmtRestoreID);
					userProfileRow.set("USMT_RESTORE_USER_ID", usmtRestoreUserID);
					userProfileRow.set("TOTAL_SIZE", userProfileSize);
					userProfileRow.set("COMPLETED_SIZE", userProfileCompletedSize);
					userProfileRow.set("COMPLETED_PERCENT", userProfileCompletedPercent);
					userProfileRow.set("ESTIMATED_TIME", userProfileEstimatedTime);
					userProfileRow.set("SPEED", userProfileSpeed);
					userProfileRow.set("CURRENT_PHASE", userProfileCurrentPhase);
					inProgressDO.addRow(userProfileRow);
				}
				
				OSDUtil.getInstance().getPersistence().add(inProgressDO);
			}else{
				// Rows already exist: the overall row and each profile row are found inside the
				// fetched data object, which already holds only this restore's rows, by matching
				// USMT_RESTORE_USER_ID.
				Row overallRow = inProgressDO.getRow("USMTRestoreInProgress", new Criteria(Column.getColumn("USMTRestoreInProgress", "USMT_RESTORE_USER_ID"),-1, QueryConstants.EQUAL));
				overallRow.set("TOTAL_SIZE", overallBackupSize);
				overallRow.set("COMPLETED_SIZE", overallCompletedSize);
				overallRow.set("COMPLETED_PERCENT", overallCompletedPercent);
				overallRow.set("ESTIMATED_TIME", overallEstimatedTime);
				overallRow.set("SPEED", overallSpeed);
				overallRow.set("CURRENT_PHASE", overallCurrentPhase);
				inProgressDO.updateRow(overallRow);
				
				ArrayList<Hashtable<String, Object>> userProfiles = (ArrayList<Hashtable<String, Object>>) parsedJson.get("UserProfileProgress");
				for(Hashtable<String, Object> userProfile : userProfiles){
					Hashtable<String, Object> profileInprogressJson = (Hashtable<String, Object>) userProfile.get("InProgress");
					Long usmtRestoreUserID = Long.valueOf(profileInprogressJson.get("USMT_RESTORE_USER_ID").toString());
					Long userProfileSize = Long.valueOf(profileInprogressJson.get("BACKUP_SIZE").toString());
					Long userProfileCompletedSize = Long.valueOf(profileInprogressJson.get("COMPLETED_SIZE").toString());
					Float userProfileCompletedPercent = Float.valueOf(profileInprogressJson.get("COMPLETED_PERCENT").toString());
					String userProfileEstimatedTime = profileInprogressJson.get("ESTIMATED_TIME").toString();
					String userProfileSpeed = profileInprogressJson.get("SPEED").toString();
					Integer userProfileCurrentPhase = Integer.parseInt(profileInprogressJson.get("CURRENT_PHASE").toString());
					Row userProfileRow = inProgressDO.getRow("USMTRestoreInProgress", new Criteria(Column.getColumn("USMTRestoreInProgress", "USMT_RESTORE_USER_ID"),usmtRestoreUserID, QueryConstants.EQUAL));
					userProfileRow.set("TOTAL_SIZE", userProfileSize);
					userProfileRow.set("COMPLETED_SIZE", userProfileCompletedSize);
					userProfileRow.set("COMPLETED_PERCENT", userProfileCompletedPercent);
					userProfileRow.set("ESTIMATED_TIME", userProfileEstimatedTime);
					userProfileRow.set("SPEED", userProfileSpeed);
					userProfileRow.set("CURRENT_PHASE", userProfileCurrentPhase);
					inProgressDO.updateRow(userProfileRow);
				}

				// All changed rows are written back in one update call.
				OSDUtil.getInstance().getPersistence().update(inProgressDO);
			}
					
			osdLogger.log(Level.INFO,"Usmt Restore In progress Data added : " + usmtRestoreID);
		}
		catch(Exception ex){
			osdLogger.log(Level.WARNING, "Caught exception in processUSMTRestoreInprogressCacheData", ex);
		}
	}
	
	/**
	 * Applies the agent's confirmation of a pause (7), resume (8) or stop (9) to the restore row.
	 * Each case sets the status, the timestamps and the remarks, and writes an entry through
	 * OSDLogUtil. Other request types save the row unchanged.
	 */
	public void processUSMTRestoreActionResponseJSON(final Hashtable<String, Object> parsedJson, final Integer usmtProfileReqType) throws Exception {
		try {
			Long usmtRestoreID = Long.valueOf(parsedJson.get("USMT_RESTORE_ID").toString());
			String macAddress = parsedJson.get("MAC_ADDRESS").toString();
			DataObject usmtRestoreDetailsDO = getUSMTRestoreDetailsDO(new Criteria(Column.getColumn("USMTRestoreDetails", "USMT_RESTORE_ID"), usmtRestoreID, QueryConstants.EQUAL));
			Row usmtRestoreDetailRow = usmtRestoreDetailsDO.getFirstRow("USMTRestoreDetails");

			switch (usmtProfileReqType) {
			case 7:
				// Paused sets status 4 and stamps RESTORE_COMPLETED_TIME. Resume (case 8) resets
				// that time to -1.
				usmtRestoreDetailRow.set("USMT_RESTORE_STATUS", 4);
				usmtRestoreDetailRow.set("RESTORE_COMPLETED_TIME", System.currentTimeMillis());
				usmtRestoreDetailRow.set("LAST_UPDATED_TIME", System.currentTimeMillis());
				usmtRestoreDetailRow.set("REMARKS", I18N.getMsg("osd.usmtLib.USMT_RESTORE_PAUSED"));
				usmtRestoreDetailRow.set("REMARKS_EN", I18NUtil.transformRemarksInEnglish(I18N.getMsg("osd.usmtLib.USMT_RESTORE_PAUSED"), null));
				osdLogger.log(Level.INFO, "Recieved Usmt Restore process paused status from agent usmtRestoreID : {0}", usmtRestoreID);
				OSDLogUtil.getInstance().logUsmtRestore(usmtRestoreID, macAddress, System.currentTimeMillis(), "PAUSED", null);
				break;

			case 8:
				// Status 2 is the same value written when a restore starts or reports progress.
				usmtRestoreDetailRow.set("USMT_RESTORE_STATUS", 2);
				usmtRestoreDetailRow.set("RESTORE_COMPLETED_TIME", -1);
				usmtRestoreDetailRow.set("LAST_UPDATED_TIME", System.currentTimeMillis());
				usmtRestoreDetailRow.set("REMARKS", I18N.getMsg("osd.usmtLib.USMT_RESTORE_RESUMED"));
				usmtRestoreDetailRow.set("REMARKS_EN", I18NUtil.transformRemarksInEnglish(I18N.getMsg("osd.usmtLib.USMT_RESTORE_RESUMED"), null));
				osdLogger.log(Level.INFO, "Recieved Usmt Restore process resumed status from agent usmtRestoreID : {0}", usmtRestoreID);
				OSDLogUtil.getInstance().logUsmtRestore(usmtRestoreID, macAddress, System.currentTimeMillis(), "RESUMED", null);
				break;

			case 9:
				// Stopped sets status 5, a status that the progress handler will not change back
				// to 2.
				usmtRestoreDetailRow.set("USMT_RESTORE_STATUS", 5);
				usmtRestoreDetailRow.set("RESTORE_COMPLETED_TIME", System.currentTimeMillis());
				usmtRestoreDetailRow.set("LAST_UPDATED_TIME", System.currentTimeMillis());
				usmtRestoreDetailRow.set("REMARKS", I18N.getMsg("osd.usmtLib.USMT_RESTORE_STOPPED"));
				usmtRestoreDetailRow.set("REMARKS_EN", I18NUtil.transformRemarksInEnglish(I18N.getMsg("osd.usmtLib.USMT_RESTORE_STOPPED"), null));
				osdLogger.log(Level.INFO, "Recieved Usmt Restore process stopped status from agent usmtRestoreID : {0}", usmtRestoreID);
				OSDLogUtil.getInstance().logUsmtRestore(usmtRestoreID, macAddress, System.currentTimeMillis(), "STOPPED", null);
				break;

			default:
				break;
			}

			usmtRestoreDetailsDO.updateRow(usmtRestoreDetailRow);
			OSDUtil.getInstance().getPersistence().update(usmtRestoreDetailsDO);
		} catch (NumberFormatException e) {
			osdLogger.log(Level.WARNING, "Caught exception in processUSMTRestoreActionResponseJSON()", e);
		}
	}
	
	/**
	 * Marks every progress row of a finished restore, including the overall -1 row, as 100 percent
	 * done with an estimated time of 0. Sizes, speed and phase keep their last reported values.
	 * Errors are only logged, so completion handling goes on.
	 */
	private void updateUsmtRestoreCompletedStatus(Long usmtRestoreID){
		try{
			Criteria inProgressCriteria = new Criteria(Column.getColumn("USMTRestoreInProgress", "USMT_RESTORE_ID"), usmtRestoreID, QueryConstants.EQUAL);
			DataObject inProgressDO = OSDUtil.getInstance().getPersistence().get("USMTRestoreInProgress", inProgressCriteria);

			if(inProgressDO != null && !inProgressDO.isEmpty()){
				Iterator<Row> inProgressRows = inProgressDO.getRows("USMTRestoreInProgress");

				while(inProgressRows.hasNext()){
					Row inProgressRow = inProgressRows.next();
					inProgressRow.set("COMPLETED_PERCENT", 100f);
					inProgressRow.set("ESTIMATED_TIME", 0);
					inProgressDO.updateRow(inProgressRow);
				}

				OSDUtil.getInstance().getPersistence().update(inProgressDO);
			}
		}
		catch(Exception e){
			osdLogger.log(Level.WARNING, "Caught exception in updateUsmtRestoreCompletedStatus()", e);
		}
	}

	/**
	 * Handles agent state reports: 1 means started, 3 means completed and 4 means progress. Any
	 * other state saves the restore row unchanged. Only NumberFormatException is caught, so other
	 * failures reach the caller before the final save.
	 */
	public void processUSMTRestoreProgressResponseJSON(final Hashtable<String, Object> parsedJson, final Integer usmtProfileState) throws Exception {
		try {
			Long usmtRestoreID = Long.valueOf(parsedJson.get("USMT_RESTORE_ID").toString());
			String macAddress = parsedJson.get("MAC_ADDRESS").toString();
			DataObject usmtRestoreDetailsDO = getUSMTRestoreDetailsDO(usmtRestoreID);
			Row usmtRestoreDetailRow = usmtRestoreDetailsDO.getFirstRow("USMTRestoreDetails");
			// The deployment ID comes from the PDUsmtRestore row that getUSMTRestoreDetailsDO
			// joins in.
			Long deploymentID = Long.parseLong(usmtRestoreDetailsDO.getFirstValue("PDUsmtRestore", "DEPLOYMENT_ID").toString());

			switch (usmtProfileState) {
			// Start: status 2, RESTORE_INITIATED_TIME set and RESTORE_COMPLETED_TIME cleared to
			// -1. The deployment moves to status 21 and an event is logged against the MAC
			// address.
			case 1:
				usmtRestoreDetailRow.set("USMT_RESTORE_STATUS", 2);
				usmtRestoreDetailRow.set("RESTORE_COMPLETED_TIME", -1);
				usmtRestoreDetailRow.set("RESTORE_INITIATED_TIME", System.currentTimeMillis());
				usmtRestoreDetailRow.set("LAST_UPDATED_TIME", System.currentTimeMillis());
				usmtRestoreDetailRow.set("REMARKS", I18N.getMsg("osd.usmtLib.USMT_RESTORE_INPROGRESS"));
				usmtRestoreDetailRow.set("REMARKS_EN", I18NUtil.transformRemarksInEnglish(I18N.getMsg("osd.usmtLib.USMT_RESTORE_INPROGRESS"), null));

				OSDTaskProcessUtil.getInstance().updateDeploymentStatus(deploymentID, 21);

				DCEventLogUtil.getInstance().addEvent(10060, null, null, "osd.usmtLib.USMT_RESTORE_START_EVENT", (Object) macAddress, false);
				osdLogger.log(Level.INFO, "Recieved Usmt Restore process started status from agent usmtRestoreID : {0}", usmtRestoreID);
				OSDLogUtil.getInstance().logUsmtRestore(usmtRestoreID, macAddress, System.currentTimeMillis(), "STARTED", null);
				break;

			case 3:
				// Completion: status 1 with the completed time. AVG_SPEED is stored as the raw
				// object from the report, without parsing.
				usmtRestoreDetailRow.set("USMT_RESTORE_STATUS", 1);
				usmtRestoreDetailRow.set("RESTORE_COMPLETED_TIME", System.currentTimeMillis());
				usmtRestoreDetailRow.set("LAST_UPDATED_TIME", System.currentTimeMillis());
				usmtRestoreDetailRow.set("AVERAGE_SPEED", parsedJson.get("AVG_SPEED"));
				usmtRestoreDetailRow.set("REMARKS", I18N.getMsg("osd.usmtLib.USMT_RESTORE_COMPLETED"));
				usmtRestoreDetailRow.set("REMARKS_EN", I18NUtil.transformRemarksInEnglish(I18N.getMsg("osd.usmtLib.USMT_RESTORE_COMPLETED"), null));
				// Saves the progress rows in its own update before the restore row is saved at the
				// end of this method.
				updateUsmtRestoreCompletedStatus(usmtRestoreID);

				DCEventLogUtil.getInstance().addEvent(10064, null, null, "osd.usmtLib.USMT_RESTORE_COMPLETED_EVENT", (Object) macAddress, false);

				// Collects values for the success tracking listener: the image OS type and
				// architecture, the backup's captured OS, the target image OS name, and the user
				// counts.
				DataObject deploymentDO = OSDDeploymentUtil.getInstance().getDeploymentDetailsDO(deploymentID);
				Long deploymentROId = Long.parseLong(deploymentDO.getFirstValue("DeploymentToBranchOfficeRel", "BRANCH_OFFICE_ID").toString());
				Long templateID = Long.parseLong(deploymentDO.getFirstValue("DeploymentDetails", "TEMPLATE_ID").toString());
				Long imageID = OSDDeploymentUtil.getInstance().getImageIDForTemplateID(templateID);
				Hashtable<String, Object> imageHash = OSDImagingUtil.getInstance().getImageDetailsHash(imageID);
				Long usmtBackupID = Long.parseLong(usmtRestoreDetailRow.get("USMT_BACKUP_ID").toString());
				String backupOSName = OSDUsmtBackupUtil.getInstance().getUSMTBackupDetailsDO(usmtBackupID).getFirstValue("USMTBackupDetails", "CAPTURED_OS").toString();
				String restoreOSName = imageHash.get("OS_NAME").toString();
				// getUserProfileUserCount returns the domain user count at index 0 and the local
				// user count at index 1.
				int[] userCount = OSDUsmtBackupUtil.getInstance().getUserProfileUserCount(OSDUsmtRestoreUtil.getInstance().getRestoreUserProfileRelDO(usmtRestoreID));
				int domainUserCount = userCount[0];
				int localUserCount = userCount[1];

				osdLogger.log(Level.INFO, "Recieved Usmt Restore process completed status from agent usmtRestoreID : {0}", usmtRestoreID);
				OSDMETrackUtil.getInstance().invokeUsmtRestoreSuccessMETrackListener(imageHash.get("OS_TYPE").toString(), imageHash.get("OS_ARCHITECTURE").toString(), backupOSName, restoreOSName,
						domainUserCount, localUserCount, deploymentROId);
				OSDLogUtil.getInstance().logUsmtRestore(usmtRestoreID, macAddress, System.currentTimeMillis(), "COMPLETED", null);
				break;

			case 4:
				// Progress: the progress rows are saved first; that helper swallows its own
				// errors.
				processUSMTRestoreInprogressCacheData(usmtRestoreID, parsedJson);
				
				int usmtRestoreStatus = Integer.parseInt(usmtRestoreDetailRow.get("USMT_RESTORE_STATUS").toString());
				usmtRestoreDetailRow.set("LAST_UPDATED_TIME", System.currentTimeMillis());
				usmtRestoreDetailRow.set("RESTORE_COMPLETED_TIME", -1);
				// Status 2 is set only when the current status is not 2, 4, 5, 6 or 7, so a late
				// progress report does not overwrite a paused, stopped or pending request state.
				// For example, status 8 becomes 2 here, while status 4 stays 4; both still get a
				// new LAST_UPDATED_TIME.
				if (usmtRestoreStatus != 2 && usmtRestoreStatus != 4 && usmtRestoreStatus != 5 && usmtRestoreStatus != 6 && usmtRestoreStatus != 7) {
					usmtRestoreDetailRow.set("USMT_RESTORE_STATUS", 2);
					usmtRestoreDetailRow.set("REMARKS", I18N.getMsg("osd.usmtLib.USMT_RESTORE_PROGRESS"));
					usmtRestoreDetailRow.set("REMARKS_EN", I18NUtil.transformRemarksInEnglish(I18N.getMsg("osd.usmtLib.USMT_RESTORE_PROGRESS"), null));
				}
				break;
			}

			// Runs for every state, including unmatched ones, so LAST_UPDATED_TIME only moves
			// forward in the cases that set it.
			usmtRestoreDetailsDO.updateRow(usmtRestoreDetailRow);
			OSDUtil.getInstance().getPersistence().update(usmtRestoreDetailsDO);
		} catch (NumberFormatException e) {
			osdLogger.log(Level.WARNING, "Caught exception in processUSMTRestoreProgressResponseJSON()", e);
		}
	}
	
	/**
	 * Upsert that keeps at most one error row per restore. It inserts on the first failure and
	 * overwrites all error fields on later ones. When updateMETracking is true, the failure
	 * tracking listener runs after the row is saved.
	 */
	private void updateUSMTRestoreErrorCode(Long usmtRestoreID, int systemErrorCode, int internalErrorCode, int systemModuleNo, int systemLineNo, int internalModuleNo, int internalLineNo, int fileAccessType, boolean updateMETracking)
			throws Exception {
		try {
			DataObject errorCodeDO = OSDUtil.getInstance().getPersistence().get("USMTRestoreErrorCode", new Criteria(Column.getColumn("USMTRestoreErrorCode", "USMT_RESTORE_ID"), usmtRestoreID, QueryConstants.EQUAL));
			if (errorCodeDO.isEmpty()) {
				Row errorCodeRow = new Row("USMTRestoreErrorCode");
				errorCodeRow.set("USMT_RESTORE_ID", usmtRestoreID);
				errorCodeRow.set("SYSTEM_ERROR_CODE", systemErrorCode);
				errorCodeRow.set("INTERNAL_ERROR_CODE", internalErrorCode);
				errorCodeRow.set("SYSTEM_MODULE", systemModuleNo);
				errorCodeRow.set("SYSTEM_LINE_NUMBER", systemLineNo);
				errorCodeRow.set("INTERNAL_MODULE", internalModuleNo);
				errorCodeRow.set("INTERNAL_LINE_NUMBER", internalLineNo);
				errorCodeRow.set("FILE_ACCESS_TYPE", fileAccessType);
				errorCodeDO.addRow(errorCodeRow);
				OSDUtil.getInstance().getPersistence().add(errorCodeDO);
			} else {
				Row errorCodeRow = errorCodeDO.getFirstRow("USMTRestoreErrorCode");
				errorCodeRow.set("SYSTEM_ERROR_CODE", systemErrorCode);
				errorCodeRow.set("INTERNAL_ERROR_CODE", internalErrorCode);
				errorCodeRow.set("SYSTEM_MODULE", systemModuleNo);
				errorCodeRow.set("SYSTEM_LINE_NUMBER", systemLineNo);
				errorCodeRow.set("INTERNAL_MODULE", internalModuleNo);
				errorCodeRow.set("INTERNAL_LINE_NUMBER", internalLineNo);
				errorCodeRow.set("FILE_ACCESS_TYPE", fileAccessType);
				errorCodeDO.updateRow(errorCodeRow);
				OSDUtil.getInstance().getPersistence().update(errorCodeDO);
			}
			// The error-response path passes false because it calls the listener itself. The
			// timeout sweep passes true.
			if (updateMETracking) {
				updateUSMTRestoreFailureMETracking(usmtRestoreID, systemErrorCode, internalErrorCode);
			}
		} catch (DataAccessException e) {
			osdLogger.log(Level.WARNING, "Caught exception in updating USMT Restore ErrorCode", e);
		}
	}

	/**
	 * Gathers the same OS and user-count values as the completion path and reports a failure with
	 * both error codes. Any exception is logged and dropped, so a tracking failure never affects
	 * the caller.
	 */
	private void updateUSMTRestoreFailureMETracking(Long usmtRestoreID, int systemErrorCode, int internalErrorCode) {
		try {
			DataObject usmtRestoreDetailsDO = OSDUsmtRestoreUtil.getInstance().getUSMTRestoreDetailsDO(usmtRestoreID);
			Long deploymentID = Long.parseLong(usmtRestoreDetailsDO.getFirstValue("PDUsmtRestore", "DEPLOYMENT_ID").toString());
			DataObject deploymentDO = OSDDeploymentUtil.getInstance().getDeploymentDetailsDO(deploymentID);
			Long templateID = Long.parseLong(deploymentDO.getFirstValue("DeploymentDetails", "TEMPLATE_ID").toString());
			Long deploymentROId = Long.parseLong(deploymentDO.getFirstValue("DeploymentToBranchOfficeRel", "BRANCH_OFFICE_ID").toString());
			Long imageID = OSDDeploymentUtil.getInstance().getImageIDForTemplateID(templateID);
			Hashtable<String, Object> imageHash = OSDImagingUtil.getInstance().getImageDetailsHash(imageID);
			Long usmtBackupID = Long.parseLong(usmtRestoreDetailsDO.getFirstValue("USMTRestoreDetails", "USMT_BACKUP_ID").toString());
			String backupOSName = OSDUsmtBackupUtil.getInstance().getUSMTBackupDetailsDO(usmtBackupID).getFirstValue("USMTBackupDetails", "CAPTURED_OS").toString();
			String restoreOSName = imageHash.get("OS_NAME").toString();
			int[] userCount = OSDUsmtBackupUtil.getInstance().getUserProfileUserCount(OSDUsmtRestoreUtil.getInstance().getRestoreUserProfileRelDO(usmtRestoreID));
			int domainUserCount = userCount[0];
			int localUserCount = userCount[1];

			OSDMETrackUtil.getInstance().invokeUsmtRestoreFailedMETrackListener(imageHash.get("OS_TYPE").toString(), imageHash.get("OS_ARCHITECTURE").toString(), backupOSName, restoreOSName, systemErrorCode,
					internalErrorCode, domainUserCount, localUserCount, deploymentROId);
		} catch (Exception e) {
			osdLogger.log(Level.WARNING, "Caught exception in updating USMT Backup Failure METracking", e);
		}
	}

	/**
	 * Handles agent error reports. Types 6 and 8 mark the restore failed with the agent's error
	 * details. Types 7 and 9 mean a pause or stop did not take effect, so the restore returns to
	 * status 2. Other types save the row unchanged.
	 */
	public void processUSMTRestoreErrorResponseJSON(final Hashtable<String, Object> parsedJson, Integer usmtProfileReqType) throws Exception {
		try {
			Long usmtRestoreID = Long.valueOf(parsedJson.get("USMT_RESTORE_ID").toString());
			DataObject usmtRestoreDetailsDO = getUSMTRestoreDetailsDO(new Criteria(Column.getColumn("USMTRestoreDetails", "USMT_RESTORE_ID"), usmtRestoreID, QueryConstants.EQUAL));
			Row usmtRestoreDetailRow = usmtRestoreDetailsDO.getFirstRow("USMTRestoreDetails");
			Long deploymentID = Long.parseLong(usmtRestoreDetailsDO.getFirstValue("PDUsmtRestore", "DEPLOYMENT_ID").toString());
			DataObject deploymentDO = OSDDeploymentUtil.getInstance().getDeploymentDetailsDO(deploymentID);
			Long templateID = Long.parseLong(deploymentDO.getFirstValue("DeploymentDetails", "TEMPLATE_ID").toString());

			switch (usmtProfileReqType) {
			case 6:
			case 8:
				// The "Error" map must hold every key read below. Its SYSTEM_LINE_NUM and
				// INTERNAL_LINE_NUM keys are stored in columns whose names end in _NUMBER.
				Hashtable<String, Object> parsedErrorJson = (Hashtable) parsedJson.get("Error");
				final String errorMsg = parsedErrorJson.get("ERROR_MESSAGE").toString();
				final int systemErrorCode = Integer.parseInt(parsedErrorJson.get("SYSTEM_ERROR_CODE").toString());
				final int internalErrorCode = Integer.parseInt(parsedErrorJson.get("INTERNAL_ERROR_CODE").toString());
				final int systemModuleNo = Integer.parseInt(parsedErrorJson.get("SYSTEM_MODULE").toString());
				final int systemLineNo = Integer.parseInt(parsedErrorJson.get("SYSTEM_LINE_NUM").toString());
				final int internalModuleNo = Integer.parseInt(parsedErrorJson.get("INTERNAL_MODULE").toString());
				final int internalLineNo = Integer.parseInt(parsedErrorJson.get("INTERNAL_LINE_NUM").toString());
				final int fileAccessType = Integer.parseInt(parsedErrorJson.get("FILE_ACCESS_TYPE").toString());

				// Status 0 is the same failed value used by the timeout sweep, and the deployment
				// UI treats it as the case that gets a KB link.
				usmtRestoreDetailRow.set("USMT_RESTORE_STATUS", 0);
				usmtRestoreDetailRow.set("LAST_UPDATED_TIME", System.currentTimeMillis());
				usmtRestoreDetailRow.set("RESTORE_COMPLETED_TIME", System.currentTimeMillis());
				usmtRestoreDetailRow.set("REMARKS", errorMsg);
				usmtRestoreDetailRow.set("REMARKS_EN", I18NUtil.transformRemarksInEnglish(errorMsg, null));
				
				usmtRestoreDetailsDO.updateRow(usmtRestoreDetailRow);
				// Saved here, before the error row and deployment status are written, so the
				// failed status is already stored if a later step throws.
				OSDUtil.getInstance().getPersistence().update(usmtRestoreDetailsDO);
				// False because invokeUsmtRestoreFailedMETrackListener is called directly further
				// down.
				updateUSMTRestoreErrorCode(usmtRestoreID, systemErrorCode, internalErrorCode, systemModuleNo, systemLineNo, internalModuleNo, internalLineNo, fileAccessType, false);

				// Deployment status 19 is the value the deployment UI and the timeout sweep pair
				// with a failed restore.
				OSDTaskProcessUtil.getInstance().updateDeploymentStatus(deploymentID, 19);

				String macaddress = parsedJson.get("MAC_ADDRESS").toString();
				DCEventLogUtil.getInstance().addEvent(10065, null, null, "osd.usmtLib.USMT_RESTORE_FAIL_EVENT", (Object) macaddress, false);
				Long deploymentROId = Long.parseLong(OSDDeploymentUtil.getInstance().getDeploymentDetailsDO(deploymentID).getFirstValue("DeploymentToBranchOfficeRel", "BRANCH_OFFICE_ID").toString());
				Long imageID = OSDDeploymentUtil.getInstance().getImageIDForTemplateID(templateID);
				Hashtable<String, Object> imageHash = OSDImagingUtil.getInstance().getImageDetailsHash(imageID);
				Long usmtBackupID = Long.parseLong(usmtRestoreDetailRow.get("USMT_BACKUP_ID").toString());
				String backupOSName = OSDUsmtBackupUtil.getInstance().getUSMTBackupDetailsDO(usmtBackupID).getFirstValue("USMTBackupDetails", "CAPTURED_OS").toString();
				String restoreOSName = imageHash.get("OS_NAME").toString();
				int[] userCount = OSDUsmtBackupUtil.getInstance().getUserProfileUserCount(OSDUsmtRestoreUtil.getInstance().getRestoreUserProfileRelDO(usmtRestoreID));
				int domainUserCount = userCount[0];
				int localUserCount = userCount[1];

				osdLogger.log(Level.INFO, "Recieved Usmt Restore failed status from agent usmtRestoreID : {0} errorCode : {1} errorMsg : {2}", new Object[] { usmtRestoreID, systemErrorCode, errorMsg });
				OSDMETrackUtil.getInstance().invokeUsmtRestoreFailedMETrackListener(imageHash.get("OS_TYPE").toString(), imageHash.get("OS_ARCHITECTURE").toString(), backupOSName, restoreOSName,
						systemErrorCode, internalErrorCode, domainUserCount, localUserCount, deploymentROId);
				OSDLogUtil.getInstance().logUsmtRestore(usmtRestoreID, macaddress, System.currentTimeMillis(), "FAILED", null);
				break;

			case 7:
			case 9:
				// LAST_UPDATED_TIME is not changed here, so the timeout sweep still measures from
				// the previous update.
				usmtRestoreDetailRow.set("USMT_RESTORE_STATUS", 2);
				usmtRestoreDetailRow.set("RESTORE_COMPLETED_TIME", -1);
				usmtRestoreDetailRow.set("REMARKS", I18N.getMsg("osd.usmtLib.USMT_RESTORE_PROGRESS"));
				usmtRestoreDetailRow.set("REMARKS_EN", I18NUtil.transformRemarksInEnglish(I18N.getMsg("osd.usmtLib.USMT_RESTORE_PROGRESS"), null));
				osdLogger.log(Level.INFO, "Recieved Usmt Restore pause/stop failed status from agent usmtRestoreID : {0}", usmtRestoreID);
				break;
			}

			// Second save for types 6 and 8 and the only save for the other types.
			usmtRestoreDetailsDO.updateRow(usmtRestoreDetailRow);
			OSDUtil.getInstance().getPersistence().update(usmtRestoreDetailsDO);
		} catch (NumberFormatException e) {
			osdLogger.log(Level.WARNING, "Caught exception in processUSMTRestoreErrorResponseJSON()", e);
		}
	}

	/**
	 * Builds the per-profile list for the deployment UI, with the password re-encrypted and a null
	 * password kept as null. If a row fails, the error is logged and the profiles built so far are
	 * returned.
	 */
	private JSONArray getUserProfileDetailsInfoforDeploymentUI(DataObject restoreUserProfileRelDO) throws Exception {
		final JSONArray userProfilesArray = new JSONArray();
		try {
			// The password is encrypted with type 8, as in the payload built for the agent.
			Iterator restoreUserProfileRelItr = restoreUserProfileRelDO.getRows("RestoreUserProfileRel");
			while (restoreUserProfileRelItr.hasNext()) {
				Row restoreUserProfileRelRow = (Row) restoreUserProfileRelItr.next();
				Long usmtRestoreUserID = Long.parseLong(restoreUserProfileRelRow.get("USMT_RESTORE_USER_ID").toString());
				// Reads USER_PROFILE_ID back out of the data object by matching this row's
				// USMT_RESTORE_USER_ID, which gives the current row's value when restore user IDs
				// are unique.
				final Long userProfileID = Long.parseLong(restoreUserProfileRelDO.getValue("RestoreUserProfileRel", "USER_PROFILE_ID", new Criteria(Column.getColumn("RestoreUserProfileRel", "USMT_RESTORE_USER_ID"), usmtRestoreUserID, QueryConstants.EQUAL)).toString());
				DataObject userProfileDO = OSDUsmtBackupUtil.getInstance().getUSMTUserProfileDetailsDO(new Criteria(Column.getColumn("UserProfileDetails", "USER_PROFILE_ID"), userProfileID, QueryConstants.EQUAL));
				Row userProfileRow = userProfileDO.getFirstRow("UserProfileDetails");

				final JSONObject userObj = new JSONObject();
				userObj.put("USER_NAME", userProfileRow.get("USER_NAME"));
				userObj.put("GROUP_NAME", userProfileRow.get("GROUP_NAME"));
				userObj.put("IS_DOMAIN_USER", userProfileRow.get("IS_DOMAIN_USER"));
				userObj.put("DOMAIN_NAME", userProfileRow.get("DOMAIN_NAME").toString());
				Object usmtUserPassword = restoreUserProfileRelRow.get("USMT_USER_PASSWORD");
				userObj.put("USMT_USER_PASSWORD", usmtUserPassword == null ? null : ApiFactoryProvider.getCryptoAPI().encrypt(usmtUserPassword.toString(), Integer.valueOf(8)));
				userObj.put("USMT_EXPIRE_PASSWORD", restoreUserProfileRelRow.get("USMT_EXPIRE_PASSWORD"));
				userObj.put("USMT_USER_ID", restoreUserProfileRelRow.get("USMT_RESTORE_USER_ID"));
				userProfilesArray.put(userObj);
			}
		} catch (Exception e) {
			osdLogger.log(Level.WARNING, "Caught exception in getUserProfileDetailsInfoforDeploymentUI", e);
		}
		return userProfilesArray;
	}

	/**
	 * Maps each agent-reported profile progress to a small map of USMT_USER_ID, COMPLETED_PERCENT
	 * and a display phase. Any failure, including a null list, ends the loop and returns the
	 * entries built so far, or an empty list.
	 */
	public ArrayList<Hashtable<String, Object>> getUserProfileDetailsListForRestoreUI(ArrayList<Hashtable<String, Object>> userProfiles) throws Exception {
		final ArrayList<Hashtable<String, Object>> userProfilesForUI = new ArrayList<Hashtable<String, Object>>();
		try {
			for (Hashtable<String, Object> userProfile : userProfiles) {
				final Hashtable<String, Object> profileInprogressDetailsForUI = new Hashtable<String, Object>();
				Hashtable<String, Object> profileInprogressDetails = (Hashtable<String, Object>) userProfile.get("InProgress");
				profileInprogressDetailsForUI.put("USMT_USER_ID", profileInprogressDetails.get("USMT_RESTORE_USER_ID"));
				profileInprogressDetailsForUI.put("COMPLETED_PERCENT", profileInprogressDetails.get("COMPLETED_PERCENT"));
				// The numeric phase is parsed from its string form and turned into its display
				// value by OSDUsmtBackupUtil.
				profileInprogressDetailsForUI.put("CURRENT_PHASE", OSDUsmtBackupUtil.getInstance().getUSMTPhaseValue(Integer.parseInt(profileInprogressDetails.get("CURRENT_PHASE").toString())));
				userProfilesForUI.add(profileInprogressDetailsForUI);
			}
		} catch (Exception e) {
			osdLogger.log(Level.WARNING, "Caught exception in getUserProfileDetailsListForUI", e);
		}
		return userProfilesForUI;
	}

	/**
	 * Builds the restore summary for one deployment: status, per-profile progress, profile
	 * details, remarks with an optional KB link, and the backup file location. It returns an empty
	 * object when no restore is linked, and whatever was filled so far when a step throws.
	 */
	public JSONObject getUsmtRestoreDetailsForDeploymentUI(Long deploymentID) throws Exception {
		JSONObject jsonObject = new JSONObject();
		try {
			final DataObject deploymentDetailsDO = OSDDeploymentUtil.getInstance().getDeploymentDetailsDO(deploymentID);
			// Uses the complete query, so a restore with no user profile rows also gives the empty
			// result.
			DataObject usmtRestoreDetailsDO = getCompleteUSMTRestoreDetailsDO(new Criteria(Column.getColumn("PDUsmtRestore", "DEPLOYMENT_ID"), deploymentID, QueryConstants.EQUAL));

			if ((usmtRestoreDetailsDO == null) || usmtRestoreDetailsDO.isEmpty()) {
				return jsonObject;
			}

			final Long usmtRestoreID = Long.parseLong(usmtRestoreDetailsDO.getFirstValue("USMTRestoreDetails", "USMT_RESTORE_ID").toString());
			// Cast to Integer, so a null status throws and the partial object built so far is
			// returned.
			final int usmtRestoreStatus = (Integer) usmtRestoreDetailsDO.getFirstValue("USMTRestoreDetails", "USMT_RESTORE_STATUS");
			Long usmtBackupID = Long.parseLong(usmtRestoreDetailsDO.getFirstValue("USMTRestoreDetails", "USMT_BACKUP_ID").toString());
			jsonObject.put("usmtRestoreStatus", usmtRestoreStatus);

			Criteria usmtRestoreCriteria = new Criteria(Column.getColumn("USMTRestoreInProgress", "USMT_RESTORE_ID"), usmtRestoreID, QueryConstants.EQUAL);
			DataObject inProgressDO = OSDUtil.getInstance().getPersistence().get("USMTRestoreInProgress", usmtRestoreCriteria);
			// The overall row (USMT_RESTORE_USER_ID -1) is listed with the profile rows. The UI
			// receives it as an entry with USMT_USER_ID -1.
			if (inProgressDO != null && !inProgressDO.isEmpty() ) {
				final JSONArray userProfilesArray = new JSONArray();
				Iterator<Row> restoreInprogressRowItr = inProgressDO.getRows("USMTRestoreInProgress");
				while(restoreInprogressRowItr.hasNext()){
					Row restoreInprogressRow = restoreInprogressRowItr.next();
					final JSONObject userObj = new JSONObject();
					userObj.put("USMT_USER_ID", restoreInprogressRow.get("USMT_RESTORE_USER_ID"));
					userObj.put("COMPLETED_PERCENT", restoreInprogressRow.get("COMPLETED_PERCENT"));
					userObj.put("CURRENT_PHASE", OSDUsmtBackupUtil.getInstance().getUSMTPhaseValue(Integer.parseInt(restoreInprogressRow.get("CURRENT_PHASE").toString())));
					userProfilesArray.put(userObj);
				}
				jsonObject.put("UserProfileProgress",userProfilesArray);
			}

			DataObject restoreUserProfileRelDO = OSDUsmtRestoreUtil.getInstance().getRestoreUserProfileRelDO(usmtRestoreID);
			jsonObject.put("UsmtUserProfileDetails", getUserProfileDetailsInfoforDeploymentUI(restoreUserProfileRelDO));

			String ReadkbUrl = "";
			// A KB link is added only for failed status 0 when the left-joined error table is
			// present; its SYSTEM_ERROR_CODE picks the article.
			if (usmtRestoreStatus == 0 && usmtRestoreDetailsDO.containsTable("USMTRestoreErrorCode")) {
				int errorCode = Integer.parseInt(usmtRestoreDetailsDO.getFirstValue("USMTRestoreErrorCode", "SYSTEM_ERROR_CODE").toString());
				ReadkbUrl = OSDUtil.getInstance().getReadKBForErrorCode(errorCode, "DEPLOYMENT");
			}
			jsonObject.put("usmtRestoreRemarks", usmtRestoreDetailsDO.getFirstValue("USMTRestoreDetails", "REMARKS") + ReadkbUrl);
			
			int deploymentStatus = Integer.parseInt(deploymentDetailsDO.getFirstValue("DeploymentDetails", "DEPLOYMENT_STATUS").toString());
			// A deployment in status 19 forces the shown restore status to 0 with the timeout
			// remark, even when the stored restore status says otherwise. The stored row is not
			// changed.
			if (deploymentStatus == 19 && usmtRestoreStatus != 0) {
				jsonObject.put("usmtRestoreStatus", 0);
				jsonObject.put("usmtRestoreRemarks", I18N.getMsg("osd.usmt.USMT_RESTORE_FAILED_TIME_OUT"));
			}
			
			if (usmtBackupID != null) {
				DataObject usmtBackupStorageDO = OSDUsmtBackupUtil.getInstance().getUsmtBackupVersionStorageDO(new Criteria(Column.getColumn("USMTBackupDetails", "USMT_BACKUP_ID"), usmtBackupID, QueryConstants.EQUAL));
				if ((usmtBackupStorageDO != null) && !usmtBackupStorageDO.isEmpty()) {
					String usmtBackupName = usmtBackupStorageDO.getFirstValue("USMTBackupDetails", "USMT_BACKUP_NAME").toString();
					String usmtBackupLocation = usmtBackupStorageDO.getFirstValue("ShareRepository", "STORAGE_LOCATION").toString();
					// Builds the path to the migration store. For example, \\host\share\ with
					// backup B1 gives \\host\share\B1\USMT\USMT.MIG, and \\host\share gives the
					// same path once a backslash is inserted.
					if (usmtBackupLocation.lastIndexOf('\\') == (usmtBackupLocation.length() - 1)) {
						usmtBackupLocation = new StringBuilder().append(usmtBackupLocation).append(usmtBackupName).append('\\').append("USMT").append('\\').append("USMT.MIG").toString();
					} else {
						usmtBackupLocation = new StringBuilder().append(usmtBackupLocation).append('\\').append(usmtBackupName).append('\\').append("USMT").append('\\').append("USMT.MIG").toString();
					}
					jsonObject.put("usmtBackupLocation", usmtBackupLocation);
					jsonObject.put("USMT_BACKUP_NAME", usmtBackupName);
				}
			}
		} catch (Exception e) {
			osdLogger.log(Level.WARNING, "Exception caught while getting Usmt Restore Details for Deployment UI : ", e);
		}
		return jsonObject;
	}

	/**
	 * Fails restores stuck in statuses 2, 6, 7, 8 or 9 whose LAST_UPDATED_TIME is older than the
	 * cutoff. Each such restore is set to status 0, its deployment to status 19, and an error row
	 * with system code 61001 is written with failure tracking. Errors are logged and dropped.
	 */
	public void terminateUnprocessedUsmtRestore() throws Exception {
		try{
			// Pending request states 6, 7 and 8 are included, so a restore whose agent never
			// confirms a pause, stop or resume also times out.
			final int[] restoreStatusList = { 2,6,7,8,9 };
			// With now at 1,000,000,000 ms the cutoff is 999,100,000, so a restore last updated at
			// 999,000,000 is selected.
			Criteria unprocessedusmtRestoreCriteria = new Criteria(Column.getColumn("USMTRestoreDetails", "USMT_RESTORE_STATUS"), restoreStatusList,QueryConstants.IN);
			// restores not updated within the last 15 minutes
			unprocessedusmtRestoreCriteria = unprocessedusmtRestoreCriteria.and(new Criteria(Column.getColumn("USMTRestoreDetails", "LAST_UPDATED_TIME"),Long.valueOf(System.currentTimeMillis()  -  900000L),QueryConstants.LESS_EQUAL));
			DataObject unprocessedUsmtRestoreDO = getUSMTRestoreDetailsDO(unprocessedusmtRestoreCriteria);

			Iterator<Row> unprocessedUsmtRestoreRows = unprocessedUsmtRestoreDO.getRows("USMTRestoreDetails");
			while (unprocessedUsmtRestoreRows.hasNext()) {
				Row unprocessedRow = unprocessedUsmtRestoreRows.next();
				unprocessedRow.set("USMT_RESTORE_STATUS", 0);
				unprocessedRow.set("LAST_UPDATED_TIME", System.currentTimeMillis());
				unprocessedRow.set("RESTORE_COMPLETED_TIME", System.currentTimeMillis());
				unprocessedRow.set("REMARKS", I18N.getMsg("osd.usmtLib.USMT_RESTORE_FAILED_TIME_OUT"));
				unprocessedRow.set("REMARKS_EN", I18NUtil.transformRemarksInEnglish(I18N.getMsg("osd.usmtLib.USMT_RESTORE_FAILED_TIME_OUT"), null));
				unprocessedUsmtRestoreDO.updateRow(unprocessedRow);
				Long usmtRestoreID = Long.parseLong(unprocessedRow.get("USMT_RESTORE_ID").toString());
				// The deployment ID is read from the PDUsmtRestore rows already in this data
				// object, since the base query joins that table.
				Long deploymentID = Long.parseLong(unprocessedUsmtRestoreDO.getValue("PDUsmtRestore", "DEPLOYMENT_ID", new Criteria(Column.getColumn("PDUsmtRestore", "USMT_RESTORE_ID"), usmtRestoreID, QueryConstants.EQUAL)).toString());
				OSDTaskProcessUtil.getInstance().updateDeploymentStatus(deploymentID, 19);

				osdLogger.log(Level.WARNING, "Usmt restore marked as failed as no response from agent usmtRestoreID : {0}", unprocessedRow.get("USMT_RESTORE_ID"));
				// The error row and tracking are handled per restore, before the restore rows
				// themselves are saved below.
				getInstance().updateUSMTRestoreErrorCode(Long.parseLong(unprocessedRow.get("USMT_RESTORE_ID").toString()), 61001, 0, -1, -1, -1, -1, -1, true);
			}
			// All changed restore rows are saved in one update after the loop.
			OSDUtil.getInstance().getPersistence().update(unprocessedUsmtRestoreDO);
		}catch(Exception ex){
			osdLogger.log(Level.WARNING, "Exception caught while terminating for unprocessed usmt restores : ", ex);
		}
	}
}
