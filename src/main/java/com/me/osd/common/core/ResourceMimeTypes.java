/*
 * Media-type strings for resource payloads, following the same application/<name>.v1+json pattern
 * as the repository types. The names line up with the actions in ResourceAPIPaths: component copy,
 * validate, install and uninstall; disk info; shrink availability and shrink; timeout; and image
 * creation. The added-status and details types have no matching path constant there. Changing a
 * string changes the content type that clients must send or accept.
 */
package com.me.osd.common.core;

public class ResourceMimeTypes {

	public static final String RESOURCES_JSON = "application/resources.v1+json";
	public static final String RESOURCE_ADDED_STATUS_JSON = "application/resourceAddedStatus.v1+json";
	public static final String RESOURCE_DETAILS_JSON = "application/resourceDetails.v1+json";
	public static final String RESOURCE_STATUS_JSON = "application/resourceStatus.v1+json";
	public static final String COMPONENT_INSTALLATION_RESOURCE_JSON = "application/componentInstallationResourceDetails.v1+json";
	/**
	 * The payload name uses the past tense, componentCopiedStatus, unlike the constant name.
	 */
	public static final String COMPONENT_COPY_STATUS_JSON = "application/componentCopiedStatus.v1+json";
	public static final String COMPONENT_VALIDATE_STATUS_JSON = "application/componentValidationStatus.v1+json";
	public static final String COMPONENT_INSTALL_STATUS_JSON = "application/componentInstallationStatus.v1+json";
	public static final String COMPONENT_UNINSTALL_STATUS_JSON = "application/componentUninstallationStatus.v1+json";
	public static final String DISK_INFO_STATUS_JSON = "application/diskInfoStatus.v1+json";
	public static final String SHRINK_PARTITION_DETAILS_JSON = "application/shrinkPartitionDetails.v1+json";
	public static final String SHRINK_AVAILABILITY_STATUS_JSON = "application/shrinkAvailabilityStatus.v1+json";
	public static final String SHRINK_STATUS_JSON = "application/shrinkStatus.v1+json";
	/**
	 * The constant is named TIMEOUT_JSON, while the payload name is resourceTimeout.
	 */
	public static final String TIMEOUT_JSON = "application/resourceTimeout.v1+json";
	public static final String IMAGE_CREATION_STATUS_JSON = "application/imageCreationStatus.v1+json";
	public static final String IMAGE_RESOURCE_JSON = "application/imageResourceDetails.v1+json";
}
