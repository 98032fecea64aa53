/*
 * Shared constants for repository handling: integer codes for repository kinds, driver library
 * kinds, storage locations and last-access modes, a free-space threshold, reserved share names,
 * name prefixes with suffix keys, and the string keys of JSON fields. Nothing here has behavior,
 * so every value must stay in step with the code that reads or writes it. A changed number or key
 * string no longer matches data already produced with the old one.
 */
package com.me.osd.common.api.v1.service;

public class RepositoryServiceConstants {
	
	
	//Driver Repository Types
	public static final int IMAGE_REPOSITORY = 0;
	public static final int MANUAL_DRIVER_REPOSITORY = 1;
	public static final int AUTOMATIC_DRIVER_REPOSITORY = 2;
	/**
	 * Lists only the two driver codes, automatic (2) before manual (1). The image code 0 is left
	 * out, so iterating this array never visits the image repository kind.
	 */
	public static final int[] DRIVER_REPOSITORY_TYPES={AUTOMATIC_DRIVER_REPOSITORY,MANUAL_DRIVER_REPOSITORY};

	
	//Driver Library Types
	public static final int AUTOMATIC_DRIVER_LIBRARY = 0;
	/**
	 * Library codes do not match repository codes. The automatic library is 0 but the automatic
	 * repository is 2, while manual is 1 in both, so a repository type cannot stand in for a
	 * library type.
	 */
	public static final int MANUAL_DRIVER_LIBRARY = 1;
	public static final int[] DRIVER_LIBRARY_TYPES={AUTOMATIC_DRIVER_LIBRARY,MANUAL_DRIVER_LIBRARY};
	
	//Repository Storage Locations
	public static final int SHARE_STORAGE_LOCATION = 1;
	/**
	 * Storage location codes start at 1, and no location uses 0.
	 */
	public static final int LOCAL_STORAGE_LOCATION = 2;
	
	public static final String STATUS="status";
	public static final String EXCEPTION = "Exception";
	public static final String ERROR_CODE = "errorCode";
	public static final String ERROR_MESSAGE = "errorMsg";
	
	/**
	 * Codes named for computer name (1), IP (2) and FQDN (3); no code here uses 0.
	 */
	public static final int LAST_ACCESS_COMPUTER_NAME=1;
	public static final int LAST_ACCESS_IP=2;
	public static final int LAST_ACCESS_FQDN=3;
	
	/**
	 * Holds 1, the same number as MANUAL_DRIVER_LIBRARY, though nothing here ties the two
	 * together.
	 */
	public static final int CURRENT_AUTO_DRIVER_LIBRARY=1;
	
	/**
	 * Evaluated left to right: 5*1024*1024 is the int 5,242,880, and multiplying by 1024L promotes
	 * it to long, giving 5,368,709,120. Without the L suffix the whole product would stay int and
	 * wrap to 1,073,741,824.
	 */
	public static final Long AUTO_DRIVER_REPO_SPACE_REQUIRED = 5*1024*1024*1024L;  // 5GB Space Required.
	public static final String COMMON_DRIVERS_FOLDER_NAME = "OSDCommonDrivers";
	
	/**
	 * Reserved share names, every entry in lowercase.
	 */
	public static final String[] DISALLOWED_SHARE_NAMES = {"client-data", "server-data", "swrepository", "store", "osdrepository", "images", "logs", "html","mdm"};
	
	public static final String SHARE_REPOSITORY = "ShareRepository";
	
	//JSON Keys 
	public static final String DEFAULT_IMAGE_REPOSITORY_NAME = "defaultImageRepoName";
	public static final String DEFAULT_AUTO_DRIVER_REPOSITORY_NAME = "defaultAutoDriverRepoName";
	public static final String DEFAULT_MANUAL_DRIVER_REPOSITORY_NAME = "defaultManualDriverRepoName";
	public static final String REPOSITORY_ID = "repositoryID";
	public static final String REPOSITORY_IDS = "repositoryIDs";
	public static final String REPOSITORY_NAME = "repositoryName";
	public static final String REPOSITORY_PATH = "repositoryPath";
	public static final String IP_ADDRESS = "ipAddress";
	public static final String LAST_SHARE_ACCESS = "lastShareAccess";
	public static final String VALIDATE_MISSING_FILES = "validateMissingFiles";
	public static final String FQDN = "fqdn";
	public static final String SHARE_PATH = "sharePath";
	public static final String COMPUTER_NAME = "computerName";
	public static final String REPOSITORY_TYPE = "repositoryType";
	public static final String REPOSITORY_FREE_SPACE = "repositoryFreeSpace";
	public static final String ACCESS_ABLE_SHARE_PATH = "accessAbleSharePath";
	public static final String IS_REPOSITORY_AVAILABLE = "isRepositoryAvailable";
	public static final String IS_DRIVER_REPO_SCAN_IN_PROGRESS = "isDriverRepoScanInProgress";
	public static final String IS_REPO_MSG_HIDDEN="isRepoMsgHidden";
	public static final String IS_IMAGE_REPO_CREATED = "isImageRepoCreated";
	public static final String IS_AUTO_DRIVER_REPO_CONFIGURED = "isAutoDriverRepoConfigured";
	public static final String IS_MANUAL_DRIVER_REPO_CREATED = "isManualDriverRepoCreated";
	public static final String IS_FILE_PATH = "isFilePath";
	public static final String CHECK_WRITE_ACCESS = "checkWriteAccess";
	public static final String REPOSITORY_REMARKS = "repositoryRemarks";
	public static final String REPOSITORY_ERROR_CODE = "repositoryErrorCode";
	public static final String REPOSITORY_READKB_URL = "repositoryReadKBurl";
	public static final String IS_REPOSITORY_REACHABLE = "isRepositoryReachable";
	public static final String IS_REPOSITORY_ADDED = "isRepositoryAdded";
	public static final String IS_REPOSITORY_CREATED = "isRepositoryCreated";
	public static final String IS_REPOSITORY_MODIFIED = "isRepositoryModified";
	public static final String IS_REPOSITORY_DELETED = "isRepositoryDeleted";
	public static final String IS_IMAGE_FILES_MISSING = "isImageFilesMissing";
	public static final String IMAGE_FILES_MISSING_LIST = "imageFilesMissingList";
	public static final String MIGRATE_DRIVERS = "migrateDrivers";
	public static final String IS_CREATE_REPOSITORY_STATUS = "isCreateRepositoryStatus";
	public static final String IMAGE_REPOSITORIES = "imageRepositories";
	public static final String DRIVER_REPOSITORIES = "driverRepositories";
	public static final String IS_REPOSITORY_VALIDATION_REQUEST_SENT = "isRepositoryValidationRequestSent";
	public static final String IS_REPOSITORY_VALIDATION_RESPONSE_RECEIVED = "isRepositoryValidationResponseReceived";
	
	//Constants
	public static final String IMAGE_REPOSITORY_SUFFIX = "image-repo-suffix";
	/**
	 * Each repository kind pairs a hyphenated suffix key with a name prefix: image here, then
	 * automatic driver and manual driver below.
	 */
	public static final String IMAGE_REPOSITORY_NAME_PREFIX = "ImageRepository";
	
	public static final String AUTO_DRIVER_REPOSITORY_SUFFIX = "automatic-repo-suffix";
	public static final String AUTO_DRIVER_REPOSITORY_NAME_PREFIX = "AutomaticCollection";
	
	public static final String MANUAL_DRIVER_REPOSITORY_SUFFIX = "manual-repo-suffix";
	public static final String MANUAL_DRIVER_REPOSITORY_NAME_PREFIX = "ManualCollection";
	
	//Driver Related JSON keys
	public static final String DRIVER_ID = "driverID";
	public static final String DRIVER_NAME = "driverName";
	public static final String DRIVER_PATH = "driverPath";
	public static final String DRIVER_DESCRIPTION = "driverDescription";
	public static final String HARDWARE_IDS = "hardwareIDs";
	public static final String COMPATIBLE_IDS = "compatibleIDs";
	/**
	 * The key string is isDriverRepositoryExist, not the shorter form in the constant's name, so
	 * JSON must be matched by the string value.
	 */
	public static final String IS_DRIVER_REPO_EXIST = "isDriverRepositoryExist";
	public static final String CREATE_SHARE_LOCATION = "createShareLocation";
	public static final String CONFIGURE_DRIVER_REPO="configureDriverRepo";
        
	
}
