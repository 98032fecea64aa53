/*
 * Holds the response map keys, the backup file name and the integer codes shared by
 * USMTBackupService and its callers. Renaming a key changes the JSON field names that clients
 * receive.
 */
package com.me.osd.imaging.api.v1.service;

public class USMTBackupServiceConstants {

	public static final String BACKUP_ID = "backupID";

	public static final String BACKUP_NAME = "backupName";

	public static final String BACKUP_PATH = "backupPath";

	public static final String IS_BACKUP_AVAILABLE = "isBackupAvailable";

	public static final String BACKUP_USER_ID = "backupUserID";

	public static final String USER_PROFILE_ID = "userProfileID";

	public static final String USER_PROFILE_BACKUP = "userProfileBackup";

	public static final String USER_PROFILES = "userProfiles";

	public static final String IS_DEFAULT_PASSWORD_CONFIGURED = "isDefaultPasswordConfigured";

	public static final String IS_DEFAULT_PASSWORD_UPDATED = "isDefaultPasswordUpdated";

	public static final String PASSWORD_EXPIRY_STATUS = "passwordExpiryStatus";

	public static final String IS_PASSWORD_EXPIRY_ENABLED = "isPasswordExpiryEnabled";

	public static final String IS_PASSWORD_EXPIRY_DISABLED = "isPasswordExpiryDisabled";

	public static final String IS_DEFAULT_PASSWORD = "isDefaultPassword";
	
	public static final String IS_USMT_BACKUP_IN_PROGRESS = "isUSMTBackupInProgress";
	
	/**
	 * Appended after the backup folder name when USMTBackupService builds backupPath.
	 */
	public static final String BACKUP_FILE_NAME = "USMT.MIG";
	
	/**
	 * The integer constants are plain codes, and no code shown here reads them.
	 */
	public static final int BACKUP_SUCCESS = 1;
	
	public static final int NO_MIGRATION = 0;
	public static final int ENABLE_MIGRATION = 1;
	public static final int DISABLE_MIGRATION = 2;
}
