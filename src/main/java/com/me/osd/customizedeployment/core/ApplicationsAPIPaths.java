/*
 * Path fragments for the applications endpoints: a module root, braced template segments for an ID
 * or name, and fixed sub-path words.
 */
package com.me.osd.customizedeployment.core;

public class ApplicationsAPIPaths
{
	public static final String APPLICATIONS_MODULE = "osdeployer/applications";
	public static final String APPLICATIONS_ID = "{applicationsID}";
	public static final String APPLICATIONS_NAME = "{applicationsName}";
	public static final String APPLICATIONS_AVAILABILITY_STATUS = "status";
	public static final String APPLICATIONS_DEFAULT_NAME = "defaultName";
	/**
	 * Resolves to "{applicationsName}/checkName", so the name template comes first.
	 */
	public static final String CHECK_APPLICATIONS_NAME = APPLICATIONS_NAME + "/checkName";
	public static final String APPLICATIONS_TYPES = "types";
}
