/*
 * Defines the string keys and integer type codes for application handling. The two type codes, 1
 * and 2, are also collected in one array.
 */
package com.me.osd.customizedeployment.api.v1.service;

public class ApplicationsServiceConstants {

	/**
	 * The string value, not the constant's name, is the key that reaches callers. Renaming the
	 * constant keeps the key, but editing the string changes it for every place that refers to the
	 * constant.
	 */
	public static final String IS_APPLICATIONS_ADDED = "isApplicationsAdded";
	public static final String DEFAULT_APPLICATION_NAME = "defaultApplicationName";

	public static final String IS_APPLICATION_NAME_AVAILABLE = "isApplicationNameAvailable";

	public static final String APPLICATIONS_NAME = "applicationsName";
	public static final String APPLICATIONS_TYPE = "applicationsType";
	public static final String APPLICATIONS_COMMAND = "applicationsCommand";
	public static final String APPLICATIONS_PATH = "applicationsPath";
	public static final String APPLICATIONS_FILES = "applicationsFiles";
	public static final String REMOVED_FILES = "removedFiles";
	public static final String FILE_ID = "fileID";
	public static final String FILE_NAME = "fileName";
	public static final String APPLICATIONS_ID = "applicationsID";
	public static final String APPLICATIONS_IDS = "applicationsIDs";
	public static final String APPLICATIONS_ADDED_STATUS = "applicationsAddedStatus";
	public static final String APPLICATIONS_MODIFIED_STATUS = "applicationsModifiedStatus";
	public static final String APPLICATIONS_DELETE_STATUS = "applicationsDeleteStatus";
	
	public static final String APPLICATIONS = "applications";
	
	public static final String APPLICATIONS_TYPE_LABEL = "applicationsTypeLabel";
	
	public static final String APPLICATION_REPOSITORY_DETAILS="applicationRepositoryDetails";
	public static final String IS_DISK_SPACE_LOW="isDiskSpaceLow";	

	public static final String APPLICATION_SUFFIX = "application-suffix";
	public static final String APPLICATION_NAME_PREFIX = "Application";
	
	public static final String APPLICATION_UPLOADS_DIR = "osduploads";	
	public static final String APPLICATION_CONTEXT_PATH = "osdrepository";
	public static final String HTTP_REPO_LOCATION = "osdHttpRepo.loc";

	/**
	 * The type codes are plain ints, so nothing here rejects a value other than 1 or 2. Such a
	 * value is simply absent from AVAILABLE_APPLICATION_TYPES.
	 */
	public static final int DRIVER_APPLICATION_TYPE = 1;
	public static final int SOFTWARE_APPLICATION_TYPE = 2;
	
	/**
	 * Holds the two type codes in ascending order, {1, 2}. A new type constant is not part of this
	 * set until it is added here as well.
	 */
	public static final int[] AVAILABLE_APPLICATION_TYPES = {DRIVER_APPLICATION_TYPE,SOFTWARE_APPLICATION_TYPE};
	
	
}
