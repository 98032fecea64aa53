/*
 * Versioned JSON media types for the computer settings endpoints, covering status, add, modify,
 * delete and import results, details, and ID lists.
 */
package com.me.osd.customizedeployment.core;

public class ComputerSettingsMimeTypes
{
	public static final String COMPUTER_SETTINGS_STATUS_JSON = "application/computerSettingsStatus.v1+json";
	public static final String COMPUTER_SETTINGS_ADDED_STATUS_JSON = "application/computerSettingsAddedStatus.v1+json";
	public static final String COMPUTER_SETTINGS_MODIFIED_STATUS_JSON = "application/computerSettingsModifiedStatus.v1+json";
	public static final String COMPUTER_SETTINGS_DELETED_STATUS_JSON = "application/computerSettingsDeletedStatus.v1+json";
	public static final String COMPUTER_SETTINGS_DETAILS_JSON = "application/computerSettingsDetails.v1+json";
	public static final String COMPUTER_SETTINGS_MULTIPLE_ID_JSON = "application/computerSettingsIDs.v1+json";
	public static final String COMPUTER_SETTINGS_IMPORT_STATUS_JSON = "application/computerSettingsImportStatus.v1+json";
	/**
	 * The only type here not named for computer settings; it labels a list of MAC address IDs.
	 */
	public static final String MAC_ADDRESS_MULTIPLE_ID_JSON = "application/macAddressIDs.v1+json";
}
