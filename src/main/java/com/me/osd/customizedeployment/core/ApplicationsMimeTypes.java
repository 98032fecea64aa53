/*
 * Versioned JSON media types for the applications endpoints, one per payload shape: availability
 * status, default name, name-exists check, add, modify and delete results, details, lists, types
 * and ID lists.
 */
package com.me.osd.customizedeployment.core;

public class ApplicationsMimeTypes
{
	/**
	 * Each value follows the pattern application/<shape>.v1+json, so the version travels inside
	 * the type string itself.
	 */
	public static final String APPLICATIONS_STATUS_JSON = "application/applicationsStatus.v1+json";
	public static final String APPLICATIONS_DEFAULT_NAME_JSON = "application/defaultApplicationName.v1+json";
	public static final String APPLICATIONS_NAME_EXISTS_STATUS_JSON = "application/applicationNameExistsStatus.v1+json";
	public static final String APPLICATIONS_ADDED_STATUS_JSON = "application/applicationsAddedStatus.v1+json";
	public static final String APPLICATIONS_MODIFIED_STATUS_JSON = "application/applicationsModifiedStatus.v1+json";
	public static final String APPLICATIONS_DELETED_STATUS_JSON = "application/applicationsDeletedStatus.v1+json";
	public static final String APPLICATIONS_DETAILS_JSON = "application/applicationsDetails.v1+json";
	public static final String APPLICATIONS_JSON = "application/applications.v1+json";
	public static final String APPLICATION_TYPES_JSON = "application/applicationTypes.v1+json";
	public static final String APPLICATIONS_MULTIPLE_ID_JSON = "application/applicationsIDs.v1+json";
}
