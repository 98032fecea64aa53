/*
 * Relative path strings for the resource endpoints under RESOURCE_MODULE. Every sub-path starts
 * with the {resourceID} placeholder. RESOURCE_ID addresses the resource itself, and each of the
 * other constants adds one action segment after it.
 */
package com.me.osd.common.core;

public class ResourceAPIPaths {

	public static final String RESOURCE_MODULE = "osdeployer/resources";
	public static final String RESOURCE_ID = "{resourceID}";
	public static final String RESOURCE_STATUS = "{resourceID}/status";
	public static final String RESOURCE_COMPONENT_COPY = "{resourceID}/copy";
	public static final String RESOURCE_COMPONENT_VALIDATE = "{resourceID}/validate";
	public static final String RESOURCE_COMPONENT_INSTALL = "{resourceID}/install";
	public static final String RESOURCE_COMPONENT_UNINSTALL = "{resourceID}/uninstall";
	public static final String RESOURCE_DISK_INFO = "{resourceID}/diskInfo";
	public static final String RESOURCE_SHRINK_AVAILABILITY = "{resourceID}/shrinkAvailability";
	public static final String RESOURCE_SHRINK = "{resourceID}/shrink";
	public static final String RESOURCE_TIME_OUT = "{resourceID}/timeout";
	/**
	 * The constant is named CREATE_IMAGE, but its segment is just "image".
	 */
	public static final String CREATE_IMAGE = "{resourceID}/image";
}
