/*
 * Path fragments for the computer settings endpoints: the module root, fixed status and import
 * sub-paths, and a braced ID template.
 */
package com.me.osd.customizedeployment.core;

public class ComputerSettingsAPIPaths
{
	public static final String COMPUTER_SETTINGS_MODULE = "osdeployer/computersettings";
	public static final String COMPUTER_SETTINGS_AVAILABILITY_STATUS = "status";
	public static final String IMPORT_COMPUTER_SETTINGS = "import";
	public static final String COMPUTER_SETTINGS_ID = "{computerSettingsID}";
}
