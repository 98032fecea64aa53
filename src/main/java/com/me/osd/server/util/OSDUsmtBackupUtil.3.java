package com.me.osd.server.util;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.i18n.I18N;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.me.devicemanagement.framework.server.factory.ApiFactoryProvider;
import com.me.devicemanagement.framework.server.util.I18NUtil;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONArray;
import org.json.JSONObject;

public class OSDUsmtBackupUtil {
	/**
	 * All methods here log to the shared "OSDLogger" logger.
	 */
	private Logger osdLogger = Logger.getLogger("OSDLogger");

	/**
	 * Method to prepare user profile details from backup user profile relation
	 * details for USMT UI
	 * 
	 * @param backupUserProfileRelDO
	 * @throws Exception
	 */
	public JSONArray getUserProfileDetailsForUSMTBackupUI(
			DataObject backupUserProfileRelDO) throws Exception {
		JSONArray userProfileDetailsArray = new JSONArray();
		try {
			// Iterate and add all the user profile details into array
			Iterator<Row> backupUserProfileRelItr = backupUserProfileRelDO
					.getRows("BackupUserProfileRel");
			while (backupUserProfileRelItr.hasNext()) {
				// USER_PROFILE_ID is read as text and parsed, so any numeric column type works.
				// Each relation row must have a matching UserProfileDetails row in the same data
				// object.
				Row backupUserProfileRelRow = backupUserProfileRelItr.next();
				Long userProfileID = Long.parseLong(backupUserProfileRelRow.get(
						"USER_PROFILE_ID").toString());
				Row userProfileRow = backupUserProfileRelDO
						.getRow("UserProfileDetails", new Criteria(Column
								.getColumn("UserProfileDetails",
										"USER_PROFILE_ID"), userProfileID,
								QueryConstants.EQUAL));
				JSONObject userProfileObj = new JSONObject();
				userProfileObj.put("USMT_BACKUP_USER_ID",
						backupUserProfileRelRow.get("USMT_BACKUP_USER_ID"));
				userProfileObj.put("USER_NAME", userProfileRow.get("USER_NAME"));
				userProfileObj.put("GROUP_NAME",
						userProfileRow.get("GROUP_NAME"));
				userProfileObj.put("IS_DOMAIN_USER",
						userProfileRow.get("IS_DOMAIN_USER"));
				userProfileObj.put("DOMAIN_NAME",
						userProfileRow.get("DOMAIN_NAME"));
				userProfileDetailsArray.put(userProfileObj);
			}
		} catch (Exception ex) {
			// Failure is logged and not rethrown, so the caller may receive only the profiles
			// added before the failing row, or an empty array.
			osdLogger.log(Level.WARNING,
					"Exception in getting user profile details for usmt backup...",
					ex);
		}
		return userProfileDetailsArray;
	}

	/**
	 * Method to update usmt back status for request sent
	 * 
	 * @param usmtBackupID
	 * @param requestSent
	 * @throws Exception
	 */
	public void updateUsmtBackupStatusForRequestSent(Long usmtBackupID,
			int requestSent) throws Exception {
		try {
			// Default values
			int usmtBackupStatus = -1;
			String remarks = "";

			switch (requestSent) {
			// Stop
			case 2:
				usmtBackupStatus = 7;
				remarks = I18N.getMsg(
						"osd.usmtLib.STOPPING_USMT_BACKUP", new Object[0]);
				break;
			// Pause
			case 3:
				usmtBackupStatus = 6;
				remarks = I18N.getMsg(
						"osd.usmtLib.PAUSING_USMT_BACKUP", new Object[0]);
				break;
			// Resume
			case 4:
				usmtBackupStatus = 8;
				remarks = I18N.getMsg(
						"osd.usmtLib.RESUMING_USMT_BACKUP", new Object[0]);
				break;
			default:
				break;
			}

			// A requestSent other than 2, 3 or 4 still reaches this call, with status -1 and empty
			// remarks, because the defaults above are kept.
			updateUsmtBackupStatus(usmtBackupID, usmtBackupStatus, remarks);

		} catch (Exception e) {
			osdLogger
					.log(Level.SEVERE,
							"Caught exception while updating USMT Backup status for request sent : ",
							e);
			throw e;
		}
	}

	/**
	 * Method to update USMT backup status and remarks
	 * 
	 * @param usmtBackupID
	 * @param usmtBackupStatus
	 * @param remarks
	 * @throws Exception
	 */
	public void updateUsmtBackupStatus(Long usmtBackupID, int usmtBackupStatus,
			String remarks) throws Exception {
		try {
			// Get usmt backup details table data object
			DataObject usmtBackupDetailsDO = getUSMTBackupDetailsDO(usmtBackupID);
			Row usmtBackupDetailRow = usmtBackupDetailsDO
					.getFirstRow("USMTBackupDetails");

			switch (usmtBackupStatus) {
			case -3:
			case -2:
				// These statuses are applied only while the current backup
				// status is 12; otherwise the update is skipped
				Long currentStatus = Long.parseLong(usmtBackupDetailRow.get(
						"USMT_BACKUP_STATUS").toString());
				// Status -3 and -2 are written only while the stored status is 12; any other
				// stored status makes this method return without touching the row, so the caller
				// gets no error and nothing is persisted.
				if (currentStatus != 12L) {
					osdLogger
							.log(Level.INFO,
									"Usmt agent install failed status update skipped due to usmt backup status mis-match currentStatus {0} usmtBackupID {1}",
									new Object[] { currentStatus,
											usmtBackupID });
					return;
				}
			// Falls through to case 0
			case 0:
				// Set flag is usmt file available as false
				usmtBackupDetailRow.set("IS_USMT_FILE_AVAILABLE",
						false);
				break;
			default:
				break;
			}

			// Set the status and other details to be updated
			usmtBackupDetailRow.set("USMT_BACKUP_STATUS", usmtBackupStatus);
			usmtBackupDetailRow.set("LAST_UPDATED_TIME",
					System.currentTimeMillis());
			// BACKUP_CREATED_TIME is reset to the current time on every status update, not only
			// when the backup is first created, so it always equals LAST_UPDATED_TIME after this
			// call.
			usmtBackupDetailRow.set("BACKUP_CREATED_TIME",
					System.currentTimeMillis());
			usmtBackupDetailRow.set("REMARKS", remarks);
			// REMARKS_EN holds an English rendering of the same remarks, so both columns change
			// together on every update.
			usmtBackupDetailRow.set("REMARKS_EN",
					I18NUtil.transformRemarksInEnglish(remarks, null));

			usmtBackupDetailsDO.updateRow(usmtBackupDetailRow);
			// Nothing reaches the database until this update; an exception in any earlier step
			// leaves the stored row unchanged and is rethrown to the caller.
			OSDUtil.getInstance().getPersistence().update(usmtBackupDetailsDO);

		} catch (Exception e) {
			osdLogger.log(Level.SEVERE,
					"Caught exception while updating USMT Backup status : ", e);
			throw e;
		}
	}

	public void updateUSMTBackupInprogressCache(Long usmtBackupID,
			String inprogressJSON) throws Exception {
		try {
			// update inprogress details cache
			Object usmtBackupInprogressCacheHash = ApiFactoryProvider
					.getCacheAccessAPI().getCache(
							"USMT_BACKUP_INPROGRESS_HASHTABLE_CACHE");

			Hashtable<Long, String> usmtBackupInprogressHashtable;
			if (usmtBackupInprogressCacheHash != null) {
				// The shared table maps backup ID to the latest in-progress JSON. A new entry
				// replaces the previous JSON for the same ID.
				usmtBackupInprogressHashtable = (Hashtable<Long, String>) usmtBackupInprogressCacheHash;
			} else {
				usmtBackupInprogressHashtable = new Hashtable<Long, String>();
			}
			// The table is written back with putCache after the change, so a table created here
			// when the cache was empty is also stored under the shared name.
			usmtBackupInprogressHashtable.put(usmtBackupID, inprogressJSON);
			ApiFactoryProvider.getCacheAccessAPI().putCache(
					"USMT_BACKUP_INPROGRESS_HASHTABLE_CACHE",
					usmtBackupInprogressHashtable);
			osdLogger
					.log(Level.INFO,
							"Updated Hashtable in Cache with the received JSON for usmtBackupID : "
									+ usmtBackupID);

			// The per-backup flag key joins the ID and a suffix; for ID 42 it is
			// "42_USMT_BACKUP_INPROGRESS_CACHE".
			String usmtBackupInprogressCacheName = usmtBackupID
					+ "_"
					+ "USMT_BACKUP_INPROGRESS_CACHE";
			ApiFactoryProvider.getCacheAccessAPI().putCache(
					usmtBackupInprogressCacheName, true);
			osdLogger
					.log(Level.INFO,
							"Updated USMT Inprogress details Cache as true for usmtBackupID : "
									+ usmtBackupID);
		} catch (Exception e) {
			osdLogger
					.log(Level.SEVERE,
							"Caught exception while updating USMT Backup inprogress cache : ",
							e);
			throw e;
		}
	}

	public void clearUSMTBackupInprogressCache(Long usmtBackupID)
			throws Exception {
		try {
			// update inprogress details cache
			Object usmtBackupInprogressCacheHash = ApiFactoryProvider
					.getCacheAccessAPI().getCache(
							"USMT_BACKUP_INPROGRESS_HASHTABLE_CACHE");

			Hashtable<Long, String> usmtBackupInprogressHashtable;
			// When no table is cached there is nothing to remove, but the per-backup flag is still
			// set to false below.
			if (usmtBackupInprogressCacheHash != null) {
				usmtBackupInprogressHashtable = (Hashtable<Long, String>) usmtBackupInprogressCacheHash;
				usmtBackupInprogressHashtable.remove(usmtBackupID);
				ApiFactoryProvider.getCacheAccessAPI().putCache(
						"USMT_BACKUP_INPROGRESS_HASHTABLE_CACHE",
						usmtBackupInprogressHashtable);
				osdLogger
						.log(Level.INFO,
								"Removed USMT Inprogress details Hashtable in Cache for usmtBackupID : "
										+ usmtBackupID);
			}

			// Set inprogress details cache as false
			String usmtBackupInprogressCacheName = usmtBackupID
					+ "_"
					+ "USMT_BACKUP_INPROGRESS_CACHE";
			// The flag is set to false rather than removed, so readers see false, not an absent
			// entry, after clearing.
			ApiFactoryProvider.getCacheAccessAPI().putCache(
					usmtBackupInprogressCacheName, false);
			osdLogger
					.log(Level.INFO,
							"Updated USMT Inprogress details Cache as false for usmtBackupID : "
									+ usmtBackupID);
		} catch (Exception e) {
			osdLogger
					.log(Level.SEVERE,
							"Caught exception while updating USMT Backup inprogress cache : ",
							e);
			throw e;
		}
	}

	public void setUsmtAddTargetResultCache(Long timestamp,
			String responseString) throws Exception {
		try {
			// set usmt add target result cache
			Object usmtAddTargetsResultCacheHash = ApiFactoryProvider
					.getCacheAccessAPI().getCache(
							"USMT_ADD_TARGETS_RESULT_HASHTABLE_CACHE");

			Hashtable<Long, String> usmtAddTargetsResultHashtable;
			if (usmtAddTargetsResultCacheHash != null) {
				usmtAddTargetsResultHashtable = (Hashtable<Long, String>) usmtAddTargetsResultCacheHash;
			} else {
				usmtAddTargetsResultHashtable = new Hashtable<Long, String>();
			}
			// Results are keyed by the caller's timestamp, so two requests using the same
			// timestamp overwrite each other's result.
			usmtAddTargetsResultHashtable.put(timestamp, responseString);
			ApiFactoryProvider.getCacheAccessAPI().putCache(
					"USMT_ADD_TARGETS_RESULT_HASHTABLE_CACHE",
					usmtAddTargetsResultHashtable);
			osdLogger
					.log(Level.INFO,
							"Updated Hashtable in Usmt Add target result cache for timestamp : "
									+ timestamp);

			// set usmt add target progress state cache as false
			String usmtAddComputerInprogressStateCache = timestamp
					+ "_"
					+ "USMT_ADD_TARGETS_PROGRESS_STATE_CACHE";
			// Setting the progress-state flag to false after storing the result lets a reader of
			// the flag know the result is now in the table.
			ApiFactoryProvider.getCacheAccessAPI().putCache(
					usmtAddComputerInprogressStateCache, false);
			osdLogger
					.log(Level.INFO,
							"Updated Add target progress state Cache as false for timestamp : "
									+ timestamp);
		} catch (Exception e) {
			osdLogger
					.log(Level.SEVERE,
							"Caught exception while updating Usmt add target progress cache : ",
							e);
			throw e;
		}
	}

	public String getUsmtAddTargetsResultCache(Long timestamp) throws Exception {
		String responseString = null;
		try {
			// get and remove usmt add target result cache
			Object usmtAddTargetsResultCacheHash = ApiFactoryProvider
					.getCacheAccessAPI().getCache(
							"USMT_ADD_TARGETS_RESULT_HASHTABLE_CACHE");

			Hashtable<Long, String> usmtAddTargetsResultHashtable;
			if (usmtAddTargetsResultCacheHash != null) {
				usmtAddTargetsResultHashtable = (Hashtable<Long, String>) usmtAddTargetsResultCacheHash;
				// This is a read-once lookup: the entry is removed as it is read, so a second call
				// for the same timestamp returns null.
				responseString = usmtAddTargetsResultHashtable.get(timestamp);
				usmtAddTargetsResultHashtable.remove(timestamp);
				ApiFactoryProvider.getCacheAccessAPI().putCache(
						"USMT_ADD_TARGETS_RESULT_HASHTABLE_CACHE",
						usmtAddTargetsResultHashtable);
				osdLogger
						.log(Level.INFO,
								"Removed entry in Usmt Add Targets result cache for timestamp : "
										+ timestamp);
			}

			// remove add targets result state cache
			String usmtAddComputerInprogressStateCache = timestamp
					+ "_"
					+ "USMT_ADD_TARGETS_PROGRESS_STATE_CACHE";
			// The progress-state key is removed even when no result table is cached, so later
			// lookups find no entry for this timestamp.
			ApiFactoryProvider.getCacheAccessAPI().removeCache(
					usmtAddComputerInprogressStateCache);
			osdLogger.log(Level.INFO,
					"Removed Add Targets progress state Cache for timestamp : "
							+ timestamp);
		} catch (Exception e) {
			// Exceptions are logged and not rethrown, so callers get null both for a missing
			// result and for a failure.
			osdLogger
					.log(Level.SEVERE,
							"Caught exception while getting USMT Add Target result cache : ",
							e);
		}
		return responseString;
	}

	/*
	 * Method to prepare the inprogress details of user profile details for UI
	 */
	public ArrayList<Hashtable<String, Object>> getUserProfileDetailsListForBackupUI(
			ArrayList<Hashtable<String, Object>> userProfiles) throws Exception {
		ArrayList<Hashtable<String, Object>> userProfilesForUI = new ArrayList<Hashtable<String, Object>>();
		try {
			for (Hashtable<String, Object> userProfile : userProfiles) {
				Hashtable<String, Object> profileInprogressDetailsForUI = new Hashtable<String, Object>();
				// Each entry must hold an "InProgress" table with a numeric CURRENT_PHASE. The raw
				// phase number is replaced by the value from getUSMTPhaseValue before it goes to
				// the UI.
				Hashtable<String, Object> profileInprogressDetails = (Hashtable<String, Object>) userProfile
						.get("InProgress");
				profileInprogressDetailsForUI.put("USMT_BACKUP_USER_ID",
						profileInprogressDetails.get("USMT_BACKUP_USER_ID"));
				profileInprogressDetailsForUI.put("COMPLETED_PERCENT",
						profileInprogressDetails.get("COMPLETED_PERCENT"));
				profileInprogressDetailsForUI
						.put("CURRENT_PHASE",
								OSDUsmtBackupUtil
										.getInstance()
										.getUSMTPhaseValue(
												Integer.parseInt(profileInprogressDetails
														.get("CURRENT_PHASE")
														.toString())));
				userProfilesForUI.add(profileInprogressDetailsForUI);
			}
		} catch (Exception e) {
			// On failure the list built so far is returned instead of throwing, so the UI may show
			// fewer profiles than it was given.
			osdLogger.log(Level.WARNING,
					"Caught exception in getUserProfileDetailsListForUI", e);
		}
		return userProfilesForUI;
	}

	/*
	 * Method to update USMT backup inprogress details to DB
	 */
	private void processUSMTBackupInprogressCacheData(Long usmtBackupID,
			Hashtable<String, Object> parsedJson) throws Exception {
		try {
			/*
			 * To parse Overall inprogress details
			 */
			// Get Overall inprogress details hashtable
			Hashtable<String, Object> overallInprogressJson = (Hashtable<String, Object>) parsedJson
					.get("InProgress");
			// Get all details from Overall inprogress details table
			Long overallBackupSize = Long.valueOf(overallInprogressJson.get(
					"BACKUP_SIZE").toString());
			Long overallCompletedSize = Long.valueOf(overallInprogressJson.get(
					"COMPLETED_SIZE").toString());
			Float overallCompletedPercent = Float.valueOf(overallInprogressJson
					.get("COMPLETED_PERCENT").toString());
			String overallEstimatedTime = (overallInprogressJson.get(
					"ESTIMATED_TIME").toString());
			String overallSpeed = (overallInprogressJson.get("SPEED")
					.toString());
			Integer overallCurrentPhase = Integer.parseInt(overallInprogressJson
					.get("CURRENT_PHASE").toString());

			/**
			 * Parse USMTBackupInProgress details, and take data object
			 */
			// Get usmt backup in progress data table data object
			Criteria inProgressCriteria = new Criteria(Column.getColumn(
					"USMTBackupInProgress", "USMT_BACKUP_ID"), usmtBackupID,
					QueryConstants.EQUAL);
			DataObject inProgressDO = OSDUtil.getInstance().getPersistence()
					.get("USMTBackupInProgress", inProgressCriteria);

			// With no stored rows for this backup, the overall row and every profile row are
			// inserted together in one add; otherwise the existing rows are updated in place.
			if (inProgressDO.isEmpty()) {
				/**
				 * Add overall Inprogress details
				 */
				Row overallRow = new Row("USMTBackupInProgress");
				overallRow.set("USMT_BACKUP_ID", usmtBackupID);
				// The overall row is stored with USMT_BACKUP_USER_ID -1, and the update branch
				// finds it again by that same value, so per-profile rows must never use -1.
				overallRow.set("USMT_BACKUP_USER_ID", -1);
				overallRow.set("TOTAL_SIZE", overallBackupSize);
				overallRow.set("COMPLETED_SIZE", overallCompletedSize);
				overallRow.set("COMPLETED_PERCENT", overallCompletedPercent);
				overallRow.set("ESTIMATED_TIME", overallEstimatedTime);
				overallRow.set("SPEED", overallSpeed);
				overallRow.set("CURRENT_PHASE", overallCurrentPhase);
				inProgressDO.addRow(overallRow);

				/**
				 * Add user profile Inprogress details
				 */
				// Get User profile info from Parsed JSON
				ArrayList<Hashtable<String, Object>> userProfiles = (ArrayList<Hashtable<String, Object>>) parsedJson
						.get("UserProfileProgress");
				// Traverse through each user profile details and add the
				// details to DB
				for (Hashtable<String, Object> userProfile : userProfiles) {
					// Get each inprogress details for user profile
					Hashtable<String, Object> profileInprogressJson = (Hashtable<String, Object>) userProfile
							.get("InProgress");
					// Get all details from user profile inprogress details
					Long usmtBackupUserID = Long.valueOf(profileInprogressJson
							.get("USMT_BACKUP_USER_ID").toString());
					Long userProfileSize = Long.valueOf(profileInprogressJson
							.get("BACKUP_SIZE").toString());
					Long userProfileCompletedSize = Long
							.valueOf(profileInprogressJson.get("COMPLETED_SIZE")
									.toString());
					Float userProfileCompletedPercent = Float
							.valueOf(profileInprogressJson.get(
									"COMPLETED_PERCENT").toString());
					String userProfileEstimatedTime = (profileInprogressJson
							.get("ESTIMATED_TIME").toString());
					String userProfileSpeed = (profileInprogressJson
							.get("SPEED").toString());
					Integer userProfileCurrentPhase = Integer
							.parseInt(profileInprogressJson.get("CURRENT_PHASE")
									.toString());

					// Add a new row for User profile
					Row userProfileRow = new Row("USMTBackupInProgress");
					userProfileRow.set("USMT_BACKUP_ID", usmtBackupID);
					userProfileRow.set("USMT_BACKUP_USER_ID", usmtBackupUserID);
					userProfileRow.set("TOTAL_SIZE", userProfileSize);
					userProfileRow.set("COMPLETED_SIZE",
							userProfileCompletedSize);
					userProfileRow.set("COMPLETED_PERCENT",
							userProfileCompletedPercent);
					userProfileRow.set("ESTIMATED_TIME",
							userProfileEstimatedTime);
					userProfileRow.set("SPEED", userProfileSpeed);
					userProfileRow.set("CURRENT_PHASE",
							userProfileCurrentPhase);
					inProgressDO.addRow(userProfileRow);

				}
				// Rows are only collected in the data object until this add, so a parse failure on
				// any profile stores none of the rows for this report.
				OSDUtil.getInstance().getPersistence().add(inProgressDO);
			} else {
				/**
				 * Update overall Inprogress details
				 */
				Row overallRow = inProgressDO
						.getRow("USMTBackupInProgress", new Criteria(Column
								.getColumn("USMTBackupInProgress",
										"USMT_BACKUP_USER_ID"),
								-1, QueryConstants.EQUAL));
				overallRow.set("TOTAL_SIZE", overallBackupSize);
				overallRow.set("COMPLETED_SIZE", overallCompletedSize);
				overallRow.set("COMPLETED_PERCENT", overallCompletedPercent);
				overallRow.set("ESTIMATED_TIME", overallEstimatedTime);
				overallRow.set("SPEED", overallSpeed);
				overallRow.set("CURRENT_PHASE", overallCurrentPhase);
				inProgressDO.updateRow(overallRow);

				/**
				 * Update user profile Inprogress details
				 */
				// Get User profile info from Parsed JSON
				ArrayList<Hashtable<String, Object>> userProfiles = (ArrayList<Hashtable<String, Object>>) parsedJson
						.get("UserProfileProgress");
				// Traverse through each user profile details and update the
				// details in DB
				for (Hashtable<String, Object> userProfile : userProfiles) {
					// Get each inprogress details for user profile
					Hashtable<String, Object> profileInprogressJson = (Hashtable<String, Object>) userProfile
							.get("InProgress");
					// Get all details from user profile inprogress details
					Long usmtBackupUserID = Long.valueOf(profileInprogressJson
							.get("USMT_BACKUP_USER_ID").toString());
					Long userProfileSize = Long.valueOf(profileInprogressJson
							.get("BACKUP_SIZE").toString());
					Long userProfileCompletedSize = Long
							.valueOf(profileInprogressJson.get("COMPLETED_SIZE")
									.toString());
					Float userProfileCompletedPercent = Float
							.valueOf(profileInprogressJson.get(
									"COMPLETED_PERCENT").toString());
					String userProfileEstimatedTime = (profileInprogressJson
							.get("ESTIMATED_TIME").toString());
					String userProfileSpeed = (profileInprogressJson
							.get("SPEED").toString());
					Integer userProfileCurrentPhase = Integer
							.parseInt(profileInprogressJson.get("CURRENT_PHASE")
									.toString());

					// Get the existing row for user profile
					Row userProfileRow = inProgressDO.getRow(
							"USMTBackupInProgress", new Criteria(
									Column.getColumn("USMTBackupInProgress",
											"USMT_BACKUP_USER_ID"),
									usmtBackupUserID, QueryConstants.EQUAL));

					userProfileRow.set("TOTAL_SIZE", userProfileSize);
					userProfileRow.set("COMPLETED_SIZE",
							userProfileCompletedSize);
					userProfileRow.set("COMPLETED_PERCENT",
							userProfileCompletedPercent);
					userProfileRow.set("ESTIMATED_TIME",
							userProfileEstimatedTime);
					userProfileRow.set("SPEED", userProfileSpeed);
					userProfileRow.set("CURRENT_PHASE",
							userProfileCurrentPhase);
					inProgressDO.updateRow(userProfileRow);
				}

				// As with the add above, nothing is written until this update, so an exception
				// part way through the loop leaves every stored row unchanged. The exception is
				// logged and not rethrown.
				OSDUtil.getInstance().getPersistence().update(inProgressDO);
			}
			osdLogger.log(Level.INFO,
					"Usmt Backup In progress Data added  usmtBackupID : "
							+ usmtBackupID);
		} catch (Exception e) {
			osdLogger.log(Level.WARNING,
					"Caught exception in processUSMTBackupInprogressCacheData",
					e);
		}
	}
}
