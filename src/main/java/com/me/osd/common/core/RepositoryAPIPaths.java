/*
 * Holds the relative path strings for the repository endpoints. REPOSITORY_MODULE is the base path
 * and the other constants are sub-paths under it. Segments in braces, such as {repositoryID} and
 * {driverID}, are placeholders. Sub-paths are grouped by repository kind: image, autoDriver and
 * manualDriver. Several constants join segments that other constants already hold; for example,
 * IMAGE_REPOSITORY_DEFAULT_NAME equals IMAGE_REPOSITORY + "/" + DEFAULT_NAME. A rename must
 * therefore be made in both places.
 */
package com.me.osd.common.core;

public class RepositoryAPIPaths {

	/**
	 * This is the base path; every other constant in the class is relative to it.
	 */
	public static final String REPOSITORY_MODULE = "osdeployer/repositories";
	public static final String IMAGE_REPOSITORY = "image";
	public static final String AUTO_DRIVER_REPOSITORY = "autoDriver";
	public static final String MANUAL_DRIVER_REPOSITORY = "manualDriver";
	public static final String DRIVERS= "drivers";
	/**
	 * Holds the DRIVERS segment followed by the driver placeholder, so it addresses one driver.
	 */
	public static final String DRIVER_ID= "drivers/{driverID}";
	public static final String REPOSITORY_ID = "{repositoryID}";
	public static final String DEFAULT_NAME = "defaultName";
	public static final String MSG_STATUS = "msgStatus";
	public static final String STATUS = "status";
	public static final String IMAGE_REPOSITORY_DEFAULT_NAME= "image/defaultName";
	public static final String AUTO_DRIVER_REPOSITORY_DEFAULT_NAME= "autoDriver/defaultName";
	public static final String MANUAL_DRIVER_REPOSITORY_DEFAULT_NAME= "manualDriver/defaultName";
	public static final String MANUAL_DRIVER_REPOSITORY_SCAN= "manualDriver/scan";
	public static final String IMAGE_REPOSITORY_STATUS = "image/status";
	public static final String AUTO_DRIVER_REPOSITORY_STATUS= "autoDriver/status";
	public static final String MANUAL_DRIVER_REPOSITORY_STATUS= "manualDriver/status";
	/**
	 * The placeholder sits between the kind and the action, so a concrete path has the form
	 * autoDriver/<id>/configure.
	 */
	public static final String CONFIGURE_AUTO_DRIVER_REPOSITORY = "autoDriver/{repositoryID}/configure";
	/**
	 * Unlike the kind-specific ID paths below it, this path has no kind segment.
	 */
	public static final String VALIDATE_REPOSITORY = "{repositoryID}/validate";
	public static final String IMAGE_REPOSITORY_ID = "image/{repositoryID}";
	public static final String AUTO_DRIVER_REPOSITORY_ID = "autoDriver/{repositoryID}";
	public static final String MANUAL_DRIVER_REPOSITORY_ID = "manualDriver/{repositoryID}";
	/**
	 * The ID comes first here and the kind segment last, the reverse of IMAGE_REPOSITORY_ID.
	 */
	public static final String IMAGES_IN_REPOSITORY = "{repositoryID}/image";
	public static final String CREATE_SHARE_LOCATION = "createShareLocation";
	public static final String CREATE_SHARE_IN_SERVER= "createShareInServer";
}
