package com.me.osd.common.core;

public class RepositoryMimeTypes {

	public static final String IMAGE_REPOSITORY_DEFAULT_NAME_JSON = "application/defaultImageRepoName.v1+json";
	public static final String AUTO_DRIVER_REPOSITORY_DEFAULT_NAME_JSON = "application/defaultAutoDriverRepoName.v1+json";
	public static final String MANUAL_DRIVER_REPOSITORY_DEFAULT_NAME_JSON = "application/defaultManualDriverRepoName.v1+json";
	public static final String DRIVER_DETAILS_JSON = "application/driverDetails.v1+json";
	/**
	 * The constant name has no _JSON suffix, but the value is a JSON media type like the rest.
	 */
	public static final String DRIVER_REPO_SCAN_STATUS = "application/driverRepoScanStatus.v1+json";
	public static final String REPOSITORY_MSG_STATUS = "application/repositoryMsgStatus.v1+json";
	public static final String IMAGE_REPO_STATUS = "application/imageRepoStatus.v1+json";
	public static final String MANUAL_DRIVER_REPO_STATUS = "application/manualDriverRepoStatus.v1+json";
	public static final String AUTO_DRIVER_REPO_CONFIGURED_STATUS = "application/autoDriverRepoConfiguredStatus.v1+json";
	public static final String REPOSITORY_DETAILS_JSON = "application/repositoryDetails.v1+json";
	public static final String REPOSITORY_IMAGES_JSON = "application/repositoryImages.v1+json";
	public static final String REPOSITORIES_JSON = "application/repositories.v1+json";
	/**
	 * The constant name says MULTIPLE_ID, while the payload name in the string is repositoryIDs.
	 */
	public static final String REPOSITORIES_MULTIPLE_ID_JSON = "application/repositoryIDs.v1+json";
	public static final String REPOSITORY_VALIDATION_STATUS = "application/repositoryValidationStatus.v1+json";
	public static final String REPOSITORY_ADDED_STATUS = "application/repositoryAddedStatus.v1+json";
	public static final String REPOSITORY_MODIFIED_STATUS = "application/repositoryModifiedStatus.v1+json";
	public static final String REPOSITORY_DELETED_STATUS = "application/repositoryDeletedStatus.v1+json";
	public static final String AUTO_REPOSITORY_DELETE_JSON = "application/deleteAutoDriverRepository.v1+json";
	public static final String CREATE_SHARE_LOCATION_DETAILS = "application/createShareLocation.v1+json";
	/**
	 * Its prefix matches CREATE_SHARE_IN_SERVER_DETAILS, but it names a separate payload,
	 * createShareInServerInfo.
	 */
	public static final String CREATE_SHARE_IN_SERVER_DETAILS =  "application/createShareInServer.v1+json";
	public static final String CREATE_SHARE_IN_SERVER_INFO =  "application/createShareInServerInfo.v1+json";
}
