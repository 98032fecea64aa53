/*
 * Versioned JSON media type strings for remote office lists, office details and PXE publish
 * status.
 */
package com.me.osd.common.core;

/**
 * Mime types.
 */
public class OSDRemoteOfficeMimeTypes {

	public static final String REMOTE_OFFICES_JSON = "application/remoteOffices.v1+json";
	public static final String REMOTE_OFFICE_DETAILS_JSON = "application/remoteOfficeDetails.v1+json";
	public static final String REMOTE_OFFICE_PXE_PUBLISH_JSON = "application/remoteOfficePXEPublishStatus.v1+json";	

}
