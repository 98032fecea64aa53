/*
 * Relative path templates under osdeployer/remoteoffices, each starting with the {remoteOfficeID}
 * placeholder. The image paths branch from {remoteOfficeID}/images into create, replicate and
 * nonReplicate, and pxeMedia sits beside them.
 */
package com.me.osd.common.core;

public class OSDRemoteOfficeAPIPaths {
	
	public static final String REMOTE_OFFICE_MODULE = "osdeployer/remoteoffices";
	public static final String REMOTE_OFFICE_ID = "{remoteOfficeID}";
	
	public static final String DOWNLOAD_COMPONENT = REMOTE_OFFICE_ID+"/downloadComponent";
	
	public static final String REMOTE_OFFICE_IMAGES = REMOTE_OFFICE_ID+"/images";
	public static final String REMOTE_OFFICE_CREATED_IMAGES = REMOTE_OFFICE_ID+"/images/create";
	public static final String REMOTE_OFFICE_REPLICATED_IMAGES = REMOTE_OFFICE_ID+"/images/replicate";
	public static final String REMOTE_OFFICE_NON_REPLICATED_IMAGES = REMOTE_OFFICE_ID+"/images/nonReplicate";
	
	public static final String REMOTE_OFFICE_PXE_MEDIA = REMOTE_OFFICE_ID+"/pxeMedia";

}
